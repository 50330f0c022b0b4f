/*
 * Resolves a theme name into drawable resource ids, box and counter coordinates, font dimensions
 * and a title position, by looking up resources whose names are built from the theme string. All
 * of the work happens once in the constructor, which fills public fields that callers read
 * afterwards. When the device is plugged in, charge-state sprite variants are preferred over the
 * plain ones. A missing resource leaves a 0 id, a null coordinate array, zero font dimensions or
 * an empty title position.
 */
package com.quamelia.android.energytank;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;

public class EnergyTankTheme
{
    public String name;

    // Sprite resource identifiers.
    public int backgroundResourceId;
    /**
     * Each id is 0 when neither the charge variant nor the plain drawable exists for this theme. A
     * 0 titleResourceId also makes the fallback title position empty.
     */
    public int titleResourceId;
    public int emptyboxResourceId;
    public int halfboxResourceId;
    public int fullboxResourceId;
    public int fontResourceId;

    // Title position.
    public String titlePosition = "";

    // Counter coordinates.
    public int[] counterCoordinates;

    // Box coordinates.
    public int[][] boxCoordinates;

    // Font dimensions.
    public int fontWidth = 8;
    /**
     * Both font defaults of 8 are always overwritten by the constructor, because each branch of
     * the font check assigns both fields.
     */
    public int fontHeight = 8;

    public EnergyTankTheme(Context context, Resources resources, String theme)
    {
        String packageName = context.getPackageName();
        // This is computed once here, so a theme object keeps the sprites of the charge state at
        // construction time.
        String chargeState = isCharging(context) ? "charge" : "";
        name = theme;

        // Load all drawable resources.
        titleResourceId = getDrawableResourceId(resources, theme,
            "title", chargeState, packageName);
        backgroundResourceId = getDrawableResourceId(resources, theme,
            "background", chargeState, packageName);
        emptyboxResourceId = getDrawableResourceId(resources, theme,
            "emptybox", chargeState, packageName);
        halfboxResourceId = getDrawableResourceId(resources, theme,
            "halfbox", chargeState, packageName);
        fullboxResourceId = getDrawableResourceId(resources, theme,
            "fullbox", chargeState, packageName);
        fontResourceId = getDrawableResourceId(resources, theme,
            "font", chargeState, packageName);

        // Parse the box coordinate string.
        int coordinatesResourceId = resources.getIdentifier(
            "theme_" + theme + "_box_coordinates",
            "array", packageName);
        if (coordinatesResourceId != 0)
        {
            String[] tempBoxCoordinates =
                resources.getStringArray(coordinatesResourceId);
            String[] temp;

            // Each array entry "x,y" fills one row; for example, "10,20" gives {10, 20}. An entry
            // without a comma leaves its row at 0,0, and non-numeric text makes Integer.parseInt
            // throw NumberFormatException.
            boxCoordinates = new int[tempBoxCoordinates.length][2];

            for (int i = 0; i < tempBoxCoordinates.length; i++)
            {
                temp = tempBoxCoordinates[i].split(",");
                if (temp.length > 1)
                {
                    boxCoordinates[i][0] = Integer.parseInt(temp[0]);
                    boxCoordinates[i][1] = Integer.parseInt(temp[1]);
                }
            }
        }
        else
        {
            // A null value means the theme defines no boxes, so readers must check before
            // indexing.
            boxCoordinates = null;
        }

        // Parse the counter coordinate string.
        coordinatesResourceId = resources.getIdentifier(
                "theme_" + theme + "_counter_coordinates",
                "string", packageName);
        if (coordinatesResourceId != 0)
        {
            String tempCounterCoordinates =
                resources.getString(coordinatesResourceId);
            String[] temp;
            
            // The same "x,y" rule applies: a value without a comma leaves the counter at 0,0.
            counterCoordinates = new int[2];

            temp = tempCounterCoordinates.split(",");
            if (temp.length > 1)
            {
                counterCoordinates[0] = Integer.parseInt(temp[0]);
                counterCoordinates[1] = Integer.parseInt(temp[1]);
            }
        }
        else
        {
            counterCoordinates = null;
        }

        // Check for font width and height values.
        int fontWidthResourceId = resources.getIdentifier(
            "theme_" + theme + "_font_width",
            "string", packageName);
        int fontHeightResourceId = resources.getIdentifier(
            "theme_" + theme + "_font_height",
            "string", packageName);
        // Both dimensions must be defined. If only one is, both are set to 0 rather than mixing a
        // defined value with a default.
        if ((fontWidthResourceId == 0) || (fontHeightResourceId == 0))
        {
            fontWidth = 0;
            fontHeight = 0;
        }
        else
        {
            fontWidth = Integer.parseInt(resources.getString(
                fontWidthResourceId));
            fontHeight = Integer.parseInt(resources.getString(
                fontHeightResourceId));
        }

        // Check the title position.
        int titlePositionResourceId = resources.getIdentifier(
            "theme_" + theme + "_title_position",
            "string", packageName);
        if (titlePositionResourceId != 0)
        {
            titlePosition =
                resources.getString(titlePositionResourceId);
        }
        else
        {
            // Themes that have a title sprite but no explicit position get "top".
            titlePosition = (titleResourceId != 0) ? "top" : "";
        }
    }

    /**
     * Retrieves a drawable resource identifier.
     * @param resources
     * @param theme
     * @param spriteId
     * @param chargeState
     * @param packageName
     * @return identifier
     */
    private int getDrawableResourceId(Resources resources, String theme,
        String spriteId, String chargeState, String packageName)
    {
        // Attempt to get the file for the current charge state first.
        String fileName = theme + "_" + spriteId + "_" + chargeState;
        // For theme "metroid" and sprite "title" while charging, this tries "metroid_title_charge"
        // first and falls back to "metroid_title". getIdentifier returns 0 when no resource has
        // that name.
        int resourceId = resources.getIdentifier(fileName,
            "drawable", packageName);

        if (resourceId == 0)
        {
            // If no charge state resource, use the plain resource.
            fileName = theme + "_" + spriteId;
            resourceId = resources.getIdentifier(fileName,
                "drawable", packageName);
        }

        // Return the resource id (or 0 if no file found).
        return resourceId;
    }

    /**
     * Returns whether the device is charging.
     * @param context
     * @return true if device is charging.
     */
    private boolean isCharging(Context context)
    {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing to later ones.
        Intent batteryIntent = context.getApplicationContext()
            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(
            BatteryManager.EXTRA_PLUGGED, -1);

        // Being plugged into any of AC, USB or wireless power counts as charging.
        return ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0) ||
            ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0) ||
            ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0);
    }

}
