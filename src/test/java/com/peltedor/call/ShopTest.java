package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.BackendReplacementTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import backend.CommerceApi;
import backend.Server;
import backend.State;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop (ShopActivity) against the server replacement, whose billing stand-in never approves a payment by itself. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
  Server server;
  State.Account student;

  @Before public void start() throws Exception { server = new Server(); student = signIn(server); }
  /**
   * Every shop screen made in a test is listed here so that stop can wait on it.
   */
  final List<ShopActivity> shops = new ArrayList<>();
  /** A shop screen whose requests end before the server stops, so no late reply reaches the next test. */
  ShopActivity shop() { ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get(); shops.add(shop); return shop; }
  /**
   * Waits for an empty task on each shop's io and runs the main looper's pending work, then stops
   * the server.
   */
  @After public void stop() throws Exception { for (ShopActivity shop : shops) { shop.io.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); } server.stop(); }

  /** Starts the server and signs a new student in on this phone (prefs "call"). */
  static State.Account signIn(Server server) throws Exception {
    String base = server.start();
    // The server's threads share this state, so the test holds the same lock while it edits.
    synchronized (server.state) {
      State.Account a = server.state.add(State.uuid(), "student", "minji@example.com", "김민지"); State.Device d = server.state.device(a.id);
      // The phone is signed in through four keys: address, account, device token and account
      // session.
      prefs().edit().putString("server", base).putString("accountId", a.id).putString("token", d.token).putString("accountSession", server.state.signIn(a, d).token).commit();
      return a;
    }
  }
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("call", 0); }
  static int remaining(Server server, String accountId, String kind) {
    // Adds up what is left on every pass of that product for the account.
    int n = 0; synchronized (server.state) { for (State.Pass p : server.state.passes) if (p.accountId.equals(accountId) && p.product.equals(kind)) n += p.remaining; } return n;
  }
  static int orders(Server server) { synchronized (server.state) { return server.state.table("orders").size(); } }

  @Test public void filterOrderPayRecoverThenPaidContinuesToTheLesson() {
    ShopActivity shop = shop();
    until(() -> find(shop.getWindow().getDecorView(), TextView.class, "나에게 맞는 수업을 골라보세요") != null);
    view(shop, "음성 AI 코치").performClick();
    // The voice filter hides the digital human offer.
    assertNull(find(shop.getWindow().getDecorView(), TextView.class, "디지털 휴먼 5회"));
    view(shop, "이 상품 선택").performClick();
    view(shop, "주문 내용 확인하기").performClick();
    until(() -> "결제 대기".contentEquals(shop.status.getText()));
    // Billing never approves by itself, so after the test approval the order only waits for a
    // result.
    view(shop, "테스트 결제 승인 · 실제 청구 없음").performClick();
    until(() -> "승인 결과 확인 중".contentEquals(shop.status.getText()));
    view(shop, "결제·환불 결과 확인").performClick();
    // With the payment still unapproved, checking the result shows a stopped or failed payment
    // that can be retried.
    until(() -> "결제 중단·실패 · 다시 시도 가능".contentEquals(shop.status.getText()));
    // The order is marked paid on the server; only the next status check shows it.
    CommerceApi.markPaid(server, shop.activeOrder.optString("id"));
    view(shop, "주문 상태 다시 확인").performClick();
    until(() -> "결제 완료 · 수강권 지급".contentEquals(shop.status.getText()));
    // A paid order grants 5 voice lessons.
    assertEquals(5, remaining(server, student.id, "voice"));
    view(shop, "음성 AI 코치 수업 준비").performClick();
    assertEquals(VoiceLessonActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    shop.onBackPressed();
    // Back leads to the list, which now counts one order.
    until(() -> find(shop.getWindow().getDecorView(), TextView.class, "내 주문·구매 내역 1건  +") != null);
  }

  @Test public void aRepeatedCreateWithTheSameRequestIdMakesOneOrder() {
    // The request id for creating an order is stored per account and offer under
    // "shop-create:<accountId>:<offerId>".
    String key = "shop-create:" + student.id + ":human-4";
    ShopActivity shop = shop();
    until(() -> shop.catalog != null);
    for (int i = 0; i < 2; i++) {
      // Both rounds reuse the same stored id, so the server has to treat the second create as a
      // repeat of the first.
      prefs().edit().putString(key, "9f6c1a52-8d1e-4c38-9b7e-2f0d7c6e1a11").commit(); // the id a lost reply leaves behind
      shop.selectedOfferId = "human-4"; shop.syncFooter();
      view(shop, "주문 내용 확인하기").performClick();
      until(() -> shop.activeOrder != null && !shop.busy);
      shop.onBackPressed();
    }
    assertEquals(1, orders(server));
    // A reload still shows a single order.
    shop.load();
    until(() -> find(shop.getWindow().getDecorView(), TextView.class, "내 주문·구매 내역 1건  +") != null);
  }

  @Test public void anUnpaidOrderGivesNoPass() {
    ShopActivity shop = shop();
    until(() -> shop.catalog != null);
    shop.selectedOfferId = "avatar-5"; shop.syncFooter();
    view(shop, "주문 내용 확인하기").performClick();
    until(() -> "결제 대기".contentEquals(shop.status.getText()));
    view(shop, "테스트 결제 승인 · 실제 청구 없음").performClick();
    until(() -> "승인 결과 확인 중".contentEquals(shop.status.getText()));
    // An order waiting for approval grants nothing.
    assertEquals(0, remaining(server, student.id, "avatar"));
    view(shop, "내 수강권 확인").performClick();
    Activity wallet = Robolectric.buildActivity(EntitlementsActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
    until(() -> find(wallet.getWindow().getDecorView(), TextView.class, "나에게 맞는 수업을 이어가세요") != null);
    view(wallet, "이 수업 상품 보기");
    // Opening the pass screen grants nothing either.
    assertEquals(0, remaining(server, student.id, "avatar"));
  }

  @Test public void guidedStartSendsTheStudentToTheDiagnosisFirst() throws Exception {
    // The default server is stopped so that a new one can start from a changed seed.
    server.stop();
    Path seed = Files.createTempFile("seed", ".json");
    // A copy of the default seed with onboarding.guidedStart set to true.
    JSONObject json = new JSONObject(new String(Files.readAllBytes(backend.Seed.FILE), "UTF-8"));
    Files.write(seed, json.put("onboarding", new JSONObject().put("guidedStart", true)).toString().getBytes("UTF-8"));
    server = new Server(seed); signIn(server);
    ShopActivity shop = shop();
    until(() -> find(shop.getWindow().getDecorView(), TextView.class, "수업을 고르기 전에 내 계획을 받아보세요") != null);
    // During a guided start no offer can be picked.
    assertNull(find(shop.getWindow().getDecorView(), TextView.class, "이 상품 선택"));
    view(shop, "목표·레벨테스트 이어가기").performClick();
    assertEquals(AssessmentActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
  }
}
