// Part of the replacement of the app's backend, written for this project: the speaking assessments' list, report, plan and cycle (api.md §10), and the read-aloud endpoints PronunciationActivity calls (a review card's sentence and an assessment's reading part).
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Assessments are the records the assessment lessons leave in state.table("assessments") (AiLessonsApi). Here they get the
 * comparison with the previous ready one (made when read), their plan (prescription, applied_at, accepted_level,
 * accepted_topic: apply) and their reading part (reading: the latest read-aloud attempt plus status). An applied plan's
 * curriculum advances with each AI lesson completed after it was applied. The latest attempt at a card's sentence is
 * table "cardReadings" (card id → attempt with its text).
 */
public final class AssessmentsApi {
  static void install(Server s) {
    s.route("GET", "/api/assessments", r -> {
      Account a = r.account(); JSONObject p = AccountApi.profile(s, a); JSONArray list = new JSONArray(); List<JSONObject> mine = mine(s, a);
      for (JSONObject x : mine) list.put(view(mine, x));
      return Server.json("assessments", list, "guidedStart", s.seed.object("onboarding").optBoolean("guidedStart"), "purchaseReady", true, "languageLabel", p.optString("language_label"),
          "available", true, "remaining", Math.max(0, s.seed.object("aiLessons").optInt("assessmentsPerDay", 3) - AiLessonsApi.assessmentsToday(s, a.id)),
          "profile", Server.json("goal", p.optString("goal"), "level", p.optString("level")), "cycle", cycle(s, a, mine));
    });
    s.route("GET", "/api/assessments/([^/]+)", r -> { Account a = r.account(); return Server.json("assessment", view(mine(s, a), find(s, a, r.group(1), false))); });
    s.route("POST", "/api/assessments/([^/]+)/apply", r -> {
      Account a = r.account(); JSONObject x = find(s, a, r.group(1), true), b = r.body(); String level = b.optString("level"), topic = b.optString("topic").trim(), criterion = b.optString("criterion").trim();
      if (x.optLong("applied_at") > 0) throw new Fail(409, "이미 확정한 진단이에요.");
      if (!List.of(AccountApi.LEVELS).contains(level)) throw new Fail(400, "추천 수준을 다시 선택해주세요.");
      if (topic.isEmpty() || topic.length() > 160 || criterion.isEmpty() || criterion.length() > 240) throw new Fail(400, "연습 주제(160자까지)와 성공 기준(240자까지)을 입력해주세요.");
      x.put("applied_at", System.currentTimeMillis()).put("accepted_level", level).put("accepted_topic", topic).put("prescription", Server.json("criterion", criterion, "curriculum", Server.json(
          "goal", level + " · " + topic + " 힌트 없이 해내기", "units", new JSONArray()
              .put(Server.json("title", topic + " · 핵심 표현", "practice", level + " 수준의 짧은 문장으로 " + topic + "에 필요한 표현을 말해봐요."))
              .put(Server.json("title", topic + " · 묻고 답하기", "practice", "AI의 질문에 두 문장 이상으로 답하고 한 번은 되물어요."))
              .put(Server.json("title", topic + " · 역할극", "practice", "역할극에서 " + criterion))
              .put(Server.json("title", topic + " · 힌트 없이 해보기", "practice", "힌트 없이 처음부터 끝까지: " + criterion)),
          "recommendation", "단계마다 음성 AI 수업 한 번으로 연습하고, 외국인 강사 수업으로 점검해도 좋아요.", "recommendedKind", "voice")));
      AccountApi.profile(s, a).put("level", level).put("practice_topic", topic);
      return Server.json("assessment", view(mine(s, a), x));
    });

    s.route("GET", "/api/pronunciation/cards/([^/]+)", r -> {
      Account a = r.account(); JSONObject c = LearningApi.card(s, a, r.group(1), null);
      return Server.json("text", c.optString("improved"), "scored", scored(a), "attempt", last(s, c));
    });
    s.route("POST", "/api/pronunciation/cards/([^/]+)/attempts", r -> {
      Account a = r.account(); JSONObject c = LearningApi.card(s, a, r.group(1), null), attempt = attempt(a, c.optString("improved"), r.body(), last(s, c));
      s.state.table("cardReadings").put(c.optString("id"), attempt); HomeApi.activity(s, a.id, "pronunciation", c.optString("id"), 0);
      return Server.json("attempt", attempt);
    });
    s.route("GET", "/api/pronunciation/assessments/([^/]+)", r -> {
      Account a = r.account(); JSONObject x = find(s, a, r.group(1), true);
      return Server.json("text", reading(s, a), "scored", scored(a), "attempt", x.optJSONObject("reading"));
    });
    s.route("POST", "/api/pronunciation/assessments/([^/]+)/attempts", r -> {
      Account a = r.account(); JSONObject x = find(s, a, r.group(1), true), attempt = attempt(a, reading(s, a), r.body(), x.optJSONObject("reading"));
      x.put("reading", new JSONObject(attempt.toString()).put("status", attempt.getJSONObject("report").has("sentenceScore") ? "ready" : "insufficient"));
      return Server.json("attempt", attempt);
    });
  }

  /** The account's assessments of its current learning profile, newest first. */
  static List<JSONObject> mine(Server s, Account a) throws Exception {
    String profile = AccountApi.profile(s, a).optString("id"); List<JSONObject> mine = new ArrayList<>();
    for (JSONObject x : s.state.<JSONObject>table("assessments").values()) { AiLessonsApi.Lesson l = s.state.<AiLessonsApi.Lesson>table("aiLessons").get(x.optString("id"));
      if (x.optString("accountId").equals(a.id) && (l == null || l.profileId.equals(profile))) mine.add(x); }
    mine.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("created_at")).reversed());
    return mine;
  }
  static JSONObject find(Server s, Account a, String id, boolean ready) {
    JSONObject x = s.state.<JSONObject>table("assessments").get(id);
    if (x == null || !x.optString("accountId").equals(a.id)) throw new Fail(404, "진단을 찾지 못했어요. 진단 목록을 새로고침해주세요.");
    if (ready && !x.optString("status").equals("ready")) throw new Fail(409, "결과가 나온 진단에서만 할 수 있어요.");
    return x;
  }
  /** What the phone gets: the record without accountId, with the comparison to the ready assessment before it. */
  static JSONObject view(List<JSONObject> mine, JSONObject x) throws Exception {
    JSONObject v = new JSONObject(x.toString()), before = null; v.remove("accountId");
    for (JSONObject o : mine) if (x.optString("status").equals("ready") && o.optString("status").equals("ready") && o.optLong("created_at") < x.optLong("created_at")
        && (before == null || o.optLong("created_at") > before.optLong("created_at"))) before = o;
    if (before != null) v.put("comparison", Server.json("previous", brief(before), "current", brief(x)));
    return v;
  }
  static JSONObject brief(JSONObject x) {
    JSONObject r = x.optJSONObject("report");
    return Server.json("level", r.optString("level"), "at", x.optLong("created_at"), "summary", r.optString("summary"), "topic", x.optString("accepted_topic", r.optString("topic")));
  }

  /** The cycle panel: levels of the ready assessments (oldest first) and the practice since the latest applied plan. */
  static JSONObject cycle(Server s, Account a, List<JSONObject> mine) throws Exception {
    JSONArray levels = new JSONArray(); JSONObject applied = applied(mine);
    for (int i = mine.size() - 1; i >= 0; i--) if (mine.get(i).optString("status").equals("ready"))
      levels.put(Server.json("level", mine.get(i).optJSONObject("report").optString("level"), "templateVersion", mine.get(i).opt("template_version")));
    if (applied == null) return Server.json("prescription", null, "progress", levels);
    int ai = practised(s, a, applied).size(), teacher = 0;
    for (CallsApi.Call c : s.calls.calls.values()) if (c.kind.equals("lesson") && a.id.equals(c.calleeId) && !c.live() && c.connectedAt > applied.optLong("applied_at")) teacher++;
    return Server.json("prescription", Server.json("topic", applied.optString("accepted_topic"), "criterion", applied.optJSONObject("prescription").optString("criterion")), "progress", levels,
        "aiCompleted", ai, "teacherCompleted", teacher, "retestTarget", 3, "retestReady", ai + teacher >= 3, "curriculum", progress(applied, ai, -1));
  }
  static JSONObject applied(List<JSONObject> mine) { JSONObject applied = null; for (JSONObject x : mine) if (x.optLong("applied_at") > (applied == null ? 0 : applied.optLong("applied_at"))) applied = x; return applied; }
  /** The completed AI lessons (voice, avatar) of the current profile since the plan was applied, oldest first. */
  static List<AiLessonsApi.Lesson> practised(Server s, Account a, JSONObject applied) throws Exception {
    String profile = AccountApi.profile(s, a).optString("id"); List<AiLessonsApi.Lesson> done = new ArrayList<>();
    for (AiLessonsApi.Lesson l : s.state.<AiLessonsApi.Lesson>table("aiLessons").values())
      if (l.accountId.equals(a.id) && l.profileId.equals(profile) && !l.kind.equals("assessment") && l.status.equals("completed") && l.startedAt > applied.optLong("applied_at")) done.add(l);
    done.sort(Comparator.comparingLong(l -> l.startedAt));
    return done;
  }
  static JSONObject progress(JSONObject applied, int completed, int stage) throws Exception {
    JSONArray units = applied.optJSONObject("prescription").optJSONObject("curriculum").optJSONArray("units"); int done = Math.min(completed, units.length());
    JSONObject p = Server.json("assessmentId", applied.optString("id"), "completed", done, "total", units.length(), "active", true,
        "next", done < units.length() ? Server.json("index", done, "title", units.optJSONObject(done).optString("title")) : null);
    if (stage >= 0 && stage < units.length()) p.put("stage", Server.json("index", stage, "title", units.optJSONObject(stage).optString("title")));
    return p;
  }
  /** A lesson result's curriculum: the latest applied plan, when the lesson came after it. */
  static JSONObject curriculum(Server s, Account a, AiLessonsApi.Lesson l) throws Exception {
    JSONObject applied = applied(mine(s, a));
    if (applied == null || l.kind.equals("assessment") || l.startedAt < applied.optLong("applied_at")) return null;
    List<AiLessonsApi.Lesson> done = practised(s, a, applied);
    return progress(applied, done.size(), done.indexOf(l));
  }

  static boolean scored(Account a) { return a.language.equals("en") || a.language.startsWith("en-"); }
  /** The reading part's text: the seeded sentences of the learning language, about ten seconds read aloud. */
  static String reading(Server s, Account a) {
    JSONArray lines = s.seed.object("readingSentences").optJSONArray(a.language); List<String> text = new ArrayList<>();
    for (int i = 0; lines != null && i < lines.length(); i++) text.add(lines.optString(i));
    return String.join(" ", text);
  }
  static JSONObject last(Server s, JSONObject card) { JSONObject last = s.state.<JSONObject>table("cardReadings").get(card.optString("id")); return last != null && last.optString("text").equals(card.optString("improved")) ? last : null; }
  /** Scores one take of text and compares it with the previous take's sentence score. */
  static JSONObject attempt(Account a, String text, JSONObject body, JSONObject previous) throws Exception {
    if (!scored(a)) throw new Fail(409, "이 언어는 점수 없이 다시 읽기만 할 수 있어요.");
    byte[] wav; try { wav = Base64.getDecoder().decode(body.optString("audio")); } catch (IllegalArgumentException e) { throw new Fail(400, "녹음 형식을 확인해주세요."); }
    JSONObject report = PronunciationScorer.report(text, PronunciationScorer.samples(wav)), attempt = Server.json("id", State.uuid(), "text", text, "at", System.currentTimeMillis(), "report", report);
    JSONObject before = previous == null ? null : previous.getJSONObject("report").optJSONObject("sentenceScore"), after = report.optJSONObject("sentenceScore");
    if (previous != null && after != null && before == null) attempt.put("scoreComparisonStatus", Server.json("message", "이전 읽기에는 점수가 없어 비교하지 못했어요."));
    if (before != null && after != null) { double delta = Math.round((after.getDouble("score") - before.getDouble("score")) * 10) / 10.0;
      attempt.put("scoreComparison", Server.json("before", before.getDouble("score"), "after", after.getDouble("score"), "delta", delta))
          .put("scoreComparisonStatus", Server.json("message", delta > 0 ? "지난 읽기보다 점수가 올랐어요." : delta < 0 ? "지난 읽기보다 낮아요. 천천히 또렷하게 다시 읽어보세요." : "지난 읽기와 점수가 같아요.")); }
    return attempt;
  }
}
