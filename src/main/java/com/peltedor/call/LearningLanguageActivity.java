/*
 * Lets the signed-in student pick which language to study, using the account id, session and
 * server read from the "call" preferences when the activity is created. onCreate builds the page
 * and calls load, which fetches the learning profile on a background thread and fills the spinner.
 * change posts the chosen language code with the profile id, then returns the code and label as
 * the activity result and closes. Every callback on the UI thread first checks current(), so
 * results are dropped once the activity is destroyed or the stored account, session or server no
 * longer matches the captured values.
 */
package com.peltedor.call;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearningLanguageActivity extends Activity {
    StudyPageUi page;
    Spinner languages;
    TextView status;
    SharedPreferences prefs;
    /**
     * A single thread runs requests one after another, so a change request queued behind a load
     * starts only after the load finishes.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    String owner;
    String session;
    String base;
    JSONObject data;
    /**
     * True while a load or change is in flight, and change returns early while it is set; it is
     * cleared only in the UI-thread callbacks.
     */
    boolean busy;
    boolean destroyed;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        owner = prefs.getString("accountId", "");
        session = prefs.getString("accountSession", "");
        base = prefs.getString("server", "https://server.example");
        page = new StudyPageUi(this, "학습 언어");
        page.attach();
        page.body.addView(StudentUi.text(this, "어떤 언어로 대화할까요?", 24, true));
        page.body.addView(StudentUi.text(this, "언어마다 수준·목표·수업 기억·복습 카드를 따로 이어가요. 수강권은 수업 유형별로 공통 사용하며 언어를 바꿔도 체험권은 추가 지급되지 않아요.", 14, false));
        languages = new Spinner(this);
        languages.setContentDescription("학습 언어");
        languages.setMinimumHeight(StudentUi.dp(this, 52));
        page.body.addView(languages);
        status = StudentUi.text(this, "현재 학습 언어를 확인하고 있어요.", 14, false);
        page.body.addView(status);
        page.body.addView(StudentUi.text(this, "자동 수준 진단과 발음 분석은 현재 영어만 지원해요. 다른 언어는 수준을 직접 설정하고 교정 표현을 AI 수업에서 다시 연습할 수 있어요. 설명 언어는 한국어입니다.", 13, false));
        page.action("이 언어로 학습하기", false, this::change);
        load();
    }

    /**
     * The default server here must match the default in onCreate, or a missing "server" key would
     * make every callback look stale.
     */
    boolean current() {
        return !destroyed && owner.equals(prefs.getString("accountId", "")) &&
            session.equals(prefs.getString("accountSession", "")) &&
            base.equals(prefs.getString("server", "https://server.example"));
    }

    /**
     * Sends a GET when body is null and a POST with a JSON body otherwise. The response must be
     * JSON even on failure; a non-2xx status throws with the server's "error" text.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        Request.Builder builder = new Request.Builder().url(base + path).header("Authorization", "Bearer " + session);
        if (body != null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = http.newCall(builder.build()).execute()) {
            JSONObject result = new JSONObject(response.body().string());
            if (!response.isSuccessful()) throw new IOException(result.optString("error", "다시 시도해주세요."));
            return result;
        }
    }

    void load() {
        busy = true;
        io.execute(() -> {
            try {
                JSONObject profile = request("/api/learning-profile", null);
                JSONArray items = profile.getJSONArray("languages");
                runOnUiThread(() -> {
                    // A callback that arrives after logout, an account switch or onDestroy changes
                    // no views and leaves busy set.
                    if (!current()) return;
                    data = profile;
                    String[] labels = new String[items.length()];
                    int selected = 0;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        labels[i] = item.optString("label") + " · " + item.optString("name");
                        // If no entry's code equals the profile's "language", the selection stays
                        // at index 0. For example, with codes [en, ja] and language "ja", index 1
                        // is selected.
                        if (item.optString("code").equals(profile.optString("language"))) {
                            selected = i;
                        }
                    }
                    languages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                    languages.setSelection(selected);
                    status.setText("선택한 언어의 지난 배움부터 이어집니다.");
                    busy = false;
                    languages.setEnabled(true);
                    page.action("이 언어로 학습하기", true, this::change);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!current()) return;
                    busy = false;
                    languages.setEnabled(true);
                    status.setText(error.getMessage());
                    page.action("다시 불러오기", true, this::load);
                });
            }
        });
    }

    void change() {
        // data is null until the first load succeeds, so the button does nothing before the list
        // exists.
        if (busy || data == null || !current()) return;
        // The change is refused with a status message whenever ServiceDomain.idle() returns false.
        if (!ServiceDomain.idle()) {
            status.setText("수업·통화와 녹음 저장을 마친 뒤 언어를 바꿔주세요.");
            return;
        }
        try {
            // The spinner position is an index into the same "languages" array that built the
            // labels, so the two stay aligned.
            JSONObject selected = data.getJSONArray("languages").getJSONObject(languages.getSelectedItemPosition());
            String code = selected.getString("code");
            String selectedLabel = selected.optString("label", code);
            // A missing profile id throws a JSONException, which the outer catch reports as
            // "select again" without starting a request.
            JSONObject body = new JSONObject().put("language", code).put("profileId", data.getJSONObject("profile").getString("id"));
            busy = true;
            languages.setEnabled(false);
            page.action("변경 중…", false, this::change);
            io.execute(() -> {
                try {
                    request("/api/learning-language", body);
                    runOnUiThread(() -> {
                        if (!current()) return;
                        // The caller receives the language code and its label, and the label falls
                        // back to the code when it is absent.
                        setResult(RESULT_OK, new Intent().putExtra("language", code).putExtra("languageLabel", selectedLabel));
                        finish();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (!current()) return;
                        busy = false;
                        languages.setEnabled(true);
                        status.setText(error.getMessage());
                        // After a failed change the button offers a reload instead of a retry, so
                        // the list and selection are fetched again from the server.
                        page.action("상태 새로고침", true, this::load);
                    });
                }
            });
        } catch (Exception error) {
            status.setText("언어를 다시 선택해주세요.");
        }
    }

    @Override public void onDestroy() {
        // Setting destroyed makes current() false so pending callbacks are ignored; shutdown stops
        // new tasks but lets the running request finish.
        destroyed = true;
        io.shutdown();
        super.onDestroy();
    }
}
