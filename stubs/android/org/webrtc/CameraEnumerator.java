// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public interface CameraEnumerator {
  String[] getDeviceNames();
  boolean isFrontFacing(String deviceName);
  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
