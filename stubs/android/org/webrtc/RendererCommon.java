// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class RendererCommon {
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
  /**
   * Empty here; the real interface declares onFirstFrameRendered and onFrameResolutionChanged.
   */
  public interface RendererEvents {}
}
