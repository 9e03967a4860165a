/*
 * Launches BridgeActivity as the app joins it and follows its host through back, a new intent and
 * the end of the native side.
 */
package bridge.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import im.bridge.rust.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest
{
  @Test
  public void launchAttachesHostThatKeepsTheAppRunning()
  {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("im.bridge.rust", BridgeActivity.class.getName());
    ActivityController<BridgeActivity> controller =
        Robolectric.buildActivity(BridgeActivity.class, launch).setup();
    BridgeActivity activity = controller.get();
    BridgeGuiHost host = activity.getGuiHost();
    assertSame(activity, host.mActivity);
    assertTrue(host.mResumed);
    assertSame(activity.getIntent(), BridgeGuiHost.sConnectIntent);

    // BACK moves the task back without finishing
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());

    // A new intent becomes the activity's intent and the connect intent
    Intent connect = new Intent(Intent.ACTION_VIEW);
    controller.newIntent(connect);
    assertSame(connect, activity.getIntent());
    assertSame(connect, BridgeGuiHost.sConnectIntent);

    // Once the native side is destroyed the connect intent stays and the next activity gets a
    // fresh host
    controller.pause().stop().destroy();
    assertFalse(host.mResumed);
    assertSame(connect, BridgeGuiHost.sConnectIntent);
    BridgeActivity next = Robolectric.buildActivity(BridgeActivity.class, launch).setup().get();
    assertNotSame(host, next.getGuiHost());

    // BACK by key does the same, and the key is consumed
    assertTrue(next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertTrue(shadowOf(next).isTaskMovedToBack());
    assertFalse(next.isFinishing());
  }
}
