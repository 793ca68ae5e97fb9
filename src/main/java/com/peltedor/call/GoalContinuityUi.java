package com.peltedor.call;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Continuity controls of a confirmed practice goal: a real-experience note and the move to the next practice. */
final class GoalContinuityUi {
    /**
     * Shown once the confirmed goal has a lesson. The note's draft lives in host.experienceDrafts
     * by goal id, so it survives re-renders and recreation; changeGoal removes it after a save.
     */
    static void append(PracticeGoalsActivity host, LinearLayout box, JSONObject goal) {
        JSONArray lessons = goal.optJSONArray("lessons");
        if (goal.optString("state").equals("draft") || lessons == null || lessons.length() == 0) return;
        String id = goal.optString("id");
        JSONObject progress = goal.optJSONObject("progress"), experience = progress == null ? null : progress.optJSONObject("experience");
        String mode = progress == null ? "" : progress.optString("mode");
        if (progress != null && progress.optJSONObject("stage") != null) box.addView(StudentUi.text(host, "지금 연습 · " + progress.optJSONObject("stage").optString("title"), 14, false));
        if (experience != null) box.addView(StudentUi.text(host, "다음 수업에 반영할 실제 경험: " + experience.optString("notes"), 14, false));
        if (mode.equals("followup") || mode.equals("variation")) box.addView(StudentUi.text(host, mode.equals("followup") ? "다음 수업은 남긴 경험에서 이어서 연습해요." : "다음 수업은 같은 상황을 조금 바꿔서 연습해요.", 12, false));
        LinearLayout form = StudyPageUi.fold(box, "실제로 해본 경험 남기기");
        form.addView(StudentUi.text(host, "실제 대화에서 잘 된 점이나 막힌 말을 적으면 다음 목표 수업에서 먼저 다뤄요.", 12, false));
        EditText notes = new EditText(host); notes.setHint("예: 식당에 전화했는데 시간을 바꿔 달라는 말을 못 알아들었어요"); notes.setMinLines(2); notes.setMaxLines(5); notes.setTextSize(16); notes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)}); notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        JSONObject draft = host.experienceDrafts.get(id);
        notes.setText(draft == null ? "" : draft.optString("notes"));
        form.addView(notes);
        // The watcher is added after the draft is restored, so only typing writes the draft.
        notes.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { try { host.experienceDrafts.put(id, new JSONObject().put("notes", s.toString())); } catch (Exception ignored) {} }
        });
        if (notes.length() > 0) ((StudyPageUi.Fold) form.getTag()).toggle.performClick();
        StudentUi.button(form, "경험 저장하기", true, () -> { String text = notes.getText().toString().trim(); if (text.isEmpty()) { host.status.setText("실제로 해본 경험을 적어주세요."); return; } try { host.changeGoal(goal, "experience", new JSONObject().put("notes", text)); } catch (Exception e) { host.status.setText("입력 내용을 확인해주세요."); } });
        StudentUi.button(box, "다음 연습으로 넘어가기", false, () -> host.changeGoal(goal, "next", new JSONObject()));
    }
}
