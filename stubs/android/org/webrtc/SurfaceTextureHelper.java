// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}
  /**
   * Starts no thread here; the real helper runs one under threadName.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
  public void dispose() {}
}
