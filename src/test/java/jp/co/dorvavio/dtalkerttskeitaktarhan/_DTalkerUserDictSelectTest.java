/*
 * Opens the user dictionary select screen under Robolectric and reads its rows back through the
 * list adapter as "name file checked" strings. The test clears one row's check box, closes the
 * screen, checks the enable file written to the app's dictionary folder, then reopens the screen
 * to see that row read back as off. Rows are built fresh from the adapter on each call, so they
 * show the adapter's current data.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class _DTalkerUserDictSelectTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set to null when a test closes the screen itself, so tearDown does not destroy it twice.
     */
    private ActivityController<_DTalkerUserDictSelect> controller;

    /** The settings screen's user dictionary select row. */
    private void start() {
        Intent intent = new Intent(context, _DTalkerUserDictSelect.class).setAction(Intent.ACTION_VIEW);
        controller = Robolectric.buildActivity(_DTalkerUserDictSelect.class, intent).setup();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private View row(int position) {
        ListView list = controller.get().findViewById(R.id.UserDictSelect_ListView01);
        // A null convertView makes the adapter build a new row view on each call, separate from
        // the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Rows as "name file checked". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = controller.get().findViewById(R.id.UserDictSelect_ListView01);
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(i);
            rows.add(((TextView) row.findViewById(R.id.userdictselect_toptext)).getText() + " "
                    + ((TextView) row.findViewById(R.id.userdictselect_bottomtext)).getText() + " "
                    + ((CheckBox) row.findViewById(R.id.userdictselect_checkBox1)).isChecked());
        }
        return rows;
    }

    @Test
    public void disabledDictionaryIsSavedAndAppliedToTheEngineOnTheNextOpen() throws Exception {
        // the settings screen, which starts this one, has saved its parameter file there
        new File(context.getFilesDir(), "DTalkerDict").mkdirs();
        start();
        assertEquals("ユーザー固有辞書", controller.get().getSupportActionBar().getTitle());
        assertEquals("[辞書1 usrdict1.txt true, 辞書3 usrdict3.txt true, 辞書4 usrdict4.txt true, 辞書5 usrdict5.txt true, "
                + "辞書6 usrdict6.txt true, 辞書7 usrdict7.txt true, 辞書8 usrdict8.txt true]", rows().toString());

        // Row 1 is dictionary 3, the second row; clicking its check box clears it.
        row(1).findViewById(R.id.userdictselect_checkBox1).performClick();
        // Closing the screen is what writes the enable file checked below.
        controller.pause().stop().destroy();
        controller = null;
        File enable = new File(context.getFilesDir(), "DTalkerDict/DTalkerAndroidTtsTarohana_demo.dat.enable");
        // Entries are keyed by dictionary number, not row position: each is "number:flag," with 0
        // for off, and the line ends in a newline.
        assertEquals("1:1,3:0,4:1,5:1,6:1,7:1,8:1,\n", new String(Files.readAllBytes(enable.toPath()), "UTF-8"));

        // the rows show the engine's state after the file was applied to it
        start();
        // Only the clicked row reads back as off; its neighbour keeps its check.
        assertEquals("辞書3 usrdict3.txt false", rows().get(1));
        assertEquals("辞書4 usrdict4.txt true", rows().get(2));
    }
}
