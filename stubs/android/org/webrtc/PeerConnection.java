// Stand-in for the WebRTC Android SDK (org.webrtc), written for this project from the app's callers.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Negotiates with real SDP text and trickled host candidates on 127.0.0.1. Two connections of
 * this process whose descriptions name each other (ice-ufrag and fingerprint) are linked once a
 * candidate has crossed: both connect, and audio, video and data channel messages pass between
 * them. A connection with no such partner stays checking. Observer events run on one signaling
 * thread per connection, in WebRTC's order.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  /**
   * The real enum also has NONE and NOHOST.
   */
  public enum IceTransportsType { RELAY, ALL }
  /**
   * The real enum also has the two PRANSWER states, which this stub never enters.
   */
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  /**
   * The real enum also has COMPLETED and FAILED, and this stub never reports them.
   */
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public static class IceServer {
    final List<String> urls;
    final String username, password;
    private IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
    public static Builder builder(List<String> urls) { return new Builder(urls); }
    public static class Builder {
      private final List<String> urls;
      private String username = "", password = "";
      private Builder(List<String> urls) { this.urls = urls; }
      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }
  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    /** RELAY gathers no host candidate; with no TURN allocation in this stand-in such a call never connects. */
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }
  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onTrack(RtpTransceiver transceiver) {}
    default void onConnectionChange(PeerConnectionState newState) {}
  }

  private static final Map<String, PeerConnection> REGISTRY = new HashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();
  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final boolean relayOnly;
  private final ExecutorService worker;
  private Thread signaling;
  private final String ufrag = token(4), pwd = token(24), fingerprint, key;
  private final long session = RANDOM.nextLong() & Long.MAX_VALUE;
  private int version = 1;
  private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
  private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
  private final List<IceCandidate> localCandidates = new CopyOnWriteArrayList<>(), remoteCandidates = new CopyOnWriteArrayList<>();
  private final List<String> streams = new ArrayList<>();
  private List<String[]> remoteSections = List.of();
  private volatile SessionDescription local, remote;
  private volatile SignalingState state = SignalingState.STABLE;
  private volatile String remoteKey, applicationMid;
  private volatile boolean gathered, checking, closed;
  private volatile PeerConnection partner;
  private IceCandidate selectedLocal, selectedRemote;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    relayOnly = config.iceTransportsType == IceTransportsType.RELAY;
    worker = Executors.newSingleThreadExecutor(r -> { signaling = new Thread(r, "PeerConnection-signaling"); signaling.setDaemon(true); return signaling; });
    byte[] certificate = new byte[32];
    RANDOM.nextBytes(certificate);
    StringBuilder f = new StringBuilder();
    for (byte b : certificate) f.append(f.length() == 0 ? "" : ":").append(String.format("%02X", b));
    fingerprint = "sha-256 " + f;
    key = ufrag + " " + fingerprint;
    synchronized (REGISTRY) { REGISTRY.put(key, this); }
  }
  private static String token(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder s = new StringBuilder();
    while (s.length() < length) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return s.toString();
  }
  boolean post(Runnable task) { try { worker.execute(task); return true; } catch (RejectedExecutionException e) { return false; } }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    RtpTransceiver t = transceiver(kind(track), RtpTransceiverDirection.SEND_RECV, streamIds, true);
    t.sender.setTrack(track, false);
    post(observer::onRenegotiationNeeded);
    return t.sender;
  }
  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = addTransceiver(kind(track), init);
    t.sender.setTrack(track, false);
    return t;
  }
  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = transceiver(mediaType, init.direction, List.of(), false);
    post(observer::onRenegotiationNeeded);
    return t;
  }
  private static MediaStreamTrack.MediaType kind(MediaStreamTrack track) { return track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO; }
  private RtpTransceiver transceiver(MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, List<String> streamIds, boolean fromAddTrack) {
    String id = UUID.randomUUID().toString();
    MediaStreamTrack received = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id, null);
    RtpTransceiver t = new RtpTransceiver(type, direction, new RtpSender(this, streamIds), new RtpReceiver(received), fromAddTrack);
    transceivers.add(t);
    return t;
  }
  public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }
  public List<RtpSender> getSenders() { List<RtpSender> s = new ArrayList<>(); for (RtpTransceiver t : transceivers) s.add(t.sender); return s; }
  /**
   * The init is ignored here, so ordered, id and negotiated settings have no effect, unlike the
   * real call.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel c = new DataChannel(this, label);
    channels.add(c);
    post(() -> { PeerConnection p = partner; if (p != null) announce(c, p); else if (applicationMid == null) observer.onRenegotiationNeeded(); });
    return c;
  }

  /**
   * The constraints are ignored here, while the real call honours them.
   */
  public void createOffer(SdpObserver sdp, MediaConstraints constraints) { post(() -> {
    if (closed) { sdp.onCreateFailure("PeerConnection is closed."); return; }
    List<String> used = new ArrayList<>();
    for (RtpTransceiver t : transceivers) if (t.mid != null) used.add(t.mid);
    if (applicationMid != null) used.add(applicationMid);
    List<Object> sections = new ArrayList<>();
    for (RtpTransceiver t : transceivers) { if (t.mid == null) t.mid = free(used); sections.add(t); }
    if (applicationMid == null && !channels.isEmpty()) applicationMid = free(used);
    if (applicationMid != null) sections.add(applicationMid);
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(sections, true)));
  }); }
  private static String free(List<String> used) { int n = 0; while (used.contains(String.valueOf(n))) n++; used.add(String.valueOf(n)); return String.valueOf(n); }
  public void createAnswer(SdpObserver sdp, MediaConstraints constraints) { post(() -> {
    if (state != SignalingState.HAVE_REMOTE_OFFER) { sdp.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer."); return; }
    List<Object> sections = new ArrayList<>();
    for (String[] s : remoteSections) sections.add(s[0].equals("application") ? s[1] : match(s[1]));
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(sections, false)));
  }); }
  /** Sections are transceivers, or the data channel's mid. An answer intersects each direction with the offer's. */
  private String describe(List<Object> sections, boolean offer) {
    StringBuilder s = new StringBuilder("v=0\r\no=- " + session + " " + version++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    for (Object section : sections) s.append(' ').append(section instanceof RtpTransceiver ? ((RtpTransceiver) section).mid : section);
    s.append("\r\na=msid-semantic: WMS\r\n");
    for (Object section : sections) {
      boolean media = section instanceof RtpTransceiver;
      RtpTransceiver t = media ? (RtpTransceiver) section : null;
      boolean audio = media && t.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
      s.append(!media ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel" : audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96")
          .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\na=fingerprint:")
          .append(fingerprint).append("\r\na=setup:").append(offer ? "actpass" : "active").append("\r\na=mid:").append(media ? t.mid : section).append("\r\n");
      if (!media) { s.append("a=sctp-port:5000\r\n"); continue; }
      RtpTransceiverDirection d = offer ? t.direction : RtpTransceiverDirection.of(t.direction.sends() && t.remoteDirection.receives(), t.direction.receives() && t.remoteDirection.sends());
      s.append("a=").append(d.sdp()).append("\r\n");
      MediaStreamTrack track = t.sender.track;
      if (track != null && d.sends()) s.append("a=msid:").append(t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0)).append(' ').append(track.id).append("\r\n");
      s.append("a=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }
    return s.toString();
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) { post(() -> {
    boolean offer = description.type == SessionDescription.Type.OFFER;
    if (closed || (offer ? state == SignalingState.HAVE_REMOTE_OFFER : state != SignalingState.HAVE_REMOTE_OFFER)) { sdp.onSetFailure("Called in wrong state: " + state); return; }
    local = description;
    signaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
    boolean gather = !gathered;
    gathered = true;
    if (gather) observer.onIceGatheringChange(IceGatheringState.GATHERING);
    sdp.onSetSuccess();
    if (gather) {
      int mid = description.description.indexOf("a=mid:");
      if (!relayOnly && mid >= 0) {
        IceCandidate c = new IceCandidate(description.description.substring(mid + 6, description.description.indexOf('\r', mid)), 0,
            "candidate:" + (RANDOM.nextInt(900_000_000) + 100_000_000) + " 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16000)) + " typ host generation 0 ufrag " + ufrag + " network-id 1");
        localCandidates.add(c);
        observer.onIceCandidate(c);
      }
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
    negotiated();
  }); }
  public SessionDescription getRemoteDescription() { return remote; }
  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) { post(() -> {
    boolean offer = description.type == SessionDescription.Type.OFFER;
    if (closed || (offer ? state == SignalingState.HAVE_LOCAL_OFFER : state != SignalingState.HAVE_LOCAL_OFFER)) { sdp.onSetFailure("Called in wrong state: " + state); return; }
    String remoteUfrag = null, remoteFingerprint = null;
    List<String[]> sections = new ArrayList<>();
    List<IceCandidate> candidates = new ArrayList<>();
    String[] section = null;
    for (String line : description.description.split("\r?\n")) {
      if (line.startsWith("m=")) sections.add(section = new String[] {line.substring(2).split(" ")[0], null, "sendrecv", null});
      else if (line.startsWith("a=ice-ufrag:") && remoteUfrag == null) remoteUfrag = line.substring(12);
      else if (line.startsWith("a=fingerprint:") && remoteFingerprint == null) remoteFingerprint = line.substring(14);
      else if (section == null) continue;
      else if (line.startsWith("a=mid:")) section[1] = line.substring(6);
      else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section[2] = line.substring(2);
      else if (line.startsWith("a=msid:")) section[3] = line.substring(7).split(" ")[0];
      else if (line.startsWith("a=candidate:")) candidates.add(new IceCandidate(section[1], sections.size() - 1, line.substring(2)));
    }
    boolean valid = description.description.startsWith("v=0") && remoteUfrag != null && remoteFingerprint != null && !sections.isEmpty();
    for (String[] s : sections) valid &= s[1] != null;
    if (!valid) { sdp.onSetFailure("Failed to parse SessionDescription."); return; }
    remoteKey = remoteUfrag + " " + remoteFingerprint;
    remoteSections = sections;
    List<RtpTransceiver> receiving = new ArrayList<>();
    List<MediaStream> added = new ArrayList<>();
    for (String[] s : sections) {
      if (s[0].equals("application")) { applicationMid = s[1]; continue; }
      MediaStreamTrack.MediaType type = s[0].equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      RtpTransceiver t = match(s[1]);
      // An offered m-line takes over a transceiver that addTrack made and no m-line holds yet, else gets a new receive-only one.
      if (t == null && offer) for (RtpTransceiver free : transceivers) if (free.mid == null && free.fromAddTrack && free.type == type) { t = free; break; }
      if (t == null && offer) t = transceiver(type, RtpTransceiverDirection.RECV_ONLY, List.of(), false);
      if (t == null) continue;
      t.mid = s[1];
      t.remoteDirection = RtpTransceiverDirection.parse(s[2]);
      if (t.remoteDirection.sends() && !t.announced) {
        t.announced = true;
        receiving.add(t);
        if (s[3] != null && !s[3].equals("-") && !streams.contains(s[3])) { streams.add(s[3]); added.add(new MediaStream(s[3])); }
      }
    }
    remote = description;
    remoteCandidates.addAll(candidates);
    signaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
    for (RtpTransceiver t : receiving) observer.onTrack(t);
    for (MediaStream s : added) observer.onAddStream(s);
    sdp.onSetSuccess();
    negotiated();
  }); }
  private RtpTransceiver match(String mid) { for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t; return null; }
  private void signaling(SignalingState next) { state = next; observer.onSignalingChange(next); }
  /** Both descriptions are in place: ICE starts checking, then the partner is looked for. */
  private void negotiated() {
    if (state != SignalingState.STABLE || local == null || remote == null) return;
    if (!checking) { checking = true; observer.onIceConnectionChange(IceConnectionState.CHECKING); observer.onConnectionChange(PeerConnectionState.CONNECTING); }
    link();
  }
  public boolean addIceCandidate(IceCandidate candidate) {
    String k = remoteKey;
    if (closed || remote == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:") || !candidate.sdp.contains(" typ ")) return false;
    String[] f = candidate.sdp.split(" ");
    for (int i = 0; i + 1 < f.length; i++) if (f[i].equals("ufrag") && !k.startsWith(f[i + 1] + " ")) return false;
    remoteCandidates.add(candidate);
    post(this::link);
    return true;
  }

  /** Runs on this connection's signaling thread; the registry lock makes the pairing atomic for both sides. */
  private void link() {
    PeerConnection p;
    synchronized (REGISTRY) {
      p = REGISTRY.get(remoteKey);
      if (partner != null || closed || !checking || p == null || p == this || p.partner != null || !key.equals(p.remoteKey) || !p.checking) return;
      if (localCandidates.isEmpty() || p.localCandidates.isEmpty() || remoteCandidates.isEmpty() && p.remoteCandidates.isEmpty()) return;
      partner = p;
      p.partner = this;
    }
    PeerConnection me = this;
    p.post(() -> p.connected(me));
    connected(p);
  }
  private void connected(PeerConnection p) {
    if (closed || partner != p) return;
    selectedLocal = localCandidates.get(0);
    IceCandidate seen = p.localCandidates.get(0);
    // A partner whose candidate never arrived was learnt from its checks, as a peer-reflexive candidate.
    selectedRemote = remoteCandidates.isEmpty() ? new IceCandidate(seen.sdpMid, seen.sdpMLineIndex, seen.sdp.replace("typ host", "typ prflx")) : remoteCandidates.get(0);
    observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(selectedLocal, selectedRemote));
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    for (DataChannel c : channels) announce(c, p);
    factory.audio.start(this, this::sendAudio);
  }
  /** Opens a channel this side created (and no partner channel holds) on both ends, once both descriptions carry the data m-line. */
  private void announce(DataChannel c, PeerConnection p) {
    if (c.pc != this || c.peer != null || applicationMid == null || p.applicationMid == null) return;
    DataChannel other = new DataChannel(p, c.label());
    c.peer = other;
    other.peer = c;
    p.channels.add(other);
    p.post(() -> { if (!p.closed) { p.observer.onDataChannel(other); other.state(DataChannel.State.OPEN); } });
    c.state(DataChannel.State.OPEN);
  }
  private void sendAudio(byte[] pcm) {
    PeerConnection p = partner;
    if (p == null) return;
    long sent = System.nanoTime();
    for (RtpTransceiver t : transceivers) {
      MediaStreamTrack track = t.sender.track;
      RtpTransceiver r = track instanceof AudioTrack && t.sending() ? p.match(t.mid) : null;
      if (r == null) continue;
      r.receiver.count(sent);
      // A disabled (muted) track still sends, as silence.
      ((AudioTrack) r.receiver.track()).deliver(track.enabled ? pcm : new byte[pcm.length], JavaAudioDeviceModule.SAMPLE_RATE, JavaAudioDeviceModule.CHANNELS);
    }
  }
  void sendVideo(RtpSender sender, VideoFrame frame) {
    PeerConnection p = partner;
    if (p == null) return;
    for (RtpTransceiver t : transceivers) {
      RtpTransceiver r = t.sender == sender && t.sending() ? p.match(t.mid) : null;
      if (r == null) continue;
      r.receiver.count(frame.getTimestampNs());
      ((VideoTrack) r.receiver.track()).deliver(frame);
    }
  }

  /** Reports the selected pair with a round trip measured through both signaling threads, and each receiving m-line's counters. */
  public void getStats(RTCStatsCollectorCallback callback) {
    PeerConnection p = partner;
    long start = System.nanoTime();
    if (p == null || !p.post(() -> { if (!post(() -> callback.onStatsDelivered(report((System.nanoTime() - start) / 1e9)))) callback.onStatsDelivered(report(-1)); }))
      post(() -> callback.onStatsDelivered(report(-1)));
  }
  /**
   * Holds only transport, candidate-pair and inbound-rtp entries, with packetsLost always 0; a
   * real report also carries candidates, outbound-rtp, codecs and more.
   */
  private RTCStatsReport report(double roundTrip) {
    Map<String, RTCStats> stats = new HashMap<>();
    if (roundTrip >= 0 && selectedLocal != null) {
      String pair = "CP" + selectedLocal.sdp.split(" ")[0].substring(10) + "_" + selectedRemote.sdp.split(" ")[0].substring(10);
      stats.put("T01", new RTCStats("transport", "T01", Map.of("selectedCandidatePairId", pair)));
      stats.put(pair, new RTCStats("candidate-pair", pair, Map.of("currentRoundTripTime", roundTrip)));
    }
    for (RtpTransceiver t : transceivers) {
      RtpTransceiverDirection r = t.remoteDirection;
      if (r == null || !r.sends()) continue;
      synchronized (t.receiver) { stats.put("IT" + t.mid, new RTCStats("inbound-rtp", "IT" + t.mid, Map.of("packetsReceived", t.receiver.packets, "packetsLost", 0, "jitter", t.receiver.jitter))); }
    }
    return new RTCStatsReport(stats);
  }

  /** Closes on the signaling thread and waits, as the real call blocks; the partner then sees the connection drop. */
  public void close() {
    Runnable task = () -> {
      if (closed) return;
      closed = true;
      synchronized (REGISTRY) { REGISTRY.remove(key); }
      factory.audio.stop(this);
      for (DataChannel c : channels) c.closed(true);
      signaling(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
      PeerConnection p = partner;
      partner = null;
      if (p != null) p.post(p::left);
    };
    if (Thread.currentThread() == signaling) task.run();
    else try { worker.submit(task).get(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } catch (ExecutionException | RejectedExecutionException e) { /* already disposed */ }
  }
  private void left() {
    if (closed || partner == null) return;
    partner = null;
    factory.audio.stop(this);
    observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
  }
  public void dispose() {
    close();
    worker.shutdown();
    for (RtpTransceiver t : transceivers) { t.sender.setTrack(null, false); t.receiver.track().dispose(); }
  }
}
