/*
 * Shows the current call's shared-book web view. Around it are small remote and local video
 * previews, mic, camera and end-call buttons, and a status line. open launches the screen only
 * when the call is not a friend call and the app-wide book session allows it. onCreate then moves
 * the session's web view into the content column and makes this activity the session host.
 * choosePdf and saveImage start system document pickers, and their results come back in
 * onActivityResult. onResume and onPause hand the app's video sinks to and from the previews,
 * start and stop a half-second refresh, and switch the camera off when the screen is hidden for
 * any reason other than leave.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.Objects;

import org.webrtc.SurfaceViewRenderer;

public class SharedBookActivity extends Activity {
  /**
   * The helper creates the button, and it is then moved to index 0 so it comes first in the box.
   */
  static void addButton(Activity from, LinearLayout box) {
    Button b = StudentUi.button(box, "교재 함께 보기", false, () -> open(from));
    b.setTag("sharedBookButton");
    box.removeView(b);
    box.addView(b, 0);
  }

  static void open(Activity from) {
    CallApp a = CallApp.app;
    // Friend calls, a missing session, or a session that refuses access get a toast instead, and
    // bookVisible is set only when the screen is actually launched.
    if (a.friendCall || a.book == null || !a.book.allowed()) {
      Toast.makeText(from, "사람 강사 수업 연결 후 교재를 열 수 있어요." +
        " 양쪽 앱을 최신 버전으로 사용해주세요.", Toast.LENGTH_LONG).show();
      return;
    }
    a.bookVisible = true;
    from.startActivity(new Intent(from, SharedBookActivity.class));
  }

  SharedBookSession session;
  String callId;
  SurfaceViewRenderer remote, local;
  LinearLayout content;
  TextView status;
  Button mute, camera;
  /**
   * Set only by leave, so onPause can tell a return to the lesson room, which keeps the camera on,
   * from any other hiding, which turns it off.
   */
  boolean returning = false;
  /**
   * True while a system picker covers this screen; onResume then uses restoreCamera to switch back
   * on the camera that onPause turned off.
   */
  boolean picking = false;
  boolean restoreCamera = false;
  /**
   * Pending web file-chooser callback; a replacement, a launch failure, a result or onDestroy
   * answers it, with null when there is no file, and clears it.
   */
  ValueCallback<Uri[]> chooser;
  /**
   * Decoded image bytes held from saveImage until the request-51 result arrives.
   */
  byte[] pendingImage;
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Runs every 500 ms while posted. The buttons are enabled only with a call id and a connection,
   * and the labels follow the camera and room mute state. The status shows audio and video state,
   * or a save reminder once the call id is gone.
   */
  final Runnable tick = new Runnable() {
    @Override public void run() {
      CallApp a = CallApp.app;
      boolean live = a.callId != null && a.connected;
      camera.setEnabled(live);
      mute.setEnabled(live);
      camera.setText(a.cameraOn ? "카메라 끄기" : "카메라 켜기");
      mute.setText(a.service != null && a.service.roomMuted() ? "마이크 켜기" : "마이크 끄기");
      status.setText(a.callId == null ? "수업 종료 · 필요한 교재 이미지를 저장하세요." :
        "음성 · " + (a.service == null ? "확인 중" : LessonRoomUi.state(a.service.roomAudio())) +
        "   영상 · " + (a.service == null ? "확인 중" : LessonRoomUi.state(a.service.roomVideo())));
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    session = CallApp.app.book;
    // Finishes without building any views when there is no allowed session; onResume and onDestroy
    // tolerate the null fields this leaves.
    if (session == null || !session.allowed()) { finish(); return; }
    // The call id at launch is kept so that a later camera restore happens only within this same
    // call.
    callId = CallApp.app.callId;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = StudentUi.column(this);
    root.setBackgroundColor(StudentUi.BG);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(12, 8, 12, 8);
    root.addView(bar);
    Button back = StudentUi.button(bar, "수업방", false, this::leave);
    back.setTextSize(13);
    back.setMinWidth(0);
    back.setMinimumWidth(0);
    back.setMinHeight(StudentUi.dp(this, 44));
    back.setMinimumHeight(StudentUi.dp(this, 44));
    back.setPadding(StudentUi.dp(this, 10), 0, StudentUi.dp(this, 10), 0);
    back.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, StudentUi.dp(this, 44)));
    TextView title = StudentUi.text(this, "함께 보는 교재", 17, true);
    title.setSingleLine(true);
    title.setPadding(StudentUi.dp(this, 12), 0, 0, 0);
    bar.addView(title, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout previews = new LinearLayout(this);
    root.addView(previews, new LinearLayout.LayoutParams(MATCH_PARENT, StudentUi.dp(this, 84)));
    remote = new SurfaceViewRenderer(this);
    // Both renderers are initialised on the app's shared EGL context before onResume sets them as
    // video targets.
    remote.init(CallApp.app.egl.getEglBaseContext(), null);
    local = new SurfaceViewRenderer(this);
    local.init(CallApp.app.egl.getEglBaseContext(), null);
    local.setMirror(true);
    // Keeps the local preview surface layered above the remote one.
    local.setZOrderMediaOverlay(true);
    previews.addView(remote, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    previews.addView(local, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    LinearLayout controls = new LinearLayout(this);
    root.addView(controls);
    mute = StudentUi.button(controls, "마이크", false, () -> {
      if (CallApp.app.service != null) CallApp.app.service.mute();
    });
    camera = StudentUi.button(controls, "카메라", false, () -> {
      if (CallApp.app.cameraOn) {
        if (CallApp.app.service != null) CallApp.app.service.camera(false);
      } else if (checkSelfPermission(Manifest.permission.CAMERA) !=
                 PackageManager.PERMISSION_GRANTED) {
        // Request code 44 is handled in onRequestPermissionsResult, which turns the camera on only
        // if permission was granted and the call is connected.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 44);
      } else if (CallApp.app.service != null) {
        CallApp.app.service.camera(true);
      }
    });
    StudentUi.button(controls, "종료", false, () -> new AlertDialog.Builder(this)
      .setTitle("수업을 마칠까요?")
      .setMessage("필요한 교재 이미지를 먼저 저장해주세요. 통화·녹음은 기존 방식으로 종료합니다.")
      .setNegativeButton("계속 수업", null)
      .setPositiveButton("수업 종료", (d, w) -> {
        if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true);
      }).show());
    // Gives each control button an equal share of the row with compact padding, so the three fit
    // on one line.
    for (int i = 0; i < controls.getChildCount(); i++) {
      View v = controls.getChildAt(i);
      if (v instanceof Button) {
        Button b = (Button) v;
        b.setTextSize(13);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(StudentUi.dp(this, 6), StudentUi.dp(this, 8),
                     StudentUi.dp(this, 6), StudentUi.dp(this, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(StudentUi.dp(this, 4), 0, StudentUi.dp(this, 4), 0);
        b.setLayoutParams(lp);
      }
    }
    status = StudentUi.text(this, "", 12, false);
    root.addView(status);
    content = StudentUi.column(this);
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // Pads the root by the system-bar and keyboard insets so the bar and the web content stay
    // clear of them.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    setContentView(root);
    attachWeb();
  }

  /**
   * Reschedules itself every 50 ms until the session has created its web view, and gives up once
   * the activity is finishing or destroyed or the session stops allowing access. The view is
   * removed from any earlier parent first, because a view can have only one parent.
   */
  void attachWeb() {
    if (isFinishing() || isDestroyed() || session == null || !session.allowed()) return;
    if (session.web == null) { handler.postDelayed(this::attachWeb, 50); return; }
    if (isFinishing() || !session.allowed()) return;
    if (session.web.getParent() instanceof ViewGroup) {
      ((ViewGroup) session.web.getParent()).removeView(session.web);
    }
    content.addView(session.web, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    session.host = this;
  }

  void choosePdf(ValueCallback<Uri[]> value) {
    // An earlier unanswered chooser is resolved with null before it is replaced.
    if (chooser != null) chooser.onReceiveValue(null);
    chooser = value;
    picking = true;
    // Records whether the camera was on, because onPause will switch it off while the picker
    // covers this screen.
    restoreCamera = CallApp.app.cameraOn;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE);
    // If no app can handle the intent, the callback is answered with null at once and picking is
    // reset.
    try { startActivityForResult(i, 50); } catch (Exception e) {
      chooser.onReceiveValue(null);
      chooser = null;
      picking = false;
    }
  }

  void saveImage(String data) {
    try {
      // Malformed Base64 throws here and ends in the failure toast.
      pendingImage = Base64.decode(data, Base64.DEFAULT);
      // Images over 7,500,000 decoded bytes are dropped silently, without opening the save dialog.
      if (pendingImage.length > 7_500_000) { pendingImage = null; return; }
      picking = true;
      restoreCamera = CallApp.app.cameraOn;
      startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .setType("image/png").addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_TITLE, "learnex-lesson-notes.png"), 51);
    } catch (Exception e) {
      pendingImage = null;
      picking = false;
      Toast.makeText(this, "이미지 저장을 시작하지 못했어요.", Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Request 50: a cancelled or data-less result gives the chooser null, otherwise a one-element
    // array holding the picked URI.
    if (code == 50 && chooser != null) {
      chooser.onReceiveValue(result == RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
      chooser = null;
    }
    if (code == 51) {
      // The bytes are taken and cleared first, so they are released even when the user cancels.
      byte[] bytes = pendingImage;
      pendingImage = null;
      if (result == RESULT_OK && data != null && bytes != null) {
        Uri uri = data.getData();
        // The write runs on its own thread, and the toast is posted back to the UI thread. The
        // application context is used so the write does not depend on this activity.
        new Thread(() -> {
          try (OutputStream out = getApplicationContext().getContentResolver()
              .openOutputStream(uri)) {
            out.write(bytes);
            runOnUiThread(() -> Toast.makeText(getApplicationContext(),
              "교재 이미지를 저장했어요.", Toast.LENGTH_SHORT).show());
          } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(),
              "교재 이미지 저장에 실패했어요.", Toast.LENGTH_LONG).show());
          }
        }, "BookImageSave").start();
      }
    }
  }

  void leave() { returning = true; finish(); }
  @Override public void onBackPressed() { leave(); }

  @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    super.onRequestPermissionsResult(code, p, r);
    if (code == 44 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED &&
        CallApp.app.service != null && CallApp.app.connected) {
      CallApp.app.service.camera(true);
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (session == null || local == null) return;
    // Leaves if the app has since replaced this session or stopped allowing it.
    if (session != CallApp.app.book || !session.allowed()) { leave(); return; }
    CallApp.app.bookVisible = true;
    CallApp.app.localVideo.setTarget(local);
    CallApp.app.remoteVideo.setTarget(remote);
    handler.post(tick);
    if (picking) {
      picking = false;
      // Turn the camera back on after a picker only if still in the same call
      if (restoreCamera && Objects.equals(callId, CallApp.app.callId) && CallApp.app.service != null) {
        CallApp.app.service.camera(true);
      }
      restoreCamera = false;
    }
  }

  @Override public void onPause() {
    handler.removeCallbacks(tick);
    CallApp.app.bookVisible = false;
    // Targets are cleared so frames stop going to these renderers while the screen is hidden.
    CallApp.app.localVideo.setTarget(null);
    CallApp.app.remoteVideo.setTarget(null);
    if (!returning && CallApp.app.cameraOn && CallApp.app.service != null) {
      CallApp.app.service.camera(false);
    }
    super.onPause();
  }

  @Override public void onDestroy() {
    // Drops the tick and any pending attachWeb retry.
    handler.removeCallbacksAndMessages(null);
    if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
    // Host is cleared only if it still points here, so a newer screen that took over the session
    // keeps it.
    if (session != null && session.host == this) session.host = null;
    if (content != null && session != null && session.web != null) {
      // The web view is only detached, so the session can attach it to another screen.
      content.removeView(session.web);
    }
    if (local != null) local.release();
    if (remote != null) remote.release();
    pendingImage = null;
    super.onDestroy();
  }
}
