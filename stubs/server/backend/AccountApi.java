// Part of the replacement of the app's backend, written for this project: accounts, sign-in, profile, onboarding and passes (api.md §1, §2, §7, bootstrap).
package backend;

import backend.Server.Fail;
import backend.Server.Reply;
import backend.State.Account;
import backend.State.Pass;
import backend.State.Usage;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountApi {
  static final String[] LEVELS = {"A1", "A2", "B1"};

  static void install(Server s) {
    State st = s.state;
    s.route("GET", "/api/account/signup-policy", r -> Server.json("notice", st.policy.optString("notice"),
        "terms", document(st.policy, "terms"), "privacy", document(st.policy, "privacy")));
    s.route("GET", "/legal/([A-Za-z0-9.-]+)/(terms|privacy)\\.html", r -> {
      JSONObject doc = st.policy.getJSONObject(r.group(2));
      if (!doc.optString("version").equals(r.group(1))) throw new Fail(404, "지난 안내 문서예요. 가입 안내를 다시 불러와주세요.");
      return Reply.html(doc.optString("title"), doc.optString("html"));
    });
    s.route("POST", "/api/account/register", r -> register(s, r.body()));
    s.route("POST", "/api/account/login", r -> {
      JSONObject b = r.body(); Account a = st.byEmail(b.optString("email"));
      if (a == null || !a.matches(b.optString("password"))) throw new Fail(401, "이메일 또는 비밀번호가 맞지 않아요.");
      if (!a.role.equals(b.optString("role", "student"))) throw new Fail(403, "학생 계정으로 로그인해주세요. 강사 계정은 강사 화면에서 로그인해요.");
      String teacher = teacher(s, b.optString("code")); if (teacher != null) a.teacherId = teacher;
      return signedIn(s, a, b.optString("deviceToken"), false);
    });
    s.route("POST", "/api/account/logout", r -> {
      State.Session session = s.session(r.headers);
      st.sessions.remove(session.token); st.devices.remove(session.device);
      Server.Sock open = s.signal.online.remove(session.device); if (open != null) open.close("logged out");
      return Server.json("loggedOut", true);
    });
    s.route("GET", "/api/account/me", r -> Server.json("user", user(r.account())));
    s.route("GET", "/api/bootstrap", r -> {
      State.Session session = s.session(r.headers);
      return Server.json("token", session.device, "user", user(st.accounts.get(session.accountId)));
    });
    s.route("GET", "/api/workspace", r -> Server.json("profile", profile(s, r.account()), "avatarAvailable", s.seed.array("avatars").length() > 0));
    s.route("GET", "/api/learning-profile", r -> {
      Account a = r.account();
      return Server.json("language", a.language, "languages", s.seed.array("languages"), "profile", profile(s, a));
    });
    s.route("PATCH", "/api/learning-profile", r -> { save(s, r.account(), r.body()); return new JSONObject(); });
    s.route("GET", "/api/onboarding", r -> {
      Account a = r.account();
      return Server.json("required", !a.onboarded, "guidedStart", s.seed.object("onboarding").optBoolean("guidedStart"), "trialGranted", a.trialGranted);
    });
    s.route("POST", "/api/onboarding/complete", r -> {
      Account a = r.account(); save(s, a, r.body()); a.onboarded = true; trial(s, a);
      return Server.json("trialGranted", a.trialGranted);
    });
    s.route("GET", "/api/entitlements", r -> entitlements(s, r.account()));
  }

  static JSONObject document(JSONObject policy, String key) {
    String version = policy.optJSONObject(key).optString("version");
    return Server.json("version", version, "url", "/legal/" + version + "/" + key + ".html");
  }

  static JSONObject register(Server s, JSONObject b) throws Exception {
    State st = s.state; String email = b.optString("email").trim(), name = b.optString("name").trim();
    if (!"student".equals(b.optString("role"))) throw new Fail(403, "학생 계정만 앱에서 가입할 수 있어요.");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "이메일 주소를 확인해주세요.");
    if (b.optString("password").length() < 10) throw new Fail(400, "비밀번호는 10자 이상으로 정해주세요.");
    if (name.isEmpty()) throw new Fail(400, "학생 이름을 입력해주세요.");
    JSONObject agreed = b.optJSONObject("agreement");
    if (agreed == null || !agreed.optBoolean("termsAccepted") || !agreed.optBoolean("privacyAcknowledged"))
      throw new Fail(400, "이용약관 동의와 개인정보 처리 안내 확인이 필요합니다.");
    if (!agreed.optString("termsVersion").equals(st.policy.getJSONObject("terms").optString("version"))
        || !agreed.optString("privacyVersion").equals(st.policy.getJSONObject("privacy").optString("version")))
      throw new Fail(409, "가입 안내가 새로 바뀌었어요. 가입 안내를 다시 불러와 확인해주세요.");
    if (st.byEmail(email) != null) throw new Fail(409, "이미 가입된 이메일이에요. 로그인해주세요.");
    String teacher = teacher(s, b.optString("code"));
    Account a = st.add(State.uuid(), "student", email, name); a.teacherId = teacher; a.password(b.optString("password"));
    return signedIn(s, a, b.optString("deviceToken"), true);
  }

  /** The teacher a connection code (optional) assigns the student to: null without a code. */
  static String teacher(Server s, String code) {
    if (code.trim().isEmpty()) return null;
    JSONObject teacher = s.seed.find("teachers", "code", code.trim());
    if (teacher == null) throw new Fail(400, "강사 연결 코드를 확인해주세요.");
    return teacher.optString("id");
  }

  /**
   * Opens a session. The device's call token is kept when the device already belongs to this account; a device paired
   * without an account is adopted by a new account (adoptedDevice); otherwise the device gets a new call token.
   */
  static JSONObject signedIn(Server s, Account a, String deviceToken, boolean signup) throws Exception {
    State.Device d = s.state.devices.get(deviceToken); boolean adopted = false;
    if (d != null && d.accountId == null && signup) { d.accountId = a.id; adopted = true; }
    else if (d == null || !a.id.equals(d.accountId)) d = s.state.device(a.id);
    State.Session session = s.state.signIn(a, d);
    return Server.json("token", d.token, "sessionToken", session.token, "user", user(a), "adoptedDevice", adopted);
  }

  static JSONObject user(Account a) { return Server.json("id", a.id, "email", a.email, "name", a.name, "role", a.role); }

  /** The account's profile for its current language, made on first use (other areas read it too: voice config, lessons). */
  public static JSONObject profile(Server s, Account a) throws Exception {
    JSONObject p = a.profiles.get(a.language);
    if (p == null) a.profiles.put(a.language, p = Server.json("id", State.uuid(), "language", a.language, "name", a.name, "goal", "",
        "practice_topic", "", "history_enabled", false, "level", "A2"));
    return p.put("language_label", s.seed.languageLabel(a.language));
  }

  static void save(Server s, Account a, JSONObject b) throws Exception {
    JSONObject p = null;
    for (JSONObject one : a.profiles.values()) if (one.optString("id").equals(b.optString("profileId"))) p = one;
    if (p == null) throw new Fail(404, "학습 프로필을 찾지 못했어요. 다시 불러온 뒤 저장해주세요.");
    if (b.optString("name").trim().isEmpty()) throw new Fail(400, "수업에서 사용할 이름을 입력해주세요.");
    if (!List.of(LEVELS).contains(b.optString("level"))) throw new Fail(400, "학습 수준을 다시 선택해주세요.");
    p.put("name", b.optString("name").trim()).put("goal", b.optString("goal").trim()).put("level", b.optString("level"))
        .put("practice_topic", b.optString("practice_topic").trim()).put("history_enabled", b.optBoolean("history_enabled"));
  }

  /** The one trial pass per verified e-mail, given once onboarding is complete (e-mail verification calls this too). */
  public static boolean trial(Server s, Account a) {
    if (!a.verified || !a.onboarded || a.trialGranted || !s.state.trialEmails.add(a.email.toLowerCase())) return false;
    JSONObject t = s.seed.object("trial");
    s.state.grant(a.id, t.optString("kind", "voice"), t.optInt("quantity", 1), t.optInt("days", 14), t.optString("note"));
    return a.trialGranted = true;
  }

  static JSONObject entitlements(Server s, Account a) throws Exception {
    long now = System.currentTimeMillis(); JSONArray products = new JSONArray(), passes = new JSONArray(), usage = new JSONArray();
    JSONArray seeded = s.seed.array("products");
    for (int i = 0; i < seeded.length(); i++) {
      String id = seeded.getJSONObject(i).getString("id"); int remaining = 0, held = 0, soonest = 0; long next = 0;
      for (Pass p : s.state.passes) {
        if (!p.accountId.equals(a.id) || !p.product.equals(id) || p.expiresAt <= now) continue;
        if (p.paymentHold != null) { held += p.remaining; continue; }
        remaining += p.remaining;
        if (p.remaining > 0 && (next == 0 || p.expiresAt < next)) { next = p.expiresAt; soonest = 0; }
        if (p.remaining > 0 && p.expiresAt == next) soonest += p.remaining;
      }
      JSONObject product = Server.json("id", id, "kind", seeded.getJSONObject(i).getString("kind"), "remaining", remaining, "paymentHeld", held,
          "nextExpiresAt", next, "nextExpiringQuantity", soonest);
      for (String status : new String[] {"booked", "reserved", "active", "used"}) {
        int n = 0; for (Usage u : s.state.usage) if (u.accountId.equals(a.id) && u.product.equals(id) && u.status.equals(status)) n++;
        product.put(status, n);
      }
      products.put(product);
    }
    for (Pass p : s.state.passes) if (p.accountId.equals(a.id)) passes.put(Server.json("id", p.id, "product_id", p.product, "quantity", p.quantity,
        "remaining", p.remaining, "expires_at", p.expiresAt, "expired", p.expiresAt <= now, "payment_hold", p.paymentHold, "revoked", p.revoked, "note", p.note));
    for (int i = s.state.usage.size() - 1; i >= 0 && usage.length() < 100; i--) { Usage u = s.state.usage.get(i);
      if (u.accountId.equals(a.id)) usage.put(Server.json("id", u.id, "product_id", u.product, "status", u.status, "created_at", u.createdAt)); }
    return Server.json("products", products, "passes", passes, "usage", usage, "policy", s.seed.json.optString("entitlementPolicy"));
  }
}
