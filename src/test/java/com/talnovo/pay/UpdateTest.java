package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.allowNotifications;
import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.click;
import static com.talnovo.pay.AppTestSupport.find;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.talnovo.pay.stub.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 10 and 11: the self-updater in the foreground and from its JobScheduler job. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The id the app posts the update notification under; the pending job is looked up by a
     * separate id.
     */
    private static final int UPDATE_NOTIFICATION = 120_902;
    private StandInServer server;
    private NotificationManager notifications;

    @Before public void startServer() throws Exception {
        server = StandInServer.start();
        allowNotifications();
        notifications = app().getSystemService(NotificationManager.class);
    }

    /**
     * Returns the dialog's view only while it is showing, so a dismissed prompt counts as none.
     */
    private static View latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    @Test public void newerVersionIsNotifiedPromptedAndAnInvalidDownloadRefused() throws Exception {
        launch();
        // Without publishVersion the server offers 1.3.0, which is newer than the installed
        // version, so a prompt appears.
        idleUntil("the update prompt", () -> latestDialog() != null && find(latestDialog(), "Baixar atualização") != null);
        assertNotNull(find(latestDialog(), "1.3.0"));
        assertEquals("fgpay_app_updates", shadowOf(notifications).getNotification(UPDATE_NOTIFICATION).getChannelId());

        click(latestDialog(), "Baixar atualização");
        ShadowDownloadManager downloads = shadowOf(app().getSystemService(DownloadManager.class));
        // Exactly one download request is enqueued, pointing at the APK of the offered version.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://nimbus.example/downloads/Nimbus-Wallet-v1.3.0-release.apk", shadowOf(request).getUri().toString());
        // The device's download finishes with a file that is no APK of this app.
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Overwrites the download's destination with bytes that cannot pass validation.
        Files.write(apk.toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        // Marking the request successful is what lets the app's download handling run and validate
        // the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleUntil("the validation's refusal", () -> find(latestDialog(), "O APK recebido não passou na validação de segurança.") != null);
        // A refused file is deleted, and the dialog offers a retry.
        assertFalse(apk.exists());
        assertNotNull(find(latestDialog(), "Tentar novamente"));
    }

    @Test public void sameVersionAsInstalledIsNeitherNotifiedNorPrompted() {
        // Publishing the installed version makes isNewer false, since equal versions are not
        // newer.
        server.publishVersion("1.2.25");
        launch();
        SharedPreferences prefs = app().getSharedPreferences("fgpay_updates_v1", Context.MODE_PRIVATE);
        // A saved last_check shows the check has run. The extra idle drains any UI work it posted
        // before the assertions check that nothing appeared.
        idleUntil("the update check", () -> prefs.getLong("last_check", 0L) > 0L);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());
        assertNull(shadowOf(notifications).getNotification(UPDATE_NOTIFICATION));
    }

    @Test public void scheduledJobPostsTheNotificationAndFinishes() throws Exception {
        // No activity is launched in this test, yet the job is already pending.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(120_901);
        // The service class is taken from the job itself, so the test follows whatever service the
        // scheduler was given.
        Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        JobService service = (JobService) Robolectric.buildService(type).create().get();
        // JobParameters is passed as null. True means the work goes on in the background until
        // jobFinished is called.
        assertTrue(service.onStartJob(null));
        idleUntil("jobFinished", () -> shadowOf(service).getIsJobFinished());
        // The job finishes without asking to be rescheduled and posts the notification, since the
        // server offers a newer version.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertNotNull(shadowOf(notifications).getNotification(UPDATE_NOTIFICATION));
    }
}
