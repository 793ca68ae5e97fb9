package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Password and login e-mail recovery by an e-mailed 6-digit code, as in AccountLifecycleActivity:
 * signed out, reset a forgotten password; signed in, set or change the password (also for
 * social-only accounts); with extra emailChange, move the login to a new e-mail address.
 */
public class AccountSecurityActivity extends Activity {
    SharedPreferences prefs; String owner, session, base, path; StudyPageUi page; LinearLayout content; TextView status;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    volatile boolean busy, destroyed;
    EditText email, code, password;

    @Override public void onCreate(Bundle b) { super.onCreate(b);
        prefs = getSharedPreferences("call", MODE_PRIVATE); owner = prefs.getString("accountId", ""); session = prefs.getString("accountSession", ""); base = prefs.getString("server", "https://call.server.example").replaceAll("/+$", "");
        boolean signedIn = !owner.isEmpty() && !session.isEmpty(), emailChange = signedIn && getIntent().getBooleanExtra("emailChange", false);
        path = !signedIn ? "/api/account/password-reset" : emailChange ? "/api/account/email-change" : "/api/account/password";
        page = new StudyPageUi(this, !signedIn ? "비밀번호 재설정" : emailChange ? "이메일 변경" : "비밀번호 설정"); page.attach();
        status = StudentUi.text(this, "", 14, false); page.body.addView(status); content = StudentUi.column(this); page.body.addView(content);
        if (!signedIn) status.setText("가입한 이메일로 확인 코드를 보내드려요. 코드를 입력하고 새 비밀번호를 정하세요.");
        else if (emailChange) status.setText("새 이메일로 확인 코드를 보내드려요. 확인되면 그 이메일로 로그인해요.");
        else status.setText("계정 이메일(" + prefs.getString("accountEmail", "") + ")로 확인 코드를 보내드려요. 간편 로그인만 쓰던 계정도 비밀번호를 정할 수 있어요.");
        if (!signedIn || emailChange) email = field(emailChange ? "새 이메일" : "가입한 이메일", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        StudentUi.button(content, "확인 코드 보내기", false, () -> { if (!busy && current()) send(); });
        code = field("이메일 확인 코드 6자리", InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        if (!emailChange) password = field("새 비밀번호 (10자 이상)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.action(emailChange ? "이메일 변경하기" : "비밀번호 저장하기", true, () -> { if (!busy && current()) confirm(); });
    }
    /** Replies are dropped once the stored account, session or server changed, or the screen closed. */
    boolean current() { return !destroyed && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")) && base.equals(prefs.getString("server", "https://call.server.example").replaceAll("/+$", "")); }
    EditText field(String label, int type) { content.addView(StudentUi.text(this, label, 14, false)); EditText input = new EditText(this); input.setHint(label); input.setTextSize(16); input.setTextColor(StudentUi.INK); input.setSingleLine(true); input.setInputType(type); input.setMinimumHeight(StudentUi.dp(this, 52)); input.setSaveEnabled(false); content.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return input; }
    JSONObject request(String path, JSONObject body) throws Exception {
        if (!SocialLoginActivity.safeBase(base)) throw new IOException("서버 주소를 확인해주세요.");
        Request.Builder builder = new Request.Builder().url(base + path).post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (!owner.isEmpty()) builder.header("Authorization", "Bearer " + session);
        try (Response response = http.newCall(builder.build()).execute()) { JSONObject json;
            try { json = new JSONObject(response.body().string()); } catch (Exception e) { throw new IOException(response.code() == 401 ? "학생 로그인이 필요합니다." : "서버 응답을 확인하지 못했어요."); }
            if (!response.isSuccessful()) throw new IOException(json.optString("error", "다시 시도해주세요.")); return json; } }
    void run(String path, JSONObject body, java.util.function.Consumer<JSONObject> done) { busy = true;
        io.execute(() -> { try { JSONObject value = request(path, body); runOnUiThread(() -> { if (current()) done.accept(value); }); } catch (Exception e) { runOnUiThread(() -> { if (current()) status.setText(e.getMessage()); }); } finally { busy = false; } }); }
    JSONObject body() throws Exception { JSONObject body = new JSONObject(); if (email != null) body.put("email", email.getText().toString().trim()); return body; }
    void send() { try { if (email != null && email.getText().toString().trim().isEmpty()) { status.setText("이메일을 입력해주세요."); return; } run(path + "/code", body(), value -> status.setText(value.optString("message", "확인 코드를 보냈어요. 10분 안에 입력해주세요."))); } catch (Exception e) { status.setText(e.getMessage()); } }
    void confirm() {
        if (!code.getText().toString().matches("[0-9]{6}")) { status.setText("이메일 확인 코드 6자리를 입력해주세요."); return; }
        try { JSONObject body = body().put("code", code.getText().toString()); if (password != null) body.put("password", password.getText().toString());
            run(path, body, value -> { content.removeAllViews(); page.footer.setVisibility(android.view.View.GONE);
                // The login e-mail shown elsewhere is the stored one, so a changed address is stored at once.
                if (email != null && !owner.isEmpty()) prefs.edit().putString("accountEmail", value.optString("email", email.getText().toString().trim())).apply();
                status.setText(value.optString("message", owner.isEmpty() ? "비밀번호를 바꿨어요. 새 비밀번호로 로그인해주세요." : email != null ? "로그인 이메일을 바꿨어요." : "비밀번호를 저장했어요."));
                StudentUi.button(content, owner.isEmpty() ? "로그인하러 가기" : "돌아가기", true, this::finish); });
        } catch (Exception e) { status.setText(e.getMessage()); }
    }
    @Override public void onDestroy() { destroyed = true; io.shutdown(); super.onDestroy(); }
}
