// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) { return new Builder(); }
    public static class Builder { public InitializationOptions createInitializationOptions() { return new InitializationOptions(); } }
  }
  /**
   * Does nothing here; the real call loads the native library and must run before any factory is
   * built.
   */
  public static void initialize(InitializationOptions options) {}
  public static Builder builder() { return new Builder(); }
  public static class Builder {
    private JavaAudioDeviceModule audio;
    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) { audio = audioDeviceModule; return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(audio); }
  }

  /** Without a module of its own the factory makes one that has no microphone, so its calls send silence. */
  final JavaAudioDeviceModule audio;
  private final boolean ownsAudio;
  private PeerConnectionFactory(JavaAudioDeviceModule audio) {
    ownsAudio = audio == null;
    this.audio = audio != null ? audio : JavaAudioDeviceModule.builder(null).createAudioDeviceModule();
  }
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) { return new PeerConnection(this, rtcConfig, observer); }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
  public void dispose() { if (ownsAudio) audio.release(); }
}
