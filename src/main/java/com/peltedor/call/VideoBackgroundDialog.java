/*
 * Lets the user pick a virtual background from a horizontal row of tiles, import their own photo
 * through the system document picker and, outside a call, preview the front camera with the chosen
 * background. Tapping a tile stores the choice with VirtualBackground.select and rebuilds the row
 * through refresh. Before the picker opens, choosePhoto records the camera state, call id and
 * account id. onSaveInstanceState keeps these across recreation, and resumeCameraAfterPicker uses
 * them once, posted from both onActivityResult and onResume. The preview camera, texture helper
 * and processor belong to this dialog and are released by stopPreview on pause and view teardown.
 */
package com.peltedor.call;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * 가상 배경을 고르고 바로 미리보기로 확인한다. 통화 중이면 사진 선택기에서 돌아온 뒤 카메라 상태를 되돌린다.
 */
public final class VideoBackgroundDialog extends DialogFragment {
  /**
   * Request code for the photo picker, so onActivityResult ignores results meant for other
   * requests.
   */
  private static final int PHOTO = 801;
  /**
   * Request code for the camera permission, checked in onRequestPermissionsResult.
   */
  private static final int CAMERA = 802;
  private LinearLayout choices;
  private SurfaceViewRenderer renderer;
  private SurfaceTextureHelper texture;
  private CameraVideoCapturer camera;
  private VirtualBackground processor;
  private TextView status;
  /**
   * When true, no renderer or preview button is built, so renderer stays null and startPreview
   * returns at once.
   */
  private boolean activeCall;
  /**
   * Set by choosePhoto and cleared by resumeCameraAfterPicker, so the two posted restore calls act
   * at most once.
   */
  private boolean restoreCamera;
  private boolean resumePreview;
  /**
   * Call id at picker time, so the camera is not switched on in a different call that started
   * while the picker was open.
   */
  private String callId;
  /**
   * Account id at picker time; the imported photo is kept only if the account still matches.
   */
  private String photoOwner;

  static void open(Activity activity, boolean activeCall) {
    FragmentManager manager = activity.getFragmentManager();
    // Showing after state is saved would fail, and the tag check stops a second dialog on a
    // repeated tap.
    if (manager.isStateSaved() || manager.findFragmentByTag("video-background") != null) return;
    VideoBackgroundDialog dialog = new VideoBackgroundDialog();
    Bundle arguments = new Bundle();
    arguments.putBoolean("activeCall", activeCall);
    dialog.setArguments(arguments);
    dialog.show(manager, "video-background");
  }

  @Override public Dialog onCreateDialog(Bundle saved) {
    Activity activity = getActivity();
    activeCall = getArguments().getBoolean("activeCall");
    // After recreation while the picker is open, the pending restore flags come back from the
    // saved bundle.
    if (saved != null) {
      restoreCamera = saved.getBoolean("restoreCamera");
      resumePreview = saved.getBoolean("resumePreview");
      callId = saved.getString("callId");
      photoOwner = saved.getString("photoOwner");
    }
    LinearLayout content = StudentUi.column(activity);
    content.setPadding(dp(20), dp(4), dp(20), dp(16));
    status = StudentUi.text(activity, "", 14, false);
    content.addView(status);
    if (!activeCall) {
      renderer = new SurfaceViewRenderer(activity);
      // Uses the shared EGL context, the same one startPreview gives the SurfaceTextureHelper.
      renderer.init(CallApp.app.egl.getEglBaseContext(), null);
      renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
      content.addView(renderer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
      StudentUi.button(content, "카메라 미리보기", false, this::checkPreview);
    }
    HorizontalScrollView scroll = new HorizontalScrollView(activity);
    choices = new LinearLayout(activity);
    scroll.addView(choices);
    content.addView(scroll);
    StudentUi.button(content, "내 사진 올리기", false, this::choosePhoto);
    refresh();
    ScrollView page = new ScrollView(activity);
    page.addView(content);
    return new AlertDialog.Builder(activity).setTitle("가상 배경").setView(page).setPositiveButton("닫기", null).create();
  }

  private int dp(int value) {
    // Example: with density 2.75, dp(20) rounds 55.0 to 55 pixels.
    return Math.round(getResources().getDisplayMetrics().density * value);
  }

  private void refresh() {
    // refresh also runs from the photo import callback, which can arrive after onDestroyView has
    // nulled choices.
    if (choices == null || getActivity() == null) return;
    Activity activity = getActivity();
    String selected = VirtualBackground.selected(activity);
    choices.removeAllViews();
    // The empty id stands for the original image; tiles go original, own photo if any, then IDS in
    // order, and indexOf relies on this order.
    addChoice("", "원본", selected);
    String own = VirtualBackground.ownPhoto(activity);
    if (!own.isEmpty()) addChoice(own, "내 사진", selected);
    for (int i = 0; i < VirtualBackground.IDS.length; i++) {
      addChoice(VirtualBackground.IDS[i], VirtualBackground.LABELS[i], selected);
    }
    status.setText(activeCall && !CallApp.app.cameraOn
        ? "카메라를 켜면 선택한 배경이 적용돼요." : "배경을 고르면 바로 적용돼요.");
  }

  private void addChoice(String id, String label, String selected) {
    Activity activity = getActivity();
    LinearLayout tile = StudentUi.column(activity);
    tile.setPadding(dp(4), dp(4), dp(4), dp(4));
    tile.setGravity(Gravity.CENTER);
    // The same id comparison sets the colour, the accessibility text, the selected state and the
    // caption style.
    tile.setBackgroundColor(id.equals(selected) ? 0xffeae8fa : 0xfff8f6f2);
    // 선택 상태는 모양뿐 아니라 TalkBack에도 "선택됨"으로 전달한다.
    tile.setContentDescription(label + (id.equals(selected) ? " 선택됨" : ""));
    tile.setSelected(id.equals(selected));
    tile.setFocusable(true);
    // refresh removes every tile, including this one, so focus is moved to the rebuilt tile found
    // by indexOf to keep TalkBack on the choice.
    tile.setOnClickListener(view -> {
      VirtualBackground.select(activity, id);
      refresh();
      View current = choices.getChildAt(indexOf(id));
      if (current != null) current.requestFocus();
    });
    if (!id.isEmpty()) {
      ImageView thumbnail = new ImageView(activity);
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // If the thumbnail cannot be loaded, the tile keeps an empty image but still works.
      try {
        thumbnail.setImageBitmap(VirtualBackground.image(activity, id, 4));
      } catch (Exception ignored) {
      }
      tile.addView(thumbnail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
    }
    TextView caption = StudentUi.text(activity, label, 13, id.equals(selected));
    caption.setGravity(Gravity.CENTER);
    tile.addView(caption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(110), dp(120));
    params.setMarginEnd(dp(8));
    choices.addView(tile, params);
  }

  private int indexOf(String id) {
    // Example: with an own photo, IDS[2] is at 2 + 2 = 4; without one, at 1 + 2 = 3. An unknown id
    // gives -1, getChildAt returns null, and the click handler skips the focus.
    if (id.isEmpty()) return 0;
    String own = VirtualBackground.ownPhoto(getActivity());
    if (id.equals(own)) return 1;
    for (int i = 0; i < VirtualBackground.IDS.length; i++) {
      if (id.equals(VirtualBackground.IDS[i])) return own.isEmpty() ? 1 + i : 2 + i;
    }
    return -1;
  }

  private void choosePhoto() {
    restoreCamera = activeCall && CallApp.app.cameraOn;
    resumePreview = !activeCall && camera != null;
    callId = CallApp.app.callId;
    photoOwner = getActivity().getSharedPreferences("call", Context.MODE_PRIVATE)
        .getString("accountId", "");
    // The picker is limited to openable image documents.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    try {
      startActivityForResult(intent, PHOTO);
    } catch (ActivityNotFoundException e) {
      // No picker activity means nothing will return, so the flags are cleared to keep the resume
      // posts from acting.
      restoreCamera = resumePreview = false;
      status.setText("이 기기에서 사진 선택기를 열 수 없어요.");
    }
  }

  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PHOTO) return;
    final Activity activity = getActivity();
    // 사진 선택기가 열린 동안 Activity가 파괴될 수 있으므로 지역 값만 사용한다.
    if (activity == null) return;
    // A cancelled pick skips the import but still falls through to the restore post below.
    if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
      final Context context = activity.getApplicationContext();
      final Uri photo = data.getData();
      // 선택기를 여는 동안 계정이 바뀌었어도 사진은 받은 시점의 계정에 고정한다.
      final String owner = photoOwner;
      if (status != null) status.setText("사진을 불러오는 중이에요.");
      // The import runs off the main thread, and its result is applied on the UI thread of the
      // activity captured above.
      new Thread(() -> {
        try {
          String imported = VirtualBackground.importPhoto(context, photo);
          activity.runOnUiThread(() -> {
            // 계정이 바뀐 뒤에는 이전 사람의 사진을 현재 계정에 저장하지 않는다.
            String current = context.getSharedPreferences("call", Context.MODE_PRIVATE)
                .getString("accountId", "");
            if (current.equals(owner)) {
              VirtualBackground.saveOwnPhoto(context, imported);
              refresh();
            } else {
              // When the account changed, the copied file is removed from the app files directory
              // rather than saved.
              new File(context.getFilesDir(), imported).delete();
            }
          });
        } catch (Exception failure) {
          // 가져오기에 실패하면 다른 사진을 고르도록 안내한다.
          activity.runOnUiThread(() -> {
            if (status != null) status.setText("사진을 열지 못했어요. 다른 사진을 선택해주세요.");
          });
        }
      }, "BackgroundPhotoImport").start();
    }
    // 선택 취소 때도 한 Looper 턴 뒤에 전송 상태와 미리보기를 확인한다.
    if (status != null) status.post(this::resumeCameraAfterPicker);
  }

  private void resumeCameraAfterPicker() {
    // A post made before resume returns here without clearing anything, so the post from onResume
    // does the work; once the flags are cleared, the other post has nothing left to do.
    if (!isResumed()) return;
    // 선택기를 열기 전 켜져 있던 같은 통화의 카메라를 다시 켠다.
    if (restoreCamera && callId != null && callId.equals(CallApp.app.callId)
        && CallApp.app.service != null) {
      CallApp.app.service.camera(true);
    }
    restoreCamera = false;
    if (resumePreview) {
      resumePreview = false;
      // onPause stopped the preview when the picker opened, so it is restarted here.
      startPreview();
    }
  }

  @Override public void onResume() {
    super.onResume();
    // 시스템이 OPEN_DOCUMENT의 onActivityResult를 아직 dispatch하기 전에 Resume이 올 수 있다.
    // 결과가 왔다면 즉시, 늦게 왔다면 다음 Looper 턴에서 소비해 중복 없이 카메라를 복귀한다.
    if (status != null) status.post(this::resumeCameraAfterPicker);
  }

  @Override public void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("restoreCamera", restoreCamera);
    out.putBoolean("resumePreview", resumePreview);
    out.putString("callId", callId);
    out.putString("photoOwner", photoOwner);
  }

  private void checkPreview() {
    // A non-null camera means a preview is already running.
    if (camera != null) return;
    if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startPreview();
    } else {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    if (code != CAMERA) return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startPreview();
    else if (status != null) status.setText("미리보기를 사용하려면 카메라 권한을 허용해주세요.");
  }

  private void startPreview() {
    Activity activity = getActivity();
    if (activity == null || renderer == null || camera != null) return;
    // No second camera is opened while a call is running or aiBusy reports true.
    if (CallApp.app.callId != null || CallApp.app.aiBusy()) {
      status.setText("진행 중인 수업의 카메라 화면에서 배경을 확인해주세요.");
      return;
    }
    // 화면이 정리된 뒤에도 카메라 스레드가 쓸 수 있도록 렌더러를 지역 값으로 잡아 둔다.
    SurfaceViewRenderer preview = renderer;
    try {
      CameraEnumerator enumerator = Camera2Enumerator.isSupported(activity)
          ? new Camera2Enumerator(activity) : new Camera1Enumerator(true);
      for (String name : enumerator.getDeviceNames()) {
        // The first front-facing device is used; with none, the exception below triggers cleanup.
        if (enumerator.isFrontFacing(name)) { camera = enumerator.createCapturer(name, null); break; }
      }
      if (camera == null) throw new IllegalStateException();
      preview.setMirror(true);
      texture = SurfaceTextureHelper.create("BackgroundPreview", CallApp.app.egl.getEglBaseContext());
      // The camera delivers to the processor, which receives the anonymous observer that draws
      // into the preview renderer, plus a callback for failures.
      processor = new VirtualBackground(activity, new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
          // WebRTC가 카메라를 열지 못하면 실패를 안내한다.
          if (!success) activity.runOnUiThread(() -> {
            if (status != null) status.setText("카메라를 열지 못했어요.");
          });
        }
        @Override public void onCapturerStopped() { }
        @Override public void onFrameCaptured(VideoFrame frame) { preview.onFrame(frame); }
      }, () -> activity.runOnUiThread(() -> {
        // 배경을 적용하지 못하면 다른 배경을 고르도록 안내한다.
        if (status != null) status.setText("배경을 적용하지 못했어요. 다른 사진이나 원본을 선택해주세요.");
      }));
      camera.initialize(texture, activity.getApplicationContext(), processor);
      // Asks for 640x480 frames at 15 frames per second.
      camera.startCapture(640, 480, 15);
    } catch (RuntimeException e) {
      // Releases whatever was created before the failure, so a later attempt starts from camera ==
      // null.
      stopPreview();
      status.setText("카메라를 열지 못했어요.");
    }
  }

  private void stopPreview() {
    if (camera != null) {
      // An interrupt while stopping restores the thread's flag, and the capturer is still
      // disposed.
      try { camera.stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      camera.dispose();
      camera = null;
    }
    // The capturer is stopped first, so no frame reaches the processor or texture helper after
    // they are closed.
    if (processor != null) { processor.close(); processor = null; }
    if (texture != null) { texture.dispose(); texture = null; }
    if (renderer != null) renderer.clearImage();
  }

  /**
   * Pausing, including when the picker opens, always stops the preview, which is why choosePhoto
   * records resumePreview.
   */
  @Override public void onPause() { stopPreview(); super.onPause(); }

  @Override public void onDestroyView() {
    stopPreview();
    // The renderer is released only here; nulling status and choices makes late callbacks skip
    // through their null checks.
    if (renderer != null) { renderer.release(); renderer = null; }
    status = null;
    choices = null;
    super.onDestroyView();
  }
}
