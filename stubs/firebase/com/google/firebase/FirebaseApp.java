/*
 * Stand-in for Firebase's FirebaseApp, part of the Firebase Cloud Messaging stand-in under
 * stubs/firebase (FCM's client ships as AARs and needs Google's servers to issue a token). Keeps the
 * process's default app, as the real one does.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
        APPS.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return APPS.get(0);
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
