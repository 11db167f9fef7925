/*
 * Read-only content provider that serves the share copies written by Insurance.shareCopy from the
 * cache directory "mutuelle-partage". URIs must use the package name plus ".documents" as
 * authority and a single path segment. resolve checks that segment against the UUID-plus-extension
 * names shareCopy generates before touching the file system. Only reading and metadata queries are
 * supported, and insert, update and delete throw.
 */
package fr.lantelio.sereva;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class DocumentProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * The strict pattern allows only lowercase hex UUIDs, as UUID.toString produces, followed by
     * .pdf or .jpg. No "..", separator or extra segment can get through, so lookups stay inside
     * the share directory.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        if (!(getContext().getPackageName() + ".documents").equals(uri.getAuthority()) || uri.getPathSegments().size() != 1)
            throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(pdf|jpg)"))
            throw new FileNotFoundException();
        File file = new File(new File(getContext().getCacheDir(), "mutuelle-partage"), name);
        // Also fails once shareCopy's day-old cleanup has deleted the copy, so expired URIs stop
        // resolving.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    /**
     * Does not validate the URI and decides by suffix only: anything not ending in .jpg is
     * reported as a PDF.
     */
    @Override public String getType(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".jpg")
                ? "image/jpeg" : "application/pdf";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain "r" is accepted; modes such as "w" or "rw" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Lecture seule");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = resolve(uri);
            // A null projection means the caller wants the default columns, so name and size are
            // returned.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
                    row[i] = "Document_Sereva" + (file.getName().endsWith(".jpg") ? ".jpg" : ".pdf");
                if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
