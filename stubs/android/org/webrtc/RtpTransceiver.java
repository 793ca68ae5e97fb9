// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;
    boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
    boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }
    String sdp() { return name().toLowerCase().replace("_", ""); }
    static RtpTransceiverDirection parse(String sdp) { for (RtpTransceiverDirection d : values()) if (d.sdp().equals(sdp)) return d; return SEND_RECV; }
    static RtpTransceiverDirection of(boolean send, boolean receive) { return send ? receive ? SEND_RECV : SEND_ONLY : receive ? RECV_ONLY : INACTIVE; }
  }
  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }
  final MediaStreamTrack.MediaType type;
  final RtpSender sender;
  final RtpReceiver receiver;
  final boolean fromAddTrack;
  volatile RtpTransceiverDirection direction, remoteDirection;
  volatile String mid;
  boolean announced;
  RtpTransceiver(MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, RtpSender sender, RtpReceiver receiver, boolean fromAddTrack) {
    this.type = type; this.direction = direction; this.sender = sender; this.receiver = receiver; this.fromAddTrack = fromAddTrack;
  }
  public MediaStreamTrack.MediaType getMediaType() { return type; }
  public RtpSender getSender() { return sender; }
  public RtpReceiver getReceiver() { return receiver; }
  /**
   * Unlike the real call, a changed direction here fires no onRenegotiationNeeded.
   */
  public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
  /** Media flows only on a negotiated m-line that this side sends on and the other side receives on. */
  boolean sending() { RtpTransceiverDirection r = remoteDirection; return mid != null && r != null && direction.sends() && r.receives(); }
}
