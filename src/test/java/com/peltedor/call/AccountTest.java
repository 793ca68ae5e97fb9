package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import backend.AccountMoreApi;
import backend.Server;
import backend.State;
import fi.iki.elonen.NanoHTTPD;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account and sign-in jobs (issue 6, jobs 1-8) through the account screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * Kept so stop() can restore the real stdout.
   */
  final PrintStream console = System.out;
  final List<String> mails = new ArrayList<>();
  /**
   * Redirects stay unfollowed so browse() can read the 302 Location itself.
   */
  final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
  Server server;
  String base;
  SharedPreferences prefs;

  @Before public void start() throws Exception {
    // The e-mail stand-in prints each message to the server's log: the tests read the codes there.
    System.setOut(new PrintStream(console, true) { @Override public void println(String line) { synchronized (mails) { mails.add(line); } super.println(line); } });
    server = new Server(); base = server.start();
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);
    // commit() writes synchronously, so the screens built next read this server.
    prefs.edit().putString("server", base).commit();
  }
  @After public void stop() { server.stop(); System.setOut(console); }

  // 1. E-mail sign-up
  @Test public void signupServesThePolicyPagesAndANewVersionClearsTheTicks() throws Exception {
    StudentAccountActivity a = show(StudentAccountActivity.class, null);
    tap(a, "이메일로 가입하기");
    CheckBox terms = (CheckBox) view(a, "(필수) 이용약관에 동의합니다."), privacy = (CheckBox) view(a, "(필수) 개인정보 처리 안내를 확인했습니다.");
    // The tick boxes are enabled only once the policy has loaded.
    until(terms::isEnabled);
    tap(a, "이용약관 보기");
    // The terms link opens an outside view; the test fetches its URL directly.
    assertTrue(get(next(a).getData().toString()).contains("<h1>Learnex 이용약관</h1>"));
    terms.performClick(); privacy.performClick();
    policy("bad version"); tap(a, "가입 안내 다시 불러오기");
    until(() -> shows(a, "가입 안내를 불러오지 못했어요. 다시 불러온 뒤 가입해주세요."));
    // Loading a new terms version must clear earlier ticks, checked next.
    policy("2025.2"); tap(a, "가입 안내 다시 불러오기");
    until(terms::isEnabled);
    assertFalse(terms.isChecked() || privacy.isChecked());
    field(a, "이메일").setText("minji@example.com"); field(a, "비밀번호 (10자 이상)").setText("correct-horse-1"); field(a, "학생 이름").setText("김민지");
    terms.performClick(); privacy.performClick(); tap(a, "동의하고 가입하기");
    assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    // server.state is shared with the server's threads, so every read and write here holds its
    // lock.
    synchronized (server.state) { assertEquals(server.state.byEmail("minji@example.com").id, prefs.getString("accountId", "")); }
  }

  // 2. E-mail login and logout
  @Test public void loginShowsTheServersErrorAndLogoutEndsTheServerSession() throws Exception {
    synchronized (server.state) { server.state.add(State.uuid(), "student", "jun@example.com", "박준").password("right-password-1"); }
    StudentAccountActivity a = show(StudentAccountActivity.class, null);
    field(a, "이메일").setText("jun@example.com"); field(a, "비밀번호 (10자 이상)").setText("wrong-password-1"); tap(a, "학생 로그인");
    until(() -> shows(a, "이메일 또는 비밀번호가 맞지 않아요."));
    field(a, "비밀번호 (10자 이상)").setText("right-password-1"); tap(a, "학생 로그인");
    assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    String session = prefs.getString("accountSession", "");
    // Checked against the server both before and after logout, so the session really ends there
    // and not only locally.
    assertEquals(200, call("GET", "/api/account/me", session, null).getInt("http"));
    StudentAccountActivity mine = show(StudentAccountActivity.class, account());
    tap(mine, "로그아웃"); positive();
    until(() -> prefs.getString("accountSession", "").isEmpty());
    assertEquals(401, call("GET", "/api/account/me", session, null).getInt("http"));
  }

  // 3. Social sign-in and linking
  @Test public void socialSignInExchangesTheCodeAndLinkModeLinksTheProvider() throws Exception {
    SocialLoginActivity s = show(SocialLoginActivity.class, null);
    tap(s, "Google로 계속하기");
    // The redirect Location comes back to the app as a VIEW intent, as a browser would deliver it.
    SocialLoginActivity back = show(SocialLoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(browse(next(s), "sora@gmail.com", "한소라"))));
    assertEquals(MainActivity.class.getName(), next(back).getComponent().getClassName());
    assertEquals("sora@gmail.com", prefs.getString("accountEmail", ""));
    student("jun@example.com", "right-password-1");
    SocialLoginActivity link = show(SocialLoginActivity.class, new Intent().putExtra("link", true));
    tap(link, "네이버 계정 연결");
    SocialLoginActivity linked = show(SocialLoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(browse(next(link), "jun@naver.com", "박준"))));
    // Link mode returns to the account screen instead of home.
    assertEquals(StudentAccountActivity.class.getName(), next(linked).getComponent().getClassName());
    SocialLoginActivity again = show(SocialLoginActivity.class, new Intent().putExtra("link", true));
    until(() -> shows(again, "네이버 연결됨"));
    assertFalse(view(again, "네이버 연결됨").isEnabled());
  }

  @Test public void anExpiredUsedOrUnmatchedSocialCodeIsRefused() throws Exception {
    SocialLoginActivity s = show(SocialLoginActivity.class, null);
    tap(s, "카카오로 계속하기");
    String link = browse(next(s), "mina@kakao.com", "이미나");
    // Each pending social login is moved 11 minutes into the past, beyond its validity.
    synchronized (server.state) { for (AccountMoreApi.Social p : server.state.<AccountMoreApi.Social>table("social").values()) p.created -= 11 * 60_000; }
    SocialLoginActivity late = show(SocialLoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    until(() -> shows(late, "로그인 코드가 만료됐어요. 간편 로그인을 다시 시작해주세요."));
    // Someone who caught the code lacks the verifier: refused, and the code is spent for the app as well.
    SocialLoginActivity retry = show(SocialLoginActivity.class, null);
    tap(retry, "카카오로 계속하기");
    link = browse(next(retry), "mina@kakao.com", "이미나");
    // A well-formed 43-character verifier that is not the one the app holds.
    JSONObject stolen = call("POST", "/api/account/social/exchange", null, new JSONObject().put("code", Uri.parse(link).getQueryParameter("code")).put("verifier", "A".repeat(43)));
    assertEquals("로그인 확인 값이 맞지 않아요.", stolen.getString("error"));
    // The failed exchange has already spent the code, so the app's own later try is refused.
    SocialLoginActivity used = show(SocialLoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    until(() -> shows(used, "로그인 코드가 이미 사용됐거나 올바르지 않아요. 간편 로그인을 다시 시작해주세요."));
    assertEquals("", prefs.getString("accountSession", ""));
  }

  // 4. Learning profile and onboarding
  @Test public void theFirstProfileSaveCompletesOnboardingAndOffersTheTrialOnce() throws Exception {
    State.Account me = student("minji@example.com", "right-password-1");
    synchronized (server.state) { me.verified = true; }
    StudentAccountActivity a = show(StudentAccountActivity.class, null);
    until(() -> a.profileLoaded);
    field(a, "학습 목표").setText("여행에서 길 묻기"); tap(a, "학습 프로필 저장");
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("첫 대화를 시작해볼까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    field(a, "학습 목표").setText("공항에서 말하기"); tap(a, "학습 프로필 저장");
    // Waits for the second save to reach the server before counting passes: still only one.
    until(() -> { synchronized (server.state) { return me.profiles.get("en").optString("goal").equals("공항에서 말하기"); } });
    synchronized (server.state) { assertTrue(me.onboarded); assertEquals(1, server.state.passes.stream().filter(p -> p.accountId.equals(me.id)).count()); }
  }

  @Test public void guidedStartOpensTheAssessmentAfterTheFirstSave() throws Exception {
    student("minji@example.com", "right-password-1");
    synchronized (server.state) { server.seed.object("onboarding").put("guidedStart", true); }
    StudentAccountActivity a = show(StudentAccountActivity.class, null);
    until(() -> a.profileLoaded);
    // Guided start hides the learner level choice.
    assertFalse(a.learnerLevel.isShown());
    tap(a, "학습 프로필 저장");
    assertEquals(AssessmentActivity.class.getName(), next(a).getComponent().getClassName());
    assertTrue(a.isFinishing());
  }

  // 5. E-mail verification
  @Test public void verificationTakesTheMailedCodeAndTheTrialGoesOncePerEmail() throws Exception {
    State.Account me = student("minji@example.com", "right-password-1");
    // With the address in trialEmails, verification must not grant another trial.
    synchronized (server.state) { me.onboarded = true; server.state.trialEmails.add("minji@example.com"); }
    StudentAccountActivity a = show(StudentAccountActivity.class, account());
    until(() -> shows(a, "인증 코드 보내기"));
    tap(a, "인증 코드 보내기");
    until(() -> shows(a, "인증 메일을 발송했어요. 스팸함도 확인해주세요."));
    String code = code("minji@example.com");
    // wrong() changes only the last digit, so the reply is about the code and not its format.
    field(a, "이메일로 받은 6자리 코드").setText(wrong(code)); tap(a, "이메일 인증하기");
    until(() -> shows(a, "확인 코드가 맞지 않아요."));
    field(a, "이메일로 받은 6자리 코드").setText(code); tap(a, "이메일 인증하기");
    until(() -> shows(a, "✓ 이메일 인증 완료"));
    assertTrue(shows(a, "이 이메일은 이미 체험권이 지급되어 추가 지급되지 않습니다."));
    synchronized (server.state) { assertTrue(me.verified); assertFalse(me.trialGranted); }
  }

  // 6. Learning language
  @Test public void choosingALanguageSwitchesTheProfile() throws Exception {
    State.Account me = student("minji@example.com", "right-password-1");
    StudentAccountActivity a = show(StudentAccountActivity.class, null);
    until(() -> a.profileLoaded);
    tap(a, "학습 언어 · 영어");
    IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(701, pick.requestCode);
    LearningLanguageActivity l = show(LearningLanguageActivity.class, pick.intent);
    // Three languages are listed; index 1 is Japanese, as asserted below.
    until(() -> l.languages.getCount() == 3);
    l.languages.setSelection(1); tap(l, "이 언어로 학습하기");
    until(l::isFinishing);
    // Robolectric does not deliver results between activities, so the picker's result is handed
    // back by hand.
    shadowOf(a).receiveResult(pick.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
    until(() -> a.profileLoaded && a.languageChoice.getText().toString().equals("학습 언어 · 일본어"));
    // The existing English profile plus the new Japanese one.
    synchronized (server.state) { assertEquals("ja", me.language); assertEquals(2, me.profiles.size()); }
  }

  @Test public void aProfileReplyWithoutLanguagesOffersAReload() throws Exception {
    // Answers every request with the same body, which has no language list.
    NanoHTTPD older = new NanoHTTPD("127.0.0.1", 0) {
      @Override public NanoHTTPD.Response serve(IHTTPSession s) { return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"language\":\"en\",\"profile\":{\"id\":\"p1\"}}"); }
    };
    older.start();
    student("minji@example.com", "right-password-1");
    prefs.edit().putString("server", "http://127.0.0.1:" + older.getListeningPort()).commit();
    LearningLanguageActivity l = show(LearningLanguageActivity.class, null);
    until(() -> shows(l, "다시 불러오기"));
    assertEquals(0, l.languages.getCount());
    older.stop();
  }

  // 7. AccountSecurityActivity
  @Test public void aForgottenPasswordIsResetByTheMailedCode() throws Exception {
    State.Account jun;
    synchronized (server.state) { jun = server.state.add(State.uuid(), "student", "jun@example.com", "박준"); jun.password("old-password-1"); }
    AccountSecurityActivity s = show(AccountSecurityActivity.class, null);
    field(s, "가입한 이메일").setText("jun@example.com"); tap(s, "확인 코드 보내기");
    String code = code("jun@example.com");
    field(s, "이메일 확인 코드 6자리").setText(wrong(code)); field(s, "새 비밀번호 (10자 이상)").setText("new-password-1");
    // Waits for the send-code request to finish before saving.
    until(() -> !s.busy); tap(s, "비밀번호 저장하기");
    until(() -> !s.busy && shows(s, "확인 코드가 맞지 않아요."));
    field(s, "이메일 확인 코드 6자리").setText(code); tap(s, "비밀번호 저장하기");
    until(() -> shows(s, "비밀번호를 바꿨어요. 새 비밀번호로 로그인해주세요."));
    synchronized (server.state) { assertTrue(jun.matches("new-password-1")); }
  }

  @Test public void aSocialOnlyAccountSetsAPasswordByCode() throws Exception {
    State.Account me = student("sora@gmail.com", null);
    AccountSecurityActivity s = show(AccountSecurityActivity.class, null);
    // Signed in, so no address is typed; the code goes to the account's own e-mail.
    tap(s, "확인 코드 보내기");
    field(s, "이메일 확인 코드 6자리").setText(code("sora@gmail.com")); field(s, "새 비밀번호 (10자 이상)").setText("sora-password-1");
    until(() -> !s.busy); tap(s, "비밀번호 저장하기");
    until(() -> shows(s, "비밀번호를 저장했어요."));
    synchronized (server.state) { assertTrue(me.matches("sora-password-1")); }
  }

  @Test public void theLoginEmailChangesOnceTheNewAddressConfirmsTheCode() throws Exception {
    State.Account me = student("minji@example.com", "right-password-1");
    AccountSecurityActivity s = show(AccountSecurityActivity.class, new Intent().putExtra("emailChange", true));
    field(s, "새 이메일").setText("minji@new.example"); tap(s, "확인 코드 보내기");
    field(s, "이메일 확인 코드 6자리").setText(code("minji@new.example"));
    until(() -> !s.busy); tap(s, "이메일 변경하기");
    until(() -> shows(s, "로그인 이메일을 바꿨어요."));
    assertEquals("minji@new.example", prefs.getString("accountEmail", ""));
    synchronized (server.state) { assertEquals("minji@new.example", me.email); assertTrue(me.verified); }
  }

  // 8. Account lifecycle
  @Test public void theLastSignInMethodStaysAndASecondOneCanBeUnlinked() throws Exception {
    State.Account me = student("sora@gmail.com", null);
    // The key is provider:email, mapped to the account id.
    synchronized (server.state) { server.state.<String>table("socialLinks").put("google:sora@gmail.com", me.id); }
    AccountLifecycleActivity only = show(AccountLifecycleActivity.class, null);
    until(() -> shows(only, "Google 연결 해제")); tap(only, "Google 연결 해제");
    assertTrue(shows(only, "마지막 로그인 방법입니다. 다른 계정을 연결하거나 이메일 인증으로 비밀번호를 먼저 설정해주세요."));
    // The confirm step does not appear while Google is the only sign-in method.
    assertFalse(shows(only, "확인하고 연결 해제"));
    // A password gives a second method, so unlinking is offered.
    synchronized (server.state) { me.password("sora-password-1"); }
    AccountLifecycleActivity l = show(AccountLifecycleActivity.class, null);
    until(() -> shows(l, "Google 연결 해제")); tap(l, "Google 연결 해제");
    tap(l, "다른 로그인 방법으로 계정에 접근할 수 있음을 확인했습니다."); tap(l, "계정 이메일로 확인 코드 보내기");
    field(l, "이메일 확인 코드 6자리").setText(code("sora@gmail.com"));
    until(() -> !l.busy); tap(l, "확인하고 연결 해제"); positive();
    until(() -> shows(l, "Google 로그인 연결을 해제했어요. 다른 로그인 방법으로 계속 이용할 수 있어요."));
    synchronized (server.state) { assertTrue(server.state.table("socialLinks").isEmpty()); }
  }

  @Test public void closingTheAccountTakesTheCodeAndPhraseAndSignsOut() throws Exception {
    State.Account me = student("minji@example.com", "right-password-1");
    String session = prefs.getString("accountSession", "");
    // Three remaining uses, to be zeroed by the closure.
    State.Pass pass = server.grantPass(me.id, "voice", 3);
    AccountLifecycleActivity l = show(AccountLifecycleActivity.class, null);
    until(() -> shows(l, "예약·수강권·기록 처리 확인")); tap(l, "예약·수강권·기록 처리 확인");
    assertTrue(shows(l, "테스트 지급 · 잔여 3회"));
    tap(l, "처리 내용과 복구할 수 없음을 확인했습니다."); field(l, "확인을 위해 ‘탈퇴’를 입력해주세요.").setText("탈퇴");
    tap(l, "계정 이메일로 확인 코드 보내기");
    String code = code("minji@example.com");
    field(l, "이메일 확인 코드 6자리").setText(wrong(code));
    until(() -> !l.busy); tap(l, "확인하고 회원 탈퇴"); positive();
    until(() -> !l.busy && shows(l, "확인 코드가 맞지 않아요."));
    // A failed attempt leaves no closure receipt stored.
    assertEquals("", prefs.getString("closureReceipt", ""));
    field(l, "이메일 확인 코드 6자리").setText(code); tap(l, "확인하고 회원 탈퇴"); positive();
    until(() -> shows(l, "회원 탈퇴가 완료됐어요. 다른 기기와 직접 내려받은 녹음·영상은 별도로 관리해주세요."));
    assertEquals("", prefs.getString("accountId", ""));
    assertEquals(401, call("GET", "/api/account/me", session, null).getInt("http"));
    synchronized (server.state) { assertNull(server.state.byEmail("minji@example.com")); assertEquals(0, pass.remaining); }
  }

  @Test public void aClosureWhoseReplyWasLostIsFinishedAtTheNextStart() throws Exception {
    State.Account me = student("jun@example.com", "right-password-1");
    String session = prefs.getString("accountSession", ""), receipt = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
    JSONObject ask = new JSONObject().put("action", "delete").put("provider", "").put("revision", call("GET", "/api/account/lifecycle", session, null).getString("revision"));
    call("POST", "/api/account/lifecycle/code", session, ask);
    // Imitates an app that sent the close and stored its receipt but never got the reply; the
    // session is still saved.
    prefs.edit().putString("closureReceipt", receipt).putString("closureOwner", me.id).commit();
    JSONObject closed = call("POST", "/api/account/lifecycle/close", session, ask.put("code", code("jun@example.com")).put("acknowledged", true).put("confirmation", "탈퇴").put("receipt", receipt));
    assertEquals("completed", closed.getString("status"));
    MainActivity home = show(MainActivity.class, null);
    Intent next = next(home);
    while (next.getComponent() == null) next = next(home); // the permission request comes first
    assertEquals(AccountLifecycleActivity.class.getName(), next.getComponent().getClassName());
    AccountLifecycleActivity l = show(AccountLifecycleActivity.class, next);
    // The next start finishes the closure, clearing the session and the receipt.
    until(() -> shows(l, "회원 탈퇴가 완료됐어요. 다른 기기와 직접 내려받은 녹음·영상은 별도로 관리해주세요."));
    assertEquals("", prefs.getString("accountSession", ""));
    assertEquals("", prefs.getString("closureReceipt", ""));
  }

  /** A signed-in student; a null password makes a social-only account. */
  State.Account student(String email, String password) {
    synchronized (server.state) {
      // Every account made here gets the same name, whatever the e-mail.
      State.Account a = server.state.add(State.uuid(), "student", email, "김민지"); if (password != null) a.password(password);
      State.Device d = server.state.device(a.id);
      // Stores what a real sign-in would, so screens start signed in.
      prefs.edit().putString("accountId", a.id).putString("accountEmail", email).putString("name", a.name).putString("token", d.token)
          .putString("accountSession", server.state.signIn(a, d).token).commit();
      return a;
    }
  }
  void policy(String version) throws Exception { synchronized (server.state) { server.state.policy.getJSONObject("terms").put("version", version); } }
  /** The code the e-mail stand-in printed for the address (the log is then cleared). */
  String code(String email) {
    String[] found = new String[1];
    // Takes the six digits after "코드 "; the whole log is cleared on every poll, so each code can
    // be read only once.
    until(() -> { synchronized (mails) { for (String m : mails) if (m.startsWith("[mail] to " + email + ":")) found[0] = m.replaceAll(".*코드 (\\d{6}).*", "$1"); mails.clear(); } return found[0] != null; });
    return found[0];
  }
  /**
   * Adds 1 to the last digit, wrapping 9 to 0: 123459 becomes 123450.
   */
  static String wrong(String code) { return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10); }
  static Intent account() { return new Intent().putExtra(StudentAccountActivity.EXTRA_SECTION, StudentAccountActivity.SECTION_ACCOUNT); }

  /** The browser's part: the provider stand-in's page, then its form, whose answer redirects to the app. */
  String browse(Intent opened, String email, String name) throws Exception {
    String url = opened.getData().toString();
    assertTrue(get(url).contains("<form"));
    HttpUrl form = HttpUrl.get(url.replace("/start?", "/continue?")).newBuilder().addQueryParameter("email", email).addQueryParameter("name", name).build();
    // The Location is the app's return address carrying the code.
    try (Response r = http.newCall(new Request.Builder().url(form).build()).execute()) { assertEquals(302, r.code()); return r.header("Location"); }
  }
  String get(String url) throws Exception { try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) { assertEquals(200, r.code()); return r.body().string(); } }
  /** A direct call; the reply's HTTP status is added as "http". */
  JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
    // A null body makes GET requests carry none.
    Request.Builder b = new Request.Builder().url(base + path).method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
    if (session != null) b.header("Authorization", "Bearer " + session);
    // Error replies are parsed as JSON too, so callers can read "error".
    try (Response r = http.newCall(b.build()).execute()) { return new JSONObject(r.body().string()).put("http", r.code()); }
  }

  static <T extends Activity> T show(Class<T> screen, Intent intent) {
    // setClass points the intent at the screen; setup() runs the screen through to resumed.
    return Robolectric.buildActivity(screen, intent == null ? null : intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
  }
  /**
   * Waits for a started activity and consumes it, so each call sees the next one.
   */
  static Intent next(Activity a) { until(() -> shadowOf(a).peekNextStartedActivity() != null); return shadowOf(a).getNextStartedActivity(); }
  static void positive() { until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }
  /** Taps the view whose text or description is text, waiting until it is shown and enabled. */
  static void tap(Activity a, String text) { until(() -> find(a.getWindow().getDecorView(), text) != null && find(a.getWindow().getDecorView(), text).isEnabled()); find(a.getWindow().getDecorView(), text).performClick(); }
  static boolean shows(Activity a, String text) { return find(a.getWindow().getDecorView(), text) != null; }
  static View view(Activity a, String text) { View v = find(a.getWindow().getDecorView(), text); assertNotNull(text, v); return v; }
  static EditText field(Activity a, String hint) { EditText e = hinted(a.getWindow().getDecorView(), hint); assertNotNull(hint, e); return e; }
  static View find(View v, String text) {
    // Hidden subtrees are skipped, which lets tap() wait until a view is shown.
    if (v.getVisibility() != View.VISIBLE) return null;
    // EditTexts are excluded so typed text that matches a label is never found.
    if (!(v instanceof EditText) && (v instanceof TextView t && text.equals(t.getText().toString()) || v.getContentDescription() != null && text.equals(v.getContentDescription().toString()))) return v;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View found = find(g.getChildAt(i), text); if (found != null) return found; }
    return null;
  }
  static EditText hinted(View v, String hint) {
    if (v instanceof EditText e && e.getHint() != null && hint.equals(e.getHint().toString())) return e;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { EditText found = hinted(g.getChildAt(i), hint); if (found != null) return found; }
    return null;
  }
}
