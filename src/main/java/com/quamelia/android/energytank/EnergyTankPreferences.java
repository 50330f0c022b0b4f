package com.quamelia.android.energytank;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * Settings screen for one app widget. Each widget id keeps its own preferences file, so several
 * widgets can use different themes.
 */
public class EnergyTankPreferences extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    // Align constants
    public static final int PREF_ALIGN_START = 2;
    public static final int PREF_ALIGN_CENTER = 3;
    public static final int PREF_ALIGN_END = 4;

    public static final String PREF_THEME_DEFAULT = "metroid";

    // Preference constans
    public static final String KEY_PREF_THEME = "pref_theme";
    public static final String KEY_PREF_SIZE = "pref_size";
    public static final String KEY_PREF_ALIGN = "pref_align";
    public static final String KEY_PREF_SHOW_TITLE = "pref_show_title";

    /**
     * Stays 0 when the intent has no extras at all. It becomes INVALID_APPWIDGET_ID only when
     * extras exist but lack the id.
     */
    private int mAppWidgetId;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Make sure to set the right preferences file. Otherwise,
        // we're saving it to the default shared preferences file,
        // which is not what we want.
        PreferenceManager prefManager = getPreferenceManager();
        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // the per-widget file.
        prefManager.setSharedPreferencesName(
            getSharedPreferencesNameForAppWidget(this, mAppWidgetId));

        // If need be, set the default values in this widget's file. The "already set" flag is
        // one for the whole app, so read again: values already stored are kept.
        PreferenceManager.setDefaultValues(this, prefManager.getSharedPreferencesName(),
            MODE_PRIVATE, R.xml.preferences, true);

        // Report the configuration as accepted for this widget id.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            mAppWidgetId);
        // The result is set up front, so the host gets RESULT_OK and keeps the widget even if the
        // user leaves with Back.
        setResult(RESULT_OK, resultValue);

        // Add preferences from XML.
        addPreferencesFromResource(R.xml.preferences);

        // Toggle theme specific preferences.
        SharedPreferences sharedPreferences =
            prefManager.getSharedPreferences();
        String theme = sharedPreferences.getString(
            KEY_PREF_THEME, PREF_THEME_DEFAULT);
        // Falls back to PREF_THEME_DEFAULT when this widget has no stored theme yet.
        toggleThemeSpecificPreferences(new EnergyTankTheme(
            this, getResources(), theme));

        // Set initial preference summary.
        updateSummaries();

        // Remove render size preference for Jellybean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // On API 16 and later the size preference is dropped from this category. Nothing
            // happens if either lookup returns null.
            PreferenceCategory preferenceCategory =
                (PreferenceCategory) findPreference("pref_megamanx");
            Preference prefSize =
                findPreference(KEY_PREF_SIZE);
            if ((preferenceCategory != null) && (prefSize != null))
            {
                preferenceCategory.removePreference(prefSize);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so changes are only handled while the screen is
        // visible.
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Fires for every key. Summaries are refreshed on any change, and the theme is rebuilt only
     * for a theme change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key)
    {
        // Toggle theme specific preferences.
        if (key.equals(KEY_PREF_THEME))
        {
            EnergyTankTheme theme = new EnergyTankTheme(
                this, getResources(),
                sharedPreferences.getString(key, PREF_THEME_DEFAULT));
            toggleThemeSpecificPreferences(theme);
        }

        // Update preference summaries.
        updateSummaries();
    }

    /**
     * Enables or disables theme-specific preferences.
     * @param theme
     */
    private void toggleThemeSpecificPreferences(EnergyTankTheme theme)
    {
        // Disable show title if the theme has no title sprite.
        Preference prefShowTitle =
            findPreference(KEY_PREF_SHOW_TITLE);
        // A zero id means no title drawable was found for the theme, so show title is greyed out.
        prefShowTitle.setEnabled(theme.titleResourceId != 0);
    }

    /**
     * Updates the summary for each preference.
     */
    private void updateSummaries()
    {
        // Update theme preference summary.
        ListPreference prefTheme =
            (ListPreference) findPreference(KEY_PREF_THEME);
        prefTheme.setSummary(prefTheme.getEntry().toString());

        // Update align preference summary with the selected entry.
        ListPreference prefAlign =
            (ListPreference) findPreference(KEY_PREF_ALIGN);
        // The entry is lower-cased before it is placed into the summary format string.
        prefAlign.setSummary(String.format(
            getResources().getString(R.string.pref_align_summary),
            prefAlign.getEntry().toString().toLowerCase()));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);

        // Update app widget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is redrawn whenever the screen pauses, so edits show as soon as the user
        // leaves.
        EnergyTankWidgetProvider.updateAppWidget(
            this, appWidgetManager, mAppWidgetId);
    }

    /**
     * For example, widget id 7 gives "<package name>.preferences.widget7".
     */
    public static String getSharedPreferencesNameForAppWidget(Context context,
        int appWidgetId)
    {
        return context.getPackageName() + ".preferences.widget" + appWidgetId;
    }

    /**
     * Retrieve the shared preferences for a specific app widget.
     * @param context
     * @param appWidgetId
     * @return preferences
     */
    public static SharedPreferences getSharedPreferencesForAppWidget(
        Context context, int appWidgetId)
    {
        return context.getSharedPreferences(
            getSharedPreferencesNameForAppWidget(context, appWidgetId), MODE_PRIVATE);
    }

}
