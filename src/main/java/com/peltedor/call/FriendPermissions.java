/*
 * Reads and writes per-account on/off flags in the shared "call" preferences, keyed by the current
 * account id so each account keeps its own settings; unset flags read false.
 */
package com.peltedor.call;

import android.content.Context;

final class FriendPermissions {
  static String key(Context c, String name) {
    return "friend:" + c.getSharedPreferences("call", Context.MODE_PRIVATE).getString("accountId", "") + ":" + name;
  }

  static boolean get(Context c, String name) {
    return c.getSharedPreferences("call", Context.MODE_PRIVATE).getBoolean(key(c, name), false);
  }

  static void set(Context c, String name, boolean value) {
    c.getSharedPreferences("call", Context.MODE_PRIVATE).edit().putBoolean(key(c, name), value).apply();
  }
}
