// The phone console, written for this project: the app (CallApp, then MainActivity) under Robolectric against the server replacement, driven by one command a line on standard input.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import backend.Server;
import com.google.firebase.messaging.RemoteMessage;
import com.peltedor.call.CallMessagingService;
import com.peltedor.call.MainActivity;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Not a test (surefire skips it by name): `./phone` at the project root runs main, which runs the console once. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  static final String HELP = String.join("\n",
      "screen               the current screen (or its open dialog): views with #index, * = tappable, (off) = disabled",
      "tap <text|#n>        tap view n (or its tappable parent), or the first view whose text is (then contains) text",
      "type <#n|hint> <t>   put text t into field n or the field with that hint (a spinner: choose the item containing t)",
      "back                 the back key (closes an open dialog first)",
      "wait [sec]           let background work and the main thread run for sec seconds (default 2)",
      "open [url]           open the last page the app sent to the browser; a learnex:// redirect goes back to the app",
      "push <json>          deliver an FCM data message, e.g. push {\"type\":\"learning\",\"noticeId\":\"...\"}",
      "token <t>            deliver a new FCM token",
      "allow | deny         answer the system's permission dialog",
      "shot <file.png>      save a screenshot (with open dialogs)",
      "pick <text|hh:mm>    choose the item containing text in the open list dialog, or the time in the open time dialog",
      "notes [n]            list the posted notifications, or tap notification n",
      "ring lesson|friend [video] · answer · hangup · friend · observe [reason|stop] · party   the other side of a call",
      "teacher · book [turn|page|pdf|save ...] · photo <file>   the teacher screen, the shared book, a picked photo",
      "help | quit");
  static final class Screen { final ActivityController<? extends Activity> c; final Intent request; Screen(ActivityController<? extends Activity> c, Intent request) { this.c = c; this.request = request; } }
  final List<Screen> stack = new ArrayList<>();
  final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  Application app;
  Server server;
  String browser;
  String[] asked; Activity asker; int askCode, startId, toasts;

  public static void main(String[] args) {
    var result = new JUnitCore().run(Phone.class); // without JUnit's own report on stdout
    result.getFailures().forEach(f -> System.err.println(f.getTrace())); System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    String base = (server = new Server()).start();
    app = RuntimeEnvironment.getApplication();
    // The phone's microphone hears a soft voice-like tone and, like the speaker, runs in real time (16 kHz mono).
    org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
      int t;
      // n bytes are n/2 samples at 16 per millisecond, so the read waits n/32 ms; 3200 bytes wait
      // 100 ms. The tone is 180 Hz at amplitude 3000.
      @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) { pace(n / 32); for (int i = 0; i + 1 < n; i += 2) { short s = (short) (3000 * Math.sin(t++ * 2 * Math.PI * 180 / 16000)); b[off + i] = (byte) s; b[off + i + 1] = (byte) (s >> 8); } return n; }
      @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) { pace(n / 16); for (int i = 0; i < n; i++) b[off + i] = (short) (3000 * Math.sin(t++ * 2 * Math.PI * 180 / 16000)); return n; }
      @Override public int readInDirectBuffer(java.nio.ByteBuffer b, int n, boolean blocking) { byte[] x = new byte[n]; readInByteArray(x, 0, n, blocking); b.put(x, 0, Math.min(n, b.remaining())); return n; }
    });
    // Playback waits as long as the data would sound: 3200 bytes of 16 kHz mono 16-bit wait
    // 3200·1000/(2·16000·1) = 100 ms.
    org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> pace(data.length * 1000L / (2L * format.getSampleRate() * format.getChannelCount())));
    app.getSharedPreferences("call", Context.MODE_PRIVATE).edit().putString("server", base).commit();
    out("server " + base + " · type help for the commands");
    launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), -1);
    settle(500);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    boolean echo = System.console() == null;
    for (String line; (line = in.readLine()) != null; ) {
      if ((line = line.strip()).isEmpty() || line.startsWith("//")) continue;
      if (echo) out("> " + line);
      String[] w = line.split("\\s+", 2);
      try { if (!command(w[0], w.length > 1 ? w[1] : "")) break; }
      catch (Throwable t) { out("error: " + t); }
    }
    server.stop();
  }

  boolean command(String cmd, String arg) throws Exception {
    switch (cmd) {
      case "screen" -> screen();
      case "tap" -> { View v = tappable(find(arg, false));
        if (v == null) out("nothing tappable: " + arg); else if (!v.isEnabled()) out("disabled: " + describe(v)); else v.performClick(); }
      case "type" -> { String[] a = arg.split("\\s+", 2);
        for (View x : views()) if (!label(x).isEmpty() && arg.startsWith(label(x) + " ")) a = new String[] {label(x), arg.substring(label(x).length() + 1)};
        View v = find(a[0], true); String text = a.length > 1 ? a[1] : "";
        if (v instanceof AdapterView<?> s) { for (int i = 0; i < s.getCount(); i++) if (String.valueOf(s.getItemAtPosition(i)).contains(text)) { s.setSelection(i); break; } }
        else if (v instanceof EditText e) { e.requestFocus(); e.setText(text); } else out("no field: " + a[0]); }
      case "back" -> { Dialog d = dialog(); if (d != null) d.onBackPressed(); else if (top() != null) top().onBackPressed(); }
      case "wait" -> settle((long) (1000 * Double.parseDouble(arg.isEmpty() ? "2" : arg)));
      case "open" -> open(arg.isEmpty() ? browser : arg);
      case "push" -> { JSONObject j = new JSONObject(arg); Bundle b = new Bundle(); j.keySet().forEach(k -> b.putString(k, String.valueOf(j.opt(k))));
        fcm(s -> s.onMessageReceived(new RemoteMessage(b))); }
      case "token" -> fcm(s -> s.onNewToken(arg));
      case "allow", "deny" -> { if (asked == null) { out("no permission dialog"); break; }
        int[] r = new int[asked.length]; Arrays.fill(r, cmd.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (cmd.equals("allow")) shadowOf(app).grantPermissions(asked);
        // As Android does on an answer: the request is no longer pending, then the screen hears the result.
        String[] p = asked; asked = null; org.robolectric.util.ReflectionHelpers.setField(asker, "mHasCurrentPermissionsRequest", false); asker.onRequestPermissionsResult(askCode, p, r); }
      case "shot" -> shot(arg.isEmpty() ? "screen.png" : arg);
      // Acts of a call's other party, run by the server's stand-ins: ring lesson|friend [video], answer, hangup,
      // friend (the friend's phone waits), observe [reason|stop], party (what the other party saw).
      case "ring", "answer", "hangup", "friend", "observe", "party" -> CallHost.command(app, cmd, arg);
      // teacher (the teacher screen), book … (the shared book page's acts), photo <file> (the background dialog's own photo): TeacherHost.
      case "teacher", "book", "photo" -> TeacherHost.command(this, cmd, arg);
      case "pick" -> { if (dialog() instanceof android.app.TimePickerDialog t) { String[] hm = arg.split(":"); t.updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])); break; }
        android.widget.ListView l = dialog() instanceof android.app.AlertDialog a ? a.getListView() : null;
        for (int i = 0; l != null && i < l.getCount(); i++) if (String.valueOf(l.getItemAtPosition(i)).contains(arg)) { l.performItemClick(null, i, l.getItemIdAtPosition(i)); break; } }
      case "notes" -> { var all = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        if (!arg.isEmpty()) all.get(Integer.parseInt(arg)).contentIntent.send();
        else for (int i = 0; i < all.size(); i++) out("#" + i + " " + all.get(i).getChannelId() + " · " + all.get(i).extras.getCharSequence("android.title") + " · " + all.get(i).extras.getCharSequence("android.text")); }
      case "help" -> out(HELP);
      case "quit" -> { return false; }
      default -> out("unknown command: " + cmd + " (help lists the commands)");
    }
    settle(300);
    return true;
  }

  // ---- what is on screen
  Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get(); }
  List<Dialog> dialogs() { return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && owner(d.getContext()) == top()).toList(); }
  Dialog dialog() { List<Dialog> d = dialogs(); return d.isEmpty() ? null : d.get(d.size() - 1); }
  static Activity owner(Context c) { while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext(); return c instanceof Activity a ? a : null; }
  List<View> views() {
    List<View> out = new ArrayList<>();
    if (top() != null) collect((dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(), out);
    return out;
  }
  static void collect(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView t && (t.length() > 0 || t instanceof EditText || t.isClickable()) || v instanceof AdapterView
        || !(v instanceof ViewGroup) && (v.isClickable() || v.getContentDescription() != null)) out.add(v);
    if (v instanceof ViewGroup g && !(v instanceof AdapterView)) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
  }
  static String text(View v) { return v instanceof TextView t ? t.getText().toString() : v.getContentDescription() == null ? "" : v.getContentDescription().toString(); }
  /** A field's name: the hint of an EditText, the description of a spinner. */
  static String label(View x) { return x instanceof EditText e && e.getHint() != null ? e.getHint().toString() : x instanceof AdapterView && x.getContentDescription() != null ? x.getContentDescription().toString() : ""; }
  static View tappable(View v) { while (v != null && !v.isClickable() && !v.hasOnClickListeners()) v = v.getParent() instanceof View p ? p : null; return v; }
  static String describe(View v) {
    Class<?> k = v.getClass(); while (!k.getName().startsWith("android.")) k = k.getSuperclass();
    StringBuilder s = new StringBuilder(k.getSimpleName());
    if (v instanceof CompoundButton c) s.append(c.isChecked() ? " [x]" : " [ ]");
    if (v instanceof AdapterView<?> a) s.append(" = ").append(a.getSelectedItem());
    if (!text(v).isEmpty()) s.append(" \"").append(text(v).replace("\n", " / ")).append('"');
    if (v instanceof EditText e && e.getHint() != null) s.append(" (").append(e.getHint()).append(')');
    if (tappable(v) != null) s.append(" *");
    if (!v.isEnabled()) s.append(" (off)");
    return s.toString();
  }
  void screen() {
    Dialog d = dialog();
    out("== " + (top() == null ? "(no screen)" : top().getClass().getSimpleName()) + (d == null ? "" : " · dialog") + (asked == null ? "" : " · permission dialog " + String.join(", ", asked)));
    List<View> v = views();
    for (int i = 0; i < v.size(); i++) out("#" + i + " " + describe(v.get(i)));
  }
  /** A view by #index, else the first tappable view (or field) whose text (hint, description) equals, then contains, what. */
  View find(String what, boolean field) {
    List<View> v = views();
    if (what.matches("#\\d+")) { int i = Integer.parseInt(what.substring(1)); return i < v.size() ? v.get(i) : null; }
    v.removeIf(x -> field ? !(x instanceof EditText || x instanceof AdapterView) : tappable(x) == null);
    for (int exact = 1; exact >= 0; exact--) for (View x : v) {
      String t = field ? label(x) : text(x); if (exact == 1 ? t.equals(what) : t.contains(what)) return x;
    }
    return null;
  }

  // ---- the host's part: run the main thread, start what the app starts
  static void pace(long ms) { try { Thread.sleep(Math.max(1, ms)); } catch (InterruptedException ignored) {} }
  void settle(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    // The main looper runs only here, 50 ms of its clock per pass. Activities and services the app
    // started are taken up only between passes, not as soon as they are posted.
    do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); follow(); Thread.sleep(50); } while (System.currentTimeMillis() < end);
    // Only the newest toast's text is printed, however many were shown since the last settle.
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out("toast: " + ShadowToast.getTextOfLatestToast()); }
  }
  void follow() throws Exception {
    for (boolean again = true; again; ) {
      again = false;
      List<IntentForResult> started = new ArrayList<>();
      for (IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, r);
      shadowOf(app).clearNextStartedActivities();
      for (IntentForResult r : started) { launch(r.intent, r.requestCode); again = true; }
      List<Intent> starts = new ArrayList<>();
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) starts.add(0, i);
      for (Intent i : starts) {
        Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        out("→ service " + cls.getSimpleName() + (i.getAction() == null ? "" : " " + i.getAction()));
        // There is one instance per service class; each startCommand gets flags 0 and the next
        // start id.
        services.computeIfAbsent(cls, k -> Robolectric.buildService(cls, i).create()).withIntent(i).startCommand(0, ++startId);
      }
      for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopService(services.get(Class.forName(i.getComponent().getClassName())));
      for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) if (shadowOf(s.get()).isStoppedBySelf()) stopService(s);
      for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).c.get().isFinishing()) { pop(i); again = true; }
    }
  }
  void stopService(ServiceController<? extends Service> s) {
    if (s == null || services.remove(s.get().getClass()) == null) return;
    s.destroy(); out("× service " + s.get().getClass().getSimpleName());
  }
  void launch(Intent intent, int requestCode) throws Exception {
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
      asker = top(); askCode = requestCode; asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      out("→ permission dialog: " + String.join(", ", asked) + " (allow | deny)"); return;
    }
    ComponentName cn = intent.getComponent();
    if (cn == null) { ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0); if (r != null && r.activityInfo.packageName.equals(app.getPackageName())) cn = new ComponentName(app, r.activityInfo.name); }
    // Only this app's own activities run. An http VIEW intent is kept for open, and any other
    // outside intent is only printed, whereas Android would start the other app.
    if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
      Uri u = intent.getData();
      if (Intent.ACTION_VIEW.equals(intent.getAction()) && u != null && u.getScheme() != null && u.getScheme().startsWith("http")) { browser = u.toString(); out("→ browser " + browser + " (open reads it)"); }
      else out("→ outside the app: " + intent); return;
    }
    Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
    // Only the intent's flags decide this. Launch modes in the manifest and separate tasks are not
    // modelled, unlike on Android.
    int f = intent.getFlags(), at = -1;
    for (int i = 0; i < stack.size(); i++) if (stack.get(i).c.get().getClass() == cls) at = i;
    boolean cleared = false; // screens above were ended: the one now on top is stopped, not resumed
    if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) while (!stack.isEmpty()) { end(stack.size() - 1); cleared = true; }
    else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0) {
      while (stack.size() > at + 1) { end(stack.size() - 1); cleared = true; }
      // Without SINGLE_TOP, the target itself is also ended and built anew, as Android does for a
      // standard activity.
      if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) { end(at); cleared = true; }
    }
    Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (top != null && top.c.get().getClass() == cls && (f & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
      if (cleared) top.c.newIntent(intent).restart().resume(); else top.c.pause().newIntent(intent).resume();
      out("→ " + cls.getSimpleName() + " (new intent)"); return;
    }
    if (top != null && !cleared) top.c.pause();
    ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
    // An activity that finishes in onCreate is destroyed at once and never joins the stack, and
    // the screen beneath resumes again.
    if (c.get().isFinishing()) { c.destroy(); out("→ " + cls.getSimpleName() + " (finished at once)"); if (top != null) (cleared ? top.c.restart() : top.c).resume(); return; }
    c.start().postCreate(null).resume().visible().topActivityResumed(true);
    stack.add(new Screen(c, requestCode >= 0 ? intent : null)); out("→ " + cls.getSimpleName());
    if (top != null && !cleared) top.c.stop();
  }
  /** Ends screen i; only the top one runs (resumed), all beneath it are stopped. */
  Screen end(int i) {
    Screen s = stack.remove(i); s.c.get().finish();
    if (i == stack.size()) s.c.pause().stop();
    s.c.destroy(); return s;
  }
  /** A screen that finished: the one beneath gets its result and comes back. */
  void pop(int i) {
    boolean wasTop = i == stack.size() - 1;
    Screen s = end(i), back = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (wasTop && back != null) {
      if (s.request != null) shadowOf(back.c.get()).receiveResult(s.request, shadowOf(s.c.get()).getResultCode(), shadowOf(s.c.get()).getResultIntent());
      back.c.restart().resume().topActivityResumed(true);
    }
    out("← " + (back == null ? "(app closed)" : back.c.get().getClass().getSimpleName()) + " (" + s.c.get().getClass().getSimpleName() + " finished)");
  }

  // ---- the outside world: browser, FCM, screenshots
  void open(String url) throws Exception {
    if (url == null) { out("no page was sent to the browser"); return; }
    OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
    // At most 10 redirects are followed.
    for (int hop = 0; hop < 10; hop++) {
      try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
        String to = r.header("Location");
        if (!r.isRedirect() || to == null) { out("browser " + r.code() + ": " + r.body().string().replaceAll("(?s)<(script|style).*?</\\1>|<[^>]+>", " ").replaceAll("\\s+", " ").strip()); return; }
        if (Uri.parse(to).getScheme() != null && !Uri.parse(to).getScheme().startsWith("http")) {
          out("browser → " + to); // Android starts the app's activity whose intent filter takes this link
          app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(to)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return;
        }
        url = r.request().url().resolve(to).toString();
      }
    }
    out("browser: too many redirects");
  }
  void fcm(Consumer<CallMessagingService> act) {
    // Each message or token gets a freshly created service, destroyed right after it.
    ServiceController<CallMessagingService> s = Robolectric.buildService(CallMessagingService.class).create();
    out("→ CallMessagingService"); act.accept(s.get()); s.destroy();
  }
  void shot(String file) throws Exception {
    View d = top().getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b); d.draw(c);
    for (Dialog g : dialogs()) {
      View w = g.getWindow().getDecorView();
      // Each open dialog is drawn centred over a half-transparent black layer, whatever its
      // window's gravity or dim amount.
      c.drawColor(0x80000000); c.save(); c.translate((b.getWidth() - w.getWidth()) / 2f, (b.getHeight() - w.getHeight()) / 2f); w.draw(c); c.restore();
    }
    try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    out("saved " + file + " (" + b.getWidth() + "×" + b.getHeight() + ")");
  }
  static void out(String s) { System.out.println(s); }
}
