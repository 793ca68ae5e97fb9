// Stand-in for MediaPipe tasks-vision, written for this project from the app's callers.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import com.google.mediapipe.framework.image.ByteBufferImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;

/**
 * No model runs here: the model asset must open, and every frame gets one confidence mask of its
 * size holding a plain centred person (an elliptic head over a wider rounded body) at 1.0, the
 * rest 0.0.
 */
public class ImageSegmenter implements AutoCloseable {
  public static class ImageSegmenterOptions {
    private final BaseOptions baseOptions;
    private final boolean confidenceMasks;
    private ImageSegmenterOptions(BaseOptions baseOptions, boolean confidenceMasks) { this.baseOptions = baseOptions; this.confidenceMasks = confidenceMasks; }
    public static Builder builder() { return new Builder(); }
    public static class Builder {
      private BaseOptions baseOptions;
      private boolean confidenceMasks = true;
      public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
      public Builder setOutputConfidenceMasks(boolean value) { confidenceMasks = value; return this; }
      /** This stand-in never makes a category mask. */
      public Builder setOutputCategoryMask(boolean value) { return this; }
      public ImageSegmenterOptions build() { return new ImageSegmenterOptions(baseOptions, confidenceMasks); }
    }
  }
  private final boolean confidenceMasks;
  private ImageSegmenter(boolean confidenceMasks) { this.confidenceMasks = confidenceMasks; }
  /** Throws, as the real task does, when the model asset cannot be opened. */
  public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
    try (InputStream model = context.getAssets().open(options.baseOptions.modelAssetPath())) {
      return new ImageSegmenter(options.confidenceMasks);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to open model asset " + options.baseOptions.modelAssetPath(), e);
    }
  }
  public ImageSegmenterResult segment(MPImage image) {
    if (!confidenceMasks) return new ImageSegmenterResult(Optional.empty());
    int w = image.getWidth(), h = image.getHeight();
    ByteBuffer mask = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        double nx = (x + 0.5) / w - 0.5, ny = (y + 0.5) / h;
        // The head is an ellipse centred at 36% of the height, 17% by 20% in half-widths. The body
        // is centred on the bottom edge, 38% by 42%, so only its upper half shows.
        boolean head = Math.pow(nx / 0.17, 2) + Math.pow((ny - 0.36) / 0.2, 2) <= 1, body = Math.pow(nx / 0.38, 2) + Math.pow((ny - 1.0) / 0.42, 2) <= 1;
        mask.putFloat(head || body ? 1f : 0f);
      }
    mask.rewind();
    return new ImageSegmenterResult(Optional.of(List.of(new ByteBufferImageBuilder(mask, w, h, MPImage.IMAGE_FORMAT_VEC32F1).build())));
  }
  @Override public void close() {}
}
