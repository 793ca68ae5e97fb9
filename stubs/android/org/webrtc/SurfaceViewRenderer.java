// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A plain View that keeps the last frame as a bitmap and draws it rotated, scaled and optionally mirrored. */
public class SurfaceViewRenderer extends View implements VideoSink {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Object lock = new Object();
  private volatile boolean initialized, mirror;
  private volatile RendererCommon.ScalingType scaling = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
  private Bitmap bitmap;
  private int[] pixels;
  private int rotation;
  public SurfaceViewRenderer(Context context) { super(context); }
  /**
   * The EGL context and the events are ignored, so no first-frame or resolution callback fires,
   * unlike the real renderer.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { initialized = true; }
  /** Scaling is done while drawing, and a View is ordered by its parent, so these two have nothing to set. */
  public void setEnableHardwareScaler(boolean enabled) {}
  public void setZOrderMediaOverlay(boolean isMediaOverlay) {}
  public void setMirror(boolean mirror) { this.mirror = mirror; postInvalidate(); }
  public void setScalingType(RendererCommon.ScalingType scalingType) { scaling = scalingType; postInvalidate(); }
  public void clearImage() { synchronized (lock) { bitmap = null; } postInvalidate(); }
  public void release() { initialized = false; clearImage(); }
  @Override public void onFrame(VideoFrame frame) {
    if (!initialized) return;
    VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
    synchronized (lock) {
      int w = i420.getWidth(), h = i420.getHeight();
      if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); pixels = new int[w * h]; }
      try { YuvHelper.toArgb(i420, pixels); } finally { i420.release(); }
      bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
      rotation = frame.getRotation();
    }
    postInvalidate();
  }
  @Override protected void onDraw(Canvas canvas) {
    synchronized (lock) {
      if (bitmap == null) return;
      boolean turned = rotation % 180 != 0;
      float w = turned ? bitmap.getHeight() : bitmap.getWidth(), h = turned ? bitmap.getWidth() : bitmap.getHeight();
      float scale = scaling == RendererCommon.ScalingType.SCALE_ASPECT_FIT ? Math.min(getWidth() / w, getHeight() / h) : Math.max(getWidth() / w, getHeight() / h);
      canvas.save();
      canvas.translate(getWidth() / 2f, getHeight() / 2f);
      if (mirror) canvas.scale(-1, 1);
      canvas.rotate(rotation);
      canvas.scale(scale, scale);
      canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
      canvas.restore();
    }
  }
}
