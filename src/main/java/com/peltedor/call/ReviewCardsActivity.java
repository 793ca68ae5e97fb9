/*
 * Shows saved correction cards one at a time for spaced review, fetching pages of cards from the
 * server and posting practice ratings and card changes back. Network calls run one at a time on a
 * single background executor. Each result comes back through runOnUiThread, where render rebuilds
 * the whole screen from data, deck and at. The shared loading flag blocks a new request while one
 * is pending, and destroyed stops callbacks that arrive after the screen is gone. onResume calls
 * load, so the list is fetched again every time the screen returns to the foreground.
 */
package com.peltedor.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 수업에서 저장한 교정 표현을 카드로 복습하는 화면이다. */
public class ReviewCardsActivity extends LearningActivity {

    /**
     * Page scaffold whose body becomes root, whose first root child holds the header bar, and
     * whose footer is hidden while a card is shown.
     */
    StudyPageUi page;

    /**
     * A single thread, so load and mutate requests run in the order they were queued, never in
     * parallel.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    SharedPreferences prefs;

    JSONObject data;
    /**
     * Cards in the current page of results; at indexes into it, and at == deck.length() means the
     * batch is finished.
     */
    JSONArray deck = new JSONArray();
    int at = 0;
    /**
     * Paging start sent to the server; render moves it in steps of 50.
     */
    int offset = 0;
    /**
     * filter holds "due", "all" or "hidden". returningCardId holds a card id while the
     * pronunciation screen is open, so the next load can find that card again.
     */
    String lessonId = "", filter = "due", returningCardId;
    boolean loading = false;
    boolean destroyed = false;
    /**
     * revealed turns true only when the answer is flipped; grade refuses to send a rating until
     * then.
     */
    boolean ttsReady, revealed = false;

    LinearLayout root;
    Button close;
    TextView sessionTitle, counter;
    android.widget.ProgressBar progress;
    AlertDialog editDialog;
    TextView status, source, natural, spoken;
    EditText answer;
    Button flip;
    Button[] ratings = new Button[0];
    TextToSpeech tts;
    /**
     * Maps a request key to the requestId sent with it, so repeating the same action reuses the id
     * instead of creating a new one.
     */
    final Map<String, String> requests = new HashMap<>();

    /**
     * Converts dp to pixels by truncation; at density 2.75, dp(48) gives 132.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    TextView text(LinearLayout parent, String body, int sp) {
        TextView view = StudentUi.text(this, body, sp, false);
        parent.addView(view); return view;
    }
    Button retry;
    /**
     * Every button made through this helper ignores taps while a request is pending, so one tap
     * cannot start two overlapping calls.
     */
    Button button(LinearLayout parent, String label, Runnable action) {
        return StudentUi.button(parent, label, false, () -> { if (!loading) action.run(); });
    }
    /**
     * Adds the box to root, not to a chosen parent, so boxes appear in the order they are created.
     */
    LinearLayout card(int color) {
        LinearLayout box = StudentUi.card(root);
        box.setBackground(StudentUi.surface(this, color, 22, true));
        return box;
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        // Opening with a lesson id shows every card from that lesson, not only the due ones.
        lessonId = getIntent().getStringExtra("lessonId");
        if (lessonId == null) lessonId = "";
        else filter = "all";
        // The filter extra counts only when no lesson is given, and any value other than "all"
        // falls back to "due".
        if (lessonId.isEmpty() && getIntent().hasExtra("filter"))
            filter = getIntent().getStringExtra("filter").equals("all") ? "all" : "due";
        page = new StudyPageUi(this, "표현 복습");
        page.attach();
        root = page.body;
        header();
        // The listener runs asynchronously, so ttsReady stays false until the engine is up and US
        // English is available; speak checks it before use.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.US);
                ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
                tts.setSpeechRate(.80f);
            }
        });
        status = text(root, "복습 카드를 불러오고 있어요.", 15);
    }

    /**
     * Only https addresses, or plain http to loopback on some port, pass the check; any other
     * server setting fails before a connection is made. The bearer token comes from the stored
     * account session.
     */
    JSONObject request(String path, JSONObject body, String method) throws Exception {
        String raw = prefs.getString("server", "");
        if (!raw.startsWith("https://") &&
                !raw.startsWith("http://127.0.0.1:") && !raw.startsWith("http://localhost:"))
            throw new IOException("HTTPS 서버 주소를 확인해주세요.");
        Request.Builder request = new Request.Builder().url(raw + path)
                .header("Authorization", "Bearer " + prefs.getString("accountSession", ""));
        // With no body the builder keeps its default GET, so method only matters for calls that
        // send JSON.
        if (body != null) request.method(method, RequestBody.create(body.toString(),
                MediaType.get("application/json")));
        // try-with-resources closes the response even when parsing or the status check throws.
        try (Response response = http.newCall(request.build()).execute()) {
            JSONObject result;
            // A body that is not JSON becomes a generic connection error. A JSON error reply keeps
            // the server's "error" text, which later reaches the status line and toasts.
            try { result = new JSONObject(response.body().string()); }
            catch (Exception invalid) { throw new IOException("로그인과 연결 상태를 확인해주세요."); }
            if (!response.isSuccessful())
                throw new IOException(result.optString("error", "복습 요청을 처리하지 못했어요."));
            return result;
        }
    }

    /**
     * Fetches one page for the current filter, offset and lessonId. Only the Java locals built
     * here are passed into the background task, so a later change to fields does not alter this
     * request.
     */
    void load() {
        if (loading || destroyed) return;
        loading = true;
        String query = "/api/review-cards?filter=" + filter + "&offset=" + offset + "&lessonId=", id = lessonId;
        io.execute(() -> {
            try {
                JSONObject next = request(query + java.net.URLEncoder.encode(id, "UTF-8"), null, "GET");
                runOnUiThread(() -> {
                    loading = false;
                    // loading is cleared before the destroyed check, so the flag never stays
                    // stuck.
                    if (destroyed) return;
                    data = next;
                    deck = next.optJSONArray("cards");
                    if (deck == null) deck = new JSONArray();
                    at = 0;
                    // Finds the card the user left for pronunciation practice; if that card is no
                    // longer on the page, at stays 0. The id is cleared either way.
                    if (returningCardId != null) {
                        for (int i = 0; i < deck.length(); i++)
                            if (returningCardId.equals(deck.optJSONObject(i).optString("id"))) at = i;
                        returningCardId = null;
                    }
                    render();
                });
            } catch (Exception failed) {
                runOnUiThread(() -> { loading = false; if (destroyed) return;
                    status.setText(failed.getMessage());
                    // Adds the retry button only if there is none in the current root, so repeated
                    // failures do not stack buttons. After render clears root, the old button's
                    // parent is no longer root, so a new one is added.
                    if (retry == null || retry.getParent() != root) retry = button(root, "목록 다시 불러오기", this::load);
                });
            }
        });
    }

    /**
     * Returns true, and says so in the status line, while a call or AI work is running; most
     * actions that leave the screen or touch the server check this first.
     */
    boolean blocked() {
        if (CallApp.app.callId == null && !CallApp.app.aiBusy()) return false;
        status.setText("진행 중인 수업을 종료해주세요."); return true;
    }

    /**
     * Formats in the Seoul time zone, so the next-review time is the same whatever the device
     * zone.
     */
    String date(long value) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM.dd HH:mm", Locale.KOREA);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(value));
    }

    /**
     * Replaces the page's default top bar with a close button, the title, a progress bar and a
     * counter; session decides which of these are visible.
     */
    void header() {
        LinearLayout bar = (LinearLayout) page.root.getChildAt(0);
        bar.removeAllViews();
        bar.setPadding(dp(12), dp(8), dp(20), dp(8));
        close = new Button(this); close.setText("✕"); close.setTextSize(18);
        close.setTextColor(StudentUi.INK); close.setContentDescription("복습 닫기");
        close.setMinWidth(0); close.setMinimumWidth(0); close.setMinHeight(0); close.setMinimumHeight(0);
        close.setPadding(0, 0, 0, 0); close.setStateListAnimator(null);
        close.setBackground(StudentUi.surface(this, StudentUi.TINT, 16, false));
        close.setOnClickListener(v -> finish());
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        sessionTitle = StudentUi.text(this, "표현 복습", 20, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMarginStart(dp(12)); bar.addView(sessionTitle, titleParams);
        progress = new android.widget.ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(StudentUi.BLUE));
        progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(StudentUi.TINT));
        // The counter already says which card this is, so the bar is hidden from screen readers to
        // avoid repeating it.
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(0, dp(8), 1);
        progressParams.setMarginStart(dp(14)); bar.addView(progress, progressParams);
        counter = StudentUi.text(this, "", 14, true); counter.setTextColor(StudentUi.MUTED);
        counter.setMinWidth(dp(48)); counter.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        counterParams.setMarginStart(dp(12)); bar.addView(counter, counterParams);
        session(false);
    }

    /**
     * Shows progress and the counter while a card is on screen, and the plain title otherwise.
     * With five cards and at 0, the counter reads 1 / 5 and the bar is at 1 of 5.
     */
    void session(boolean active) {
        sessionTitle.setVisibility(active ? View.GONE : View.VISIBLE);
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        counter.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) return;
        progress.setMax(deck.length());
        progress.setProgress(at + 1);
        counter.setText((at + 1) + " / " + deck.length());
        counter.setContentDescription(deck.length() + "장 중 " + (at + 1) + "번째 카드");
    }

    /**
     * Any teacher_type other than human or voice gets the third label. lesson_date is read first
     * as an ISO-8601 instant and then as epoch milliseconds; a missing or zero value drops the
     * date part.
     */
    static String sourceLine(JSONObject card) {
        String type = card.optString("teacher_type");
        String label = type.equals("human") ? "강사" : type.equals("voice") ? "음성 AI" : "디지털 휴먼";
        long created;
        try { created = java.time.Instant.parse(card.optString("lesson_date")).toEpochMilli(); }
        catch (Exception ignored) { created = card.optLong("lesson_date"); }
        if (created <= 0) return label + " 수업에서";
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("M월 d일", Locale.KOREA);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return day.format(new Date(created)) + " " + label + " 수업에서";
    }

    /**
     * Splits on whitespace and returns the start and end offsets of each word, so spans can be
     * placed on the raw text.
     */
    static List<int[]> words(String value) {
        List<int[]> result = new ArrayList<>();
        Matcher m = Pattern.compile("\\S+").matcher(value);
        while (m.find()) result.add(new int[]{m.start(), m.end()});
        return result;
    }

    /**
     * Lowercases and keeps only letters and digits, so "School," and "school" compare equal. A
     * token with none of these, such as a dash, is kept as it is so it still matches itself.
     */
    static String norm(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toLowerCase(Locale.ROOT).toCharArray())
            if (Character.isLetterOrDigit(c)) out.append(c);
        return out.length() == 0 ? value : out.toString();
    }

    /** 원문과 교정문의 바뀐 단어만 표시해 차이를 한눈에 확인한다. */
    static boolean[][] changes(String original, String improved) {
        // The arrays default to all false, which means nothing changed; the early return below
        // leaves them that way.
        boolean[][] result = new boolean[2][];
        List<int[]> before = words(original), after = words(improved);
        result[0] = new boolean[before.size()]; result[1] = new boolean[after.size()];
        // Skips highlighting when the table would pass 250,000 cells (500 by 500 words is still
        // allowed) or when the texts are identical. The long cast stops the product from
        // overflowing int.
        if ((long) before.size() * after.size() > 250_000 || original.equals(improved)) return result;
        String[] a = new String[before.size()], b = new String[after.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = norm(original.substring(before.get(i)[0], before.get(i)[1]));
        for (int i = 0; i < b.length; i++)
            b[i] = norm(improved.substring(after.get(i)[0], after.get(i)[1]));
        // match[i][j] is the longest common subsequence length of a[i..] and b[j..], filled from
        // the end so each cell depends only on cells already computed.
        int[][] match = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) for (int j = b.length - 1; j >= 0; j--)
            match[i][j] = a[i].equals(b[j]) ? match[i+1][j+1] + 1 :
                Math.max(match[i+1][j], match[i][j+1]);
        // Starts with every word marked changed, then clears the marks along one longest common
        // subsequence.
        Arrays.fill(result[0], true); Arrays.fill(result[1], true);
        for (int i = 0, j = 0; i < a.length && j < b.length;) {
            if (a[i].equals(b[j])) { result[0][i++] = false; result[1][j++] = false; }
            else if (match[i+1][j] >= match[i][j+1]) i++; else j++;
        }
        return result;
    }

    /**
     * Draws the sentence with its changed words struck through, or with tinted background and bold
     * when added is true. The screen-reader text lists those words after the full sentence. marks
     * may be shorter than the word list; extra words stay plain.
     */
    TextView sentence(LinearLayout parent, String value, boolean[] marks, boolean added,
                      String heading, int sp) {
        SpannableString styled = new SpannableString(value);
        List<int[]> words = words(value);
        StringBuilder changedText = new StringBuilder();
        for (int i = 0; i < words.size() && i < marks.length; i++) if (marks[i]) {
            int start = words.get(i)[0], end = words.get(i)[1];
            if (added) {
                styled.setSpan(new BackgroundColorSpan(StudentUi.TINT), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styled.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else styled.setSpan(new StrikethroughSpan(), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (changedText.length() != 0) changedText.append(' ');
            changedText.append(value, start, end);
        }
        TextView view = text(parent, "", sp);
        view.setText(styled);
        view.setContentDescription(heading + ": " + value +
                (changedText.length() == 0 ? "" : (added ? ". 고친 부분: " : ". 바뀐 부분: ") +
                        changedText));
        return view;
    }

    TextView label(LinearLayout parent, String value, int color) {
        TextView view = text(parent, value, 12);
        view.setTypeface(StudentUi.font(this), Typeface.BOLD); view.setTextColor(color);
        return view;
    }

    Button rating(LinearLayout row, String value, String label, String caption,
                  JSONObject card, boolean primary) {
        // With a caption, the label is bold on the first line and the caption sits below at 82%
        // size; without one, the plain label is used.
        CharSequence content = label;
        if (!caption.isEmpty()) {
            SpannableString styled = new SpannableString(label + "\n" + caption);
            styled.setSpan(new RelativeSizeSpan(.82f), label.length() + 1, styled.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            content = styled;
        }
        // button() has already added this button to row, so the child count below includes it.
        Button button = button(row, label, () -> grade(card, value));
        button.setText(content);
        button.setContentDescription(caption.isEmpty() ? label : label + ", " + caption);
        button.setTextSize(14);
        if (!caption.isEmpty()) button.setTypeface(StudentUi.font(this), Typeface.NORMAL);
        button.setMaxLines(3); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dp(64)); button.setMinimumHeight(dp(64));
        button.setPadding(dp(4), dp(8), dp(4), dp(8));
        button.setBackground(StudentUi.surface(this, primary ? StudentUi.BLUE : 0xfffffdf9,
                16, !primary));
        button.setTextColor(primary ? Color.WHITE : StudentUi.INK);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // A count above one means this is not the first button, so only later buttons get a start
        // gap.
        if (row.getChildCount() > 1) buttonParams.setMarginStart(dp(8));
        button.setLayoutParams(buttonParams);
        return button;
    }

    /**
     * Rebuilds the whole screen from data, deck and at. All per-card view fields are reset first,
     * so nothing points at views from the previous card, and status becomes a new view.
     */
    void render() {
        root.removeAllViews(); revealed = false; ratings = new Button[0];
        natural = null; spoken = null; source = null; flip = null; answer = null;
        status = text(root, "", 13);
        JSONObject stats = data.optJSONObject("stats");
        JSONObject card = deck.optJSONObject(at);
        // A null card covers both an empty page and at moving past the last card after rating; the
        // text below tells these apart using deck.length().
        session(card != null);
        if (card == null) {
            if (!lessonId.isEmpty())
                text(root, "이번 수업에서 배운 표현", 14).setTypeface(StudentUi.font(this),
                        Typeface.BOLD);
            LinearLayout empty = card(StudentUi.TINT);
            text(empty, deck.length() > 0 ? "이번 묶음 연습을 마쳤어요." :
                    filter.equals("hidden") ? "숨긴 카드가 없어요." : "지금 복습할 카드는 없어요.", 22);
            text(empty, "수업에서 저장한 교정 표현을 다시 연습할 수 있어요.", 14);
            button(empty, "목록 새로고침", this::load);
            page.action("다음 AI 수업 준비", true, () -> {
                if (!loading && !blocked()) StudyPageUi.chooseAi(this);
            });
        } else {
            source = text(root, sourceLine(card), 13); source.setTextColor(StudentUi.MUTED);
            if (!card.isNull("edited_at"))
                StudentUi.muted(text(root, "직접 수정한 카드 · AI 검증 없음", 12));
            LinearLayout focus = card(0xfffffdf9);
            String original = card.optString("original");
            String improved = card.optString("improved");
            // Computed once and shared: marks[0] goes to the spoken sentence and marks[1] to the
            // corrected one.
            boolean[][] marks = changes(original, improved);
            if (!card.isNull("hidden_at")) {
                // 숨긴 카드에서는 교정문만 바로 보여주고 풀이 도구를 만들지 않는다.
                label(focus, "자연스러운 표현", StudentUi.BLUE);
                natural = sentence(focus, improved, new boolean[0], true,
                        "자연스러운 표현", 22);
                text(focus, "복습과 다음 AI 수업에서 제외된 카드입니다. " +
                        "원래 수업 기록은 보존됩니다.", 14);
                // Restore counts as completing the card, so on success the screen moves to the
                // next one.
                button(focus, "복습 카드로 복원", () ->
                        change(card, "restore", null, null));
                page.footer.setVisibility(View.GONE);
            } else {
                label(focus, "내가 말한 문장", StudentUi.MUTED);
                spoken = sentence(focus, original, marks[0], false, "내가 말한 문장", 17);
                spoken.setTextColor(StudentUi.MUTED);
                LinearLayout typed = StudyPageUi.fold(focus, "직접 써보기 (선택)");
                answer = new EditText(this); answer.setHint("내가 생각한 표현");
                answer.setMinLines(2); answer.setMaxLines(4);
                answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
                typed.addView(answer);
                text(typed, "입력은 저장하거나 자동 채점하지 않아요.", 12);
                // The answer side stays hidden until the flip button is pressed.
                LinearLayout back = StudentUi.column(this); focus.addView(back); back.setVisibility(View.GONE);
                label(back, "자연스러운 표현", StudentUi.BLUE).setPadding(0, dp(12), 0, dp(2));
                TextView naturalText = sentence(back, improved, marks[1], true,
                        "자연스러운 표현", 22);
                natural = naturalText;
                if (!card.optString("explanation").trim().isEmpty())
                    text(back, card.optString("explanation"), 14);
                // 두 버튼이 같은 폭을 나눠 갖고 사이에 간격을 둔다.
                LinearLayout tools = new LinearLayout(this);
                back.addView(tools);
                for (Button tool : new Button[]{
                        button(tools, "예시 듣기", () -> speak(improved)),
                        button(tools, "발음 연습", () -> openPronunciation(card))}) {
                    // Each tool gets weight 1 so the two share the width; only the second one gets
                    // a start margin.
                    LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    toolParams.setMargins(tools.indexOfChild(tool) > 0 ? dp(8) : 0, dp(12),
                            0, 0); tool.setLayoutParams(toolParams); tool.setTextSize(14);
                }
                // The empty action is replaced below, because a view keeps only one click listener
                // and the real one needs views created later.
                flip = StudentUi.button(focus, "교정 문장 확인하기 ↗", true, () -> {});
                LinearLayout memory = StudentUi.column(this); root.addView(memory); memory.setVisibility(View.GONE);
                text(memory, "얼마나 기억났나요?", 15).setTypeface(StudentUi.font(this),
                        Typeface.BOLD);
                LinearLayout row = new LinearLayout(this); row.setBaselineAligned(false);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = dp(4); memory.addView(row, rowParams);
                // Read once, so the good button's interval caption is worked out from a single
                // moment.
                long now = System.currentTimeMillis();
                ratings = new Button[]{
                        rating(row, "again", "다시", ReviewIntervals.again(), card, false),
                        rating(row, "hard", "조금 어려움", ReviewIntervals.hard(), card, false),
                        rating(row, "good", "기억나요", ReviewIntervals.good(card, now), card, true)};
                // Ratings stay disabled until the flip, and grade also checks revealed.
                for (Button button : ratings) button.setEnabled(false);
                Button reuse = button(memory, "다음 AI 수업에서 이 표현 다시 쓰기", () -> select(card));
                reuse.setBackgroundColor(Color.TRANSPARENT); reuse.setTextSize(14);
                reuse.setMinHeight(dp(48)); reuse.setMinimumHeight(dp(48));
                // Reusing a card in the next AI lesson is offered only when the server reports
                // history as enabled.
                reuse.setEnabled(data.optBoolean("historyEnabled"));
                StudentUi.muted(text(memory, "다시·조금 어려움은 다음 AI 수업 복습으로 이어집니다. " +
                        "다음 복습 " + date(card.optLong("due_at")) + " · 연습 " +
                        card.optInt("review_count") + "회", 12));
                StudentUi.muted(text(focus, "먼저 소리 내어 떠올려 본 뒤 교정 문장을 확인하고 " +
                        "기억 정도를 선택하세요.", 12));
                flip.setOnClickListener(v -> {
                    if (loading) return;
                    revealed = true; back.setVisibility(View.VISIBLE); memory.setVisibility(View.VISIBLE);
                    flip.setVisibility(View.GONE); for (Button button : ratings) button.setEnabled(true);
                    // Moves screen-reader focus to the revealed correction.
                    revealFocus(naturalText);
                });
                page.footer.setVisibility(View.GONE);
            }
            LinearLayout sourceBox = StudyPageUi.fold(root, "수업 원문·카드 관리");
            button(sourceBox, "원래 수업 결과 · 녹음 보기 ↗", () -> { if (!blocked())
                startActivity(new Intent(this, LessonResultActivity.class)
                        .putExtra("lessonId", card.optString("lesson_id"))); });
            // Editing, reset and hide are offered only for cards that are not hidden. Reset
            // appears only after the card has been edited.
            if (card.isNull("hidden_at")) {
                button(sourceBox, "카드 문장 수정", () -> edit(card));
                button(sourceBox, "수업에 저장된 교정 원문 보기", () -> new AlertDialog.Builder(this)
                        .setTitle("수업에 저장된 교정 원문")
                        .setMessage(card.optString("source_original") + "\n\n→ " +
                                card.optString("source_improved") + "\n\n" +
                                card.optString("source_explanation"))
                        .setPositiveButton("닫기", null).show());
                if (!card.isNull("edited_at"))
                    button(sourceBox, "수업 원문으로 카드 되돌리기", () ->
                            change(card, "reset", null, null));
                button(sourceBox, "이 카드 숨기기", () ->
                        change(card, "hide", null, null));
                text(sourceBox, "숨긴 카드는 목록에서 다시 복원할 수 있어요.", 12);
            }
        }
        LinearLayout view = StudyPageUi.fold(root, "카드 목록·필터");
        if (stats != null) StudentUi.muted(text(view, "오늘 복습 " + stats.optInt("due") +
                "개 · 전체 " + stats.optInt("total") + "개", 13));
        // Each filter switch goes back to the first page before reloading.
        button(view, "오늘 복습", () -> { filter = "due"; offset = 0; load(); });
        button(view, "전체 카드 · 미리 연습", () -> { filter = "all"; offset = 0; load(); });
        button(view, "숨긴 카드 (" + (stats == null ? 0 : stats.optInt("hidden")) + ")", () -> {
            filter = "hidden"; offset = 0; load(); });
        if (!lessonId.isEmpty()) button(view, "모든 수업 보기", () -> { lessonId = ""; offset = 0; load(); });
        if (deck.length() > 1) button(view, "카드 선택", this::chooseCard);
        plan();
        LinearLayout more = StudyPageUi.fold(root, "목록·학습 안내");
        text(more, data.optString("policy"), 12);
        // Offset never goes below zero, and the next-page button appears only when the server sets
        // hasMore.
        if (offset > 0) button(more, "← 이전 50개", () -> { offset = Math.max(0, offset - 50); load(); });
        if (data.optBoolean("hasMore")) button(more, "다음 50개 →", () -> { offset += 50; load(); });
        button(more, "목록 새로고침", this::load);
        button(more, "오늘의 학습 이어가기 →", () -> { if (!blocked()) StudyPageUi.home(this); });
        button(more, "학생 프로필 · 수업 내역", () -> { if (!blocked())
            startActivity(new Intent(this, StudentAccountActivity.class)); });
    }

    /**
     * Posted so it runs after the view becomes visible and is laid out. If setting accessibility
     * focus fails, a focused event is sent instead. Views that were detached in the meantime are
     * skipped.
     */
    void revealFocus(TextView view) {
        view.setFocusable(true); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.post(() -> { if (!destroyed && view.isAttachedToWindow()
                && !view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null))
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); });
    }

    /**
     * Lists cards by their original sentence; picking one jumps straight to it, unrevealed, and
     * scrolls to the top.
     */
    void chooseCard() {
        String[] labels = new String[deck.length()];
        for (int i = 0; i < labels.length; i++) labels[i] = deck.optJSONObject(i).optString("original");
        new AlertDialog.Builder(this).setTitle("연습할 카드 선택")
                .setItems(labels, (dialog, which) -> { at = which; render(); page.scroll.scrollTo(0, 0); })
                .setNegativeButton("닫기", null).show();
    }

    void openPronunciation(JSONObject card) {
        if (loading || blocked()) return;
        // Kept so the load after returning from practice reopens this same card.
        returningCardId = card.optString("id");
        if (tts != null) tts.stop();
        startActivity(new Intent(this, PronunciationActivity.class)
                .putExtra("cardId", returningCardId));
    }

    void speak(String value) {
        if (blocked()) return;
        if (!ttsReady) { Toast.makeText(this, "기기의 영어 음성을 확인해주세요.", Toast.LENGTH_SHORT).show(); return; }
        // QUEUE_FLUSH cuts off any example still playing.
        tts.speak(value, TextToSpeech.QUEUE_FLUSH, null, "review-example");
    }

    @Override public void onPause() { if (tts != null) tts.stop(); super.onPause(); }

    /**
     * Shows the card booked for the next AI lesson, if any. Cancelling the booking is a DELETE
     * that does not move to another card.
     */
    void plan() {
        LinearLayout box = StudyPageUi.fold(card(StudentUi.TINT), "다음 AI 수업에서 복습할 표현");
        JSONObject plan = data.optJSONObject("plan");
        if (plan != null) {
            text(box, "✓ 다음 AI 수업에 복습할 표현", 19);
            text(box, plan.optString("improved"), 17);
            button(box, "이 카드 복습 예약 해제", () ->
                    mutate("/api/review-cards/next-lesson", new JSONObject(), "DELETE", false));
            button(box, "음성 AI로 복습 이어가기 ↗", () -> { if (!blocked()) startActivity(
                    new Intent(this, VoiceLessonActivity.class)); });
            button(box, "디지털 휴먼과 복습 이어가기 ↗", () -> { if (!blocked()) startActivity(
                    new Intent(this, AvatarLessonActivity.class)); });
        } else text(box, "어려웠던 카드나 직접 선택한 표현을 다음 AI 수업에서 복습해요.", 15);
        if (!data.optBoolean("historyEnabled"))
            text(box, "대화 저장이 꺼져 있어요. 기존 카드 연습은 가능하며 AI 복습 연결은 프로필에서 대화 저장을 켠 뒤 이용할 수 있어요.", 13);
    }

    /**
     * The key includes version and rating, so a retry after a failed send reuses its requestId.
     * Once the server raises the version, a new id is made. A successful rating moves to the next
     * card.
     */
    void grade(JSONObject card, String rating) {
        if (!revealed || blocked()) return;
        String key = card.optString("id") + ":" + card.optInt("version") + ":" + rating;
        String id = requests.get(key);
        if (id == null) { id = UUID.randomUUID().toString(); requests.put(key, id); }
        try { mutate("/api/review-cards/" + card.optString("id") + "/practice", new JSONObject()
                .put("rating", rating).put("version", card.optInt("version")).put("requestId", id),
                "POST", true); }
        catch (JSONException error) { status.setText("연습 기록을 확인해주세요."); }
    }

    void select(JSONObject card) {
        mutate("/api/review-cards/" + card.optString("id") + "/next-lesson",
                new JSONObject(), "POST", false);
    }

    /** 같은 카드에 같은 내용으로 보내는 변경 요청은 같은 요청 식별자를 다시 쓴다. */
    void change(JSONObject card, String operation, JSONObject patch, Runnable onSuccess) {
        try {
            // An edit patch is changed in place: action and version are added to the caller's
            // object.
            JSONObject request = patch == null ? new JSONObject() : patch;
            request.put("action", operation).put("version", card.optInt("version"));
            // The key uses the request before requestId is added, so sending the same content
            // again gives the same key. Different edit text gives a new id.
            String key = "manage:" + card.optString("id") + ":" + request.toString();
            String id = requests.get(key);
            if (id == null) { id = UUID.randomUUID().toString(); requests.put(key, id); }
            request.put("requestId", id);
            // Hide and restore move to the next card; edit and reset stay on the card and swap in
            // the server's updated copy.
            mutate("/api/review-cards/" + card.optString("id"), request, "PATCH",
                    operation.equals("hide") || operation.equals("restore"), onSuccess);
        } catch (JSONException error) {
            status.setText("카드 변경 내용을 확인해주세요.");
        }
    }

    void edit(JSONObject card) {
        if (blocked()) return;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(12), dp(20), dp(12));
        // keys and labels line up by index, and keys also name the JSON fields sent in the edit
        // patch.
        String[] keys = {"original", "improved", "explanation"};
        String[] labels = {"연습할 문장", "내가 연습할 교정 문장", "설명 · 메모 (선택)"};
        EditText[] fields = new EditText[3];
        for (int i = 0; i < labels.length; i++) {
            text(box, labels[i], 14); EditText field = new EditText(this);
            field.setText(card.optString(keys[i])); field.setHint(labels[i]);
            field.setMinLines(2); field.setMaxLines(5);
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            box.addView(field); fields[i] = field;
        }
        text(box, "수업 원문은 보존합니다. 직접 수정한 문장은 AI가 검증하지 않아요. " +
                "저장하면 복습 간격과 다음 AI 복습 선택을 초기화하며, " +
                "누적 연습 횟수는 유지합니다.", 12);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("복습 카드 수정")
                .setView(scroll).setNegativeButton("취소", null)
                .setPositiveButton("수정한 카드 저장", null).create();
        // Kept so onDestroy can dismiss the dialog and avoid leaking its window.
        editDialog = dialog;
        dialog.show();
        // Setting this listener after show() replaces the default one that closes the dialog on
        // every tap, so the dialog closes only through the success callback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (loading) return; // 요청을 처리하는 중에는 저장을 다시 보내지 않는다.
            JSONObject patch = new JSONObject();
            for (int i = 0; i < keys.length; i++) {
                // If a put fails, the loop stops and the patch is sent with the fields put so far.
                try { patch.put(keys[i], fields[i].getText().toString()); }
                catch (JSONException error) { break; }
            }
            // 성공했을 때만 다이얼로그를 닫으므로 실패하면 입력이 남는다.
            change(card, "edit", patch, dialog::dismiss);
        });
    }

    /** 서버에 변경을 보내고 성공하면 화면을 다시 그린다. completed면 다음 카드로 넘어간다. */
    void mutate(String path, JSONObject request, String method, boolean completed) {
        mutate(path, request, method, completed, null);
    }

    void mutate(String path, JSONObject request, String method, boolean completed,
                Runnable onSuccess) {
        // Keeps to the same one-at-a-time rule as load. A second tap while a request is pending
        // does nothing.
        if (loading || blocked()) return;
        loading = true;
        io.execute(() -> {
            try {
                JSONObject result = request(path, request, method);
                runOnUiThread(() -> { loading = false; if (destroyed) return;
                    try {
                        // Putting a null plan removes the key, so a response with no plan clears
                        // the booked card on screen.
                        data.put("plan", result.optJSONObject("plan"));
                        if (result.has("stats")) data.put("stats", result.getJSONObject("stats"));
                    } catch (JSONException ignored) {}
                    // Only non-completing PATCH calls (edit and reset) write the returned card
                    // back at the current index.
                    if (method.equals("PATCH") && !completed &&
                            result.optJSONObject("card") != null) {
                        try { deck.put(at, result.getJSONObject("card")); } catch (JSONException ignored) {}
                    }
                    // 교체된 카드가 반영된 뒤에 성공 콜백을 실행한다.
                    if (onSuccess != null) onSuccess.run();
                    // Moving past the last card makes render show the batch-finished message.
                    if (completed) at++;
                    render();
                    Toast.makeText(this, method.equals("PATCH") ? "카드 변경을 저장했어요." :
                            (completed ? "연습을 기록했어요." : "다음 AI 수업 복습 설정을 반영했어요."),
                            Toast.LENGTH_SHORT).show(); });
            } catch (Exception error) {
                runOnUiThread(() -> { loading = false; if (destroyed) return;
                    status.setText(error.getMessage());
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                    // 다른 기기에서 카드가 바뀌었으면 목록을 새로고침하고, 작성 중인 내용이 있으면 안내만 한다.
                    if (error.getMessage() != null && error.getMessage().contains("다른 기기")) {
                        // Without a success callback the list reloads at once; with one, such as
                        // the edit dialog, the list is not reloaded and the typed text stays in
                        // the open dialog.
                        if (onSuccess == null) load();
                        else status.setText(error.getMessage()
                                + " 작성 내용을 복사한 뒤 목록을 새로고침해주세요.");
                    }
                });
            }
        });
    }

    /**
     * destroyed is set before the executor shuts down, so callbacks still queued for the UI thread
     * return early. shutdown does not stop a request that is already running.
     */
    @Override public void onDestroy() {
        if (editDialog != null) editDialog.dismiss();
        if (tts != null) tts.shutdown(); destroyed = true; io.shutdown(); super.onDestroy();
    }
    /**
     * Reloads on every resume, which also picks up changes made on other screens such as
     * pronunciation practice.
     */
    @Override public void onResume() { super.onResume(); load(); }
}
