/*
 * Sends the user to the home screen, shows the install message as a long toast and finishes at
 * once, so the activity never presents a screen of its own.
 */
package com.quamelia.android.energytank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity {
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // go home
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startActivity(startMain);

    Toast.makeText(this, R.string.install_message, Toast.LENGTH_LONG).show();
    
    // all done
    finish();
  }
}
