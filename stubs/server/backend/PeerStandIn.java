// Part of the replacement of the app's backend, written for this project: stands in for the other party of a call that cannot be had here, the teacher's browser (lesson calls) or a friend's phone (friend calls), and for the admin's observer view; built on the org.webrtc stand-in.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A /signal client with its own device token, as the teacher's page or the friend's app is: it dials (teacherCall,
 * friendCall), rings on incoming, answers, hangs up, and runs one PeerConnection per call. The caller's offer carries
 * its audio, a send-and-receive video line and, for lessons, the "learnex-book-v1" data channel (it says hello on it);
 * with mode video its camera sends frames and media{camera:true}. What it sees goes to events, one line each.
 */
public final class PeerStandIn implements PeerConnection.Observer {
  public final String accountId, name, role;
  public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  /** waiting, dialing, ringing (its dial rings the student), incoming (the student's dial rings it), connecting, connected, ended. */
  public volatile String state = "waiting", callId;
  public volatile int audioChunks, videoFrames, bookMessages;
  final OkHttpClient http = new OkHttpClient();
  final CountDownLatch hello = new CountDownLatch(1);
  volatile WebSocket socket; volatile JSONArray ice = new JSONArray(); volatile boolean video, closed;
  boolean lesson;
  PeerConnectionFactory factory; PeerConnection peer; VideoSource source; VideoTrack camera; CameraVideoCapturer capturer; DataChannel book;
  final List<IceCandidate> pending = new ArrayList<>();

  PeerStandIn(String accountId, String name, String role) { this.accountId = accountId; this.name = name; this.role = role; }

  /** Opens /signal with the device's call token and waits (5 s at most) for hello; a friend's phone then waits for calls. */
  static PeerStandIn connect(String base, String token, String accountId, String name, String role) throws Exception {
    PeerStandIn p = new PeerStandIn(accountId, name, role);
    p.socket = p.http.newWebSocket(new Request.Builder().url(base.replaceFirst("^http", "ws") + "/signal").build(), new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response r) { ws.send(Server.json("token", token).toString()); }
      @Override public void onMessage(WebSocket ws, String text) { try { p.receive(new JSONObject(text)); } catch (Exception e) { p.event("message failed: " + e); } }
      @Override public void onFailure(WebSocket ws, Throwable t, Response r) { p.gone(); }
      @Override public void onClosed(WebSocket ws, int code, String reason) { p.gone(); }
    });
    if (!p.hello.await(5, TimeUnit.SECONDS)) { p.close(); throw new IllegalStateException(name + ": no hello from /signal"); }
    if (role.equals("friend")) p.send(Server.json("type", "availability", "available", true));
    return p;
  }
  boolean open() { return !closed && hello.getCount() == 0; }
  void gone() { if (!closed) event("signal connection closed"); closed = true; stopMedia(); }
  void event(String line) { events.add(name + ": " + line); }
  void send(JSONObject m) { WebSocket ws = socket; if (ws != null) ws.send(m.toString()); }
  void signal(String type, Object... kv) {
    Object[] all = java.util.Arrays.copyOf(kv, kv.length + 4); all[kv.length] = "type"; all[kv.length + 1] = type; all[kv.length + 2] = "callId"; all[kv.length + 3] = callId;
    send(Server.json(all));
  }

  synchronized void dial(String type, JSONObject request) {
    if (!state.equals("waiting") && !state.equals("ended")) throw new IllegalStateException(name + " is " + state);
    lesson = type.equals("teacherCall"); video = "video".equals(request.optString("mode")); callId = null; state = "dialing";
    send(Server.json("type", type, "request", request));
  }
  /** Answers the call ringing on this party. */
  public synchronized void answer() {
    if (!state.equals("incoming")) throw new IllegalStateException(name + " has no ringing call (" + state + ")");
    state = "connecting"; signal("accept"); event("answered");
  }
  /** Declines a ringing call, cancels its own dial or ends the call. */
  public synchronized void hangup() {
    switch (state) {
      case "incoming" -> signal("reject");
      case "dialing", "ringing", "connecting", "connected" -> { if (callId == null) send(Server.json("type", "friendCancel")); else signal("end"); }
      default -> throw new IllegalStateException(name + " has no call (" + state + ")");
    }
    event(state.equals("incoming") ? "declined" : "hung up"); state = "ended"; stopMedia();
  }
  public void close() { closed = true; stopMedia(); WebSocket ws = socket; if (ws != null) ws.close(1000, "stand-in closed"); http.dispatcher().executorService().shutdown(); }

  synchronized void receive(JSONObject m) throws Exception {
    String t = m.optString("type");
    if (t.equals("hello")) { ice = m.optJSONArray("iceServers") == null ? new JSONArray() : m.optJSONArray("iceServers"); hello.countDown(); return; }
    if (t.equals("error")) { event("error: " + m.optString("message")); if (state.equals("dialing")) state = "ended"; return; }
    if (t.equals("ringing") && state.equals("dialing")) { callId = m.optString("callId"); state = "ringing"; event("ringing the student (" + callId + ")"); return; }
    if (t.equals("incoming")) {
      if (!state.equals("waiting") && !state.equals("ended")) { send(Server.json("type", "reject", "callId", m.optString("callId"))); return; }
      callId = m.optString("callId"); video = "video".equals(m.optString("mode")); lesson = false; state = "incoming";
      event("incoming " + m.optString("mode") + " call from " + m.optString("from") + " · answer or hangup"); return;
    }
    if (!m.optString("callId").equals(callId)) return;
    switch (t) {
      case "accepted" -> { state = "connecting"; event("the student answered"); media(); offer(); }
      case "offer" -> { media(); answer(m.optString("sdp")); }
      case "answer" -> { if (peer != null) peer.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() { drain(); } }, new SessionDescription(SessionDescription.Type.ANSWER, m.optString("sdp"))); }
      case "ice" -> { JSONObject c = m.optJSONObject("candidate"); IceCandidate ic = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
        synchronized (pending) { if (peer == null || peer.getRemoteDescription() == null) pending.add(ic); else peer.addIceCandidate(ic); } }
      case "media" -> event("student camera " + (m.optBoolean("camera") ? "on" : "off"));
      case "ended" -> { event("ended: " + m.optString("reason")); state = "ended"; stopMedia(); }
      default -> {}
    }
  }

  // ---- media
  void media() {
    if (peer != null) return;
    factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers(ice)), this);
    AudioTrack audio = factory.createAudioTrack(role + "-audio", factory.createAudioSource(new MediaConstraints()));
    peer.addTrack(audio, List.of(role));
    if (!video) return;
    source = factory.createVideoSource(false); camera = factory.createVideoTrack(role + "-camera", source);
    capturer = new Camera2Enumerator(null).createCapturer("0", null); capturer.initialize(null, null, source.getCapturerObserver()); capturer.startCapture(640, 480, 15);
  }
  /** The callbacks use the connection they were made for: a hang-up may have dropped peer meanwhile. */
  void offer() {
    PeerConnection peer = this.peer;
    if (lesson) { book = peer.createDataChannel("learnex-book-v1", new DataChannel.Init()); watch(book); }
    RtpTransceiver v = peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
    if (camera != null) v.getSender().setTrack(camera, false);
    peer.createOffer(local(peer, "offer"), new MediaConstraints());
  }
  void answer(String sdp) {
    PeerConnection peer = this.peer;
    peer.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() {
      for (RtpTransceiver t : peer.getTransceivers()) if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) { t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV); if (camera != null) t.getSender().setTrack(camera, false); }
      drain();
      peer.createAnswer(local(peer, "answer"), new MediaConstraints());
    } }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
  }
  /** Takes a created description as the connection's own, then signals it as type (offer or answer). */
  Sdp local(PeerConnection peer, String type) { return new Sdp() { @Override public void onCreateSuccess(SessionDescription d) {
    peer.setLocalDescription(new Sdp() { @Override public void onSetSuccess() { signal(type, "sdp", d.description); } }, d); } }; }
  /** Not under this object's lock: stopMedia waits for the signaling thread that runs this. */
  void drain() { synchronized (pending) { PeerConnection p = peer; if (p != null) for (IceCandidate c : pending) p.addIceCandidate(c); pending.clear(); } }
  void watch(DataChannel d) {
    d.registerObserver(new DataChannel.Observer() {
      @Override public void onBufferedAmountChange(long previous) {}
      @Override public void onStateChange() { if (d.state() == DataChannel.State.OPEN) { d.send(new DataChannel.Buffer(ByteBuffer.wrap(Server.json("type", "hello", "version", 1).toString().getBytes(StandardCharsets.UTF_8)), false)); event("book channel " + d.label() + " open"); } }
      @Override public void onMessage(DataChannel.Buffer b) { byte[] bytes = new byte[b.data.remaining()]; b.data.get(bytes); bookMessages++; event("book: " + new String(bytes, StandardCharsets.UTF_8)); }
    });
  }
  synchronized void stopMedia() {
    if (capturer != null) { capturer.dispose(); capturer = null; }
    if (peer != null) { PeerConnection p = peer; peer = null; p.dispose(); }
    if (camera != null) { camera.dispose(); camera = null; }
    if (source != null) { source.dispose(); source = null; }
    if (factory != null) { factory.dispose(); factory = null; }
    synchronized (pending) { pending.clear(); } book = null;
  }
  static List<PeerConnection.IceServer> servers(JSONArray ice) {
    List<PeerConnection.IceServer> list = new ArrayList<>();
    for (int i = 0; i < ice.length(); i++) { JSONObject s = ice.optJSONObject(i); Object u = s.opt("urls"); List<String> urls = new ArrayList<>();
      if (u instanceof JSONArray a) for (int j = 0; j < a.length(); j++) urls.add(a.optString(j)); else urls.add(String.valueOf(u));
      list.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer()); }
    return list;
  }

  @Override public void onIceCandidate(IceCandidate c) { signal("ice", "candidate", Server.json("candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex)); }
  @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
    if (s == PeerConnection.PeerConnectionState.CONNECTED) { state = "connected"; signal("connected"); event("connected" + (video ? " · camera on" : "")); if (video) signal("media", "camera", true); }
    else if (s == PeerConnection.PeerConnectionState.DISCONNECTED || s == PeerConnection.PeerConnectionState.FAILED) event("media " + s.name().toLowerCase());
  }
  @Override public void onTrack(RtpTransceiver t) {
    if (t.getReceiver().track() instanceof AudioTrack a) a.addSink((data, bits, rate, channels, frames, at) -> audioChunks++);
    else if (t.getReceiver().track() instanceof VideoTrack v) v.addSink(frame -> videoFrames++);
  }
  @Override public void onDataChannel(DataChannel d) { watch(d); }
  @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
  @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
  @Override public void onIceConnectionReceivingChange(boolean r) {}
  @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
  @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
  @Override public void onAddStream(MediaStream s) {}
  @Override public void onRemoveStream(MediaStream s) {}
  @Override public void onRenegotiationNeeded() {}

  /** Create and set failures end the party's side of the call. */
  class Sdp implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription d) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String e) { event("offer/answer failed: " + e); }
    @Override public void onSetFailure(String e) { event("description refused: " + e); }
  }

  /**
   * The admin's observer view: answers the student's send-only observer offer receive-only, trickles its candidates and
   * reports observerState active once connected.
   */
  static final class Viewer implements PeerConnection.Observer {
    interface Out { void send(String type, String field, Object value) throws Exception; }
    final Out out; final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory(); final PeerConnection peer;
    final List<IceCandidate> pending = new ArrayList<>();
    Viewer(JSONArray ice, Out out) { this.out = out; peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers(ice)), this); }
    void offer(String sdp) {
      peer.setRemoteDescription(new Quiet() { @Override public void onSetSuccess() {
        synchronized (Viewer.this) { for (IceCandidate c : pending) peer.addIceCandidate(c); pending.clear(); }
        peer.createAnswer(new Quiet() { @Override public void onCreateSuccess(SessionDescription d) {
          peer.setLocalDescription(new Quiet() { @Override public void onSetSuccess() { emit("observerAnswer", "sdp", d.description); } }, d); } }, new MediaConstraints());
      } }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }
    synchronized void candidate(JSONObject c) {
      IceCandidate ic = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
      if (peer.getRemoteDescription() == null) pending.add(ic); else peer.addIceCandidate(ic);
    }
    void emit(String type, String field, Object value) { try { out.send(type, field, value); } catch (Exception ignored) {} }
    void close() { peer.dispose(); factory.dispose(); }
    @Override public void onIceCandidate(IceCandidate c) { emit("observerIce", "candidate", Server.json("candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex)); }
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { if (s == PeerConnection.PeerConnectionState.CONNECTED) emit("observerState", "status", "active"); }
    @Override public void onDataChannel(DataChannel d) { d.close(); }
    @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
    @Override public void onIceConnectionReceivingChange(boolean r) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
    @Override public void onAddStream(MediaStream s) {}
    @Override public void onRemoveStream(MediaStream s) {}
    @Override public void onRenegotiationNeeded() {}
    static class Quiet implements SdpObserver {
      @Override public void onCreateSuccess(SessionDescription d) {}
      @Override public void onSetSuccess() {}
      @Override public void onCreateFailure(String e) {}
      @Override public void onSetFailure(String e) {}
    }
  }
}
