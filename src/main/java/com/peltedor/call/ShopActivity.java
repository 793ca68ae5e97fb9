/*
 * Loads the server's catalog and this account's orders, lets the student filter and select an
 * offer, creates an order, and takes it through a mock test payment or an external checkout opened
 * in the browser, then shows a receipt with the order's state and next step. Each network call
 * runs on one background thread through request(), and each result returns via runOnUiThread,
 * where checkAccount() confirms that the stored account, session and server still match the values
 * captured in onCreate. A busy flag keeps operations from overlapping, and syncFooter() picks the
 * footer action from the catalog, the selected offer and the active order. The id of the order
 * being viewed is persisted per account, so a reload reopens its receipt.
 */
package com.peltedor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopActivity extends Activity {
  /**
   * Single worker thread, so network calls run one at a time in submission order; it is shut down
   * in onDestroy.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * The 20-second limit covers the whole call, including reading the body.
   */
  final OkHttpClient http = new OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build();
  SharedPreferences prefs; StudyPageUi page; LinearLayout root; TextView status;
  /**
   * owner, session and server are snapshots taken in onCreate that current() compares against
   * prefs; selectedOfferId is empty when nothing is chosen, and catalog stays null until a load
   * succeeds.
   */
  String owner, session, server, kindFilter = "all", selectedOfferId = ""; JSONObject catalog, data, activeOrder;
  /**
   * busy blocks a second request while one is in flight; epoch is a ticket counter that lets
   * load() discard late results; firstResume skips the reload on the first onResume because
   * onCreate already loads.
   */
  JSONArray orders = new JSONArray(); boolean busy, externalCheckoutOpened = false, firstResume = true; int epoch;
  /**
   * Kept so the dialog can be dismissed when the account changes or the activity is destroyed.
   */
  AlertDialog cardDialog;

  /**
   * The fourth argument is true for sizes of 18sp and up.
   */
  TextView text(LinearLayout parent, String v, int sp) { TextView t = StudentUi.text(this, v, sp, sp >= 18); parent.addView(t); return t; }
  void note(LinearLayout parent, String v) { TextView t = text(parent, v, 13); StudentUi.muted(t); }
  LinearLayout card() { return StudentUi.card(root); }
  Button retry;
  /**
   * Taps are ignored while a request is running or after the account changed.
   */
  Button button(LinearLayout parent, String label, Runnable action) {
    return StudentUi.button(parent, label, false, () -> { if (!busy && checkAccount()) action.run(); });
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); prefs = getSharedPreferences("call", MODE_PRIVATE);
    owner = prefs.getString("accountId", ""); session = prefs.getString("accountSession", ""); server = prefs.getString("server", "");
    // The intent's "kind" extra sets the starting filter, and saved state below overrides it on
    // recreation.
    kindFilter = getIntent().getStringExtra("kind"); if (kindFilter == null) kindFilter = "all";
    if (saved != null) { kindFilter = saved.getString("filter", kindFilter); selectedOfferId = saved.getString("offer", ""); }
    page = new StudyPageUi(this, "수업 상품"); root = page.body;
    status = text(root, "수업 상품을 불러오고 있어요.", 16);
    page.attach(); load();
  }

  /**
   * Scoped by owner, so one account never reopens another account's order.
   */
  String pendingKey() { return "shop-order:" + owner; }
  /**
   * False once the activity is finishing or destroyed, or when any of the three stored values
   * differs from the snapshot.
   */
  boolean current() { return !isFinishing() && !isDestroyed() && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")) && server.equals(prefs.getString("server", "")); }
  /**
   * Called at the start of every UI callback; on a mismatch it drops cached data, replaces the
   * page with a message, hides the footer and returns false.
   */
  boolean checkAccount() {
    if (current()) return true;
    if (isFinishing() || isDestroyed()) return false;
    catalog = data = activeOrder = null; orders = new JSONArray(); root.removeAllViews();
    status = text(root, "계정이 변경됐어요. 홈에서 상품을 다시 열어주세요.", 17); page.footer.setVisibility(View.GONE);
    if (cardDialog != null) cardDialog.dismiss();
    return false;
  }
  /**
   * True when the account changed, or when a call or AI session is active, in which case a toast
   * explains why.
   */
  boolean occupied() {
    if (!checkAccount()) return true;
    if (CallApp.app.callId != null || CallApp.app.aiBusy()) { Toast.makeText(this, "진행 중인 수업을 먼저 종료해주세요.", Toast.LENGTH_SHORT).show(); return true; }
    return false;
  }

  /**
   * Sends a GET when body is null and a JSON POST otherwise. Both checks before the network run on
   * the worker thread, so a switched account or a missing login fails early.
   */
  JSONObject request(String path, JSONObject body) throws Exception {
    if (!current()) throw new java.io.IOException("계정이 변경됐습니다. 상품 화면을 다시 열어주세요.");
    if (owner.isEmpty() || session.isEmpty()) throw new java.io.IOException("학생 계정으로 로그인해주세요.");
    Request.Builder r = new Request.Builder().url(server + path).header("Authorization", "Bearer " + session);
    if (body != null) r.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
    try (Response response = http.newCall(r.build()).execute()) {
      JSONObject result;
      // The body must parse as JSON even on error; anything else becomes a generic connection
      // message.
      try { result = new JSONObject(response.body().string()); } catch (Exception e) { throw new java.io.IOException("로그인 상태와 서버 연결을 확인해주세요."); }
      // Non-2xx responses become ApiError with the HTTP status and the server's "error" text, or a
      // default message.
      if (!response.isSuccessful()) throw new ApiError(response.code(), result.optString("error", "요청을 완료하지 못했어요."));
      return result;
    }
  }
  /**
   * Carries the HTTP status so load() can treat 404 differently from other failures.
   */
  static final class ApiError extends java.io.IOException { final int code; ApiError(int code, String message) { super(message); this.code = code; } }
  /**
   * Clears busy and shows the message. A retry button is added only when nothing has loaded yet,
   * and only if the previous one is no longer attached; header() empties root, so an old button
   * can be detached.
   */
  void failure(Exception e) { runOnUiThread(() -> { busy = false; if (!checkAccount()) return; status.setText(e.getMessage()); status.setTextColor(0xFF9B3344); Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); if (catalog == null && (retry == null || retry.getParent() != root)) retry = button(root, "다시 불러오기", this::load); syncFooter(); }); }

  void load() {
    // The ticket is compared with epoch on the UI thread; a newer load() or onDestroy bumps epoch,
    // and the stale result is dropped.
    if (busy || !checkAccount()) return; busy = true; syncFooter(); int ticket = ++epoch;
    io.execute(() -> { try {
      // Catalog, orders and the saved pending order are fetched one after another, and any failure
      // goes to failure().
      JSONObject cat = request("/api/commerce/catalog", null); JSONArray rows = request("/api/commerce/orders", null).getJSONArray("orders");
      String id = prefs.getString(pendingKey(), ""); JSONObject order = null; boolean missing = false;
      // A 404 means the saved order no longer exists, so the key is cleared below; any other
      // ApiError still fails the whole load.
      if (!id.isEmpty()) try { order = request("/api/commerce/orders/" + Uri.encode(id), null).getJSONObject("order"); } catch (ApiError e) { if (e.code == 404) missing = true; else throw e; }
      // Copied into effectively final locals for use inside the lambda.
      JSONObject o = order; boolean absent = missing;
      runOnUiThread(() -> { if (ticket != epoch || !checkAccount()) return; busy = false; catalog = cat; orders = rows; data = cat;
        if (absent) prefs.edit().remove(pendingKey()).apply();
        // A saved pending order reopens its receipt; otherwise the offer list is shown.
        try { if (o == null) renderList(); else renderReceipt(o); } catch (Exception e) { status.setText("상품 정보를 확인해주세요."); } });
    } catch (Exception e) { failure(e); } });
  }

  /**
   * For example, 12000 becomes "12,000원".
   */
  String money(int won) { return NumberFormat.getIntegerInstance(Locale.KOREA).format(won) + "원"; }
  /**
   * Maps server status codes to labels; any unknown status gets a generic "status needs checking"
   * label.
   */
  String state(String s) {
    switch (s) { case "pending": return "결제 대기"; case "payment_processing": return "승인 결과 확인 중"; case "paid": return "결제 완료 · 수강권 지급"; case "partially_refunded": return "일부 환불 · 미사용분 회수"; case "refunded": return "환불 완료 · 수강권 회수"; case "cancelled": return "결제 취소 · 지급 없음"; case "expired": return "주문 만료 · 지급 없음"; case "payment_failed": return "결제 중단·실패 · 다시 시도 가능"; case "payment_review": return "관리자 거래 확인 필요"; default: return "주문 상태 확인 필요"; }
  }
  /**
   * Ordering requires the catalog's canTestPay flag; browsing does not.
   */
  boolean allowed() { return catalog != null && catalog.optBoolean("canTestPay"); }
  /**
   * Null when there is no catalog, no selection, or the selected id is no longer among the offers.
   */
  JSONObject offer() {
    if (catalog != null) { JSONArray rows = catalog.optJSONArray("offers"); if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject o = rows.optJSONObject(i); if (o != null && o.optString("id").equals(selectedOfferId)) return o; } }
    return null;
  }
  /**
   * Frozen when the payment object has a refundPending value; an absent key counts as null, so it
   * is not frozen.
   */
  boolean frozen(JSONObject o) { JSONObject p = o.optJSONObject("payment"); return p != null && !p.isNull("refundPending"); }
  /**
   * Needs a balance with more unused than expired-unused; for example, unused 3 and expiredUnused
   * 3 gives false, and so does a missing balance.
   */
  boolean usable(JSONObject o) { JSONObject b = o.optJSONObject("balance"); return !frozen(o) && b != null && b.optInt("unused") > b.optInt("expiredUnused"); }

  /**
   * Clears the page and recreates status, so later setText calls reach the new view; the polite
   * live region announces title changes to screen readers.
   */
  void header(String title, String subtitle) {
    root.removeAllViews(); status = text(root, title, 25); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    note(root, subtitle);
    LinearLayout banner = card(); banner.setBackground(StudentUi.surface(this, 0xFFFFF5DF, 18, false));
    text(banner, catalog != null && catalog.optString("mode").equals("payple_test") ? "페이플 테스트 환경" : "모의 결제 · 실제 청구 없음", 15);
    note(banner, catalog == null ? "" : catalog.optString("notice"));
  }

  /**
   * Clearing activeOrder returns the footer to offer selection.
   */
  void renderList() throws Exception {
    activeOrder = null;
    // While diagnosis is required, only the assessment link is offered and no offers are listed.
    if (catalog.optBoolean("diagnosisRequired")) {
      header("수업을 고르기 전에 내 계획을 받아보세요", "말하기·발음 진단을 마치면 목표에 맞춘 커리큘럼을 볼 수 있어요.");
      button(root, "목표·레벨테스트 이어가기", () -> startActivity(new Intent(this, AssessmentActivity.class)));
      syncFooter(); return;
    }
    header("나에게 맞는 수업을 골라보세요", "1  상품 선택   →   2  주문 확인   →   3  테스트 결제");
    HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); LinearLayout filters = new LinearLayout(this); scroll.addView(filters); root.addView(scroll);
    for (String kind: new String[] { "all", "voice", "avatar", "human" }) {
      // Choosing a filter also clears the selection, because the chosen offer may be hidden under
      // the new filter.
      Button b = StudentUi.button(filters, kind.equals("all") ? "전체" : EntitlementsActivity.name(kind), kind.equals(kindFilter), () -> { if (!busy && checkAccount()) { kindFilter = kind; selectedOfferId = ""; try { renderList(); } catch (Exception ignored) {} } });
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, StudentUi.dp(this, 8), StudentUi.dp(this, 8), 0); b.setLayoutParams(p); b.setSelected(kind.equals(kindFilter));
    }
    JSONArray offers = catalog.getJSONArray("offers"); int visible = 0;
    // Offers whose kind does not match a specific filter are skipped; visible counts those shown.
    for (int i = 0; i < offers.length(); i++) { JSONObject o = offers.getJSONObject(i); if (!kindFilter.equals("all") && !kindFilter.equals(o.optString("kind"))) continue; visible++;
      LinearLayout c = card(); boolean selected = selectedOfferId.equals(o.optString("id"));
      if (selected) c.setBackground(StudentUi.surface(this, StudentUi.TINT, 22, true));
      text(c, EntitlementsActivity.name(o.optString("kind")), 13); text(c, o.optString("name"), 22); note(c, o.optString("description")); text(c, money(o.optInt("amount")), 30).setTextColor(StudentUi.BLUE);
      // Minutes default to 15 when the offer omits them.
      note(c, o.optInt("quantity") + "회 · 1회 " + o.optInt("minutes", 15) + "분 · 지급일부터 " + o.optInt("days") + "일");
      // The scroll position is read before the rebuild and restored with post() after layout, so
      // selecting does not jump to the top.
      Button choose = button(c, selected ? "✓ 선택한 상품" : "이 상품 선택", () -> { int y = page.scroll.getScrollY(); selectedOfferId = o.optString("id"); try { renderList(); page.scroll.post(() -> page.scroll.scrollTo(0, y)); } catch (Exception ignored) {} }); choose.setSelected(selected);
    }
    if (visible == 0) note(root, "현재 판매 중인 상품이 없어요.");
    // The footer's create action stays disabled in this case through allowed().
    if (!allowed()) note(root, "테스트 결제가 허용된 학생 계정에서 주문할 수 있어요. 상품은 계속 둘러볼 수 있습니다.");
    LinearLayout history = StudyPageUi.fold(root, "내 주문·구매 내역 " + orders.length() + "건");
    // Each history row reopens its order by id through the server.
    if (orders.length() == 0) note(history, "아직 주문한 수업이 없어요."); for (int i = 0; i < orders.length(); i++) { JSONObject o = orders.getJSONObject(i); text(history, o.optString("title"), 17); note(history, money(o.optInt("amount")) + " · " + state(o.optString("status"))); button(history, "주문 확인 · 수업 이어가기", () -> openOrder(o.optString("id"))); }
    button(root, "내 수강권 확인", this::wallet); button(root, "상품·주문 새로고침", this::load); syncFooter();
  }
  /**
   * Moves the order to the front and drops any older copy with the same id; for example, [A, B]
   * with B' becomes [B', A].
   */
  void remember(JSONObject order) { JSONArray rows = new JSONArray(); rows.put(order); for (int i = 0; i < orders.length(); i++) { JSONObject row = orders.optJSONObject(i); if (row != null && !row.optString("id").equals(order.optString("id"))) rows.put(row); } orders = rows; }
  /**
   * Reuses the stored UUID until the caller removes the key on success, so a retried request sends
   * the same requestId.
   */
  String requestKey(String key) { String id = prefs.getString(key, ""); if (id.isEmpty()) { id = UUID.randomUUID().toString(); prefs.edit().putString(key, id).apply(); } return id; }

  void create(JSONObject o) {
    // The key combines owner and offer, so repeated taps for the same offer reuse one requestId
    // until an order is created.
    if (busy || occupied()) return; busy = true; syncFooter(); final String key = "shop-create:" + owner + ":" + o.optString("id"); final String rid = requestKey(key);
    io.execute(() -> { try {
      JSONObject order = request("/api/commerce/orders", new JSONObject().put("offerId", o.getString("id")).put("requestId", rid)).getJSONObject("order");
      // On success, the create key is dropped so the next purchase gets a fresh id, and the new
      // order becomes the pending order.
      runOnUiThread(() -> { busy = false; if (!checkAccount()) return; prefs.edit().remove(key).putString(pendingKey(), order.optString("id")).apply(); remember(order); try { renderReceipt(order); } catch (Exception e) { status.setText("주문을 확인해주세요."); } });
    } catch (Exception e) { failure(e); } });
  }
  void openOrder(String id) {
    if (busy || occupied()) return; busy = true; syncFooter();
    // Saving the id as pending makes a later reload return to this receipt.
    io.execute(() -> { try { JSONObject order = request("/api/commerce/orders/" + Uri.encode(id), null).getJSONObject("order"); runOnUiThread(() -> { busy = false; if (!checkAccount()) return; prefs.edit().putString(pendingKey(), id).apply(); try { renderReceipt(order); } catch (Exception e) { status.setText("주문을 확인해주세요."); } }); } catch (Exception e) { failure(e); } });
  }
  void pay(JSONObject order, String result) {
    // The result is part of the key, so success, declined and cancelled attempts each get their
    // own requestId.
    if (busy || occupied()) return; busy = true; syncFooter(); final String key = "shop-pay:" + owner + ":" + order.optString("id") + ":" + result; final String rid = requestKey(key);
    io.execute(() -> { try { JSONObject updated = request("/api/commerce/orders/" + order.getString("id") + "/test-pay", new JSONObject().put("requestId", rid).put("result", result)).getJSONObject("order"); runOnUiThread(() -> { busy = false; if (!checkAccount()) return; prefs.edit().remove(key).apply(); remember(updated); try { renderReceipt(updated); } catch (Exception e) { status.setText("결제 결과를 다시 확인해주세요."); } }); } catch (Exception e) { failure(e); } });
  }
  void renderReceipt(JSONObject o) throws Exception {
    // activeOrder is set first so syncFooter() at the end reflects the receipt.
    activeOrder = o; String s = o.optString("status"); header(state(s), "상품 선택   →   주문 확인   →   결제 결과");
    // Required fields use get*, so a missing one throws, and callers fall back to a status
    // message.
    LinearLayout c = card(); text(c, o.getString("title"), 23); note(c, o.getInt("quantity") + "회 · 1회 최대 15분 · 지급일부터 " + o.getInt("valid_days") + "일"); text(c, money(o.getInt("amount")), 31).setTextColor(StudentUi.BLUE);
    if (o.optInt("refundedQuantity") > 0) text(c, "환불 " + o.optInt("refundedQuantity") + "회 · " + money(o.optInt("refundedAmount")) + " · 회수 완료", 15);
    // "Used" adds the used and active counts together.
    JSONObject b = o.optJSONObject("balance"); if (b != null) note(c, "미사용 " + b.optInt("unused") + "회 · 예약 확보 " + b.optInt("booked") + "회 · 사용 " + (b.optInt("used") + b.optInt("active")) + "회");
    if (frozen(o)) text(c, "환불 결과 확인 중이에요. 이 주문의 남은 수강권은 확인이 끝날 때까지 사용을 보류합니다.", 15); else note(c, s.equals("paid") || s.equals("partially_refunded") ? (o.optString("kind").equals("human") ? "예약 화면에서 가능한 시간을 고르거나 예약한 수업을 확인하세요." : "수업 준비에서 마이크·녹음 안내를 확인한 뒤 시작하세요.") : s.equals("payment_processing") ? "승인 결과를 확인 중이에요. 중복 결제하지 말고 아래에서 결과를 확인해주세요." : s.equals("payment_review") ? "관리자가 거래를 확인하고 있어요. 새로 결제하지 말고 결과를 확인해주세요." : s.equals("pending") || s.equals("payment_failed") ? "아직 수강권을 지급하지 않았어요. 아래에서 결제를 진행할 수 있어요." : "이 주문에서 새 수강권을 지급하지 않아요. 다른 수강권은 내 수강권에서 확인할 수 있습니다.");
    // In external checkout mode the server is asked to recover the payment result; in mock mode
    // the order is simply fetched again.
    if (o.optString("mode").equals("payple_test")) button(c, "결제·환불 결과 다시 확인", () -> recover(o)); else button(c, "주문 상태 다시 확인", () -> openOrder(o.optString("id")));
    LinearLayout detail = StudyPageUi.fold(root, "결제 방법·주문 상세"); note(detail, "주문번호 " + o.optString("id")); note(detail, "가격과 지급 횟수는 서버가 생성한 주문을 기준으로 합니다.");
    // Card checkout is offered only for pending or failed external-mode orders; it is disabled and
    // dimmed when test payment is not allowed.
    if ((s.equals("pending") || s.equals("payment_failed")) && o.optString("mode").equals("payple_test")) { Button card = button(detail, "카드 테스트 · 실제 승인 가능", () -> confirmCard(o)); card.setEnabled(allowed()); card.setAlpha(allowed() ? 1 : .45f); note(detail, "계좌 테스트는 실제 출금이 없습니다. 카드 테스트는 실제 승인 후 자동 취소될 수 있어요."); }
    // Mock orders get declined and cancelled outcomes here; the success outcome is on the footer.
    if ((s.equals("pending") || s.equals("payment_failed")) && o.optString("mode").equals("mock")) { button(detail, "승인 실패 체험", () -> pay(o, "declined")).setEnabled(allowed()); button(detail, "모의 결제 취소", () -> pay(o, "cancelled")).setEnabled(allowed()); }
    note(detail, "환불은 관리자가 미사용분을 확인해 처리해요. 예약 확보·연결 준비·사용분은 구분하며, 예약분은 예약 취소 후 다시 확인합니다.");
    // Leaving for the list clears the pending key, so a reload shows the list rather than this
    // receipt.
    button(root, "내 수강권 확인", this::wallet); button(root, "다른 상품 둘러보기", () -> { prefs.edit().remove(pendingKey()).apply(); try { renderList(); } catch (Exception ignored) {} }); syncFooter();
  }
  /**
   * The footer is hidden until the catalog loads or after the account changes, and while busy it
   * shows a disabled placeholder.
   */
  void syncFooter() {
    if (page == null) return;
    if (!current() || catalog == null) { page.footer.setVisibility(View.GONE); return; }
    String label = "";
    if (busy) { label = "주문 확인 중…"; page.action(label, false, () -> {}); return; }
    if (activeOrder == null) {
      // Enabled only with a selected offer and permission; the offer is captured now, so later
      // selection changes re-run syncFooter().
      JSONObject o = offer(); label = o == null ? "상품을 선택해주세요" : "주문 내용 확인하기"; page.action(label, o != null && allowed(), () -> create(o)); return;
    }
    JSONObject o = activeOrder; String s = o.optString("status");
    // Refund-pending, processing and review states only offer recovery of the result.
    if (frozen(o) || s.equals("payment_processing") || s.equals("payment_review")) { label = "결제·환불 결과 확인"; page.action(label, true, () -> recover(o)); return; }
    // External mode continues with a bank-transfer checkout; mock mode posts a successful test
    // payment.
    if (s.equals("pending") || s.equals("payment_failed")) { label = o.optString("mode").equals("payple_test") ? "계좌 테스트 결제로 이어가기" : "테스트 결제 승인 · 실제 청구 없음"; page.action(label, allowed(), () -> { if (o.optString("mode").equals("payple_test")) checkout(o, "transfer"); else pay(o, "success"); }); return; }
    // A lesson can continue when the paid order has a usable balance, or when a human-teacher
    // order has bookings; otherwise the footer falls back to the wallet.
    if ((s.equals("paid") || s.equals("partially_refunded")) && (usable(o) || o.optString("kind").equals("human") && o.optJSONObject("balance") != null && o.optJSONObject("balance").optInt("booked") > 0)) {
      label = o.optString("kind").equals("human") ? "사람 강사 예약·수업 확인" : EntitlementsActivity.name(o.optString("kind")) + " 수업 준비"; page.action(label, true, () -> continueLesson(o)); return;
    }
    page.action("내 수강권 확인", true, this::wallet);
  }
  /**
   * Clears the pending key so returning here shows the list.
   */
  void continueLesson(JSONObject order) { if (busy || occupied()) return; prefs.edit().remove(pendingKey()).apply(); startActivity(new Intent(this, destination(order.optString("kind")))); }
  void wallet() { if (!busy && !occupied()) startActivity(new Intent(this, EntitlementsActivity.class)); }
  /**
   * Any kind other than human or voice opens the avatar lesson.
   */
  static Class<?> destination(String kind) { return kind.equals("human") ? BookingsActivity.class : kind.equals("voice") ? VoiceLessonActivity.class : AvatarLessonActivity.class; }
  static boolean checkoutAllowed(String server, String value) {
    Uri u = Uri.parse(value); Uri base = Uri.parse(server);
    // The server port defaults to 443 for https and 80 otherwise; the URL port defaults to 443
    // because only https passes.
    int p = base.getPort(), bp = p >= 0 ? base.getPort() : "https".equals(base.getScheme()) ? 443 : 80, up = u.getPort() >= 0 ? u.getPort() : 443;
    return "https".equals(u.getScheme()) && base.getHost() != null && u.getUserInfo() == null
        && Objects.equals(base.getHost(), u.getHost()) && bp == up && "/checkout/payple".equals(u.getPath());
  }

  /**
   * The positive button opens the card checkout; the transfer checkout stays on the footer.
   */
  void confirmCard(JSONObject order) {
    cardDialog = new AlertDialog.Builder(this).setTitle("카드 테스트 결제").setMessage("카드 테스트는 실제 승인 후 자동 취소될 수 있습니다. 실제 출금 없는 계좌 테스트는 하단 버튼에서 이용할 수 있어요.")
      .setNegativeButton("닫기", null).setPositiveButton("카드 테스트창 열기", (d, w) -> checkout(order, "card")).create(); cardDialog.show();
  }
  void checkout(JSONObject order, String method) {
    if (busy || occupied()) return; busy = true; syncFooter();
    io.execute(() -> { try {
      // The server returns the checkout URL, and it is validated before the app hands it to the
      // browser.
      String url = request("/api/commerce/orders/" + order.getString("id") + "/checkout", new JSONObject().put("method", method)).getString("checkoutUrl");
      if (!checkoutAllowed(server, url)) throw new java.io.IOException("결제 링크를 확인해주세요.");
      // If no app can open the URL, the flag is reset and the status says so.
      runOnUiThread(() -> { busy = false; if (!checkAccount()) return; externalCheckoutOpened = true; try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { externalCheckoutOpened = false; status.setText("브라우저에서 결제 링크를 열 수 없어요."); } syncFooter(); });
    } catch (Exception e) { failure(e); } });
  }
  void recover(JSONObject order) {
    if (busy || occupied()) return; busy = true; syncFooter();
    // An empty JSON body makes request() send a POST.
    io.execute(() -> { try { JSONObject updated = request("/api/commerce/orders/" + order.getString("id") + "/recover", new JSONObject()).getJSONObject("order"); runOnUiThread(() -> { busy = false; if (!checkAccount()) return; remember(updated); try { renderReceipt(updated); } catch (Exception e) { status.setText("결제 결과를 확인해주세요."); } }); } catch (Exception e) { failure(e); } });
  }
  /**
   * Reloads when returning, for example from the browser checkout, so the order state is
   * refreshed; the first resume is skipped because onCreate already loads.
   */
  @Override public void onResume() { super.onResume(); if (firstResume) { firstResume = false; return; } if (!busy) { externalCheckoutOpened = false; load(); } }
  /**
   * Only the filter and selection survive recreation; the open order is restored from prefs by
   * load().
   */
  @Override public void onSaveInstanceState(Bundle out) { out.putString("filter", kindFilter); out.putString("offer", selectedOfferId); super.onSaveInstanceState(out); }
  /**
   * While busy, back is held; on a receipt it returns to the list and clears the pending order;
   * otherwise it leaves.
   */
  @Override public void onBackPressed() { if (busy) Toast.makeText(this, "주문 확인이 끝날 때까지 잠시 기다려주세요.", Toast.LENGTH_SHORT).show(); else if (activeOrder != null && checkAccount()) { prefs.edit().remove(pendingKey()).apply(); try { renderList(); } catch (Exception ignored) {} } else super.onBackPressed(); }
  /**
   * Bumping epoch drops any load result still in flight; shutdown stops new tasks, and callbacks
   * of running ones see isDestroyed() through checkAccount().
   */
  @Override public void onDestroy() { epoch++; if (cardDialog != null) cardDialog.dismiss(); io.shutdown(); super.onDestroy(); }
}
