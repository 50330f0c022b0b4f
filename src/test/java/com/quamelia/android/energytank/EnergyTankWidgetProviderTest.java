/*
 * Places widgets, sets the battery through sticky broadcasts, and reads the drawn picture pixel by
 * pixel to check boxes, counter digits and title at known sprite coordinates. Redraws come by
 * several paths: placement, direct updateAppWidget calls, option changes, a launcher resize
 * broadcast, alarm ticks and power broadcasts, each followed by a pixel or size check. Other tests
 * check themes loaded by name, that widget settings are removed on deletion, that the alarm is
 * cancelled when the provider is disabled, and that the fixed-size provider keeps its own widget
 * ids.
 */
package com.quamelia.android.energytank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 4 to 9: drawing, resize, themes, refresh, plug and unplug, removal, fixed sizes. */
@RunWith(RobolectricTestRunner.class)
public class EnergyTankWidgetProviderTest {
  // The placeholder sprites' colours.
  static final int EMPTY = 0xFF3C3C3C;
  static final int FULL = 0xFFE8E8FF;
  static final int CHARGE = 0xFF30E030;
  static final int TITLE = 0xFFFF8C00;
  /**
   * The megamanx colours are only seen after a widget's theme preference is switched to megamanx.
   */
  static final int MEGAMANX_FULL = 0xFF60D0FF;
  static final int MEGAMANX_HALF = 0xFFE0C000;

  final Application app = RuntimeEnvironment.getApplication();
  final AppWidgetManager manager = AppWidgetManager.getInstance(app);

  /** The font sheet's cell for a digit is one shade of grey. */
  static int digit(int d) {
    // For example digit(8) gives grey 0x20 + 8 * 0x18 = 0xE0, so 0xFFE0E0E0; digits 0 to 9 run
    // from 0x20 to 0xF8, so each fits in a byte and all ten differ.
    int grey = 0x20 + d * 0x18;
    return 0xFF000000 | grey << 16 | grey << 8 | grey;
  }

  /** The colour at a sprite pixel of a picture drawn at the default scale 4. */
  static int at(Bitmap picture, int x, int y) {
    // Sprite pixel (x, y) covers picture pixels 4x to 4x + 3; sampling one pixel in keeps clear of
    // the block's edges, so (11, 3) reads (45, 13).
    return picture.getPixel(x * 4 + 1, y * 4 + 1);
  }

  /** The metroid boxes and then the two counter digits, dy below the top. */
  static int[] metroid(Bitmap picture, int dy) {
    // These match the metroid theme's box coordinates and counter position checked in
    // themesAreFoundByName; the second digit sits at x = 3 + fontWidth 5 = 8, and dy is 8 when a
    // title is drawn above the tank.
    return new int[] {at(picture, 3, 3 + dy), at(picture, 11, 3 + dy), at(picture, 19, 3 + dy),
        at(picture, 27, 3 + dy), at(picture, 3, 10 + dy), at(picture, 8, 10 + dy)};
  }

  static int[] megamanx(Bitmap picture) {
    // Column 2 from y = 32 up to y = 4, seven rows apart, so the array starts with the bottom box,
    // which fills first.
    return new int[] {at(picture, 2, 32), at(picture, 2, 25), at(picture, 2, 18),
        at(picture, 2, 11), at(picture, 2, 4)};
  }

  SharedPreferences prefs(int appWidgetId) {
    // Each widget id has its own preferences file, apart from the default one.
    return EnergyTankPreferences.getSharedPreferencesForAppWidget(app, appWidgetId);
  }

  Bitmap drawAt(int appWidgetId, int level) {
    Start.sendBattery(level, 100, 0);
    // Calls the provider directly instead of by broadcast, so the picture follows the new level
    // without idling the looper.
    EnergyTankWidgetProvider.updateAppWidget(app, manager, appWidgetId);
    return Start.picture(appWidgetId);
  }

  static void tick(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
    // Sending the alarm's PendingIntent only queues the broadcast; idling the main looper delivers
    // it to the provider.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void placedWidgetShowsTheLevelAndOpensItsSettings() throws Exception {
    Start.sendBattery(57, 100, 0);
    int id = Start.placeWidget(Start.registeredProvider());

    assertEquals(R.id.imageBackgroundStart, Start.shownView(id).getId());
    Bitmap picture = Start.picture(id);
    assertEquals(160, picture.getWidth());
    assertEquals(80, picture.getHeight());
    // round(4 * 0.57) = 2 boxes; round(499 * 0.57) = 284 shows "84".
    assertArrayEquals(new int[] {FULL, FULL, EMPTY, EMPTY, digit(8), digit(4)}, metroid(picture, 0));

    // The click fires the layout's PendingIntent, which Robolectric records as a started activity
    // instead of launching it.
    shadowOf(manager).getViewFor(id).findViewById(R.id.energy_tank_layout).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(EnergyTankPreferences.class.getName(), started.getComponent().getClassName());
    assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test
  public void resizeStoresTheScaleThatFitsAndRedraws() throws Exception {
    Start.sendBattery(57, 100, 0);
    int id = Start.placeWidget(Start.registeredProvider());

    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
    // Robolectric passes the new options to the provider during this call, so the stored size can
    // be read right away; it is kept as a float string such as "5.0".
    manager.updateAppWidgetOptions(id, options);
    // The 40x20 background fits min(250 / 40, 110 / 20) = 5 times.
    assertEquals("5.0", prefs(id).getString(EnergyTankPreferences.KEY_PREF_SIZE, null));
    // 40 * 5 = 200.
    assertEquals(200, Start.picture(id).getWidth());

    // This launcher-specific resize broadcast carries the widget id and cell spans instead of dp
    // sizes.
    Start.broadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
        .putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 2));
    // 4 x 74 dp by 2 x 74 dp fits min(296 / 40, 148 / 20) = 7 times.
    assertEquals("7.0", prefs(id).getString(EnergyTankPreferences.KEY_PREF_SIZE, null));
    // 40 * 7 = 280.
    assertEquals(280, Start.picture(id).getWidth());
  }

  @Test
  public void boxesCounterAndTitleFollowTheLevelAtBothEnds() {
    Start.sendBattery(57, 100, 0);
    int id = Start.placeWidget(EnergyTankWidgetProvider.class);
    // commit writes synchronously, so the next drawAt reads the title setting.
    prefs(id).edit().putBoolean(EnergyTankPreferences.KEY_PREF_SHOW_TITLE, true).commit();
    Bitmap empty = drawAt(id, 0);
    // The title adds 8 sprite rows: (20 + 8) * 4 = 112, which is why metroid is read with dy = 8
    // below.
    assertEquals(112, empty.getHeight());
    assertEquals(TITLE, at(empty, 0, 0));
    assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY, EMPTY, digit(0), digit(0)}, metroid(empty, 8));
    // 499 shows "99".
    assertArrayEquals(new int[] {FULL, FULL, FULL, FULL, digit(9), digit(9)},
        metroid(drawAt(id, 100), 8));

    // Two points a box: 10 * 0.5 = 5 gives two full boxes and a half one; no title to show.
    prefs(id).edit().putString(EnergyTankPreferences.KEY_PREF_THEME, "megamanx").commit();
    Bitmap half = drawAt(id, 50);
    // The megamanx tank is 40 sprite rows high, and without a title nothing is added: 40 * 4 =
    // 160.
    assertEquals(160, half.getHeight());
    assertArrayEquals(new int[] {MEGAMANX_FULL, MEGAMANX_FULL, MEGAMANX_HALF, EMPTY, EMPTY},
        megamanx(half));
    assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY, EMPTY, EMPTY}, megamanx(drawAt(id, 0)));
    assertArrayEquals(new int[] {MEGAMANX_FULL, MEGAMANX_FULL, MEGAMANX_FULL, MEGAMANX_FULL,
        MEGAMANX_FULL}, megamanx(drawAt(id, 100)));
  }

  @Test
  public void themesAreFoundByName() {
    Start.sendBattery(57, 100, 0);
    EnergyTankTheme metroid =
        new EnergyTankTheme(app, app.getResources(), EnergyTankPreferences.PREF_THEME_DEFAULT);
    // The default theme name loads the metroid layout: four boxes, a counter and a title on top.
    assertEquals(4, metroid.boxCoordinates.length);
    assertArrayEquals(new int[] {11, 3}, metroid.boxCoordinates[1]);
    assertArrayEquals(new int[] {3, 10}, metroid.counterCoordinates);
    assertEquals(5, metroid.fontWidth);
    assertEquals(8, metroid.fontHeight);
    assertEquals("top", metroid.titlePosition);
    assertEquals(R.drawable.metroid_fullbox, metroid.fullboxResourceId);

    // The theme reads the sticky battery when it is built, so while plugged it swaps in the
    // charging full box and keeps the empty box.
    Start.sendBattery(57, 100, BatteryManager.BATTERY_PLUGGED_USB);
    EnergyTankTheme charging = new EnergyTankTheme(app, app.getResources(), "metroid");
    assertEquals(R.drawable.metroid_fullbox_charge, charging.fullboxResourceId);
    assertEquals(R.drawable.metroid_emptybox, charging.emptyboxResourceId);

    EnergyTankTheme megamanx = new EnergyTankTheme(app, app.getResources(), "megamanx");
    assertEquals(5, megamanx.boxCoordinates.length);
    // Megamanx has neither a title nor a counter, marked by zero ids, an empty position, null
    // coordinates and a zero font size.
    assertEquals(0, megamanx.titleResourceId);
    assertEquals("", megamanx.titlePosition);
    assertNull(megamanx.counterCoordinates);
    assertEquals(0, megamanx.fontWidth);
    assertEquals(0, megamanx.fontHeight);
  }

  @Test
  public void alarmTicksRedrawOnlyAfterASignificantChange() throws Exception {
    // The static field outlives each test in the same JVM, so it is reset to make the first tick
    // start from zero.
    EnergyTankWidgetProvider.previousBatteryLevel = 0; // as in a new process
    Start.sendBattery(50, 100, 0);
    int id = Start.placeWidget(Start.registeredProvider());
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // One repeating alarm, once a minute on elapsed time, serves every widget.
    assertEquals(60_000, alarm.getIntervalMs());
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());

    tick(alarm);
    Start.sendBattery(51, 100, 0);
    // The level moved by one point from the last tick, which is not enough for a redraw, so the
    // counter still shows "50".
    tick(alarm);
    // Still 250 of 499, "50": one point is skipped.
    assertEquals(digit(0), metroid(Start.picture(id), 0)[5]);

    Start.sendBattery(52, 100, 0);
    // Two points from the last drawn level is enough: round(499 * 0.52) = 259, so the second digit
    // becomes 9.
    tick(alarm);
    // 259 of 499 shows "59".
    assertEquals(digit(9), metroid(Start.picture(id), 0)[5]);
  }

  @Test
  public void plugAndUnplugRedrawAtOnce() throws Exception {
    Start.sendBattery(57, 100, 0);
    int id = Start.placeWidget(Start.registeredProvider());

    // The sticky battery goes first, so that the redraw started by the power broadcast sees the
    // plugged state and draws charging boxes.
    Start.sendBattery(57, 100, BatteryManager.BATTERY_PLUGGED_AC);
    Start.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertEquals(CHARGE, metroid(Start.picture(id), 0)[0]);

    Start.sendBattery(57, 100, 0);
    Start.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertEquals(FULL, metroid(Start.picture(id), 0)[0]);
  }

  @Test
  public void removingWidgetsClearsTheirSettingsAndTheLastCancelsTheAlarm() throws Exception {
    Start.sendBattery(57, 100, 0);
    Class<? extends AppWidgetProvider> provider = Start.registeredProvider();
    int id = Start.placeWidget(provider);
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // Opening and leaving the settings during placement stored this widget's values.
    assertFalse(prefs(id).getAll().isEmpty());

    // The host forgets the widget, then tells its provider.
    ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(id);
    // Deleting one widget clears its settings but keeps the alarm; only ACTION_APPWIDGET_DISABLED
    // cancels it.
    Start.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    assertTrue(prefs(id).getAll().isEmpty());
    assertFalse(alarms.getScheduledAlarms().isEmpty());

    Start.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, provider));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void fixedSizeProviderDrawsItsOwnWidget() throws Exception {
    Start.sendBattery(57, 100, 0);
    int id = Start.placeWidget(EnergyTankWidgetProvider4x2.class);

    assertEquals(FULL, metroid(Start.picture(id), 0)[0]);
    // The fixed-size provider sees only its own widget, so the base provider gets no ids.
    assertArrayEquals(new int[] {id}, manager.getAppWidgetIds(
        new ComponentName(app, EnergyTankWidgetProvider4x2.class)));
    assertEquals(0, manager.getAppWidgetIds(
        new ComponentName(app, EnergyTankWidgetProvider.class)).length);
    // From Android 3.0 on, only the base provider is listed.
    assertEquals(EnergyTankWidgetProvider.class, Start.registeredProvider());
  }
}
