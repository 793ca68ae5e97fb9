// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.util.Map;

/**
 * No getTimestampUs, unlike the real report.
 */
public class RTCStatsReport {
  private final Map<String, RTCStats> stats;
  RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
  public Map<String, RTCStats> getStatsMap() { return stats; }
}
