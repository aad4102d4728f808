package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.allowNotifications;
import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static com.talnovo.pay.AppTestSupport.transferElsewhere;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.talnovo.pay.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8: a push handed to FgPayMessagingService, and a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private FgPayMessagingService service;

    @Before public void signInAndStartTheService() throws Exception {
        server = StandInServer.start();
        allowNotifications();
        controller = signIn(server);
        // Created but never started; the tests call its callbacks directly.
        service = Robolectric.buildService(FgPayMessagingService.class).create().get();
    }

    /** The notification that the push posted, found by its title among the app's notifications. */
    private static Notification posted(String title) {
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null", so notifications without
            // a title are skipped.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return notification;
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test public void pushIsShownOnItsChannelOpensTheAppAndReloadsTheWallet() throws Exception {
        View wallet = root(controller.get());
        // The transfer happens on the server only; the wallet learns of it through the push below.
        transferElsewhere(700, "Moinho Sul");
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "PIX enviado")
                .addData("body", "R$ 7,00 para Moinho Sul").addData("category", "transfers").addData("route", "wallet")
                .addData("notification_id", "41").addData("event_type", "pix.sent").build());

        Notification notification = posted("PIX enviado");
        // The category value transfers selects the transfers channel.
        assertEquals(PushManager.CHANNEL_TRANSFERS, notification.getChannelId());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("wallet", tap.getStringExtra(PushManager.EXTRA_ROUTE));
        assertEquals("41", tap.getStringExtra(PushManager.EXTRA_NOTIFICATION_ID));
        // The push alone makes the wallet reload, so the new movement appears without any user
        // action.
        idleUntil("the reloaded wallet", () -> find(wallet, "PIX enviado para Moinho Sul") != null);
    }

    @Test public void notificationPayloadWinsAndASupportTapOpensSupport() {
        // The notification payload's title wins over the data title, while category and route
        // still come from the data.
        service.onMessageReceived(new RemoteMessage.Builder("app").setNotification("Nova resposta", "O suporte respondeu.")
                .addData("title", "ignorado").addData("category", "security").addData("route", "support").build());
        Notification notification = posted("Nova resposta");
        assertEquals(PushManager.CHANNEL_SECURITY, notification.getChannelId());

        // newIntent hands the tap's intent to the running activity, as happens when the app is
        // already open.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        idleUntil("support to open", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent support = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SupportCenterActivity.class.getName(), support.getComponent().getClassName());
        // Support is opened with the signed-in account's merchant code.
        assertEquals(server.seed("merchant.code"), support.getStringExtra("merchant_code"));
    }

    @Test public void newTokenIsRegisteredWithTheServer() {
        service.onNewToken("token-renovado-7f3a");
        // Registration is asynchronous, so the test waits until the device record stored under
        // this installation's id holds the new token.
        idleUntil("the new token on the server", () -> server.devices().containsKey(PushManager.installationId(app()))
                && "token-renovado-7f3a".equals(server.devices().get(PushManager.installationId(app())).get("fcm_token")));
    }
}
