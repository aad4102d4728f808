/*
 * Checks a remote JSON endpoint for a newer app version, tells the user with a notification and an
 * in-app prompt, downloads the APK through Android's DownloadManager, confirms the file matches
 * this app's package, the expected version and the installed signing certificates, and then hands
 * it to the system installer. Control enters through initialize, which sets up the channel and a
 * periodic job, or through checkForeground and checkBackground, which lead into check. check
 * fetches on a single background executor and posts UI work to a main-thread Handler. Accepting
 * the prompt leads to startUpdateDownload, then showDownloadDialog and a 500 ms polling loop, then
 * requestInstall, which may first send the user to the unknown-sources settings screen. State
 * shared between these steps lives in one private SharedPreferences file, and the static checking
 * flag allows at most one fetch in flight.
 */
package com.talnovo.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor blocks instances, and callers reach it
 * through its package-private static entry points.
 */
final class UpdateManager {
    private static final String TAG = "FGPayUpdate";
    /**
     * The same id is used to create the channel and to build notifications on API 26+, so both
     * uses must stay in step.
     */
    private static final String CHANNEL_UPDATES = "fgpay_app_updates";
    private static final String UPDATE_ENDPOINT = "https://nimbus.example/download/update.php";
    private static final String DOWNLOAD_PAGE = "https://nimbus.example/download/";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Name of the private preferences file that holds all update state. Renaming it drops the last
     * check time, the notified and prompted versions, and any pending install record.
     */
    private static final String PREFS = "fgpay_updates_v1";
    private static final String KEY_LAST_CHECK = "last_check";
    /**
     * Version string most recently posted as a notification, compared in postUpdateNotification so
     * each version notifies once.
     */
    private static final String KEY_LAST_NOTIFIED = "last_notified_version";
    /**
     * Version and timestamp of the last in-app prompt, read together by maybeShowPrompt to
     * throttle repeats.
     */
    private static final String KEY_LAST_PROMPT = "last_prompt_version";
    private static final String KEY_LAST_PROMPT_AT = "last_prompt_at";
    /**
     * Pending-install flag, path and version are written by requestInstall before it may leave for
     * the settings screen, and are consumed and cleared by resumePendingInstall or
     * launchInstaller.
     */
    private static final String KEY_PENDING_INSTALL = "pending_install";
    private static final String KEY_PENDING_INSTALL_PATH = "pending_install_path";
    private static final String KEY_PENDING_INSTALL_VERSION = "pending_install_version";
    /**
     * Also used as the PendingIntent request code, so posting again reuses and updates the same
     * notification and intent.
     */
    private static final int NOTIFICATION_ID = 120_902;
    /**
     * Scheduling again with the same job id replaces the earlier periodic job instead of adding a
     * second one.
     */
    private static final int JOB_ID = 120_901;
    /**
     * Minimum gap between non-forced checks. Both entry points pass force = true, so they skip
     * this gate whatever its value.
     */
    private static final long FOREGROUND_CHECK_INTERVAL_MS = 0L;
    /**
     * 15 * 60,000 = 900,000 ms, which is 15 minutes between periodic background checks.
     */
    private static final long PERIODIC_CHECK_MS = 15L * 60_000L;
    /**
     * 12 * 60 * 60 * 1,000 = 43,200,000 ms; the same version is not prompted again inside this
     * window.
     */
    private static final long PROMPT_INTERVAL_MS = 12L * 60L * 60L * 1_000L;
    /**
     * One worker thread runs network fetches and post-download APK validation in submission order,
     * keeping that work off the main thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts prompts, callbacks and polling steps back to the main thread, where views may be
     * touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set under the class lock in check and cleared by the worker when a fetch ends; volatile so
     * the worker's reset is seen by the next caller.
     */
    private static volatile boolean checking = false;

    private UpdateManager() {
    }

    /**
     * Calling this again rebuilds the channel and reschedules the job under the same JOB_ID.
     */
    static void initialize(Context context) {
        createUpdateChannel(context);
        schedulePeriodicChecks(context);
    }

    /**
     * Uses the application context for prefs and notifications and keeps the activity only as the
     * host for a possible prompt.
     */
    static void checkForeground(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        check(activity.getApplicationContext(), activity, true, null);
    }

    /**
     * Without a UI host only the notification can appear. Each path through check runs onFinished:
     * synchronously when the check is skipped, or on the main thread once the fetch ends.
     */
    static void checkBackground(Context context, Runnable onFinished) {
        check(context.getApplicationContext(), null, true, onFinished);
    }

    /**
     * Guards against repeat and concurrent runs, then fetches on EXECUTOR. On a newer version it
     * notifies, and if an activity was given it posts the prompt to the main thread.
     */
    private static void check(Context context, Activity uiHost, boolean force, Runnable onFinished) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // A non-forced call returns early when the last recorded check is younger than
        // FOREGROUND_CHECK_INTERVAL_MS, still running the callback so the caller isn't left
        // waiting.
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < FOREGROUND_CHECK_INTERVAL_MS) {
            if (onFinished != null) onFinished.run();
            return;
        }
        // The test and the set happen under one lock so two callers can't both start fetches; the
        // loser returns at once and runs its own callback.
        synchronized (UpdateManager.class) {
            if (checking) {
                if (onFinished != null) onFinished.run();
                return;
            }
            checking = true;
        }

        EXECUTOR.execute(() -> {
            try {
                UpdateInfo update = fetchUpdateInfo();
                // The check time is recorded only when the fetch doesn't throw. A null result,
                // meaning nothing available, still counts as a completed check.
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
                // Compares numeric parts, e.g. candidate "1.10.0" against current "1.9.3" stops at
                // the second part, where 10 > 9 makes it newer.
                if (update != null && isNewer(update.version(), BuildConfig.VERSION_NAME)) {
                    // Runs on the worker thread; postUpdateNotification itself skips versions
                    // already notified.
                    postUpdateNotification(context, update);
                    if (uiHost != null) {
                        // The prompt builds views, so it is posted to the main thread;
                        // maybeShowPrompt checks again whether the activity is still alive.
                        MAIN.post(() -> maybeShowPrompt(uiHost, update));
                    }
                }
            } catch (Throwable error) {
                // Catches network errors, HTTP status failures and JSON parse errors alike; they
                // are logged and the check simply ends.
                Log.w(TAG, "Update check failed: " + error.getMessage());
            } finally {
                // Cleared before the callback is posted, so a callback that starts another check
                // is not turned away.
                checking = false;
                if (onFinished != null) MAIN.post(onFinished);
            }
        });
    }

    /**
     * Performs an uncached GET with 8 s connect and read timeouts. It returns null when the server
     * reports no update or gives no version, and throws on transport or status errors.
     */
    private static UpdateInfo fetchUpdateInfo() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_ENDPOINT).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "NimbusWallet-Android/" + BuildConfig.VERSION_NAME);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200–299, e.g. 304 or 500, throws, so check logs a failure and
            // leaves the last check time unchanged.
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
            String body = readAll(connection.getInputStream());
            JSONObject json = new JSONObject(body);
            // A missing or false "available" field means no update, and the other fields are
            // ignored.
            if (!json.optBoolean("available", false)) return null;
            String version = json.optString("version", "").trim();
            // download_page falls back to DOWNLOAD_PAGE when the field is absent; an empty value
            // is replaced by the prefix test below.
            String page = json.optString("download_page", DOWNLOAD_PAGE).trim();
            String apk = json.optString("download_url", "").trim();
            if (version.isEmpty()) return null;
            // Only a page under the fixed host prefix is kept; anything else becomes the default
            // page. The APK URL is not checked here but in resolveDownloadUrl.
            if (!page.startsWith("https://nimbus.example/")) page = DOWNLOAD_PAGE;
            return new UpdateInfo(version, page, apk);
        } finally {
            // Runs on every exit, including the early null returns and thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Joins the lines without their line breaks. That is enough for JSON, where line breaks are
     * only whitespace between tokens. Closing the reader also closes the input stream.
     */
    private static String readAll(InputStream input) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Posts one high-importance notification per new version. Tapping it reopens MainActivity, and
     * the version is remembered only after the post is handed to NotificationManager.
     */
    private static void postUpdateNotification(Context context, UpdateInfo update) {
        SharedPreferences prefs = prefs(context);
        // Versions reaching here are never empty because fetchUpdateInfo rejects them, so the ""
        // default never matches on first run.
        if (update.version().equals(prefs.getString(KEY_LAST_NOTIFIED, ""))) return;
        // On API 33+ notifications need the POST_NOTIFICATIONS grant. Without it the method
        // returns before recording the version, so later checks try again once permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Makes sure the channel exists even when initialize has not run in this process.
        createUpdateChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with the same request code.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel-aware constructor exists only on API 26+; older devices use the plain
        // builder, and the flags below stand in for channel importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_UPDATES)
                : new Notification.Builder(context);
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.brand_mark);
        String text = "A versão " + update.version() + " do Nimbus Wallet está disponível. "
                + "Baixe e instale a atualização oficial.";
        builder.setSmallIcon(R.drawable.ic_notification_fg)
                .setLargeIcon(logo)
                .setContentTitle("Atualização do Nimbus Wallet disponível")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setColor(0xFF087CF4);
        // Before channels existed, sound, vibration and heads-up behavior came from
        // per-notification defaults and priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Recording after notify means a missing NotificationManager leaves the version
            // unrecorded, so the next check retries.
            manager.notify(NOTIFICATION_ID, builder.build());
            prefs.edit().putString(KEY_LAST_NOTIFIED, update.version()).apply();
        }
    }

    /**
     * Runs on the main thread. It shows the prompt unless the activity is going away or the same
     * version was shown under 12 hours ago.
     */
    private static void maybeShowPrompt(Activity activity, UpdateInfo update) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        String lastVersion = prefs.getString(KEY_LAST_PROMPT, "");
        long lastAt = prefs.getLong(KEY_LAST_PROMPT_AT, 0L);
        // Only the same version inside the window is suppressed. For example, 1.4.0 prompted at
        // 09:00 is skipped at 15:00, but 1.4.1 at 15:00 is shown.
        if (update.version().equals(lastVersion) && now - lastAt < PROMPT_INTERVAL_MS) return;
        // Stored before the dialog appears, so checks arriving close together don't stack several
        // prompts.
        prefs.edit().putString(KEY_LAST_PROMPT, update.version()).putLong(KEY_LAST_PROMPT_AT, now).apply();

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setView(buildUpdatePromptView(activity, update, dialog));
        dialog.show();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the rounded white sheet from the custom view
            // set the visible shape of the dialog.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Builds the prompt layout in code: a scrolling root, a rounded sheet with a gradient header,
     * version cards, a notice card and two buttons. The dialog is passed in so the buttons can
     * dismiss it.
     */
    private static View buildUpdatePromptView(Activity activity, UpdateInfo update, AlertDialog dialog) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp scales by screen density, e.g. 8 dp at density 2.75 becomes Math.round(22.0) = 22 px.
        int horizontal = dp(activity, 8);
        root.setPadding(horizontal, horizontal, horizontal, horizontal);
        scroll.addView(root, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(makeRoundedDrawable(Color.WHITE, dp(activity, 28)));
        // Clips the child views, including the square-cornered hero, to the sheet's rounded
        // outline.
        sheet.setClipToOutline(true);
        root.addView(sheet, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 20));
        // Rounds only the top corners so the header follows the sheet's top edge and meets the
        // content area squarely.
        hero.setBackground(makeGradientDrawable(new int[]{Color.parseColor("#0A335E"), Color.parseColor("#0B7CFF")},
                dp(activity, 28), true));
        sheet.addView(hero, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout heroText = new LinearLayout(activity);
        heroText.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take all width left beside the fixed 54
        // dp logo.
        hero.addView(heroText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        TextView kicker = new TextView(activity);
        kicker.setText("NOVA VERSÃO DISPONÍVEL");
        kicker.setTextColor(Color.parseColor("#8DE9FF"));
        kicker.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        kicker.setTypeface(null, android.graphics.Typeface.BOLD);
        kicker.setLetterSpacing(0.08f);
        kicker.setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6));
        // A radius far larger than the label's height gives fully rounded pill ends.
        kicker.setBackground(makeStrokeDrawable(Color.parseColor("#173C67"), Color.parseColor("#2B6EA3"),
                dp(activity, 999), dp(activity, 1)));
        heroText.addView(kicker);

        TextView title = new TextView(activity);
        title.setText("Atualização do Nimbus Wallet");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, dp(activity, 14), 0, dp(activity, 8));
        heroText.addView(title);

        TextView heroDescription = new TextView(activity);
        heroDescription.setText("Uma nova versão oficial já está disponível para download na central da Nimbus.");
        heroDescription.setTextColor(Color.parseColor("#DCEEFF"));
        heroDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        heroDescription.setLineSpacing(0f, 1.18f);
        heroText.addView(heroDescription);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.brand_mark);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(activity, 54), dp(activity, 54));
        logoParams.leftMargin = dp(activity, 14);
        hero.addView(logo, logoParams);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 22));
        sheet.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView description = new TextView(activity);
        description.setText("Atualize por cima da versão atual para receber melhorias, correções e novos recursos do aplicativo.");
        description.setTextColor(Color.parseColor("#54657A"));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        description.setLineSpacing(0f, 1.18f);
        content.addView(description);

        LinearLayout versions = new LinearLayout(activity);
        versions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams versionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        versionsParams.topMargin = dp(activity, 18);
        content.addView(versions, versionsParams);
        // Two equal-weight cards share the row; the 12 dp blank view between them is a fixed gap.
        versions.addView(buildVersionCard(activity, "INSTALADA", BuildConfig.VERSION_NAME,
                Color.parseColor("#EFF5FB"), Color.parseColor("#0F2B46"), Color.parseColor("#5B738F")),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        versions.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 12), 1));
        versions.addView(buildVersionCard(activity, "DISPONÍVEL", update.version(),
                Color.parseColor("#EAF7FF"), Color.parseColor("#0A7CFF"), Color.parseColor("#3B8CE6")),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        LinearLayout securityCard = new LinearLayout(activity);
        securityCard.setOrientation(LinearLayout.VERTICAL);
        securityCard.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        securityCard.setBackground(makeStrokeDrawable(Color.parseColor("#F7FAFD"), Color.parseColor("#D7E4F2"),
                dp(activity, 18), dp(activity, 1)));
        LinearLayout.LayoutParams securityParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        securityParams.topMargin = dp(activity, 18);
        content.addView(securityCard, securityParams);

        TextView securityTitle = new TextView(activity);
        securityTitle.setText("Central oficial de download");
        securityTitle.setTextColor(Color.parseColor("#0F2B46"));
        securityTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        securityTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        securityCard.addView(securityTitle);

        TextView securityText = new TextView(activity);
        securityText.setText("Baixe a atualização somente pela central oficial da Nimbus e instale o APK por cima da versão atual.");
        securityText.setTextColor(Color.parseColor("#6A7F96"));
        securityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        securityText.setLineSpacing(0f, 1.18f);
        LinearLayout.LayoutParams securityTextParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        securityTextParams.topMargin = dp(activity, 6);
        securityCard.addView(securityText, securityTextParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionsParams.topMargin = dp(activity, 22);
        content.addView(actions, actionsParams);

        TextView later = buildActionButton(activity, "Agora não", false);
        actions.addView(later, new LinearLayout.LayoutParams(0, dp(activity, 52), 1f));
        actions.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 12), 1));
        TextView updateButton = buildActionButton(activity, "Baixar atualização", true);
        // Weights 1 and 1.25 split the width left after the gap, giving this button 1.25 / 2.25,
        // about 56%.
        actions.addView(updateButton, new LinearLayout.LayoutParams(0, dp(activity, 52), 1.25f));

        later.setOnClickListener(view -> dialog.dismiss());
        // The prompt is dismissed first because startUpdateDownload may open its own dialog on the
        // same activity.
        updateButton.setOnClickListener(view -> {
            dialog.dismiss();
            startUpdateDownload(activity, update);
        });
        return scroll;
    }

    /**
     * Builds one rounded card with a small bold label above a large bold version string, colored
     * by the caller.
     */
    private static LinearLayout buildVersionCard(Context context, String label, String version,
                                                 int background, int versionColor, int labelColor) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        card.setBackground(makeRoundedDrawable(background, dp(context, 18)));

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(labelColor);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelView.setTypeface(null, android.graphics.Typeface.BOLD);
        labelView.setLetterSpacing(0.08f);
        card.addView(labelView);

        TextView versionView = new TextView(context);
        versionView.setText(version);
        versionView.setTextColor(versionColor);
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        versionView.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        versionParams.topMargin = dp(context, 8);
        card.addView(versionView, versionParams);
        return card;
    }

    /**
     * Styles a TextView as a button: a filled gradient when primary, a white outlined box
     * otherwise. Callers attach click handlers and sizes.
     */
    private static TextView buildActionButton(Context context, String text, boolean primary) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        if (primary) {
            button.setTextColor(Color.WHITE);
            button.setBackground(makeGradientDrawable(new int[]{Color.parseColor("#0A7CFF"), Color.parseColor("#12A9FF")},
                    dp(context, 16), false));
        } else {
            button.setTextColor(Color.parseColor("#0F2B46"));
            button.setBackground(makeStrokeDrawable(Color.WHITE, Color.parseColor("#D3E0EE"),
                    dp(context, 16), dp(context, 1)));
        }
        return button;
    }

    private static GradientDrawable makeRoundedDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private static GradientDrawable makeStrokeDrawable(int fill, int stroke, int radius, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(width, stroke);
        return drawable;
    }

    /**
     * Builds a top-left to bottom-right gradient. setCornerRadii takes four x/y pairs in the order
     * top-left, top-right, bottom-right, bottom-left, so topOnly rounds just the first two
     * corners.
     */
    private static GradientDrawable makeGradientDrawable(int[] colors, int radius, boolean topOnly) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        if (topOnly) {
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        } else {
            drawable.setCornerRadius(radius);
        }
        return drawable;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Starts or resumes an update download. It reuses a valid file already on disk, otherwise
     * enqueues a DownloadManager request and opens the progress dialog, and falls back to the web
     * page when no APK URL can be formed.
     */
    private static void startUpdateDownload(Activity activity, UpdateInfo update) {
        if (activity == null || activity.isFinishing()) return;

        String downloadUrl = resolveDownloadUrl(update);
        // A null URL happens only when there is no URL under the host prefix and the version is
        // blank; the user is sent to the download page instead.
        if (downloadUrl == null) {
            Toast.makeText(activity, "Não foi possível localizar o APK oficial desta versão.", Toast.LENGTH_LONG).show();
            openDownloadPage(activity, update.downloadPage());
            return;
        }

        File destination = updateFile(activity, update.version());
        // An existing file that passes validation skips the download. The -1 id with completed =
        // true means no polling runs and Cancel will not remove anything.
        if (destination.exists() && destination.length() > 0L && validateDownloadedApk(activity, destination, update.version())) {
            showDownloadDialog(activity, update, destination, -1L, true);
            return;
        }
        // A stale or invalid file is removed so the new download is written at the path updateFile
        // computes, which the later validation reads.
        if (destination.exists()) destination.delete();
        File parent = destination.getParentFile();
        // Creating the directory fails only if it is still missing after mkdirs; the user is told
        // and nothing is enqueued.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Toast.makeText(activity, "Não foi possível preparar a pasta da atualização.", Toast.LENGTH_LONG).show();
            return;
        }

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            Toast.makeText(activity, "O gerenciador de downloads do Android não está disponível.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("Nimbus Wallet " + update.version());
            request.setDescription("Baixando atualização oficial…");
            request.setMimeType(APK_MIME);
            request.setAllowedOverMetered(true);
            // Metered networks are allowed but roaming is not, so a roaming device waits until
            // roaming ends.
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.addRequestHeader("User-Agent", "NimbusWallet-Android/" + BuildConfig.VERSION_NAME);
            // Writes to <app external files>/Download/updates/<name>, the same place updateFile
            // builds from getExternalFilesDir.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    "updates/" + destination.getName());
            // The returned id is what the polling loop queries and what Cancel removes.
            long downloadId = manager.enqueue(request);
            showDownloadDialog(activity, update, destination, downloadId, false);
        } catch (Throwable error) {
            Log.e(TAG, "Could not start APK download", error);
            Toast.makeText(activity, "Não foi possível iniciar o download da atualização.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the server's APK URL only when it starts with the fixed host prefix. Otherwise it
     * builds a fixed URL from the version, e.g. version 2.3.1 gives a file name ending in
     * -v2.3.1-release.apk.
     */
    private static String resolveDownloadUrl(UpdateInfo update) {
        String url = update.apkUrl() == null ? "" : update.apkUrl().trim();
        if (url.startsWith("https://nimbus.example/")) return url;
        if (update.version() == null || update.version().isBlank()) return null;
        return "https://nimbus.example/downloads/Nimbus-Wallet-v" + update.version() + "-release.apk";
    }

    /**
     * Each version maps to a single file, so a finished download of the same version is found and
     * reused. Without external storage it falls back to the internal files directory.
     */
    private static File updateFile(Context context, String version) {
        File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) downloads = context.getFilesDir();
        File directory = new File(downloads, "updates");
        return new File(directory, "Nimbus-Wallet-v" + safeVersion(version) + "-release.apk");
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen, e.g. "2.3
     * beta/1" becomes "2.3_beta_1", so the version can't add path separators.
     */
    private static String safeVersion(String version) {
        return version == null ? "update" : version.replaceAll("[^0-9A-Za-z._-]", "_");
    }

    /**
     * Shows either the ready-to-install state (completed) or the in-progress state. For a fresh
     * download it starts the polling loop that updates the same views in place.
     */
    private static void showDownloadDialog(Activity activity, UpdateInfo update, File destination,
                                           long downloadId, boolean completed) {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // True once the file has passed validation, either already on entry or later set by
        // pollDownload; Cancel deletes the download only while this is false.
        AtomicBoolean retainDownload = new AtomicBoolean(completed);
        dialog.setCancelable(true);
        // Back still closes the dialog, but a stray tap outside does not interrupt the download
        // view.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int outer = dp(activity, 8);
        root.setPadding(outer, outer, outer, outer);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 22));
        card.setBackground(makeRoundedDrawable(Color.WHITE, dp(activity, 26)));
        root.addView(card, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(top, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout topText = new LinearLayout(activity);
        topText.setOrientation(LinearLayout.VERTICAL);
        top.addView(topText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        TextView kicker = new TextView(activity);
        kicker.setText(completed ? "DOWNLOAD CONCLUÍDO" : "ATUALIZAÇÃO SEGURA");
        kicker.setTextColor(completed ? Color.parseColor("#0D9F65") : Color.parseColor("#0A7CFF"));
        kicker.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        kicker.setTypeface(null, android.graphics.Typeface.BOLD);
        kicker.setLetterSpacing(0.08f);
        topText.addView(kicker);

        TextView heading = new TextView(activity);
        heading.setText(completed ? "Pronto para instalar" : "Baixando Nimbus Wallet " + update.version());
        heading.setTextColor(Color.parseColor("#0F2B46"));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setPadding(0, dp(activity, 8), 0, 0);
        topText.addView(heading);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.brand_mark);
        LinearLayout.LayoutParams logoP = new LinearLayout.LayoutParams(dp(activity, 50), dp(activity, 50));
        logoP.leftMargin = dp(activity, 14);
        top.addView(logo, logoP);

        TextView description = new TextView(activity);
        description.setText(completed
                ? "O APK oficial foi baixado e validado. Toque em Instalar agora para continuar."
                : "Preparando download seguro…");
        description.setTextColor(Color.parseColor("#64788F"));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        description.setLineSpacing(0f, 1.16f);
        LinearLayout.LayoutParams descP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        descP.topMargin = dp(activity, 18);
        card.addView(description, descP);

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(completed ? 100 : 0);
        progress.setIndeterminate(!completed);
        LinearLayout.LayoutParams progressP = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 8));
        progressP.topMargin = dp(activity, 18);
        card.addView(progress, progressP);

        TextView progressText = new TextView(activity);
        progressText.setText(completed ? "100% • Download concluído" : "Conectando à central oficial…");
        progressText.setTextColor(completed ? Color.parseColor("#0D9F65") : Color.parseColor("#6A7F96"));
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        progressText.setTypeface(null, android.graphics.Typeface.BOLD);
        progressText.setPadding(0, dp(activity, 8), 0, 0);
        card.addView(progressText);

        LinearLayout securityCard = new LinearLayout(activity);
        securityCard.setOrientation(LinearLayout.VERTICAL);
        securityCard.setPadding(dp(activity, 15), dp(activity, 14), dp(activity, 15), dp(activity, 14));
        securityCard.setBackground(makeStrokeDrawable(Color.parseColor("#F7FAFD"), Color.parseColor("#D7E4F2"),
                dp(activity, 17), dp(activity, 1)));
        LinearLayout.LayoutParams securityP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        securityP.topMargin = dp(activity, 18);
        card.addView(securityCard, securityP);

        TextView securityTitle = new TextView(activity);
        securityTitle.setText("Verificação de segurança");
        securityTitle.setTextColor(Color.parseColor("#0F2B46"));
        securityTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        securityTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        securityCard.addView(securityTitle);

        TextView securityText = new TextView(activity);
        securityText.setText(completed
                ? "Pacote, versão e assinatura digital oficial validados com sucesso."
                : "Após o download, o aplicativo validará pacote, versão e assinatura digital antes de permitir a instalação.");
        securityText.setTextColor(Color.parseColor("#6A7F96"));
        securityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        securityText.setLineSpacing(0f, 1.14f);
        securityText.setPadding(0, dp(activity, 5), 0, 0);
        securityCard.addView(securityText);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        buttonsP.topMargin = dp(activity, 20);
        card.addView(buttons, buttonsP);

        TextView cancel = buildActionButton(activity, completed ? "Fechar" : "Cancelar", false);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(activity, 52), 1f));
        buttons.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 12), 1));
        TextView install = buildActionButton(activity, completed ? "Instalar agora" : "Baixando…", true);
        // Install stays disabled and dimmed until pollDownload validates the file and enables it.
        install.setEnabled(completed);
        install.setAlpha(completed ? 1f : 0.55f);
        buttons.addView(install, new LinearLayout.LayoutParams(0, dp(activity, 52), 1.35f));

        cancel.setOnClickListener(view -> {
            // Only discard the download while it has not been validated yet.
            if (!retainDownload.get() && downloadId >= 0L) {
                // Removing the id stops an active DownloadManager transfer, and the partial file
                // is deleted as well.
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager != null) manager.remove(downloadId);
                if (destination.exists()) destination.delete();
            }
            dialog.dismiss();
        });
        install.setOnClickListener(view -> {
            // The file is checked again at tap time because it may have changed since the dialog
            // showed it as valid.
            if (destination.exists() && validateDownloadedApk(activity, destination, update.version())) {
                dialog.dismiss();
                // requestInstall validates once more before recording the pending install.
                requestInstall(activity, destination, update.version());
            } else {
                Toast.makeText(activity, "O arquivo da atualização não passou na validação de segurança.", Toast.LENGTH_LONG).show();
            }
        });

        dialog.setView(root);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The reused-file path passes -1 with completed = true, so only enqueued downloads are
        // polled.
        if (!completed && downloadId >= 0L) {
            pollDownload(activity, update, destination, downloadId, dialog, heading, description,
                    progress, progressText, securityText, install, cancel, retainDownload);
        }
    }

    // Polls the DownloadManager every 500 ms until the download succeeds, fails or the dialog closes.
    private static void pollDownload(Activity activity, UpdateInfo update, File destination, long downloadId,
                                     AlertDialog dialog, TextView heading, TextView description,
                                     ProgressBar progress, TextView progressText, TextView securityText,
                                     TextView install, TextView cancel, AtomicBoolean retainDownload) {
        // The loop stops as soon as the dialog is dismissed, since every pass reschedules itself
        // only while the dialog is still showing.
        if (!dialog.isShowing()) return;
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // try-with-resources closes the cursor on every pass, including the early returns below.
        try (Cursor cursor = manager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                // On success the APK is validated on EXECUTOR, off the main thread, and the result
                // is posted back. Returning without rescheduling ends the loop.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    progress.setIndeterminate(false);
                    progress.setProgress(100);
                    progressText.setText("100% • Validando assinatura digital…");
                    EXECUTOR.execute(() -> {
                        boolean valid = destination.exists() && validateDownloadedApk(activity, destination,
                                update.version());
                        MAIN.post(() -> {
                            // The user may have closed the dialog while validation ran, so the
                            // views are not updated.
                            if (!dialog.isShowing()) return;
                            if (!valid) {
                                // A file that fails validation is deleted, and the install button
                                // becomes a retry that restarts the whole download.
                                if (destination.exists()) destination.delete();
                                markDownloadFailed(description, progress, progressText, install,
                                        "O APK recebido não passou na validação de segurança.");
                                // markDownloadFailed leaves the button disabled; these lines
                                // enable it again for the retry action.
                                install.setEnabled(true);
                                install.setAlpha(1f);
                                install.setOnClickListener(view -> {
                                    dialog.dismiss();
                                    startUpdateDownload(activity, update);
                                });
                                return;
                            }
                            // From here Cancel, now labelled Fechar, keeps the validated file
                            // instead of deleting it.
                            retainDownload.set(true);
                            heading.setText("Pronto para instalar");
                            description.setText("Download concluído. O APK oficial foi validado e está pronto para instalação.");
                            progressText.setText("100% • Download concluído");
                            progressText.setTextColor(Color.parseColor("#0D9F65"));
                            securityText.setText("Pacote, versão e assinatura digital oficial validados com sucesso.");
                            install.setText("Instalar agora");
                            install.setEnabled(true);
                            install.setAlpha(1f);
                            cancel.setText("Fechar");
                        });
                    });
                    return;
                }

                if (status == DownloadManager.STATUS_FAILED) {
                    markDownloadFailed(description, progress, progressText, install,
                            "Não foi possível concluir o download. Tente novamente.");
                    install.setEnabled(true);
                    install.setAlpha(1f);
                    install.setOnClickListener(view -> {
                        dialog.dismiss();
                        startUpdateDownload(activity, update);
                    });
                    return;
                }

                if (total > 0L) {
                    // For example, 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760 =
                    // 30, shown as "30% • 3.0 MB de 10.0 MB". The clamp keeps odd counts within
                    // 0–100.
                    int percent = (int) Math.min(100L, Math.max(0L, done * 100L / total));
                    progress.setIndeterminate(false);
                    progress.setProgress(percent);
                    progressText.setText(percent + "% • " + formatBytes(done) + " de " + formatBytes(total));
                    description.setText("Baixando a atualização oficial com conexão segura…");
                } else {
                    // DownloadManager reports the total size as -1 until it is known, so only the
                    // downloaded byte count is shown.
                    progress.setIndeterminate(true);
                    progressText.setText(formatBytes(done) + " baixados");
                }
            } else {
                // No row for the id, as after the download was removed outside this dialog, is
                // treated as an interruption and offers a retry.
                markDownloadFailed(description, progress, progressText, install, "Download interrompido.");
                install.setEnabled(true);
                install.setAlpha(1f);
                install.setOnClickListener(view -> {
                    dialog.dismiss();
                    startUpdateDownload(activity, update);
                });
                return;
            }
        } catch (Throwable error) {
            // A failed query is logged and the loop goes on, so a passing error does not freeze
            // the dialog.
            Log.w(TAG, "Download progress query failed", error);
        }
        // Schedules the next pass in 500 ms with the same views and state.
        MAIN.postDelayed(() -> pollDownload(activity, update, destination, downloadId, dialog,
                heading, description, progress, progressText, securityText, install, cancel, retainDownload), 500L);
    }

    /**
     * Puts the dialog into its failure state and relabels the install button as a retry, but
     * leaves it disabled. Each caller enables it and attaches its own retry action.
     */
    private static void markDownloadFailed(TextView description, ProgressBar progress, TextView progressText,
                                           TextView install, String message) {
        progress.setIndeterminate(false);
        progress.setProgress(0);
        description.setText(message);
        progressText.setText("Download não concluído");
        progressText.setTextColor(Color.parseColor("#D33A45"));
        install.setText("Tentar novamente");
        install.setEnabled(false);
        install.setAlpha(0.55f);
    }

    /**
     * Formats with one decimal in US locale so the separator is always a dot, e.g. 1023 gives
     * "1023 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /**
     * Accepts the archive only if its package name equals this app's, its versionName equals
     * expectedVersion exactly, and its signer digests equal the installed app's non-empty set. Any
     * exception counts as a failure.
     */
    private static boolean validateDownloadedApk(Context context, File apk, String expectedVersion) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // API 28+ uses the signing-certificates API; older releases use the legacy signatures
            // field.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
            // getPackageArchiveInfo gives null for a file that can't be parsed as an APK, e.g. a
            // truncated download or an HTML error page.
            if (downloaded == null || installed == null) return false;
            if (!context.getPackageName().equals(downloaded.packageName)) return false;
            // Exact string match, so expected "2.3.1" rejects an archive named "2.3.1-beta" even
            // though isNewer would treat them differently.
            if (downloaded.versionName == null || expectedVersion == null
                    || !expectedVersion.equals(downloaded.versionName)) return false;
            Set<String> downloadedSignatures = signingDigests(downloaded);
            Set<String> installedSignatures = signingDigests(installed);
            // Requiring a non-empty set stops two missing signature lists from counting as a
            // match.
            return downloadedSignatures.equals(installedSignatures) && !installedSignatures.isEmpty();
        } catch (Throwable error) {
            Log.e(TAG, "APK validation failed", error);
            return false;
        }
    }

    /**
     * Returns lowercase hex SHA-256 digests of each signer certificate as a set, so signer order
     * does not matter. It reads signingInfo when present on API 28+ and otherwise the legacy
     * signatures array.
     */
    private static Set<String> signingDigests(PackageInfo packageInfo) throws Exception {
        Set<String> result = new HashSet<>();
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && packageInfo.signingInfo != null
                ? packageInfo.signingInfo.getApkContentsSigners()
                : packageInfo.signatures;
        if (signatures == null) return result;
        // digest() resets the MessageDigest after each call, so one instance serves every
        // signature in the loop.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            byte[] bytes = digest.digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // Masking with 0xff turns the signed byte into 0–255 so each byte prints as exactly
            // two hex digits, e.g. -1 becomes "ff".
            for (byte value : bytes) hex.append(String.format(Locale.US, "%02x", value & 0xff));
            result.add(hex.toString());
        }
        return result;
    }

    /**
     * Validates the file, records it as a pending install, then either launches the installer or
     * sends the user to grant install permission first.
     */
    private static void requestInstall(Activity activity, File destination, String version) {
        if (!destination.exists() || !validateDownloadedApk(activity, destination, version)) {
            Toast.makeText(activity, "A atualização não passou na validação de segurança.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = prefs(activity);
        // Written before possibly leaving for Settings, so resumePendingInstall can continue the
        // install when the user comes back.
        prefs.edit()
                .putString(KEY_PENDING_INSTALL_PATH, destination.getAbsolutePath())
                .putString(KEY_PENDING_INSTALL_VERSION, version)
                .putBoolean(KEY_PENDING_INSTALL, true)
                .apply();

        // From API 26 each app needs the user's per-app permission to request installs; without it
        // the settings screen for this package is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "Ative ‘Permitir desta fonte’. Ao voltar, a instalação abrirá automaticamente.",
                    Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Throwable error) {
                // If the settings screen can't open, the pending flag is cleared so a later resume
                // doesn't try to install on its own.
                prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
                Log.e(TAG, "Could not open unknown sources settings", error);
                Toast.makeText(activity, "Não foi possível abrir a permissão de instalação.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Permission is already held, so the installer opens directly; launchInstaller clears the
        // pending flag.
        launchInstaller(activity, destination);
    }

    /**
     * Returns true only when it launches the installer. Each false path after the flag test clears
     * the flag, so the pending install is tried once.
     */
    static boolean resumePendingInstall(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.getBoolean(KEY_PENDING_INSTALL, false)) return false;
        String path = prefs.getString(KEY_PENDING_INSTALL_PATH, "");
        String version = prefs.getString(KEY_PENDING_INSTALL_VERSION, "");
        File apk = new File(path == null ? "" : path);
        // The stored file is validated again because it may have been replaced or removed while
        // the user was in Settings.
        if (!apk.exists() || !validateDownloadedApk(activity, apk, version)) {
            prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // The user came back without granting permission, so the record is dropped and they
            // are told; a new install must start from the dialog.
            prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
            Toast.makeText(activity, "A permissão para instalar a atualização não foi ativada.", Toast.LENGTH_LONG).show();
            return false;
        }
        launchInstaller(activity, apk);
        return true;
    }

    /**
     * Opens the system installer with the URI from UpdateFileProvider.uriForFile and a read grant.
     * The pending flag is cleared both before starting the activity and on failure, so one launch
     * attempt never leaves it set.
     */
    private static void launchInstaller(Activity activity, File apk) {
        try {
            Uri uri = UpdateFileProvider.uriForFile(activity, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            prefs(activity).edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
            activity.startActivity(intent);
        } catch (Throwable error) {
            prefs(activity).edit().putBoolean(KEY_PENDING_INSTALL, false).apply();
            Log.e(TAG, "Could not launch Android package installer", error);
            Toast.makeText(activity, "Não foi possível abrir o instalador do Android.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens only pages under the fixed host prefix and falls back to DOWNLOAD_PAGE for null or
     * other URLs. NEW_TASK lets a non-activity context start the browser.
     */
    private static void openDownloadPage(Context context, String downloadPage) {
        String url = downloadPage == null || !downloadPage.startsWith("https://nimbus.example/")
                ? DOWNLOAD_PAGE : downloadPage;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable error) {
            Log.w(TAG, "Could not open update page", error);
        }
    }

    /**
     * Does nothing before API 26. Creating a channel with an existing id keeps the importance the
     * user may have changed and updates only the name and description.
     */
    static void createUpdateChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_UPDATES,
                "Atualizações do aplicativo",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Novas versões oficiais do Nimbus Wallet para Android");
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Registers a persisted periodic job that needs any network. setPersisted keeps it across
     * reboots, and scheduling errors, such as a missing boot permission, are logged and ignored.
     */
    static void schedulePeriodicChecks(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateCheckJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIODIC_CHECK_MS)
                .setPersisted(true)
                .build();
        try {
            scheduler.schedule(job);
        } catch (Throwable error) {
            Log.w(TAG, "Could not schedule update checks", error);
        }
    }

    /**
     * Going through the application context gives the same preferences file whatever context the
     * caller passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Compares version strings part by part, treating missing parts as 0. "1.2" against "1.2.0" is
     * not newer, and "1.2.1" against "1.2" is. Equal versions return false.
     */
    static boolean isNewer(String candidate, String current) {
        int[] a = versionParts(candidate);
        int[] b = versionParts(current);
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int left = i < a.length ? a[i] : 0;
            int right = i < b.length ? b[i] : 0;
            if (left != right) return left > right;
        }
        return false;
    }

    /**
     * Strips one leading v or V and splits on runs of non-digits, e.g. "v2.10-rc3" gives [2, 10,
     * 3]. A leading non-digit gives an empty first piece read as 0, a blank string gives [0], and
     * numbers too large for int become 0.
     */
    private static int[] versionParts(String value) {
        if (value == null) return new int[]{0};
        String[] pieces = value.trim().replaceFirst("^[vV]", "").split("[^0-9]+");
        int[] result = new int[Math.max(1, pieces.length)];
        for (int i = 0; i < pieces.length; i++) {
            try {
                result[i] = pieces[i].isEmpty() ? 0 : Integer.parseInt(pieces[i]);
            } catch (NumberFormatException ignored) {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Carries the version, the download page and the raw APK URL from fetchUpdateInfo through the
     * prompt, download and validation steps.
     */
    record UpdateInfo(String version, String downloadPage, String apkUrl) {
    }
}
