/*
 * Publishes local audio and camera to a remote observer as a send-only WebRTC offer, relaying all
 * signaling as JSON through the send consumer with each message tagged by the request id. The
 * constructor builds the peer with two send-only transceivers, creates an offer and emits it once
 * the local description is set; message() then applies the answer and incoming ICE candidates.
 * camera() swaps the video track in place, and close() detaches the tracks and disposes the peer,
 * after which emit and message do nothing. SDP errors, bad messages, lost connections and inbound
 * tracks are all reported as observerFailure.
 */
package com.peltedor.call;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

final class ObserverSender implements PeerConnection.Observer {
  private final String request;
  private final Consumer<JSONObject> send;
  private PeerConnection peer;
  private RtpSender video;
  /**
   * Holds at most 100 candidates that arrived before the answer; emptied once the answer is
   * applied or on close.
   */
  private final List<IceCandidate> pending = new ArrayList<>();
  /**
   * Set once by close() and checked by emit, message, camera and the offer callback so nothing is
   * signaled after shutdown.
   */
  private boolean closed = false;

  ObserverSender(PeerConnectionFactory factory, List<PeerConnection.IceServer> ice, AudioTrack audio, VideoTrack camera, String request, Consumer<JSONObject> send) {
    this.request = request;
    this.send = send;
    var config = new PeerConnection.RTCConfiguration(ice);
    config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    peer = factory.createPeerConnection(config, this);
    // createPeerConnection returns null on failure; throwing keeps a half-built sender from being
    // returned.
    if (peer == null) throw new IllegalStateException("Observer peer unavailable");
    peer.addTransceiver(audio, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
    // The video sender is kept so camera() can replace its track later without renegotiating;
    // passing false to setTrack leaves track ownership with the caller.
    video = peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)).getSender();
    video.setTrack(camera, false);
    // The camera track may be null, so the first observerMedia message tells the observer whether
    // video is present.
    emit("observerMedia", "camera", camera != null);
    peer.createOffer(new Sdp() {
      @Override public void onCreateSuccess(SessionDescription offer) {
        // The offer can resolve after close(), so the description is not set in that case.
        if (closed) return;
        peer.setLocalDescription(new Sdp() {
          @Override public void onSetSuccess() {
            // The offer is sent only after setLocalDescription succeeds, so the observer answers a
            // description this peer has already applied.
            emit("observerOffer", "sdp", offer.description);
          }
        }, offer);
      }
    }, new MediaConstraints());
  }

  /**
   * Fields are alternating key/value pairs: emit("observerMedia", "camera", true) sends
   * {"type":"observerMedia","requestId":request,"camera":true}; JSON or send errors are swallowed.
   */
  void emit(String type, Object... fields) {
    if (closed) return;
    try {
      var m = new JSONObject().put("type", type).put("requestId", request);
      for (var i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
      send.accept(m);
    } catch (Exception ignored) {}
  }

  void message(JSONObject m) {
    // Messages carrying another requestId are dropped unhandled.
    if (closed || !request.equals(m.optString("requestId"))) return;
    try {
      // Once the answer is applied, buffered candidates are added in arrival order and the buffer
      // is emptied.
      if (m.optString("type").equals("observerAnswer")) peer.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() {
        for (var c : pending) peer.addIceCandidate(c);
        pending.clear();
      }}, new SessionDescription(SessionDescription.Type.ANSWER, m.getString("sdp")));
      else if (m.optString("type").equals("observerIce")) {
        var j = m.getJSONObject("candidate");
        // A missing sdpMLineIndex reads as 0 and missing sdpMid or candidate as empty strings; a
        // missing candidate object throws and becomes observerFailure.
        var c = new IceCandidate(j.optString("sdpMid"), j.optInt("sdpMLineIndex"), j.optString("candidate"));
        // Candidates arriving before the answer are buffered until the remote description is set
        if (peer.getRemoteDescription() != null) peer.addIceCandidate(c); else if (pending.size() < 100) pending.add(c);
      }
    } catch (Exception e) { emit("observerFailure"); }
  }

  /**
   * Replacing the sender's track avoids a new offer; a null track stops sending video and reports
   * camera false.
   */
  void camera(VideoTrack track) {
    if (closed || video == null) return;
    video.setTrack(track, false);
    emit("observerMedia", "camera", track != null);
  }

  /**
   * Idempotent; every sender's track is detached before close and dispose so that disposing the
   * peer does not dispose the tracks passed in.
   */
  void close() {
    if (closed) return;
    closed = true;
    pending.clear();
    if (peer != null) {
      for (var s : peer.getSenders()) s.setTrack(null, false);
      peer.close();
      peer.dispose();
      peer = null;
    }
  }

  /**
   * Candidates use the same field names message() reads on the other side.
   */
  public void onIceCandidate(IceCandidate c) {
    try { emit("observerIce", "candidate", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)); } catch (Exception ignored) {}
  }
  public void onConnectionChange(PeerConnection.PeerConnectionState state) {
    // Only FAILED and DISCONNECTED count as failure; every other state is ignored.
    if (state == PeerConnection.PeerConnectionState.FAILED || state == PeerConnection.PeerConnectionState.DISCONNECTED) emit("observerFailure");
  }
  /**
   * Both transceivers are send-only, so any inbound track is disabled and treated as a failure.
   */
  public void onTrack(RtpTransceiver t) { t.getReceiver().track().setEnabled(false); emit("observerFailure"); }
  public void onAddStream(MediaStream stream) {}
  public void onDataChannel(DataChannel dataChannel) { dataChannel.close(); }
  public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
  public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
  public void onIceConnectionReceivingChange(boolean receiving) {}
  public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
  public void onRemoveStream(MediaStream stream) {}
  public void onRenegotiationNeeded() {}
  public void onSignalingChange(PeerConnection.SignalingState state) {}
  /**
   * Base SDP observer whose create and set failures emit observerFailure; subclasses override only
   * the success callback they wait for.
   */
  class Sdp implements SdpObserver {
    public void onCreateSuccess(SessionDescription description) {}
    public void onSetSuccess() {}
    public void onCreateFailure(String error) { emit("observerFailure"); }
    public void onSetFailure(String error) { emit("observerFailure"); }
  }
}
