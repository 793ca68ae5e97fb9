// Part of the replacement of the app's backend, written for this project: the shop's catalog and orders (api.md §8), with a billing stand-in in place of the payment provider.
package backend;

import backend.Server.Fail;
import backend.State.Account;
import backend.State.Pass;
import backend.State.Usage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orders of the seed's offers. The billing stand-in approves nothing by itself: a pay request leaves the order unpaid
 * (payment_processing, and payment_failed once recover finds no approval). Only a test's call of markPaid approves an
 * order, which then grants its passes.
 */
public final class CommerceApi {
  public static final class Order {
    public final String id = State.uuid(), accountId; public final JSONObject offer;
    public String status = "pending"; public final List<Pass> passes = new ArrayList<>();
    Order(String accountId, JSONObject offer) { this.accountId = accountId; this.offer = offer; }
  }

  static void install(Server s) {
    State st = s.state; BookingsApi.install(s);
    s.route("GET", "/api/commerce/catalog", r -> {
      Account a = r.account();
      // In guided start the shop waits until the student has applied a diagnosis (an assessment's plan).
      return Server.json("offers", s.seed.array("offers"), "canTestPay", a.role.equals("student"), "mode", "mock", "notice", s.seed.json.optString("shopNotice"),
          "diagnosisRequired", s.seed.object("onboarding").optBoolean("guidedStart") && AssessmentsApi.applied(AssessmentsApi.mine(s, a)) == null);
    });
    s.route("GET", "/api/commerce/orders", r -> {
      Account a = r.account(); List<Order> mine = new ArrayList<>(); JSONArray rows = new JSONArray();
      for (Order o : st.<Order>table("orders").values()) if (o.accountId.equals(a.id)) mine.add(0, o);
      for (Order o : mine) rows.put(json(st, o));
      return Server.json("orders", rows);
    });
    s.route("GET", "/api/commerce/orders/([^/]+)", r -> Server.json("order", json(st, order(r))));
    s.route("POST", "/api/commerce/orders", r -> {
      Account a = student(r); JSONObject b = r.body(); Map<String, Order> requests = st.table("orderRequests");
      String key = a.id + ":" + b.optString("requestId"); Order o = requests.get(key);
      if (o == null) {
        JSONObject offer = s.seed.find("offers", "id", b.optString("offerId"));
        if (offer == null) throw new Fail(404, "판매 중인 상품이 아니에요. 상품을 다시 불러와주세요.");
        o = new Order(a.id, offer); st.<Order>table("orders").put(o.id, o); requests.put(key, o);
      }
      return Server.json("order", json(st, o));
    });
    s.route("POST", "/api/commerce/orders/([^/]+)/test-pay", r -> {
      student(r); Order o = order(r); JSONObject b = r.body(); Map<String, String> requests = st.table("payRequests"); String key = o.id + ":" + b.optString("requestId");
      if (!requests.containsKey(key)) {
        if (!o.status.equals("pending") && !o.status.equals("payment_failed")) throw new Fail(409, "이미 결제를 진행한 주문이에요. 주문 상태를 다시 확인해주세요.");
        if (!List.of("success", "declined", "cancelled").contains(b.optString("result"))) throw new Fail(400, "결제 요청을 확인해주세요.");
        o.status = b.optString("result").equals("success") ? "payment_processing" : "payment_failed"; requests.put(key, o.status);
      }
      return Server.json("order", json(st, o));
    });
    s.route("POST", "/api/commerce/orders/([^/]+)/recover", r -> {
      Order o = order(r); if (o.status.equals("payment_processing")) o.status = "payment_failed";
      return Server.json("order", json(st, o));
    });
  }

  /** A test's act (never the console's): the payment provider approves the order, which becomes paid and grants its passes. */
  public static Order markPaid(Server s, String orderId) {
    synchronized (s.state) {
      Order o = s.state.<Order>table("orders").get(orderId);
      if (!o.status.equals("paid")) { o.status = "paid";
        o.passes.add(s.state.grant(o.accountId, o.offer.optString("kind"), o.offer.optInt("quantity"), o.offer.optInt("days"), o.offer.optString("name") + " · 주문 결제")); }
      return o;
    }
  }

  static Account student(Server.Req r) { Account a = r.account(); if (!a.role.equals("student")) throw new Fail(403, "학생 계정에서 주문할 수 있어요."); return a; }
  static Order order(Server.Req r) {
    Order o = r.server.state.<Order>table("orders").get(r.group(1));
    if (o == null || !o.accountId.equals(r.account().id)) throw new Fail(404, "주문을 찾을 수 없어요.");
    return o;
  }

  static JSONObject json(State st, Order o) throws Exception {
    long now = System.currentTimeMillis(); int unused = 0, expired = 0; JSONObject balance = Server.json("booked", 0, "used", 0, "active", 0);
    for (Pass p : o.passes) { unused += p.remaining; if (p.expiresAt <= now) expired += p.remaining;
      for (Usage u : st.usage) if (u.passId.equals(p.id) && balance.has(u.status)) balance.put(u.status, balance.optInt(u.status) + 1); }
    return Server.json("id", o.id, "title", o.offer.optString("name"), "kind", o.offer.optString("kind"), "mode", "mock", "amount", o.offer.optInt("amount"),
        "quantity", o.offer.optInt("quantity"), "valid_days", o.offer.optInt("days"), "status", o.status,
        "balance", o.passes.isEmpty() ? null : balance.put("unused", unused).put("expiredUnused", expired));
  }
}
