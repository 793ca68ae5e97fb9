package com.peltedor.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirtualBackgroundTest {
  final Context context = RuntimeEnvironment.getApplication();
  final BlockingQueue<int[]> sent = new LinkedBlockingQueue<>();
  /** Keeps the output size and the Y, U, V at the head's centre, at the body's bottom centre and near the top-left corner. */
  final CapturerObserver output = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {
      VideoFrame.I420Buffer b = frame.getBuffer().toI420();
      int w = b.getWidth(), h = b.getHeight();
      int[] o = {w, h};
      // The points are the head centre (36% down), the bottom centre 4 rows up, and (4,4). U and V
      // are read at half coordinates because I420 chroma is subsampled 2x each way. At 320x240 the
      // head point is (160,86), with chroma at (80,43).
      for (int[] p : new int[][] {{w / 2, h * 36 / 100}, {w / 2, h - 4}, {4, 4}})
        o = concat(o, b.getDataY().get(p[1] * b.getStrideY() + p[0]) & 255, b.getDataU().get(p[1] / 2 * b.getStrideU() + p[0] / 2) & 255, b.getDataV().get(p[1] / 2 * b.getStrideV() + p[0] / 2) & 255);
      // toI420 hands back a reference the caller holds, so it is released once sampled.
      b.release();
      sent.add(o);
    }
  };
  static int[] concat(int[] a, int... b) { int[] c = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, c, a.length, b.length); return c; }

  /** A 640x480 camera frame of one colour. */
  static VideoFrame cameraFrame(int y, int u, int v, long at) {
    JavaI420Buffer b = JavaI420Buffer.allocate(640, 480);
    fill(b.getDataY(), y); fill(b.getDataU(), u); fill(b.getDataV(), v);
    return new VideoFrame(b, 0, at);
  }
  /**
   * Writes from the plane's position up to its limit.
   */
  static void fill(ByteBuffer plane, int value) { byte[] bytes = new byte[plane.remaining()]; Arrays.fill(bytes, (byte) value); plane.put(bytes); }
  long at;
  /** Sends camera frames 100 ms apart until one comes out, as frames arriving while another is being composited are dropped. */
  int[] composite(VirtualBackground background, int y, int u, int v) throws InterruptedException {
    // At most 40 tries with a 500 ms wait each, so about 20 s before null.
    for (int i = 0; i < 40; i++) {
      // Timestamps are in nanoseconds. 100_000_000 is 100 ms.
      VideoFrame frame = cameraFrame(y, u, v, at += 100_000_000L);
      background.onFrameCaptured(frame);
      frame.release();
      int[] out = sent.poll(500, TimeUnit.MILLISECONDS);
      if (out != null) return out;
    }
    return null;
  }

  @Test public void keepsThePersonAndPutsTheChosenPhotoBehind() throws Exception {
    context.getSharedPreferences("call", 0).edit().putString("accountId", "a1").commit();
    VirtualBackground.select(context, VirtualBackground.IDS[0]);
    VirtualBackground background = new VirtualBackground(context, output, () -> {});
    // Two greys, so the check does not hang on the byte order of Robolectric's host bitmaps (BGRA, a phone's are RGBA).
    int[] light = composite(background, 170, 128, 128), dark = composite(background, 90, 128, 128);
    background.close();
    assertNotNull(light);
    assertNotNull(dark);
    // Scaled so the longer side is 320. Inside the person each frame keeps its own colour; outside
    // both show the same photo.
    assertArrayEquals(new int[] {320, 240}, Arrays.copyOf(light, 2));
    // Head and body keep the camera's Y, U and V within 3, for both greys.
    int[] person = {170, 128, 128, 170, 128, 128, 90, 128, 128, 90, 128, 128};
    for (int i = 0; i < 6; i++) { assertEquals(person[i], light[i + 2], 3); assertEquals(person[i + 6], dark[i + 2], 3); }
    // Indices 8 to 10 are the corner's Y, U and V. Both frames must show the same photo there,
    // within 1.
    for (int i = 8; i < 11; i++) assertEquals(light[i], dark[i], 1);
    // The corner must not be the light camera grey, so the photo replaced the camera there.
    assertTrue(Math.abs(light[8] - 170) > 3);
  }

  @Test public void reportsABackgroundThatCannotBeLoadedAndSendsNothing() throws Exception {
    context.getSharedPreferences("call", 0).edit().putString("accountId", "a1").commit();
    // The test expects no background to load from this id.
    VirtualBackground.select(context, "0000000");
    CountDownLatch failed = new CountDownLatch(1);
    VirtualBackground background = new VirtualBackground(context, output, failed::countDown);
    VideoFrame frame = cameraFrame(170, 110, 160, 1_000_000_000L);
    background.onFrameCaptured(frame);
    frame.release();
    // The failure callback must run within 20 s.
    assertTrue(failed.await(20, TimeUnit.SECONDS));
    background.close();
    // After the failure, no frame reaches the output.
    assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
  }
}
