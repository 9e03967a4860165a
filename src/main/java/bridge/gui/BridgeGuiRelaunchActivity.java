/*
 * Relaunches the app. On its first resume it reads the next intent and the main process id from
 * its extras. After a short delay it kills that process, starts the next intent as a fresh task,
 * finishes itself and then exits its own process. Every step runs as a delayed post on the main
 * looper.
 */
package bridge.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Intermediate activity that kills the main process and starts the next activity.
 */
public final class BridgeGuiRelaunchActivity extends Activity
{
  public static final String EXTRA_NEXT_INTENT = "bridge_gui_next_intent";
  public static final String EXTRA_MAIN_PID = "bridge_gui_main_pid";

  /**
   * Keeps the relaunch from running again if the activity resumes a second time.
   */
  private boolean mLaunched = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (mLaunched)
    {
      return;
    }
    mLaunched = true;

    final Intent intent = getIntent();
    final Intent nextIntent = intent != null ? intent.getParcelableExtra(EXTRA_NEXT_INTENT) : null;
    final int mainPid = intent != null ? intent.getIntExtra(EXTRA_MAIN_PID, -1) : -1;

    // Short delay before relaunching
    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
    {
      // Kill the main process explicitly
      if (mainPid > 0 && mainPid != android.os.Process.myPid())
      {
        // Skipped when the pid extra is missing (-1) or equals this process; this process ends
        // through System.exit instead.
        try
        {
          android.os.Process.killProcess(mainPid);
        }
        catch (Throwable ignored) {}
      }

      // Start the fresh activity
      if (nextIntent != null)
      {
        // NEW_TASK together with CLEAR_TASK replaces any existing task with the started activity.
        nextIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try
        {
          startActivity(nextIntent);
          overridePendingTransition(0, 0);
        }
        catch (Throwable ignored) {}
      }

      // Finish this activity shortly after
      new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
      {
        try
        {
          finish();
          overridePendingTransition(0, 0);
        }
        catch (Throwable ignored) {}
      }, 100);

      // Then exit this process
      new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
      {
        // Runs 280 ms after the relaunch step, after the finish posted at 100 ms, and ends this
        // process.
        System.exit(0);
      }, 280);
    }, 40);
  }
}
