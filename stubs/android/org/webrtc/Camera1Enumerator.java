// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

/** The same two cameras under the old Camera API's names. */
public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}
  /**
   * These names are fixed here, while WebRTC's enumerator lists the device's real cameras.
   */
  @Override public String[] getDeviceNames() { return new String[] {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"}; }
  @Override public boolean isFrontFacing(String deviceName) { return deviceName.contains("Facing front"); }
  @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new CameraCapturer(this, deviceName, eventsHandler); }
}
