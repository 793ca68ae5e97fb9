package com.peltedor.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class LiveAvatarMediaTest {
  /** Keeps what the media hands over; frames are read inside onFrame, since they are released after it returns. */
  static class Recorder implements LiveAvatarMedia.Listener {
    /**
     * Listener callbacks can run off the test thread, so failures is a concurrent list and the
     * other fields are volatile.
     */
    final List<String> failures = new CopyOnWriteArrayList<>();
    volatile boolean ready; volatile int[] frame; volatile byte[] pcm; volatile int rate, channels;
    @Override public void onAudio(byte[] pcm, int rate, int channels) { this.pcm = pcm; this.rate = rate; this.channels = channels; }
    @Override public void onFailure(String message) { failures.add(message); }
    /**
     * Records width, height, the last Y byte and the first U and V bytes. The & 0xff turns each
     * signed byte into 0-255.
     */
    @Override public void onFrame(VideoFrame f) { VideoFrame.I420Buffer b = f.getBuffer().toI420(); int w = b.getWidth(), h = b.getHeight(); frame = new int[] {w, h, b.getDataY().get(w * h - 1) & 0xff, b.getDataU().get(0) & 0xff, b.getDataV().get(0) & 0xff}; b.release(); }
    @Override public void onReady() { ready = true; }
    @Override public void onStatus(String message) {}
  }

  /**
   * At most 500 rounds of 10 ms, about 5 s, idling the main looper each time. On timeout it
   * returns quietly, leaving the asserts that follow to fail.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
  }

  @Test
  public void copiesTheAvatarsFramesAndAudioToTheListener() throws Exception {
    Recorder r = new Recorder();
    LiveAvatarMedia media = new LiveAvatarMedia(RuntimeEnvironment.getApplication(), r);
    media.connect("wss://avatar.example/rtc", "token");
    waitFor(() -> r.ready && r.frame != null && r.pcm != null);
    assertTrue(r.ready);
    // The stand-in room sends a solid 640x360 picture (Y 41, U 240, V 110) and 10 ms of 48 kHz mono silence.
    assertArrayEquals(new int[] {640, 360, 41, 240, 110}, r.frame);
    // 10 ms at 48,000 Hz mono is 480 samples; at 2 bytes each that is 960 zero bytes.
    assertArrayEquals(new byte[960], r.pcm);
    assertEquals(48_000, r.rate);
    assertEquals(1, r.channels);
    media.close();
    // Idling after close runs callbacks posted during close, so any failure they report is counted
    // below.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(r.failures.isEmpty());
  }

  @Test
  public void reportsAServiceItCannotReach() throws Exception {
    Recorder r = new Recorder();
    new LiveAvatarMedia(RuntimeEnvironment.getApplication(), r).connect("not a url", "");
    // Two reports are awaited, one for each path named below.
    waitFor(() -> r.failures.size() == 2);
    // The room's FailedToConnect event and the failed connect call are both reported.
    assertEquals(new HashSet<>(Arrays.asList("디지털 휴먼 영상 서비스에 연결하지 못했습니다.", "디지털 휴먼 영상 서비스 연결에 실패했습니다.")), new HashSet<>(r.failures));
  }
}
