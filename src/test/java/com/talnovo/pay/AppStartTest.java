/*
 * Checks two things against StandInServer. First, the application from the manifest created its
 * notification channels and a periodic, persisted update job. Second, the launcher shows sign-in
 * without a session and goes straight to the wallet once signing in has stored one.
 */
package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.launch;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the application from the manifest, then the launcher's first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StandInServer server;

    /**
     * Started before each test; the sign-in test reads its seeded account from it.
     */
    @Before public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Test public void applicationCreatesChannelsAndSchedulesTheUpdateJob() {
        assertTrue(app() instanceof FgPayApplication);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        for (String channel : new String[]{PushManager.CHANNEL_PAYMENTS, PushManager.CHANNEL_TRANSFERS,
                PushManager.CHANNEL_SECURITY, PushManager.CHANNEL_SYSTEM, "fgpay_app_updates"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        // Looked up by the id the application schedules the job under.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(120_901);
        assertNotNull(job);
        assertEquals(UpdateCheckJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
    }

    @Test public void firstScreenIsSignInWithoutSessionAndWalletWithOne() {
        MainActivity activity = launch().get();
        View login = root(activity);
        assertNotNull(find(login, "Entrar"));
        assertNotNull(find(login, "Acesse sua conta"));
        // The first launch, with no saved state, must also have asked for the notification
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // signIn stores a session through the form, so the next launch must go straight to the
        // wallet.
        signIn(server);
        View wallet = root(launch().get());
        idleUntil("the wallet from the stored session", () -> find(wallet, "Saldo disponível") != null);
        // The merchant name shown must equal the server's seeded value.
        assertNotNull(find(wallet, server.seed("merchant.name")));
    }
}
