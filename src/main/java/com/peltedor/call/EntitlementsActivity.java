/*
 * Shows the signed-in student's class passes: remaining counts per product, holds, expirations,
 * pass details and recent usage, with buttons to book, start a class or open the shop. onResume
 * triggers load, which fetches the entitlements JSON on a background thread and hands it back to
 * the UI thread for render. The account id, session and server read in onCreate are compared with
 * the preferences before every action and every result. An epoch counter discards results that
 * arrive after a newer load or after destruction.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntitlementsActivity extends Activity {
    /**
     * A single background thread, so fetches run one at a time.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    SharedPreferences prefs;
    StudyPageUi page;
    LinearLayout root;
    TextView status;
    /**
     * Snapshot taken in onCreate; current() compares it with the live preferences to detect an
     * account or server change while the screen is open.
     */
    String owner, session, server;
    JSONObject data;
    /**
     * True from the start of load until its result or error reaches the UI thread; it blocks both
     * new loads and all button actions.
     */
    boolean busy;
    /**
     * Incremented by each load and by onDestroy; a callback whose ticket no longer matches is
     * ignored.
     */
    int epoch;

    TextView text(LinearLayout p, String value, int size) {
        TextView t = StudentUi.text(this, value, size, size >= 18);
        p.addView(t);
        return t;
    }

    void note(LinearLayout p, String value) {
        StudentUi.muted(text(p, value, 13));
    }

    Button retry;
    /**
     * Every button action is dropped while a load is pending or once the account no longer
     * matches.
     */
    Button button(LinearLayout p, String value, Runnable run) {
        return StudentUi.button(p, value, false, () -> {
            if (!busy && checkAccount()) run.run();
        });
    }

    /**
     * Formats an epoch-millisecond value as a year.month.day date in Korea time, regardless of the
     * device time zone.
     */
    String date(long v) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(v));
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        owner = prefs.getString("accountId", "");
        session = prefs.getString("accountSession", "");
        server = prefs.getString("server", "");
        page = new StudyPageUi(this, "내 수강권");
        root = page.body;
        status = text(root, "수강권을 확인하고 있어요.", 16);
        page.attach();
    }

    boolean current() {
        return !isFinishing() && !isDestroyed() && owner.equals(prefs.getString("accountId", "")) &&
                session.equals(prefs.getString("accountSession", "")) && server.equals(prefs.getString("server", ""));
    }

    /**
     * On a mismatch, clears the data, replaces the whole page with a message telling the user to
     * reopen it from home and hides the footer; returning false makes callers stop.
     */
    boolean checkAccount() {
        if (current()) return true;
        if (!isFinishing() && !isDestroyed()) {
            data = null;
            root.removeAllViews();
            status = text(root, "계정이 변경됐어요. 홈에서 수강권을 다시 열어주세요.", 17);
            page.footer.setVisibility(View.GONE);
        }
        return false;
    }

    boolean navigate() {
        if (!checkAccount()) return false;
        // Leaving for a shop or class screen is refused while a call is open or the AI session is
        // busy.
        if (CallApp.app.callId != null || CallApp.app.aiBusy()) {
            Toast.makeText(this, "진행 중인 수업을 먼저 종료해주세요.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    void shop(String kind) {
        if (navigate()) startActivity(new Intent(this, ShopActivity.class).putExtra("kind", kind));
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    void load() {
        // A second onResume while a fetch is pending does nothing.
        if (busy || !checkAccount()) return;
        busy = true;
        page.footer.setVisibility(View.GONE);
        final int ticket = ++epoch;
        io.execute(() -> {
            try {
                // A missing account or session fails before any request is made, and its message
                // is shown the same way as a network error.
                if (owner.isEmpty() || session.isEmpty())
                    throw new IOException("학생 계정으로 로그인해주세요.");
                try (Response r = new OkHttpClient().newCall(new Request.Builder()
                        .url(server + "/api/entitlements")
                        .header("Authorization", "Bearer " + session).build()).execute()) {
                    // Any non-success status shows a fixed message asking the student to sign in
                    // and check again, not the server's text.
                    if (!r.isSuccessful()) throw new IOException("학생 계정으로 로그인한 뒤 수강권을 확인해주세요.");
                    JSONObject result = new JSONObject(r.body().string());
                    runOnUiThread(() -> {
                        // Checked again on the UI thread because the account can change while the
                        // request runs.
                        if (ticket != epoch || !checkAccount()) return;
                        busy = false;
                        try {
                            data = result;
                            render(result);
                        } catch (Exception e) {
                            status.setText("수강권 정보를 확인하지 못했어요.");
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (ticket != epoch || !checkAccount()) return;
                    busy = false;
                    status.setText(e.getMessage());
                    // One retry button under the message, however often the load fails.
                    if (retry == null || retry.getParent() != root) retry = button(root, "다시 불러오기", this::load);
                });
            }
        });
    }

    /**
     * Prefers an aggregate the server put on the product under the status name. Otherwise it
     * counts usage entries with the same product id and that status, so two usage rows for product
     * "a" with status "booked" give 2. Without a usage array the count is 0.
     */
    int count(JSONObject result, JSONObject product, String key) {
        if (product.has(key)) return product.optInt(key);
        int count = 0;
        JSONArray u = result.optJSONArray("usage");
        if (u != null) for (int i = 0; i < u.length(); i++) {
            JSONObject one = u.optJSONObject(i);
            if (one != null && one.optString("product_id").equals(product.optString("id")) &&
                    one.optString("status").equals(key)) count++;
        }
        return count;
    }

    /**
     * Any kind other than "voice" or "avatar" is labelled as a human teacher.
     */
    static String name(String kind) {
        return kind.equals("voice") ? "음성 AI 코치" :
                kind.equals("avatar") ? "디지털 휴먼" : "사람 선생님";
    }

    void render(JSONObject data) throws Exception {
        root.removeAllViews();
        status = text(root, "나에게 맞는 수업을 이어가세요", 24);
        note(root, "표시된 횟수는 바로 사용 가능한 수강권이에요. 1회 최대 15분, 예약 확보분은 별도예요.");
        JSONArray products = data.optJSONArray("products"), passes = data.optJSONArray("passes"),
                usage = data.optJSONArray("usage");
        // A response without both arrays is treated as a non-student account, so only a note is
        // shown.
        if (passes == null || products == null) {
            note(root, "수강권은 학생 계정에서 확인할 수 있어요.");
            page.footer.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            String kind = p.optString("kind");
            LinearLayout c = StudentUi.card(root);
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            c.addView(head);
            TextView title = StudentUi.text(this, name(kind), 19, true);
            head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView remaining = StudentUi.text(this, p.optInt("remaining") + "회", 27, true);
            remaining.setContentDescription("바로 사용 가능한 수강권 " + p.optInt("remaining") + "회");
            remaining.setTextColor(StudentUi.BLUE);
            head.addView(remaining);
            int booked = count(data, p, "booked"), reserved = count(data, p, "reserved"),
                    active = count(data, p, "active");
            count(data, p, "used");
            if (booked + reserved + active > 0)
                note(c, "예약 확보 " + booked + "회 · 연결 준비 " + reserved + "회 · 수업 중 " + active + "회");
            // This note appears only when counts were derived from the usage list, which the page
            // says holds at most the latest 100 entries.
            if (!p.has("booked") && usage != null && usage.length() >= 100)
                note(c, "확보·사용 상세는 최근 100건 기준입니다. 새로고침해 최신 집계를 확인해주세요.");
            if (p.optInt("paymentHeld") > 0)
                text(c, "결제·환불 확인 중 " + p.optInt("paymentHeld") + "회 · 사용 보류", 14);
            if (p.optLong("nextExpiresAt") > 0)
                note(c, "가장 빠른 만료 " + date(p.optLong("nextExpiresAt")) + " · " + p.optInt("nextExpiringQuantity") + "회");
            else if (p.optInt("remaining") == 0)
                note(c, "지금 사용할 수 있는 수강권이 없어요.");
            // Human-teacher products always get a booking button, labelled for checking the
            // booking when something is booked. Other kinds get a start button only while passes
            // remain, and a shop link otherwise.
            if (p.optInt("remaining") > 0 || kind.equals("human"))
                button(c, kind.equals("human") ? (booked > 0 ? "예약한 수업 확인" : "날짜·시간 예약하기") :
                        name(kind) + " 수업 준비", () -> {
                    if (navigate()) startActivity(new Intent(this, ShopActivity.destination(kind)));
                });
            else {
                button(c, "이 수업 상품 보기", () -> shop(kind));
            }
        }
        LinearLayout d = StudyPageUi.fold(root, "수강권 상세·사용 내역");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            text(d, name(p.optString("kind")) + " · 누적 사용 " +
                    count(data, p, "used") + "회", 17);
            for (int j = 0; j < passes.length(); j++) {
                JSONObject r = passes.getJSONObject(j);
                // Only the passes belonging to this product are listed under it.
                if (!r.optString("product_id").equals(p.optString("id"))) continue;
                note(d, r.optInt("quantity") + "회 지급 · 사용 가능 " +
                        r.optInt("remaining") + "회 · " + date(r.optLong("expires_at")) + "까지");
                note(d, r.optBoolean("expired") ? "만료" :
                        (r.isNull("payment_hold") ? "유효" : "결제·환불 확인 중 · 사용 보류"));
                if (r.optInt("revoked") > 0) note(d, "환불 회수 " + r.optInt("revoked") + "회");
                note(d, r.optString("note"));
            }
        }
        text(d, "최근 사용 내역", 19);
        if (usage == null || usage.length() == 0) note(d, "수업을 시작하면 내역이 쌓여요.");
        else for (int i = 0; i < usage.length(); i++) {
            JSONObject u = usage.getJSONObject(i);
            text(d, productName(products, u.optString("product_id")), 16);
            String st = u.optString("status");
            note(d, st.equals("booked") ? "예약에 확보 · 아직 사용 전" :
                    st.equals("reserved") ? "연결 준비 중 · 임시 확보" :
                            st.equals("active") ? "수업 중 · 1회 사용" :
                                st.equals("released") ? "확보 해제 · 차감 없음" : "수업 종료 · 1회 사용");
            note(d, date(u.optLong("created_at")) + " · 한국 시간");
        }
        note(d, "사용 내역은 최근 100건까지 표시합니다.");
        note(d, data.optString("policy"));
        note(d, "환불 확인 중인 수강권은 사용을 보류해요. 예약 확보분과 사용분은 미사용 수강권과 구분해 처리합니다.");
        button(d, "새로고침", this::load);
        page.action("수업 상품 둘러보기", true, () -> shop("all"));
    }

    /**
     * Maps a usage entry's product id to its kind label, falling back to a generic pass label when
     * the id is not among the products.
     */
    String productName(JSONArray products, String id) throws Exception {
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).optString("id").equals(id))
                return name(products.getJSONObject(i).optString("kind"));
        return "수업 수강권";
    }

    @Override
    public void onDestroy() {
        // Invalidates the ticket of any fetch in flight so its callback does nothing; shutdown
        // lets a running request finish but accepts no new ones.
        epoch++;
        io.shutdown();
        super.onDestroy();
    }
}
