/*
 * Serves downloaded update packages read-only through content URIs whose authority is the package
 * name plus ".updatefiles" and whose path is a single file name. uriForFile builds such a URI only
 * when the file resolves back to itself by name. resolve checks incoming URIs and maps the name to
 * a file in an updates folder, looking first under the external downloads directory and then under
 * internal files. getType, openFile and query all go through resolve; insert, delete and update
 * always throw.
 */
package com.talnovo.pay;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateFileProvider extends ContentProvider {
    private static final String MIME_APK = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    static Uri uriForFile(Context context, File file) {
        if (context == null || file == null) throw new IllegalArgumentException("context/file required");
        // Resolves by name alone and requires the canonical result to equal the given file; if a
        // file with that name exists in the external updates folder, only that one passes, even
        // when the caller passed an internal copy.
        File trusted = resolveByName(context, file.getName());
        try {
            if (!trusted.getCanonicalFile().equals(file.getCanonicalFile())) {
                throw new SecurityException("File is outside update directory");
            }
        } catch (IOException e) {
            throw new SecurityException("Unable to validate update file", e);
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updatefiles")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public String getType(Uri uri) {
        // Called only for its checks, so a bad URI throws instead of reporting the package MIME
        // type.
        resolve(uri);
        return MIME_APK;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only "r" and "rt" are accepted; null and every write or append mode are refused.
        if (mode == null || !"r".equals(mode) && !"rt".equals(mode)) {
            throw new SecurityException("Read-only provider");
        }
        File file = resolve(uri);
        // resolve does not check existence, so a missing file or a directory is reported here.
        if (!file.isFile()) throw new FileNotFoundException(file.getAbsolutePath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolve(uri);
        // A null projection defaults to display name and size; any other requested column is
        // returned as null in the single row.
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            else row[i] = null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    private File resolve(Uri uri) {
        Context context = getContext();
        if (context == null) throw new SecurityException("Provider unavailable");
        String expected = context.getPackageName() + ".updatefiles";
        if (uri == null || !expected.equals(uri.getAuthority())) {
            throw new SecurityException("Invalid authority");
        }
        // Path segments come back decoded, so an encoded slash still reaches the name checks below
        // as "/" and is rejected; anything other than exactly one segment is refused first.
        if (uri.getPathSegments().size() != 1) throw new SecurityException("Invalid path");
        String name = uri.getLastPathSegment();
        if (name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new SecurityException("Invalid filename");
        }
        return resolveByName(context, name);
    }

    private static File resolveByName(Context context, String name) {
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (external != null) {
            File candidate = new File(new File(external, "updates"), name);
            // The external folder is used only when the file already exists there; otherwise the
            // internal folder is chosen, even if that file does not exist.
            if (candidate.exists()) return canonicalInside(candidate, new File(external, "updates"));
        }
        File root = new File(context.getFilesDir(), "updates");
        return canonicalInside(new File(root, name), root);
    }

    private static File canonicalInside(File file, File root) {
        try {
            // Canonical paths resolve symbolic links and "." or "..", so a name that resolves
            // outside the folder, or into a subfolder, fails this check.
            File r = root.getCanonicalFile();
            File f = file.getCanonicalFile();
            // Only a direct child of the root is accepted: its canonical parent must equal the
            // canonical root.
            if (!r.equals(f.getParentFile())) throw new SecurityException("Invalid update path");
            return f;
        } catch (IOException e) {
            throw new SecurityException("Unable to resolve update path", e);
        }
    }
}
