// Part of the replacement of the app's backend, written for this project: the home dashboard's daily learning and week summary (api.md §3) and legacy device pairing (api.md §1 POST /api/pair).
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Learning activity is kept in table "learningActivity" (id → {accountId, kind, id, minutes, at}); the areas that run
 * lessons, results, review cards and pronunciation add theirs with activity(…): kind "lesson" (id = lesson id, minutes),
 * "result" (lesson id), "review" and "pronunciation" (card id), "expression" (a saved correction card's id).
 * Today's four steps and the week strip are days in Asia/Seoul.
 */
public final class HomeApi {
  static final String[][] STEPS = {
    {"lesson", "AI와 15분 대화", "음성 AI나 디지털 휴먼과 오늘의 대화를 나눠요."},
    {"result", "수업 결과 확인", "교정된 표현과 피드백을 확인해요."},
    {"review", "표현 복습", "수업에서 교정한 문장을 다시 만나요."},
    {"pronunciation", "발음 연습", "교정 문장을 소리 내어 읽어요."}};

  static void install(Server s) {
    FriendsApi.install(s); NotificationsApi.install(s);
    s.route("GET", "/api/daily-learning", r -> daily(s, r.account(), System.currentTimeMillis()));
    s.route("POST", "/api/daily-learning/results/([a-fA-F0-9-]{36})/viewed", r -> {
      Account a = r.account(); boolean known = false, viewed = false;
      for (JSONObject e : activities(s, a.id)) { known |= e.optString("kind").equals("lesson") && e.optString("id").equals(r.group(1));
        viewed |= e.optString("kind").equals("result") && e.optString("id").equals(r.group(1)) && day(e.optLong("at")).equals(day(System.currentTimeMillis())); }
      if (!known) throw new Fail(404, "수업을 찾지 못했어요.");
      if (!viewed) activity(s, a.id, "result", r.group(1), 0);
      return Server.json("viewed", true);
    });
    s.route("GET", "/api/learning-summary", r -> {
      Account a = r.account(); List<JSONObject> all = activities(s, a.id); JSONArray days = new JSONArray(); int lessons = 0, minutes = 0, expressions = 0;
      LocalDate monday = day(System.currentTimeMillis()).with(DayOfWeek.MONDAY);
      // A day is active when one of the four steps was done on it (cards are made when first read, so "expression" is no study).
      for (int i = 0; i < 7; i++) { LocalDate d = monday.plusDays(i); boolean active = false; for (JSONObject e : all) active |= !e.optString("kind").equals("expression") && day(e.optLong("at")).equals(d);
        days.put(Server.json("date", d.toString(), "active", active)); }
      for (JSONObject e : all) { if (e.optString("kind").equals("lesson")) { lessons++; minutes += e.optInt("minutes"); } if (e.optString("kind").equals("expression")) expressions++; }
      return Server.json("week", Server.json("days", days), "expressions", expressions, "aiLessons", lessons, "aiMinutes", minutes);
    });
    s.route("POST", "/api/pair", r -> {
      JSONObject b = r.body();
      if (AccountApi.teacher(s, b.optString("code")) == null) throw new Fail(400, "강사 연결 코드를 입력해주세요.");
      if (b.optString("name").trim().isEmpty()) throw new Fail(400, "학생 이름을 입력해주세요.");
      State.Device d = s.state.device(null); d.name = b.optString("name").trim();
      return Server.json("token", d.token);
    });
  }

  /** Records one piece of an account's learning (see the class comment). */
  public static void activity(Server s, String accountId, String kind, String id, int minutes) {
    s.state.table("learningActivity").put(State.uuid(), Server.json("accountId", accountId, "kind", kind, "id", id, "minutes", minutes, "at", System.currentTimeMillis()));
  }
  static List<JSONObject> activities(Server s, String accountId) {
    List<JSONObject> list = new ArrayList<>();
    for (Object e : s.state.table("learningActivity").values()) if (accountId.equals(((JSONObject) e).optString("accountId"))) list.add((JSONObject) e);
    return list;
  }
  static LocalDate day(long at) { return Instant.ofEpochMilli(at).atZone(NotificationsApi.SEOUL).toLocalDate(); }

  /** Today's steps in order; the first not done is next, with the action that opens it. */
  static JSONObject daily(Server s, Account a, long now) throws Exception {
    List<JSONObject> all = activities(s, a.id); LocalDate today = day(now); JSONArray steps = new JSONArray(); String next = null, lesson = "", card = ""; int done = 0;
    for (JSONObject e : all) { if (e.optString("kind").equals("lesson") && day(e.optLong("at")).equals(today)) lesson = e.optString("id");
      if (List.of("expression", "review", "pronunciation").contains(e.optString("kind"))) card = e.optString("id"); }
    for (String[] step : STEPS) {
      boolean finished = false; for (JSONObject e : all) finished |= e.optString("kind").equals(step[0]) && day(e.optLong("at")).equals(today);
      JSONObject item = Server.json("key", step[0], "title", step[1], "description", step[2], "state", finished ? "done" : "todo");
      if (step[0].equals("lesson")) item.put("alternative", Server.json("type", "avatar", "label", "디지털 휴먼"));
      steps.put(item); if (finished) done++; else if (next == null) next = step[0];
    }
    JSONObject action = next == null ? null : switch (next) {
      case "lesson" -> Server.json("type", "voice", "label", "음성 AI 수업 시작");
      case "result" -> Server.json("type", "result", "label", "수업 결과 보기", "lessonId", lesson);
      case "review" -> Server.json("type", "review", "label", "복습 시작하기", "filter", "due");
      default -> card.isEmpty() ? Server.json("type", "review", "label", "교정 카드 보기", "filter", "all") : Server.json("type", "pronunciation", "label", "발음 연습하기", "cardId", card);
    };
    return Server.json("language", a.language, "completed", done, "nextKey", next, "steps", steps, "nextAction", action);
  }
}
