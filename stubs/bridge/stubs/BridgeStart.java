/*
 * Stand-in for Android's launcher: under Robolectric, the host here, it launches BridgeActivity
 * with a MAIN/LAUNCHER intent to the resumed state and prints what came up. Its name keeps it out
 * of surefire's default run; the README's start command runs it by name.
 */
package bridge.stubs;

import android.content.Intent;

import im.bridge.rust.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeStart
{
  @Test
  public void start()
  {
    // What the launcher sends when the app's icon is tapped
    Intent launch = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("im.bridge.rust", BridgeActivity.class.getName());
    BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class, launch).setup().get();
    System.out.println("Started " + activity.getComponentName().flattenToShortString()
        + (activity.isResumed() ? ", resumed" : ", not resumed")
        + ", intent " + activity.getIntent());
  }
}
