/*
 * Fixed endpoints, origin, user agent and session cookie name used by the HTTP client on every
 * request.
 */
package com.talnovo.pay;

final class AppConfig {
    static final String API_BASE = "https://app.demo-wallet.example/internal";
    static final String SITE_ORIGIN = "https://app.demo-wallet.example";
    static final String USER_AGENT = "DemoWallet-Android/" + BuildConfig.VERSION_NAME;
    static final String SESSION_COOKIE = "fgpay.sid";

    private AppConfig() {}
}
