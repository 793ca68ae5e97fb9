package com.peltedor.call;

import android.content.SharedPreferences;

final class IncomingCallPolicy {
    /**
     * A device waits for and takes calls once it holds a call token, from login or pairing;
     * logout and account deletion remove the token.
     */
    static boolean enabled(SharedPreferences prefs) { return !prefs.getString("token", "").isEmpty(); }
}
