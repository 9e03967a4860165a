/*
 * Starts BridgeGuiRelaunchActivity as the native side does and follows its delayed steps up to,
 * but not into, its System.exit, which would end surefire's JVM.
 */
package bridge.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import im.bridge.rust.BridgeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BridgeGuiRelaunchActivityTest
{
  @Test
  public void killsMainProcessStartsNextTaskAndFinishes() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    // Registered in a process of its own, apart from the main one that it kills
    assertEquals("im.bridge.rust:relaunch", app.getPackageManager()
        .getActivityInfo(new ComponentName(app, BridgeGuiRelaunchActivity.class), 0).processName);
    // The intent the relaunch activity is expected to start once the main process is gone.
    Intent next = new Intent(app, BridgeActivity.class);
    Intent relaunch = new Intent(app, BridgeGuiRelaunchActivity.class)
        .putExtra(BridgeGuiRelaunchActivity.EXTRA_NEXT_INTENT, next)
        .putExtra(BridgeGuiRelaunchActivity.EXTRA_MAIN_PID, 4242);
    // setup runs create, start and resume, but the next assertion finds the pid not yet killed, so
    // the activity's steps are delayed on the main looper.
    BridgeGuiRelaunchActivity activity =
        Robolectric.buildActivity(BridgeGuiRelaunchActivity.class, relaunch).setup().get();
    assertFalse(ShadowProcess.wasKilled(4242));

    // Runs the main looper's tasks due within 40 ms of simulated time: by then the pid from the
    // extra is killed and the next task started, but the activity is not yet finishing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    assertTrue(ShadowProcess.wasKilled(4242));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(next.getComponent(), started.getComponent());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking with the two flags checks that both are set and allows any others.
    assertEquals(flags, started.getFlags() & flags);
    assertFalse(activity.isFinishing());

    // 100 ms more, 140 in all, lets the finish step run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(activity.isFinishing());
  }
}
