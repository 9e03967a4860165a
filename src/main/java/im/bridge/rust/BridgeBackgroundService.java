/*
 * A foreground service that keeps the app running under an ongoing, silent notification. It picks
 * a foreground type from the call and video flags in the start intent and from the permissions
 * that are granted. Two static flags coordinate stopping: requestStop records a pending stop and
 * stops the service at once only if it is already in the foreground. onStartCommand checks that
 * flag after going foreground and stops itself if a stop arrived earlier. markStartRequested
 * clears the flag so an old stop request doesn't cancel a new start.
 */
package im.bridge.rust;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BridgeBackgroundService extends Service
{
  public static final String CHANNEL_ID = "bridge_bg_sync";
  private static final int NOTIF_ID = 7101;
  /**
   * Set by requestStop and cleared by markStartRequested; read after startForeground so a stop
   * that arrived before the service reached the foreground is still honored.
   */
  private static final AtomicBoolean sPendingStop = new AtomicBoolean(false);
  /**
   * True only while startForeground has succeeded and the service hasn't been stopped or destroyed
   * since.
   */
  private static final AtomicBoolean sIsForeground = new AtomicBoolean(false);

  public static void markStartRequested()
  {
    sPendingStop.set(false);
  }

  public static void requestStop(Context context, Intent serviceIntent)
  {
    sPendingStop.set(true);
    // When the service isn't foreground yet it is not stopped here; the pending flag makes
    // onStartCommand stop it instead.
    if (sIsForeground.get())
    {
      try
      {
        context.stopService(serviceIntent);
      }
      catch (Throwable ignored) {}
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final String title = intent != null ? intent.getStringExtra("title") : null;
    final String text = intent != null ? intent.getStringExtra("text") : null;
    final boolean isCall = intent != null && intent.getBooleanExtra("is_call", false);
    final boolean isVideo = intent != null && intent.getBooleanExtra("is_video", false);
    // A missing or empty title becomes "Bridge"; missing or empty text becomes one of two fixed
    // messages, chosen by isCall.
    String safeTitle = title == null || title.isEmpty() ? "Bridge" : title;
    String safeText =
        text == null || text.isEmpty()
            ? (isCall ? "Звонок активен" : "Готов к приёму звонков и сообщений")
            : text;

    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null)
    {
      // Minimum importance with no sound, vibration or badge keeps the notification quiet;
      // repeating the call with the same id on every start doesn't add a second channel.
      NotificationChannel channel =
          new NotificationChannel(CHANNEL_ID, "Фоновая связь", NotificationManager.IMPORTANCE_MIN);
      channel.setShowBadge(false);
      channel.setSound(null, null);
      channel.enableVibration(false);
      nm.createNotificationChannel(channel);
    }

    Intent launch = new Intent(this, BridgeActivity.class);
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Tapping the notification opens BridgeActivity, reusing it when it is already on top.
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
    b.setContentTitle(safeTitle)
        .setContentText(safeText)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentIntent(pending)
        .setOngoing(true)
        .setOnlyAlertOnce(true);

    boolean foregroundOk = false;
    try
    {
      // On API 34 and later every start declares remote messaging and adds microphone or camera
      // only when the matching permission is granted. For example, a video call with only
      // RECORD_AUDIO granted gets remote messaging plus microphone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      {
        int fgType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        if (isCall)
        {
          try
          {
            int result = checkSelfPermission("android.permission.RECORD_AUDIO");
            if (result == PackageManager.PERMISSION_GRANTED)
            {
              fgType |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            // At this API level the camera type is considered only for video calls.
            if (isVideo)
            {
              result = checkSelfPermission("android.permission.CAMERA");
              if (result == PackageManager.PERMISSION_GRANTED)
              {
                fgType |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
              }
            }
          }
          catch (Throwable ignored) {}
        }
        // If the combined type is rejected, one retry uses remote messaging alone; if that also
        // throws, the outer catch tries an untyped start.
        try
        {
          startForeground(NOTIF_ID, b.build(), fgType);
        }
        catch (Throwable e)
        {
          // Retry with the base type only
          startForeground(NOTIF_ID, b.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        }
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isCall)
      {
        // On API 30 to 33, a call adds the microphone and camera types for whichever permissions
        // are granted, regardless of isVideo, and starts untyped when neither is granted.
        int fgType = 0;
        try
        {
          int result = checkSelfPermission("android.permission.RECORD_AUDIO");
          if (result == PackageManager.PERMISSION_GRANTED)
          {
            fgType |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
          }
          result = checkSelfPermission("android.permission.CAMERA");
          if (result == PackageManager.PERMISSION_GRANTED)
          {
            fgType |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
          }
        }
        catch (Throwable ignored) {}
        if (fgType != 0)
        {
          startForeground(NOTIF_ID, b.build(), fgType);
        }
        else
        {
          startForeground(NOTIF_ID, b.build());
        }
      }
      else
      {
        startForeground(NOTIF_ID, b.build());
      }
      foregroundOk = true;
    }
    catch (Throwable t)
    {
      // Last resort is an untyped startForeground; if that also throws, foregroundOk stays false.
      Log.w("BridgeBgService", "startForeground(type) failed, trying untyped fallback", t);
      try
      {
        startForeground(NOTIF_ID, b.build());
        foregroundOk = true;
      }
      catch (Throwable t2)
      {
        Log.e("BridgeBgService", "startForeground fallback failed", t2);
      }
    }

    sIsForeground.set(foregroundOk);
    // Stops right away when going foreground failed or a stop was requested before or during
    // startup. Both branches return START_NOT_STICKY, so the system does not recreate the service
    // after killing it.
    if (!foregroundOk || sPendingStop.get())
    {
      try
      {
        stopForeground(STOP_FOREGROUND_REMOVE);
      }
      catch (Throwable ignored) {}
      sIsForeground.set(false);
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    // Clears the foreground flag so requestStop no longer calls stopService on a service that is
    // going away.
    sIsForeground.set(false);
    try
    {
      stopForeground(STOP_FOREGROUND_REMOVE);
    }
    catch (Throwable ignored) {}
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding isn't supported; the service is driven only by start and stop calls.
    return null;
  }
}
