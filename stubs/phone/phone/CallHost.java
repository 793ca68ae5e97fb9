// The phone console's call host, written for this project: what Android's telecom service does for the app's self-managed calls under Robolectric (it creates the connections the app asks for, lists each one's earpiece and speaker and carries out the app's endpoint changes, and shows its incoming-call UI), and the console commands for the acts of a call's other party (the server's stand-in teacher, friend and admin).
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.os.ParcelUuid;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import backend.CallsApi;
import backend.PeerStandIn;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnection;
import org.robolectric.shadows.ShadowTelecomManager;

public final class CallHost {
  static final Set<Object> handled = Collections.newSetFromMap(new WeakHashMap<>());
  static boolean pumping;

  /** Allows each call the app added or placed since the last look, and shows the incoming-call UI of a ringing one. */
  public static void telecom(Context app) {
    ShadowTelecomManager t = shadowOf(app.getSystemService(TelecomManager.class));
    for (ShadowTelecomManager.IncomingCallRecord r : t.getAllIncomingCalls()) if (handled.add(r)) { Connection c = t.allowIncomingCall(r); if (c != null) { endpoints(c); c.onShowIncomingCallUi(); } }
    for (ShadowTelecomManager.OutgoingCallRecord r : t.getAllOutgoingCalls()) if (handled.add(r)) { Connection c = t.allowOutgoingCall(r); if (c != null) endpoints(c); }
  }

  /** Lists a new connection's earpiece (current, as a phone starts a call) and speaker. */
  public static void endpoints(Connection c) {
    CallEndpoint earpiece = new CallEndpoint("수화기", CallEndpoint.TYPE_EARPIECE, new ParcelUuid(UUID.randomUUID()));
    c.onCallEndpointChanged(earpiece);
    c.onAvailableCallEndpointsChanged(List.of(earpiece, new CallEndpoint("스피커", CallEndpoint.TYPE_SPEAKER, new ParcelUuid(UUID.randomUUID()))));
  }

  /** Telecom's part of an endpoint change the app asks for (a shadow the console registers in phone/robolectric.properties and the call tests in @Config): the endpoint becomes current, then the app's receiver hears success. */
  @Implements(Connection.class)
  public static class Endpoints extends ShadowConnection {
    @RealObject Connection real;

    /**
     * This always succeeds; Android's telecom can report a CallEndpointException to the receiver
     * instead.
     */
    @Implementation protected void requestCallEndpointChange(CallEndpoint endpoint, Executor executor, OutcomeReceiver<Void, CallEndpointException> receiver) {
      executor.execute(() -> { real.onCallEndpointChanged(endpoint); receiver.onResult(null); });
    }
  }

  /** Console: ring lesson|friend [video] · answer · hangup · friend · observe [reason|stop] · party. */
  static void command(Application app, String cmd, String arg) throws Exception {
    if (!pumping) { pumping = true; HostMedia.player(); Handler main = new Handler(Looper.getMainLooper()); main.post(new Runnable() { public void run() { telecom(app); main.postDelayed(this, 100); } }); }
    String account = app.getSharedPreferences("call", Context.MODE_PRIVATE).getString("accountId", "");
    CallsApi calls = CallsApi.at(app.getSharedPreferences("call", Context.MODE_PRIVATE).getString("server", ""));
    String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
    switch (cmd) {
      case "ring" -> { PeerStandIn p = calls.ringStudent(account, a.length > 0 ? a[0] : "lesson", a.length > 1 ? a[1] : "voice"); Phone.out("party " + p.name + " (" + p.role + ") dials"); }
      case "answer" -> calls.answer();
      case "hangup" -> calls.hangup();
      case "friend" -> { PeerStandIn p = calls.friendOnline(account); Phone.out("party " + p.name + "'s phone waits for calls"); }
      case "observe" -> { if (arg.equals("stop")) calls.stopObserving(account); else Phone.out("observer request " + calls.observe(account, "운영 관리자", arg.isEmpty() ? "수업 품질 점검" : arg)); }
      default -> {}
    }
    Thread.sleep(300);
    PeerStandIn p = calls.party;
    if (p != null) for (String e; (e = p.events.poll()) != null; ) Phone.out("party " + e);
    Phone.out("server: " + calls.describe(account));
  }
}
