// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Three tightly packed planes in one direct buffer; the planes are dropped when the last reference is released. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width, height;
  private final AtomicInteger references = new AtomicInteger(1);
  private volatile ByteBuffer y, u, v;
  private JavaI420Buffer(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v) { this.width = width; this.height = height; this.y = y; this.u = u; this.v = v; }
  public static JavaI420Buffer allocate(int width, int height) {
    int chroma = (width + 1) / 2 * ((height + 1) / 2);
    ByteBuffer all = ByteBuffer.allocateDirect(width * height + 2 * chroma);
    return new JavaI420Buffer(width, height, slice(all, 0, width * height), slice(all, width * height, chroma), slice(all, width * height + chroma, chroma));
  }
  private static ByteBuffer slice(ByteBuffer all, int at, int length) { ByteBuffer b = all.duplicate(); b.position(at).limit(at + length); return b.slice(); }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return y.slice(); }
  @Override public ByteBuffer getDataU() { return u.slice(); }
  @Override public ByteBuffer getDataV() { return v.slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return (width + 1) / 2; }
  @Override public int getStrideV() { return (width + 1) / 2; }
  @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
  @Override public void retain() { references.incrementAndGet(); }
  @Override public void release() { if (references.decrementAndGet() == 0) y = u = v = null; }
  /** Crops, then scales each plane by nearest-neighbour sampling into a new buffer. */
  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scale(y, getStrideY(), cropX, cropY, cropWidth, cropHeight, out.y, out.getStrideY(), scaleWidth, scaleHeight);
    int cw = (cropWidth + 1) / 2, ch = (cropHeight + 1) / 2, sw = (scaleWidth + 1) / 2, sh = (scaleHeight + 1) / 2;
    scale(u, getStrideU(), cropX / 2, cropY / 2, cw, ch, out.u, out.getStrideU(), sw, sh);
    scale(v, getStrideV(), cropX / 2, cropY / 2, cw, ch, out.v, out.getStrideV(), sw, sh);
    return out;
  }
  /**
   * This takes the nearest source pixel, while WebRTC scales I420 through libyuv with filtering.
   */
  private static void scale(ByteBuffer src, int srcStride, int x0, int y0, int w, int h, ByteBuffer dst, int dstStride, int dw, int dh) {
    for (int row = 0; row < dh; row++) {
      int from = (y0 + (2 * row + 1) * h / (2 * dh)) * srcStride + x0;
      for (int col = 0; col < dw; col++) dst.put(row * dstStride + col, src.get(from + (2 * col + 1) * w / (2 * dw)));
    }
  }
}
