/*
 * Records two mono tracks into one stereo 16 kHz 16-bit WAV file, with local audio on channel 0
 * and remote audio on any other channel. Callers hand PCM chunks to offer, which stamps their
 * arrival time and queues them for a single writer thread. write resamples each chunk, places it
 * in the file by that time, and rewrites the header so the file stays playable. close drains the
 * queue, finalizes the header and reports whether both sides produced audio.
 */
package com.peltedor.call;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Writes stereo 16kHz 16-bit PCM WAV.
public final class DualRecorder {
  private static final int RATE = 16000;
  private final RandomAccessFile file;
  private final Runnable onError;
  /**
   * One worker thread writes chunks in arrival order; once the queue of 256 is full, execute
   * rejects work and offer treats that as a failure.
   */
  private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(256));
  private final long start = SystemClock.elapsedRealtimeNanos();
  /**
   * Next free output frame per channel, so a chunk never overwrites the tail of the previous chunk
   * on the same channel.
   */
  private final long[] last = {0, 0};
  private volatile boolean closed = false;
  private volatile boolean failed = false;
  /**
   * Bytes of sample data so far, measured to the furthest end of any chunk; both size fields of
   * the header use it.
   */
  private long length = 0;
  public volatile long localSamples = 0;
  public volatile long remoteSamples = 0;

  public DualRecorder(File path, Runnable onError) throws IOException {
    this.onError = onError;
    file = new RandomAccessFile(path, "rw");
    // Truncates any existing file to an empty header before the first chunk.
    file.setLength(44);
    header();
  }

  public long startedAtNanos() { return start; }

  public void offer(int channel, byte[] bytes, int rate, int channels, boolean muted) {
    if (closed || failed) return;
    // Taken on the caller thread so time spent in the queue does not shift the chunk's position.
    long now = SystemClock.elapsedRealtimeNanos();
    try {
      writer.execute(() -> {
        try { write(channel, bytes, rate, channels, muted, now); }
        catch (Exception e) { fail(); }
      });
    } catch (RejectedExecutionException e) {
      // Once close has shut the executor down, a rejection is expected and is not reported.
      if (!closed) fail();
    }
  }

  /**
   * Sets failed, which makes offer drop later chunks, and runs onError only if the flag was not
   * already set.
   */
  private void fail() {
    if (!failed) {
      failed = true;
      onError.run();
    }
  }

  private synchronized void write(int channel, byte[] pcm, int rate, int channels, boolean muted, long now)
      throws IOException {
    if (rate <= 0 || channels <= 0) throw new IOException("Invalid PCM");
    int frames = pcm.length / 2 / channels;
    int n = (int) ((long) frames * RATE / rate);
    if (n == 0) return;
    // Ends the chunk at its arrival time: 48 kHz mono with 960 bytes gives 480 frames and n = 160,
    // so arriving 1 s after start gives 16000 - 160 = 15840, raised to last[channel] if that
    // channel already reached, say, 15900.
    long at = Math.max(last[channel],
        Math.max(0L, (now - start) * RATE / 1000000000L - n));
    // 30 minutes at 16000 frames per second is 28,800,000 frames.
    if (at > RATE * 30L * 60L) throw new IOException("Recording limit: 30 min");
    long offset = 44 + at * 4;
    byte[] stereo = new byte[n * 4];
    file.seek(offset);
    // Reads the frames already in the file so the other channel's samples survive; past the end of
    // the file the buffer stays zero.
    int read = file.read(stereo);
    if (read < 0) Arrays.fill(stereo, (byte) 0);
    ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer out = ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < n; i++) {
      // Uses the nearest earlier source frame, clamped to the last one: at 48 kHz, output frame i
      // takes source frame 3i.
      int frame = Math.min(frames - 1, (int) ((long) i * rate / RATE));
      // Average all source channels into this recorder channel's stereo slot.
      int sum = 0;
      for (int c = 0; c < channels; c++) sum += in.getShort((frame * channels + c) * 2);
      out.putShort(i * 4 + channel * 2, muted ? (short) 0 : (short) (sum / channels));
    }
    file.seek(offset);
    file.write(stereo);
    last[channel] = n + at;
    length = Math.max(length, (n + at) * 4);
    if (channel == 0) localSamples += n; else remoteSamples += n;
    // Rewritten after each chunk so the file has a valid header even if the process stops before
    // close.
    header();
  }

  private void header() throws IOException {
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts everything after its own field: 36 header bytes plus the data.
    h.put("RIFF".getBytes()).putInt((int) (length + 36));
    h.put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2);
    h.putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16);
    h.put("data".getBytes()).putInt((int) length);
    file.seek(0);
    file.write(h.array());
  }

  public boolean close() { return close(true); }

  /**
   * Repeated calls only report the earlier outcome. The result is true only if nothing failed and
   * remote audio was written, plus local audio when requireLocal is set.
   */
  public boolean close(boolean requireLocal) {
    if (closed) return !failed;
    closed = true;
    writer.shutdown();
    try {
      // Pending chunks get five seconds to drain; anything still queued is dropped and the
      // recording counts as failed. A chunk still being written holds the lock, so the header
      // is written after it.
      if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
        failed = true;
        writer.shutdownNow();
      }
      synchronized (this) { header(); file.getFD().sync(); }
    } catch (Exception e) { failed = true; }
    synchronized (this) { try { file.close(); } catch (IOException e) { failed = true; } }
    return !failed && (!requireLocal || localSamples > 0) && remoteSamples > 0;
  }
}
