/*
 * Drives a dashboard panel that lists friends, friend requests and recent friend calls from a JSON
 * endpoint, and lets the user search for, add, accept, remove, block and call friends. The
 * constructor builds either a compact layout (failure box, pending-requests row, add button and a
 * manage dialog) or a tabbed full layout, and render picks the matching renderer. Network calls go
 * through request, which runs them on one background thread, refuses new calls while busy is set,
 * and applies a reply on the UI thread only if its generation token and account key still match.
 * The account key (server, account id and session from the "call" preferences) is compared with
 * identity: load resets all state when it changes, and user actions check bound or an item's
 * _uiOwner stamp before acting. close ends the panel and drops any late replies.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dashboard panel for the friend list, friend requests and friend-call settings. */
final class BuddyPanel {
  /**
   * Generic failure texts produced by request; loadStatus compares against them by value to leave
   * them out of the failure detail line.
   */
  static final String OFFLINE = "연결을 확인하고 다시 시도해주세요.";
  static final String REJECTED = "요청을 처리하지 못했어요.";

  final Activity activity;
  final LinearLayout root;
  /**
   * Gate checked before each network call and most user actions; when false, those calls return
   * without any message.
   */
  final BooleanSupplier allowed;
  /**
   * Chooses the layout built by the constructor and the renderer used by render.
   */
  final boolean compact;
  // Starts the call service for an outgoing dial; replaceable.
  Consumer<Intent> dialStarter;
  /**
   * A single thread, so background requests run one at a time in submission order.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * callTimeout bounds the whole call; a timeout ends up as the OFFLINE message.
   */
  final OkHttpClient http =
      new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();
  TextView message;
  /**
   * The failure box, retry button, requests row and label exist only in compact mode.
   */
  LinearLayout failure;
  TextView failureText;
  Button retry;
  final LinearLayout list;
  /**
   * The manage* fields, myId, idSearch and idSearchButton are non-null only while the manage
   * dialog is open; fillManage treats a null manage as "dialog closed".
   */
  LinearLayout manage;
  LinearLayout manageRequests;
  LinearLayout manageCalls;
  AlertDialog manageDialog;
  TextView manageMessage;
  TextView myId;
  EditText idSearch;
  Button idSearchButton;
  LinearLayout requestsRow;
  TextView requestsLabel;
  Button addFriend;
  Button friendsTab;
  Button historyTab;
  Button requestsTab;
  /**
   * Non-null while the matching dialog is open; openSearch refuses to open a second search while
   * either is set.
   */
  AlertDialog searchDialog;
  AlertDialog searchResultDialog;
  EditText search;
  TextView searchMessage;
  /** Called whenever the panel's content changes. */
  Runnable changed = () -> {};
  /**
   * Last successful /api/friends response; null before the first success, after an account change
   * and after a failed compact load.
   */
  JSONObject data;
  /**
   * Set while a request is pending; cleared by its reply or by load when the account changes.
   */
  boolean busy;
  /**
   * Set by close; makes valid() false so pending replies are discarded.
   */
  boolean closed;
  /**
   * Bumped by each request, by an account change and by close; a reply is applied only if its
   * token still equals this value.
   */
  int generation;
  /**
   * Time of the last load attempt, read by loadIfStale.
   */
  long lastLoad;
  /**
   * Account key that data belongs to. key() contains two "|" separators and so is never empty,
   * which means the first load always takes the account-change path.
   */
  String identity = "";
  /**
   * Selected tab in full mode: 0 friends, 1 recent calls, 2 requests.
   */
  int section;

  BuddyPanel(Activity activity, LinearLayout root, BooleanSupplier allowed) {
    this(activity, root, allowed, false);
  }

  BuddyPanel(
      Activity activity, LinearLayout root, BooleanSupplier allowed, boolean compact) {
    this.activity = activity;
    this.root = root;
    this.allowed = allowed;
    this.compact = compact;
    // Default launcher for outgoing calls; reassigning it changes only how dial starts the call
    // service.
    dialStarter = activity::startForegroundService;
    LinearLayout header = DashboardUi.horizontal(activity);
    // The compact branch returns early, so the tab buttons stay null in compact mode; render
    // checks compact before touching them.
    if (compact) {
      header.addView(
          DashboardUi.text(activity, "친구와 연습", 16, true),
          new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      header.addView(DashboardUi.muted(activity, "수강권 사용 없음", 11));
      root.addView(header);
      message = DashboardUi.muted(activity, "", 12);
      message.setVisibility(View.GONE);
      root.addView(message);
      failure = StudentUi.column(activity);
      failureText =
          DashboardUi.text(activity, "친구 목록을 불러오지 못했어요.", 13, true);
      failureText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      failure.addView(failureText);
      // Retry simply reruns load, which clears the failure box on success through renderCompact.
      retry = DashboardUi.primary(failure, "다시 시도", this::load);
      retry.setContentDescription("친구 목록 다시 불러오기");
      failure.setVisibility(View.GONE);
      root.addView(failure);
      list = StudentUi.column(activity);
      root.addView(list);
      requestsRow =
          DashboardUi.row(root, "받은 요청", "수락·거절", R.drawable.ic_person, this::openManage);
      // Relies on the layout built by DashboardUi.row: the second-to-last child must be a
      // LinearLayout whose first child is the title TextView, or these casts fail.
      requestsLabel =
          (TextView) ((LinearLayout) requestsRow.getChildAt(requestsRow.getChildCount() - 2))
              .getChildAt(0);
      requestsLabel.setTextColor(StudentUi.BLUE);
      requestsRow.setVisibility(View.GONE);
      addFriend = new Button(activity);
      addFriend.setText("+ 친구 ID로 추가 · 내 ID 공유");
      addFriend.setAllCaps(false);
      addFriend.setTextSize(13);
      addFriend.setTypeface(StudentUi.font(activity), Typeface.BOLD);
      addFriend.setTextColor(StudentUi.BLUE);
      addFriend.setStateListAnimator(null);
      addFriend.setElevation(0);
      addFriend.setMinHeight(dp(48));
      addFriend.setMinimumHeight(dp(48));
      // A 1dp stroke drawn as 4dp dashes with 3dp gaps gives the button its dashed outline.
      GradientDrawable dashed = StudentUi.surface(activity, 0xFFFFFDF9, 12, false);
      dashed.setStroke(dp(1), 0xFFB9B2C4, dp(4), dp(3));
      addFriend.setBackground(dashed);
      addFriend.setOnClickListener(view -> openManage());
      LinearLayout.LayoutParams addFriendParams =
          new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      addFriendParams.topMargin = dp(8);
      root.addView(addFriend, addFriendParams);
      DashboardUi.row(
          root, "통화 수신·녹음 설정", "", R.drawable.ic_settings, this::settings);
      return;
    }
    header.addView(
        DashboardUi.text(activity, "친구 통화", 24, true),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // In full mode the add button opens the email search directly instead of the manage dialog.
    addFriend = StudentUi.button(header, "친구 추가", false, this::openSearch);
    addFriend.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    root.addView(header);
    message = DashboardUi.muted(activity, "", 12);
    message.setVisibility(View.GONE);
    root.addView(message);
    LinearLayout tabs = DashboardUi.horizontal(activity);
    root.addView(tabs);
    friendsTab = tab(tabs, "친구", 0);
    historyTab = tab(tabs, "최근 통화", 1);
    requestsTab = tab(tabs, "요청", 2);
    list = StudentUi.column(activity);
    root.addView(list);
    DashboardUi.row(root, "통화 수신·녹음 설정", "", R.drawable.ic_settings, this::settings);
  }

  /**
   * Converts density-independent pixels to pixels for this activity.
   */
  int dp(int value) {
    return StudentUi.dp(activity, value);
  }

  /**
   * Builds the account key, e.g. "host|42|abc"; a change in any of the three preferences counts as
   * a different account.
   */
  String key() {
    SharedPreferences preferences = activity.getSharedPreferences("call", Activity.MODE_PRIVATE);
    return preferences.getString("server", "")
        + "|"
        + preferences.getString("accountId", "")
        + "|"
        + preferences.getString("accountSession", "");
  }

  /**
   * True only while the panel is open, the activity is not finishing and the account key still
   * equals the one captured earlier.
   */
  boolean valid(String expected) {
    return !closed && !activity.isFinishing() && expected.equals(key());
  }

  /**
   * Each tab gets weight 1, so the three tabs share the row equally; a click only switches section
   * and re-renders cached data, with no network call.
   */
  Button tab(LinearLayout row, String label, int value) {
    Button tab = new Button(activity);
    tab.setText(label);
    tab.setTextSize(12);
    tab.setAllCaps(false);
    tab.setMinWidth(0);
    tab.setMinimumWidth(0);
    tab.setMinHeight(dp(44));
    tab.setPadding(0, 0, 0, 0);
    tab.setBackgroundColor(Color.TRANSPARENT);
    tab.setTextColor(StudentUi.MUTED);
    row.addView(tab, new LinearLayout.LayoutParams(0, dp(44), 1));
    tab.setOnClickListener(
        view -> {
          section = value;
          render();
        });
    return tab;
  }

  /**
   * An empty text hides the message line instead of leaving a blank gap.
   */
  void show(String text) {
    message.setText(text);
    message.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Guard for user actions: if the account changed since the last load, it starts a reload,
   * explains why, and returns false so the caller aborts.
   */
  boolean bound() {
    if (identity.equals(key())) return true;
    load();
    show("계정이 바뀌었어요. 친구 목록을 다시 확인해주세요.");
    return false;
  }

  void load() {
    // Stamped before any early return, so even a load that stops for login or busy resets the
    // loadIfStale timer.
    lastLoad = System.currentTimeMillis();
    String next = key();
    // On an account change every piece of per-account state is dropped, including open dialogs,
    // before anything is fetched.
    if (!next.equals(identity)) {
      identity = next;
      // Bumping generation makes any reply still in flight for the old account get discarded.
      generation++;
      // Cleared so the request below can start even while the old account's call is still running.
      busy = false;
      data = null;
      section = 0;
      dismissSearch();
      list.removeAllViews();
      if (requestsRow != null) requestsRow.setVisibility(View.GONE);
      if (failure != null) failure.setVisibility(View.GONE);
      changed.run();
    }
    // Without an account id there is nothing to fetch; only a login hint is shown.
    if (activity
        .getSharedPreferences("call", Activity.MODE_PRIVATE)
        .getString("accountId", "")
        .isEmpty()) {
      show("로그인하면 친구를 추가하고 통화할 수 있어요.");
      return;
    }
    // A request is already pending; its reply will update the panel, so no second one is queued.
    if (busy) return;
    lastLoad = System.currentTimeMillis();
    request(
        "/api/friends",
        null,
        response -> {
          data = response;
          // Mirrors the server's receiving flag into local permissions so other code sees the
          // current state.
          FriendPermissions.set(activity, "receiving", response.optBoolean("receiving"));
          render();
        },
        compact ? this::loadStatus : this::show);
  }

  /**
   * Status consumer for compact loads: empty clears the message, the in-progress text is shown as
   * is, and any other text counts as a failure.
   */
  void loadStatus(String status) {
    if (status.isEmpty()) {
      show("");
      return;
    }
    if (status.equals("확인하고 있어요…")) {
      show(status);
      return;
    }
    show("");
    data = null;
    list.removeAllViews();
    requestsRow.setVisibility(View.GONE);
    // For a server error "quota" the box reads the heading plus a new line "quota"; for OFFLINE or
    // REJECTED only the heading is shown.
    failureText.setText(
        "친구 목록을 불러오지 못했어요."
            + (status.equals(OFFLINE) || status.equals(REJECTED) ? "" : "\n" + status));
    failure.setVisibility(View.VISIBLE);
    // Keeps an open manage dialog in step with the now-empty data.
    fillManage();
    changed.run();
  }

  /**
   * Sends status texts to the panel's message line.
   */
  void request(String path, JSONObject body, Consumer<JSONObject> success) {
    request(path, body, success, this::show);
  }

  /**
   * Runs one HTTP call in the background and reports on the UI thread: the status consumer gets
   * the in-progress text, then an empty string on success or an error text, and success runs only
   * after an empty status.
   */
  void request(
      String path, JSONObject body, Consumer<JSONObject> success, Consumer<String> status) {
    // Returns without calling status at all, so callers that need feedback check busy themselves.
    if (busy || !allowed.getAsBoolean()) return;
    final String expected = key();
    SharedPreferences preferences = activity.getSharedPreferences("call", Activity.MODE_PRIVATE);
    String server = preferences.getString("server", "");
    String session = preferences.getString("accountSession", "");
    // Without a session no call is made and busy stays unchanged.
    if (session.isEmpty()) {
      status.accept("학생 계정으로 로그인해주세요.");
      return;
    }
    busy = true;
    // Token for this call; any later request, account change or close makes it stale.
    final int token = ++generation;
    status.accept("확인하고 있어요…");
    io.execute(
        () -> {
          JSONObject response = null;
          String error = "";
          try {
            Request.Builder builder =
                new Request.Builder()
                    .url(server + path)
                    .header("Authorization", "Bearer " + session);
            // A null body makes a GET; otherwise the object is POSTed as JSON.
            if (body != null) {
              builder.post(
                  RequestBody.create(body.toString(), MediaType.get("application/json")));
            }
            try (Response reply = http.newCall(builder.build()).execute()) {
              // The body is parsed as JSON for every status code, so a non-JSON reply, like a
              // network failure, ends in the OFFLINE branch.
              response = new JSONObject(reply.body().string());
              // A non-2xx reply carries the server's trimmed "error" text in ServerError.
              if (!reply.isSuccessful()) throw new ServerError(response.optString("error").trim());
            }
          } catch (ServerError failed) {
            // An empty server error text is replaced by the generic REJECTED text.
            error = failed.getMessage().isEmpty() ? REJECTED : failed.getMessage();
          } catch (Exception ignored) {
            error = OFFLINE;
          }
          JSONObject finalResponse = response;
          String finalError = error;
          activity.runOnUiThread(
              () -> {
                // Stale replies are dropped without clearing busy; the code that made them stale
                // already reset or closed the panel.
                if (!valid(expected) || token != generation) return;
                busy = false;
                // On success this passes an empty string, which hides the status text before
                // success runs.
                status.accept(finalError);
                if (finalError.isEmpty() && success != null) success.accept(finalResponse);
              });
        });
  }

  /**
   * Reloads when the account changed or the last load is older than the limit; with milliseconds
   * 30000 and a load 40 s ago, load runs.
   */
  void loadIfStale(long milliseconds) {
    if (!key().equals(identity) || System.currentTimeMillis() - lastLoad > milliseconds) {
      load();
    }
  }

  /**
   * Builds a one-key JSON object; a failed put is swallowed and yields an empty object.
   */
  static JSONObject obj(String key, Object value) {
    JSONObject result = new JSONObject();
    try {
      result.put(key, value);
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Opens the email search dialog only when the account is current, actions are allowed and no
   * search or result dialog is already open.
   */
  void openSearch() {
    if (!bound() || !allowed.getAsBoolean() || searchDialog != null || searchResultDialog != null) {
      return;
    }
    if (activity
        .getSharedPreferences("call", Activity.MODE_PRIVATE)
        .getString("accountId", "")
        .isEmpty()) {
      show("로그인하면 친구를 추가할 수 있어요.");
      return;
    }
    LinearLayout content = StudentUi.column(activity);
    content.setPadding(dp(20), dp(8), dp(20), 0);
    search = new EditText(activity);
    search.setSingleLine(true);
    search.setHint("친구의 가입 이메일");
    search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    search.setOnEditorActionListener(
        (view, actionId, event) -> {
          search();
          return true;
        });
    content.addView(search);
    searchMessage = DashboardUi.muted(activity, "", 13);
    searchMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    searchMessage.setVisibility(View.GONE);
    content.addView(searchMessage);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle("친구 추가")
            .setView(content)
            .setNegativeButton("닫기", null)
            .setPositiveButton("검색", null)
            .create();
    searchDialog = dialog;
    // Clears the fields only if this dialog is still the current one, so a newer dialog's fields
    // survive an older dismissal.
    dialog.setOnDismissListener(
        closed -> {
          if (searchDialog == dialog) {
            searchDialog = null;
            search = null;
            searchMessage = null;
          }
        });
    dialog.show();
    // The click handler is attached after show because the button exists only then; replacing it
    // keeps the dialog open while searching or showing an error.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> search());
  }

  /**
   * Validates the email, then asks the server about it; a result closes the search dialog and
   * opens the result dialog.
   */
  void search() {
    AlertDialog dialog = searchDialog;
    if (dialog == null || !bound() || !allowed.getAsBoolean()) return;
    // Checked here because request would return silently while busy, leaving the user without
    // feedback.
    if (busy) {
      showSearchStatus("잠시 후 다시 검색해주세요.");
      return;
    }
    // Captured before the call so found can later tell whether the account changed in between.
    final String expected = key();
    String email = search.getText().toString().trim();
    // Android's e-mail pattern rejects text such as "bob@" before any network call.
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      showSearchStatus("친구의 가입 이메일 주소를 확인해주세요.");
      return;
    }
    ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(search.getWindowToken(), 0);
    search.clearFocus();
    request(
        "/api/friends/search",
        obj("email", email),
        result -> {
          // Ignores results that arrive after this dialog was closed or replaced.
          if (searchDialog != dialog) return;
          dialog.dismiss();
          found(result, expected);
        },
        status -> {
          // Status texts reach the dialog only while it is still the current one.
          if (searchDialog == dialog) showSearchStatus(status);
        });
  }

  /**
   * Shows what the search found and offers the next step: "accepted" leads to the friends tab,
   * "pending" to the requests tab, anything else to sending a request.
   */
  void found(JSONObject result, String expected) {
    final String statusValue = result.optString("status");
    String action =
        statusValue.equals("accepted")
            ? "친구 목록 보기"
            : statusValue.equals("pending") ? "친구 요청 보기" : "친구 요청 보내기";
    AlertDialog resultDialog =
        new AlertDialog.Builder(activity)
            .setTitle(result.optString("name") + " · 친구 추가")
            .setMessage(
                statusValue.equals("accepted")
                    ? "이미 서로 수락한 친구예요."
                    : statusValue.equals("pending")
                        ? "진행 중인 친구 요청이 있어요."
                        : "상대방이 수락하면 음성·영상 전화를 걸 수 있어요.")
            .setNegativeButton("닫기", null)
            .setPositiveButton(
                action,
                (ignored, which) -> {
                  // If the account changed since the search, the action is dropped and the list
                  // reloaded instead.
                  if (!valid(expected)) {
                    load();
                  } else if (statusValue.equals("none") || statusValue.equals("removed")) {
                    request(
                        "/api/friends/requests",
                        obj("code", result.optString("code")),
                        ignoredResult -> {
                          section = 2;
                          load();
                        },
                        this::status);
                  } else {
                    // Other states need no call; "accepted" jumps to the friends tab and any other
                    // value to the requests tab.
                    section = statusValue.equals("accepted") ? 0 : 2;
                    render();
                  }
                })
            .create();
    // Tracked so openSearch refuses to stack a new search over this result.
    searchResultDialog = resultDialog;
    resultDialog.setOnDismissListener(
        closed -> {
          if (searchResultDialog == resultDialog) searchResultDialog = null;
        });
    resultDialog.show();
  }

  /**
   * Routes a text to the manage dialog's message while it is open, otherwise to the panel's
   * message line.
   */
  void status(String text) {
    if (manageMessage != null) {
      manageMessage.setText(text);
      manageMessage.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    } else show(text);
  }

  /**
   * Assumes the search dialog is open; callers check searchDialog before calling it.
   */
  void showSearchStatus(String text) {
    searchMessage.setText(text);
    searchMessage.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Counts only incoming pending requests not blocked by this user; an outgoing pending or a
   * blocked item is not counted.
   */
  int pendingRequests() {
    int count = 0;
    JSONArray items = data == null ? null : data.optJSONArray("items");
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item != null
          && item.optString("status").equals("pending")
          && item.optBoolean("incoming")
          && !item.optBoolean("blockedByMe")) count++;
    }
    return count;
  }

  /**
   * Full-mode renderer: highlights the tab, fills list for the current section from cached data
   * and notifies changed; it makes no network call.
   */
  void render() {
    if (compact) {
      renderCompact();
      return;
    }
    list.removeAllViews();
    friendsTab.setTextColor(section == 0 ? StudentUi.BLUE : StudentUi.MUTED);
    historyTab.setTextColor(section == 1 ? StudentUi.BLUE : StudentUi.MUTED);
    requestsTab.setTextColor(
        section == 2 ? StudentUi.BLUE : StudentUi.MUTED);
    // Without data the list stays empty with a prompt, and tab counts keep their old labels.
    if (data == null) {
      show("친구 목록을 확인해주세요.");
      changed.run();
      return;
    }
    // Tab counts include every pending item, incoming, outgoing and blocked, unlike
    // pendingRequests.
    JSONArray items = data.optJSONArray("items");
    int accepted = 0;
    int pending = 0;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item != null && item.optString("status").equals("accepted")) accepted++;
      if (item != null && item.optString("status").equals("pending")) pending++;
    }
    friendsTab.setText("친구 " + accepted);
    requestsTab.setText("요청 " + pending);
    int shown = 0;
    if (section == 1) {
      shown = calls(list);
    } else {
      for (int index = 0; items != null && index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null) continue;
        try {
          // Stamps each row with the account it was drawn for; change and dial compare it with the
          // current key to refuse actions on rows from another account.
          item.put("_uiOwner", identity);
        } catch (Exception ignored) {
        }
        boolean isAccepted = item.optString("status").equals("accepted");
        // Friends tab shows accepted items only; the requests tab shows every item that is not
        // accepted.
        if ((section == 0 && !isAccepted) || (section == 2 && isAccepted)) continue;
        shown++;
        if (isAccepted) friend(item);
        else requestRow(list, item);
      }
    }
    // An empty section gets a placeholder text chosen by section.
    if (shown == 0) {
      DashboardUi.gap(list, 20);
      list.addView(
          DashboardUi.muted(
              activity,
              section == 0
                  ? "아직 친구가 없어요. 위에서 친구를 추가해보세요."
                  : section == 1
                      ? "친구 통화를 마치면 기록이 여기에 표시돼요."
                      : "확인할 친구 요청이 없어요.",
              13));
    }
    changed.run();
  }

  /**
   * Adds one row per call record to target and returns how many were added, which callers use to
   * decide on a placeholder.
   */
  int calls(LinearLayout target) {
    JSONArray items = data == null ? null : data.optJSONArray("calls");
    int shown = 0;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      // Maps the server status to a label; any value other than the four known ones gets the
      // cancelled/ended label.
      String status =
          item.optString("status").equals("ended")
              ? "통화 종료"
              : item.optString("status").equals("missed")
                  ? "부재중"
                  : item.optString("status").equals("active")
                      ? "통화 중"
                      : item.optString("status").equals("ringing") ? "호출 중" : "취소·종료";
      long connected = item.optLong("connectedAt");
      // Duration in seconds from the millisecond timestamps: connectedAt 1000 and endedAt 91000
      // give 90; a call with no end uses the current time, one never connected shows 0, and a
      // negative difference is clamped to 0.
      long seconds =
          connected <= 0
              ? 0
              : Math.max(
                  0,
                  ((item.optLong("endedAt") > 0
                              ? item.optLong("endedAt")
                              : System.currentTimeMillis())
                          - item.optLong("connectedAt"))
                      / 1000);
      DashboardUi.row(
          target,
          item.optString("name"),
          (item.optString("mode").equals("video") ? "영상" : "음성")
              + " · "
              + status
              + " · "
              + seconds
              + "초",
          R.drawable.ic_call,
          () -> {
            // Tapping a call row opens the archive view of lesson history only while actions are
            // allowed.
            if (allowed.getAsBoolean()) {
              activity.startActivity(
                  new Intent(activity, LessonHistoryActivity.class)
                      .putExtra("archive", true));
            }
          });
      shown++;
    }
    return shown;
  }

  /**
   * Compact renderer: lists accepted friends, shows the incoming-request row when there are any
   * and refreshes an open manage dialog.
   */
  void renderCompact() {
    list.removeAllViews();
    if (data != null) {
      failure.setVisibility(View.GONE);
    }
    if (data == null) {
      show("친구 목록을 확인해주세요.");
      requestsRow.setVisibility(View.GONE);
      fillManage();
      changed.run();
      return;
    }
    // Clears the message only when it is the "check the list" prompt, so other messages stay
    // visible.
    if (message.getText().toString().equals("친구 목록을 확인해주세요.")) show("");
    JSONArray items = data.optJSONArray("items");
    int count = 0;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      try {
        item.put("_uiOwner", identity);
      } catch (Exception ignored) {
      }
      // Compact mode lists accepted friends only; requests are reached through the requests row
      // and the manage dialog.
      if (item.optString("status").equals("accepted")) {
        friend(item);
        count++;
      }
    }
    if (count == 0) {
      TextView empty =
          DashboardUi.muted(activity, "아직 친구가 없어요. 친구 ID로 추가해보세요.", 13);
      empty.setPadding(0, dp(8), 0, dp(8));
      list.addView(empty);
    }
    // The row shows, e.g., "3건" for three incoming requests and is hidden at zero.
    int pending = pendingRequests();
    requestsLabel.setText("받은 요청 " + pending + "건");
    requestsRow.setContentDescription("받은 친구 요청 " + pending + "건, 수락·거절");
    requestsRow.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
    fillManage();
    changed.run();
  }

  /**
   * Builds the manage dialog with the user's ID, ID search, pending requests and recent calls;
   * fillManage fills the dynamic parts from data.
   */
  void openManage() {
    if (!bound() || !allowed.getAsBoolean() || manageDialog != null) return;
    if (activity
        .getSharedPreferences("call", Activity.MODE_PRIVATE)
        .getString("accountId", "")
        .isEmpty()) {
      show("로그인하면 친구를 추가할 수 있어요.");
      return;
    }
    LinearLayout content = StudentUi.column(activity);
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    manage = content;
    manageRequests = StudentUi.column(activity);
    content.addView(manageRequests);
    content.addView(DashboardUi.text(activity, "내 친구 ID", 13, true));
    myId = DashboardUi.text(activity, "—", 18, true);
    myId.setTextIsSelectable(true);
    myId.setPadding(0, dp(6), 0, dp(2));
    content.addView(myId);
    // Copying does nothing until data holds a non-empty friend code.
    DashboardUi.primary(content, "ID 복사", () -> {
              if (data == null || data.optString("code").isEmpty()) return;
              ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                  .setPrimaryClip(
                      ClipData.newPlainText("Learnex 친구 ID", data.optString("code")));
              status("친구 ID를 복사했어요.");
            })
        .setContentDescription("내 친구 ID 복사");
    DashboardUi.gap(content, 16);
    content.addView(DashboardUi.text(activity, "친구 ID로 찾기", 13, true));
    idSearch = new EditText(activity);
    idSearch.setSingleLine(true);
    idSearch.setHint("친구의 16자리 ID");
    idSearch.setTextSize(16);
    idSearch.setMinHeight(dp(48));
    idSearch.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // The 16-character limit matches the ID format checked in searchId.
    idSearch.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
    idSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    idSearch.setOnEditorActionListener(
        (view, actionId, event) -> {
          searchId();
          return true;
        });
    content.addView(idSearch);
    content.addView(DashboardUi.muted(activity, "ID가 정확히 일치해야 찾을 수 있어요.", 11));
    content.addView(DashboardUi.muted(activity, "검색은 1분에 30회까지 할 수 있어요.", 11));
    idSearchButton = DashboardUi.primary(content, "ID로 찾기", this::searchId);
    manageMessage = DashboardUi.muted(activity, "", 13);
    manageMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    manageMessage.setVisibility(View.GONE);
    manageMessage.setPadding(0, dp(8), 0, 0);
    content.addView(manageMessage);
    DashboardUi.row(content, "가입 이메일로 찾기", "", R.drawable.ic_search, this::openSearch);
    DashboardUi.gap(content, 8);
    content.addView(DashboardUi.text(activity, "최근 통화", 13, true));
    manageCalls = StudentUi.column(activity);
    content.addView(manageCalls);
    fillManage();
    AlertDialog dialog = DashboardUi.dialog(activity, "친구 추가 · 내 ID", content);
    manageDialog = dialog;
    // Detaches the content so it can be dropped, and clears the fields only if this dialog is
    // still current, so fillManage stops writing to it.
    dialog.setOnDismissListener(
        closed -> {
          DashboardUi.detach(content);
          if (manageDialog == dialog) {
            manageDialog = null;
            manage = null;
            manageRequests = null;
            manageCalls = null;
            manageMessage = null;
            myId = null;
            idSearch = null;
            idSearchButton = null;
          }
        });
  }

  /**
   * Refreshes the open manage dialog from data; with no dialog it does nothing, and with null data
   * it shows the dash placeholder and empty lists.
   */
  void fillManage() {
    if (manage == null) return;
    myId.setText(
        data == null || data.optString("code").isEmpty() ? "—" : data.optString("code"));
    manageRequests.removeAllViews();
    manageCalls.removeAllViews();
    if (data == null) return;
    JSONArray items = data.optJSONArray("items");
    int rows = 0;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null || item.optString("status").equals("accepted")) continue;
      // The post-increment adds the section heading just before the first non-accepted row and
      // never again.
      if (rows++ == 0) manageRequests.addView(DashboardUi.text(activity, "친구 요청", 13, true));
      requestRow(manageRequests, item);
    }
    if (rows > 0) DashboardUi.gap(manageRequests, 16);
    // The call list shares calls with the full view; an empty list gets the same placeholder text.
    if (calls(manageCalls) == 0) {
      manageCalls.addView(
          DashboardUi.muted(activity, "친구 통화를 마치면 기록이 여기에 표시돼요.", 12));
    }
  }

  /**
   * Looks up a friend by their 16-character ID and, unlike email search, keeps the manage dialog
   * open under the result dialog.
   */
  void searchId() {
    AlertDialog dialog = manageDialog;
    if (dialog == null || idSearch == null || !bound() || !allowed.getAsBoolean()) return;
    if (busy) {
      status("잠시 후 다시 검색해주세요.");
      return;
    }
    final String expected = key();
    // Upper-casing with Locale.ROOT avoids locale-specific case rules, so "ab12cd34ef56ab78"
    // becomes "AB12CD34EF56AB78".
    String code = idSearch.getText().toString().trim().toUpperCase(Locale.ROOT);
    // Exactly 16 characters from 0-9 and A-F are accepted; anything else is rejected before any
    // network call.
    if (!code.matches("[A-F0-9]{16}")) {
      status("16자리 친구 ID를 확인해주세요.");
      return;
    }
    ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(idSearch.getWindowToken(), 0);
    idSearch.clearFocus();
    // The code travels as an encoded query parameter in a GET, because the body is null.
    request(
        "/api/friends/search?code=" + Uri.encode(code),
        null,
        result -> {
          // Results for a manage dialog that was closed or replaced meanwhile are dropped.
          if (manageDialog != dialog) return;
          found(result, expected);
        },
        value -> {
          if (manageDialog == dialog) status(value);
        });
  }

  /**
   * Appends a friend row to list, not to a caller-given container, with an initial avatar,
   * availability line, call buttons and a tap target for removing or blocking.
   */
  void friend(JSONObject item) {
    final String name = item.optString("name", "친구");
    boolean available = item.optBoolean("available");
    LinearLayout row = DashboardUi.horizontal(activity);
    row.setMinimumHeight(dp(compact ? 64 : 74));
    TextView mark =
        DashboardUi.text(
            activity, name.isEmpty() ? "?" : name.substring(0, 1), 15, true);
    mark.setGravity(Gravity.CENTER);
    mark.setTextColor(StudentUi.BLUE);
    mark.setBackground(StudentUi.surface(activity, StudentUi.TINT, 20, false));
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(mark, new LinearLayout.LayoutParams(dp(40), dp(40)));
    LinearLayout body = StudentUi.column(activity);
    body.setPadding(dp(10), 0, 0, 0);
    TextView title = DashboardUi.text(activity, name, 14, true);
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    body.addView(title);
    DashboardUi.gap(body, 6);
    LinearLayout state = DashboardUi.horizontal(activity);
    if (available) {
      View dot = new View(activity);
      dot.setBackground(StudentUi.surface(activity, 0xFF2E8B57, 4, false));
      state.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
      Space gap = new Space(activity);
      state.addView(gap, new LinearLayout.LayoutParams(dp(5), 1));
    }
    TextView status =
        DashboardUi.muted(activity, available ? "지금 통화 가능" : "지금은 수신 대기 중이 아니에요", 11);
    if (available) status.setTextColor(0xFF1F6B43);
    state.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    body.addView(state);
    row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    Button voice = DashboardUi.icon(activity, R.drawable.ic_call, name + " 음성 전화", () -> dial(item, "voice"));
    Button video = DashboardUi.icon(activity, R.drawable.ic_video, name + " 영상 전화", () -> dial(item, "video"));
    // Call buttons work only when the friend is marked available; disabled ones are dimmed to 35%
    // opacity.
    voice.setEnabled(item.optBoolean("available"));
    video.setEnabled(item.optBoolean("available"));
    voice.setAlpha(voice.isEnabled() ? 1f : .35f);
    video.setAlpha(video.isEnabled() ? 1f : .35f);
    row.addView(voice, new LinearLayout.LayoutParams(dp(48), dp(48)));
    Space between = new Space(activity);
    row.addView(between, new LinearLayout.LayoutParams(dp(6), 1));
    row.addView(video, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Tapping the name opens a two-item menu; item 0 maps to "remove" and item 1 to "block", each
    // behind a confirmation dialog.
    DashboardUi.clickable(
        body,
        name + " 친구 관리",
        () ->
            new AlertDialog.Builder(activity)
                .setTitle(name)
                .setItems(
                    new String[] {"친구 해제", "차단"},
                    (dialog, which) ->
                        new AlertDialog.Builder(activity)
                            .setTitle(which == 0 ? "친구 해제" : "친구 차단")
                            .setMessage("이 친구와의 전화와 요청을 제한합니다. 계속할까요?")
                            .setNegativeButton("취소", null)
                            .setPositiveButton(
                                "확인",
                                (confirmDialog, confirmWhich) ->
                                    change(item, which == 0 ? "remove" : "block"))
                            .show())
                .show());
    list.addView(row);
  }

  /**
   * Adds a card for a non-accepted item: a blocked item offers only unblock, an incoming request
   * offers accept and decline, an outgoing one offers cancel.
   */
  void requestRow(LinearLayout target, JSONObject item) {
    LinearLayout row = DashboardUi.card(target);
    row.addView(DashboardUi.text(activity, item.optString("name"), 14, true));
    DashboardUi.gap(row, 7);
    if (item.optBoolean("blockedByMe")) {
      row.addView(DashboardUi.muted(activity, "내가 차단한 친구", 12));
      DashboardUi.primary(row, "차단 해제", () -> change(item, "unblock"));
      return;
    }
    boolean incoming = item.optBoolean("incoming");
    row.addView(DashboardUi.muted(activity, incoming ? "받은 친구 요청" : "수락을 기다리고 있어요.", 12));
    if (incoming) {
      DashboardUi.primary(row, "수락", () -> change(item, "accept"));
      DashboardUi.row(row, "거절", "", 0, () -> change(item, "decline"));
    } else DashboardUi.primary(row, "요청 취소", () -> change(item, "cancel"));
  }

  /**
   * Sends a relationship action for the item and reloads on success; errors go to the panel's
   * message line.
   */
  void change(JSONObject item, String action) {
    // Refuses rows drawn for a different account than the one now signed in.
    if (!bound() || !key().equals(item.optString("_uiOwner"))) {
      show("친구 목록을 다시 확인해주세요.");
      return;
    }
    request(
        "/api/friends/relationships/" + Uri.encode(item.optString("id")),
        obj("action", action),
        ignored -> load());
  }

  /**
   * Opens the call settings dialog; the receiving box starts from server data, consent and video
   * from locally stored flags.
   */
  void settings() {
    if (!bound() || !allowed.getAsBoolean()) return;
    final String expected = key();
    LinearLayout content = StudentUi.column(activity);
    content.setPadding(dp(20), dp(10), dp(20), dp(10));
    CheckBox receive =
        check(content, "수락한 친구의 전화 받기", data != null && data.optBoolean("receiving"));
    CheckBox consent =
        check(
            content,
            "양쪽 음성이 서로의 기기에 녹음됨을 확인합니다.",
            FriendPermissions.get(activity, "consent"));
    CheckBox video =
        check(
            content, "상대 동의를 확인하고 영상·음성도 저장합니다.", FriendPermissions.get(activity, "video"));
    content.addView(
        DashboardUi.muted(
            activity, "카메라는 통화 후 직접 켤 수 있어요. 수업의 녹음 설정과 별도로 저장합니다.", 12));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle("친구 통화·저장 설정")
            .setView(scroll)
            .setNegativeButton("취소", null)
            .setPositiveButton("설정 저장", null)
            .create();
    // The click handler is attached once the dialog is shown, so a failed check leaves the dialog
    // open.
    dialog.setOnShowListener(
        shown ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    button -> {
                      if (!valid(expected)) return;
                      // Receiving calls or saving video both require the recording consent box to
                      // be checked.
                      if ((receive.isChecked() || video.isChecked()) && !consent.isChecked()) {
                        Toast.makeText(activity, "양쪽 음성 녹음 안내를 확인해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                      }
                      // Turning receiving on needs the microphone permission; if missing, it is
                      // requested and the save is aborted for the user to retry.
                      if (receive.isChecked() && !permission()) return;
                      // Only the receiving flag goes to the server; consent and video are stored
                      // locally, and only after the server accepts.
                      request(
                          "/api/friends/settings",
                          obj("receiving", receive.isChecked()),
                          ignored -> {
                            if (!valid(expected)) return;
                            FriendPermissions.set(activity, "consent", consent.isChecked());
                            FriendPermissions.set(activity, "video", video.isChecked());
                            FriendPermissions.set(activity, "receiving", receive.isChecked());
                            // When receiving is on, the call service is started in its waiting
                            // mode.
                            if (receive.isChecked()) {
                              activity.startForegroundService(
                                  new Intent(activity, CallService.class).setAction("wait"));
                            }
                            dialog.dismiss();
                            load();
                          });
                    }));
    dialog.show();
  }

  /**
   * Adds a checkbox with a 48dp minimum height to parent and returns it so its state can be read
   * on save.
   */
  CheckBox check(LinearLayout parent, String text, boolean checked) {
    CheckBox box = new CheckBox(activity);
    box.setText(text);
    box.setTextSize(13);
    box.setTextColor(StudentUi.INK);
    box.setChecked(checked);
    box.setMinHeight(dp(48));
    parent.addView(box);
    return box;
  }

  /**
   * Returns true if the microphone is granted; otherwise starts the system request and returns
   * false so the caller stops and the user tries again.
   */
  boolean permission() {
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) return true;
    // On Android 13 and later the notification permission is asked for in the same prompt.
    activity.requestPermissions(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[] {
              Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
            }
            : new String[] {Manifest.permission.RECORD_AUDIO},
        704);
    show("권한을 허용한 뒤 다시 시도해주세요.");
    return false;
  }

  /**
   * Starts an outgoing friend call after checking account, row owner, busy state, consent, the
   * server's receiving flag, the microphone and any call or save already running.
   */
  void dial(JSONObject item, String mode) {
    if (!bound() || !key().equals(item.optString("_uiOwner")) || busy || !allowed.getAsBoolean())
      return;
    // Without local consent or server-side receiving, the settings dialog opens instead of
    // dialing.
    if (!FriendPermissions.get(activity, "consent")
        || data == null
        || !data.optBoolean("receiving")) {
      show("통화 수신·녹음 설정을 먼저 확인해주세요.");
      settings();
      return;
    }
    if (!permission()) return;
    // The call service, when present, must not be dialing or saving already.
    if (CallApp.app.service != null
        && (CallApp.app.service.isDialing() || CallApp.app.service.isSaving())) {
      show("진행 중인 통화·저장을 먼저 마쳐주세요.");
      return;
    }
    JSONObject request = obj("friendId", item.optString("id"));
    try {
      request.put("mode", mode);
    } catch (Exception ignored) {
    }
    // The call request is passed as a JSON string with friendId and mode, plus the display name.
    dialStarter.accept(
        new Intent(activity, CallService.class)
            .setAction("friendDial")
            .putExtra("request", request.toString())
            .putExtra("friendName", item.optString("name")));
    // From any other activity, MainActivity is brought forward; CLEAR_TOP with SINGLE_TOP reuses
    // an existing instance instead of stacking a new one.
    if (!(activity instanceof MainActivity)) {
      activity.startActivity(
          new Intent(activity, MainActivity.class)
              .setAction("friend_outgoing")
              .addFlags(
                  Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
  }

  /**
   * Dismisses every open panel dialog; each dialog's dismiss listener clears its own fields.
   */
  void dismissSearch() {
    if (searchDialog != null) {
      searchDialog.dismiss();
    }
    if (searchResultDialog != null) {
      searchResultDialog.dismiss();
    }
    if (manageDialog != null) {
      manageDialog.dismiss();
    }
  }

  /**
   * Marks the panel closed, makes pending replies stale, closes dialogs and stops the background
   * thread, discarding queued work.
   */
  void close() {
    closed = true;
    generation++;
    dismissSearch();
    io.shutdownNow();
  }

  /**
   * Carries the server's error text so request can tell a rejected call from a network or parse
   * failure.
   */
  static final class ServerError extends Exception {
    ServerError(String message) {
      super(message);
    }
  }
}
