/*
 * Shows a signed-in student's lessons by merging lessons fetched from the server with recordings
 * the account saved on this device, and can switch to a device-only archive view. onCreate reads
 * the account, session and server from shared preferences and builds the header, buttons and an
 * empty row container. onResume starts one load, which fetches on a background thread and hands
 * the results back to the UI thread, where render rebuilds every row. The epoch counter and
 * current() drop results that arrive after a newer load, an account change or teardown. Rows are
 * paged twenty at a time.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonHistoryActivity extends Activity {
    /**
     * A single thread runs the fetches one after another, off the UI thread.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();
    /**
     * owner, session and base are snapshots taken in onCreate; current() compares them with the
     * live preferences, so signing out or switching server ends the screen.
     */
    SharedPreferences prefs; String owner, session, base; int epoch; StudyPageUi page; TextView status; Button archiveButton; LinearLayout rows;
    /**
     * loaded stops onResume from reloading on every return; offline records that the server fetch
     * failed, so render falls back to device files.
     */
    JSONArray lessons = new JSONArray(); JSONArray local = new JSONArray(); boolean loaded = false; boolean offline = false;
    /**
     * limit caps the rows render draws; it grows by 20 per "more" press and resets to 20 when the
     * view is toggled.
     */
    boolean archive = false; int limit = 20;
    @Override public void onCreate(Bundle state) { super.onCreate(state);
        prefs = getSharedPreferences("call", MODE_PRIVATE); owner = prefs.getString("accountId", ""); session = prefs.getString("accountSession", ""); base = prefs.getString("server", "");
        page = new StudyPageUi(this, "수업 기록"); page.attach();
        status = StudentUi.text(this, "수업과 이 기기의 저장 파일을 확인하고 있어요.", 14, false); page.body.addView(status);
        TextView help = StudentUi.text(this, "결과·교정과 녹음·영상을 수업별로 확인해요. 파일은 녹화한 기기에만 있어요.", 13, false); StudentUi.muted(help); page.body.addView(help);
        LinearLayout actions = StudentUi.column(this); page.body.addView(actions);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button refresh = StudentUi.button(actions, "새로고침", false, this::load);
        refresh.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The row set changes completely on a toggle, so paging is reset and the view scrolls back
        // to the top.
        archiveButton = StudentUi.button(actions, "기기 보관함", false, () -> { archive = !archive; limit = 20; render(); page.scroll.smoothScrollTo(0, 0); });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); ap.setMarginStart(StudentUi.dp(this, 8)); archiveButton.setLayoutParams(ap);
        rows = StudentUi.column(this); page.body.addView(rows);
        archive = getIntent().getBooleanExtra("archive", false);
    }
    /**
     * False once the activity is finishing or destroyed, or once any of the three stored values
     * differs from its snapshot.
     */
    boolean current() { return !isFinishing() && !isDestroyed() && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")) && base.equals(prefs.getString("server", "")); }
    @Override public void onResume() { super.onResume(); if (!current()) { finish(); return; } if (!loaded) load(); }
    /**
     * Returns before setting loaded while a call or AI work is busy, so the next resume tries
     * again.
     */
    void load() { if (!current()) return; if (CallApp.app.callId != null || CallApp.app.aiBusy()) { status.setText("수업·통화와 저장을 마친 뒤 기록을 확인해주세요."); return; }
        // Each load takes a new epoch; after two quick taps, epochs 1 and 2 are in flight and only
        // the reply carrying 2 is applied.
        loaded = true; int current = ++epoch; status.setText("기록을 확인하고 있어요.");
        // Device files are listed even when signed out; with an empty owner the server call is
        // skipped and result stays empty.
        io.execute(() -> { JSONArray result = new JSONArray(), deviceFiles = OwnedLessonMedia.list(new File(getFilesDir(), "recordings"), owner); boolean failed = false;
            if (!owner.isEmpty()) try (Response r = http.newCall(new Request.Builder().url(base + "/api/lessons?all=1").header("Authorization", "Bearer " + session).build()).execute()) {
                // A non-success status is thrown so it is counted as a failure like network or
                // parse errors.
                if (!r.isSuccessful()) throw new IOException(); result = new JSONObject(r.body().string()).getJSONArray("lessons");
            } catch (Exception e) { failed = true; }
            // results of an older load are dropped
            JSONArray finalResult = result; boolean finalFailed = failed; runOnUiThread(() -> { if (!current() || current != epoch) return; lessons = finalResult; local = deviceFiles; offline = finalFailed; render(); });
        });
    }
    void render() { if (!current()) return;
        archiveButton.setText(archive ? "수업 기록" : "기기 보관함");
        archiveButton.setContentDescription(archive ? "현재 언어의 수업 기록으로 돌아가기" : "이 기기에 저장한 전체 녹음·영상 보관함");
        rows.removeAllViews();
        status.setText(owner.isEmpty() ? "로그인하면 내 수업 기록을 확인할 수 있어요." : offline ? "서버 기록을 불러오지 못했어요. 이 기기에 저장된 파일은 확인할 수 있어요." : archive ? "이 계정으로 이 기기에 저장한 기록이에요." : "선택한 학습 언어의 수업과 외국인 강사 수업이에요.");
        if (owner.isEmpty()) { StudentUi.button(rows, "로그인하기", true, () -> startActivity(new Intent(this, StudentAccountActivity.class))); return; }
        Set<String> serverIds = new HashSet<>();
        for (int i = 0; i < lessons.length(); i++) serverIds.add(lessons.optJSONObject(i).optString("id"));
        int count = 0, ownCount = 0;
        // count keeps rising past limit so ownCount stays the full total; with 25 matching lessons
        // and limit 20, 20 rows are drawn and the "more" button appears.
        if (!archive) for (int i = 0; i < lessons.length(); i++) { JSONObject item = lessons.optJSONObject(i); if (item != null && OwnedLessonMedia.id(item.optString("id"))) { ownCount++; if (count++ < limit) entry(item, false); } }
        // Device files are listed in archive mode, or as a fallback when the fetch failed or
        // returned no lessons.
        if (archive || offline || lessons.length() == 0) {
            if (!archive && local.length() > 0) rows.addView(StudentUi.text(this, "이 기기에 저장한 기록", 18, true));
            // Outside the archive, files that match a server lesson are skipped; in the archive
            // they stay, marked as linked, while the rest are device-only.
            for (int i = 0; i < local.length(); i++) { JSONObject item = local.optJSONObject(i); if (!archive && serverIds.contains(item.optString("id"))) continue; ownCount++; if (count++ < limit) entry(item, !serverIds.contains(item.optString("id"))); }
        }
        if (ownCount == 0) rows.addView(StudentUi.text(this, archive ? "이 계정으로 이 기기에 저장된 파일이 없어요." : "아직 저장된 수업 기록이 없어요. 첫 수업을 마치면 여기에 표시됩니다.", 15, false));
        // Each press raises limit by 20 and redraws every row from scratch.
        if (ownCount > limit) StudentUi.button(rows, "기록 더 보기", false, () -> { limit += 20; render(); });
        if (!archive && !offline && local.length() > 0) { TextView extra = StudentUi.text(this, "다른 언어·친구 통화 파일은 위의 기기 보관함에서 확인하세요.", 12, false); StudentUi.muted(extra); rows.addView(extra); }
    }
    /**
     * A brand overrides the label; otherwise friend calls come first, then teacher type, with
     * foreign teacher as the default. resultLabel is the copy captured by the click handler.
     */
    void entry(JSONObject lesson, boolean deviceOnly) { String id = lesson.optString("id"), type = lesson.optString("teacherType"); String label = lesson.optString("kind").equals("friend") ? "친구 통화" : type.equals("voice") ? "음성 AI" : type.equals("avatar") ? "디지털 휴먼" : "외국인 강사"; JSONObject brand = lesson.optJSONObject("brand"); if (brand != null) label = brand.optString("name") + " · " + lesson.optString("teacherName"); String resultLabel = label;
        LinearLayout row = StudentUi.card(rows); String when = new SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREA).format(new Date(lesson.optLong("startedAt"))); row.addView(StudentUi.text(this, label + " · " + when, 18, true)); String status = lesson.optString("status");
        row.addView(StudentUi.text(this, deviceOnly ? "기기 보관 기록 · 수업 결과는 연결되지 않았어요." : status.equals("active") ? "진행 중인 수업" : status.equals("interrupted") ? "중단된 수업 · 저장된 결과 확인" : status.equals("missed") ? "부재중" : "수업 결과 · 교정 확인", 13, false));
        TextView media = StudentUi.text(this, OwnedLessonMedia.label(new File(getFilesDir(), "recordings"), id, owner), 13, false); StudentUi.muted(media); row.addView(media);
        // Account and busy state are checked again at tap time because they may have changed since
        // render.
        StudentUi.button(row, deviceOnly ? "녹음·영상 확인" : "결과·녹음·영상 보기", false, () -> { if (current() && CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, LessonResultActivity.class).putExtra("lessonId", id).putExtra("localOnly", deviceOnly).putExtra("recordLabel", resultLabel + " · " + when)); else Toast.makeText(this, "진행 중인 수업·통화를 마쳐주세요.", Toast.LENGTH_SHORT).show(); });
    }
    /**
     * Bumping epoch makes a pending UI callback fail its epoch check; shutdownNow interrupts a
     * running fetch.
     */
    @Override public void onDestroy() { epoch++; io.shutdownNow(); super.onDestroy(); }
}
