/*
 * Drives UpdateDTalkerDict.checkUpdtAndCopy end to end against a real HTTP server that runs as a
 * separate Java process over a temporary folder. serve starts that process, reads the port from
 * its first output line and sets the dtalker.dict.url system property; tearDown clears the
 * property and destroys the process. The single test writes the server's index, a plain dictionary
 * file and a zipped voice file, and seeds the local status file with older dates. It then walks
 * the return codes through update found (1), no update (0) and communication error (-1).
 */
package jp.co.dorvavio.dtalkerttsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dorvavio.dtalkerttskeitaktarhan._Parameter;

/**
 * The dictionary update as the main screen and the engine settings call it, against the stand-in
 * update server (stubs/dictserver/DictServer.java) started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDTalkerDictTest {

    /**
     * Server index: a leading line that starts with ';', then name,date,note rows. After a
     * successful copy the local status file must equal this text byte for byte.
     */
    private static final String INDEX = ";name,date,note\nvc1.dicx,2024/06/15,lang\nHigh16.vsd,2024/06/15,voice\n";

    /**
     * TemporaryFolder is created before and deleted after each test; it is the directory the
     * server process serves.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can stop the process even when an assertion fails midway.
     */
    private Process server;

    @After
    public void tearDown() {
        // System properties are global to the JVM, so leaving this one set would point later tests
        // at a closed port.
        System.clearProperty("dtalker.dict.url");
        if (server != null) server.destroy();
    }

    /** Starts the stand-in server on the folder and points the app at it. */
    public static Process serve(File folder) throws Exception {
        // Runs the server as a single-file source program with the same JDK as the tests. The
        // trailing "0" lets it pick a free port, which is why the port has to be read back.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/dictserver/DictServer.java", folder.getPath(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line; null means the process ended before
        // printing anything.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("stand-in server did not start", port);
        System.setProperty("dtalker.dict.url", "http://127.0.0.1:" + port + "/");
        return server;
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void updateFromServerThenNoneThenStoppedServerIsError() throws Exception {
        Files.write(new File(served.getRoot(), "dtalkerdictx.txt").toPath(), INDEX.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served.getRoot(), "vc1.dicx").toPath(), "lang 2".getBytes(StandardCharsets.UTF_8));
        // High16.vsd is served only as High16.vsd.zip, so the update has to fetch the archive and
        // unpack it. The asserts below check the unpacked content and that no zip is left in the
        // dictionary folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "High16.vsd.zip")))) {
            zip.putNextEntry(new ZipEntry("High16.vsd"));
            zip.write("voice 2".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        server = serve(served.getRoot());

        Application app = RuntimeEnvironment.getApplication();
        String dictPath = new _Parameter(app).getDTalkerDictPath();
        new File(dictPath).mkdirs();
        File status = new File(dictPath, "DTalkerDictxStatus.dat");
        // Both local dates are older than the index dates, so both files count as updates.
        Files.write(status.toPath(), "vc1.dicx,2024/01/10,lang\nHigh16.vsd,2024/06/14,voice\n".getBytes(StandardCharsets.UTF_8));
        UpdateDTalkerDict update = new UpdateDTalkerDict(app);

        // "update found, download?", then "updated"
        assertEquals(1, update.checkUpdtAndCopy(dictPath, false));
        // The call with false only reports that an update exists; the call with true downloads and
        // copies, and still returns 1.
        assertEquals(1, update.checkUpdtAndCopy(dictPath, true));
        assertEquals("lang 2", read(new File(dictPath, "vc1.dicx")));
        assertEquals("voice 2", read(new File(dictPath, "High16.vsd")));
        assertFalse(new File(dictPath, "High16.vsd.zip").exists());
        assertEquals(INDEX, read(status));
        // Calendar.clear drops the time of day and milliseconds, so the expected value is local
        // midnight of the index date. The copied files take their modification time from the index
        // date, not from when they were written.
        Calendar serverDate = Calendar.getInstance();
        serverDate.clear();
        serverDate.set(2024, Calendar.JUNE, 15);
        assertEquals(serverDate.getTimeInMillis(), new File(dictPath, "vc1.dicx").lastModified());
        assertEquals(serverDate.getTimeInMillis(), new File(dictPath, "High16.vsd").lastModified());
        // The last broadcast the application sent must be the dictionary-update action, so that
        // listeners reload.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("jp.co.dorvavio.dtalker.dict.update", sent.get(sent.size() - 1).getAction());

        // "no update", also when asked to copy
        assertEquals(0, update.checkUpdtAndCopy(dictPath, false));
        // Now that the status equals the index, copy=true also returns 0 and fetches nothing.
        assertEquals(0, update.checkUpdtAndCopy(dictPath, true));

        // a newer dictionary that the server cannot give leaves the one here in place
        Files.write(new File(served.getRoot(), "dtalkerdictx.txt").toPath(), (INDEX + "usr.dicx,2024/06/15,user\n").getBytes(StandardCharsets.UTF_8));
        // usr.dicx is newer in the index than in the status, but the served folder has no such
        // file.
        Files.write(status.toPath(), (INDEX + "usr.dicx,2024/01/10,user\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dictPath, "usr.dicx").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, update.checkUpdtAndCopy(dictPath, true));
        assertEquals("mine", read(new File(dictPath, "usr.dicx")));

        // communication error
        server.destroy();
        // waitFor makes sure the port is closed before the next call, so the check fails to
        // connect and returns -1 rather than racing the shutdown.
        server.waitFor();
        assertEquals(-1, update.checkUpdtAndCopy(dictPath, false));
    }
}
