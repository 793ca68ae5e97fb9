// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

/** A remote stream announced by onAddStream; the app reads its tracks through onTrack instead. */
public class MediaStream {
  final String id;
  MediaStream(String id) { this.id = id; }
}
