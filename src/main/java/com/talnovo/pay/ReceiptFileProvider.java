/*
 * Serves PDF receipts kept under the app's files/receipts directory to other apps as read-only
 * content URIs with authority "<package>.receipts". uriForFile builds such a URI from a File after
 * confirming the file lies directly in that directory. The provider callbacks map an incoming URI
 * back to a file in two steps: resolve checks the authority and filename, and resolveByName
 * canonicalizes the path. Writes through insert, update and delete are refused.
 */
package com.talnovo.pay;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ReceiptFileProvider extends ContentProvider {
    private static final String MIME_PDF = "application/pdf";

    static Uri uriForFile(Context context, File file) {
        if (context == null || file == null) throw new IllegalArgumentException("context/file required");
        File canonical = resolveByName(context, file.getName());
        try {
            if (!canonical.getCanonicalFile().equals(file.getCanonicalFile())) {
                throw new SecurityException("File is outside receipts directory");
            }
        } catch (IOException e) {
            throw new SecurityException("Unable to validate receipt file", e);
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".receipts")
                .appendPath(file.getName())
                .build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // resolve is called only to validate the URI. An invalid URI throws SecurityException
        // instead of returning a type.
        resolve(uri);
        return MIME_PDF;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only "r" and "rt" pass. Null, "w", "rw" and other modes are refused before the file is
        // touched.
        if (mode == null || (!"r".equals(mode) && !"rt".equals(mode))) {
            throw new SecurityException("Read-only provider");
        }
        File file = resolve(uri);
        if (!file.isFile()) throw new FileNotFoundException(file.getAbsolutePath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike openFile, query does not require the file to exist, and File.length() reports 0
        // for a missing file.
        File file = resolve(uri);
        // The default columns are display name and size. Any requested column it does not know
        // gets null, and the cursor always holds exactly one row.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            String column = columns[index];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                row[index] = file.length();
            } else {
                row[index] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * All three write operations throw UnsupportedOperationException, so other apps can only read
     * receipts.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }

    private File resolve(Uri uri) {
        Context context = getContext();
        if (context == null) throw new SecurityException("Provider unavailable");
        String expectedAuthority = context.getPackageName() + ".receipts";
        if (uri == null || !expectedAuthority.equals(uri.getAuthority())) {
            throw new SecurityException("Invalid authority");
        }
        if (uri.getPathSegments().size() != 1) throw new SecurityException("Invalid path");
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.isBlank() || !fileName.endsWith(".pdf") ||
                fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
            throw new SecurityException("Invalid receipt filename");
        }
        return resolveByName(context, fileName);
    }

    /**
     * Creates the receipts directory when it is missing. Canonicalizing resolves symbolic links
     * and relative parts, so the file is accepted only if its real parent is the receipts
     * directory itself.
     */
    private static File resolveByName(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "receipts");
        if (!dir.exists() && !dir.mkdirs()) throw new SecurityException("Unable to create receipts directory");
        try {
            File canonicalDir = dir.getCanonicalFile();
            File file = new File(dir, fileName).getCanonicalFile();
            if (!canonicalDir.equals(file.getParentFile())) {
                throw new SecurityException("Invalid receipt path");
            }
            return file;
        } catch (IOException e) {
            throw new SecurityException("Unable to resolve receipt path", e);
        }
    }
}
