// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public interface CameraVideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);
    void onCameraDisconnected();
    void onCameraFreezed(String errorDescription);
    void onCameraOpening(String cameraName);
    void onFirstFrameAvailable();
    void onCameraClosed();
  }
  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
    void onCameraSwitchError(String errorDescription);
  }
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);
  void startCapture(int width, int height, int framerate);
  void stopCapture() throws InterruptedException;
  void dispose();
  void switchCamera(CameraSwitchHandler switchEventsHandler);
}

/**
 * Emits solid-colour I420 frames at the asked size and rate on its camera thread, rotated as a
 * portrait phone's sensors deliver them (front 270, back 90); the two cameras differ in colour.
 */
final class CameraCapturer implements CameraVideoCapturer {
  private final CameraEnumerator cameras;
  private final CameraEventsHandler events;
  private volatile String name;
  private CapturerObserver observer;
  private ScheduledExecutorService thread;
  private int width, height;
  private boolean first = true;
  CameraCapturer(CameraEnumerator cameras, String name, CameraEventsHandler events) { this.cameras = cameras; this.name = name; this.events = events; }
  /**
   * The helper and context are ignored here, while WebRTC's capturer delivers its frames as
   * textures through the helper.
   */
  @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
  @Override public synchronized void startCapture(int width, int height, int framerate) {
    this.width = width; this.height = height;
    if (events != null) events.onCameraOpening(name);
    thread = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "CameraThread"); t.setDaemon(true); return t; });
    thread.execute(() -> observer.onCapturerStarted(true));
    thread.scheduleAtFixedRate(this::frame, 0, 1_000_000 / framerate, TimeUnit.MICROSECONDS);
  }
  private void frame() {
    boolean front = cameras.isFrontFacing(name);
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    fill(buffer.getDataY(), front ? 170 : 90); fill(buffer.getDataU(), front ? 110 : 160); fill(buffer.getDataV(), front ? 160 : 110);
    VideoFrame frame = new VideoFrame(buffer, front ? 270 : 90, System.nanoTime());
    if (first && events != null) events.onFirstFrameAvailable();
    first = false;
    observer.onFrameCaptured(frame);
    frame.release();
  }
  private static void fill(ByteBuffer plane, int value) { byte[] row = new byte[plane.remaining()]; Arrays.fill(row, (byte) value); plane.put(row); }
  @Override public void stopCapture() throws InterruptedException {
    ScheduledExecutorService t;
    synchronized (this) { t = thread; thread = null; }
    if (t == null) return;
    t.shutdown();
    t.awaitTermination(5, TimeUnit.SECONDS);
    observer.onCapturerStopped();
    if (events != null) events.onCameraClosed();
  }
  @Override public void dispose() { try { stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
  @Override public synchronized void switchCamera(CameraSwitchHandler handler) {
    if (thread == null) { handler.onCameraSwitchError("Camera is not running."); return; }
    thread.execute(() -> {
      String[] names = cameras.getDeviceNames();
      name = names[(Arrays.asList(names).indexOf(name) + 1) % names.length];
      handler.onCameraSwitchDone(cameras.isFrontFacing(name));
    });
  }
}
