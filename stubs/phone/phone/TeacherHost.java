// The phone console's teacher, book and background commands, written for this project: opens the teacher screen, plays the shared book page's script (a WebView under Robolectric runs none) and the system's document pickers the book and the background dialog open.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import backend.CallsApi;
import backend.TeacherApi;
import com.peltedor.call.TeacherActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

public final class TeacherHost {
  /**
   * teacher: open the teacher screen (its launcher entry).
   * book: what the book page was last handed · book turn N [doc]: the page sends a page turn · book page N [doc]: the
   * other party turns the page · book pdf <file> | book save <file>: the page's PDF input or notes button, answered by the
   * picker with that file · photo <file>: the background dialog's "내 사진 올리기", answered with that image file.
   */
  static void command(Phone phone, String cmd, String arg) throws Exception {
    String[] a = arg.isEmpty() ? new String[] {""} : arg.split("\\s+", 3);
    if (cmd.equals("teacher")) { phone.launch(new Intent(phone.app, TeacherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), -1); return; }
    if (cmd.equals("photo")) { View b = phone.find("내 사진 올리기", false); if (b == null) { Phone.out("no 내 사진 올리기 on screen"); return; } b.performClick(); pick(phone, arg); return; }
    WebView web = null; for (View v : all(phone.top().getWindow().getDecorView())) if (v instanceof WebView w) web = w;
    if (a[0].equals("page")) {
      CallsApi calls = CallsApi.at(phone.app.getSharedPreferences("call", 0).getString("server", ""));
      Phone.out(TeacherApi.turnPage(calls.party, Integer.parseInt(a[1]), a.length > 2 ? a[2] : "") ? "party turns the book to page " + a[1] : "party has no open book channel");
      return;
    }
    if (web == null) { Phone.out("no book page on screen"); return; }
    ShadowWebView page = shadowOf(web); Object book = page.getJavascriptInterface("Book");
    switch (a[0]) {
      // The page's script would call Book.send itself; here the page-turn JSON is passed to it
      // directly.
      case "turn" -> script(book, "send").invoke(book, new org.json.JSONObject().put("type", "page").put("page", Integer.parseInt(a[1])).put("doc", a.length > 2 ? a[2] : "").toString());
      case "pdf" -> { WebChromeClient chrome = page.getWebChromeClient();
        boolean shown = chrome.onShowFileChooser(web, uris -> Phone.out("page file input got " + (uris == null ? "nothing" : uris[0])), null);
        if (shown) pick(phone, a[1]); else Phone.out("the page's file chooser was refused"); }
      case "save" -> { Bitmap notes = Bitmap.createBitmap(72, 44, Bitmap.Config.ARGB_8888); new Canvas(notes).drawColor(Color.WHITE);
        Paint ink = new Paint(); ink.setColor(0xff4d50a2); ink.setStrokeWidth(4); new Canvas(notes).drawLine(8, 30, 64, 12, ink);
        ByteArrayOutputStream png = new ByteArrayOutputStream(); notes.compress(Bitmap.CompressFormat.PNG, 100, png);
        script(book, "saveImage").invoke(book, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle(); pick(phone, a[1]); }
      default -> Phone.out("book page was handed: " + page.getLastEvaluatedJavascript());
    }
  }

  /** A method the page's script calls on the "Book" object (a class of the app's package, so opened first). */
  static java.lang.reflect.Method script(Object book, String name) throws Exception { java.lang.reflect.Method m = book.getClass().getMethod(name, String.class); m.setAccessible(true); return m; }
  /** The system picker the app just opened returns the file (or cancels with "cancel"); a document to create is written to that file. */
  static void pick(Phone phone, String file) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult r = shadowOf(phone.app).getNextStartedActivityForResult();
    if (r == null) { Phone.out("no picker was opened"); return; }
    Activity top = phone.top(); boolean cancel = file.equals("cancel");
    Phone.out("→ picker " + r.intent.getAction() + " " + r.intent.getType() + (cancel ? " · cancelled" : " · " + new File(file).getAbsolutePath()));
    Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
    if (!cancel && Intent.ACTION_CREATE_DOCUMENT.equals(r.intent.getAction())) shadowOf(phone.app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
      try { return new java.io.FileOutputStream(new File(file).getAbsoluteFile()); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); } });
    shadowOf(top).receiveResult(r.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, cancel ? null : new Intent().setData(uri));
  }
  static java.util.List<View> all(View v) {
    java.util.List<View> out = new java.util.ArrayList<>(); out.add(v);
    if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i)));
    return out;
  }
}
