/*
 * A NativeActivity that forwards its lifecycle, key, back, focus, configuration, new-intent and
 * activity-result callbacks to an attached BridgeGuiHost. The launch intent goes to the host
 * before the native side is created, and the host is attached right after super.onCreate. Each
 * forwarding call is skipped while no host is attached.
 */
package bridge.gui;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class BridgeGuiActivity extends NativeActivity
{
  private BridgeGuiHost mGuiHost;

  /**
   * Attaches a host on first use if onCreate has not set mGuiHost yet; later calls return the same
   * instance.
   */
  protected BridgeGuiHost getGuiHost()
  {
    if (mGuiHost == null)
    {
      mGuiHost = BridgeGuiHost.attach(this);
    }
    return mGuiHost;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Runs before super.onCreate, so the launch intent is captured before NativeActivity starts
    // its native side.
    BridgeGuiHost.captureConnectIntent(this, getIntent());
    super.onCreate(savedInstanceState);
    mGuiHost = BridgeGuiHost.attach(this);
  }

  @Override
  protected void onPause()
  {
    if (mGuiHost != null)
    {
      mGuiHost.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (mGuiHost != null)
    {
      // Runs after super.onResume, so the host sees an activity that is already resumed; onPause
      // mirrors this by telling the host before super.onPause.
      mGuiHost.onResume(this);
    }
  }

  @Override
  protected void onDestroy()
  {
    if (mGuiHost != null)
    {
      mGuiHost.onDestroy();
    }
    super.onDestroy();
    // Runs after super.onDestroy, once NativeActivity has torn down its native side.
    BridgeGuiHost.markNativeDestroyedOnUi();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // When the host returns true the key is consumed; otherwise NativeActivity gets it.
    if (mGuiHost != null && mGuiHost.onKeyDown(keyCode, event))
    {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (mGuiHost != null && mGuiHost.onKeyUp(keyCode, event))
    {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed()
  {
    // super.onBackPressed is never called, so back handling is left entirely to the host, and with
    // no host, back does nothing.
    if (mGuiHost != null)
    {
      mGuiHost.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    if (mGuiHost != null)
    {
      mGuiHost.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    if (mGuiHost != null)
    {
      mGuiHost.onWindowFocusChanged(hasFocus);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    if (mGuiHost != null)
    {
      mGuiHost.onNewIntent(intent);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (mGuiHost != null)
    {
      mGuiHost.onActivityResult(requestCode, resultCode, data);
    }
  }
}
