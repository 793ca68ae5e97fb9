// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
  final String id;
  volatile boolean enabled = true;
  MediaStreamTrack(String id) { this.id = id; }
  public boolean setEnabled(boolean enable) { enabled = enable; return true; }
  public void dispose() {}
}
