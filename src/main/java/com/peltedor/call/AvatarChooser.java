/*
 * Builds an Android panel where a signed-in student picks an avatar from a server list, shows the
 * chosen avatar's preview, and tells the host through a callback whether a usable choice exists.
 * load shows any cached list first, then fetches on one background thread and posts the result to
 * the main thread, where apply fills the button, status text and preview. show opens a dialog that
 * groups avatars by person and filters them by gender tab and search text; select saves the pick
 * per account in shared preferences. The counters generation and photoGeneration let late network
 * and image results be dropped after a newer load, an account change or close.
 */
package com.peltedor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarChooser {
    final AvatarFaces faces;
    /**
     * All view and field updates run on the main thread, so background results are posted back
     * through this handler.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so fetches never overlap; close shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The 15-second limit covers the whole call, including reading the body.
     */
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
    final Activity host;
    final LinearLayout root;
    final SharedPreferences prefs;
    final ImageView preview;
    final Button choose;
    final TextView status;
    /**
     * Receives true only when selectedId matches an entry in the current list.
     */
    final Consumer<Boolean> readiness;
    final Button retry;
    AlertDialog picker;
    JSONArray avatars = new JSONArray();
    String selectedId = "";
    /**
     * Snapshot of the stored account, session and server taken by the last load; current compares
     * against it, and scope is the key suffix for the saved choice.
     */
    String scope = "", owner = "", session = "", base = "", gender = "female";
    /**
     * generation rises on every load and on close, so a posted result tagged with an older value
     * is ignored; photoGeneration rises whenever pending preview images should be discarded.
     */
    int generation, photoGeneration;
    /**
     * busy is set from outside through busy(boolean), loading is true while a request is in
     * flight, and closed is set once by close.
     */
    boolean busy, loading, closed, valid;
    /**
     * Set only while the picker dialog is open; rebuilds its filtered list.
     */
    Runnable updateList;

    /**
     * Holds the title plus the first variant's face and label; getView attaches it to each card as
     * a tag.
     */
    static final class FaceRow {
        final ImageView face;
        final TextView name;
        final TextView selected;

        FaceRow(ImageView faceView, TextView nameView, TextView selectedView) {
            face = faceView;
            name = nameView;
            selected = selectedView;
        }
    }

    /**
     * Builds the header, a row with a 64 by 80 dp preview and a choose button that takes the
     * remaining width, a status line and a hidden retry button. No loading starts here, and choose
     * stays disabled until a list is applied.
     */
    AvatarChooser(Activity host, LinearLayout parent, Consumer<Boolean> ready) {
        this.host = host;
        this.readiness = ready;
        prefs = host.getSharedPreferences("call", Activity.MODE_PRIVATE);
        faces = new AvatarFaces(host);
        root = StudentUi.column(host);
        parent.addView(root);
        root.addView(StudentUi.text(host, "함께할 디지털 휴먼", 16, true));
        LinearLayout selectedRow = new LinearLayout(host);
        selectedRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(selectedRow);
        preview = new ImageView(host);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        selectedRow.addView(preview, new LinearLayout.LayoutParams(
                StudentUi.dp(host, 64), StudentUi.dp(host, 80)));
        choose = StudentUi.button(selectedRow, "목록 불러오는 중", false, this::show);
        choose.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        choose.setEnabled(false);
        status = StudentUi.text(host, "목록 선택만으로 수업이 시작되거나 수강권이 차감되지 않아요.", 12, false);
        StudentUi.muted(status);
        root.addView(status);
        retry = StudentUi.button(root, "목록 새로고침", false, this::refresh);
        retry.setVisibility(View.GONE);
    }

    /**
     * A logout, session change or server switch after the last load makes this false, so late
     * callbacks and clicks do nothing.
     */
    boolean current() {
        return !closed && !host.isFinishing() && !host.isDestroyed()
                && owner.equals(prefs.getString("accountId", ""))
                && session.equals(prefs.getString("accountSession", ""))
                && base.equals(prefs.getString("server", ""));
    }

    void load() { load(false); }

    void refresh() { load(true); }

    /**
     * Selection order is the saved choice for this scope, then the server's defaultAvatarId, then
     * the first entry's id, else empty. Example: with nothing saved and a default of "a2",
     * selectedId becomes "a2"; if no entry has id "a2", valid is false and the button asks for
     * another choice.
     */
    void apply(JSONObject data) {
        avatars = data.optJSONArray("avatars");
        if (avatars == null) avatars = new JSONArray();
        String saved = prefs.getString("avatarChoice:" + scope, "");
        String fallback = data.optString("defaultAvatarId");
        selectedId = !saved.isEmpty() ? saved : !fallback.isEmpty() ? fallback
                : avatars.length() > 0 ? avatars.optJSONObject(0).optString("id") : "";
        valid = find(selectedId) != null;
        choose.setText(valid ? find(selectedId).optString("name") : "다른 디지털 휴먼 선택");
        status.setText(avatars.length() == 0
                ? "현재 이용 가능한 디지털 휴먼이 없어요."
                : valid
                ? "외형을 바꿔도 같은 학습 프로필과 수업 기억으로 이어져요. 목소리는 기존 AI 설정을 사용해요."
                : "이전 아바타는 현재 이용할 수 없어요. 목록에서 다시 선택해주세요.");
        // Enabled even when the selection is invalid, so the user can pick a replacement.
        choose.setEnabled(!busy && avatars.length() > 0);
        readiness.accept(valid);
        if (valid) photo(find(selectedId));
        // Refreshes an open picker so it shows the new list.
        if (updateList != null) updateList.run();
    }

    void load(boolean force) {
        // A call made while a fetch is running is dropped, including a forced one.
        if (closed || busy || loading) return;
        String nextOwner = prefs.getString("accountId", "");
        String nextBase = prefs.getString("server", "");
        // A different account or server invalidates the old list and closes the picker, so entries
        // from another account are never shown.
        if (!nextOwner.equals(owner) || !nextBase.equals(base)) {
            avatars = new JSONArray();
            valid = false;
            if (picker != null) picker.dismiss();
        }
        owner = nextOwner;
        session = prefs.getString("accountSession", "");
        base = nextBase;
        scope = owner;
        int request = ++generation;
        // Bumping this discards preview images still loading from the previous list.
        ++photoGeneration;
        preview.setImageDrawable(null);
        // Without a stored login, no request is made.
        if (owner.isEmpty() || session.isEmpty()) {
            valid = false;
            readiness.accept(false);
            choose.setEnabled(false);
            status.setText("학생 계정으로 로그인해주세요.");
            return;
        }
        String cacheKey = AvatarDisplayCache.key(base, owner);
        String auth = session;
        String url = base + "/avatar/api/avatars" + (force ? "?refresh=1" : "");
        JSONObject cached = AvatarDisplayCache.read(prefs, cacheKey);
        // A cached list is shown at once; if it is still fresh and this is not a forced refresh,
        // no request is made.
        if (cached != null) {
            apply(cached);
            if (!force && AvatarDisplayCache.fresh(cached)) return;
            if (valid) status.setText("저장된 목록을 표시하고 있어요. 새 목록을 확인하고 있어요.");
        } else {
            avatars = new JSONArray();
            valid = false;
            readiness.accept(false);
            choose.setEnabled(false);
            status.setText("디지털 휴먼 목록을 확인하고 있어요.");
        }
        // Stays true until a matching posted result clears it; retry remains disabled meanwhile.
        loading = true;
        retry.setEnabled(false);
        io.execute(() -> {
            try (Response r = http.newCall(new Request.Builder().url(url)
                    .header("Authorization", "Bearer " + auth).build()).execute()) {
                // 401 and 403 become a SecurityException, so the catch below can tell login
                // failures apart from other errors.
                if (r.code() == 401 || r.code() == 403) throw new SecurityException("학생 로그인 상태를 확인해주세요.");
                if (!r.isSuccessful()) throw new IOException("목록을 불러오지 못했어요. 서버 연결을 확인해주세요.");
                // A body that is not JSON throws here and lands in the catch.
                JSONObject response = new JSONObject(r.body().string());
                main.post(() -> {
                    // Drop results of requests superseded by a newer load or account change; the
                    // request has ended either way, so the next load may run.
                    if (request != generation) return;
                    loading = false;
                    // loading is cleared first, so after an account change the next load can still
                    // run, but this result is neither cached nor shown.
                    if (!current()) return;
                    // The returned object is what gets displayed; null means the response could
                    // not be stored, and the current display is kept.
                    JSONObject safe = AvatarDisplayCache.write(prefs, cacheKey, response);
                    if (safe == null) {
                        status.setText("목록 형식을 확인하지 못했어요. 다시 시도해주세요.");
                        retry.setVisibility(View.VISIBLE);
                    } else {
                        // While busy, the fresh list is cached but not applied; a later load picks
                        // it up from the cache.
                        if (!busy) {
                            // Invalidates image binds from the open picker's rows before apply
                            // binds the new preview.
                            ++photoGeneration;
                            apply(safe);
                        }
                        retry.setVisibility(View.GONE);
                    }
                    retry.setEnabled(!busy);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (request != generation) return;
                    loading = false;
                    if (!current()) return;
                    // A login failure removes the cached list and clears the selection; other
                    // failures keep whatever was shown.
                    if (e instanceof SecurityException) {
                        prefs.edit().remove(cacheKey).apply();
                        avatars = new JSONArray();
                        valid = false;
                        readiness.accept(false);
                        choose.setEnabled(false);
                        preview.setImageDrawable(null);
                        if (picker != null) picker.dismiss();
                    }
                    // With a valid cached selection the user is told the saved list is shown;
                    // otherwise the exception's own message is used, which for a timeout or parse
                    // error is the library's text.
                    status.setText(valid
                            ? "저장된 목록을 표시하고 있어요. 나중에 새로고침할 수 있어요."
                            : e.getMessage());
                    retry.setVisibility(View.VISIBLE);
                    retry.setEnabled(!busy);
                });
            }
        });
    }

    /**
     * Linear search returning the first entry with this id, skipping non-object entries; null if
     * none. Because optString gives an empty string for a missing id, an empty id matches an entry
     * with no id.
     */
    JSONObject find(String id) {
        for (int i = 0; i < avatars.length(); ++i) {
            JSONObject item = avatars.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * load() runs first, which may apply the cache or start a refresh; if the list is still empty,
     * no dialog opens.
     */
    void show() {
        if (busy || !current() || picker != null) return;
        load();
        if (avatars.length() == 0) return;
        // Opens on the gender tab of the person who owns the current selection; otherwise the
        // previous tab is kept.
        for (AvatarGroups.Person item : AvatarGroups.from(avatars)) {
            for (JSONObject variant : item.variants) {
                if (variant.optString("id").equals(selectedId)) gender = item.gender;
            }
        }
        LinearLayout panel = StudentUi.column(host);
        panel.setPadding(StudentUi.dp(host, 20), 0, StudentUi.dp(host, 20), 0);
        EditText search = new EditText(host);
        search.setSingleLine(true);
        search.setHint("이름·복장으로 검색");
        search.setContentDescription("디지털 휴먼 이름 검색");
        search.setMinimumHeight(StudentUi.dp(host, 48));
        panel.addView(search);
        LinearLayout tabs = new LinearLayout(host);
        panel.addView(tabs);
        // The two arrays are parallel by index; index 2 is hidden unless some person has gender
        // "unknown".
        String[] values = {"female", "male", "unknown"};
        String[] labels = {"여성", "남성", "기타"};
        Button[] tabButtons = new Button[3];
        for (int i = 0; i < 3; ++i) {
            String value = values[i];
            Button tab = StudentUi.button(tabs, labels[i], false, () -> {
                gender = value;
                if (updateList != null) updateList.run();
            });
            tab.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tabButtons[i] = tab;
        }
        TextView count = StudentUi.text(host, "", 12, false);
        panel.addView(count);
        ListView list = new ListView(host);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(StudentUi.dp(host, 12));
        panel.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                StudentUi.dp(host, 360)));
        // Shared by the adapter and the filter; the filter refills it in place, then notifies the
        // adapter.
        List<AvatarGroups.Person> filtered = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return filtered.size(); }
            public Object getItem(int position) { return filtered.get(position); }
            public long getItemId(int position) { return position; }
            // A new card is built on every call, and convert is ignored.
            public View getView(int position, View convert, ViewGroup parent) {
                AvatarGroups.Person item = filtered.get(position);
                LinearLayout card = StudentUi.column(host);
                card.setPadding(StudentUi.dp(host, 8), StudentUi.dp(host, 8),
                        StudentUi.dp(host, 8), StudentUi.dp(host, 8));
                card.setBackground(StudentUi.surface(host,
                        StudentUi.BG, 12, false));
                TextView title = StudentUi.text(host, item.name, 16, true);
                card.addView(title);
                HorizontalScrollView scroll = new HorizontalScrollView(host);
                scroll.setHorizontalScrollBarEnabled(item.variants.size() > 1);
                scroll.setContentDescription(item.name + " · 복장·자세 선택 · 옆으로 넘기기");
                LinearLayout looks = new LinearLayout(host);
                scroll.addView(looks);
                card.addView(scroll);
                int desired = 0;
                ImageView firstFace = null;
                TextView firstLabel = null;
                for (int i = 0; i < item.variants.size(); ++i) {
                    JSONObject avatar = item.variants.get(i);
                    boolean selected = avatar.optString("id").equals(selectedId);
                    if (selected) desired = i;
                    LinearLayout look = StudentUi.column(host);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            StudentUi.dp(host, 176), LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, StudentUi.dp(host, 8), 0);
                    looks.addView(look, lp);
                    ImageView face = new ImageView(host);
                    face.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    face.setBackground(StudentUi.surface(host,
                            StudentUi.TINT, 12, false));
                    face.setClipToOutline(true);
                    face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    look.addView(face, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            StudentUi.dp(host, 144)));
                    TextView label = StudentUi.text(host,
                            avatar.optString("variantLabel", "기본"), 13, false);
                    label.setMinHeight(StudentUi.dp(host, 42));
                    look.addView(label);
                    Button pick = StudentUi.button(look,
                            selected ? "선택됨" : "이 모습 선택", selected,
                            () -> select(avatar));
                    pick.setContentDescription(item.name + " · "
                            + avatar.optString("variantLabel", "기본") + " · 이 모습 선택");
                    pick.setSelected(selected);
                    // Only bind the image if the picker is still the one this row was built for
                    int epoch = photoGeneration;
                    faces.bind(face, avatar.optString("preview"),
                            () -> current() && epoch == photoGeneration && picker != null);
                    if (firstFace == null) {
                        firstFace = face;
                        firstLabel = label;
                    }
                }
                if (item.variants.size() > 1) {
                    card.addView(StudentUi.text(host,
                            "옆으로 넘겨 " + item.variants.size() + "가지 모습을 확인하세요", 12, false));
                }
                // Copied into an effectively final local so the posted lambda can capture it.
                int target = desired;
                // Runs after layout so the selected variant is scrolled into view; 184 dp is the
                // 176 dp card plus its 8 dp margin, so variant 2 scrolls to 368 dp.
                scroll.post(() -> scroll.scrollTo(StudentUi.dp(host, 184) * target, 0));
                card.setTag(new FaceRow(firstFace, title, firstLabel));
                return card;
            }
        };
        list.setAdapter(adapter);
        // Regroups the current list, updates tab visibility and styling, then keeps people whose
        // gender equals the active tab and whose name plus variant names contain the query,
        // compared in lowercase. An empty query matches everyone, and " Suit " searches for
        // "suit".
        Runnable filter = () -> {
            List<AvatarGroups.Person> people = AvatarGroups.from(avatars);
            boolean unknown = false;
            for (AvatarGroups.Person item : people) if (item.gender.equals("unknown")) unknown = true;
            tabButtons[2].setVisibility(unknown ? View.VISIBLE : View.GONE);
            for (int i = 0; i < 3; ++i) {
                boolean active = gender.equals(values[i]);
                tabButtons[i].setSelected(active);
                tabButtons[i].setTextColor(active ? Color.WHITE : StudentUi.BLUE);
                tabButtons[i].setBackground(StudentUi.buttonBackground(host,
                        active ? StudentUi.BLUE
                                : StudentUi.TINT, false));
            }
            filtered.clear();
            String query = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
            for (AvatarGroups.Person item : people) {
                StringBuilder terms = new StringBuilder(item.name);
                for (JSONObject avatar : item.variants) terms.append(" ").append(avatar.optString("name"));
                if (item.gender.equals(gender) && terms.toString().toLowerCase(java.util.Locale.ROOT)
                        .contains(query)) filtered.add(item);
            }
            count.setText(filtered.isEmpty() ? "조건에 맞는 디지털 휴먼이 없어요." : filtered.size() + "명의 디지털 휴먼");
            adapter.notifyDataSetChanged();
        };
        updateList = filter;
        filter.run();
        // The neutral listener starts as null and is replaced after show, so pressing refresh
        // reloads without closing the dialog.
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("디지털 휴먼 선택")
                .setView(panel).setNeutralButton("목록 새로고침", null)
                .setNegativeButton("닫기", null).create();
        picker = dialog;
        // Clears state only if no newer dialog has replaced this one.
        dialog.setOnDismissListener(ignored -> {
            if (picker == dialog) {
                picker = null;
                updateList = null;
            }
        });
        // Refilters on every keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence ignored, int a, int b, int c) {}
            public void onTextChanged(CharSequence ignored, int a, int b, int c) { filter.run(); }
            public void afterTextChanged(Editable ignored) {}
        });
        dialog.show();
        // Button views exist only after show, so this has to come last.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> refresh());
    }

    /**
     * Rejects avatars no longer in the current list, such as one from a row built before a refresh
     * replaced it.
     */
    void select(JSONObject avatar) {
        if (busy || !current() || find(avatar.optString("id")) == null) return;
        selectedId = avatar.optString("id");
        // Saved under the account, so each student keeps their own choice.
        prefs.edit().putString("avatarChoice:" + scope, selectedId).apply();
        valid = true;
        choose.setText(avatar.optString("name"));
        status.setText("선택한 외형으로 수업해요. 학습 기억과 목소리는 기존 설정을 사용해요.");
        photo(avatar);
        readiness.accept(true);
        if (picker != null) picker.dismiss();
    }

    /**
     * The bind is skipped if a newer load, refresh or close bumps photoGeneration first.
     */
    void photo(JSONObject avatar) {
        int epoch = photoGeneration;
        faces.bind(preview, avatar.optString("preview"),
                () -> current() && epoch == photoGeneration);
    }

    /**
     * Becoming busy closes the picker; retry is enabled only when neither busy nor loading.
     */
    void busy(boolean value) {
        busy = value;
        if (value && picker != null) picker.dismiss();
        choose.setEnabled(!value && current() && avatars.length() > 0);
        retry.setEnabled(!value && !loading);
    }

    /**
     * Bumping both counters makes pending posts and image binds drop out; shutdownNow interrupts a
     * running fetch, and load does nothing afterwards.
     */
    void close() {
        closed = true;
        ++generation;
        ++photoGeneration;
        if (picker != null) picker.dismiss();
        faces.close();
        io.shutdownNow();
    }
}
