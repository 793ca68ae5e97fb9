package com.peltedor.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import backend.Server;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import phone.CallHost;

/** Tests of calls against the server replacement: recording consent and call permissions given, each CallService start handed to the service, telecom played. */
abstract class CallFixture {
  /**
   * starts counts start ids handed to the service, in the same order the system would number them.
   */
  Server server; Application app; SharedPreferences prefs; ServiceController<CallService> service; int starts;

  @Before public void start() throws Exception { start(new Server()); }
  void start(Server s) throws Exception {
    server = s; app = RuntimeEnvironment.getApplication(); prefs = app.getSharedPreferences("call", 0);
    // server.start() returns the base URL the app reads as "server". It is committed before any
    // screen or service starts.
    prefs.edit().putString("server", server.start()).putBoolean("consent", true).commit();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
  }
  @After public void stop() { if (server.calls.party != null) server.calls.party.close(); if (service != null) service.destroy(); server.stop(); }

  /** Lets the main thread run (about in real time), hands each CallService start to the service and plays telecom, until condition holds. */
  void until(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); ) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
        if (i.getComponent().getClassName().equals(CallService.class.getName())) service = (service == null ? Robolectric.buildService(CallService.class, i).create() : service.withIntent(i)).startCommand(0, ++starts);
      CallHost.telecom(app);
      // Moves the looper clock forward 20 ms per round, so delayed work comes due at about the
      // real-time pace of the sleep below.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      BackendReplacementTest.sleep(20);
    }
  }
}
