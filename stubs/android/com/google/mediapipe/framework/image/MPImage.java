// Stand-in for MediaPipe tasks-vision, written for this project from the app's callers.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

/** An image held in a byte buffer: RGBA input frames, or float confidence masks. */
public class MPImage implements AutoCloseable {
  public static final int IMAGE_FORMAT_RGBA = 1;
  public static final int IMAGE_FORMAT_VEC32F1 = 10;
  final ByteBuffer buffer;
  final int format;
  private final int width, height;
  MPImage(ByteBuffer buffer, int format, int width, int height) { this.buffer = buffer; this.format = format; this.width = width; this.height = height; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  /**
   * Unlike MediaPipe's, close here releases nothing.
   */
  @Override public void close() {}
}
