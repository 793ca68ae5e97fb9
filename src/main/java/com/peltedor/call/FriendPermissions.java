package com.peltedor.call;

import android.content.Context;

final class FriendPermissions {
  static String key(Context c, String name) {
    // Scoped per account id, so each login has its own flags; with no account the empty id still
    // forms a shared key.
    return "friend:" + c.getSharedPreferences("call", 0).getString("accountId", "") + ":" + name;
  }

  static boolean get(Context c, String name) {
    // Unset flags read as false.
    return c.getSharedPreferences("call", 0).getBoolean(key(c, name), false);
  }

  static void set(Context c, String name, boolean value) {
    c.getSharedPreferences("call", 0).edit().putBoolean(key(c, name), value).apply();
  }
}
