/*
 * Stand-in for Android's native-activity loader under Robolectric. NativeActivity.onCreate casts
 * the class loader to BaseDexClassLoader and loads the native GUI, neither of which exists here;
 * this shadow runs Activity.onCreate alone and loads no native code.
 */
package bridge.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
  @RealObject
  private NativeActivity mRealActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState)
  {
    // Activity's own onCreate, without NativeActivity's native setup
    reflector(ActivityReflector.class, mRealActivity).onCreate(savedInstanceState);
  }

  /**
   * Reaches Activity's original onCreate.
   */
  @ForType(Activity.class)
  interface ActivityReflector
  {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
