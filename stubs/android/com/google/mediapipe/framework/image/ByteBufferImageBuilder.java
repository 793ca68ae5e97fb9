// Stand-in for MediaPipe tasks-vision, written for this project from the app's callers.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public class ByteBufferImageBuilder {
  private final ByteBuffer buffer;
  private final int width, height, format;
  public ByteBufferImageBuilder(ByteBuffer byteBuffer, int width, int height, int imageFormat) { buffer = byteBuffer; this.width = width; this.height = height; format = imageFormat; }
  public MPImage build() { return new MPImage(buffer, format, width, height); }
}
