/*
 * Renders a battery gauge into home-screen widgets as a themed bitmap and keeps it current. Each
 * redraw reads the widget's own preferences and takes the battery ratio from the sticky battery
 * broadcast. It then draws the background, an optional title, the level boxes and a two-digit
 * counter onto one canvas, scales the result by a whole-number factor and pushes it through
 * RemoteViews into the image view for the chosen alignment. A repeating inexact alarm sends
 * ALARM_UPDATE_ALL back to the provider, and onReceive fans that out to every provider class only
 * when the level has moved past the threshold since the last fan-out, which it tracks in the
 * static previousBatteryLevel. Resize events, including a vendor resize broadcast, store a new
 * scale factor in the widget's preferences before redrawing.
 */
package com.quamelia.android.energytank;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnergyTankWidgetProvider extends AppWidgetProvider {
  /**
   * Compared against the 0-to-1 ratio from getBatteryLevel, so this means two percentage points,
   * not two hundredths of a percent.
   */
  private static final double kSignificantBatteryChangePercent = 0.02;

  /**
   * Custom action for the repeating alarm; onReceive handles it itself and never passes it to the
   * base class.
   */
  public static final String ALARM_UPDATE_ALL = EnergyTankWidgetProvider.class.getPackage().getName() + ".ALARM_UPDATE_ALL";

  /**
   * Maps each alignment preference value to the ImageView drawn for that alignment;
   * updateAppWidget shows at most one of these views.
   */
  private static final HashMap<Integer,Integer> widgetImageViewIds = new HashMap<Integer,Integer>();
  static {
    widgetImageViewIds.put(EnergyTankPreferences.PREF_ALIGN_START, R.id.imageBackgroundStart);
    widgetImageViewIds.put(EnergyTankPreferences.PREF_ALIGN_CENTER, R.id.imageBackgroundCenter);
    widgetImageViewIds.put(EnergyTankPreferences.PREF_ALIGN_END, R.id.imageBackgroundEnd);
  }

  /**
   * Simple class names resolved against this package; they decide which provider components are
   * asked for widget ids and sent update broadcasts. From Honeycomb on only the base provider is
   * listed; earlier versions list the fixed-size subclasses.
   */
  private static final ArrayList<String> widgetClassNames;
  static {
    widgetClassNames = new ArrayList<String>();
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      widgetClassNames.add("EnergyTankWidgetProvider");
    } else {
      widgetClassNames.add("EnergyTankWidgetProvider1x3");
      widgetClassNames.add("EnergyTankWidgetProvider1x4");
      widgetClassNames.add("EnergyTankWidgetProvider3x1");
      widgetClassNames.add("EnergyTankWidgetProvider3x2");
      widgetClassNames.add("EnergyTankWidgetProvider4x1");
      widgetClassNames.add("EnergyTankWidgetProvider4x2");
      widgetClassNames.add("EnergyTankWidgetProvider4x3");
    }
  }

  /**
   * Battery ratio at the last fan-out update. It is static, so all provider classes in the process
   * share it, and it resets to 0 when the process restarts, which makes the first alarm after a
   * restart update unless the level is below 0.02.
   */
  static double previousBatteryLevel = 0;
  
  /**
   * Converts dp to pixels using the display density, e.g. 100 dp at density 2.0 gives 200 px.
   */
  private static float dipToPixels(Context context, float dipValue) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
  }
  
  /**
   * Collects the widget ids of every class in widgetClassNames into one array; an empty array
   * means no widget of any listed class is placed.
   */
  public static int[] getActiveWidgetIds(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ArrayList<Integer> widgetIds = new ArrayList<Integer>();
    for (String className : widgetClassNames) {
      ComponentName componentName = new ComponentName(context.getPackageName(), EnergyTankWidgetProvider.class.getPackage().getName() + "." + className);
      int[] r = appWidgetManager.getAppWidgetIds(componentName);
      Log.v("widgetIds for class", "" + componentName + ": " + r.length);
      for (int t : r) {
        widgetIds.add(t);
      }
    }
    return toIntArray(widgetIds);
  }

  /**
   * Unlike getActiveWidgetIds, className must already be fully qualified.
   */
  public static int[] getActiveWidgetIdsForClassName(Context context, String className) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName componentName = new ComponentName(context.getPackageName(), className);
    return appWidgetManager.getAppWidgetIds(componentName);
  }

  public static long getUpdateInterval() {
    // 60 seconds
    return 60 * 1000;
  } 
  
  /**
   * Runs when the first instance of this provider class is placed and starts the repeating update
   * alarm.
   */
  @Override 
  public void onEnabled(Context context) {
    Log.v("energytank enabled", "" + context.toString());
    updateAlarm(context, true);
    super.onEnabled(context);
  }
  
  /**
   * Runs when the last instance of this provider class is removed; the alarm keeps running only
   * while some listed provider class still has instances.
   */
  @Override 
  public void onDisabled(Context context) {
    Log.v("energytank disabled", "" + context.toString());
    int[] appWidgetIds = getActiveWidgetIds(context);
    Log.v("energytank disabled", "appWidgetIds " + Utilities.valueOf(appWidgetIds));
    updateAlarm(context, appWidgetIds.length > 0);
    super.onDisabled(context);
  }

  /**
   * Returns the largest whole-number scale at which the theme background fits the widget's minimum
   * size, never below 1, and 1 when the theme has no background. Example: a 100x50 px background
   * in a 250x110 dp widget at density 2.0 gives 500x220 px, floor factors 5 and 4, so the result
   * is 4.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static double calculateResizeFactor(Context context, Bundle extras, Resources resources, EnergyTankTheme theme) {
    double resizeFactor = 1;
    Bitmap bg = null;
    if (theme.backgroundResourceId != 0) bg = BitmapFactory.decodeResource(resources, theme.backgroundResourceId);
    double widgetHeight = dipToPixels(context, extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
    double widgetWidth  = dipToPixels(context, extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
    if (bg != null) {
      double hFactor = Math.floor(widgetWidth / bg.getWidth());
      double vFactor = Math.floor(widgetHeight / bg.getHeight());
      resizeFactor = Math.min(hFactor, vFactor);
    }
    return Math.max(1, resizeFactor);
  }

  /**
   * Builds the gauge at native size and then scales it by resizeFactor; batteryHealth is a 0-to-1
   * ratio. It returns null when the theme has no background, because the canvas takes its size
   * from the background.
   */
  private static Bitmap renderBitmap(Resources resources, double resizeFactor, double batteryHealth, EnergyTankTheme theme, boolean showTitle) {
    Bitmap ret = null;
    Paint paint = new Paint();
            
    Bitmap title = null;
    if (theme.titleResourceId != 0) title = BitmapFactory.decodeResource(resources, theme.titleResourceId);
    Bitmap bg = null;
    if (theme.backgroundResourceId != 0) bg = BitmapFactory.decodeResource(resources, theme.backgroundResourceId);
    Bitmap emptybox = null;
    if (theme.emptyboxResourceId != 0) emptybox = BitmapFactory.decodeResource(resources, theme.emptyboxResourceId);
    Bitmap halfbox = null;
    if (theme.halfboxResourceId != 0) halfbox = BitmapFactory.decodeResource(resources, theme.halfboxResourceId);
    Bitmap fullbox = null;
    if (theme.fullboxResourceId != 0) fullbox = BitmapFactory.decodeResource(resources, theme.fullboxResourceId);
    Bitmap font = null;
    if (theme.fontResourceId != 0) font = BitmapFactory.decodeResource(resources, theme.fontResourceId);
    if (bg != null) {
      int x = 0;
      int y = 0;
      int totalH = bg.getHeight();
      int totalW = bg.getWidth();
      // A top title moves the background down by the title's height and a left title moves it
      // right by the title's width; x and y then offset every later drawing. Any other position
      // leaves both offsets at 0, so the title is drawn over the background's corner.
      if (title != null && showTitle) {
        if (theme.titlePosition.equals("top")) {
          y = title.getHeight();
          totalH += y;
        } else if (theme.titlePosition.equals("left")) {
          x = title.getWidth();
          totalW += x;
        }
      }
      Bitmap canvasBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(canvasBitmap);
      canvas.drawBitmap(bg, x, y, paint);
      if (title != null && showTitle) canvas.drawBitmap(title, 0, 0, paint);
      if (theme.boxCoordinates != null && fullbox != null) {
        long fullBoxes = 0;
        boolean useHalfBox = false;
        // With a half-box image each box counts as two points. Example: 5 boxes at 0.73 give
        // round(7.3) = 7 points, so 3 full boxes, one half box and one empty box; without a half
        // image round(3.65) gives 4 full boxes.
        if (halfbox != null) {
          // two points per full box
          long value = Math.round(theme.boxCoordinates.length * 2 * batteryHealth);
          fullBoxes = (long) Math.floor(value / 2);
          useHalfBox = value % 2 == 1;
        } else {
          fullBoxes = Math.round(theme.boxCoordinates.length * batteryHealth);
        }
        // Clamps the count to the range 0 to the number of boxes, which covers ratios outside 0 to
        // 1.
        if (fullBoxes > theme.boxCoordinates.length) {
          fullBoxes = theme.boxCoordinates.length;
        } else if (fullBoxes < 0) {
          fullBoxes = 0;
        }
        // Boxes fill in array order. The first box that is not full takes the half image once; the
        // rest take the empty image, or stay blank when the theme has none.
        for (int i = 1;i <= theme.boxCoordinates.length; i++) {
          int[] point = theme.boxCoordinates[i-1];
          if (i <= fullBoxes) {
            canvas.drawBitmap(fullbox, point[0] + x, point[1] + y, paint);
          } else if (halfbox != null && useHalfBox) {
            canvas.drawBitmap(halfbox, point[0] + x, point[1] + y, paint);
            useHalfBox = false;
          } else if (emptybox != null) {
            canvas.drawBitmap(emptybox, point[0] + x, point[1] + y, paint);
          }
        }
      }
      
      // The counter shows the level within the current box, with each box plus the final partial
      // one counting 100. Example: 5 boxes give n = 599; at 0.73, value = round(437.27) = 437, and
      // its last two digits, 3 and 7, are drawn.
      if (theme.fontResourceId != 0 && font != null && theme.counterCoordinates != null && theme.fontWidth != 0 && theme.fontHeight != 0) {
        int nDigits = 2;
        int n = (theme.boxCoordinates.length + 1) * 100 - 1;
        long value = Math.round(n * batteryHealth);
        long mod = value % 100;  // max 2 digits
        Log.v("energytank calc", "total " + n + " current " + value + " remainder " + mod);
        int[] digits = new int[nDigits];
        digits[0] = (int) Math.floor(mod / 10);
        digits[1]= (int) (mod % 10);
        // Each digit is a sprite in a font sheet with 10 glyphs per row, and its index equals the
        // digit.
        Rect[] source = new Rect[nDigits];
        for (int index = 0; index < nDigits; index++) {
          source[index] = getSpriteSrcCoordinates(theme.fontWidth, theme.fontHeight, 10, digits[index]);
        }
        // Two adjacent glyph-sized cells that start at the theme's counter position, shifted by
        // the title offset.
        Rect[] dest = new Rect[]{
          new Rect(
            theme.counterCoordinates[0] + x,
            theme.counterCoordinates[1] + y,
            theme.counterCoordinates[0] + x + theme.fontWidth,
            theme.counterCoordinates[1] + y + theme.fontHeight
          ),
          new Rect(
            theme.counterCoordinates[0] + x + theme.fontWidth,
            theme.counterCoordinates[1] + y,
            theme.counterCoordinates[0] + x + theme.fontWidth*2,
            theme.counterCoordinates[1] + y + theme.fontHeight
          )
        };
        for (int index = 0; index < nDigits; index++) {
          canvas.drawBitmap(font, source[index], dest[index], paint);
        }
      }

      // Scaling is applied once to the finished composite, so the boxes and digits stay aligned
      // with the background.
      ret = EnergyTankWidgetProvider.getResizedBitmap(canvasBitmap, resizeFactor);
    }
    return ret;
  }
  
  // Source rectangle of a sprite in a sheet laid out in rows of spritesPerRow sprites.
  private static Rect getSpriteSrcCoordinates(int spriteWidth, int spriteHeight, int spritesPerRow, int spriteNumber) {
    // Example: sprite 7 in rows of 10 is column 7, row 0, so the rectangle spans 7w to 8w
    // horizontally and 0 to h vertically.
    int x = spriteNumber % spritesPerRow;
    int y = (int) Math.floor(spriteNumber / spritesPerRow);
    return new Rect( x * spriteWidth, y * spriteHeight, (x * spriteWidth) + spriteWidth, (y * spriteHeight) + spriteHeight );
  }

  /**
   * Before Jelly Bean no size options are read, so the stored scale stays as it is and the widget
   * is only redrawn.
   */
  @Override
  // Invoked when the user resizes the widget.
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      setResizeFactorByWidgetSize(context, appWidgetManager, appWidgetId, newOptions);
    }
    updateAppWidget(context, appWidgetManager, appWidgetId);
  }

  private static EnergyTankTheme loadTheme(Context context, Resources resources, String themeName) {
    return new EnergyTankTheme(context, resources, themeName);
  }

  /**
   * Unboxes each element; a null element would throw.
   */
  private static int[] toIntArray(List<Integer> list){
    int[] ret = new int[list.size()];
    int i = 0;
    for (Integer e : list) {
      ret[i++] = e;
    }
    return ret;
  }
  
  /**
   * Cancels any alarm for the same PendingIntent, then schedules a new one when enabled, so
   * repeated calls leave at most one alarm for this class. The intent names getClass(), so each
   * subclass gets its own PendingIntent and its ALARM_UPDATE_ALL arrives at that subclass.
   */
  private void updateAlarm(Context context, boolean enabled) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Log.v("energytank class is", getClass().getCanonicalName());
    Intent updateIntent = new Intent(context, getClass());
    updateIntent.setAction(ALARM_UPDATE_ALL);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    alarmManager.cancel(pendingIntent);
    if (enabled) {
      long updateInterval = getUpdateInterval();
      // ELAPSED_REALTIME does not wake the device. The first run is one interval from now, and the
      // system may batch later runs.
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, updateInterval, pendingIntent);
    }
    Log.v("energytank updateAlarm", "context " + context.toString() + " enabled = " + (enabled ? "true" : "false"));
  }
  
  /**
   * Clears each removed widget's own preference file, so its settings are dropped.
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    for (int i = 0; i < appWidgetIds.length; i++) {
      int appWidgetId = appWidgetIds[i];
      SharedPreferences sharedPref = EnergyTankPreferences.getSharedPreferencesForAppWidget(context, appWidgetId);
      sharedPref.edit().clear().commit();
    }
    updateAlarm(context, appWidgetIds.length > 0);
  }

  /**
   * Sends an explicit ACTION_APPWIDGET_UPDATE to each listed provider class that has widgets,
   * which reaches onUpdate in that class and redraws them. Classes that cannot be loaded are
   * logged and skipped.
   */
  public static void updateAll(Context context) {
    for (String className : widgetClassNames) {
      String clsName = EnergyTankWidgetProvider.class.getPackage().getName() + "." + className;
      Class<?> cls;
      try {
        cls = Class.forName(clsName);
      } catch (ClassNotFoundException e) {
        Log.e("energytank", "class " + clsName + " not found while updating widgets");
        continue;
      }
      int[] widgetIds = getActiveWidgetIdsForClassName(context, clsName);
      Log.v("energytank updateAll", "updating widgetIds for class " + className + ": " + widgetIds.length);
      if (widgetIds.length > 0) {
        Intent intent = new Intent(context.getApplicationContext(), cls);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.getApplicationContext().sendBroadcast(intent);
      }
    }
  }
  
  /**
   * Redraws each requested widget and then re-arms the alarm; re-arming also restarts the
   * interval.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int i = 0; i < appWidgetIds.length; i++) {
      int appWidgetId = appWidgetIds[i];
      // update this instance
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
    updateAlarm(context, appWidgetIds.length > 0);
  }
  
  /**
   * Recomputes the scale for the new size options using the widget's current theme and stores it
   * as a string under pref_size, the form that updateAppWidget parses. SharedPreferences.apply
   * updates memory at once, so the redraw right after it reads the new value.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setResizeFactorByWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    SharedPreferences sharedPref = EnergyTankPreferences.getSharedPreferencesForAppWidget(context, appWidgetId);
    Resources resources = context.getResources();
    String themeName = sharedPref.getString("pref_theme", "metroid");
    EnergyTankTheme theme = loadTheme(context, resources, themeName);
    double resizeFactor = calculateResizeFactor(context, newOptions, resources, theme);
    sharedPref
      .edit()
      .putString(
        "pref_size", 
        Double.toString(resizeFactor)
      )
      .apply();
    updateAppWidget(context, appWidgetManager, appWidgetId);
  }

  /**
   * Alarm ticks are throttled: they update every widget only after a significant battery change,
   * and they never reach super. Power connect and disconnect force an update of every widget, and
   * the base class then dispatches the broadcast as usual.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // log all intent extras
    String action = intent.getAction();
    Log.v("onReceive", String.valueOf(action));
    Bundle b = intent.getExtras();
    if (b != null) {
      for (String key : b.keySet()) {
          Object o = b.get(key);
          // Int arrays are converted so that the log shows their contents.
          if (o instanceof int[])  o = Utilities.valueOf((int[]) o);
          Log.d("intent extras", String.format("%s %s (%s)", key,  
              o.toString(), o.getClass().getName()));
      }
    }
    if (intent != null && action != null) {
      if (action.contentEquals(ALARM_UPDATE_ALL)) {
        if (hasBatteryLevelChangedSignificantly(context)) {
          updateAll(context);
        } else {
          Log.v("onReceive", "skipping update due to insignificance");
        }
      } else if (action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
        // touchwiz doesn't support JellyBean / ICS API, catch resize intent (!)
        handleTouchWiz(context, intent);
      }
      else {
        if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
          updateAll(context);
        }
        super.onReceive(context, intent);
      }
    }
  }
  
  /**
   * Turns the vendor resize broadcast's cell spans into synthetic size options and feeds them
   * through the normal resize path. The broadcast is ignored when the id, width or height is
   * missing or not positive. Example: 4 by 2 cells become 296 by 148 dp.
   */
  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void handleTouchWiz(Context context, Intent intent) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    int appWidgetId = intent.getIntExtra("widgetId", 0);
    int w = intent.getIntExtra("widgetspanx", 0);
    int h = intent.getIntExtra("widgetspany", 0);
    if (appWidgetId > 0 && w > 0 && h > 0) {
      Bundle fakeOptions = new Bundle();
      int AppWidgetOptionUnit = 74; // Samsung uses a magic number for converting widget cell size to dp
      fakeOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h * AppWidgetOptionUnit);
      fakeOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w * AppWidgetOptionUnit);
      onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, fakeOptions);
    }
  }

  /**
   * Redraws one widget from its preferences, with defaults of theme metroid, scale 4, no title and
   * start alignment. The stored scale and alignment are strings that get parsed, so a value that
   * cannot be parsed throws.
   */
  public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    Resources resources = context.getResources();
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
    SharedPreferences sharedPref = EnergyTankPreferences.getSharedPreferencesForAppWidget(context, appWidgetId);
    String themeName = sharedPref.getString("pref_theme", "metroid");
    double resizeFactor = Double.parseDouble(sharedPref.getString("pref_size", "4"));
    boolean showTitle = sharedPref.getBoolean("pref_show_title", false);
    int imageAlignment = Integer.parseInt(sharedPref.getString("pref_align", String.valueOf(EnergyTankPreferences.PREF_ALIGN_START)));
    // All three image views are hidden first, so a null image leaves the widget showing nothing.
    for (Integer key : widgetImageViewIds.keySet()) {
      Integer imageViewId = widgetImageViewIds.get(key);
      views.setViewVisibility(imageViewId, View.GONE);
    }
    EnergyTankTheme theme = loadTheme(context, resources, themeName);

    double batteryRatio = getBatteryLevel(context);
    Bitmap image = renderBitmap(resources, resizeFactor, batteryRatio, theme, showTitle);
    
    for (Map.Entry<Integer, Integer> iv : widgetImageViewIds.entrySet()) {
      Integer gravity = iv.getKey();
      Integer imageViewId = iv.getValue();
      // gravity unboxes to int here, so this compares values. Only the view for the chosen
      // alignment gets the bitmap; the others are cleared and stay hidden.
      if (gravity != imageAlignment) {
        views.setImageViewResource(imageViewId, android.R.color.transparent);
        views.setViewVisibility(imageViewId, View.GONE);
      } else if (image != null) {
        views.setImageViewBitmap(imageViewId, image);
        views.setViewVisibility(imageViewId, View.VISIBLE);
      }
    }
 
    // Tapping the widget opens the preference screen for this widget id.
    Intent settingsIntent = new Intent(context, EnergyTankPreferences.class);
    settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // The widget id as request code keeps the pending intent unique per widget.
    final PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.energy_tank_layout, settingsPendingIntent);
   
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Returns true when the level has moved at least 0.02 from the stored level, and only then
   * stores the new level. Example: with 0.50 stored, readings of 0.51 and then 0.53 give false and
   * then true, because the stored value stays 0.50 until a change passes the threshold.
   */
  public static boolean hasBatteryLevelChangedSignificantly(Context context) {
    double newBatteryLevel = getBatteryLevel(context);
    boolean ret = (Math.abs(previousBatteryLevel - newBatteryLevel) >= kSignificantBatteryChangePercent);
    Log.v("widget sig change", "" + previousBatteryLevel + " -> " + newBatteryLevel);
    if (ret) previousBatteryLevel = newBatteryLevel;
    return ret;
  }

  /**
   * Reads the sticky battery broadcast without registering a receiver and returns level divided by
   * scale, e.g. 73 of 100 gives 0.73.
   */
  public static double getBatteryLevel(Context context) {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1); 
    return (double) level / scale;
  }
  
  /**
   * Scales both axes by the same factor without filtering, so pixel edges stay hard. Example: a
   * 100x50 bitmap at factor 4 becomes 400x200.
   */
  public static Bitmap getResizedBitmap(Bitmap bm, double resizeFactor) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    double scaleWidth = resizeFactor;
    double scaleHeight = resizeFactor;
    // CREATE A MATRIX FOR THE MANIPULATION
    Matrix matrix = new Matrix();
    // RESIZE THE BIT MAP
    matrix.postScale((float) scaleWidth, (float) scaleHeight);
    // "RECREATE" THE NEW BITMAP
    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    return resizedBitmap;
  }

  /**
   * Crops without scaling; the width and height ratios apply to what remains after the offset.
   * Example: a 200 px wide bitmap with xRatio 0.25 and widthRatio 0.5 starts at x 50 and is 75 px
   * wide.
   */
  public Bitmap getPartialBitmap(Bitmap bm, double xRatio, double yRatio, double widthRatio, double heightRatio) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    int x = (int) Math.floor(width * xRatio);
    int y = (int) Math.floor(height * yRatio);
    int w = (int) Math.floor((width - x) * widthRatio);
    int h = (int) Math.floor((height - y) * heightRatio);
    double scaleWidth = 1;
    double scaleHeight = 1;
    // CREATE A MATRIX FOR THE MANIPULATION
    Matrix matrix = new Matrix();
    // RESIZE THE BIT MAP
    matrix.postScale((float) scaleWidth, (float) scaleHeight);
    // "RECREATE" THE NEW BITMAP
    Bitmap resizedBitmap = Bitmap.createBitmap(bm, x, y, w, h, matrix, false);
    return resizedBitmap;
  }

}
