package com.peltedor.call;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ReviewIntervalsTest {
  @Test public void goodLabelFollowsTheStreakTableAndKeepsAReviewedCardThatIsNotDue() throws Exception {
    long now = 1_000_000L;
    // A card without "due_at" gets an empty label, whatever its streak.
    assertEquals("", ReviewIntervals.good(new JSONObject().put("streak", 1), now));
    assertEquals("내일", ReviewIntervals.good(new JSONObject().put("streak", -3).put("due_at", now), now));
    assertEquals("7일 뒤", ReviewIntervals.good(new JSONObject().put("streak", 2).put("due_at", now), now));
    assertEquals("30일 뒤", ReviewIntervals.good(new JSONObject().put("streak", 9).put("due_at", now), now));
    // A card not yet due and already reviewed keeps its schedule; the next assertion shows the
    // same card never reviewed still follows the streak table.
    assertEquals("일정 유지", ReviewIntervals.good(new JSONObject().put("streak", 2).put("due_at", now + 1).put("review_count", 1), now));
    assertEquals("7일 뒤", ReviewIntervals.good(new JSONObject().put("streak", 2).put("due_at", now + 1), now));
  }
}
