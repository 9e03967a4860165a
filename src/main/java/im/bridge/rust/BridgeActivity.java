/*
 * Same activity as BridgeGuiActivity, with the bridge_android native library loaded when the class
 * is first initialized.
 */
package im.bridge.rust;

import bridge.gui.BridgeGuiActivity;

public class BridgeActivity extends BridgeGuiActivity
{
  static
  {
    System.loadLibrary("bridge_android");
  }
}
