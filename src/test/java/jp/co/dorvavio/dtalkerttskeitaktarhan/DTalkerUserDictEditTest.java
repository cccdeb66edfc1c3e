/*
 * Robolectric tests of the user dictionary edit screen, each started from an intent that carries
 * the list's extras: word, reading, part index and position (-1 for a new entry). The tests type
 * into the word and reading fields, press Add, and check the activity's result code and result
 * extras against what the engine's user dictionary holds through TestSupport.Dict. A third test
 * answers the speech recognizer request with two results and checks that both fields are filled
 * from it.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static jp.co.dorvavio.dtalkerttskeitaktarhan.TestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DTalkerUserDictEditTest {
    /**
     * The engine's dictionary is opened before any activity starts; tearDown finalizes it only
     * after destroying the activity.
     */
    private final TestSupport.Dict dict = new TestSupport.Dict(RuntimeEnvironment.getApplication());
    private ActivityController<DTalkerUserDictEdit> controller;
    private DTalkerUserDictEdit edit;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        dict.close();
    }

    /** With the list's extras: a new entry (position -1) or the entry at the position. */
    private void start(String word, String reading, int part, int position) {
        // The extra keys must match the ones the list screen sends; user_dict_new carries the row
        // position, or -1 for a new entry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DTalkerUserDictEdit.class).putExtra("user_dict_str1", word)
                .putExtra("user_dict_str2", reading).putExtra("user_dict_str3", part).putExtra("user_dict_new", position);
        controller = Robolectric.buildActivity(DTalkerUserDictEdit.class, intent).setup();
        edit = controller.get();
    }

    private EditText field(int id) {
        return edit.findViewById(id);
    }

    /** Types into a field and moves on to the other one, as the user does. */
    private void type(int id, String text) {
        field(id).requestFocus();
        field(id).setText(text);
        // Focus then moves to the other field, as it does on a device, so any handling the screen
        // ties to leaving a field runs as it would for a user.
        field(id == R.id.EditTextTango ? R.id.EditTextYomi : R.id.EditTextTango).requestFocus();
    }

    private String result() {
        Intent data = shadowOf(edit).getResultIntent();
        // Joins the result code and the four result extras, with -9 marking an absent int extra;
        // for example, an added entry gives "1:東京/トウキョウ/1/-1".
        return shadowOf(edit).getResultCode() + ":" + data.getStringExtra("user_dict_rslt1") + "/" + data.getStringExtra("user_dict_rslt2")
                + "/" + data.getIntExtra("user_dict_rslt3", -9) + "/" + data.getIntExtra("user_dict_rslt4", -9);
    }

    @Test
    public void newEntryIsCheckedAndAddedAndAnEmptyWordRefused() {
        // Position -1 opens a new entry, so the word field is editable and Add starts disabled
        // while both fields are empty.
        start("", "", 0, -1);
        assertFalse(edit.findViewById(R.id.ButtonAdd).isEnabled());
        type(R.id.EditTextTango, "東京");
        type(R.id.EditTextYomi, "とうきょう");
        // the soft keyboard empties the word without a key event: Add is disabled, and the check
        // behind it refuses the empty word all the same
        field(R.id.EditTextTango).setText("");
        assertFalse(edit.findViewById(R.id.ButtonAdd).isEnabled());
        // performClick calls the click listener even on a disabled button, so this exercises the
        // check behind Add directly.
        edit.findViewById(R.id.ButtonAdd).performClick();
        assertEquals(edit.getString(R.string.userDict_Msg7), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(Collections.emptyList(), dict.entries());

        // a reading that is not kana is refused too
        type(R.id.EditTextTango, "東京");
        // Latin letters in the reading are refused, and the screen stays open.
        type(R.id.EditTextYomi, "tokyo");
        edit.findViewById(R.id.ButtonAdd).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(Collections.emptyList(), dict.entries());

        type(R.id.EditTextYomi, "とうきょう");
        // The radio button picks the part of speech; its index comes back as the third result
        // value.
        edit.findViewById(R.id.RadioButton02).performClick();
        edit.findViewById(R.id.ButtonAdd).performClick();
        assertTrue(edit.isFinishing());
        // RESULT_FIRST_USER marks an addition, and the hiragana reading comes back as katakana.
        // The stored 96/48 pair is what the engine records for this radio choice.
        assertEquals(Activity.RESULT_FIRST_USER + ":東京/トウキョウ/1/-1", result());
        assertEquals(Collections.singletonList("東京/トウキョウ/96/48"), dict.entries());
    }

    @Test
    public void existingEntryIsChangedWithItsAccent() {
        // Seeding the entry first makes this an edit of an existing word; position 3 comes back
        // unchanged in the result.
        dict.add("東京", "トウキョウ", 96, 49);
        start("東京", "トウキョウ", 0, 3);
        // For an existing entry the word and its microphone button are locked, so only the reading
        // can change.
        assertFalse(field(R.id.EditTextTango).isEnabled());
        assertFalse(edit.findViewById(R.id.ImageButtonKanjMic).isEnabled());
        type(R.id.EditTextYomi, "トーキョー");
        edit.findViewById(R.id.ImageButtonAccent).performClick();
        // The accent button speaks the reading as SSML phoneme markup. The ＾ mark it inserted
        // after the first character is also what gets saved.
        assertTrue(spoken().endsWith("xml:lang=\"ja\">\r\n<phoneme alphabet=\"ipa\" ph=\"ト＾ーキョー\"></phoneme></speak>\r\n"));
        edit.findViewById(R.id.RadioButton03).performClick();
        edit.findViewById(R.id.ButtonAdd).performClick();

        // RESULT_OK marks a change rather than an addition.
        assertEquals(Activity.RESULT_OK + ":東京/ト＾ーキョー/2/3", result());
        assertEquals(Collections.singletonList("東京/ト＾ーキョー/80/48"), dict.entries());
    }

    @Test
    public void spokenWordGivesTheWordAndItsReading() {
        start("", "", 0, -1);
        ShadowActivity screen = shadowOf(edit);
        // The menu item starts the speech recognizer for a result.
        screen.clickMenuItem(R.id.menu_recognition);
        Intent recognizer = screen.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // The first recognized string, さくら, fills the word, and its katakana form fills the
        // reading.
        screen.receiveResult(recognizer, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("さくら", "桜"))));

        assertEquals("さくら/サクラ", field(R.id.EditTextTango).getText() + "/" + field(R.id.EditTextYomi).getText());
        // Filling both fields from recognition also enables Add.
        assertTrue(edit.findViewById(R.id.ButtonAdd).isEnabled());
    }
}
