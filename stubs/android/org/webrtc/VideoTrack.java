// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final VideoSource source;
  VideoTrack(String id, VideoSource source) { super(id); this.source = source; if (source != null) source.tracks.add(this); }
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }
  /**
   * WebRTC gives sinks black frames while disabled; here they get none.
   */
  void deliver(VideoFrame frame) { if (enabled) for (VideoSink s : sinks) s.onFrame(frame); }
  @Override public void dispose() { sinks.clear(); if (source != null) source.tracks.remove(this); }
}
