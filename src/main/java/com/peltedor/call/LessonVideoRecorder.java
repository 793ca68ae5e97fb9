package com.peltedor.call;

import android.content.Context;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * Records a lesson as one side-by-side MP4 beside its WAV: the student (track 0) on the left, the
 * tutor or avatar (track 1) on the right, with the WAV's audio muxed in at the end. Progress is in
 * <id>.mp4.json: status recording, processing, saving, then saved with complete true, or failed.
 */
final class LessonVideoRecorder {
    static final int HALF = 640, W = HALF * 2, H = 480, FPS = 15;
    /** Finishing, muxing and recovery run here one after another; awaitPendingWrites waits for it. */
    static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    /** Ids recorded by this process, which recover must leave alone. */
    static final Set<String> ACTIVE = new HashSet<>();
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    final File wav, meta, video, out; final String id; final long startedAtNanos; final Consumer<String> onError;
    final MediaCodec codec; final MediaMuxer muxer; final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    final byte[] y = new byte[W * H], u = new byte[W * H / 4], v = new byte[W * H / 4];
    final boolean[] visible = new boolean[2];
    volatile boolean failed, finished; int muxerTrack = -1;

    /** The frames are copied from their I420 data on the CPU, so the EGL context is not needed. */
    LessonVideoRecorder(File wav, String accountId, long startedAtNanos, EglBase.Context egl, Consumer<String> onError) throws Exception {
        this.wav = wav; this.startedAtNanos = startedAtNanos; this.onError = onError;
        id = wav.getName().replaceFirst("\\.wav$", ""); out = new File(wav.getParentFile(), id + ".mp4");
        meta = new File(out.getPath() + ".json"); video = new File(out.getPath() + ".video.mp4");
        clear(0); clear(1);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000); format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS); format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer made = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start();
            made = new MediaMuxer(video.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            write(meta, new JSONObject().put("accountId", accountId).put("callId", id).put("complete", false).put("status", "recording"));
        } catch (Exception e) { codec.release(); if (made != null) made.release(); video.delete(); throw e; }
        muxer = made;
        synchronized (ACTIVE) { ACTIVE.add(id); }
        clock.scheduleAtFixedRate(() -> { try { encode(false); } catch (Exception e) { fail(); } }, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
    }

    /** Copies the frame into its half at once, since the caller releases it after this call. */
    void offer(int track, VideoFrame frame) {
        if (failed || finished || !visible[track]) return;
        VideoFrame.I420Buffer b = frame.getBuffer().toI420();
        try { draw(track, b, frame.getRotation()); } finally { b.release(); }
    }

    /** A hidden track draws as black until it is shown again and sends a frame. */
    synchronized void setVisible(int track, boolean shown) { visible[track] = shown; if (!shown) clear(track); }

    /** Called after the WAV is closed: ends the video track, then muxes it with the WAV's audio in the background. */
    void finish() {
        if (finished) return; finished = true; clock.shutdown();
        WRITER.execute(() -> {
            try {
                if (!clock.awaitTermination(5, TimeUnit.SECONDS)) throw new IOException("video clock did not stop");
                if (failed) return;
                update(meta, "processing", false); encode(true); muxer.stop(); muxer.release(); codec.release();
                update(meta, "saving", false); merge(video, wav, out); video.delete(); update(meta, "saved", true);
            } catch (Exception e) { fail(); }
            finally { synchronized (ACTIVE) { ACTIVE.remove(id); } }
        });
    }

    /** Marks the recording failed and reports it once; the WAV is not touched. */
    void fail() {
        if (failed) return; failed = true; clock.shutdown();
        try { codec.release(); } catch (Exception ignored) {}
        try { muxer.release(); } catch (Exception ignored) {}
        video.delete(); out.delete();
        try { update(meta, "failed", false); } catch (Exception ignored) {}
        synchronized (ACTIVE) { ACTIVE.remove(id); }
        onError.accept("영상 녹화에 실패했어요 · 음성 녹음은 유지됩니다.");
    }

    /** Feeds the current picture (unless ending) and writes whatever the encoder has ready. */
    private void encode(boolean end) throws Exception {
        int index = codec.dequeueInputBuffer(end ? 1_000_000 : 0);
        long at = (SystemClock.elapsedRealtimeNanos() - startedAtNanos) / 1000;
        if (index >= 0 && end) codec.queueInputBuffer(index, 0, 0, at, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        else if (index >= 0) {
            Image image = codec.getInputImage(index);
            synchronized (this) { copy(image.getPlanes()[0], y, W, H); copy(image.getPlanes()[1], u, W / 2, H / 2); copy(image.getPlanes()[2], v, W / 2, H / 2); }
            codec.queueInputBuffer(index, 0, W * H * 3 / 2, at, 0);
        }
        for (long stop = System.currentTimeMillis() + 10_000;;) {
            int outIndex = codec.dequeueOutputBuffer(info, end ? 10_000 : 0);
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { muxerTrack = muxer.addTrack(codec.getOutputFormat()); muxer.start(); }
            else if (outIndex >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerTrack >= 0) muxer.writeSampleData(muxerTrack, codec.getOutputBuffer(outIndex), info);
                codec.releaseOutputBuffer(outIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!end) return;
            else if (System.currentTimeMillis() > stop) throw new IOException("video encoder did not end");
        }
    }

    private static void copy(Image.Plane plane, byte[] src, int width, int height) {
        ByteBuffer dst = plane.getBuffer(); int row = plane.getRowStride(), pixel = plane.getPixelStride();
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++) dst.put(r * row + c * pixel, src[r * width + c]);
    }

    private void clear(int track) {
        for (int r = 0; r < H; r++) Arrays.fill(y, r * W + track * HALF, r * W + (track + 1) * HALF, (byte) 16);
        for (int r = 0; r < H / 2; r++) { Arrays.fill(u, r * W / 2 + track * HALF / 2, r * W / 2 + (track + 1) * HALF / 2, (byte) 128); Arrays.fill(v, r * W / 2 + track * HALF / 2, r * W / 2 + (track + 1) * HALF / 2, (byte) 128); }
    }

    /** Fits the frame, turned upright by its rotation, into its half with black bars. */
    private synchronized void draw(int track, VideoFrame.I420Buffer b, int rotation) {
        if (!visible[track]) return; // hidden while the frame was being converted
        int w = b.getWidth(), h = b.getHeight(); boolean turned = rotation % 180 != 0; int rw = turned ? h : w, rh = turned ? w : h;
        float scale = Math.min((float) HALF / rw, (float) H / rh);
        int ow = (int) (rw * scale) & ~1, oh = (int) (rh * scale) & ~1, ox = track * HALF + ((HALF - ow) / 2 & ~1), oy = (H - oh) / 2 & ~1;
        clear(track);
        plane(b.getDataY(), b.getStrideY(), w, h, rotation, y, W, ox, oy, ow, oh);
        plane(b.getDataU(), b.getStrideU(), (w + 1) / 2, (h + 1) / 2, rotation, u, W / 2, ox / 2, oy / 2, ow / 2, oh / 2);
        plane(b.getDataV(), b.getStrideV(), (w + 1) / 2, (h + 1) / 2, rotation, v, W / 2, ox / 2, oy / 2, ow / 2, oh / 2);
    }

    private static void plane(ByteBuffer src, int stride, int sw, int sh, int rotation, byte[] dst, int dstStride, int ox, int oy, int ow, int oh) {
        boolean turned = rotation % 180 != 0; int uw = turned ? sh : sw, uh = turned ? sw : sh;
        for (int dy = 0; dy < oh; dy++) for (int dx = 0; dx < ow; dx++) {
            // (ux, uy) is the point in the upright picture; the rotation maps it back to the buffer.
            int ux = dx * uw / ow, uy = dy * uh / oh, sx, sy;
            switch (rotation) { case 90 -> { sx = uy; sy = sh - 1 - ux; } case 180 -> { sx = sw - 1 - ux; sy = sh - 1 - uy; } case 270 -> { sx = sw - 1 - uy; sy = ux; } default -> { sx = ux; sy = uy; } }
            dst[(oy + dy) * dstStride + ox + dx] = src.get(sy * stride + sx);
        }
    }

    /** Writes <out> from the finished video track and the WAV (stereo 16 kHz 16-bit) encoded as AAC. */
    static void merge(File video, File wav, File out) throws Exception {
        MediaExtractor extractor = new MediaExtractor(); MediaMuxer mux = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try (InputStream pcm = new FileInputStream(wav)) {
            extractor.setDataSource(video.getPath()); extractor.selectTrack(0);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96_000); format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            aac.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); aac.start();
            if (pcm.skip(44) != 44) throw new IOException("WAV header missing");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); byte[] chunk = new byte[4096]; long frames = 0; boolean input = true; int audio = -1, picture = -1, idle = 0;
            while (true) {
                int in = input ? aac.dequeueInputBuffer(10_000) : -1;
                if (in >= 0) { int read = pcm.readNBytes(chunk, 0, Math.min(chunk.length, aac.getInputBuffer(in).remaining()));
                    aac.getInputBuffer(in).put(chunk, 0, read); aac.queueInputBuffer(in, 0, read, frames * 1_000_000 / 16000, read == 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    frames += read / 4; input = read > 0; }
                int outIndex = aac.dequeueOutputBuffer(info, 10_000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { audio = mux.addTrack(aac.getOutputFormat()); picture = mux.addTrack(extractor.getTrackFormat(0)); mux.start(); }
                else if (outIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && audio >= 0) mux.writeSampleData(audio, aac.getOutputBuffer(outIndex), info);
                    aac.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (!input && ++idle > 500) throw new IOException("audio encoder did not end");
            }
            if (picture < 0) throw new IOException("no audio format");
            ByteBuffer sample = ByteBuffer.allocate(2 * 1024 * 1024);
            for (int size; (size = extractor.readSampleData(sample, 0)) >= 0; extractor.advance()) {
                info.set(0, size, extractor.getSampleTime(), (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                mux.writeSampleData(picture, sample, info);
            }
            mux.stop();
        } finally { aac.release(); extractor.release(); mux.release(); }
    }

    /** Leftovers of a killed process: a finished video track is muxed again, anything earlier is marked failed. */
    static void recover(Context context) {
        File dir = new File(context.getFilesDir(), "recordings");
        WRITER.execute(() -> {
            File[] metas = dir.listFiles((d, n) -> n.matches("[0-9a-fA-F-]{36}\\.mp4\\.json"));
            for (File meta : metas == null ? new File[0] : metas) try {
                JSONObject value = read(meta); String id = meta.getName().replace(".mp4.json", ""), status = value.optString("status");
                synchronized (ACTIVE) { if (ACTIVE.contains(id)) continue; }
                if (value.optBoolean("complete") || !Arrays.asList("recording", "processing", "saving").contains(status)) continue;
                File video = new File(dir, id + ".mp4.video.mp4"), out = new File(dir, id + ".mp4"); boolean saved = false;
                if (status.equals("saving")) try { merge(video, new File(dir, id + ".wav"), out); saved = true; } catch (Exception ignored) {}
                video.delete(); if (!saved) out.delete();
                update(meta, saved ? "saved" : "failed", saved);
            } catch (Exception ignored) {}
        });
    }

    /** Blocks until every queued finish, mux and recovery has ended. */
    static void awaitPendingWrites() throws Exception { WRITER.submit(() -> {}).get(); }

    static JSONObject read(File meta) throws Exception { return new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)); }
    /** Keeps every other field, such as an accountId given to the recording after it started. */
    static void update(File meta, String status, boolean complete) throws Exception { write(meta, read(meta).put("status", status).put("complete", complete)); }
    /** Written to <meta>.tmp, synced and renamed, so a reader never sees half a file. */
    static void write(File meta, JSONObject value) throws Exception {
        File tmp = new File(meta.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) { output.write(value.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
        if (!tmp.renameTo(meta)) throw new IOException("영상 정보를 저장하지 못했어요.");
    }
}
