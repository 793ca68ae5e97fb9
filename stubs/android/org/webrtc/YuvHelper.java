// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.nio.ByteBuffer;

/** BT.601 limited-range conversions between RGBA bytes and I420 planes. */
public class YuvHelper {
  /** libyuv ABGR: bytes R, G, B, A in memory (Android's ARGB_8888 copyPixelsToBuffer layout). Chroma averages each 2x2 block. */
  public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
    for (int row = 0; row < height; row++)
      for (int col = 0; col < width; col++) {
        int p = row * srcStride + col * 4, r = src.get(p) & 255, g = src.get(p + 1) & 255, b = src.get(p + 2) & 255;
        dstY.put(row * dstStrideY + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
      }
    for (int row = 0; row < (height + 1) / 2; row++)
      for (int col = 0; col < (width + 1) / 2; col++) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int y = row * 2; y < Math.min(height, row * 2 + 2); y++)
          for (int x = col * 2; x < Math.min(width, col * 2 + 2); x++, n++) { int p = y * srcStride + x * 4; r += src.get(p) & 255; g += src.get(p + 1) & 255; b += src.get(p + 2) & 255; }
        r /= n; g /= n; b /= n;
        dstU.put(row * dstStrideU + col, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
        dstV.put(row * dstStrideV + col, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
      }
  }
  /** I420 to opaque ARGB ints, for the renderer. */
  static void toArgb(VideoFrame.I420Buffer src, int[] out) {
    int w = src.getWidth(), h = src.getHeight();
    ByteBuffer y = src.getDataY(), u = src.getDataU(), v = src.getDataV();
    for (int row = 0; row < h; row++)
      for (int col = 0; col < w; col++) {
        int c = 298 * ((y.get(row * src.getStrideY() + col) & 255) - 16), d = (u.get(row / 2 * src.getStrideU() + col / 2) & 255) - 128, e = (v.get(row / 2 * src.getStrideV() + col / 2) & 255) - 128;
        out[row * w + col] = 0xff000000 | clamp((c + 409 * e + 128) >> 8) << 16 | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((c + 516 * d + 128) >> 8);
      }
  }
  private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
