package com.peltedor.call;

import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import backend.PeerStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;
import phone.HostMedia;

/** The virtual background dialog (original, own photo per account, bundled photos, camera preview) and its use in lesson calls only (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Extractor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoBackgroundTest {
  final CallsTest call = new CallsTest();
  Activity host;
  @Before public void start() throws Exception { call.start(); }
  @After public void stop() { call.stop(); }

  // Searches the decor view of the most recently shown dialog, so a dialog must already be open.
  View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d.getWindow().getDecorView(); }
  // Depth-first. Returns v itself if it matches, otherwise the first match in child order, or null
  // if nothing matches.
  static <T extends View> T first(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { T f = first(g.getChildAt(i), type); if (f != null) return f; }
    return null;
  }
  // Tiles are found by content description. The chosen tile's description is its label followed by
  // " 선택됨".
  View tile(String description) { return HomeTest.described(dialog(), description); }
  /** Opens the dialog outside a call and answers its photo picker with file. */
  void importPhoto(File file) {
    tap(dialog(), "내 사진 올리기");
    // The photo button must start an open-document request for any image type, for a result.
    IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    // Answers with a file URI, so the dialog reads the photo straight from the cache dir.
    shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }
  // Waits until the original tile shows as chosen, so the dialog has finished loading before
  // anything is tapped.
  void open() { host = Robolectric.buildActivity(Activity.class).setup().get(); VideoBackgroundDialog.open(host, false); call.until(() -> ShadowDialog.getLatestDialog() != null && tile("원본 선택됨") != null); }

  @Test public void offersOriginalOwnPhotoAndBundledPhotosAndPreviewsTheCameraThroughIt() throws Exception {
    open();
    // Each label is the assertion message, so a tile without a thumbnail is named in the failure.
    for (String label : VirtualBackground.LABELS) assertNotNull(label, ((ImageView) first(tile(label), ImageView.class)).getDrawable());
    tap(dialog(), "미니멀 데스크");
    // The choice is stored by the photo's id, not by its label.
    assertEquals("3975573", VirtualBackground.selected(call.app));
    assertNotNull(tile("미니멀 데스크 선택됨"));
    // The preview camera runs through the chosen background into the dialog's renderer.
    tap(dialog(), "카메라 미리보기");
    SurfaceViewRenderer preview = first(dialog(), SurfaceViewRenderer.class);
    // The renderer's bitmap field stays null until a frame is drawn, so this waits for the preview
    // to flow.
    call.until(() -> ReflectionHelpers.getField(preview, "bitmap") != null);
    Bitmap shown = ReflectionHelpers.getField(preview, "bitmap");
    // The preview is scaled so its longer side is 320, whatever the camera's size.
    assertEquals(320, Math.max(shown.getWidth(), shown.getHeight()));
    // An own photo is imported, chosen and kept for this account only.
    File photo = new File(call.app.getCacheDir(), "me.png"); Bitmap b = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888); b.eraseColor(Color.rgb(30, 120, 60));
    try (FileOutputStream out = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    importPhoto(photo);
    // Waits for either outcome, so a refused photo fails at the next assertion instead of timing
    // out.
    call.until(() -> tile("내 사진 선택됨") != null || BackendReplacementTest.find(dialog(), TextView.class, "사진을 열지 못했어요. 다른 사진을 선택해주세요.") != null);
    assertNotNull(tile("내 사진 선택됨"));
    String own = VirtualBackground.ownPhoto(call.app);
    // An own photo is copied into the files dir under a name starting "photo-", and the copy holds
    // data.
    assertTrue(own.startsWith("photo-") && new File(call.app.getFilesDir(), own).length() > 0);
    assertEquals(own, VirtualBackground.selected(call.app));
    assertEquals(960, VirtualBackground.image(call.app, own, 1).getWidth());
    // Changing only the account id hides both the photo and the selection, so both are kept per
    // account.
    call.prefs.edit().putString("accountId", "another").commit();
    assertEquals("", VirtualBackground.ownPhoto(call.app));
    assertEquals("", VirtualBackground.selected(call.app));
  }

  @Test public void anUnreadablePhotoIsRefused() throws Exception {
    open();
    File text = new File(call.app.getCacheDir(), "notes.txt"); Files.writeString(text.toPath(), "이건 사진이 아니에요");
    importPhoto(text);
    call.until(() -> BackendReplacementTest.find(dialog(), TextView.class, "사진을 열지 못했어요. 다른 사진을 선택해주세요.") != null);
    assertEquals("", VirtualBackground.ownPhoto(call.app));
    assertNull(tile("내 사진"));
  }

  @Test public void lessonCallsSendTheChosenBackgroundFriendCallsDoNot() throws Exception {
    VirtualBackground.select(call.app, VirtualBackground.IDS[1]);
    call.home();
    PeerStandIn teacher = call.ring("lesson", "video");
    call.answer();
    tap(call.home.getWindow().getDecorView(), "카메라 켜기");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    call.until(() -> CallApp.app.cameraOn && teacher.videoFrames > 0);
    assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(call.service.get(), "engine"), "virtualBackground"));
    call.service.get().finish("통화 종료", true);
    call.until(() -> CallApp.app.callId == null && !call.service.get().isSaving());
    call.friend(); FriendPermissions.set(call.app, "receiving", true); FriendPermissions.set(call.app, "consent", true);
    PeerStandIn friend = call.ring("friend", "video");
    call.answer();
    tap(call.home.getWindow().getDecorView(), "카메라 켜기");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    call.until(() -> CallApp.app.cameraOn && friend.videoFrames > 0);
    assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(call.service.get(), "engine"), "virtualBackground"));
  }
}
