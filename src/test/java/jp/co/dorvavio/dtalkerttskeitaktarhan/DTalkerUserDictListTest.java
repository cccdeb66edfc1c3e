/*
 * Robolectric tests of the user dictionary list screen, opened the way the main screen's
 * dictionary edit opens it. setUp seeds two entries through TestSupport.Dict and waits for the
 * list, which fills off the main thread, to show both rows. The helpers read rows as text plus
 * content description, drive the long-press menu, and play the edit screen by building it from the
 * intent the list started and handing its result back with receiveResult. The tests check that a
 * tapped word is spoken, that edits and additions reach both the engine and the list, and that
 * deletion works, including a deletion the engine cannot carry out.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static jp.co.dorvavio.dtalkerttskeitaktarhan.TestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTalkerUserDictListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<DTalkerUserDictList> controller;
    private TestSupport.Dict dict;

    @Before
    public void setUp() throws Exception {
        // Entries are added before the activity starts, so its first load sees them.
        dict = new TestSupport.Dict(context).add("東京", "トウキョウ", 96, 49).add("花子", "ハナコ", 96, 48);
        // the main screen's Dictionary edit
        Intent intent = new Intent(context, DTalkerUserDictList.class).setAction(Intent.ACTION_MAIN);
        controller = Robolectric.buildActivity(DTalkerUserDictList.class, intent).setup();
        // The list fills asynchronously; waitFor idles the main looper until both seeded rows
        // show, for up to ten seconds.
        TestSupport.waitFor(() -> list().getCount() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        dict.close();
    }

    private ListView list() {
        return controller.get().findViewById(R.id.UserDictList_ListView01);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // Each row view is built from the adapter directly, because Robolectric does not lay
            // out the ListView. The content description is what a screen reader announces: the
            // word followed by a description of each kanji.
            TextView row = (TextView) list().getAdapter().getView(i, null, list());
            rows.add(row.getText() + "|" + row.getContentDescription());
        }
        return rows;
    }

    /** Long press on a row, then an item of its menu (0 edit, 1 delete). */
    private void menu(int position, int item) {
        // Calls the long-click listener directly with a null view, passing the position as both
        // position and id.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        // clickOnItem picks from the dialog's item list, and idling the looper lets the chosen
        // action run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the edit screen with the list's intent (the word is locked for an entry), adds, returns its result. */
    private void edit(String word, String reading) {
        ShadowActivity screen = shadowOf(controller.get());
        // Uses the intent the list started for a result, so the edit screen gets exactly the
        // extras the list sent.
        Intent intent = screen.getNextStartedActivityForResult().intent;
        ActivityController<DTalkerUserDictEdit> edit = Robolectric.buildActivity(DTalkerUserDictEdit.class, intent).setup();
        EditText tango = edit.get().findViewById(R.id.EditTextTango), yomi = edit.get().findViewById(R.id.EditTextYomi);
        // For an existing entry the word field is disabled, so only the reading is typed.
        if (tango.isEnabled()) tango.setText(word);
        yomi.requestFocus();
        yomi.setText(reading);
        tango.requestFocus();
        edit.get().findViewById(R.id.ButtonAdd).performClick();
        // Hands the edit screen's result back to the list, which then updates the engine and the
        // rows.
        screen.receiveResult(intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        edit.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheEntriesAndSpeaksATappedOne() {
        assertEquals("ユーザー辞書", controller.get().getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("東京|東京。かんじの東、かんじの京", "花子|花子。かんじの花、かんじの子"), rows());
        // Tapping a row speaks its word through the app's engine.
        list().performItemClick(null, 1, 1);
        assertEquals("花子", spoken());
    }

    @Test
    public void entriesAreChangedAndAddedThroughTheEditScreen() {
        list().performItemClick(null, 0, 0);
        // Remembers the engine created for the first tap, to show that a tap after the change uses
        // a new one.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        menu(0, 0);
        // The word is locked for an existing entry, so the 東京 passed here is ignored and only the
        // reading changes.
        edit("東京", "トーキョー");
        shadowOf(controller.get()).clickMenuItem(R.id.userdictlist_menu_new);
        edit("大阪", "オオサカ");

        // The changed entry stays in its place and the addition comes last, in the engine's own
        // order.
        assertEquals(Arrays.asList("東京/トーキョー/96/49", "花子/ハナコ/96/48", "大阪/オオサカ/96/49"), dict.entries());
        assertEquals("大阪|大阪。かんじの大、かんじの阪", rows().get(2));
        // after a change the word is spoken by a new engine, which reads the changed dictionary
        list().performItemClick(null, 0, 0);
        assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("東京", spoken());
    }

    @Test
    public void deleteRemovesTheEntryFromTheEngineAndTheList() {
        // Menu item 1 is delete, which first asks for confirmation in a dialog naming the word.
        menu(0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("東京\n" + context.getString(R.string.userDict_Msg1), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The outcome of the deletion is spoken rather than shown.
        assertEquals(context.getString(R.string.userDict_Msg2), spoken());
        assertEquals(Arrays.asList("花子/ハナコ/96/48"), dict.entries());
        assertEquals(1, list().getCount());
        // a tapped word is then spoken by a new engine, which reads the changed dictionary
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        list().performItemClick(null, 0, 0);
        assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());

        // an entry the engine no longer holds is not deleted: the row stays and the failure is said
        dict.delete("花子", "ハナコ");
        menu(0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure message is spoken and the row count stays at 1.
        assertEquals(context.getString(R.string.userDict_Msg3), spoken());
        assertEquals(1, list().getCount());
    }
}
