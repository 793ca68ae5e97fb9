package com.peltedor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AvatarCameraTest.ShadowYuvImage.class)
public class AvatarCameraTest {
  /** Robolectric has no YuvImage encoder: this one turns the NV21 picture into a bitmap and lets the platform write the JPEG. */
  @Implements(YuvImage.class)
  public static class ShadowYuvImage {
    @RealObject YuvImage real;
    @Implementation protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
      // NV21 holds a full-size Y plane of w*h bytes, followed by interleaved V,U bytes at half
      // width and half height.
      byte[] nv21 = real.getYuvData(); int w = real.getWidth(), h = real.getHeight(); int[] argb = new int[w * h];
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        // Each chroma row of w bytes serves two image rows, and each V,U pair serves two columns.
        // e is V, d is U, and the coefficients are the integer BT.601 ones. For example, Y=235
        // with U=V=128 gives c=65262, so every channel is (65262+128)>>8 = 255, which is white.
        int c = 298 * ((nv21[y * w + x] & 255) - 16), i = w * h + y / 2 * w + x / 2 * 2, e = (nv21[i] & 255) - 128, d = (nv21[i + 1] & 255) - 128;
        argb[y * w + x] = 0xff000000 | clamp((c + 409 * e + 128) >> 8) << 16 | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8);
      }
      return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
    /**
     * The sums can leave 0..255 for colours outside the gamut, so they are cut to one byte.
     */
    static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
  }

  /**
   * Waits at most about 10 s and never fails by itself; the assertions that follow decide.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
  }

  @Test public void sendsUprightJpegStillsAtMostEveryThreeSeconds() throws Exception {
    // The stills arrive while this thread sleeps, so the lists are written from another thread.
    List<String> images = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
    VideoSlot preview = new VideoSlot();
    AvatarCamera camera = new AvatarCamera(RuntimeEnvironment.getApplication(), preview, images::add, errors::add);
    // A phone's clock has been running since boot; Robolectric's starts near zero.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    camera.start();
    try {
      waitFor(() -> !images.isEmpty());
      byte[] jpeg = Base64.decode(images.get(0), Base64.NO_WRAP);
      Bitmap still = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      // The front camera's 640x480 frames come turned by 270 degrees; the still is upright.
      assertEquals(480, still.getWidth());
      assertEquals(640, still.getHeight());
      // Frames keep reaching the preview, but no second still comes before 3 s have passed.
      long frames = preview.frames;
      // 2999 ms stays one millisecond short of the 3 s gap, while the real sleep gives frames time
      // to reach the preview.
      ShadowSystemClock.advanceBy(Duration.ofMillis(2999));
      Thread.sleep(700);
      assertTrue(preview.frames > frames + 5);
      assertEquals(1, images.size());
      // This last millisecond reaches exactly 3 s, which allows the second still.
      ShadowSystemClock.advanceBy(Duration.ofMillis(1));
      waitFor(() -> images.size() == 2);
      assertEquals(2, images.size());
      assertTrue(errors.isEmpty());
    } finally { camera.close(); }
  }
}
