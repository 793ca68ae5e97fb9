// Part of the replacement of the app's backend, written for this project: lesson history, lesson results and feedback, and review cards (api.md §9, §11); it installs the assessments and practice goals too.
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lessons are read where the lessons leave them: AI lessons in state.table("aiLessons") (AiLessonsApi.Lesson) and human
 * lesson calls in Server.calls (CallsApi.Call of kind "lesson"; the lesson id is the call id). Each correction an AI lesson
 * kept becomes a review card (table "reviewCards", card id → card JSON plus accountId; the id is derived from lesson id and
 * the correction's place). The reservation for the next AI lesson is table "reviewPlan" (accountId → plan), feedback is table
 * "lessonFeedback" (lesson id → feedback), and the replies to requestIds are table "learningRequests".
 */
public final class LearningApi {
  static final long MINUTE = 60_000, DAY = 86_400_000;
  /** The "good" intervals in days by streak (ReviewIntervals.GOOD_DAYS on the phone). */
  static final int[] GOOD_DAYS = {1, 3, 7, 14, 30};
  static final List<String> ISSUES = List.of("audio", "video", "connection", "response", "teaching");
  interface Work { JSONObject run() throws Exception; }

  static void install(Server s) {
    AssessmentsApi.install(s); GoalsApi.install(s);
    s.route("GET", "/api/lessons", r -> { JSONArray rows = new JSONArray(); for (JSONObject row : lessons(s, r.account())) rows.put(row); return Server.json("lessons", rows); });
    s.route("GET", "/api/workspace/lessons/([a-fA-F0-9-]{36})", r -> result(s, r.account(), r.group(1)));
    s.route("POST", "/api/workspace/lessons/([a-fA-F0-9-]{36})/review", r -> {
      Account a = r.account(); AiLessonsApi.Lesson l = s.state.<AiLessonsApi.Lesson>table("aiLessons").get(r.group(1));
      if (l == null || !l.accountId.equals(a.id)) throw new Fail(404, "수업을 찾지 못했어요.");
      if (!reviewable(l)) throw new Fail(409, "대화 저장이 켜진 완료 AI 수업에서 교정이 있을 때 복습을 연결할 수 있어요.");
      JSONObject first = null; for (JSONObject c : cards(s, a)) if (c.optString("lesson_id").equals(l.id) && c.isNull("hidden_at") && first == null) first = c;
      if (first == null) throw new Fail(409, "이 수업의 교정 카드를 모두 숨겼어요. 카드를 복원한 뒤 예약해주세요.");
      s.state.table("reviewPlan").put(a.id, plan(first)); return reply(s, a);
    });
    s.route("GET", "/api/lesson-feedback/([a-fA-F0-9-]{36})", r -> { owned(s, r.account(), r.group(1)); return Server.json("feedback", s.state.table("lessonFeedback").get(r.group(1))); });
    s.route("POST", "/api/lesson-feedback/([a-fA-F0-9-]{36})", r -> {
      JSONObject lesson = owned(s, r.account(), r.group(1)), b = r.body(); JSONArray issues = b.optJSONArray("issues") == null ? new JSONArray() : b.optJSONArray("issues");
      if (lesson.optLong("endedAt") == 0) throw new Fail(409, "수업이 끝난 뒤 의견을 남길 수 있어요.");
      if (b.optInt("rating") < 1 || b.optInt("rating") > 5) throw new Fail(400, "만족도를 선택해주세요.");
      for (int i = 0; i < issues.length(); i++) if (!ISSUES.contains(issues.optString(i))) throw new Fail(400, "불편 사항을 다시 선택해주세요.");
      if (b.optString("comment").length() > 2000) throw new Fail(400, "의견은 2000자까지 남길 수 있어요.");
      JSONObject feedback = Server.json("rating", b.optInt("rating"), "issues", issues, "comment", b.optString("comment"), "at", System.currentTimeMillis());
      s.state.table("lessonFeedback").put(r.group(1), feedback); return Server.json("feedback", feedback);
    });

    s.route("GET", "/api/review-cards", r -> {
      Account a = r.account(); String filter = r.query("filter") == null ? "due" : r.query("filter"), lesson = r.query("lessonId"); List<JSONObject> all = cards(s, a), deck = new ArrayList<>();
      int offset = Math.max(0, r.query("offset") == null ? 0 : Integer.parseInt(r.query("offset"))); long now = System.currentTimeMillis();
      for (JSONObject c : all) if ((lesson == null || lesson.isEmpty() || lesson.equals(c.optString("lesson_id")))
          && (filter.equals("hidden") ? !c.isNull("hidden_at") : c.isNull("hidden_at") && (!filter.equals("due") || c.optLong("due_at") <= now))) deck.add(c);
      deck.sort(Comparator.comparingLong(c -> c.optLong("due_at")));
      JSONArray page = new JSONArray(); for (int i = offset; i < Math.min(deck.size(), offset + 50); i++) page.put(deck.get(i));
      return reply(s, a).put("cards", page).put("hasMore", deck.size() > offset + 50).put("historyEnabled", AccountApi.profile(s, a).optBoolean("history_enabled"))
          .put("policy", "교정 카드는 대화 저장을 켠 AI 수업의 교정에서 만들어져요. 다시는 10분 뒤, 조금 어려움은 내일, 기억나요는 1·3·7·14·30일 간격으로 다시 만나요.");
    });
    s.route("POST", "/api/review-cards/([^/]+)/practice", r -> { Account a = r.account(); JSONObject b = r.body(); return once(s, a, b, () -> {
      JSONObject c = card(s, a, r.group(1), b); String rating = b.optString("rating"); long now = System.currentTimeMillis(); int streak = c.optInt("streak");
      if (!List.of("again", "hard", "good").contains(rating)) throw new Fail(400, "기억 정도를 다시 선택해주세요.");
      if (rating.equals("again")) c.put("due_at", now + 10 * MINUTE).put("streak", 0);
      else if (rating.equals("hard")) c.put("due_at", now + DAY);
      // A card already reviewed and not yet due keeps its schedule.
      else if (c.optInt("review_count") == 0 || c.optLong("due_at") <= now) c.put("due_at", now + GOOD_DAYS[Math.max(0, Math.min(streak, GOOD_DAYS.length - 1))] * DAY).put("streak", streak + 1);
      c.put("review_count", c.optInt("review_count") + 1).put("version", c.optInt("version") + 1);
      // A hard card is what the next AI lesson reviews, unless one is reserved already.
      if (!rating.equals("good") && !s.state.table("reviewPlan").containsKey(a.id) && AccountApi.profile(s, a).optBoolean("history_enabled")) s.state.table("reviewPlan").put(a.id, plan(c));
      HomeApi.activity(s, a.id, "review", c.optString("id"), 0);
      return reply(s, a).put("card", c);
    }); });
    s.route("POST", "/api/review-cards/([^/]+)/next-lesson", r -> {
      Account a = r.account(); JSONObject c = card(s, a, r.group(1), null);
      if (!AccountApi.profile(s, a).optBoolean("history_enabled")) throw new Fail(409, "대화 저장을 켠 뒤 다음 AI 수업 복습을 예약할 수 있어요.");
      if (!c.isNull("hidden_at")) throw new Fail(409, "숨긴 카드는 복습에 예약할 수 없어요.");
      s.state.table("reviewPlan").put(a.id, plan(c)); return reply(s, a);
    });
    s.route("DELETE", "/api/review-cards/next-lesson", r -> { Account a = r.account(); s.state.table("reviewPlan").remove(a.id); return reply(s, a); });
    s.route("PATCH", "/api/review-cards/([^/]+)", r -> { Account a = r.account(); JSONObject b = r.body(); return once(s, a, b, () -> {
      JSONObject c = card(s, a, r.group(1), b); String action = b.optString("action"); long now = System.currentTimeMillis();
      switch (action) {
        case "hide" -> c.put("hidden_at", now);
        case "restore" -> c.put("hidden_at", JSONObject.NULL);
        case "edit", "reset" -> { boolean edit = action.equals("edit");
          String original = edit ? b.optString("original").trim() : c.optString("source_original"), improved = edit ? b.optString("improved").trim() : c.optString("source_improved"),
              explanation = edit ? b.optString("explanation").trim() : c.optString("source_explanation");
          if (original.isEmpty() || improved.isEmpty() || Math.max(original.length(), Math.max(improved.length(), explanation.length())) > 2000) throw new Fail(400, "연습할 문장과 교정 문장을 2000자 안에서 입력해주세요.");
          // Saving the text starts the schedule again; the practice count stays.
          c.put("original", original).put("improved", improved).put("explanation", explanation).put("edited_at", edit ? now : JSONObject.NULL).put("due_at", now).put("streak", 0); }
        default -> throw new Fail(400, "카드 변경 내용을 확인해주세요.");
      }
      c.put("version", c.optInt("version") + 1);
      JSONObject reserved = s.state.<JSONObject>table("reviewPlan").get(a.id);
      if (!action.equals("restore") && reserved != null && reserved.optString("cardId").equals(c.optString("id"))) s.state.table("reviewPlan").remove(a.id);
      return reply(s, a).put("card", c);
    }); });
  }

  /** The reservation for the next AI lesson (null when there is none); AI lessons may read it. */
  public static JSONObject reviewPlan(Server s, String accountId) { return s.state.<JSONObject>table("reviewPlan").get(accountId); }

  /** The lessons an account sees, newest first: a student's AI lessons of the current profile (assessments have their own screen) and lesson calls; a teacher's lesson calls. */
  static List<JSONObject> lessons(Server s, Account a) throws Exception {
    List<JSONObject> rows = new ArrayList<>(); String profile = a.role.equals("student") ? AccountApi.profile(s, a).optString("id") : "";
    for (AiLessonsApi.Lesson l : s.state.<AiLessonsApi.Lesson>table("aiLessons").values()) if (l.accountId.equals(a.id) && !l.kind.equals("assessment") && l.profileId.equals(profile)) rows.add(row(l));
    for (CallsApi.Call c : s.calls.calls.values()) if (c.kind.equals("lesson") && (a.id.equals(c.calleeId) || a.id.equals(c.callerId))) rows.add(row(s, c));
    rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("startedAt")).reversed());
    return rows;
  }
  static JSONObject row(AiLessonsApi.Lesson l) {
    long end = l.endedAt > 0 ? l.endedAt : System.currentTimeMillis();
    return Server.json("id", l.id, "kind", "ai", "teacherType", l.kind, "teacherName", l.kind.equals("avatar") ? l.avatarName : "음성 AI", "topic", l.topic, "startedAt", l.startedAt,
        "connectedAt", l.readyAt, "endedAt", l.endedAt, "durationSeconds", l.readyAt > 0 ? (end - l.readyAt) / 1000 : 0, "status", l.status);
  }
  static JSONObject row(Server s, CallsApi.Call c) {
    Account teacher = s.state.accounts.get(c.callerId), student = s.state.accounts.get(c.calleeId); JSONObject seeded = s.seed.find("teachers", "id", c.callerId);
    BookingsApi.Booking b = c.bookingId == null ? null : s.state.<BookingsApi.Booking>table("bookings").get(c.bookingId);
    JSONObject brand = s.seed.find("brands", "id", b != null ? b.slot.brandId : seeded == null ? "" : seeded.optString("brand"));
    String status = c.live() ? "active" : c.status.equals("ended") ? "completed" : c.status.equals("failed") ? "interrupted" : c.status;
    return Server.json("id", c.id, "kind", "lesson", "teacherType", "human", "teacherName", teacher == null ? null : teacher.name, "studentName", student == null ? "" : student.name,
        "brand", brand == null ? null : Server.json("name", brand.optString("name")), "topic", null, "startedAt", c.createdAt, "connectedAt", c.connectedAt, "endedAt", c.endedAt,
        "durationSeconds", c.connectedAt > 0 && c.endedAt > 0 ? (c.endedAt - c.connectedAt) / 1000 : 0, "status", status);
  }
  /** The student's lesson row (an AI lesson or a lesson call), or a 404 reply. */
  static JSONObject owned(Server s, Account a, String id) {
    AiLessonsApi.Lesson l = s.state.<AiLessonsApi.Lesson>table("aiLessons").get(id); CallsApi.Call c = s.calls.calls.get(id);
    if (l != null && l.accountId.equals(a.id)) return row(l);
    if (c != null && c.kind.equals("lesson") && a.id.equals(c.calleeId)) return row(s, c);
    throw new Fail(404, "수업을 찾지 못했어요.");
  }
  static boolean reviewable(AiLessonsApi.Lesson l) { return !l.kind.equals("assessment") && l.status.equals("completed") && l.historyEnabled && !l.corrections.isEmpty(); }

  /** The result screen's data: the lesson, its report built from what the lesson kept, and the saved conversation. */
  static JSONObject result(Server s, Account a, String id) throws Exception {
    JSONObject lesson = owned(s, a, id); AiLessonsApi.Lesson l = s.state.<AiLessonsApi.Lesson>table("aiLessons").get(id);
    JSONArray transcript = new JSONArray(), corrections = new JSONArray(), strengths = new JSONArray();
    long minutes = Math.round(lesson.optLong("durationSeconds") / 60.0); String took = minutes < 1 ? "1분 미만" : minutes + "분";
    if (l == null) return Server.json("lesson", lesson, "report", Server.json("summary", lesson.optLong("connectedAt") > 0 ? "외국인 강사와 " + took + " 수업했어요." : "연결되지 않은 수업이에요.",
        "note", "강사 수업의 대화는 서버에 저장하지 않아요. 녹음은 수업한 기기에서 들을 수 있어요.", "corrections", corrections, "strengths", strengths, "reviewAvailable", false),
        "detail", Server.json("transcript", transcript, "feedback", corrections));
    List<String> fixed = new ArrayList<>(), right = new ArrayList<>(), spoken = new ArrayList<>();
    for (JSONObject c : l.corrections) { corrections.put(Server.json("original", c.optString("original"), "improved", c.optString("improved"), "explanation", c.optString("explanation"))); fixed.add(c.optString("original")); }
    for (JSONObject t : l.transcript) { transcript.put(Server.json("role", t.optString("role"), "text", t.optString("text")));
      if (!t.optString("role").equals("user")) continue;
      if (t.optString("text").matches("\\[음성 [0-9.]+초\\]")) spoken.add(t.optString("text")); else if (t.optString("text").matches("(?s).*[A-Za-z].*") && !fixed.contains(t.optString("text"))) right.add(t.optString("text")); }
    if (!right.isEmpty()) strengths.put(Server.json("title", "맞게 쓴 문장 " + right.size() + "개", "text", "첫 글자와 문장부호까지 지켜 쓴 문장이에요.", "evidence", String.join("\n", right)));
    if (!spoken.isEmpty()) { double seconds = 0; for (String line : spoken) seconds += Double.parseDouble(line.replaceAll("[^0-9.]", ""));
      strengths.put(Server.json("title", "음성으로 " + spoken.size() + "번 이어 말하기", "text", String.format(java.util.Locale.ROOT, "모두 %.1f초 동안 말했어요.", seconds), "evidence", String.join(" ", spoken))); }
    String topic = s.seed.object("topics").optJSONObject(l.topic) == null ? "대화" : s.seed.object("topics").optJSONObject(l.topic).optString("label");
    String summary = !l.historyEnabled && !l.kind.equals("assessment") ? "대화 저장이 꺼진 수업이라 대화와 교정을 보관하지 않았어요."
        : (l.kind.equals("avatar") ? "디지털 휴먼" : "음성 AI") + "와 " + took + " 대화하며 " + l.turns + "번 말했어요. 교정 표현 " + l.corrections.size() + "개를 저장했어요.";
    JSONObject last = l.corrections.isEmpty() ? null : l.corrections.get(l.corrections.size() - 1);
    JSONObject report = Server.json("summary", summary, "note", "교정과 잘한 점은 저장된 대화에서 정리했어요. 대화 저장을 켠 수업만 보관해요.", "corrections", corrections, "strengths", strengths,
        "curriculum", AssessmentsApi.curriculum(s, a, l), "practiceGoal", GoalsApi.summary(s, a.id, l.goalId), "reviewAvailable", reviewable(l),
        "nextPractice", last != null ? Server.json("title", "“" + last.optString("improved") + "” 다시 써보기", "prompt", "다음 AI 수업에서 이번에 교정받은 표현 " + l.corrections.size() + "개를 먼저 복습하고 대화를 이어가요.")
            : Server.json("title", topic + " 이어가기", "prompt", "다음 AI 수업에서 " + topic + "를 조금 더 길게 이어가요."));
    return Server.json("lesson", lesson, "report", report, "detail", Server.json("transcript", transcript, "feedback", corrections));
  }

  /** The account's cards, made first from corrections not yet carded. */
  static List<JSONObject> cards(Server s, Account a) {
    Map<String, JSONObject> table = s.state.table("reviewCards"); List<JSONObject> mine = new ArrayList<>();
    for (AiLessonsApi.Lesson l : s.state.<AiLessonsApi.Lesson>table("aiLessons").values()) if (l.accountId.equals(a.id)) for (int i = 0; i < l.corrections.size(); i++) {
      String id = UUID.nameUUIDFromBytes((l.id + ":" + i).getBytes(StandardCharsets.UTF_8)).toString(); JSONObject c = l.corrections.get(i);
      if (table.containsKey(id)) continue;
      table.put(id, Server.json("id", id, "accountId", a.id, "version", 1, "original", c.optString("original"), "improved", c.optString("improved"), "explanation", c.optString("explanation"),
          "source_original", c.optString("original"), "source_improved", c.optString("improved"), "source_explanation", c.optString("explanation"), "teacher_type", l.kind,
          "lesson_date", l.startedAt, "lesson_id", l.id, "edited_at", null, "hidden_at", null, "due_at", System.currentTimeMillis(), "streak", 0, "review_count", 0));
      HomeApi.activity(s, a.id, "expression", id, 0);
    }
    for (JSONObject c : table.values()) if (c.optString("accountId").equals(a.id)) mine.add(c);
    return mine;
  }
  /** The account's card; a stale version (when the body carries one) gets the reply the phone reloads on. */
  static JSONObject card(Server s, Account a, String id, JSONObject body) {
    cards(s, a); JSONObject c = s.state.<JSONObject>table("reviewCards").get(id);
    if (c == null || !c.optString("accountId").equals(a.id)) throw new Fail(404, "복습 카드를 찾지 못했어요. 목록을 새로고침해주세요.");
    if (body != null && body.optInt("version", -1) != c.optInt("version")) throw new Fail(409, "다른 기기에서 이 카드가 바뀌었어요.");
    return c;
  }
  static JSONObject plan(JSONObject card) { return Server.json("cardId", card.optString("id"), "lessonId", card.optString("lesson_id"), "original", card.optString("original"), "improved", card.optString("improved"), "explanation", card.optString("explanation")); }
  /** Every review-card reply carries the plan and the counts. */
  static JSONObject reply(Server s, Account a) {
    int due = 0, total = 0, hidden = 0; List<JSONObject> all = cards(s, a); long now = System.currentTimeMillis();
    for (JSONObject c : all) if (!c.isNull("hidden_at")) hidden++; else { total++; if (c.optLong("due_at") <= now) due++; }
    return Server.json("plan", reviewPlan(s, a.id), "stats", Server.json("due", due, "total", total, "hidden", hidden));
  }
  /** Applies a request once: a repeated requestId of the account gets the first reply again. */
  static JSONObject once(Server s, Account a, JSONObject body, Work work) throws Exception {
    String id = body.optString("requestId"); if (id.isEmpty()) return work.run();
    Map<String, JSONObject> done = s.state.table("learningRequests"); JSONObject reply = done.get(a.id + ":" + id);
    if (reply == null) done.put(a.id + ":" + id, reply = new JSONObject(work.run().toString()));
    return reply;
  }
}
