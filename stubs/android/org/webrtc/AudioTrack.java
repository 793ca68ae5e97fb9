// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
  private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
  AudioTrack(String id) { super(id); }
  public void addSink(AudioTrackSink sink) { sinks.add(sink); }
  public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }
  /** Hands 16-bit PCM that reached this (remote) track to every sink. */
  void deliver(byte[] pcm, int rate, int channels) {
    if (enabled) for (AudioTrackSink s : sinks) s.onData(ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()), 16, rate, channels, pcm.length / 2 / channels, System.currentTimeMillis());
  }
  /**
   * This only drops the sinks, while WebRTC's dispose also frees the native track.
   */
  @Override public void dispose() { sinks.clear(); }
}
