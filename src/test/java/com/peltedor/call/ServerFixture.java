package com.peltedor.call;

import android.content.SharedPreferences;
import backend.Server;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Tests against the server replacement: it starts before each test with the phone's prefs "call" pointing at it, and stops after. */
abstract class ServerFixture {
  Server server;
  SharedPreferences prefs;

  /**
   * Each test gets a fresh server. The address it starts on is written to prefs "call" as
   * "server", where the app reads it.
   */
  @Before public void startServer() throws Exception {
    server = new Server();
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);
    prefs.edit().putString("server", server.start()).commit();
  }
  @After public void stopServer() { server.stop(); }
}
