/*
 * Plays back a locally saved lesson video for the signed-in account, building its layout in code.
 * onCreate checks the recording id and refuses while a call is active or the AI feature is busy.
 * It then reads a JSON sidecar next to the mp4 and attaches the file to the VideoView only when
 * that metadata marks it complete and belongs to the stored account. The same idle check runs
 * again when playback is prepared and on every resume, and onPause and onDestroy pause and release
 * the player.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RecordingPlaybackActivity extends Activity {
    VideoView video;
    TextView status;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24,48,24,24);
        root.setBackgroundColor(Color.rgb(245,247,252));
        setContentView(root);
        status = new TextView(this);
        status.setTextSize(18);
        status.setText("수업 영상 다시 보기 · 학생 왼쪽 / 강사 오른쪽");
        root.addView(status);
        video = new VideoView(this);
        // Zero height with weight 1 gives the video all the vertical space left between the status
        // text and the close button.
        root.addView(video, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        Button close = new Button(this);
        close.setText("수업 내역으로 돌아가기");
        root.addView(close);
        close.setOnClickListener(v -> finish());
        String recordingId = getIntent().getStringExtra("recordingId");
        // matches() needs the whole id to be exactly 36 hex digits or hyphens, so it cannot hold a
        // slash or dot and names only a file directly under recordings.
        if (recordingId == null || !recordingId.matches("[a-fA-F0-9-]{36}") || CallApp.app.callId != null || CallApp.app.aiBusy()) {
            status.setText("통화 종료 후 이 계정의 영상을 재생해주세요.");
            return;
        }
        File file = new File(getFilesDir(), "recordings/" + recordingId + ".mp4");
        try {
            // The sidecar is read before any existence check, so a missing or malformed json
            // throws, and the catch below shows that exception's message in the status line.
            JSONObject meta = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(file.getPath() + ".json").toPath()), StandardCharsets.UTF_8));
            SharedPreferences p = getSharedPreferences("call", MODE_PRIVATE);
            // An accountId missing from prefs reads as empty and must still equal the value in the
            // metadata.
            if (!file.exists() || !meta.optBoolean("complete") || !p.getString("accountId", "").equals(meta.optString("accountId"))) throw new IOException("이 계정에서 재생할 수 있는 영상이 아닙니다.");
            video.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            MediaController c = new MediaController(this); c.setAnchorView(video); video.setMediaController(c);
            video.setVideoPath(file.getPath());
            video.setOnPreparedListener(mp -> {
                // Preparation is asynchronous and a call may have started meanwhile, so playback
                // starts only if the app is still idle.
                if (CallApp.app.callId == null && !CallApp.app.aiBusy()) video.start();
            });
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and only the status text changes.
            video.setOnErrorListener((mp, w, e) -> { status.setText("영상을 재생하지 못했습니다. 음성 녹음은 별도로 다시 들을 수 있습니다."); return true; });
        } catch (Exception e) { status.setText(e.getMessage()); }
    }
    @Override public void onResume() {
        super.onResume();
        // Leaves playback as soon as a call or AI work is active when the screen comes back.
        if (CallApp.app.callId != null || CallApp.app.aiBusy()) finish();
    }
    @Override public void onPause() { if (video != null) video.pause(); super.onPause(); }
    @Override public void onDestroy() { if (video != null) video.stopPlayback(); super.onDestroy(); }
}
