// Part of the replacement of the app's backend, written for this project: practice goals (api.md §3: /api/practice-goals and its actions confirm, experience and next).
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goals are table "practiceGoals" (id → goal as the phone reads it, plus accountId and createdAt; lessons are filled in when
 * read, from the AI lessons that carried the goal's id). state draft (the plan GoalPlanner made), then active (confirm).
 * progress {index, title, mode first/followup/next/variation, stage{index, title}, experience{notes}/null}: experience keeps
 * a note for the next goal lesson (mode followup); next moves to the plan's next step, after the last to a variation.
 */
public final class GoalsApi {
  static void install(Server s) {
    s.route("GET", "/api/practice-goals", r -> {
      Account a = r.account(); JSONObject p = AccountApi.profile(s, a); JSONArray goals = new JSONArray(); List<JSONObject> mine = new ArrayList<>();
      for (JSONObject g : s.state.<JSONObject>table("practiceGoals").values()) if (g.optString("accountId").equals(a.id) && g.optString("profileId").equals(p.optString("id"))) mine.add(g);
      mine.sort(Comparator.comparingLong((JSONObject g) -> g.optLong("createdAt")).reversed());
      for (JSONObject g : mine) goals.put(view(s, g));
      return Server.json("profileId", p.optString("id"), "historyEnabled", p.optBoolean("history_enabled"), "languageLabel", p.optString("language_label"), "language", p.optString("language"), "goals", goals);
    });
    s.route("POST", "/api/practice-goals", r -> { Account a = r.account(); JSONObject b = r.body(); return LearningApi.once(s, a, b, () -> {
      JSONObject p = profile(s, a, b); String request = b.optString("request").trim();
      if (!p.optBoolean("history_enabled")) throw new Fail(409, "목표와 수업 결과를 이어가려면 학습 프로필에서 대화 저장을 켜주세요.");
      if (request.length() < 4 || request.length() > 800) throw new Fail(400, "원하는 대화를 네 글자 이상 800자 이하로 입력해주세요.");
      JSONObject g = Server.json("id", State.uuid(), "accountId", a.id, "version", 1, "profileId", p.optString("id"), "language", p.optString("language"), "state", "draft", "request", request,
          "variant", "constraint", "plan", GoalPlanner.plan(request, p.optString("language_label"), p.optString("level")), "progress", null, "createdAt", System.currentTimeMillis());
      s.state.table("practiceGoals").put(g.optString("id"), g);
      return Server.json("goal", view(s, g));
    }); });
    s.route("POST", "/api/practice-goals/([^/]+)/(confirm|experience|next)", r -> { Account a = r.account(); JSONObject b = r.body(); return LearningApi.once(s, a, b, () -> {
      profile(s, a, b); JSONObject g = s.state.<JSONObject>table("practiceGoals").get(r.group(1)); String action = r.group(2);
      if (g == null || !g.optString("accountId").equals(a.id)) throw new Fail(404, "목표를 찾지 못했어요. 최신 목표를 다시 불러와주세요.");
      if (b.optInt("version", -1) != g.optInt("version")) throw new Fail(409, "다른 기기에서 목표가 바뀌었어요. 최신 목표를 다시 불러와주세요.");
      JSONObject plan = g.getJSONObject("plan"), progress = g.optJSONObject("progress"); JSONArray steps = plan.getJSONArray("steps");
      if (action.equals("confirm")) { if (!g.optString("state").equals("draft")) throw new Fail(409, "이미 확인한 계획이에요."); g.put("state", "active").put("progress", progress(steps, 0, "first", steps.optString(0))); }
      else if (!g.optString("state").equals("active")) throw new Fail(409, "계획을 먼저 확인해주세요.");
      else if (action.equals("experience")) { String notes = b.optString("notes").trim();
        if (notes.isEmpty() || notes.length() > 800) throw new Fail(400, "실제로 해본 경험을 800자 안에서 적어주세요.");
        progress.put("experience", Server.json("notes", notes, "at", System.currentTimeMillis())).put("mode", "followup"); }
      else { boolean practised = false; JSONArray lessons = lessons(s, g); for (int i = 0; i < lessons.length(); i++) practised |= !lessons.getJSONObject(i).optString("status").equals("active");
        if (!practised) throw new Fail(409, "목표 수업을 한 번 마친 뒤 다음 연습으로 넘어갈 수 있어요.");
        int at = progress.optInt("index") + 1;
        g.put("progress", at < steps.length() ? progress(steps, at, "next", steps.optString(at)) : progress(steps, steps.length() - 1, "variation", "변형 연습 · " + plan.optString("title"))); }
      g.put("version", g.optInt("version") + 1);
      return Server.json("goal", view(s, g));
    }); });
  }

  /** The account's current profile, or a 409 reply when the request was made for another one. */
  static JSONObject profile(Server s, Account a, JSONObject body) throws Exception {
    JSONObject p = AccountApi.profile(s, a);
    if (!p.optString("id").equals(body.optString("profileId"))) throw new Fail(409, "학습 언어가 바뀌었어요. 목표를 다시 불러와주세요.");
    return p;
  }
  static JSONObject progress(JSONArray steps, int at, String mode, String title) { return Server.json("index", at, "title", title, "mode", mode, "stage", Server.json("index", at, "title", steps.optString(at)), "experience", null); }
  /** The goal's AI lessons, newest first. */
  static JSONArray lessons(Server s, JSONObject g) {
    List<AiLessonsApi.Lesson> list = new ArrayList<>(); JSONArray out = new JSONArray();
    for (AiLessonsApi.Lesson l : s.state.<AiLessonsApi.Lesson>table("aiLessons").values()) if (g.optString("id").equals(l.goalId) && g.optString("accountId").equals(l.accountId)) list.add(l);
    list.sort(Comparator.comparingLong((AiLessonsApi.Lesson l) -> l.startedAt).reversed());
    for (AiLessonsApi.Lesson l : list) out.put(Server.json("id", l.id, "status", l.status));
    return out;
  }
  static JSONObject view(Server s, JSONObject g) throws Exception { JSONObject v = new JSONObject(g.toString()).put("lessons", lessons(s, g)); v.remove("accountId"); return v; }
  /** A lesson result's practiceGoal: the goal the lesson practised, at its current stage; null without one. */
  static JSONObject summary(Server s, String accountId, String goalId) {
    JSONObject g = goalId == null ? null : s.state.<JSONObject>table("practiceGoals").get(goalId);
    if (g == null || !g.optString("accountId").equals(accountId)) return null;
    JSONObject progress = g.optJSONObject("progress");
    return Server.json("id", g.optString("id"), "request", g.optString("request"), "plan", Server.json("title", g.optJSONObject("plan").optString("title")),
        "stage", progress == null ? null : progress.optJSONObject("stage"), "experience", progress == null ? null : progress.optJSONObject("experience"));
  }
}
