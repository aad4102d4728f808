package com.talnovo.pay;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnovo.pay.stub.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the job tests: the app as its user drives it, against the servers' stand-in. */
final class AppTestSupport {
    private AppTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user allows notifications, as the app asks on SDK 33+. */
    static void allowNotifications() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main looper, with its delayed work, until the condition holds or 20 s pass. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what + "; last toast: " + toast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(15);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Signs in through the form with the stand-in's seeded account and waits for the wallet. */
    static ActivityController<MainActivity> signIn(StandInServer server) {
        ActivityController<MainActivity> controller = launch();
        View root = root(controller.get());
        idleUntil("the sign-in form", () -> find(root, "Entrar") != null);
        field(root, "E-mail").setText(server.seed("merchant.email"));
        field(root, "Senha").setText(server.seed("merchant.password"));
        find(root, "Entrar").performClick();
        idleUntil("the wallet", () -> find(root, "Saldo disponível") != null);
        return controller;
    }

    /** Another device of the merchant sends a PIX, through the app's own client and session. */
    static void transferElsewhere(long cents, String recipient) throws Exception {
        ApiClient api = new ApiClient(app(), new Handler(Looper.getMainLooper()));
        JSONObject transfer = new JSONObject().put("pix_key", "fornecedor@example.com").put("key_type", "email")
                .put("amount_cents", cents).put("recipient_name", recipient);
        boolean[] sent = {false};
        api.post("/pix/transfers", transfer, UUID.randomUUID().toString(), response -> sent[0] = response.ok());
        idleUntil("the transfer", () -> sent[0]);
        api.shutdown();
    }

    static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text shown in the tree, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
        }
    }

    /** The last visible view showing exactly this text (the top modal's, where one is open). */
    static TextView find(View view, String text) {
        TextView found = null;
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found = (TextView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView child = find(((ViewGroup) view).getChildAt(index), text);
                if (child != null) found = child;
            }
        }
        return found;
    }

    static void click(View root, String text) {
        TextView view = find(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /** The last visible field with this hint. */
    static EditText field(View view, String hint) {
        EditText found = null;
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) found = (EditText) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                EditText child = field(((ViewGroup) view).getChildAt(index), hint);
                if (child != null) found = child;
            }
        }
        return found;
    }
}
