package com.quamelia.android.energytank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Android loads this app and calls its classes; here Robolectric hosts it and this
 * class does Android's part: the battery stand-in, the launcher and the home screen.
 * Run it with: mvn test -Dtest=Start -Dbattery.level=57 (also battery.scale, battery.plugged).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** The battery stand-in: a sticky ACTION_BATTERY_CHANGED, as a device sends it. */
  static void sendBattery(int level, int scale, int plugged) {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
    battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
    battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
    battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
  }

  /** Sends a broadcast and lets the main looper deliver it, and what it sends in turn. */
  static void broadcast(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The widget provider that the manifest lists for this version of Android. */
  static Class<? extends AppWidgetProvider> registeredProvider() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
        new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0);
    return Class.forName(found.get(0).activityInfo.name).asSubclass(AppWidgetProvider.class);
  }

  /** Opens a widget's configure screen, as the home screen does. */
  static ActivityController<EnergyTankPreferences> openSettings(int appWidgetId) {
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(RuntimeEnvironment.getApplication(), EnergyTankPreferences.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    return Robolectric.buildActivity(EnergyTankPreferences.class, configure).setup();
  }

  /** The home screen's part: places a widget, then opens its configure screen and leaves it. */
  static int placeWidget(Class<? extends AppWidgetProvider> provider) {
    int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        .createWidget(provider, R.layout.widget);
    openSettings(id).pause().stop();
    return id;
  }

  /** The image view that a widget shows, or null when none is visible. */
  static ImageView shownView(int appWidgetId) {
    View root = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        .getViewFor(appWidgetId);
    for (int id : new int[] {R.id.imageBackgroundStart, R.id.imageBackgroundCenter,
        R.id.imageBackgroundEnd}) {
      ImageView view = root.findViewById(id);
      if (view.getVisibility() == View.VISIBLE) return view;
    }
    return null;
  }

  /** The picture that a widget shows. */
  static Bitmap picture(int appWidgetId) {
    return ((BitmapDrawable) shownView(appWidgetId).getDrawable()).getBitmap();
  }

  @Test
  public void start() throws Exception {
    sendBattery(Integer.getInteger("battery.level", 57), Integer.getInteger("battery.scale", 100),
        Integer.getInteger("battery.plugged", 0));
    Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

    int id = placeWidget(registeredProvider());
    File file = new File("target/widget.png");
    try (OutputStream out = new FileOutputStream(file)) {
      picture(id).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Widget picture: " + file.getAbsolutePath());
  }
}
