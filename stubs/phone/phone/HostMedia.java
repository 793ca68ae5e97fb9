// The host's media for the app under Robolectric, written for this project: what a phone's MediaCodec and MediaExtractor give LessonVideoRecorder (shadows the console registers in phone/robolectric.properties and the call tests in @Config), and what its media player knows of a file.
package phone;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.Deflater;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video encoder takes 1280×480 I420 pictures through getInputImage and writes each as one deflate-compressed
 * sample; the audio encoder passes the PCM through. Robolectric's muxer writes the samples one after another, and the
 * extractor reads such a file back as one track (in samples of the reader's buffer size).
 */
public final class HostMedia {
  static final int W = 1280, H = 480;

  /** The media player plays every file it is given; a WAV (stereo 16 kHz 16-bit) lasts as long as its data. */
  public static void player() {
    // Unlike a real player, which reads the length from the file, a WAV lasts (bytes − 44) / 64
    // ms, because stereo 16 kHz 16-bit is 64 bytes per millisecond. For example, 64044 bytes gives
    // 1000 ms, and any other file lasts 1000 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> { File f = new File(String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource"))); return new ShadowMediaPlayer.MediaInfo(f.getName().endsWith(".wav") ? (int) Math.max(0, (f.length() - 44) / 64) : 1000, 0); });
  }

  @Implements(MediaCodec.class)
  public static class Codec extends ShadowMediaCodec {
    @Override @Implementation protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
      // Unlike a real AVC encoder, this one deflates each 921600-byte I420 frame (1280×480×1.5)
      // instead of producing H.264.
      addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(W * H * 3 / 2, W * H * 3 / 2 + 1024, (in, out) -> {
        byte[] frame = new byte[in.remaining()]; in.get(frame);
        Deflater d = new Deflater(Deflater.BEST_SPEED); d.setInput(frame); d.finish();
        byte[] packed = new byte[out.remaining()]; int n = d.deflate(packed); d.end(); out.put(packed, 0, n);
      }));
      addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
      super.__constructor__(name, nameIsType, encoder);
    }
    /** The I420 planes of the input buffer, tightly packed. */
    @Implementation protected Image getInputImage(int index) {
      ByteBuffer all = getBuffer(true, index);
      return new Image() {
        final Plane[] planes = {plane(all, 0, W * H, W), plane(all, W * H, W * H / 4, W / 2), plane(all, W * H * 5 / 4, W * H / 4, W / 2)};
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return W; }
        @Override public int getHeight() { return H; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
      };
    }
    static Image.Plane plane(ByteBuffer all, int at, int length, int row) {
      ByteBuffer b = all.duplicate(); b.position(at).limit(at + length); ByteBuffer slice = b.slice();
      return new Image.Plane() {
        @Override public int getRowStride() { return row; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return slice; }
      };
    }
  }

  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    @Override @Implementation protected void setDataSource(String path) {
      try { addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H), Files.readAllBytes(Paths.get(path))); }
      catch (Exception e) { throw new IllegalArgumentException(e); }
      super.setDataSource(path);
    }
    /** As on a phone, the sample lands at offset and the buffer's position and limit frame it. */
    @Override @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
      buffer.clear().position(offset);
      int n = super.readSampleData(buffer, offset);
      if (n >= 0) buffer.limit(offset + n).position(offset);
      return n;
    }
  }
}
