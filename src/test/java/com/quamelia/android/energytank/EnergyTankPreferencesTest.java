/*
 * Checks the settings screen against widgets placed through the Start helpers, with a battery at
 * 57 of 100 set before each test. One test shows that pausing the screen redraws the widget it was
 * opened for with the chosen theme and alignment, while another widget keeps its old picture. The
 * other shows that the summaries and the enabled title switch follow the chosen values, that
 * nothing lands in the default preferences, and that the screen hands back its widget id with
 * RESULT_OK.
 */
package com.quamelia.android.energytank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the settings screen of one widget. */
@RunWith(RobolectricTestRunner.class)
public class EnergyTankPreferencesTest {

  /**
   * Runs before each test, so every widget drawn during placement has a sticky battery broadcast
   * to read its level from.
   */
  @Before
  public void battery() {
    Start.sendBattery(57, 100, 0);
  }

  @SuppressWarnings("deprecation")
  static ListPreference list(EnergyTankPreferences screen, String key) {
    // The cast holds only for keys that name a ListPreference; any other preference type throws
    // ClassCastException.
    return (ListPreference) screen.findPreference(key);
  }

  @Test
  public void leavingTheScreenRedrawsOnlyItsWidget() throws Exception {
    int a = Start.placeWidget(Start.registeredProvider());
    // A second widget, so the test can see that settings chosen for one widget leave the other's
    // picture alone.
    int b = Start.placeWidget(Start.registeredProvider());

    ActivityController<EnergyTankPreferences> screen = Start.openSettings(a);
    list(screen.get(), EnergyTankPreferences.KEY_PREF_THEME).setValue("megamanx");
    list(screen.get(), EnergyTankPreferences.KEY_PREF_ALIGN).setValue("4");
    // The redraw happens when the screen pauses, so the checks that follow must come after this
    // call.
    screen.pause();

    assertEquals(R.id.imageBackgroundEnd, Start.shownView(a).getId());
    assertEquals(48, Start.picture(a).getWidth()); // the 12x40 megamanx tank at scale 4
    assertEquals(R.id.imageBackgroundStart, Start.shownView(b).getId());
    // Widget b still shows the default metroid picture: its 40-wide background at scale 4 gives
    // 160.
    assertEquals(160, Start.picture(b).getWidth());
  }

  @SuppressWarnings("deprecation")
  @Test
  public void screenFollowsTheThemeShowsSummariesAndHandsBackTheId() {
    int id = Start.placeWidget(EnergyTankWidgetProvider.class);
    EnergyTankPreferences screen = Start.openSettings(id).get();
    ListPreference theme = list(screen, EnergyTankPreferences.KEY_PREF_THEME);
    ListPreference align = list(screen, EnergyTankPreferences.KEY_PREF_ALIGN);

    assertTrue(screen.findPreference(EnergyTankPreferences.KEY_PREF_SHOW_TITLE).isEnabled());
    assertEquals("Metroid", theme.getSummary());
    assertEquals("Aligned to the start", align.getSummary());
    assertNull(screen.findPreference(EnergyTankPreferences.KEY_PREF_SIZE)); // from Jelly Bean on
    // Values are kept per widget rather than in the default file, so this file stays empty even
    // after placeWidget has opened and left the screen once.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getAll().isEmpty());

    theme.setValue("megamanx");
    align.setValue("3");
    assertFalse(screen.findPreference(EnergyTankPreferences.KEY_PREF_SHOW_TITLE).isEnabled());
    assertEquals("Mega Man X", theme.getSummary());
    assertEquals("Aligned to the center", align.getSummary());

    // A configure screen must answer RESULT_OK with the widget id for the host to keep the widget.
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(id,
        shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }
}
