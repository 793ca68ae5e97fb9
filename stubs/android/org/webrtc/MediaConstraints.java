// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key, value;
    public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
  }
  public final List<KeyValuePair> mandatory = new ArrayList<>();
}
