/*
 * Stands in for a documents provider in tests. A test registers real files with add and gets back
 * document uris, query answers each uri with one row of display name and last-modified time, and
 * openFile opens the registered file. Files live only in this instance's map, so a uri resolves
 * only through the provider instance that added it.
 */
package jp.co.dorvavio.dtalker_android.fileselect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** Answers the document picker's uri as a documents provider does: name, date and the file. */
public class TestDocumentProvider extends ContentProvider {
    public static final String AUTHORITY = "jp.co.dorvavio.test.documents";
    /**
     * Keyed by bare file name, which is also the document id; adding a second file with the same
     * name replaces the first.
     */
    private final Map<String, File> mFiles = new HashMap<>();

    public Uri add(File file) {
        mFiles.put(file.getName(), file);
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getName());
    }

    private File file(Uri uri) {
        // Null when the uri's document id was never added.
        return mFiles.get(DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        // Only these two columns are returned, whatever projection is passed.
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED});
        c.addRow(new Object[] {f.getName(), f.lastModified()});
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is not consulted; the file is always opened read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
