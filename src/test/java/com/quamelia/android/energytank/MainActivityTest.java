/*
 * Starts the launcher activity from a launcher intent and checks that it shows the install message
 * as a toast, finishes at once, and sends the user to the home screen.
 */
package com.quamelia.android.energytank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherEntryShowsInstallMessageAndCloses() {
    Activity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

    assertEquals(activity.getString(R.string.install_message), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    // The home intent is recorded by Robolectric, not launched, so its action and category can be
    // read here.
    Intent home = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
  }
}
