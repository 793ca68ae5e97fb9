/*
 * Renders a pronunciation attempt's JSON "report" into a LinearLayout as a run of text views, in a
 * full or a compact form. Both entry points go through one private render, which shows up to three
 * scores, then focus-word coaching, then a folded section with the sentence score and the
 * before/after comparison. Compact mode adds a progress meter under each score and a joined list
 * of focus words, and moves the detailed feedback behind link folds from StudyPageUi. The full
 * form lets the caller append its own views under the comparison line through a callback.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PronunciationResultUi {
    private PronunciationResultUi() {}

    /**
     * Views are appended to root, so they appear in the order the helper is called.
     */
    private static void text(LinearLayout root, String value, int size, boolean bold) {
        TextView view = StudentUi.text(root.getContext(), value, size, bold);
        root.addView(view);
    }

    /**
     * A non-null comparisonDetails receives the comparison section's container after the
     * before/after line, so the caller can add views there.
     */
    static void render(LinearLayout root, JSONObject attempt, Consumer<LinearLayout> comparisonDetails) {
        render(root, attempt, comparisonDetails, false);
    }

    /**
     * Passes no comparison callback, so only the built-in comparison line is shown.
     */
    static void renderCompact(LinearLayout root, JSONObject attempt) {
        render(root, attempt, null, true);
    }

    /**
     * Adds nothing at all when the attempt has no "report" object.
     */
    private static void render(LinearLayout root, JSONObject attempt, Consumer<LinearLayout> comparisonDetails, boolean compact) {
        JSONObject report = attempt.optJSONObject("report");
        if (report == null) return;
        JSONObject provider = report.optJSONObject("providerScores");
        JSONObject sentence = report.optJSONObject("sentenceScore");
        // Provider scores win over the sentence score when both exist.
        JSONObject primary = provider != null ? provider : sentence;
        String[] keys = {"accuracy", "fluency", "completeness"};
        String[] labels = {"정확도", "유창성", "완성도"};
        boolean visible = false;
        // 문장 점수만 있을 때는 정확도·유창성만 표시한다.
        for (int i = 0; primary != null && i < (provider == null ? 2 : 3); i++) {
            double score = primary.optDouble(keys[i]);
            // optDouble yields NaN for a missing or non-numeric key, which isFinite rejects. The
            // label below prints the raw JSON string, not the parsed double.
            if (!Double.isFinite(score) || score < 0 || score > 100) continue;
            text(root, labels[i] + "  " + primary.optString(keys[i]) + " / 100", 17, true);
            if (compact) {
                ProgressBar meter = new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                // A maximum of 1000 with score × 10 keeps one decimal place, e.g. 87.35 gives
                // round(873.5) = 874 of 1000.
                meter.setMax(1000);
                meter.setProgress((int) Math.round(score * 10));
                meter.setProgressTintList(ColorStateList.valueOf(StudentUi.BLUE));
                // Hidden from accessibility because the text line above already states the same
                // score.
                meter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(meter, new LinearLayout.LayoutParams(MATCH_PARENT, StudentUi.dp(root.getContext(), 8)));
            }
            visible = true;
        }
        // Reached when there is no score object, or when every key failed the range check.
        if (!visible) text(root, "점수를 표시할 만큼 충분한 근거가 없어요.", 14, false);
        JSONArray focus = report.optJSONArray("focus");
        // Items with an empty or absent "word" are skipped, and the line is added only if at least
        // one word remains.
        if (compact && focus != null && focus.length() > 0) {
            List<String> words = new ArrayList<>();
            for (int i = 0; i < focus.length(); i++) {
                JSONObject item = focus.optJSONObject(i);
                if (item != null && !item.optString("word").isEmpty()) words.add(item.optString("word"));
            }
            if (!words.isEmpty()) text(root, "다시 읽을 표현 · " + String.join(", ", words), 14, true);
        }
        // The fold is used only in compact mode with at least one focus item; otherwise feedback
        // goes straight into root.
        LinearLayout feedback = compact && focus != null && focus.length() > 0 ? StudyPageUi.linkFold(root, "발음 피드백 자세히") : root;
        if (!compact) text(feedback, "다시 읽을 표현", 18, true);
        String message = report.optString("message");
        if (!message.isEmpty()) text(feedback, message, 14, false);
        for (int i = 0; focus != null && i < focus.length(); i++) {
            JSONObject item = focus.optJSONObject(i);
            if (item == null) continue;
            // An omission item gets an extra label above its word.
            if ("possible_omission".equals(item.optString("kind")))
                text(feedback, "빠뜨렸을 수 있는 표현", 13, false);
            text(feedback, item.optString("word"), 18, true);
            JSONObject coaching = item.optJSONObject("coaching");
            // Items without coaching show their own message; with coaching, the explanation is
            // followed by steps numbered from 1.
            if (coaching == null) {
                text(feedback, item.optString("message"), 14, false);
            } else {
                text(feedback, coaching.optString("explanation"), 14, false);
                JSONArray steps = coaching.optJSONArray("steps");
                for (int j = 0; steps != null && j < steps.length(); j++)
                    text(feedback, (j + 1) + ". " + steps.optString(j), 14, false);
            }
        }
        // The section is built for a sentence score, a score comparison, or both.
        JSONObject comparison = attempt.optJSONObject("scoreComparison");
        // With neither present, the section is skipped, including the scoreComparisonStatus
        // message.
        if (sentence == null && comparison == null) return;
        LinearLayout scores = compact ? StudyPageUi.linkFold(root, "문장 점수·이전 비교") : StudyPageUi.fold(root, "문장 점수·이전 비교");
        if (sentence != null) text(scores, "문장 발음 참고 점수 " + sentence.optString("score") + " / 100", 17, true);
        if (comparison != null) {
            double delta = comparison.optDouble("delta");
            // The parsed delta only picks the sign prefix; the shown number is the JSON string. A
            // delta of 4.5 shows "+4.5", and -2 shows "-2" with no prefix. Zero or missing (NaN >
            // 0 is false) also gets no prefix.
            text(scores, "이전 " + comparison.optString("before") + " → 이번 " + comparison.optString("after") + " / 100 (변화 " + (delta > 0 ? "+" : "") + comparison.optString("delta") + ")", 15, false);
            if (comparisonDetails != null) comparisonDetails.accept(scores);
        }
        JSONObject quality = attempt.optJSONObject("scoreComparisonStatus");
        if (quality != null) text(scores, quality.optString("message"), 14, false);
        // The notice goes last, after the status message.
        if (sentence != null) text(scores, sentence.optString("notice"), 12, false);
    }
}
