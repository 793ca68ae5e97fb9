// The phone console's call host, written for this project: what Android's telecom service does for the app's self-managed calls under Robolectric (it creates the connections the app asks for and shows its incoming-call UI), and the console commands for the acts of a call's other party (the server's stand-in teacher, friend and admin).
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import backend.CallsApi;
import backend.PeerStandIn;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowTelecomManager;

public final class CallHost {
  static final Set<Object> handled = Collections.newSetFromMap(new WeakHashMap<>());
  static boolean pumping;

  /** Allows each call the app added or placed since the last look, and shows the incoming-call UI of a ringing one. */
  public static void telecom(Context app) {
    ShadowTelecomManager t = shadowOf(app.getSystemService(TelecomManager.class));
    for (ShadowTelecomManager.IncomingCallRecord r : t.getAllIncomingCalls()) if (handled.add(r)) { Connection c = t.allowIncomingCall(r); if (c != null) c.onShowIncomingCallUi(); }
    for (ShadowTelecomManager.OutgoingCallRecord r : t.getAllOutgoingCalls()) if (handled.add(r)) t.allowOutgoingCall(r);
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
