/*
 * Runs one WebRTC call on Android: it builds a peer connection with a custom audio device module,
 * sends the local microphone track and optionally a camera track, and feeds both sides' PCM audio
 * into a recorder. The constructor sets up the factory, ICE servers and local audio. Negotiation
 * then starts with either initiateOffer or offer(sdp), and answer and candidate complete it. ICE
 * candidates that arrive before a remote description are held in a pending list until one is set.
 * Camera, speaker, mute and observer methods change media during the call, and close tears
 * everything down and returns whether the audio recording was saved. App-wide state on CallApp.app
 * is both read and written here.
 */
package com.peltedor.call;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The class is its own PeerConnection observer, so connection, ICE, track and data-channel events
 * arrive in the callbacks near the end of the class.
 */
public final class VoiceEngine implements PeerConnection.Observer {
    public DualRecorder recording;
    public File recordingFile;
    private ObserverSender observer;
    /**
     * Bitrate cap in bits per second, applied to every encoding of the video sender, and only on
     * friend calls.
     */
    private static final int FRIEND_VIDEO_MAX_BITRATE_BPS = 700_000;
    /**
     * Read inside the audio-device sample callback and the stats poll, not only on the thread that
     * assigns it. It is assigned last in the constructor, so the callback checks it for null.
     */
    volatile QualityDiagnostics diagnostics;
    private final Context context;
    private final Consumer<JSONObject> send;
    private final Consumer<String> status;
    private final Runnable failure;
    private final AudioManager audio;
    /**
     * Remote ICE candidates received while the peer has no remote description yet; offer and
     * answer flush and clear this list once a remote description is set.
     */
    private final List<IceCandidate> pending = new ArrayList<>();
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule adm;
    private PeerConnection peer;
    private AudioSource source;
    private AudioTrack local;
    private AudioTrack remote;
    private AudioTrackSink sink;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;

    private VideoSource videoSource;
    private VideoTrack localVideo;
    private VideoTrack remoteVideo;
    private RtpSender videoSender;
    private VirtualBackground virtualBackground;
    /**
     * Toggled by mute() and read by the sample callback, which passes it to the recorder and
     * diagnostics with every microphone buffer.
     */
    public volatile boolean muted = false;
    /**
     * On friend calls this comes from the video permission; otherwise it comes from the
     * recordVideo preference, which defaults to false.
     */
    private final boolean videoRequested;
    public LessonVideoRecorder videoRecording;
    /**
     * Kept so that observerStart can build its sender with the same ICE servers as the main
     * connection.
     */
    private List<PeerConnection.IceServer> observerIce;
    private SharedBookSession book;

    public VoiceEngine(Context context, JSONArray servers, File file, Consumer<JSONObject> send, Consumer<String> status, Runnable failure) throws Exception {
        this.context = context;
        videoRequested = CallApp.app.friendCall ? FriendPermissions.get(context, "video") : context.getSharedPreferences("call", Context.MODE_PRIVATE).getBoolean("recordVideo", false);
        this.send = send;
        this.status = status;
        this.failure = failure;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        recordingFile = file;
        // The recorder exists before the audio device module is built, because the sample callback
        // below offers microphone data to it on channel 0. Remote audio goes to channel 1 in
        // onTrack.
        recording = new DualRecorder(file, failure);
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        // Each microphone buffer is cloned before it is offered, so the recorder holds its own
        // copy of the bytes. The callback also forwards the sample rate, channel count and current
        // mute state.
        adm = JavaAudioDeviceModule.builder(context).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).setSamplesReadyCallback(d -> {
            if (diagnostics != null) diagnostics.pcm(d.getData(), d.getData().length, muted, true);
            if (recording != null) recording.offer(0, d.getData().clone(), d.getSampleRate(), d.getChannelCount(), muted);
        }).createAudioDeviceModule();
        // The encoder and decoder share the app's EGL context; the two true flags enable the Intel
        // VP8 encoder and H.264 high profile.
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).setVideoEncoderFactory(new DefaultVideoEncoderFactory(CallApp.app.egl.getEglBaseContext(), true, true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(CallApp.app.egl.getEglBaseContext())).createPeerConnectionFactory();
        List<PeerConnection.IceServer> ice = new ArrayList<>();
        // Each server entry may give urls as an array or as a single value. optString yields an
        // empty string when username or credential is absent.
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            Object u = s.get("urls");
            List<String> urls = new ArrayList<>();
            // For example, "urls": ["turn:a", "turn:b"] adds two URLs, and "urls": "stun:x" adds
            // one.
            if (u instanceof JSONArray) for (int j = 0; j < ((JSONArray) u).length(); j++) urls.add(((JSONArray) u).getString(j));
            else urls.add(u.toString());
            ice.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer());
        }
        observerIce = ice;
        PeerConnection.RTCConfiguration c = new PeerConnection.RTCConfiguration(ice);
        c.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // The testRelay preference restricts ICE to relay candidates, which forces the media
        // through TURN.
        c.iceTransportsType = context.getSharedPreferences("call", Context.MODE_PRIVATE).getBoolean("testRelay", false) ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        peer = factory.createPeerConnection(c, this);
        // If creation fails, the factory, audio module and recorder made so far are released
        // before throwing, so the caller gets no engine.
        if (peer == null) { factory.dispose(); adm.release(); recording.close(); throw new Exception("PeerConnection failed"); }

        // A book session left from an earlier call is destroyed. Only non-friend calls create a
        // new one and publish it on the app.
        if (CallApp.app.book != null) { CallApp.app.book.destroy(); CallApp.app.book = null; }
        if (!CallApp.app.friendCall) book = new SharedBookSession(context, false);
        if (!CallApp.app.friendCall) CallApp.app.book = book;
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        source = factory.createAudioSource(constraints);
        local = factory.createAudioTrack("student-audio", source);
        // The microphone track is added under the stream id "student".
        peer.addTrack(local, Collections.singletonList("student"));
        // Communication mode is set, and speakerOn is reset to false to match the non-speaker
        // route used at call start.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        CallApp.app.speakerOn = false;
        // If this block throws, voice recording continues and only a message is set.
        // videoRecording stays null, which marks video as "error" in diagnostics here and in
        // close.
        if (videoRequested) try {
            // The recorder is given the audio recorder's start time so video lines up with audio.
            // Its error callback clears recordingVideo and stores the message.
            videoRecording = new LessonVideoRecorder(file, context.getSharedPreferences("call", Context.MODE_PRIVATE).getString("accountId", ""), recording.startedAtNanos(), CallApp.app.egl.getEglBaseContext(), message -> {
                CallApp.app.recordingVideo = false;
                CallApp.app.error = message;
            });
            CallApp.app.recordingVideo = true;
            // Local camera frames are offered as track 0 and remote frames as track 1, matching
            // the indexes used by setVisible.
            CallApp.app.localVideo.setRecorder(frame -> videoRecording.offer(0, frame));
            CallApp.app.remoteVideo.setRecorder(frame -> videoRecording.offer(1, frame));
        } catch (Exception ex) { CallApp.app.error = "영상 녹화 준비 실패 · 음성 녹음은 유지됩니다."; }
        // The diagnostics name is the recording file name without ".wav"; for example,
        // "lesson.wav" gives "lesson".
        diagnostics = new QualityDiagnostics(context, file.getName().replace(".wav", ""));
        // The video state is "recording" when a video recorder exists, "error" when video was
        // requested but setup failed, and "off" otherwise.
        diagnostics.set("connecting", "recording", videoRecording != null ? "recording" : videoRequested ? "error" : "off");
        diagnostics.hint = value -> CallApp.app.quality = value;
        // The poll checks peer for null because close sets it to null; any exception from getStats
        // is swallowed.
        diagnostics.statsPoll = () -> { try { if (peer != null) peer.getStats(report -> diagnostics.stats(report)); } catch (Exception ignored) {} };
    }
    /**
     * Answerer path. After the remote offer is set, each video transceiver is made SEND_RECV and
     * its sender is remembered for camera(). Pending candidates are then flushed, and an answer is
     * created, set locally and sent as an "answer" message. Any failure along the chain runs
     * failure through Sdp.
     */
    public void offer(String sdp) { peer.setRemoteDescription(new Sdp() { public void onSetSuccess() {
        for (RtpTransceiver t : peer.getTransceivers()) if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) { t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV); videoSender = t.getSender(); }
        for (IceCandidate c : pending) peer.addIceCandidate(c); pending.clear();
        peer.createAnswer(new Sdp() { public void onCreateSuccess(SessionDescription answer) { peer.setLocalDescription(new Sdp() { public void onSetSuccess() { signal("answer", "sdp", answer.description); } }, answer); } }, new MediaConstraints()); } }, new SessionDescription(SessionDescription.Type.OFFER, sdp)); }
    /**
     * Offerer path. The book data channel and a SEND_RECV video transceiver are added before the
     * offer is created, so both appear in it. Later, camera() only swaps the track on this sender.
     */
    public void initiateOffer() {
        if (book != null) book.attach(peer.createDataChannel("learnex-book-v1", new DataChannel.Init()));
        RtpTransceiver video = peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
        videoSender = video.getSender();
        peer.createOffer(new Sdp() { public void onCreateSuccess(SessionDescription offer) { peer.setLocalDescription(new Sdp() { public void onSetSuccess() { signal("offer", "sdp", offer.description); } }, offer); } }, new MediaConstraints());
    }
    /**
     * Once the remote answer is set, candidates queued by candidate() are applied and the queue is
     * cleared.
     */
    public void answer(String sdp) { peer.setRemoteDescription(new Sdp() { public void onSetSuccess() { for (IceCandidate c : pending) peer.addIceCandidate(c); pending.clear(); } }, new SessionDescription(SessionDescription.Type.ANSWER, sdp)); }
    /**
     * optInt returns 0 when sdpMLineIndex is missing. A candidate arriving before any remote
     * description is queued instead of applied.
     */
    public void candidate(JSONObject j) { IceCandidate c = new IceCandidate(j.optString("sdpMid"), j.optInt("sdpMLineIndex"), j.optString("candidate")); if (peer.getRemoteDescription() == null) pending.add(c); else peer.addIceCandidate(c); }
    /**
     * Disabling the track mutes what the peer receives, while the recorder still gets microphone
     * samples tagged with the muted flag.
     */
    public void mute() { muted = !muted; local.setEnabled(!muted); }
    /**
     * Any previous observer is closed first. localVideo is null when the camera is off, and
     * stopCamera and camera() later update the observer through observer.camera.
     */
    public void observerStart(String sessionId) { observerStop(); observer = new ObserverSender(factory, observerIce, local, localVideo, sessionId, send); }
    public void observerMessage(JSONObject message) { if (observer != null) observer.message(message); }
    public void observerStop() { if (observer != null) { observer.close(); observer = null; } }
    public void remoteCameraVisible(boolean visible) { if (videoRecording != null) videoRecording.setVisible(1, visible); }
    /**
     * Camera event handlers call this off the main thread, so turning the camera off through the
     * service is posted to the main handler.
     */
    private void cameraError(String message) { CallApp.app.error = message; CallApp.app.main.post(() -> { if (CallApp.app.service != null) CallApp.app.service.camera(false); }); }
    /**
     * Turning off stops the camera and signals the change. Turning on does nothing if a capturer
     * already exists, and it needs a video sender from negotiation. A front camera is preferred,
     * with the first listed device as fallback. Any exception rolls back a partial setup through
     * stopCamera and reports the message.
     */
    public void camera(boolean on) {
        try { if (!on) { stopCamera(); signal("media", "camera", false); return; }
            if (capturer != null) return;
            if (videoSender == null) throw new Exception("강사 화면을 새로고침하고 다시 통화해주세요.");
            // Camera2 is used when supported; otherwise Camera1 is used with capture to texture
            // enabled.
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator(true); String name = null;
            for (String device : enumerator.getDeviceNames()) if (enumerator.isFrontFacing(device)) { name = device; break; }
            if (name == null && enumerator.getDeviceNames().length > 0) name = enumerator.getDeviceNames()[0]; if (name == null) throw new Exception("사용 가능한 카메라가 없습니다.");
            CallApp.app.frontCamera = enumerator.isFrontFacing(name); capturer = enumerator.createCapturer(name, new CameraVideoCapturer.CameraEventsHandler() { public void onCameraError(String s) { cameraError(s); } public void onCameraDisconnected() { cameraError("카메라 연결 끊김"); } public void onCameraFreezed(String s) { cameraError(s); } public void onCameraOpening(String s) {} public void onFirstFrameAvailable() {} public void onCameraClosed() {} });
            if (capturer == null) throw new Exception("카메라를 열지 못했습니다."); textureHelper = SurfaceTextureHelper.create("CallCamera", CallApp.app.egl.getEglBaseContext()); videoSource = factory.createVideoSource(false);
            CapturerObserver captureObserver = videoSource.getCapturerObserver();
            // On non-friend calls, frames pass through VirtualBackground before reaching the video
            // source's observer.
            if (!CallApp.app.friendCall) {
                virtualBackground = new VirtualBackground(context, captureObserver, () -> CallApp.app.error = "가상 배경을 적용하지 못했어요. 다른 배경이나 원본을 선택해주세요.");
                captureObserver = virtualBackground;
            }
            capturer.initialize(textureHelper, context, captureObserver);
            localVideo = factory.createVideoTrack("student-camera", videoSource); localVideo.addSink(CallApp.app.localVideo);
            // With takeOwnership false, the sender does not dispose the track; stopCamera disposes
            // it.
            if (!videoSender.setTrack(localVideo, false)) throw new Exception("영상 송출 준비 실패"); if (observer != null) observer.camera(localVideo);
            if (videoRecording != null) videoRecording.setVisible(0, true); boolean friend = CallApp.app.friendCall;
            // Capture runs at 640x480, at 30 fps on friend calls and 15 fps otherwise. Starting
            // video also moves audio to the loudspeaker unless an external route is active.
            if (friend) configureFriendVideoSender(); capturer.startCapture(640, 480, friend ? 30 : 15); CallApp.app.cameraOn = true; preferVideoSpeaker();
            signal("media", "camera", true);
        } catch (Exception ex) { stopCamera(); cameraError("카메라: " + ex.getMessage()); }
    }

    /**
     * Under bandwidth pressure, frame rate is kept and resolution lowered. If the sender has no
     * encodings, nothing changes, and a rejected update is only logged.
     */
    private void configureFriendVideoSender() {
        RtpParameters params = videoSender.getParameters();
        if (params.encodings.isEmpty()) return;
        params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
        for (RtpParameters.Encoding encoding : params.encodings) {
            encoding.maxBitrateBps = FRIEND_VIDEO_MAX_BITRATE_BPS;
        }
        if (!videoSender.setParameters(params)) {
            Log.w("VoiceEngine", "Friend video sender kept its default parameters");
        }
    }
    /**
     * Undoes camera() step by step: it detaches the track from the observer, the recorder and the
     * sender before stopping and disposing capture objects. Each field is null-checked and then
     * cleared, so this also works after a partial setup. An interrupt during stopCapture is
     * restored on the thread.
     */
    private void stopCamera() { if (observer != null) observer.camera(null); if (videoRecording != null) videoRecording.setVisible(0, false); if (videoSender != null) videoSender.setTrack(null, false); if (capturer != null) { try { capturer.stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } capturer.dispose(); capturer = null; } if (virtualBackground != null) { virtualBackground.close(); virtualBackground = null; } if (localVideo != null) { localVideo.removeSink(CallApp.app.localVideo); localVideo.dispose(); localVideo = null; } if (videoSource != null) { videoSource.dispose(); videoSource = null; } if (textureHelper != null) { textureHelper.dispose(); textureHelper = null; } CallApp.app.cameraOn = false; }
    /**
     * A successful switch records which way the new camera faces; a switch error is reported like
     * any camera error.
     */
    public void switchCamera() { if (capturer != null) capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() { public void onCameraSwitchDone(boolean front) { CallApp.app.frontCamera = front; } public void onCameraSwitchError(String s) { cameraError(s); } }); }

    // Switches to the loudspeaker unless a headset or other external route is already in use.
    private void preferVideoSpeaker() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { AudioDeviceInfo d = audio.getCommunicationDevice(); if (d != null && d.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && d.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return; } else if (audio.isBluetoothScoOn() || audio.isWiredHeadsetOn()) return; speaker(true); }
    /**
     * A true result from StudioConnectionService.routeSpeaker means routing was handled there, and
     * speakerOn is left unchanged. On Android 12 and later, the communication-device API picks the
     * built-in speaker or the earpiece, and a failed switch to the speaker sets an error without
     * updating speakerOn. Older versions use setSpeakerphoneOn.
     */
    public void speaker(boolean on) {
        if (StudioConnectionService.routeSpeaker(on)) return;
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ok = false;
            if (on) {
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { ok = audio.setCommunicationDevice(d); break; }
                if (!ok) { CallApp.app.error = "스피커로 전환하지 못했습니다. 오디오 장치를 확인해주세요."; return; }
            } else { audio.clearCommunicationDevice(); for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) { audio.setCommunicationDevice(d); break; } }
        } else audio.setSpeakerphoneOn(on);
        CallApp.app.speakerOn = on;
    }

    /**
     * The values alternate between keys and values; for example, signal("media", "camera", true)
     * sends {"type":"media","camera":true}. Any exception while building or sending runs failure.
     */
    private void signal(String type, Object... values) { try { JSONObject j = new JSONObject().put("type", type); for (int i = 0; i < values.length; i += 2) j.put((String) values[i], values[i + 1]); send.accept(j); } catch (Exception e) { failure.run(); } }
    /**
     * Teardown order: the final diagnostics report, the observer, the frame recorders, the camera,
     * remote video, the peer, the local tracks, the factory and the audio module. Audio routing
     * and mode are then restored before the audio recorder closes, and its result is returned.
     */
    public boolean close() { if (book != null) book.disconnect(); if (diagnostics != null) { diagnostics.stop(); diagnostics.set("closed", "saving", videoRecording != null ? "saving" : "off"); diagnostics.report(null); }observerStop(); CallApp.app.recordingVideo = false; CallApp.app.localVideo.setRecorder(null); CallApp.app.remoteVideo.setRecorder(null); stopCamera(); if (remoteVideo != null) { remoteVideo.removeSink(CallApp.app.remoteVideo); remoteVideo = null; }
        // saved is false when there is no recorder or its close reports failure. If video was
        // requested but never started, diagnostics also report video_failed.
        CallApp.app.remoteCamera = false; if (remote != null && sink != null) remote.removeSink(sink); if (peer != null) { peer.close(); if (book != null) book.disconnect(); peer.dispose(); peer = null; } if (local != null) local.dispose(); if (source != null) source.dispose(); if (factory != null) factory.dispose(); if (adm != null) adm.release(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice(); else audio.setSpeakerphoneOn(false); CallApp.app.speakerOn = false; audio.setMode(AudioManager.MODE_NORMAL); boolean saved = recording != null && recording.close(); if (videoRecording != null) videoRecording.finish(); if (diagnostics != null) { diagnostics.finish(recordingFile, saved, videoRecording != null); if (videoRecording == null && videoRequested) { diagnostics.video = "error"; diagnostics.report("video_failed"); } }return saved; }

    @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
    @Override public void onIceConnectionReceivingChange(boolean r) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    
    /**
     * A remote video track is sent to the remote renderer. A remote audio track gets a sink that
     * copies its PCM into recorder channel 1.
     */
    @Override public void onTrack(RtpTransceiver t) { 
        if (t.getReceiver().track() instanceof VideoTrack) {
            remoteVideo = (VideoTrack) t.getReceiver().track();
            remoteVideo.addSink(CallApp.app.remoteVideo);
            return;
        }
        if (!(t.getReceiver().track() instanceof AudioTrack)) return;
        remote = (AudioTrack) t.getReceiver().track();
        remote.setEnabled(true);
        // Only 16-bit audio is accepted; any other depth runs failure. Reading through a duplicate
        // leaves the original buffer's position untouched. At most frames * channels * 2 bytes are
        // copied; for example, 480 mono frames give 960 bytes.
        sink = (data, bits, rate, channels, frames, timestamp) -> {
            if (bits != 16) failure.run();
            else { 
                ByteBuffer buf = data.duplicate();
                ((Buffer) buf).rewind();
                byte[] bytes = new byte[Math.min(buf.remaining(), frames * channels * 2)]; 
                buf.get(bytes); 
                recording.offer(1, bytes, rate, channels, false); 
            }
        };
        remote.addSink(sink); 
    }

    @Override public void onAddStream(MediaStream s) {}
    /**
     * Diagnostics get the lower-case state name, for example "connected", and status gets the enum
     * name. CONNECTED also sends a "connected" message, and FAILED runs failure.
     */
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { if (diagnostics != null) { diagnostics.connection = s.name().toLowerCase(Locale.ROOT); diagnostics.report(null); }status.accept(s.name()); if (s == PeerConnection.PeerConnectionState.CONNECTED) signal("connected"); if (s == PeerConnection.PeerConnectionState.FAILED) failure.run(); }
    /**
     * The route counts as direct only when neither candidate's SDP contains "typ relay"; otherwise
     * the TURN relay label is shown.
     */
    @Override public void onSelectedCandidatePairChanged(CandidatePairChangeEvent e) { CallApp.app.route=(!e.local.sdp.contains("typ relay") && !e.remote.sdp.contains("typ relay"))?"기기 간 직접 연결 (P2P)":"TURN 중계 연결"; }
    /**
     * The candidate is nested under "candidate", using the same keys that candidate() reads on the
     * other side.
     */
    @Override public void onIceCandidate(IceCandidate c) { try { signal("ice", "candidate", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)); } catch (Exception e) { failure.run(); } }
    @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
    @Override public void onRemoveStream(MediaStream s) {}
    /**
     * Channels opened by the remote side are attached to the book session, or closed on friend
     * calls, which have no book.
     */
    @Override public void onDataChannel(DataChannel d) { if (book != null) book.attach(d); else d.close(); }
    @Override public void onRenegotiationNeeded() {}
    
    /**
     * Base SDP observer. Any create or set failure runs failure, and subclasses override only the
     * success method they need.
     */
    class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription s) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) { failure.run(); }
        @Override public void onSetFailure(String e) { failure.run(); }
    }
}
