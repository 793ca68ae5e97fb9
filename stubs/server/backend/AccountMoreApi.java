// Part of the replacement of the app's backend, written for this project: social sign-in (with a plain stand-in for the providers' sign-in pages), e-mail codes, learning language, password and e-mail recovery, unlinking and account closure (api.md §1, §2).
package backend;

import backend.Server.Fail;
import backend.Server.Reply;
import backend.State.Account;
import backend.State.Pass;
import backend.State.Usage;
import java.util.Base64;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountMoreApi {
  static final long TEN_MINUTES = 600_000;
  /** A social sign-in begun by /start: the browser step adds the provider account (email, name) and the one-use code. */
  public static final class Social {
    public final String provider, challenge, mode, accountId; public long created = System.currentTimeMillis(); public String email, name;
    Social(String provider, String challenge, String mode, String accountId) { this.provider = provider; this.challenge = challenge; this.mode = mode; this.accountId = accountId; }
  }
  /** A 6-digit code mailed to an address for one purpose. */
  public static final class Code { public final String code = String.format("%06d", State.random.nextInt(1_000_000)), to; public final long sentAt = System.currentTimeMillis(); Code(String to) { this.to = to; } }

  static void install(Server s) {
    State st = s.state; Map<String, Social> social = st.table("social"); Map<String, String> links = st.table("socialLinks"), closures = st.table("closures");
    s.route("GET", "/api/account/social/providers", r -> {
      Account a = r.headers.containsKey("authorization") ? r.account() : null; JSONArray list = new JSONArray(), seeded = s.seed.array("socialProviders");
      for (int i = 0; i < seeded.length(); i++) { String id = seeded.getJSONObject(i).getString("id");
        list.put(Server.json("id", id, "name", seeded.getJSONObject(i).getString("name"), "enabled", true, "linked", a != null && providers(s, a).contains(id))); }
      return Server.json("providers", list);
    });
    s.route("POST", "/api/account/social/([a-z]+)/start", r -> {
      String provider = provider(s, r.group(1)), challenge = r.body().optString("challenge"), mode = r.body().optString("mode");
      if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Fail(400, "로그인 요청 형식을 확인해주세요.");
      String state = State.secret(); social.put("state:" + state, new Social(provider, challenge, mode, mode.equals("link") ? r.account().id : null));
      return Server.json("url", s.base() + "/auth/social/" + provider + "/start?state=" + state);
    });
    // Unlike a provider's real sign-in page, this page checks no password or account: any
    // well-formed e-mail and name entered here become the provider account that /continue hands to
    // the app.
    s.route("GET", "/auth/social/([a-z]+)/start", r -> {
      String provider = provider(s, r.group(1)), name = name(s, provider), next = s.base() + "/auth/social/" + provider + "/continue?state=" + r.query("state");
      pending(social, "state:" + r.query("state"), provider);
      return Reply.html(name + " 로그인", "<h1>" + name + " 계정으로 Learnex에 로그인</h1><p>" + name + " 로그인을 대신하는 개발용 화면이에요. " + name
          + " 계정의 이메일과 이름을 넣고 계속하세요.</p><form method=\"get\" action=\"/auth/social/" + provider + "/continue\"><input type=\"hidden\" name=\"state\" value=\""
          + r.query("state") + "\"><input name=\"email\" type=\"email\" placeholder=\"이메일\"><input name=\"name\" placeholder=\"이름\"><button>계속</button></form><p>계속할 주소: "
          + next + "&email=…&name=…</p>");
    });
    s.route("GET", "/auth/social/([a-z]+)/continue", r -> {
      Social p = pending(social, "state:" + r.query("state"), provider(s, r.group(1))); String email = r.query("email") == null ? "" : r.query("email").trim();
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "이메일 주소를 확인해주세요.");
      social.remove("state:" + r.query("state")); p.email = email; p.name = r.query("name") == null || r.query("name").isBlank() ? email.split("@")[0] : r.query("name").trim();
      String code = State.secret(); social.put("code:" + code, p);
      return Reply.redirect("learnex://auth/social?code=" + code);
    });
    s.route("POST", "/api/account/social/exchange", r -> {
      Social p = social.remove("code:" + r.body().optString("code")); String verifier = r.body().optString("verifier");
      if (p == null) throw new Fail(400, "로그인 코드가 이미 사용됐거나 올바르지 않아요.");
      if (System.currentTimeMillis() - p.created > TEN_MINUTES) throw new Fail(400, "로그인 코드가 만료됐어요.");
      if (!verifier.matches("[A-Za-z0-9_-]{43}") || !Base64.getUrlEncoder().withoutPadding().encodeToString(State.sha256(verifier)).equals(p.challenge))
        throw new Fail(400, "로그인 확인 값이 맞지 않아요.");
      String key = p.provider + ":" + p.email.toLowerCase(), linked = links.get(key);
      if (p.mode.equals("link")) {
        Account a = st.accounts.get(p.accountId);
        if (a == null) throw new Fail(401, "로그인이 필요해요. 다시 로그인해주세요.");
        if (linked != null && !linked.equals(a.id)) throw new Fail(409, "이 " + name(s, p.provider) + " 계정은 다른 학생 계정에 연결돼 있어요.");
        if (providers(s, a).contains(p.provider) && linked == null) throw new Fail(409, "이미 다른 " + name(s, p.provider) + " 계정이 연결돼 있어요.");
        links.put(key, a.id); return Server.json("user", AccountApi.user(a), "linked", true);
      }
      Account a = linked == null ? null : st.accounts.get(linked);
      if (a == null && st.byEmail(p.email) != null) throw new Fail(409, "이미 이 이메일로 가입한 계정이 있어요. 이메일로 로그인한 뒤 계정 관리에서 간편 로그인을 연결해주세요.");
      if (a == null) { a = st.add(State.uuid(), "student", p.email, p.name); links.put(key, a.id); }
      return AccountApi.signedIn(s, a, "", false).put("linked", false);
    });

    s.route("GET", "/api/account/email-verification", r -> verification(s, r.account()));
    s.route("POST", "/api/account/email-verification/send", r -> {
      Account a = r.account(); if (a.verified) throw new Fail(409, "이미 인증된 이메일이에요.");
      send(s, "verify:" + a.id, a.email, "이메일 인증"); return new JSONObject();
    });
    s.route("POST", "/api/account/email-verification/confirm", r -> {
      Account a = r.account(); check(s, "verify:" + a.id, a.email, r.body().optString("code"));
      a.verified = true; AccountApi.trial(s, a); return verification(s, a);
    });

    s.route("POST", "/api/learning-language", r -> {
      Account a = r.account(); String code = r.body().optString("language");
      if (s.seed.find("languages", "code", code) == null) throw new Fail(400, "지원하지 않는 학습 언어예요.");
      if (!AccountApi.profile(s, a).optString("id").equals(r.body().optString("profileId"))) throw new Fail(409, "학습 프로필이 바뀌었어요. 다시 불러온 뒤 선택해주세요.");
      a.language = code; return Server.json("language", code, "profile", AccountApi.profile(s, a));
    });

    s.route("POST", "/api/account/password-reset/code", r -> {
      Account a = st.byEmail(r.body().optString("email"));
      if (a != null && a.role.equals("student")) send(s, "reset:" + a.id, a.email, "비밀번호 재설정");
      return Server.json("message", "가입한 이메일이면 확인 코드를 보냈어요. 10분 안에 입력해주세요.");
    });
    s.route("POST", "/api/account/password-reset", r -> {
      Account a = st.byEmail(r.body().optString("email")); String password = password(r.body());
      check(s, "reset:" + (a == null ? "" : a.id), a == null ? "" : a.email, r.body().optString("code")); a.password(password); return new JSONObject();
    });
    s.route("POST", "/api/account/password/code", r -> { Account a = r.account(); send(s, "password:" + a.id, a.email, "비밀번호 설정"); return new JSONObject(); });
    s.route("POST", "/api/account/password", r -> {
      Account a = r.account(); String password = password(r.body()); check(s, "password:" + a.id, a.email, r.body().optString("code")); a.password(password); return new JSONObject();
    });
    s.route("POST", "/api/account/email-change/code", r -> {
      Account a = r.account(); String email = free(st, a, r.body().optString("email").trim());
      send(s, "email:" + a.id, email, "로그인 이메일 변경"); return new JSONObject();
    });
    s.route("POST", "/api/account/email-change", r -> {
      Account a = r.account(); String email = free(st, a, r.body().optString("email").trim());
      check(s, "email:" + a.id, email, r.body().optString("code")); a.email = email; a.verified = true; AccountApi.trial(s, a);
      return Server.json("email", a.email);
    });

    s.route("GET", "/api/account/lifecycle", r -> lifecycle(s, r.account()));
    s.route("POST", "/api/account/lifecycle/code", r -> {
      Account a = fresh(s, r); JSONObject b = r.body();
      if (b.optString("action").equals("unlink")) unlinkable(s, a, b.optString("provider"));
      send(s, b.optString("action") + ":" + b.optString("provider") + ":" + a.id, a.email, b.optString("action").equals("unlink") ? "로그인 연결 해제" : "회원 탈퇴");
      return Server.json("message", "계정 이메일(" + a.email + ")로 확인 코드를 보냈어요. 10분 안에 입력해주세요.");
    });
    s.route("POST", "/api/account/lifecycle/unlink", r -> {
      Account a = fresh(s, r); JSONObject b = r.body(); String provider = b.optString("provider");
      if (!b.optBoolean("acknowledged")) throw new Fail(400, "처리 내용을 확인해주세요.");
      unlinkable(s, a, provider); check(s, "unlink:" + provider + ":" + a.id, a.email, b.optString("code"));
      links.entrySet().removeIf(e -> e.getValue().equals(a.id) && e.getKey().startsWith(provider + ":"));
      return Server.json("message", name(s, provider) + " 로그인 연결을 해제했어요. 다른 로그인 방법으로 계속 이용할 수 있어요.");
    });
    s.route("POST", "/api/account/lifecycle/close", r -> {
      Account a = fresh(s, r); JSONObject b = r.body(); JSONObject preview = lifecycle(s, a);
      if (!b.optBoolean("acknowledged") || !b.optString("confirmation").equals("탈퇴")) throw new Fail(400, "처리 내용을 확인하고 ‘탈퇴’를 입력해주세요.");
      if (!b.optString("receipt").matches("[A-Za-z0-9_-]{43}")) throw new Fail(400, "처리 확인 정보를 확인하지 못했어요. 다시 시도해주세요.");
      if (preview.getJSONArray("blockers").length() > 0) throw new Fail(409, preview.getJSONArray("blockers").getString(0));
      check(s, "delete::" + a.id, a.email, b.optString("code"));
      for (BookingsApi.Booking k : st.<BookingsApi.Booking>table("bookings").values()) if (k.accountId.equals(a.id) && k.status.equals("booked")) { k.status = "cancelled"; st.release(k.usage); }
      for (Pass p : st.passes) if (p.accountId.equals(a.id)) { p.revoked += p.remaining; p.remaining = 0; }
      links.values().removeIf(a.id::equals); a.profiles.clear(); st.accounts.remove(a.id);
      st.sessions.values().removeIf(x -> x.accountId.equals(a.id));
      for (Server.Sock open : s.signal.of(a.id)) open.close("account closed");
      st.devices.values().removeIf(d -> a.id.equals(d.accountId));
      closures.put(b.getString("receipt"), "completed");
      return Server.json("status", "completed");
    });
    s.route("POST", "/api/account/lifecycle/status", r -> Server.json("status", closures.getOrDefault(r.body().optString("receipt"), "not_found")));
  }

  static String provider(Server s, String id) { if (s.seed.find("socialProviders", "id", id) == null) throw new Fail(404, "지원하지 않는 간편 로그인이에요."); return id; }
  static String name(Server s, String id) { JSONObject p = s.seed.find("socialProviders", "id", id); return p == null ? id : p.optString("name"); }
  static Social pending(Map<String, Social> social, String key, String provider) {
    Social p = social.get(key);
    if (p == null || !p.provider.equals(provider) || System.currentTimeMillis() - p.created > TEN_MINUTES) throw new Fail(404, "로그인 요청이 만료됐어요. 앱에서 간편 로그인을 다시 시작해주세요.");
    return p;
  }
  /** The providers linked to the account, in the seed's order. */
  static java.util.List<String> providers(Server s, Account a) {
    Map<String, String> links = s.state.table("socialLinks"); java.util.List<String> list = new java.util.ArrayList<>(); JSONArray seeded = s.seed.array("socialProviders");
    for (int i = 0; i < seeded.length(); i++) { String id = seeded.optJSONObject(i).optString("id");
      for (Map.Entry<String, String> e : links.entrySet()) if (e.getValue().equals(a.id) && e.getKey().startsWith(id + ":") && !list.contains(id)) list.add(id); }
    return list;
  }

  static JSONObject verification(Server s, Account a) {
    String trial = a.trialGranted ? "granted" : s.state.trialEmails.contains(a.email.toLowerCase()) ? "already_claimed" : "pending";
    return Server.json("verified", a.verified, "trialStatus", trial, "email", a.email, "deliveryAvailable", true);
  }
  /** Mails a new code (the e-mail stand-in prints it to the server log); a new one for the same address waits 60 s. */
  static void send(Server s, String key, String to, String what) {
    Map<String, Code> codes = s.state.table("codes"); Code old = codes.get(key);
    if (old != null && old.to.equalsIgnoreCase(to) && System.currentTimeMillis() - old.sentAt < 60_000) throw new Fail(429, "확인 코드는 60초 뒤에 다시 보낼 수 있어요.");
    Code c = new Code(to); codes.put(key, c); s.mail(to, "Learnex " + what + " 확인 코드 " + c.code + " (10분 동안 유효)");
  }
  /** Takes the code sent to the address for key, or fails; a used or expired code is gone. */
  static void check(Server s, String key, String to, String code) {
    Map<String, Code> codes = s.state.table("codes"); Code c = codes.get(key);
    if (!code.matches("[0-9]{6}")) throw new Fail(400, "이메일 확인 코드 6자리를 입력해주세요.");
    if (c == null || !c.to.equalsIgnoreCase(to)) throw new Fail(400, "확인 코드를 먼저 받아주세요.");
    if (System.currentTimeMillis() - c.sentAt > TEN_MINUTES) { codes.remove(key); throw new Fail(400, "확인 코드가 만료됐어요. 코드를 다시 받아주세요."); }
    if (!c.code.equals(code)) throw new Fail(400, "확인 코드가 맞지 않아요.");
    codes.remove(key);
  }
  static String password(JSONObject b) { if (b.optString("password").length() < 10) throw new Fail(400, "비밀번호는 10자 이상으로 정해주세요."); return b.optString("password"); }
  /** A new login e-mail that no other account uses. */
  static String free(State st, Account a, String email) {
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "이메일 주소를 확인해주세요.");
    if (email.equalsIgnoreCase(a.email)) throw new Fail(400, "지금 쓰는 이메일과 같아요.");
    if (st.byEmail(email) != null) throw new Fail(409, "이미 다른 계정에서 쓰는 이메일이에요.");
    return email;
  }

  /** What closing or unlinking would touch; revision is a digest of the rest, so a change in between is refused. */
  static JSONObject lifecycle(Server s, Account a) throws Exception {
    State st = s.state; java.util.List<String> linked = providers(s, a); JSONArray bookings = new JSONArray(), passes = new JSONArray(), blockers = new JSONArray(); int lessons = 0;
    for (BookingsApi.Booking k : st.<BookingsApi.Booking>table("bookings").values()) if (k.accountId.equals(a.id) && k.status.equals("booked")) bookings.put(k.id);
    for (Usage u : st.usage) if (u.accountId.equals(a.id)) {
      if (u.status.equals("active")) blockers.put("진행 중인 수업을 마친 뒤 탈퇴할 수 있어요.");
      if (!u.product.equals("human") && (u.status.equals("used") || u.status.equals("active"))) lessons++;
    }
    for (Pass p : st.passes) if (p.accountId.equals(a.id) && p.usable(System.currentTimeMillis()))
      passes.put(Server.json("name", p.note.isEmpty() ? p.product : p.note, "remaining", p.remaining));
    JSONObject preview = Server.json("email", a.email, "methods", Server.json("providers", new JSONArray(linked), "remaining", linked.size() + (a.hash.isEmpty() ? 0 : 1)),
        "bookings", bookings, "passes", passes, "lessonCount", lessons, "blockers", blockers, "notices", new JSONArray()
            .put("학습 프로필·수업 기록·복습 카드는 삭제되고 되돌릴 수 없어요.").put("결제와 수강권 거래 원장은 법정 보관 기간 동안 분리 보관해요.")
            .put("같은 이메일로 다시 가입해도 체험권은 다시 지급되지 않아요."));
    return preview.put("revision", Base64.getUrlEncoder().withoutPadding().encodeToString(State.sha256(preview.toString())).substring(0, 22));
  }
  /** The signed-in account, when the request's revision is still the preview's. */
  static Account fresh(Server s, Server.Req r) throws Exception {
    Account a = r.account();
    if (!lifecycle(s, a).getString("revision").equals(r.body().optString("revision"))) throw new Fail(409, "계정 상태가 바뀌었어요. 새로고침한 뒤 다시 진행해주세요.");
    return a;
  }
  static void unlinkable(Server s, Account a, String provider) throws Exception {
    if (!providers(s, a).contains(provider)) throw new Fail(404, "연결된 간편 로그인이 아니에요.");
    if (lifecycle(s, a).getJSONObject("methods").getInt("remaining") <= 1) throw new Fail(409, "마지막 로그인 방법은 해제할 수 없어요. 다른 계정을 연결하거나 비밀번호를 먼저 설정해주세요.");
  }
}
