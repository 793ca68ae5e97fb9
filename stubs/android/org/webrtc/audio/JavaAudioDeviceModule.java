// Stand-in for the WebRTC Android SDK (org.webrtc.audio), written for this project from the app's callers.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Records the microphone (48 kHz mono 16-bit, 10 ms chunks) while a call of its factory is
 * connected: through AudioRecord when one can be built, else silence.
 */
public class JavaAudioDeviceModule {
  /**
   * Fixed here; WebRTC's module takes its rate from the device unless the builder sets one.
   */
  public static final int SAMPLE_RATE = 48000, CHANNELS = 1;
  public static class AudioSamples {
    private final int sampleRate, channelCount;
    private final byte[] data;
    AudioSamples(int sampleRate, int channelCount, byte[] data) { this.sampleRate = sampleRate; this.channelCount = channelCount; this.data = data; }
    public int getSampleRate() { return sampleRate; }
    public int getChannelCount() { return channelCount; }
    public byte[] getData() { return data; }
  }
  public interface SamplesReadyCallback { void onWebRtcAudioRecordSamplesReady(AudioSamples samples); }
  public static Builder builder(Context context) { return new Builder(context); }
  public static class Builder {
    private final Context context;
    private SamplesReadyCallback samples;
    Builder(Context context) { this.context = context; }
    /** The VOICE_COMMUNICATION source already brings the platform's echo canceller and noise suppressor. */
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
    /**
     * Ignored as well; WebRTC's builder uses this flag to choose the platform noise suppressor.
     */
    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { samples = callback; return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(context, samples); }
  }

  private final Context context;
  private final SamplesReadyCallback callback;
  private final Map<Object, Consumer<byte[]>> calls = new LinkedHashMap<>();
  private ScheduledExecutorService thread;
  private AudioRecord record;
  JavaAudioDeviceModule(Context context, SamplesReadyCallback callback) { this.context = context; this.callback = callback; }

  /** Stand-in wiring for org.webrtc.PeerConnection: a connected call starts recording and takes every chunk. */
  public synchronized void start(Object call, Consumer<byte[]> chunks) {
    calls.put(call, chunks);
    if (thread != null) return;
    AudioRecord r = record = open();
    thread = Executors.newSingleThreadScheduledExecutor(t -> { Thread d = new Thread(t, "AudioRecordJavaThread"); d.setDaemon(true); return d; });
    thread.scheduleAtFixedRate(() -> capture(r), 0, 10, TimeUnit.MILLISECONDS);
  }
  /** The last call to stop ends recording. */
  public void stop(Object call) {
    ScheduledExecutorService t; AudioRecord r;
    synchronized (this) { calls.remove(call); if (!calls.isEmpty() || thread == null) return; t = thread; r = record; thread = null; record = null; }
    t.shutdown();
    try { t.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    if (r != null) { r.stop(); r.release(); }
  }
  public void release() { List<Object> left; synchronized (this) { left = new ArrayList<>(calls.keySet()); } for (Object call : left) stop(call); }

  private AudioRecord open() {
    if (context == null) return null;
    try {
      AudioRecord r = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
          .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
          .setBufferSizeInBytes(Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 960 * 4)).build();
      if (r.getState() == AudioRecord.STATE_INITIALIZED) { r.startRecording(); return r; }
      r.release();
    } catch (RuntimeException e) { /* no permission or no microphone: the call sends silence */ }
    return null;
  }
  private void capture(AudioRecord r) {
    byte[] pcm = new byte[SAMPLE_RATE / 100 * CHANNELS * 2];
    if (r != null) r.read(pcm, 0, pcm.length);
    if (callback != null) callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(SAMPLE_RATE, CHANNELS, pcm));
    List<Consumer<byte[]>> out;
    synchronized (this) { out = new ArrayList<>(calls.values()); }
    for (Consumer<byte[]> call : out) call.accept(pcm);
  }
}
