package com.peltedor.call;

import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import backend.PeerStandIn;
import backend.TeacherApi;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import phone.HostMedia;

/** The shared textbook of a lesson call: kept in step with the teacher over "learnex-book-v1", its PDF and notes image (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Extractor.class})
public class SharedBookTest {
  // The call setup is borrowed from CallsTest; start and stop hand over to it.
  final CallsTest call = new CallsTest();
  @Before public void start() throws Exception { call.start(); }
  @After public void stop() { call.stop(); }

  @Test public void bookOpensInTheLessonFollowsTheTeacherAndSavesNotesAfterIt() throws Exception {
    call.home();
    PeerStandIn teacher = call.ring("lesson", "voice");
    call.answer();
    SharedBookSession session = CallApp.app.book;
    // The book is opened only after the versions agree and the teacher has received a book
    // message.
    call.until(() -> session.agreed && teacher.bookMessages > 0);
    tap(call.home.getWindow().getDecorView(), "교재 함께 보기");
    // The tap only starts an activity, so the book screen is built from that started intent.
    SharedBookActivity book = Robolectric.buildActivity(SharedBookActivity.class, shadowOf(call.app).getNextStartedActivity()).setup().get();
    // The session points at the book screen once the screen has attached to it.
    call.until(() -> session.host == book);
    WebView web = session.web;
    assertTrue(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("강사와 같은 교재를 보고 있어요."));
    // The teacher turns the page; the page follows. The page turns (its script calls Book.send); the teacher gets it.
    assertTrue(TeacherApi.turnPage(teacher, 3, "unit-1.pdf"));
    // A page turn from the teacher reaches the page as a receive(...) call carrying the message
    // JSON unchanged.
    call.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).equals("receive({\"type\":\"page\",\"page\":3,\"doc\":\"unit-1.pdf\"})"));
    session.send("{\"type\":\"page\",\"page\":4,\"doc\":\"unit-1.pdf\"}");
    // The teacher logs each book message with the sender's name and a "book: " prefix.
    call.until(() -> teacher.events.contains("Emma Clark: book: {\"type\":\"page\",\"page\":4,\"doc\":\"unit-1.pdf\"}"));
    // The page's PDF input opens the document picker; the picked file goes back to the page.
    Uri[][] picked = {null};
    // True means the chooser request was taken; the callback records what the page is given.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
    IntentForResult pdf = shadowOf(book).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pdf.intent.getAction());
    assertEquals("application/pdf", pdf.intent.getType());
    Uri unit = Uri.parse("content://documents/unit-1.pdf");
    shadowOf(book).receiveResult(pdf.intent, Activity.RESULT_OK, new Intent().setData(unit));
    assertArrayEquals(new Uri[] {unit}, picked[0]);
    // The lesson ends; the book stays and its notes image is saved where the user picks.
    CallApp.app.service.finish("통화 종료", true);
    call.until(() -> CallApp.app.callId == null && !call.service.get().isSaving());
    call.until(() -> BackendReplacementTest.find(book.getWindow().getDecorView(), android.widget.TextView.class, "수업 종료 · 필요한 교재 이미지를 저장하세요.") != null);
    assertTrue(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("수업이 끝났어요."));
    assertFalse(book.isFinishing());
    // Only the first four bytes resemble a PNG header. The test checks that the bytes are written
    // unchanged.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    // The image comes in as Base64 without line breaks, the form in which a page sends it.
    session.saveImage(Base64.encodeToString(png, Base64.NO_WRAP));
    // The save request starts only once the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult save = shadowOf(book).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("learnex-lesson-notes.png", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri notes = Uri.parse("content://documents/notes.png"); ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Bytes written to this content URI are collected in "written".
    shadowOf(call.app.getContentResolver()).registerOutputStream(notes, written);
    shadowOf(book).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(notes));
    // The write is not done on the test thread, so the test waits for all of the bytes.
    call.until(() -> written.size() == png.length);
    assertArrayEquals(png, written.toByteArray());
  }

  /** A page turn made before the channel is open and the versions agree is not sent; once they agree, turns pass. */
  @Test public void aPageTurnBeforeTheChannelOpensIsNotSent() throws Exception {
    SharedBookSession session = new SharedBookSession(call.app, false);
    // Two peer connections from one factory form a local pair.
    PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    List<String> teacherGot = new CopyOnWriteArrayList<>(); DataChannel[] received = {null};
    // Side b plays the app: the channel it receives is attached to the session.
    Side a = new Side(), b = new Side() { @Override public void onDataChannel(DataChannel d) { received[0] = d; session.attach(d); } };
    // There are no ICE servers; the candidates are exchanged by hand below.
    a.pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), a);
    b.pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), b);
    DataChannel teacher = a.pc.createDataChannel("learnex-book-v1", new DataChannel.Init());
    teacher.registerObserver(new DataChannel.Observer() {
      public void onBufferedAmountChange(long previous) {}
      public void onStateChange() {}
      public void onMessage(DataChannel.Buffer m) { byte[] x = new byte[m.data.remaining()]; m.data.get(x); teacherGot.add(new String(x, StandardCharsets.UTF_8)); }
    });
    // No channel exists yet, so this turn must not arrive. The first message the teacher gets is
    // the hello.
    session.send("{\"type\":\"page\",\"page\":2}");
    // Offer and answer are chained through success callbacks. A failure is ignored and would only
    // show up as a timeout in until.
    a.pc.createOffer(new Sdp() { @Override public void onCreateSuccess(SessionDescription offer) { a.pc.setLocalDescription(new Sdp(), offer);
      b.pc.setRemoteDescription(new Sdp() { @Override public void onSetSuccess() { b.pc.createAnswer(new Sdp() { @Override public void onCreateSuccess(SessionDescription answer) {
        b.pc.setLocalDescription(new Sdp(), answer); a.pc.setRemoteDescription(new Sdp(), answer); } }, new MediaConstraints()); } }, offer); } }, new MediaConstraints());
    call.until(() -> a.pc.getRemoteDescription() != null && b.pc.getRemoteDescription() != null);
    // Candidates are handed over only once both descriptions are set.
    for (IceCandidate c : a.mine) b.pc.addIceCandidate(c);
    for (IceCandidate c : b.mine) a.pc.addIceCandidate(c);
    // Exactly one message is expected: the app's hello.
    call.until(() -> received[0] != null && teacherGot.size() == 1);
    // The app said hello; before the teacher's hello it sends no page turn.
    assertEquals("{\"type\":\"hello\",\"version\":1}", teacherGot.get(0));
    // This turn is sent after the app's hello but before the teacher's, so it is not sent.
    session.send("{\"type\":\"page\",\"page\":3}");
    // false marks a text message, not binary.
    teacher.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"type\":\"hello\",\"version\":1}".getBytes(StandardCharsets.UTF_8)), false));
    call.until(() -> session.agreed);
    session.send("{\"type\":\"page\",\"page\":5}");
    call.until(() -> teacherGot.size() == 2);
    // The second message is page 5, so the earlier turns for pages 2 and 3 were dropped, not
    // queued.
    assertEquals("{\"type\":\"page\",\"page\":5}", teacherGot.get(1));
    session.destroy(); a.pc.dispose(); b.pc.dispose(); factory.dispose();
  }

  // Accepts every callback and ignores failures.
  static class Sdp implements SdpObserver {
    public void onCreateSuccess(SessionDescription d) {} public void onSetSuccess() {} public void onCreateFailure(String e) {} public void onSetFailure(String e) {}
  }
  /** One end of a local pair; its candidates are handed to the other end once both descriptions are set. */
  static class Side implements PeerConnection.Observer {
    PeerConnection pc; final List<IceCandidate> mine = new CopyOnWriteArrayList<>();
    /**
     * Candidates are kept rather than forwarded, so they can be handed over once both descriptions
     * are set.
     */
    public void onIceCandidate(IceCandidate c) { mine.add(c); }
    public void onDataChannel(DataChannel d) {}
    public void onSignalingChange(PeerConnection.SignalingState s) {} public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
    public void onIceConnectionReceivingChange(boolean r) {} public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    public void onIceCandidatesRemoved(IceCandidate[] c) {} public void onAddStream(MediaStream s) {} public void onRemoveStream(MediaStream s) {}
    public void onRenegotiationNeeded() {} public void onTrack(RtpTransceiver t) {}
  }
}
