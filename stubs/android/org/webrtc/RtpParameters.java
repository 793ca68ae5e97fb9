// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { MAINTAIN_FRAMERATE }
  public static class Encoding {
    public Integer maxBitrateBps;
    Encoding() {}
  }
  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings = new ArrayList<>(List.of(new Encoding()));
  RtpParameters() {}
}
