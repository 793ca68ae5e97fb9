// Stand-in for MediaPipe tasks-vision, written for this project from the app's callers.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public class ByteBufferExtractor {
  private ByteBufferExtractor() {}
  /** A read-only view of the image's bytes from the start. */
  public static ByteBuffer extract(MPImage image) { ByteBuffer b = image.buffer.asReadOnlyBuffer(); b.rewind(); return b; }
}
