package com.peltedor.call;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** 받은 프레임을 화면 sink와 녹화 sink에 함께 넘기고 받은 프레임 수를 센다. */
public final class VideoSlot implements VideoSink {
  private VideoSink target;
  private VideoSink recorder;
  /**
   * Volatile so other threads can read the count without the lock; only onFrame writes it.
   */
  public volatile long frames = 0;
  public synchronized void setTarget(VideoSink sink) { target = sink; }
  public synchronized void setRecorder(VideoSink sink) { recorder = sink; }
  /**
   * Both sinks get the same frame in turn under one lock, so a sink swap cannot happen mid-frame.
   */
  @Override public synchronized void onFrame(VideoFrame frame) {
    frames++;
    if (target != null) target.onFrame(frame);
    if (recorder != null) recorder.onFrame(frame);
  }
}
