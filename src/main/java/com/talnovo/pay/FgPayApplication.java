/*
 * At process start, creates notification channels, then initialises push and update handling,
 * before any activity, service or receiver is created.
 */
package com.talnovo.pay;

import android.app.Application;

public final class FgPayApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        PushManager.createNotificationChannels(this);
        PushManager.initializeFromStored(this);
        UpdateManager.initialize(this);
    }
}
