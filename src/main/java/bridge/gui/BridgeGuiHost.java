/*
 * The Java side's host of the native GUI: one per process, bound to the BridgeGuiActivity that
 * shows it. It keeps, in fields for the native side to read, the connect intent, the bound activity
 * and whether it is resumed, the window focus, the configuration and the last activity result. Back
 * is handled here alone: it moves the task to the back, so the app and its native side keep
 * running. The host is dropped once the native side is destroyed; the connect intent outlives it.
 */
package bridge.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

public final class BridgeGuiHost
{
  /**
   * The process's host, made on first attach and dropped when the native side is destroyed.
   */
  private static BridgeGuiHost sHost;
  /**
   * The intent the native side takes once it has started; a later capture replaces it.
   */
  static Intent sConnectIntent;

  Activity mActivity;
  boolean mResumed;
  boolean mHasFocus;
  Configuration mConfiguration;
  int mResultRequestCode;
  int mResultCode;
  Intent mResultData;

  static BridgeGuiHost attach(Activity activity)
  {
    // Made on first use; every attach binds the given activity to the same host
    if (sHost == null)
    {
      sHost = new BridgeGuiHost();
    }
    sHost.mActivity = activity;
    return sHost;
  }

  static void captureConnectIntent(Activity activity, Intent intent)
  {
    if (intent != null)
    {
      sConnectIntent = intent;
    }
  }

  static void markNativeDestroyedOnUi()
  {
    // The next activity gets a fresh host; the connect intent stays
    sHost = null;
  }

  void onResume(Activity activity)
  {
    mActivity = activity;
    mResumed = true;
  }

  void onPause()
  {
    mResumed = false;
  }

  void onDestroy()
  {
    mActivity = null;
  }

  boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Consumes BACK and tracks it, so its key up reaches onKeyUp as a tracked press
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      event.startTracking();
      return true;
    }
    return false;
  }

  boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
    {
      onBackPressed();
      return true;
    }
    return false;
  }

  void onBackPressed()
  {
    // Moves the task back instead of finishing, so the native side keeps running
    if (mActivity != null)
    {
      mActivity.moveTaskToBack(true);
    }
  }

  void onNewIntent(Intent intent)
  {
    if (mActivity != null)
    {
      mActivity.setIntent(intent);
    }
    captureConnectIntent(mActivity, intent);
  }

  void onConfigurationChanged(Configuration newConfig)
  {
    mConfiguration = new Configuration(newConfig);
  }

  void onWindowFocusChanged(boolean hasFocus)
  {
    mHasFocus = hasFocus;
  }

  void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    mResultRequestCode = requestCode;
    mResultCode = resultCode;
    mResultData = data;
  }
}
