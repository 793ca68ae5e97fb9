// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/** One end of an in-process SCTP stream; its events run on its PeerConnection's signaling thread. */
public class DataChannel {
  /**
   * Init has no fields here, while WebRTC's carries ordered, negotiated, id and retransmit limits.
   */
  public static class Init {}
  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;
    public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
  }
  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }
  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  final PeerConnection pc;
  private final String label;
  volatile DataChannel peer;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  private final ArrayDeque<Buffer> received = new ArrayDeque<>();
  DataChannel(PeerConnection pc, String label) { this.pc = pc; this.label = label; }
  /** Messages that arrived before an observer was registered are handed over then, in order. */
  public void registerObserver(Observer observer) { this.observer = observer; pc.post(this::flush); }
  public String label() { return label; }
  public State state() { return state; }
  public boolean send(Buffer buffer) {
    DataChannel p = peer;
    if (state != State.OPEN || p == null) return false;
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
    p.pc.post(() -> { if (p.state == State.OPEN) { p.received.add(copy); p.flush(); } });
    return true;
  }
  public void close() { pc.post(() -> closed(true)); }
  /**
   * This only detaches the observer, while WebRTC's dispose also releases the native channel.
   */
  public void dispose() { observer = null; }

  private void flush() { Observer o = observer; if (o != null) while (!received.isEmpty()) o.onMessage(received.poll()); }
  /** Runs on this channel's signaling thread. */
  void state(State next) { state = next; Observer o = observer; if (o != null) o.onStateChange(); }
  void closed(boolean tellPeer) {
    if (state == State.CLOSED) return;
    if (state != State.CLOSING) state(State.CLOSING);
    state(State.CLOSED);
    DataChannel p = peer;
    peer = null;
    if (tellPeer && p != null) p.pc.post(() -> p.closed(false));
  }
}
