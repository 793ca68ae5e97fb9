// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;
  long packets;
  double jitter;
  private long transit;
  RtpReceiver(MediaStreamTrack track) { this.track = track; }
  public MediaStreamTrack track() { return track; }
  /** Counts one arrived packet (an audio chunk or a video frame) and updates the RFC 3550 interarrival jitter in seconds. */
  synchronized void count(long sentNanos) {
    long now = System.nanoTime() - sentNanos;
    if (packets++ > 0) jitter += (Math.abs(now - transit) / 1e9 - jitter) / 16;
    transit = now;
  }
}
