package com.peltedor.call;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StudentNextActionTest {
  @Test public void choosesBookingThenDailyStepThenGoalThenNewGoal() throws Exception {
    JSONObject daily = new JSONObject().put("language", "en").put("nextKey", "review").put("nextAction", new JSONObject().put("type", "review"))
        .put("steps", new JSONArray().put(new JSONObject().put("key", "review").put("title", "복습 카드").put("description", "3장")));
    JSONObject goals = new JSONObject().put("historyEnabled", true).put("language", "en").put("profileId", "p1")
        .put("goals", new JSONArray().put(new JSONObject().put("id", "g1").put("profileId", "p1").put("language", "en").put("state", "active").put("plan", new JSONObject().put("title", "면접 준비"))));
    // A booking wins over every other choice.
    assertEquals("booking", StudentNextAction.choose(daily, goals, "b1", "오늘 10:00").getJSONObject("action").getString("type"));
    // Without a booking, the daily step whose key matches "nextKey" is chosen.
    JSONObject step = StudentNextAction.choose(daily, goals, null, null);
    assertEquals("복습 카드", step.getString("title"));
    assertEquals("review", step.getJSONObject("action").getString("type"));
    // When "nextKey" names no step, the active goal is chosen.
    daily.put("nextKey", "lesson");
    JSONObject goal = StudentNextAction.choose(daily, goals, null, null);
    assertEquals("면접 준비", goal.getString("title"));
    assertEquals("g1", goal.getString("id"));
    // A goal whose profileId differs from the list's profileId is skipped, which leaves only a new
    // goal.
    goals.getJSONArray("goals").getJSONObject(0).put("profileId", "other");
    assertEquals("newGoal", StudentNextAction.choose(daily, goals, null, null).getJSONObject("action").getString("type"));
  }
}
