package com.talnovo.pay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session cookie ("fgpay.sid=…") in the app's private preferences, so it survives a
 * restart and no other app can read it.
 */
final class SecureSessionStore {
    private static final String PREFS = "fgpay_session";
    private static final String KEY_COOKIE = "cookie";
    private final SharedPreferences prefs;

    SecureSessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Returns null when no cookie is stored. */
    String load() {
        String cookie = prefs.getString(KEY_COOKIE, null);
        return Ui.isBlank(cookie) ? null : cookie;
    }

    void save(String cookie) { prefs.edit().putString(KEY_COOKIE, cookie).apply(); }

    void clear() { prefs.edit().remove(KEY_COOKIE).apply(); }
}
