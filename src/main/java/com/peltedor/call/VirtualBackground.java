/*
 * Replaces the background behind a person in outgoing camera video with a chosen photo, and stores
 * that choice per account in shared preferences. It sits between the camera capturer and the real
 * observer: with no selection, frames pass straight through; otherwise throttled frames go to one
 * worker thread. There each frame is downscaled, converted to RGB, rotated upright, segmented with
 * a MediaPipe confidence mask and composited over the photo. The result is then converted back to
 * I420 and handed on. A shared lock orders frame delivery against the stop and close calls so
 * nothing is delivered after close.
 */
package com.peltedor.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.ByteBufferImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

final class VirtualBackground implements CapturerObserver, AutoCloseable {
    static final String ROOT = "video-background/";
    static final String[] IDS = {"3975573", "36123565", "31517321", "30281236",
            "19064004", "1370292", "35530601", "1457842", "271816", "1170412"};
    static final String[] LABELS = {"미니멀 데스크", "화이트 데스크", "햇살 드는 사무실", "햇살 드는 교실",
            "따뜻한 교실", "책장", "현대 도서관", "편안한 거실", "클래식 인테리어", "공동 작업실"};
    /**
     * Keys the selection by the stored account id, so each account keeps its own choice; with no
     * account id the key is just the prefix.
     */
    private static String preference(Context c) {
        return "virtualBackground:" + c.getSharedPreferences("call", Context.MODE_PRIVATE)
                .getString("accountId", "");
    }
    static String selected(Context c) {
        return c.getSharedPreferences("call", Context.MODE_PRIVATE).getString(preference(c), "");
    }
    static void select(Context c, String value) {
        c.getSharedPreferences("call", Context.MODE_PRIVATE).edit().putString(preference(c), value).apply();
    }
    static String ownPhoto(Context c) {
        return c.getSharedPreferences("call", Context.MODE_PRIVATE).getString(preference(c) + ":photo", "");
    }
    /**
     * Writes the photo as both the current selection and the account's own photo, then deletes the
     * previous own-photo file only if it differs, so re-saving the same name keeps the file.
     */
    static void saveOwnPhoto(Context c, String photo) {
        var old = ownPhoto(c);
        c.getSharedPreferences("call", Context.MODE_PRIVATE).edit()
                .putString(preference(c), photo).putString(preference(c) + ":photo", photo).apply();
        if (!old.isEmpty() && !old.equals(photo)) new java.io.File(c.getFilesDir(), old).delete();
    }
    /**
     * Returns only a file name relative to the app files directory; createTempFile's "photo-"
     * prefix is what lets image() tell imported photos from bundled assets.
     */
    static String importPhoto(Context c, Uri uri) throws Exception {
        var source = ImageDecoder.createSource(c.getContentResolver(), uri);
        var photo = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
            var width = info.getSize().getWidth();
            var height = info.getSize().getHeight();
            // Caps the longer side at 960 and never upscales: 4000x3000 gives scale 0.24 and a
            // 960x720 bitmap, while 800x600 keeps scale 1.
            var scale = Math.min(1f, 960f / Math.max(width, height));
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)));
            // A software allocation keeps the pixels in ordinary memory for the JPEG compression
            // below.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
        var file = java.io.File.createTempFile("photo-", ".jpg", c.getFilesDir());
        try (var output = new java.io.FileOutputStream(file)) {
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 88, output)) throw new java.io.IOException();
            return file.getName();
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }
    /**
     * Names starting with "photo-" are read from the files directory, any other value is treated
     * as a bundled asset id; BitmapFactory may return null on an unreadable image, which render()
     * checks.
     */
    static android.graphics.Bitmap image(Context c, String value, int sample) throws Exception {
        var options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        if (value.startsWith("photo-")) return BitmapFactory.decodeFile(
                new java.io.File(c.getFilesDir(), value).getPath(), options);
        try (var input = c.getAssets().open(ROOT + "photos/" + value + ".webp")) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    private final Context context;
    private final CapturerObserver output;
    private final Runnable error;
    /**
     * Runs every render and the segmenter close on one thread, so the segmenter, bitmaps and
     * buffers below are only touched there and need no locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while a frame is queued or rendering, so at most one frame is in flight and newer frames
     * are dropped rather than queued.
     */
    private final AtomicBoolean processing = new AtomicBoolean();
    /**
     * Lock held around every call into the output observer, so a stop or close cannot interleave
     * with a frame delivery.
     */
    private final Object delivery = new Object();
    private volatile boolean closed;
    private ImageSegmenter segmenter;
    private String loaded = "";
    private Bitmap background;
    private Bitmap camera;
    private Bitmap upright;
    private Bitmap composed;
    private Bitmap mask;
    private int[] pixels;
    private int[] maskPixels;
    private ByteBuffer rgba;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Only read and written on the capture thread.
     */
    private long previousTime;
    /**
     * Written only on the worker; remembers whether the last render failed so the error callback
     * fires once per run of failures.
     */
    private boolean failed;

    VirtualBackground(Context context, CapturerObserver output, Runnable error) {
        this.context = context.getApplicationContext();
        this.output = output;
        this.error = error;
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public void onCapturerStarted(boolean success) { output.onCapturerStarted(success); }

    @Override
    public void onCapturerStopped() {
        // Wait for any frame being delivered before reporting the stop.
        synchronized (delivery) { output.onCapturerStopped(); }
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        if (closed) return;
        var id = selected(context);
        if (id.isEmpty()) {
            synchronized (delivery) {
                // The selection is re-read under the lock so a frame is not passed through raw if
                // a background was chosen meanwhile.
                if (!closed && selected(context).isEmpty()) output.onFrameCaptured(frame);
            }
            return;
        }
        // Composite at about fifteen frames per second.
        var timestamp = frame.getTimestampNs();
        // 65 ms between timestamps is about 15.4 frames per second; the time only advances once a
        // frame actually wins the processing flag below.
        if (previousTime != 0 && timestamp - previousTime < 65_000_000L) return;
        if (!processing.compareAndSet(false, true)) return;
        previousTime = timestamp;
        // Retained because the worker uses the frame after this callback returns; each path below
        // releases it exactly once.
        frame.retain();
        try {
            worker.execute(() -> {
                try {
                    if (!closed) render(frame, id);
                } catch (RuntimeException | IOException e) {
                    if (!failed) {
                        failed = true;
                        Log.w("VirtualBackground", "Frame processing failed", e);
                        // Report only the first failure until a frame succeeds again.
                        if (!closed) error.run();
                    }
                } finally {
                    frame.release();
                    processing.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            frame.release();
            processing.set(false);
        }
    }

    private void render(VideoFrame frame, String id) throws IOException {
        // The background is decoded at full size only when the selection changes and is reused for
        // later frames.
        if (!id.equals(loaded)) {
            try { background = image(context, id, 1); } catch (Exception e) { throw new IOException(e); }
            if (background == null) throw new IOException("Missing background");
            loaded = id;
        }
        // Created lazily here so the model is loaded on the worker thread; only confidence masks
        // are requested.
        if (segmenter == null) {
            var options = ImageSegmenter.ImageSegmenterOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setModelAssetPath(
                            ROOT + "model/selfie_segmenter.tflite").build())
                    .setOutputConfidenceMasks(true).setOutputCategoryMask(false).build();
            segmenter = ImageSegmenter.createFromOptions(context, options);
        }
        var source = frame.getBuffer();
        // Downscale so the longer side is 320 pixels, keeping both sides even.
        var width = 320;
        // For 640x480 this gives 320x240; for 480x640 it first gives 426, which exceeds 320, so
        // the branch yields 240x320. Doubling a rounded half keeps both sides even for the
        // half-size chroma planes.
        var height = Math.max(2, Math.round(source.getHeight() * 160f / source.getWidth()) * 2);
        if (height > 320) {
            height = 320;
            width = Math.max(2, Math.round(source.getWidth() * 160f / source.getHeight()) * 2);
        }
        if (camera == null || camera.getWidth() != width || camera.getHeight() != height) {
            camera = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
        }
        var scaled = source.cropAndScale(0, 0, source.getWidth(), source.getHeight(), width, height);
        VideoFrame.I420Buffer i420;
        // The scaled buffer and the I420 copy are each released even if conversion or reading
        // throws.
        try { i420 = scaled.toI420(); } finally { scaled.release(); }
        try { readYuv(i420, pixels, width, height); } finally { i420.release(); }
        camera.setPixels(pixels, 0, width, 0, 0, width, height);

        // Rotate the frame upright before segmenting it.
        var outputWidth = frame.getRotation() % 180 == 0 ? width : height;
        var outputHeight = frame.getRotation() % 180 == 0 ? height : width;
        // These three are sized together from the upright size, so the RGBA buffer always fits a
        // full ARGB_8888 copy of either bitmap.
        if (upright == null || upright.getWidth() != outputWidth || upright.getHeight() != outputHeight) {
            upright = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            composed = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            rgba = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4);
        }
        var drawing = new Canvas(upright);
        // Rotating about the centre and drawing the camera bitmap centred at the origin places it
        // exactly inside the swapped bounds.
        drawing.translate(outputWidth / 2f, outputHeight / 2f);
        drawing.rotate(frame.getRotation());
        drawing.drawBitmap(camera, -width / 2f, -height / 2f, paint);
        rgba.clear();
        upright.copyPixelsToBuffer(rgba);
        rgba.rewind();

        try (var input = new ByteBufferImageBuilder(rgba, outputWidth, outputHeight,
                MPImage.IMAGE_FORMAT_RGBA).build()) {
            var masks = segmenter.segment(input).confidenceMasks().get();
            try {
                // Uses the last confidence mask the segmenter returns; every returned mask is
                // closed in the finally block.
                var confidence = masks.get(masks.size() - 1);
                var maskWidth = confidence.getWidth();
                var maskHeight = confidence.getHeight();
                var values = ByteBufferExtractor.extract(confidence).order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                if (mask == null || mask.getWidth() != maskWidth || mask.getHeight() != maskHeight) {
                    mask = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                    maskPixels = new int[maskWidth * maskHeight];
                }
                // Only the alpha byte is set because the DST_IN paint uses just the mask's alpha;
                // the floats are read in row order, matching the pixel array.
                for (var i = 0; i < maskPixels.length; i++) maskPixels[i] = alpha(values.get()) << 24;
                mask.setPixels(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
            } finally {
                for (var mpImage : masks) mpImage.close();
            }
        }

        var drawer = new Canvas(composed);
        // Uses the larger ratio so the photo covers the frame and the overflow is cropped equally
        // on both sides: a 1920x1080 photo into 240x320 scales by 0.296 to about 569x320, starting
        // about 164.5 pixels left of the edge.
        var scale = Math.max(outputWidth / (float) background.getWidth(),
                outputHeight / (float) background.getHeight());
        var croppedWidth = background.getWidth() * scale;
        var croppedHeight = background.getHeight() * scale;
        drawer.drawBitmap(background, null,
                new RectF((outputWidth - croppedWidth) / 2f, (outputHeight - croppedHeight) / 2f,
                        (outputWidth + croppedWidth) / 2f, (outputHeight + croppedHeight) / 2f), paint);
        var bounds = new Rect(0, 0, outputWidth, outputHeight);
        // In a separate layer, DST_IN keeps the camera pixels only where the stretched mask is
        // opaque; restoring the layer blends that cut-out over the background.
        var layer = drawer.saveLayer(0, 0, outputWidth, outputHeight, null);
        drawer.drawBitmap(upright, null, bounds, paint);
        drawer.drawBitmap(mask, null, bounds, maskPaint);
        drawer.restoreToCount(layer);
        rgba.clear();
        composed.copyPixelsToBuffer(rgba);
        rgba.rewind();
        var converted = JavaI420Buffer.allocate(outputWidth, outputHeight);
        try {
            // Android writes ARGB_8888 to the buffer in R, G, B, A byte order, which libyuv calls
            // ABGR.
            YuvHelper.ABGRToI420(rgba, outputWidth * 4, converted.getDataY(), converted.getStrideY(),
                    converted.getDataU(), converted.getStrideU(), converted.getDataV(), converted.getStrideV(),
                    outputWidth, outputHeight);
            synchronized (delivery) {
                // Skips delivery if the selection changed while rendering, so a frame composited
                // with an old background is not sent; rotation is 0 because the pixels are already
                // upright.
                if (!closed && selected(context).equals(id)) {
                    output.onFrameCaptured(new VideoFrame(converted, 0, frame.getTimestampNs()));
                }
            }
            failed = false;
        } finally { converted.release(); }
    }

    /**
     * Confidence 0.5 maps to (0.5 - 0.25) * 2 = 0.5 and an alpha of 128; 0.25 or less gives 0 and
     * 0.75 or more gives 255, which hardens the mask edge.
     */
    static int alpha(float confidence) {
        // Map confidence 0.25..0.75 onto fully transparent..fully opaque.
        var hard = Math.max(0, Math.min(1, (confidence - 0.25f) * 2));
        return Math.round(hard * 255);
    }

    private static int clamp(int value) { return Math.min(255, Math.max(0, value)); }

    private static void readYuv(VideoFrame.I420Buffer source, int[] target, int width, int height) {
        var y = source.getDataY();
        var u = source.getDataU();
        var v = source.getDataV();
        var yStride = source.getStrideY();
        var uStride = source.getStrideU();
        var vStride = source.getStrideV();
        // Integer BT.601 limited-range conversion scaled by 256 with +128 for rounding: Y 16 with
        // neutral chroma gives black, Y 235 gives (298 * 219 + 128) >> 8 = 255. Each chroma sample
        // serves a 2x2 block of pixels.
        for (var row = 0; row < height; row++) {
            for (var column = 0; column < width; column++) {
                var yy = 298 * ((y.get(row * yStride + column) & 0xff) - 16);
                var uu = (u.get((row / 2) * uStride + column / 2) & 0xff) - 128;
                var vv = (v.get((row / 2) * vStride + column / 2) & 0xff) - 128;
                var red = clamp((yy + 409 * vv + 128) >> 8);
                var green = clamp((yy - 100 * uu - 208 * vv + 128) >> 8);
                var blue = clamp((yy + 516 * uu + 128) >> 8);
                target[row * width + column] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
    }

    @Override
    public void close() {
        // Stop delivering frames, then close the segmenter on the worker thread.
        synchronized (delivery) { closed = true; }
        // Queued after any pending render on the single worker, so the segmenter is closed only
        // once no render can still use it; shutdown still runs queued tasks.
        worker.execute(() -> {
            if (segmenter != null) segmenter.close();
        });
        worker.shutdown();
    }
}
