package com.peltedor.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

final class AvatarCamera {
    final Context context;
    final VideoSlot preview;
    final Consumer<String> image;
    final Consumer<String> error;
    CameraVideoCapturer capturer;
    SurfaceTextureHelper helper;
    final ExecutorService encoding = Executors.newSingleThreadExecutor();
    final AtomicBoolean pending = new AtomicBoolean(false);
    volatile boolean closed = false;
    long lastImage = 0L;

    AvatarCamera(Context context, VideoSlot preview, Consumer<String> image, Consumer<String> error) {
        this.context = context;
        this.preview = preview;
        this.image = image;
        this.error = error;
    }

    void start() throws Exception {
        Camera2Enumerator cameras = new Camera2Enumerator(context);
        String device = null;
        for (String name : cameras.getDeviceNames()) {
            if (cameras.isFrontFacing(name)) { device = name; break; }
        }
        // Falls back to the first listed camera when none faces the front.
        if (device == null && cameras.getDeviceNames().length > 0) device = cameras.getDeviceNames()[0];
        if (device == null) throw new Exception("카메라를 찾지 못했습니다.");
        capturer = cameras.createCapturer(device, null);
        if (capturer == null) throw new Exception("카메라 준비 실패");
        helper = SurfaceTextureHelper.create("AvatarStudentCamera", CallApp.app.egl.getEglBaseContext());
        capturer.initialize(helper, context, new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {
                if (!success && !closed) error.accept("카메라를 시작하지 못했습니다.");
            }
            @Override public void onCapturerStopped() {}
            @Override public void onFrameCaptured(VideoFrame frame) {
                if (closed) return;
                preview.onFrame(frame);
                long now = SystemClock.elapsedRealtime();
                // Encode at most one still image every 3 seconds, never two at once
                if (now - lastImage >= 3000 && pending.compareAndSet(false, true)) {
                    // lastImage is only touched on the capture thread, so it needs no
                    // synchronization.
                    lastImage = now;
                    // Retaining keeps the frame's buffer valid after onFrameCaptured returns,
                    // since encoding runs later on another thread; each path below releases it
                    // once.
                    frame.retain();
                    try {
                        encoding.execute(() -> {
                            try {
                                String data = jpeg(frame);
                                if (!closed) image.accept(data);
                            } catch (Exception ignored) {
                            } finally {
                                frame.release();
                                // Clearing pending only after release lets the next frame start an
                                // encode; until then frames still reach the preview but produce no
                                // image.
                                pending.set(false);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        frame.release();
                        pending.set(false);
                    }
                }
            }
        });
        capturer.startCapture(640, 480, 15);
    }

    static String jpeg(VideoFrame frame) throws Exception {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        if (i420 == null) throw new Exception("No image");
        // The toI420 buffer is released in finally on every path, including when compression or
        // rotation throws.
        try {
            int w = i420.getWidth();
            int h = i420.getHeight();
            // Repack the I420 planes into NV21 (Y plane, then interleaved V/U)
            byte[] nv21 = new byte[w * h + (w * h / 2)];
            ByteBuffer y = i420.getDataY();
            ByteBuffer u = i420.getDataU();
            ByteBuffer v = i420.getDataV();
            // Reads go through the plane strides, which may exceed the width, so rows are copied
            // into a tightly packed array.
            for (int row = 0; row < h; row++)
                for (int col = 0; col < w; col++)
                    nv21[row * w + col] = y.get(row * i420.getStrideY() + col);
            for (int row = 0; row < h / 2; row++)
                for (int col = 0; col < w / 2; col++) {
                    // Each chroma row of w bytes holds w/2 V,U pairs, V first as NV21 requires.
                    int offset = w * h + row * w + col * 2;
                    nv21[offset] = v.get(row * i420.getStrideV() + col);
                    nv21[offset + 1] = u.get(row * i420.getStrideU() + col);
                }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 55, out);
            // Unrotated frames skip the decode and re-encode round trip.
            if (frame.getRotation() == 0) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(frame.getRotation());
            // Rotation by 90 or 270 swaps the output to h by w; the filter flag smooths the
            // result.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            ByteArrayOutputStream rotatedBytes = new ByteArrayOutputStream();
            rotated.compress(Bitmap.CompressFormat.JPEG, 55, rotatedBytes);
            bitmap.recycle();
            rotated.recycle();
            return Base64.encodeToString(rotatedBytes.toByteArray(), Base64.NO_WRAP);
        } finally {
            i420.release();
        }
    }

    void close() {
        // Set first so frame callbacks arriving during teardown stop delivering preview frames,
        // images and errors.
        closed = true;
        encoding.shutdown();
        try {
            if (capturer != null) {
                capturer.stopCapture();
                capturer.dispose();
            }
        } catch (Exception ignored) {
        }
        if (helper != null) helper.dispose();
        capturer = null;
        helper = null;
    }
}
