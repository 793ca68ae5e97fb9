/*
 * Lets the signed-in user unlink one sign-in provider or close the account, driven by a lifecycle
 * preview fetched from the server. onCreate either resumes a pending closure, when a receipt is
 * stored in preferences, or loads the preview. menu and showForm render choices from that preview,
 * send asks for an email code, and confirm then submit post the chosen action with the preview's
 * revision. Network calls run one at a time on a single-thread executor, guarded by the volatile
 * busy flag, and results touch the UI only while current() still holds. For a closure, a random
 * receipt is committed before the request so recoverNow can poll its status without a session.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLifecycleActivity extends Activity {
    SharedPreferences prefs;
    /**
     * owner, session and base are snapshots taken in onCreate; current() compares them with
     * preferences to detect a sign-out, account switch or server change while the screen is open.
     */
    String owner, session, base;
    StudyPageUi page;
    LinearLayout root, content;
    TextView status;
    /**
     * A single thread serializes every request, so lifecycle calls never overlap.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    /**
     * busy is written from both the executor thread and the UI thread, hence volatile; destroyed
     * stops late callbacks from touching views after onDestroy.
     */
    volatile boolean busy, destroyed;
    /**
     * Last lifecycle response; showForm and body() read it, so the forms are reachable only after
     * load has set it.
     */
    JSONObject preview;
    /**
     * action is "delete" or "unlink", and provider stays empty for delete; showForm sets both, and
     * body, confirm and submit read them.
     */
    String action = "delete", provider = "";
    EditText code, phrase;
    CheckBox acknowledge, deleteMedia;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        owner = prefs.getString("accountId", "");
        session = prefs.getString("accountSession", "");
        // Trailing slashes are stripped so base + path has no double slash, e.g. a stored value
        // ending in "/" loses it; current() repeats the identical expression so the comparison
        // matches.
        base = prefs.getString("server", "https://studio-server.example").replaceAll("/+$", "");
        page = new StudyPageUi(this, "계정 관리");
        root = page.body;
        page.attach();
        status = StudentUi.text(this, "처리 내용을 불러오고 있어요…", 14, false); root.addView(status);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content);
        // A stored closure receipt takes precedence, so an interrupted closure is resumed before
        // any menu is shown.
        if (!SocialLoginActivity.safeBase(base)) status.setText("서버 주소를 확인해주세요.");
        else if (!prefs.getString("closureReceipt", "").isEmpty()) recover();
        else load();
    }

    /**
     * Returns false once the activity is destroyed or any of the three preferences differs from
     * its snapshot; buttons and UI callbacks check it before acting.
     */
    boolean current() {
        return !destroyed && owner.equals(prefs.getString("accountId", ""))
            && session.equals(prefs.getString("accountSession", ""))
            && base.equals(prefs.getString("server", "https://studio-server.example").replaceAll("/+$", ""));
    }

    /**
     * Blocking call, for the executor thread only. It sends a GET when body is null and a JSON
     * POST otherwise; auth adds the bearer session. An unparsable body becomes an IOException with
     * a sign-in message for 401 or a generic one, and a non-2xx JSON reply throws its "error"
     * field or a default message.
     */
    JSONObject request(String path, JSONObject body, boolean auth) throws Exception {
        Request.Builder builder = new Request.Builder().url(base + path);
        if (auth) builder.header("Authorization", "Bearer " + session);
        if (body != null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = http.newCall(builder.build()).execute()) {
            JSONObject json;
            try { json = new JSONObject(response.body().string()); }
            catch (Exception e) { throw new IOException(response.code() == 401 ? "학생 로그인이 필요합니다." : "서버 응답을 확인하지 못했어요."); }
            if (!response.isSuccessful()) throw new IOException(json.optString("error", "다시 시도해주세요."));
            return json;
        }
    }

    void text(String value, int sp) { content.addView(StudentUi.text(this, value, sp, sp >= 18)); }
    /**
     * Buttons added through here ignore taps while a request is running or after current() turns
     * false.
     */
    void button(String label, Runnable run) { StudentUi.button(content, label, false, () -> { if (!busy && current()) run.run(); }); }

    /**
     * Fetches the preview and shows the menu; busy is cleared on the UI thread before menu() runs
     * and again in finally on the worker.
     */
    void load() {
        if (busy || !current()) return; busy = true;
        io.execute(() -> {
            try {
                JSONObject value = request("/api/account/lifecycle", null, true);
                runOnUiThread(() -> { busy = false; if (current()) { preview = value; menu(); } });
            } catch (Exception e) { message(e.getMessage()); } finally { busy = false; }
        });
    }
    /**
     * Callable from any thread; the update is posted to the UI thread and dropped after destroy.
     */
    void message(String value) { runOnUiThread(() -> { if (!destroyed) status.setText(value); }); }

    void menu() {
        content.removeAllViews();
        status.setText("계정은 유지하면서 로그인 연결만 해제하거나, 처리 내용을 확인한 뒤 회원 탈퇴를 진행할 수 있어요.");
        text("로그인 연결", 22);
        // The preview must carry methods.providers, the linked provider ids; each gets an unlink
        // button that captures its own id.
        JSONArray providers = preview.optJSONObject("methods").optJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            String item = providers.optString(i);
            button(name(item) + " 연결 해제", () -> showForm("unlink", item));
        }
        button("다른 간편 로그인 연결", () -> startActivity(new Intent(this, SocialLoginActivity.class).putExtra("link", true)));
        button("비밀번호 설정 · 계정 복구", () -> startActivity(new Intent(this, AccountSecurityActivity.class)));
        text("회원 탈퇴", 22);
        button("예약·수강권·기록 처리 확인", () -> showForm("delete", ""));
        button("계정 상태 새로고침", this::load);
    }

    /**
     * Maps a provider id to a display label; any id other than the first three falls through to
     * the last label.
     */
    static String name(String value) {
        return value.equals("apple") ? "Apple" : value.equals("google") ? "Google"
            : value.equals("naver") ? "네이버" : "카카오";
    }

    /**
     * Number fields take digits only and are capped at six characters; state saving is off so
     * entries are not restored when the activity is recreated.
     */
    EditText field(String label, boolean number) {
        text(label, 14);
        EditText input = new EditText(this);
        input.setHint(label);
        input.setTextSize(16);
        input.setTextColor(StudentUi.INK);
        input.setSingleLine(true);
        input.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setMinimumHeight(StudentUi.dp(this, 52));
        if (number) input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        input.setSaveEnabled(false);
        content.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return input;
    }
    CheckBox check(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label); box.setTextSize(14); box.setTextColor(StudentUi.INK);
        box.setButtonTintList(ColorStateList.valueOf(StudentUi.BLUE));
        box.setMinHeight(StudentUi.dp(this, 52)); box.setSaveEnabled(false); content.addView(box); return box;
    }

    /**
     * Rebuilds content for the chosen action from preview. Delete lists bookings, passes, notices
     * and blockers; unlink is blocked when methods.remaining is one or less. A hard block shows
     * only a back button, so acknowledge, phrase and code are not created in that case.
     */
    void showForm(String selected, String selectedProvider) {
        action = selected; provider = selectedProvider;
        content.removeAllViews();
        boolean hardBlock = false;
        text(action.equals("delete") ? "회원 탈퇴 전 확인" : name(provider) + " 연결 해제", 24);
        text(preview.optString("email"), 14);
        if (action.equals("delete")) {
            JSONArray bookings = preview.optJSONArray("bookings"), passes = preview.optJSONArray("passes");
            text("취소할 예약 " + bookings.length() + "건 · 삭제할 AI 수업 기록 " + preview.optInt("lessonCount") + "건", 16);
            for (int i = 0; i < passes.length(); i++)
                text(passes.optJSONObject(i).optString("name") + " · 잔여 " + passes.optJSONObject(i).optInt("remaining") + "회", 14);
            text("예약은 취소하고 무료·체험 잔액을 회수해요. 학습 기록은 삭제하고 거래 원장은 분리 보관합니다. 녹음은 먼저 내려받아주세요.", 14);
            LinearLayout options = StudyPageUi.fold(content, "기록·파일 처리 자세히");
            JSONArray notices = preview.optJSONArray("notices");
            for (int i = 0; i < notices.length(); i++) options.addView(StudentUi.text(this, notices.optString(i), 14, false));
            JSONArray blockers = preview.optJSONArray("blockers");
            // Any server-reported blocker stops the closure form.
            hardBlock = blockers.length() > 0;
            for (int i = 0; i < blockers.length(); i++) text(blockers.optString(i), 16);
        } else {
            text("스터디콜 로그인 연결만 해제해요. 수업·수강권·예약·녹음은 유지되고 현재 로그인도 유지됩니다. 제공자 측 이용 동의는 해당 서비스의 연결 서비스 설정에서 별도로 확인해주세요.", 14);
            // The last remaining sign-in method cannot be unlinked.
            hardBlock = preview.optJSONObject("methods").optInt("remaining") <= 1;
            if (hardBlock) text("마지막 로그인 방법입니다. 다른 계정을 연결하거나 이메일 인증으로 비밀번호를 먼저 설정해주세요.", 16);
        }
        if (hardBlock) {
            status.setText("위 항목을 먼저 확인해주세요.");
            button("돌아가기", this::menu);
            return;
        }
        acknowledge = check(action.equals("delete") ? "처리 내용과 복구할 수 없음을 확인했습니다."
            : "다른 로그인 방법으로 계정에 접근할 수 있음을 확인했습니다.");
        deleteMedia = check("이 휴대폰에 저장된 본인 녹음·영상도 삭제합니다. 다른 계정 파일은 유지됩니다.");
        deleteMedia.setVisibility(action.equals("delete") ? View.VISIBLE : View.GONE);
        // phrase exists only for delete, and confirm reads it only in that case.
        phrase = action.equals("delete") ? field("확인을 위해 ‘탈퇴’를 입력해주세요.", false) : null;
        button("계정 이메일로 확인 코드 보내기", this::send);
        code = field("이메일 확인 코드 6자리", true);
        button(action.equals("delete") ? "확인하고 회원 탈퇴" : "확인하고 연결 해제", this::confirm);
        button("돌아가기", this::menu);
        status.setText("처리 내용을 확인하고 이메일로 본인 인증을 해주세요.");
    }
    /**
     * The preview revision goes with every request; getString throws if it is absent, which send
     * and submit show as a status message.
     */
    JSONObject body() throws Exception {
        return new JSONObject().put("action", action).put("provider", provider).put("revision", preview.getString("revision"));
    }
    void send() {
        if (busy || !current()) return;
        try {
            // body() is built before busy is set, so a failure here leaves the screen usable.
            JSONObject body = body(); busy = true;
            io.execute(() -> { try { message(request("/api/account/lifecycle/code", body, true).optString("message")); }
                catch (Exception e) { message(e.getMessage()); } finally { busy = false; } });
        } catch (Exception e) { message(e.getMessage()); }
    }
    /**
     * Checks run in order: not busy and still current, ServiceDomain.idle() reporting no active
     * call or recording, the acknowledgement ticked plus the exact phrase for delete, and a code
     * of exactly six ASCII digits. Only then is a final confirmation dialog shown.
     */
    void confirm() {
        if (busy || !current()) return;
        if (!ServiceDomain.idle()) { status.setText("통화와 녹음·영상 저장을 마친 뒤 다시 진행해주세요."); return; }
        if (!acknowledge.isChecked() || (action.equals("delete") && !"탈퇴".equals(phrase.getText().toString()))) {
            status.setText("처리 내용을 확인하고 ‘탈퇴’를 입력해주세요."); return;
        }
        if (!code.getText().toString().matches("[0-9]{6}")) { status.setText("이메일 확인 코드 6자리를 입력해주세요."); return; }
        // submit runs only from the positive button; the negative button just closes the dialog.
        new AlertDialog.Builder(this)
            .setTitle(action.equals("delete") ? "회원 탈퇴를 진행할까요?" : name(provider) + " 연결을 해제할까요?")
            .setMessage(action.equals("delete") ? "확인한 예약·수강권·학습 기록 처리를 진행하며 되돌릴 수 없습니다."
                : "이 로그인 방법으로는 다시 로그인할 수 없지만 다른 로그인 방법과 학습 기록은 유지됩니다.")
            .setNegativeButton("취소", null)
            .setPositiveButton(action.equals("delete") ? "회원 탈퇴" : "연결 해제", (dialog, value) -> submit())
            .show();
    }
    void submit() {
        try {
            JSONObject body = body().put("code", code.getText().toString()).put("acknowledged", true)
                .put("confirmation", action.equals("delete") ? "탈퇴" : "");
            // Captured as a local so the worker lambda keeps the action chosen now, even if
            // showForm changes the field later.
            boolean delete = action.equals("delete");
            if (delete) {
                // The receipt is stored first so the closure can still be checked after the session is gone.
                byte[] value = new byte[32]; new SecureRandom().nextBytes(value);
                String receipt = Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // commit is synchronous and its result is checked; if the receipt cannot be
                // stored, the request is never sent.
                if (!prefs.edit().putString("closureReceipt", receipt)
                        .putString("closureOwner", owner)
                        .putBoolean("closureDeleteMedia", deleteMedia.isChecked()).commit())
                    throw new IOException("기기에 처리 확인 정보를 저장하지 못했어요.");
                body.put("receipt", receipt);
            }
            busy = true;
            io.execute(() -> {
                try {
                    JSONObject value = request("/api/account/lifecycle/" + (delete ? "close" : "unlink"), body, true);
                    // After a successful close, recoverNow builds the result screen by polling
                    // status with the receipt.
                    if (delete) { recoverNow(); return; }
                    runOnUiThread(() -> { if (current()) { content.removeAllViews(); status.setText(value.optString("message"));
                        button("계정 상태 확인", this::load); } });
                } catch (Exception e) {
                    // If the close request failed, a status check with the stored receipt is still
                    // tried; only when it returns false or throws is the original error shown.
                    try { if (delete && recoverNow()) return; } catch (Exception ignored) {}
                    message(e.getMessage());
                } finally { busy = false; }
            });
        } catch (Exception e) { message(e.getMessage()); }
    }
    /**
     * Runs recoverNow in the background; when there is no receipt or the server does not know it,
     * falls back to load, and on failure offers a retry button.
     */
    void recover() {
        busy = true;
        io.execute(() -> {
            try {
                if (!recoverNow()) runOnUiThread(() -> { busy = false; load(); });
            }
            catch (Exception e) { message(e.getMessage()); runOnUiThread(() -> {
                content.removeAllViews();
                StudentUi.button(content, "처리 상태 다시 확인", false, this::recover); }); }
            finally { busy = false; }
        });
    }

    /**
     * Returns false when no receipt is stored or the server replies not_found, clearing the
     * receipt keys in that case. Otherwise it signs this device out if the receipt's owner is
     * still the stored account, then shows either a pending message with a retry or, on
     * "completed", purges media if requested, drops the receipt and shows the final screen. It
     * runs on the worker thread, and the status request sends no session.
     */
    boolean recoverNow() throws Exception {
        String receipt = prefs.getString("closureReceipt", "");
        if (receipt.isEmpty()) return false;
        JSONObject value = request("/api/account/lifecycle/status",
            new JSONObject().put("receipt", receipt), false);
        if ("not_found".equals(value.optString("status"))) {
            prefs.edit().remove("closureReceipt").remove("closureOwner")
                .remove("closureDeleteMedia").commit();
            return false;
        }
        String targetOwner = prefs.getString("closureOwner", "");
        boolean deleteMedia = prefs.getBoolean("closureDeleteMedia", false);
        // Sign-out applies only to the account the receipt belongs to, so an account signed in
        // later keeps its data. After it, current() is false, and the result buttons below are
        // added with StudentUi.button directly, without that check.
        if (targetOwner.equals(prefs.getString("accountId", ""))) {
            if (CallApp.app.service != null) stopService(new Intent(this, CallService.class));
            prefs.edit().remove("accountId").remove("accountEmail")
                .remove("accountSession").remove("token").remove("name")
                .putBoolean("acceptCalls", false).commit();
        }
        Runnable finish;
        // Any status other than completed counts as still in progress; the receipt is kept so a
        // later recover can finish.
        if (!"completed".equals(value.optString("status")))
            finish = () -> { content.removeAllViews();
                status.setText("탈퇴 요청이 접수됐어요. 기록 삭제를 마무리하는 중입니다.");
                StudentUi.button(content, "처리 상태 다시 확인", false, this::recover); };
        else {
            if (deleteMedia) {
                // Waits for pending recorder writes before scanning, so a file still being written
                // is included.
                LessonVideoRecorder.awaitPendingWrites();
                purgeMedia(new File(getFilesDir(), "recordings"), targetOwner);
            }
            // Receipt keys are removed only after the purge succeeds; a purge exception propagates
            // and keeps them for a retry.
            prefs.edit().remove("closureReceipt").remove("closureOwner")
                .remove("closureDeleteMedia").commit();
            finish = () -> { content.removeAllViews();
                status.setText("회원 탈퇴가 완료됐어요. 다른 기기와 직접 내려받은 녹음·영상은 별도로 관리해주세요.");
                StudentUi.button(content, "처음으로", false, () -> {
                    startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish(); }); };
        }
        runOnUiThread(finish);
        return true;
    }

    // Deletes recordings whose metadata names the given account, along with their temporary files.
    static void purgeMedia(File directory, String targetOwner) throws Exception {
        // An empty owner is rejected because metadata without accountId reads as empty and would
        // match every such file.
        if (targetOwner.isEmpty()) throw new IOException("파일 소유자를 확인할 수 없습니다.");
        // Only metadata named as a 36-character hex-and-dash id followed by .wav.json or .mp4.json
        // is considered; listFiles returns null when the directory is missing or unreadable.
        java.io.File[] metas = directory.listFiles((dir, name) ->
            name.matches("[0-9a-fA-F-]{36}\\.(wav|mp4)\\.json"));
        if (metas == null) return;
        for (java.io.File meta : metas) {
            JSONObject value;
            try { value = new JSONObject(new String(java.nio.file.Files.readAllBytes(meta.toPath()),
                java.nio.charset.StandardCharsets.UTF_8)); }
            catch (Exception e) { continue; }
            if (!targetOwner.equals(value.optString("accountId"))) continue;
            // Stripping ".json" gives the media file, e.g. "<id>.mp4.json" becomes "<id>.mp4".
            java.io.File media = new java.io.File(directory,
                meta.getName().substring(0, meta.getName().length() - ".json".length()));
            // The media file's canonical parent must be the recordings directory itself before
            // anything is deleted.
            if (!media.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
                throw new IOException("파일 경로를 확인해주세요.");
            if (media.getName().endsWith(".mp4")) {
                // An mp4 recording may have a separate "<name>.video.mp4" file beside it, removed
                // first.
                java.io.File companion = new java.io.File(media.getPath() + ".video.mp4");
                if (companion.exists() && !companion.delete())
                    throw new IOException("임시 영상 파일 삭제를 완료하지 못했어요.");
            }
            if (media.exists() && !media.delete())
                throw new IOException("일부 기기 파일 삭제를 완료하지 못했어요. 다시 확인해주세요.");
            java.io.File pending = new java.io.File(meta.getPath() + ".tmp");
            if (pending.exists() && !pending.delete())
                throw new IOException("임시 파일 정보를 지우지 못했어요.");
            // The metadata goes last, so an interrupted purge leaves it behind and a rerun finds
            // the recording again.
            if (!meta.delete())
                throw new IOException("파일 정보를 지우지 못했어요. 다시 확인해주세요.");
        }
    }
    /**
     * destroyed is set first so queued callbacks bail out; shutdown lets a running request finish
     * but accepts no new tasks.
     */
    @Override protected void onDestroy() { destroyed = true; io.shutdown(); super.onDestroy(); }
}
