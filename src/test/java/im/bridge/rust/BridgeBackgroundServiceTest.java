/*
 * Starts BridgeBackgroundService as the native side does and follows its foreground type,
 * notification and the two ways a stop reaches it.
 */
package im.bridge.rust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each test builds its service through start, and destroyService destroys the last one built, so a
 * test that starts twice leaves only its latest controller for teardown.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeBackgroundServiceTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * An explicit intent to the service with no extras, so tests that need extras copy it first.
   */
  private final Intent mIntent = new Intent(mApp, BridgeBackgroundService.class);

  private ServiceController<BridgeBackgroundService> mController;

  @Before
  public void clearStopRequest()
  {
    // The stop flags are static and outlive a test
    BridgeBackgroundService.markStartRequested();
  }

  @After
  public void destroyService()
  {
    mController.destroy();
  }

  /**
   * Creates the service, then delivers one start command with flags 0 and start id 1, which is the
   * path a startService call takes.
   */
  private BridgeBackgroundService start(Intent intent)
  {
    mController = Robolectric.buildService(BridgeBackgroundService.class, intent).create().startCommand(0, 1);
    return mController.get();
  }

  @Test
  public void startGoesForegroundWithQuietNotification() throws Exception
  {
    // Registered, so the native side's startService reaches it
    mApp.getPackageManager().getServiceInfo(new ComponentName(mApp, BridgeBackgroundService.class), 0);
    BridgeBackgroundService service = start(mIntent);

    // The notification id and channel must match what the service posts, and the channel is looked
    // up by the same id below.
    assertEquals(7101, shadowOf(service).getLastForegroundNotificationId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("bridge_bg_sync", notification.getChannelId());
    assertEquals("Bridge", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Готов к приёму звонков и сообщений",
        notification.extras.getString(Notification.EXTRA_TEXT));
    NotificationManager nm = mApp.getSystemService(NotificationManager.class);
    // Minimum importance keeps the channel's notification quiet.
    assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("bridge_bg_sync").getImportance());
    // With no call extras the foreground type is remote messaging alone.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.getForegroundServiceType());
    assertFalse(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void videoCallAddsOnlyTheGrantedTypes()
  {
    // Only the microphone permission is granted and the camera one is not, so the video flag adds
    // no camera type to the expected value.
    shadowOf(mApp).grantPermissions("android.permission.RECORD_AUDIO");
    Intent call = new Intent(mIntent).putExtra("is_call", true).putExtra("is_video", true);
    BridgeBackgroundService service = start(call);

    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
    assertEquals("Звонок активен", shadowOf(service).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void stopBeforeStartIsHonouredOnceForegroundUntilANewStart()
  {
    // Not yet in the foreground: only recorded
    BridgeBackgroundService.requestStop(mApp, mIntent);
    // No stopService has reached the context yet.
    assertNull(shadowOf(mApp).getNextStoppedService());
    // The recorded request makes the service stop itself once it has started.
    assertTrue(shadowOf(start(mIntent)).isStoppedBySelf());

    // A new start clears the old request
    BridgeBackgroundService.requestStop(mApp, mIntent);
    // Clears the pending request, as the @Before method does, so this start is not stopped.
    BridgeBackgroundService.markStartRequested();
    BridgeBackgroundService service = start(mIntent);
    assertFalse(shadowOf(service).isStoppedBySelf());

    // In the foreground, a stop request stops the service
    BridgeBackgroundService.requestStop(mApp, mIntent);
    // The stop now goes to the context as stopService for the service's component.
    assertEquals(mIntent.getComponent(), shadowOf(mApp).getNextStoppedService().getComponent());
  }
}
