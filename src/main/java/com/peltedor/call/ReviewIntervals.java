/*
 * Gives the interval labels shown for the again, hard and good answers on a review card; only good
 * depends on the card.
 */
package com.peltedor.call;

import org.json.JSONObject;

final class ReviewIntervals {
    static final int[] GOOD_DAYS = {1, 3, 7, 14, 30};

    private ReviewIntervals() {}

    static String again() { return "10분 뒤"; }

    static String hard() { return "내일"; }

    static String good(JSONObject card, long now) {
        if (card == null || !(card.opt("streak") instanceof Number)
                || !(card.opt("due_at") instanceof Number)) return "";
        // A card already reviewed and not yet due keeps its current schedule.
        boolean preserve = card.optLong("review_count", 0) != 0 && card.optLong("due_at") > now;
        if (preserve) return "일정 유지";
        // The streak is clamped to 0..4 before indexing: streak 2 gives 7 days, streak 9 gives 30,
        // and a negative streak gives 1 and so the tomorrow label.
        int days = GOOD_DAYS[Math.max(0, Math.min(card.optInt("streak"), GOOD_DAYS.length - 1))];
        return days == 1 ? "내일" : days + "일 뒤";
    }
}
