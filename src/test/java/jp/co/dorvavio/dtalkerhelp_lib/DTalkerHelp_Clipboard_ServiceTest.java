/*
 * Starts the clipboard service under Robolectric and checks that each new primary clip produces a
 * toast of a fixed prefix plus the copied text. Two different clips in a row show that the
 * listener keeps working after the first change.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DTalkerHelp_Clipboard_ServiceTest {

    @Test
    public void startedService_showsEachCopiedText() {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, DTalkerHelp_Clipboard_Service.class);
        // resolveService returns null unless the service is declared in the manifest, so this
        // checks that it is registered as well as how it behaves.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        Robolectric.buildService(DTalkerHelp_Clipboard_Service.class, start).create().startCommand(0, 1);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", "コピーした文"));
        // The clip-change notification is posted to the main looper, and idling it runs the
        // service's listener before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("コピー : コピーした文", ShadowToast.getTextOfLatestToast());
        cm.setPrimaryClip(ClipData.newPlainText("t", "copied"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("コピー : copied", ShadowToast.getTextOfLatestToast());
    }
}
