/*
 * Shared helpers for the screen tests in this package. waitFor polls a condition while running the
 * main looper, so results posted from worker threads get delivered. spoken checks that the last
 * TextToSpeech was bound to the app's own engine and returns its last text, firing onInit by hand
 * for an instance that has not spoken yet. Dict opens the engine's user dictionary directly
 * through the app's engine class, so tests can seed, delete and list entries. Docs is a content
 * provider that answers document-provider queries and calls from a local folder, so document
 * picker flows can run.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

class TestSupport {
    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds. The condition is checked after each idle, so
        // work the workers posted has run first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** What the screen's last TextToSpeech, bound to the app's own engine, spoke. */
    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // mRequestedEngine is the platform TextToSpeech's private field holding the engine package
        // given to its constructor; it is read by reflection.
        assertEquals("jp.co.dorvavio.DTalkerTtsDemo", ReflectionHelpers.getField(tts, "mRequestedEngine"));
        // a new engine speaks once it is ready; a ready one speaks at once
        if (shadowOf(tts).getSpokenTextList().isEmpty()) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets anything that onInit posted to the main thread run before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tts).getLastSpokenText();
    }

    /** The user dictionary as the engine holds it, through the app's own engine class. */
    static class Dict {
        private final DTalkerTtsCntlAndroidTts engine;
        /**
         * Handle returned by setup. Every later call passes it, and close releases it.
         */
        private final int id;

        Dict(Context context) {
            _Parameter param = new _Parameter(context);
            engine = new DTalkerTtsCntlAndroidTts(context);
            // Set up from the same dictionary, user dictionary and parameter paths the app uses,
            // so entries written here are the ones the screens read.
            id = engine.ics_native_LngSetup(param.getDTalkerDictPath(), param.getUserDictPath(), param.getParamFileName());
        }

        Dict add(String word, String reading, int hins, int katu) {
            engine.ics_addUsrDict(id, word, reading, hins, katu);
            return this;
        }

        void delete(String word, String reading) {
            engine.ics_deleteUsrDict(id, word, reading);
        }

        /** Entries as "word/reading/part-of-speech/conjugation". */
        List<String> entries() {
            List<String> list = new ArrayList<>();
            // ics_getUsrDictContents selects entry i and returns false past the last entry. The
            // getters that follow read the selected entry, so they must come after that call.
            for (int i = 0; engine.ics_getUsrDictContents(id, i); i++) {
                list.add(engine.ics_getUsrDictContentsKanj(id) + "/" + engine.ics_getUsrDictContentsKana(id) + "/"
                        + engine.ics_getUsrDictContentsHins(id) + "/" + engine.ics_getUsrDictContentsKatu(id));
            }
            return list;
        }

        void close() {
            // Must be called once for each Dict; tests do it in tearDown or at their end.
            engine.ics_native_finalize(id);
        }
    }

    /**
     * The document picker's side: a folder answered in the documents provider protocol (queries, and
     * the create/delete calls of DocumentFile); a plain provider, as Robolectric's resolver queries in
     * the pre-O form that DocumentsProvider refuses. Streams are registered with the resolver, which
     * cannot close a ParcelFileDescriptor on Java 17.
     */
    public static class Docs extends ContentProvider {
        static final String AUTHORITY = "jp.co.dorvavio.test.documents";
        /**
         * Folder behind every document. It is static because Robolectric creates the provider
         * instance itself, not register.
         */
        static File root;

        static void register(File dir, String... served) {
            root = dir;
            dir.mkdirs();
            // Registers this class under AUTHORITY, so resolver queries and calls for that
            // authority reach it.
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            for (String name : served) {
                File f = new File(root, name);
                // Each served file gets both a plain document URI and a tree-based one, so the
                // code under test can open either form.
                for (Uri uri : new Uri[] {document(name), DocumentsContract.buildDocumentUriUsingTree(tree(), name)}) {
                    // Each request opens the file afresh. IOException is rethrown unchecked
                    // because a supplier cannot throw checked exceptions.
                    resolver.registerInputStreamSupplier(uri, () -> io(() -> new FileInputStream(f)));
                    resolver.registerOutputStreamSupplier(uri, () -> io(() -> new FileOutputStream(f)));
                }
            }
        }

        /**
         * An action that may throw IOException, run through io.
         */
        interface Io<T> {
            T run() throws IOException;
        }

        private static <T> T io(Io<T> action) {
            try {
                return action.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        static Uri tree() {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".");
        }

        static Uri document(String name) {
            return DocumentsContract.buildDocumentUri(AUTHORITY, name);
        }

        private static void row(MatrixCursor c, String id) {
            // Document id "." is the tree root itself; any other id is a file name directly under
            // root.
            File f = ".".equals(id) ? root : new File(root, id);
            // Directories report the directory MIME type, so they are treated as folders; every
            // other file reports text/plain.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection gets a one-column cursor holding the display name.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DISPLAY_NAME});
            List<String> path = uri.getPathSegments();
            // A URI whose last path segment is "children" lists the folder, in File.list order,
            // which is unspecified. Any other URI gives one row for its document id.
            if ("children".equals(path.get(path.size() - 1))) {
                for (String name : root.list()) row(c, name);
            } else {
                row(c, DocumentsContract.getDocumentId(uri));
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract's calls pass the target URI in the "uri" extra; creation also
            // passes the new display name.
            Uri uri = extras.getParcelable("uri");
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                // createNewFile leaves an existing file untouched. The URI returned is the
                // tree-based one for that name.
                io(() -> new File(root, name).createNewFile());
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name));
            } else if ("android:deleteDocument".equals(method)) {
                // The result of delete is ignored, and the returned bundle stays empty.
                new File(root, DocumentsContract.getDocumentId(uri)).delete();
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining ContentProvider operations answer null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
