// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

public class SessionDescription {
  /**
   * The real enum also has PRANSWER and ROLLBACK.
   */
  public enum Type { OFFER, ANSWER }
  public final Type type;
  public final String description;
  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
