package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.app;
import static com.talnovo.pay.AppTestSupport.click;
import static com.talnovo.pay.AppTestSupport.idleUntil;
import static com.talnovo.pay.AppTestSupport.root;
import static com.talnovo.pay.AppTestSupport.signIn;
import static com.talnovo.pay.AppTestSupport.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talnovo.pay.stub.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: a document chosen in the system picker is sent for review. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /** The picker hands back a content URI; here the app's receipts provider serves the file. */
    private static void pick(ActivityController<MainActivity> controller, String name, byte[] bytes) throws Exception {
        // The file has to sit in the receipts folder because the URI built below names the
        // receipts provider, which serves files only from that folder, as ProvidersTest checks.
        File folder = new File(app().getFilesDir(), "receipts");
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
        click(root(controller.get()), "Enviar documento");
        // Takes the request the tap just started. The assertions fix the action and the three
        // accepted MIME types, so any change to the picker's filter list breaks this helper.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/jpeg", "image/png"},
                request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Uri.encode escapes the space in a name such as the one used below, so the path segment
        // decodes back to the exact name written above.
        Uri uri = Uri.parse("content://com.talnovo.pay.receipts/" + Uri.encode(name));
        // Hands RESULT_OK with the URI as data to the activity's result handling, as a real picker
        // would.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void chosenDocumentReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        StandInServer server = StandInServer.start();
        ActivityController<MainActivity> controller = signIn(server);
        byte[] bytes = "%PDF-1.4 RG frente e verso".getBytes(StandardCharsets.UTF_8);
        pick(controller, "RG frente.pdf", bytes);
        // The upload finishes off the main thread, so the test idles until the success toast
        // appears instead of asserting at once.
        idleUntil("the upload", () -> "Documento enviado para análise.".equals(toast()));
        Map<String, Object> document = server.documents().get(0);
        assertArrayEquals(bytes, (byte[]) document.get("bytes"));
        // The stored name is not the picked one: the space has become an underscore, so the app
        // rewrites file names before sending.
        assertEquals("RG_frente.pdf", document.get("filename"));
        assertEquals("application/pdf", document.get("content_type"));
        // The test never chooses a document type, so identity is what the app sends for this pick.
        assertEquals("identity", document.get("document_type"));

        pick(controller, "vazio.pdf", new byte[0]);
        idleUntil("the refusal", () -> "O arquivo escolhido está vazio.".equals(toast()));
        // Still one document: the empty file produced the refusal toast and was not stored by the
        // server.
        assertEquals(1, server.documents().size());
    }
}
