/*
 * Checks the two FileProviders declared in the manifest against the folder each one serves. Each
 * test writes a file, builds its URI through the provider class's uriForFile, compares the exact
 * URI string, and then reads it back the way a client would. A separate helper sends bad URIs
 * through a ContentProviderClient bound to one authority, so the provider itself must reject
 * subfolders, encoded parent paths, wrong extensions and the other provider's URIs. A file outside
 * the served folder cannot even get a URI.
 */
package com.talnovo.pay;

import static com.talnovo.pay.AppTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the manifest's two file providers serve their own folder, read-only. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * mkdirs creates any missing folders and simply returns false when they already exist, which
     * is ignored here.
     */
    private static File write(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Served as the receiving app reads it: name, size, type and bytes; writing is refused. */
    private static void assertServedReadOnly(Uri uri, File file, String type) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        // resolveContentProvider reads the manifest entry for the authority, so these two flags
        // test the declaration rather than the provider code.
        ProviderInfo info = app().getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        assertFalse(info.exported);
        assertTrue(info.grantUriPermissions);
        assertEquals(type, resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The name and size come from the provider's OpenableColumns row and must match the
            // file on disk exactly.
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        // Both writable modes must throw, even though read access to the same URI succeeded just
        // above.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "w"));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "rw"));
    }

    /** Paths outside the folder, wrong names and other authorities reach the provider and are refused. */
    private static void assertRefused(String authority, String... uris) throws Exception {
        // The client is bound to the authority argument, so even a URI that names the other
        // authority is sent to this provider and must be refused there.
        try (ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(authority)) {
            // The URI is used as the assertion message, so a failure shows which case was
            // accepted.
            for (String uri : uris) assertThrows(uri, SecurityException.class, () -> client.query(Uri.parse(uri), null, null, null, null));
        }
    }

    @Test public void receiptProvider() throws Exception {
        File receipt = write(new File(app().getFilesDir(), "receipts"), "comprovante-9.pdf", "%PDF-1.4 comprovante");
        Uri uri = ReceiptFileProvider.uriForFile(app(), receipt);
        assertEquals("content://com.talnovo.pay.receipts/comprovante-9.pdf", uri.toString());
        assertServedReadOnly(uri, receipt, "application/pdf");
        // The file really exists in a subfolder, so its refusal comes from the path shape, not
        // from a missing file.
        write(new File(app().getFilesDir(), "receipts/antigos"), "comprovante-1.pdf", "%PDF-1.4");
        assertRefused("com.talnovo.pay.receipts", "content://com.talnovo.pay.receipts/antigos/comprovante-1.pdf",
                "content://com.talnovo.pay.receipts/..%2Fshared_prefs%2Fx.pdf", "content://com.talnovo.pay.receipts/notas.txt",
                "content://com.talnovo.pay.updatefiles/comprovante-9.pdf");
        File elsewhere = write(app().getCacheDir(), "comprovante-9.pdf", "%PDF-1.4");
        // Outside the served folder, uriForFile throws instead of building a URI.
        assertThrows(SecurityException.class, () -> ReceiptFileProvider.uriForFile(app(), elsewhere));
    }

    @Test public void updateFileProvider() throws Exception {
        File folder = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
        // The file is written to the updates folder under the app's external Downloads directory,
        // the folder this provider serves.
        File apk = write(folder, "Nimbus-Wallet-v1.3.0-release.apk", "PK apk");
        Uri uri = UpdateFileProvider.uriForFile(app(), apk);
        assertEquals("content://com.talnovo.pay.updatefiles/Nimbus-Wallet-v1.3.0-release.apk", uri.toString());
        // APK files are served with the package-archive MIME type.
        assertServedReadOnly(uri, apk, "application/vnd.android.package-archive");
        assertRefused("com.talnovo.pay.updatefiles", "content://com.talnovo.pay.updatefiles/old/x.apk",
                "content://com.talnovo.pay.updatefiles/..%2Fx.apk", "content://com.talnovo.pay.receipts/Nimbus-Wallet-v1.3.0-release.apk");
        File elsewhere = write(app().getCacheDir(), "Nimbus-Wallet-v1.3.0-release.apk", "PK");
        assertThrows(SecurityException.class, () -> UpdateFileProvider.uriForFile(app(), elsewhere));
    }
}
