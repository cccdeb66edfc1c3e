/*
 * Exercises the organ's settings screen under Robolectric, covering how it is opened, the choices
 * it shows and the results it returns. Each test saves the organ's preferences through OrganKeys
 * and starts the organ. It then clicks the organ's Settings button and builds the settings
 * activity by hand from the intent the organ asked to start. Tests drive the spinners, radio
 * buttons and check box, then press Back and read the result intent. The lyric and humming lists
 * are checked in the files under the app's DTalkerDict folder. tearDown destroys the organ
 * controller that openSettings stored.
 */
package jp.co.dorvavio.dtalker_android.organ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import jp.co.dorvavio.DTalkerTtsDemo.R;

@RunWith(RobolectricTestRunner.class)
public class DTalkerOrgan_SettingsTest {

    /**
     * Set by openSettings and torn down after each test; it stays null if a test fails before the
     * organ is started.
     */
    private ActivityController<DTalkerOrgan> organ;

    @After
    public void tearDown() {
        if (organ != null)
            organ.pause().stop().destroy();
    }

    /** Starts the settings screen as the organ's Settings button does. */
    private DTalkerOrgan_Settings openSettings(int mode, String kasi) {
        // The preferences are written before the organ starts, because the shown values must come
        // from them. For example, mode 2 appears as keyboard position 2 in the first test.
        OrganKeys.savedSettings(mode, kasi);
        organ = OrganKeys.start();
        organ.get().findViewById(R.id.DTalker_Organ_Main_button_Settings).performClick();
        // Robolectric only records the request to start an activity, so the settings activity is
        // built from the recorded intent rather than launched.
        Intent intent = shadowOf(organ.get()).getNextStartedActivityForResult().intent;
        DTalkerOrgan_Settings settings = Robolectric.buildActivity(DTalkerOrgan_Settings.class, intent).setup().get();
        // Runs tasks queued on the main looper, such as spinner selection callbacks, before the
        // test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Presses Back and hands the result to the organ, as Android does. */
    private Intent back(DTalkerOrgan_Settings settings) {
        // Back must finish the screen with RESULT_OK; every settings result in these tests is read
        // from this shadow.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        ShadowActivity shadow = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void settingsShowTheOrgansChoicesAndReturnTheNewOnes() throws Exception {
        DTalkerOrgan_Settings settings = openSettings(2, "あさ が きた よ おはよう");
        Spinner kenban = spinner(settings, R.id.DTalker_Organ_Settings_spinner_kenban);
        Spinner kasi = spinner(settings, R.id.DTalker_Organ_Settings_spinner_kasi);
        Spinner tone = spinner(settings, R.id.DTalker_Organ_Settings_spinner_tone);
        // With no earlier choice for them, tone sits at position 2, the first voice radio is
        // checked and the effect box is cleared.
        assertEquals(2, kenban.getSelectedItemPosition());
        assertEquals("あさ が きた よ おはよう", kasi.getSelectedItem().toString());
        assertEquals(2, tone.getSelectedItemPosition());
        assertTrue(((RadioButton) settings.findViewById(R.id.DTalker_Organ_Settings_radio0)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.DTalker_Organ_Settings_checkBox1)).isChecked());
        assertTrue(settings.findViewById(R.id.DTalker_Organ_Settings_button1).isEnabled());

        // Switching to keyboard 1 refills the lyric spinner from the humming list once the looper
        // runs. Its first entry is "ら", and position 2 is "ん", which the result carries.
        kenban.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ら", kasi.getSelectedItem().toString());
        kasi.setSelection(2);
        tone.setSelection(4);
        // radio1 comes back as voice 1, and clicking the check box turns the effect extra true.
        settings.findViewById(R.id.DTalker_Organ_Settings_radio1).performClick();
        settings.findViewById(R.id.DTalker_Organ_Settings_checkBox1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = back(settings);
        assertEquals(1, result.getIntExtra(DTalkerOrgan_Settings.KEY_DTORGAN_KENBAN, -1));
        assertEquals("ん", result.getStringExtra(DTalkerOrgan_Settings.KEY_DTORGAN_KASI));
        assertEquals(1, result.getIntExtra(DTalkerOrgan_Settings.KEY_DTORGAN_VOICE, -1));
        assertEquals(4, result.getIntExtra(DTalkerOrgan_Settings.KEY_DTORGAN_TONE, -1));
        assertTrue(result.getBooleanExtra(DTalkerOrgan_Settings.KEY_DTORGAN_EFFECT, false));
        File dict = new File(settings.getFilesDir(), "DTalkerDict");
        // The humming file begins "ら\nる\nん\n", one entry per line, which is why position 2 read
        // back as "ん".
        assertTrue(new String(Files.readAllBytes(new File(dict, "DTOrganHamming.dat").toPath())).startsWith("ら\nる\nん\n"));
        assertTrue(new String(Files.readAllBytes(new File(dict, "DTOrganKasi.dat").toPath())).contains("あさ が きた よ おはよう\n"));

        DTalkerOrgan o = organ.get();
        // The result is handed to the organ as Android would deliver it. The organ then retitles
        // itself, and after settle its key 4 shows the chosen lyric.
        shadowOf(o).receiveResult(settings.getIntent(), Activity.RESULT_OK, result);
        assertEquals("ボイスオルガン ハミング鍵盤", o.getTitle().toString());
        OrganKeys.settle(o);
        OrganKeys.press(o, 4);
        assertEquals("ん", ((TextView) o.findViewById(R.id.DTalker_Organ_Main_TextView1)).getText().toString());
    }

    @Test
    public void doremiKeyboardListsTheSolfegeAndLocksTheLyrics() {
        // Mode 0 with no saved lyric gives the solfege line as the only choice; the lyric spinner
        // and both lyric buttons are disabled.
        DTalkerOrgan_Settings settings = openSettings(0, "");
        Spinner kasi = spinner(settings, R.id.DTalker_Organ_Settings_spinner_kasi);
        assertEquals("ど れ み ふぁ そ ら し", kasi.getSelectedItem().toString());
        assertFalse(kasi.isEnabled());
        assertFalse(settings.findViewById(R.id.DTalker_Organ_Settings_button1).isEnabled());
        assertFalse(settings.findViewById(R.id.DTalker_Organ_Settings_button2).isEnabled());
    }

    @Test
    public void anEmptyLyricsFileGivesTheBuiltInLyrics() throws Exception {
        File dict = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DTalkerDict");
        dict.mkdirs();
        // An existing but empty lyrics file must still produce the full built-in array, with
        // nothing added and nothing missing.
        new File(dict, "DTOrganKasi.dat").createNewFile();
        DTalkerOrgan_Settings settings = openSettings(2, "");
        Spinner kasi = spinner(settings, R.id.DTalker_Organ_Settings_spinner_kasi);
        assertEquals(settings.getResources().getStringArray(R.array.dtorgan_settings_kasi_array).length, kasi.getCount());
        assertEquals("きょう は いい てんき みんな で うたおう", kasi.getSelectedItem().toString());
    }

    @Test
    public void lyricsTypedComeBackToTheSettingsAndAreKept() {
        DTalkerOrgan_Settings settings = openSettings(2, "");
        Spinner kasi = spinner(settings, R.id.DTalker_Organ_Settings_spinner_kasi);
        int count = kasi.getCount();

        settings.findViewById(R.id.DTalker_Organ_Settings_button1).performClick();
        Intent toInput = shadowOf(settings).getNextStartedActivityForResult().intent;
        // button1 asks the input screen for a new lyric, with the NEW extra set to 1, and the
        // input field starts empty.
        assertEquals(1, toInput.getIntExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW, -1));
        DTalkerOrgan_Settings_KasiInput input = Robolectric.buildActivity(DTalkerOrgan_Settings_KasiInput.class, toInput).setup().get();
        EditText text = input.findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_editText1);
        assertEquals("", text.getText().toString());
        text.setText("ほし　が  ひかる");
        input.findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_button1).performClick();
        assertEquals("ほし が ひかる", text.getText().toString());
        shadowOf(input).clickMenuItem(android.R.id.home);
        assertTrue(input.isFinishing());
        shadowOf(settings).receiveResult(toInput, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The typed lyric is appended, so the count grows by one, and it becomes the selection.
        assertEquals(count + 1, kasi.getCount());
        assertEquals("ほし が ひかる", kasi.getSelectedItem().toString());

        kasi.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        String first = kasi.getSelectedItem().toString();
        // button2 edits the selected lyric, and the input field opens holding its text. Back on
        // the input screen also returns the text, so entry 0 is replaced rather than a new one
        // being added.
        settings.findViewById(R.id.DTalker_Organ_Settings_button2).performClick();
        toInput = shadowOf(settings).getNextStartedActivityForResult().intent;
        input = Robolectric.buildActivity(DTalkerOrgan_Settings_KasiInput.class, toInput).setup().get();
        text = input.findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_editText1);
        assertEquals(first, text.getText().toString());
        text.setText("つき が でた");
        input.onBackPressed();
        shadowOf(settings).receiveResult(toInput, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("つき が でた", kasi.getAdapter().getItem(0).toString());

        Intent result = back(settings);
        assertEquals("つき が でた", result.getStringExtra(DTalkerOrgan_Settings.KEY_DTORGAN_KASI));
        // A fresh settings screen built from the same intent shows the lists kept from the files.
        // Entry 0 holds the edit, and the added lyric sits at position count, the end.
        DTalkerOrgan_Settings again = Robolectric.buildActivity(DTalkerOrgan_Settings.class, settings.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner kept = spinner(again, R.id.DTalker_Organ_Settings_spinner_kasi);
        assertEquals(count + 1, kept.getCount());
        assertEquals("つき が でた", kept.getAdapter().getItem(0).toString());
        assertEquals("ほし が ひかる", kept.getAdapter().getItem(count).toString());
    }
}
