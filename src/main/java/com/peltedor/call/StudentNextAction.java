/*
 * Picks one next-step card for the student home screen, returning a title, a description and an
 * action of type and label, with an id for bookings and goals.
 */
package com.peltedor.call;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudentNextAction {
  /**
   * Order of precedence: an open booking first; then the daily nextAction unless nextKey is
   * "lesson"; then the first matching goal; and otherwise a prompt to create a new goal. A
   * JSONException is rethrown unchecked.
   */
  static JSONObject choose(JSONObject daily, JSONObject goals, String openBooking, String bookingLabel) {
    try {
      if (openBooking != null) return item("곧 외국인 강사를 만날 시간이에요", bookingLabel, "booking", "예약 수업 확인·입장").put("id", openBooking);
      JSONObject action = daily == null ? null : daily.optJSONObject("nextAction");
      String key = daily == null ? "" : daily.optString("nextKey");
      if (action != null && !key.equals("lesson")) {
        JSONArray steps = daily.optJSONArray("steps"); JSONObject step = null;
        // The last step whose key matches wins; a step entry that is not an object throws JSONException.
        for (int i = 0; steps != null && i < steps.length(); i++) if (steps.getJSONObject(i).optString("key").equals(key)) step = steps.optJSONObject(i);
        // Fixed default texts are used when no step matches. The action is copied through
        // toString, so the result does not share the nested object with daily.
        return new JSONObject().put("title", step == null ? "오늘의 학습 이어가기" : step.optString("title")).put("description", step == null ? "지난 배움부터 이어가요." : step.optString("description")).put("action", new JSONObject(action.toString()));
      }
      JSONArray goalList = goals == null ? null : goals.optJSONArray("goals");
      // Goals count only when history is enabled and the goal language equals daily's, where two
      // missing languages compare as equal empty strings; a null daily skips the language check.
      if (goals != null && goals.optBoolean("historyEnabled") && (daily == null || goals.optString("language").equals(daily.optString("language")))) {
        for (int i = 0; goalList != null && i < goalList.length(); i++) {
          JSONObject g = goalList.optJSONObject(i);
          // Goals are scanned in list order, and the first whose profileId and language match the
          // goals object and whose state is active or draft wins.
          if (g != null && g.optString("profileId").equals(goals.optString("profileId")) && g.optString("language").equals(goals.optString("language")) && Arrays.asList("active", "draft").contains(g.optString("state"))) {
            JSONObject plan = g.optJSONObject("plan"), progress = g.optJSONObject("progress");
            // The title comes from plan.title or else from request. The description is fixed text
            // for a draft; an active goal uses progress.title, or fixed text when there is no
            // progress.
            return item(plan == null ? g.optString("request") : plan.optString("title"), g.optString("state").equals("draft") ? "만들어둔 계획을 확인하고 첫 연습을 준비해요." : progress == null ? "저장한 목표에서 다음 연습을 준비해요." : progress.optString("title"), "goal", g.optString("state").equals("draft") ? "계획 확인하고 연습 준비" : "이 목표로 연습 이어가기").put("id", g.optString("id"));
          }
        }
      }
      return item("다음에 어떤 대화가 필요한가요?", "여행·면접·일상, 지금 필요한 상황으로 나만의 연습 계획을 만들어요.", "newGoal", "나의 대화 계획 만들기");
    } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  static JSONObject item(String title, String description, String type, String label) throws JSONException {
    return new JSONObject().put("title", title).put("description", description).put("action", new JSONObject().put("type", type).put("label", label));
  }
}
