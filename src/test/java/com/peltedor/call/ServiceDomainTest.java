package com.peltedor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server address migration's decisions (issue 6, job 9); no test reaches its fixed hosts. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDomainTest {
  final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);

  static JSONObject answer(String service, String target, boolean ready) throws Exception {
    // "canonical" always equals "target", so only the service, the target and readiness vary
    // between assertions.
    return new JSONObject().put("service", service).put("target", target).put("canonical", target).put("migrationReady", ready);
  }

  @Test public void bothHostsMustNameTheServiceTheTargetAndReadiness() throws Exception {
    assertTrue(ServiceDomain.ready(answer(ServiceDomain.SERVICE, ServiceDomain.TARGET, true)));
    assertFalse(ServiceDomain.ready(answer("another-service", ServiceDomain.TARGET, true)));
    assertFalse(ServiceDomain.ready(answer(ServiceDomain.SERVICE, ServiceDomain.LEGACY, true)));
    assertFalse(ServiceDomain.ready(answer(ServiceDomain.SERVICE, ServiceDomain.TARGET, false)));
  }

  @Test public void theAddressMovesOnlyWhileAccountSessionAndAddressAreUnchanged() {
    // The starting state: the old address with account "a1" and session "s1".
    prefs.edit().putString("server", ServiceDomain.LEGACY).putString("accountId", "a1").putString("accountSession", "s1").commit();
    // A different account, a different session or a current address other than the old one each
    // leaves the address as it is.
    assertFalse(ServiceDomain.updateAddress(prefs, ServiceDomain.LEGACY, "a2", "s1"));
    assertFalse(ServiceDomain.updateAddress(prefs, ServiceDomain.LEGACY, "a1", "s2"));
    assertFalse(ServiceDomain.updateAddress(prefs, "http://127.0.0.1:8080", "a1", "s1"));
    assertEquals(ServiceDomain.LEGACY, prefs.getString("server", ""));
    assertTrue(ServiceDomain.updateAddress(prefs, ServiceDomain.LEGACY, "a1", "s1"));
    assertEquals(ServiceDomain.TARGET, prefs.getString("server", ""));
    // A second move fails because the address is no longer the old one.
    assertFalse(ServiceDomain.updateAddress(prefs, ServiceDomain.LEGACY, "a1", "s1"));
  }

  @Test public void aCallOrAPendingSocialLoginHoldsTheCheckBack() {
    Activity a = Robolectric.buildActivity(Activity.class).get();
    SharedPreferences social = a.getSharedPreferences("social-login", 0);
    assertTrue(ServiceDomain.idle());
    // An ongoing call (a non-null callId) means the app is not idle.
    CallApp.app.callId = "call-1";
    assertFalse(ServiceDomain.idle());
    CallApp.app.callId = null;
    // A verifier created 11 minutes ago no longer counts as pending; one just created does.
    social.edit().putString("verifier", "v").putLong("created", System.currentTimeMillis() - 11 * 60_000).commit();
    assertFalse(ServiceDomain.pending(a));
    social.edit().putLong("created", System.currentTimeMillis()).commit();
    assertTrue(ServiceDomain.pending(a));
    // On the old address a pending social login stops the check before any request; any other address never starts one.
    ServiceDomain.lastAttempt = 0;
    prefs.edit().putString("server", ServiceDomain.LEGACY).commit();
    ServiceDomain.check(a, () -> true);
    // The social login is cleared before the address changes, so only the address holds the second
    // check back.
    social.edit().clear().commit();
    prefs.edit().putString("server", "http://127.0.0.1:8080").commit();
    ServiceDomain.check(a, () -> true);
    assertEquals(0, ServiceDomain.lastAttempt);
  }
}
