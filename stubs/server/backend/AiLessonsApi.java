// Part of the replacement of the app's backend, written for this project: the AI lessons — voice config, avatars and small talk, the /voice/lesson and /avatar/lesson sockets (api.md §12, §13, §17, §18) — and the records they leave.
package backend;

import backend.Server.Fail;
import backend.Server.Sock;
import backend.State.Account;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each AI lesson leaves a Lesson in state.table("aiLessons") (id → Lesson; the id is the voice sessionId and the avatar
 * lessonId = recordingId). status: active, then completed (the student stopped it, or it ended at its duration) or
 * interrupted (socket lost). transcript ({role user/tutor/avatar, text, at}) and corrections ({original, improved,
 * explanation}) are kept only while the profile's history is on, always for an assessment. A voice or avatar lesson takes
 * one pass of its kind at start (Usage active, then used; given back if the lesson ends before ready). An assessment
 * lesson takes no pass and leaves an assessment (api.md §10 fields plus accountId) in state.table("assessments")
 * (id = lesson id → JSONObject): active while it runs, then ready or insufficient by speaking time (assess). Small-talk
 * settings and remembered facts are kept per account in state.table("smallTalk") (accountId → SmallTalk).
 */
public final class AiLessonsApi {
  public static final class Lesson {
    public final String id = State.uuid(), accountId, kind, profileId, topic; public final long startedAt = System.currentTimeMillis();
    public String status = "active", avatarId, avatarName, inputMode, goalId, goalVariant, prescriptionId; public int goalVersion = -1, seconds, turns, stills;
    public long readyAt, endedAt, audioBytes; public boolean historyEnabled;
    public final List<JSONObject> transcript = new ArrayList<>(), corrections = new ArrayList<>();
    State.Usage usage; long pending; boolean answered;
    Lesson(String accountId, String kind, String profileId, String topic) { this.accountId = accountId; this.kind = kind; this.profileId = profileId; this.topic = topic; }
  }
  public static final class SmallTalk { public boolean camera, remember; public int version; public final List<JSONObject> facts = new ArrayList<>(); final Set<String> greeted = new HashSet<>(); }
  static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "ai-lesson-clock"); t.setDaemon(true); return t; });

  static void install(Server s) {
    s.route("GET", "/api/voice/config", r -> {
      JSONObject p = AccountApi.profile(s, r.account()); int remembered = 0;
      for (Lesson l : s.state.<Lesson>table("aiLessons").values()) if (l.profileId.equals(p.optString("id")) && l.historyEnabled && l.readyAt > 0 && !l.kind.equals("assessment")) remembered++;
      return Server.json("profile", p, "available", true, "rememberedLessons", remembered);
    });
    s.route("GET", "/avatar/api/avatars", r -> { r.account(); return Server.json("avatars", s.seed.array("avatars"), "defaultAvatarId", s.seed.json.optString("defaultAvatarId")); });
    s.route("GET", "/avatar/api/smalltalk", r -> smallTalk(s, r.account()));
    s.route("PATCH", "/avatar/api/smalltalk", r -> {
      Account a = r.account(); SmallTalk t = talk(s, a.id); JSONObject b = r.body();
      if (b.optInt("version", -1) != t.version) throw new Fail(409, "다른 기기에서 인사 설정이 바뀌었어요. 다시 불러와 선택해주세요.");
      t.camera = b.optBoolean("cameraEnabled"); t.remember = b.optBoolean("rememberEnabled"); t.version++;
      if (!t.remember) t.facts.clear();
      return smallTalk(s, a);
    });
    s.route("DELETE", "/avatar/api/smalltalk/memories", r -> { Account a = r.account(); talk(s, a.id).facts.clear(); talk(s, a.id).greeted.clear(); return smallTalk(s, a); });
    s.route("DELETE", "/avatar/api/smalltalk/memories/([^/]+)", r -> {
      Account a = r.account();
      if (!talk(s, a.id).facts.removeIf(f -> f.optString("id").equals(r.group(1)))) throw new Fail(404, "이미 지워진 잡담 기억이에요.");
      return smallTalk(s, a);
    });
    for (String path : new String[] {"/voice/lesson", "/avatar/lesson"}) s.socket(path, new Server.Channel() {
      public void message(Sock sock, JSONObject m) throws Exception { AiLessonsApi.message(s, sock, m, path.startsWith("/avatar")); }
      public void closed(Sock sock) { end(s, sock, "interrupted"); }
    });
  }

  static SmallTalk talk(Server s, String accountId) { return s.state.<SmallTalk>table("smallTalk").computeIfAbsent(accountId, k -> new SmallTalk()); }
  static JSONObject smallTalk(Server s, Account a) throws Exception {
    SmallTalk t = talk(s, a.id); JSONArray facts = new JSONArray();
    for (JSONObject f : t.facts) facts.put(Server.json("id", f.optString("id"), "quote", f.optString("quote")));
    return Server.json("settings", Server.json("cameraEnabled", t.camera, "rememberEnabled", t.remember, "version", t.version), "facts", facts,
        "historyEnabled", AccountApi.profile(s, a).optBoolean("history_enabled"));
  }

  /** Today's assessments of the account (Asia/Seoul day), attempts that never got an answer included. */
  public static int assessmentsToday(Server s, String accountId) {
    int n = 0;
    for (Object a : s.state.table("assessments").values()) if (accountId.equals(((JSONObject) a).optString("accountId"))
        && HomeApi.day(((JSONObject) a).optLong("created_at")).equals(HomeApi.day(System.currentTimeMillis()))) n++;
    return n;
  }

  static void message(Server s, Sock sock, JSONObject m, boolean avatar) throws Exception {
    Lesson l = (Lesson) sock.data.get("lesson");
    if (l == null) { if (m.optString("type").equals("start")) start(s, sock, m, avatar ? "avatar" : m.optString("mode").equals("assessment") ? "assessment" : "voice"); return; }
    if (!l.status.equals("active")) return;
    switch (m.optString("type")) {
      case "audio" -> heard(sock, l, Base64.getDecoder().decode(m.optString("data")).length, false);
      case "muted" -> heard(sock, l, 0, true);
      case "text" -> typed(s, sock, l, m.optString("text").trim());
      case "qualityPing" -> sock.send(Server.json("type", "qualityPong", "at", m.opt("at")));
      case "mediaReady" -> { if (avatar && l.readyAt == 0) ready(s, sock, l); }
      case "recordingReady" -> { if (avatar) say(sock, l, AvatarService.greeting(AccountApi.profile(s, s.state.accounts.get(l.accountId)).optString("name"),
          talk(s, l.accountId), l.historyEnabled) + " " + opening(s, l)); }
      case "video" -> { if (avatar) l.stills++; }
      case "stop" -> { end(s, sock, "completed"); sock.close("Lesson ended"); }
    }
  }

  static void start(Server s, Sock sock, JSONObject m, String kind) throws Exception {
    Account a = s.auth(sock.headers()); JSONObject p = AccountApi.profile(s, a), avatar = s.seed.find("avatars", "id", m.optString("avatarId"));
    if (!p.optString("id").equals(m.optString("profileId"))) throw new Fail(409, "학습 언어가 바뀌었어요. 화면을 다시 열어 수업을 준비해주세요.");
    if (kind.equals("avatar") && avatar == null) throw new Fail(404, "선택한 디지털 휴먼을 찾지 못했어요. 목록을 새로고침해주세요.");
    JSONObject prescription = s.state.<JSONObject>table("assessments").get(m.optString("prescriptionId"));
    if (m.has("prescriptionId") && (prescription == null || !a.id.equals(prescription.optString("accountId")) || !prescription.optString("status").equals("ready"))) throw new Fail(404, "진단 처방을 찾지 못했어요. 진단 화면에서 다시 시작해주세요.");
    if (kind.equals("assessment") && !m.optBoolean("assessmentConsent")) throw new Fail(400, "말하기 진단 안내에 동의한 뒤 시작해주세요.");
    if (kind.equals("assessment") && assessmentsToday(s, a.id) >= s.seed.object("aiLessons").optInt("assessmentsPerDay", 3)) throw new Fail(429, "오늘의 말하기 진단을 모두 사용했어요. 내일 다시 진단해주세요.");
    State.Usage usage = kind.equals("assessment") ? null : s.state.take(a.id, kind, "active");
    if (usage == null && !kind.equals("assessment")) throw new Fail(402, (kind.equals("voice") ? "음성 AI" : "디지털 휴먼") + " 수강권이 없어요. 내 수강권에서 잔여 횟수를 확인해주세요.");
    Lesson l = new Lesson(a.id, kind, p.optString("id"), s.seed.object("topics").has(m.optString("topic")) ? m.optString("topic") : "daily");
    l.usage = usage; l.historyEnabled = p.optBoolean("history_enabled"); l.prescriptionId = m.optString("prescriptionId", null);
    l.goalId = m.optString("goalId", null); l.goalVersion = m.optInt("goalVersion", -1); l.goalVariant = m.optString("goalVariant", null);
    l.seconds = kind.equals("avatar") ? (m.optInt("duration") == 120 ? 120 : 900) : s.seed.object("aiLessons").optInt(kind + "Seconds", 900);
    s.state.<Lesson>table("aiLessons").put(l.id, l); sock.data.put("lesson", l);
    if (kind.equals("assessment")) s.state.table("assessments").put(l.id, assessment(l, "active", null));
    if (!kind.equals("avatar")) { ready(s, sock, l); say(sock, l, opening(s, l)); return; }
    l.avatarId = avatar.optString("id"); l.avatarName = avatar.optString("name"); l.inputMode = m.optString("inputMode");
    sock.send(AvatarService.session(s, l));
  }

  /** The ready message; the lesson ends with ended once its duration from here has passed. */
  static void ready(Server s, Sock sock, Lesson l) {
    l.readyAt = System.currentTimeMillis();
    sock.send(l.kind.equals("avatar") ? Server.json("type", "ready", "lessonId", l.id, "recordingId", l.id, "duration", l.seconds)
        : Server.json("type", "ready", "sessionId", l.id, "duration", l.seconds, "historyEnabled", l.historyEnabled));
    clock.schedule(() -> { synchronized (s.state) { if (!l.status.equals("active")) return;
      sock.send(Server.json("type", "ended", "message", l.kind.equals("assessment") ? "진단 시간이 끝났어요. 결과를 정리하고 있어요." : "수업 시간이 다 되어 수업을 마쳤어요. 오늘의 대화는 수업 결과에서 확인해요."));
      end(s, sock, "completed"); sock.close("Lesson ended"); } }, l.seconds, TimeUnit.SECONDS);
  }

  static String opening(Server s, Lesson l) {
    String topic = s.seed.object("topics").optJSONObject(l.topic).optString("opening");
    if (l.kind.equals("assessment")) return s.seed.object("aiLessons").optString("assessmentOpening");
    JSONObject prescription = l.prescriptionId == null ? null : s.state.<JSONObject>table("assessments").get(l.prescriptionId);
    if (prescription != null) return "Today we practise: " + prescription.optString("accepted_topic", prescription.optJSONObject("report").optString("topic")) + ". " + topic;
    return (l.goalId != null ? "Let's work on your practice goal today. " : "") + topic;
  }

  /** A reply: one transcript line; over the voice socket also its sound, over the avatar socket turnComplete (its sound goes through the media room). */
  static void say(Sock sock, Lesson l, String text) {
    String role = l.kind.equals("avatar") ? "avatar" : "tutor";
    keep(l, role, text); sock.send(Server.json("type", "transcript", "role", role, "text", text));
    if (l.kind.equals("avatar")) sock.send(Server.json("type", "turnComplete"));
    else for (String chunk : AiTutor.speech(text)) sock.send(Server.json("type", "audio", "data", chunk));
  }
  static void keep(Lesson l, String role, String text) { if (l.historyEnabled || l.kind.equals("assessment")) l.transcript.add(Server.json("role", role, "text", text, "at", System.currentTimeMillis())); }

  /** The student's voice: every 4 s of it (or what there is, at least 0.5 s, when the mic is muted) is one turn. */
  static void heard(Sock sock, Lesson l, int bytes, boolean muted) {
    l.audioBytes += bytes; l.pending += bytes;
    if (l.pending < AiTutor.TURN_BYTES && !(muted && l.pending >= 16_000)) return;
    String line = "[음성 " + AiTutor.seconds(l.pending) + "초]"; keep(l, "user", line); l.turns++;
    sock.send(Server.json("type", "transcript", "role", "user", "text", line));
    say(sock, l, AiTutor.audio(l.pending)); l.pending = 0;
  }

  /** Typed text: echoed as the user's line over the voice socket (the avatar screen shows it itself), checked, answered. */
  static void typed(Server s, Sock sock, Lesson l, String text) {
    if (text.isEmpty()) return;
    keep(l, "user", text); l.turns++;
    if (!l.kind.equals("avatar")) sock.send(Server.json("type", "transcript", "role", "user", "text", text));
    JSONObject fix = AiTutor.correction(text);
    if (fix != null) { if (l.historyEnabled) l.corrections.add(fix); sock.send(Server.json("type", "feedback", "original", fix.optString("original"), "improved", fix.optString("improved"), "explanation", fix.optString("explanation"))); }
    SmallTalk t = talk(s, l.accountId);
    // The first typed answer to the avatar's greeting is the small talk a student may ask to have remembered.
    if (l.kind.equals("avatar") && !l.answered && t.remember && l.historyEnabled) t.facts.add(Server.json("id", State.uuid(), "quote", text, "at", System.currentTimeMillis()));
    l.answered = true;
    say(sock, l, AiTutor.text(text));
  }

  static void end(Server s, Sock sock, String status) {
    Lesson l = (Lesson) sock.data.get("lesson");
    if (l == null || !l.status.equals("active")) return;
    l.status = status; l.endedAt = System.currentTimeMillis();
    if (l.usage != null) { if (l.readyAt > 0) l.usage.status = "used"; else s.state.release(l.usage); }
    if (l.kind.equals("assessment")) assess(s, l);
    else if (l.readyAt > 0) HomeApi.activity(s, l.accountId, "lesson", l.id, (int) Math.max(1, Math.round((l.endedAt - l.readyAt) / 60_000.0)));
  }

  /**
   * The plain rule of the assessment stand-in: only the seconds of voice count. Under 20 s is insufficient; then A1 under
   * 60 s, A2 under 120 s, else B1, always with low confidence.
   */
  static void assess(Server s, Lesson l) {
    long said = l.audioBytes / 32_000;
    s.state.table("assessments").put(l.id, assessment(l, said < 20 ? "insufficient" : "ready", said < 20
        ? Server.json("message", "말한 시간이 " + said + "초로 짧아 수준을 정하지 못했어요. 다음 진단에서는 20초 이상 말해주세요.")
        : Server.json("level", said < 60 ? "A1" : said < 120 ? "A2" : "B1", "summary", said + "초 동안 " + l.turns + "번 이어 말했어요. 말한 시간으로 정한 참고 수준이에요.",
            "message", "말한 시간만 세는 자동 진단이라 참고용이에요.", "confidence", "low",
            "reasons", new JSONArray().put(Server.json("note", "말한 시간", "evidence", "음성 " + said + "초 · " + l.turns + "번의 발화")),
            "note", "20초 미만은 추가 발화 필요, 60초 미만 A1, 120초 미만 A2, 그 이상 B1로 정해요.",
            "topic", s.seed.object("topics").optJSONObject("daily").optString("label"), "criterion", "다음 진단에서 " + (said + 30) + "초 이상 이어 말하기")));
  }
  static JSONObject assessment(Lesson l, String status, JSONObject report) {
    return Server.json("id", l.id, "accountId", l.accountId, "status", status, "created_at", l.startedAt, "template_version", 1, "report", report);
  }
}
