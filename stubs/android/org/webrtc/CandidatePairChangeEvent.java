// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public final class CandidatePairChangeEvent {
  public final IceCandidate local;
  public final IceCandidate remote;
  CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) { this.local = local; this.remote = remote; }
}
