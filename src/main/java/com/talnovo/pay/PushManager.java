/*
 * Sets up Firebase Cloud Messaging from settings sent by the server, registers this installation's
 * FCM token with the backend, and shows local notifications that reopen MainActivity with routing
 * extras. configure saves the settings in private SharedPreferences and then initializes Firebase.
 * initializeFromStored and isConfigured rebuild from those saved values, so a later process can
 * reach a configured state without a new settings payload. Token registration and unregistration
 * go through ApiClient.post and need a session. The volatile configured flag is shared state
 * written only inside the synchronized initialize.
 */
package com.talnovo.pay;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

final class PushManager {
    /**
     * Intent action and extra keys. showNotification puts each extra on the MainActivity intent
     * only when its value is not blank, so readers must expect any of them to be absent.
     */
    static final String ACTION_NOTIFICATION_RECEIVED = "com.talnovo.pay.NOTIFICATION_RECEIVED";
    static final String EXTRA_ROUTE = "fgpay_push_route";
    static final String EXTRA_NOTIFICATION_ID = "fgpay_notification_id";
    static final String EXTRA_EVENT_TYPE = "fgpay_event_type";
    static final String EXTRA_REFERENCE_TYPE = "fgpay_reference_type";
    static final String EXTRA_REFERENCE_ID = "fgpay_reference_id";

    /**
     * Channel ids. channelFor maps a tab string onto one of these and falls back to payments.
     */
    static final String CHANNEL_PAYMENTS = "fgpay_payments";
    static final String CHANNEL_TRANSFERS = "fgpay_transfers";
    static final String CHANNEL_SECURITY = "fgpay_security";
    static final String CHANNEL_SYSTEM = "fgpay_system";

    /**
     * One private preferences file holds the Firebase settings, the generated installation id and
     * the last FCM token.
     */
    private static final String PREFS = "fgpay_push_v123";
    private static final String KEY_INSTALLATION = "installation_id";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PROJECT = "project_id";
    private static final String KEY_SENDER = "sender_id";
    private static final String KEY_APP = "application_id";
    private static final String KEY_API = "api_key";
    /**
     * Holds the outcome of the last initialize call. It is volatile so isConfigured can read it
     * without taking the lock that initialize holds.
     */
    private static volatile boolean configured = false;

    private PushManager() {}

    /**
     * Channels exist only from Android O; below that it returns, and showNotification uses builder
     * defaults instead. Re-creating an existing channel id does not add a duplicate, which is why
     * showNotification can call this every time.
     */
    static void createNotificationChannels(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        createChannel(manager, CHANNEL_PAYMENTS, "Pagamentos e recebimentos", "PIX recebidos, cobranças e movimentações de saldo", NotificationManager.IMPORTANCE_HIGH);
        createChannel(manager, CHANNEL_TRANSFERS, "Transferências", "Transferências PIX e transferências internas", NotificationManager.IMPORTANCE_HIGH);
        createChannel(manager, CHANNEL_SECURITY, "Segurança da conta", "Acessos, senha, 2FA, KYC e credenciais", NotificationManager.IMPORTANCE_HIGH);
        // System notices use default importance, while the three channels above use high
        // importance.
        createChannel(manager, CHANNEL_SYSTEM, "Sistema e integrações", "Avisos operacionais e de integração", NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static void createChannel(@NonNull NotificationManager manager, @NonNull String id, @NonNull String name,
                                      @NonNull String description, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Saves the settings before initializing, so the stored values match the last payload even
     * when init is disabled or fails. A null payload stores enabled=false with empty strings, and
     * every later initializeFromStored then returns false.
     */
    static boolean configure(@NonNull Context context, @Nullable JSONObject push) {
        SharedPreferences prefs = prefs(context);
        boolean enabled = push != null && push.optBoolean("enabled", false);
        String projectId = push == null ? "" : push.optString("project_id", "").trim();
        String senderId = push == null ? "" : push.optString("sender_id", "").trim();
        String appId = push == null ? "" : push.optString("application_id", "").trim();
        String apiKey = push == null ? "" : push.optString("api_key", "").trim();
        prefs.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putString(KEY_PROJECT, projectId)
                .putString(KEY_SENDER, senderId)
                .putString(KEY_APP, appId)
                .putString(KEY_API, apiKey)
                .apply();
        return initialize(context, enabled, projectId, senderId, appId, apiKey);
    }

    /**
     * Reads the values configure saved. Before any configure call, the defaults (false and empty
     * strings) make initialize return false.
     */
    static boolean initializeFromStored(@NonNull Context context) {
        SharedPreferences prefs = prefs(context);
        return initialize(context,
                prefs.getBoolean(KEY_ENABLED, false),
                prefs.getString(KEY_PROJECT, ""),
                prefs.getString(KEY_SENDER, ""),
                prefs.getString(KEY_APP, ""),
                prefs.getString(KEY_API, ""));
    }

    /**
     * Synchronized so that two concurrent callers cannot both see an empty app list and initialize
     * Firebase twice. A missing field or enabled=false clears the flag but leaves an already
     * running Firebase app untouched.
     */
    private static synchronized boolean initialize(@NonNull Context context, boolean enabled,
                                                   @Nullable String projectId, @Nullable String senderId,
                                                   @Nullable String appId, @Nullable String apiKey) {
        if (!enabled || blank(projectId) || blank(senderId) || blank(appId) || blank(apiKey)) {
            configured = false;
            return false;
        }
        try {
            // Firebase is initialized once per process. If an app already exists, the options
            // passed now are not applied, and the existing app still counts as configured.
            if (FirebaseApp.getApps(context.getApplicationContext()).isEmpty()) {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setApplicationId(appId)
                        .setProjectId(projectId)
                        .setGcmSenderId(senderId)
                        .build();
                FirebaseApp.initializeApp(context.getApplicationContext(), options);
            }
            configured = FirebaseApp.getApps(context.getApplicationContext()).size() > 0;
            return configured;
        } catch (Throwable error) {
            configured = false;
            Log.e("FGPayPush", "Firebase init failed", error);
            return false;
        }
    }

    /**
     * Returns at once when the flag is set. Otherwise it retries from the stored settings, for
     * example in a fresh process after the app restarted.
     */
    static boolean isConfigured(@NonNull Context context) {
        return configured || initializeFromStored(context);
    }

    /**
     * The runtime notification permission exists only from Android 13 (TIRAMISU); earlier versions
     * are treated as granted.
     */
    static boolean hasNotificationPermission(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs a session and a configured Firebase. The token fetch is asynchronous, and an
     * unsuccessful or blank result is dropped without logging. The token is stored before the
     * backend call, so it is kept even if registration fails.
     */
    static void registerCurrentDevice(@NonNull Context context, @Nullable ApiClient api) {
        if (api == null || !api.hasSession() || !isConfigured(context)) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || blank(task.getResult())) return;
                String token = task.getResult();
                storeToken(context, token);
                registerToken(context, api, token);
            });
        } catch (Throwable error) {
            Log.e("FGPayPush", "FCM token failed", error);
        }
    }

    /**
     * Handles a rotated token outside the UI flow, so it builds its own ApiClient on the main
     * looper and must shut it down. With no session it shuts down at once; otherwise it shuts down
     * after the register response via api::shutdown. The token is stored even when there is no
     * session.
     */
    static void onNewToken(@NonNull Context context, @Nullable String token) {
        if (blank(token)) return;
        storeToken(context, token);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ApiClient api = new ApiClient(context.getApplicationContext(), mainHandler);
        if (!api.hasSession()) {
            api.shutdown();
            return;
        }
        registerToken(context, api, token, api::shutdown);
    }

    /**
     * Used with an ApiClient that the caller owns, so nothing is shut down afterwards.
     */
    private static void registerToken(@NonNull Context context, @NonNull ApiClient api, @NonNull String token) {
        registerToken(context, api, token, null);
    }

    /**
     * afterRegister runs after the response whether or not it was ok, and also when building or
     * posting the request throws. This lets onNewToken shut down its own client on all of these
     * paths.
     */
    private static void registerToken(@NonNull Context context, @NonNull ApiClient api, @NonNull String token,
                                      @Nullable Runnable afterRegister) {
        try {
            JSONObject body = new JSONObject();
            // The installation id stays the same when the token rotates, while fcm_token carries
            // the new token.
            body.put("installation_id", installationId(context));
            body.put("fcm_token", token);
            body.put("app_version", BuildConfig.VERSION_NAME);
            body.put("app_version_code", BuildConfig.VERSION_CODE);
            // trim removes the stray space left when MANUFACTURER or MODEL is empty.
            body.put("device_model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            body.put("os_version", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            api.post("/mobile/push/register", body, response -> {
                if (!response.ok()) Log.w("FGPayPush", "Device register: " + response.message());
                if (afterRegister != null) afterRegister.run();
            });
        } catch (Throwable error) {
            Log.e("FGPayPush", "Device register failed", error);
            if (afterRegister != null) afterRegister.run();
        }
    }

    /**
     * afterLogout runs on each path here: when there is no session, after any response from
     * unregister (its success is ignored), or when an error is thrown. So logout continues even if
     * the backend call fails.
     */
    static void unregisterCurrentDevice(@NonNull Context context, @Nullable ApiClient api, @Nullable Runnable afterLogout) {
        if (api == null || !api.hasSession()) {
            if (afterLogout != null) afterLogout.run();
            return;
        }
        try {
            JSONObject body = new JSONObject().put("installation_id", installationId(context));
            api.post("/mobile/push/unregister", body, response -> {
                if (afterLogout != null) afterLogout.run();
            });
        } catch (Throwable error) {
            if (afterLogout != null) afterLogout.run();
        }
    }

    /**
     * Overload that passes no reference type or reference id.
     */
    static void showNotification(@NonNull Context context, @Nullable String title, @Nullable String body,
                                 @Nullable String tab, @Nullable String route, @Nullable String eventId,
                                 @Nullable String eventType) {
        showNotification(context, title, body, tab, route, eventId, eventType, null, null);
    }

    static void showNotification(@NonNull Context context, @Nullable String title, @Nullable String body,
                                 @Nullable String tab, @Nullable String route, @Nullable String eventId,
                                 @Nullable String eventType, @Nullable String referenceType,
                                 @Nullable String referenceId) {
        // Makes sure the target channel exists before posting. If permission is missing, the
        // notification is dropped without any error.
        createNotificationChannels(context);
        if (!hasNotificationPermission(context)) return;
        String channelId = channelFor(tab);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and delivers the
        // extras to it, instead of stacking a new instance.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!blank(route)) intent.putExtra(EXTRA_ROUTE, route);
        if (!blank(eventId)) intent.putExtra(EXTRA_NOTIFICATION_ID, eventId);
        if (!blank(eventType)) intent.putExtra(EXTRA_EVENT_TYPE, eventType);
        if (!blank(referenceType)) intent.putExtra(EXTRA_REFERENCE_TYPE, referenceType);
        if (!blank(referenceId)) intent.putExtra(EXTRA_REFERENCE_ID, referenceId);
        // The request code is also the notification id. The same eventId and eventType pair
        // therefore reuses one PendingIntent slot and replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT refreshes its extras. Null parts concatenate as "null", so calls
        // with both values null share the key "null:null".
        int requestCode = Math.abs((eventId + ":" + eventType).hashCode());
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel-aware builder exists only from O. Older versions use the constructor without
        // a channel, and the defaults and priority set below take the place of channel importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.brand_mark);
        builder.setSmallIcon(R.drawable.ic_notification_fg)
                .setLargeIcon(largeIcon)
                .setContentTitle(blank(title) ? "TalnoVo Pay" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(categoryFor(tab))
                // Visibilidade privada: o conteúdo não aparece desdobrado na tela de bloqueio.
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                // Cor da marca para ícone monocromático aparecer fiel no shade.
                .setColor(Color.rgb(8, 124, 244));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A request code of 0 is replaced by a fixed nonzero id.
        if (manager != null) manager.notify(requestCode == 0 ? 1203 : requestCode, builder.build());
    }

    /**
     * Unknown or null tabs fall through to CATEGORY_STATUS. Putting the constant first in equals
     * avoids a NullPointerException when tab is null.
     */
    private static String categoryFor(String tab) {
        if ("security".equals(tab) || "account".equals(tab)) return Notification.CATEGORY_STATUS;
        if ("payments".equals(tab) || "transfers".equals(tab)) return Notification.CATEGORY_MESSAGE;
        return Notification.CATEGORY_STATUS;
    }

    /**
     * Any unmatched tab, including null and "payments", goes to the payments channel.
     */
    private static String channelFor(String tab) {
        if ("security".equals(tab) || "account".equals(tab)) return CHANNEL_SECURITY;
        if ("transfers".equals(tab)) return CHANNEL_TRANSFERS;
        if ("integration".equals(tab) || "system".equals(tab)) return CHANNEL_SYSTEM;
        return CHANNEL_PAYMENTS;
    }

    /**
     * Created on first use as "android_" plus the 32 hex digits of a random UUID without hyphens,
     * then reused from preferences. apply() writes asynchronously, but the id is returned at once.
     */
    static String installationId(@NonNull Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_INSTALLATION, "");
        if (blank(id)) {
            id = "android_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_INSTALLATION, id).apply();
        }
        return id;
    }

    private static void storeToken(@NonNull Context context, @NonNull String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Going through the application context gives the same file whatever Context the caller
     * passes.
     */
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null or whitespace-only counts as blank. Used for config fields, tokens and optional extras.
     */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
