// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import android.content.Context;

/** A phone's two cameras: "0" faces back, "1" faces front. */
public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}
  /**
   * This is always true here, while WebRTC checks the device's Camera2 support level.
   */
  public static boolean isSupported(Context context) { return true; }
  @Override public String[] getDeviceNames() { return new String[] {"0", "1"}; }
  @Override public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }
  @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new CameraCapturer(this, deviceName, eventsHandler); }
}
