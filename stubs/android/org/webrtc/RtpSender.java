// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.util.List;

public class RtpSender {
  volatile MediaStreamTrack track;
  final List<String> streamIds;
  private final VideoSink forward;
  private RtpParameters parameters = new RtpParameters();
  RtpSender(PeerConnection pc, List<String> streamIds) { this.streamIds = streamIds; forward = frame -> pc.sendVideo(this, frame); }
  /**
   * takeOwnership is ignored here.
   */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (this.track instanceof VideoTrack) ((VideoTrack) this.track).removeSink(forward);
    this.track = track;
    if (track instanceof VideoTrack) ((VideoTrack) track).addSink(forward);
    return true;
  }
  public RtpParameters getParameters() { return parameters; }
  public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
