package com.peltedor.call;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads one sentence aloud: a review card's improved sentence (extra cardId) or the assessment's
 * reading text (extra assessmentId). The take is recorded as 16 kHz mono WAV and scored by the
 * server when the profile's language is scored; otherwise it is only played back.
 */
public class PronunciationActivity extends Activity {
    /**
     * One second of 16-bit mono audio at RATE is 32000 bytes, so LIMIT_SECONDS caps the PCM at
     * 480000 bytes.
     */
    static final int RATE = 16000, LIMIT_SECONDS = 15;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build();
    SharedPreferences prefs; String owner, session, base, path; StudyPageUi page; TextView sentence, status; LinearLayout result;
    /**
     * epoch is bumped by every load, record, pause and destroy; a background result applies only
     * if its captured token still equals epoch.
     */
    JSONObject data; volatile boolean recording; volatile int epoch; File take; MediaPlayer player;

    @Override public void onCreate(Bundle state) { super.onCreate(state);
        // Trailing slashes are trimmed so base + path never doubles the slash; current() trims the
        // same way so the comparison holds.
        prefs = getSharedPreferences("call", MODE_PRIVATE); owner = prefs.getString("accountId", ""); session = prefs.getString("accountSession", ""); base = prefs.getString("server", "").replaceAll("/+$", "");
        String card = getIntent().getStringExtra("cardId"), assessment = getIntent().getStringExtra("assessmentId");
        // A card id wins over an assessment id; ids are URI-encoded so each stays a single path
        // segment.
        path = card != null && !card.isEmpty() ? "/api/pronunciation/cards/" + Uri.encode(card) : assessment != null && !assessment.isEmpty() ? "/api/pronunciation/assessments/" + Uri.encode(assessment) : null;
        page = new StudyPageUi(this, assessment != null ? "읽기·발음 진단" : "발음 연습"); page.attach();
        page.body.addView(StudentUi.text(this, "아래 문장을 소리 내어 읽어주세요.", 14, false));
        sentence = StudentUi.text(this, "", 22, true); page.body.addView(sentence);
        status = StudentUi.text(this, "연습할 문장을 불러오고 있어요.", 14, false); page.body.addView(status);
        result = StudentUi.column(this); page.body.addView(result);
        take = new File(getCacheDir(), "pronunciation.wav");
        if (owner.isEmpty()) status.setText("로그인하면 발음 연습을 할 수 있어요.");
        else if (path == null) status.setText("연습할 문장을 찾지 못했어요.");
        else load();
    }
    /**
     * Replies are applied only while the screen is alive and the account, session and server are
     * the same as at onCreate, so a sign-out or account switch elsewhere discards them.
     */
    boolean current() { return !isFinishing() && !isDestroyed() && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")) && base.equals(prefs.getString("server", "").replaceAll("/+$", "")); }
    /** Plain HTTP only for loopback; error replies are JSON whose "error" is shown. */
    JSONObject request(String path, JSONObject body) throws Exception { if (!base.startsWith("https://") && !base.startsWith("http://127.0.0.1:") && !base.startsWith("http://localhost:")) throw new IOException("HTTPS 서버 주소를 확인해주세요."); Request.Builder request = new Request.Builder().url(base + path).header("Authorization", "Bearer " + session); if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json"))); try (Response response = http.newCall(request.build()).execute()) { JSONObject out = new JSONObject(response.body().string()); if (!response.isSuccessful()) throw new IOException(out.optString("error", "연결 상태를 확인해주세요.")); return out; } }
    /**
     * False until the sentence has loaded.
     */
    boolean scored() { return data != null && data.optBoolean("scored"); }
    void load() { int token = ++epoch; io.execute(() -> { try { JSONObject value = request(path, null); runOnUiThread(() -> { if (!current() || token != epoch) return; data = value; status.setText(scored() ? "읽기를 마치면 발음 점수와 다시 읽을 표현을 알려드려요." : "이 언어는 점수 없이 녹음해 다시 들어볼 수 있어요."); render(); }); }
        catch (Exception e) { runOnUiThread(() -> { if (!current() || token != epoch) return; status.setText(e.getMessage()); page.action("다시 불러오기", true, this::load); }); } }); }
    void render() { sentence.setText(data.optString("text")); result.removeAllViews(); JSONObject attempt = data.optJSONObject("attempt");
        if (scored() && attempt != null) PronunciationResultUi.render(result, attempt, scores -> { TextView hint = StudentUi.text(this, "같은 문장을 다시 읽으면 이번 점수와 비교해요.", 13, false); StudentUi.muted(hint); scores.addView(hint); });
        // 44 bytes is the WAV header alone, so a longer file holds at least some audio.
        if (!scored() && take.length() > 44) StudentUi.button(result, "▶ 내 읽기 다시 듣기", false, this::play);
        page.action(scored() ? "읽고 점수 받기" : "소리 내어 읽기", !data.optString("text").isEmpty(), this::record); }
    /** The recording stops at the button, after LIMIT_SECONDS, or when the screen is left. */
    void record() { if (recording) { recording = false; return; } if (!current()) return;
        // The microphone is not taken while a lesson call or AI session holds the audio.
        if (CallApp.app.callId != null || CallApp.app.aiBusy()) { status.setText("진행 중인 수업·통화를 마친 뒤 연습해주세요."); return; }
        // Request code 1 is matched in onRequestPermissionsResult, which calls record() again once
        // access is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1); return; }
        // Playback stops before capture so the take does not pick it up; score is read now so a
        // reload during the take cannot change where it goes.
        stopPlayer(); CallApp.app.setPronunciationBusy(this, true); recording = true; int token = ++epoch; boolean score = scored();
        status.setText("듣고 있어요. 다 읽으면 '녹음 끝내기'를 눌러주세요. (최대 " + LIMIT_SECONDS + "초)"); page.action("녹음 끝내기", true, this::record);
        // A stale token means onPause or onDestroy dropped the take; it returns quietly, and the
        // finally block still releases the busy flag.
        io.execute(() -> { try { byte[] wav = capture(); if (token != epoch) return;
                // Takes shorter than one second (44 + 32000 bytes) are rejected before any upload.
                if (wav.length < 44 + RATE * 2) throw new IOException("조금 더 길게 읽어주세요.");
                Files.write(take.toPath(), wav);
                if (!score) { runOnUiThread(() -> { if (!current() || token != epoch) return; status.setText("녹음했어요. 다시 들어보고 원어민처럼 읽어보세요."); render(); }); return; }
                runOnUiThread(() -> { if (current() && token == epoch) status.setText("발음을 분석하고 있어요."); });
                // NO_WRAP keeps the Base64 free of line breaks inside the JSON string.
                JSONObject attempt = request(path + "/attempts", new JSONObject().put("audio", Base64.encodeToString(wav, Base64.NO_WRAP))).getJSONObject("attempt");
                // JSONObject.put declares a checked exception, hence the empty catch.
                runOnUiThread(() -> { if (!current() || token != epoch) return; try { data.put("attempt", attempt); } catch (Exception ignored) {} status.setText("결과를 확인해보세요."); render(); });
            } catch (Exception e) { runOnUiThread(() -> { if (!current() || token != epoch) return; status.setText(e.getMessage() == null ? "녹음하지 못했어요. 마이크를 확인해주세요." : e.getMessage()); render(); }); }
            finally { recording = false; CallApp.app.setPronunciationBusy(this, false); } }); }
    /** Reads the microphone into a WAV (16 kHz mono 16-bit) until recording is cleared or the limit is reached. */
    byte[] capture() throws Exception {
        // At least 3200 bytes, which is 100 ms at 16 kHz 16-bit mono.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Each 3200-byte chunk is 100 ms, so a stop tap ends capture within about one chunk.
        try { if (mic.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("마이크를 열지 못했어요."); mic.startRecording(); byte[] chunk = new byte[3200];
            // The limit is checked before each read, so the PCM can overshoot 480000 bytes by less
            // than one chunk.
            while (recording && pcm.size() < RATE * 2 * LIMIT_SECONDS) { int read = mic.read(chunk, 0, chunk.length); if (read < 0) throw new IOException("마이크 입력이 끊겼어요."); pcm.write(chunk, 0, read); }
        } finally { mic.release(); }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical 44-byte PCM header: format 1, one channel, byte rate RATE*2, block align 2, 16
        // bits. A 5-second take has 160000 data bytes, a RIFF size of 160036 and a 160044-byte
        // file.
        header.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.size());
        ByteArrayOutputStream wav = new ByteArrayOutputStream(); wav.write(header.array()); pcm.writeTo(wav); return wav.toByteArray();
    }
    /**
     * Replay is also refused while a call or AI session is running.
     */
    void play() { if (CallApp.app.callId != null || CallApp.app.aiBusy()) return; stopPlayer(); try { player = new MediaPlayer(); player.setDataSource(take.getPath()); player.prepare(); player.start(); } catch (Exception e) { stopPlayer(); status.setText("녹음을 재생하지 못했어요."); } }
    void stopPlayer() { if (player != null) { player.release(); player = null; } }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 1 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) record(); else if (code == 1) status.setText("마이크 권한을 허용하면 읽기를 녹음할 수 있어요."); }
    /** Leaving the screen drops a take in progress, so nothing half-read is scored. */
    @Override public void onPause() { if (recording) { epoch++; recording = false; status.setText("녹음을 멈췄어요. 다시 읽어주세요."); if (data != null) render(); } stopPlayer(); super.onPause(); }
    /**
     * The epoch bump voids pending callbacks, the cleared flag ends a running capture, and the
     * take file is removed with the screen.
     */
    @Override public void onDestroy() { epoch++; recording = false; io.shutdown(); stopPlayer(); take.delete(); super.onDestroy(); }
}
