package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.BackendReplacementTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Server;
import backend.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pass wallet (EntitlementsActivity) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementsTest {
  Server server;
  State.Account student;

  @Before public void start() throws Exception { server = new Server(); student = ShopTest.signIn(server); }
  @After public void stop() { server.stop(); }

  @Test public void walletShowsEachKindWithItsCountsAndButtons() {
    // Grants go in under the state's monitor, the same lock every other test takes before touching
    // server.state.
    synchronized (server.state) {
      server.state.grant(student.id, "voice", 2, 14, "가입 체험권");
      server.state.grant(student.id, "human", 2, 30, "외국인 강사 4회 · 주문 결제");
      // One of the two human passes is taken as booked, so one stays usable and the wallet shows
      // "1회" and "예약 확보 1회".
      server.state.take(student.id, "human", "booked");
      // A payment hold makes all three avatar passes show as held and unusable.
      server.state.grant(student.id, "avatar", 3, 30, "디지털 휴먼 5회 · 주문 결제").paymentHold = "refund-check";
    }
    EntitlementsActivity wallet = Robolectric.buildActivity(EntitlementsActivity.class).setup().get();
    until(() -> find(wallet.getWindow().getDecorView(), TextView.class, "나에게 맞는 수업을 이어가세요") != null);
    view(wallet, "2회"); view(wallet, "1회");
    view(wallet, "예약 확보 1회 · 연결 준비 0회 · 수업 중 0회");
    view(wallet, "결제·환불 확인 중 3회 · 사용 보류");
    // The earliest expiry is the voice grant of 14 days, that is 14 × 86 400 000 ms from now. It
    // is formatted with wallet.date so the text matches.
    view(wallet, "가장 빠른 만료 " + wallet.date(System.currentTimeMillis() + 14 * 86_400_000L) + " · 2회");
    view(wallet, "예약에 확보 · 아직 사용 전");
    view(wallet, "예약한 수업 확인").performClick();
    assertEquals(BookingsActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    view(wallet, "음성 AI 코치 수업 준비").performClick();
    assertEquals(VoiceLessonActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    view(wallet, "이 수업 상품 보기").performClick(); // the held avatar passes are not usable
    Intent shop = shadowOf(wallet).getNextStartedActivity();
    assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
    assertEquals("avatar", shop.getStringExtra("kind"));
  }

  @Test public void aFailingLoadKeepsOneRetryButton() {
    server.stop();
    EntitlementsActivity wallet = Robolectric.buildActivity(EntitlementsActivity.class).setup().get();
    // Waits until the failed load has settled with exactly one retry button on screen.
    until(() -> retries(wallet.getWindow().getDecorView()) == 1 && !wallet.busy);
    view(wallet, "다시 불러오기").performClick();
    until(() -> !wallet.busy);
    // A second failing load after the retry must replace the button rather than add one, so the
    // count stays at 1.
    wallet.load(); until(() -> !wallet.busy);
    assertEquals(1, retries(wallet.getWindow().getDecorView()));
  }

  static int retries(View v) {
    // Counts every TextView in the tree carrying the retry label, recursing through view groups.
    int n = v instanceof TextView t && "다시 불러오기".contentEquals(t.getText()) ? 1 : 0;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) n += retries(g.getChildAt(i));
    return n;
  }
}
