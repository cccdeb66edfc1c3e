/*
 * Exercises the voice organ screen through the OrganKeys helpers. Keys are pressed or touched, and
 * the audio or song files they produce are compared with the engine's rendering of the song text
 * each key should make. Settings saved before start select the keyboard mode (doremi by default, 1
 * humming, 2 lyrics) and the words. The settings screen's result and the seek bars are checked to
 * take effect and to survive a restart.
 */
package jp.co.dorvavio.dtalker_android.organ;

import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.fingers;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.pitch;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.press;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.savedSettings;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.scrollX;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.song;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.start;
import static jp.co.dorvavio.dtalker_android.organ.OrganKeys.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

@RunWith(RobolectricTestRunner.class)
public class DTalkerOrganTest {

    /**
     * Each test starts its own screen, and tearDown winds down whichever one is current.
     */
    private ActivityController<DTalkerOrgan> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private TextView text() {
        return controller.get().findViewById(R.id.DTalker_Organ_Main_TextView1);
    }

    @Test
    public void doremiKeysSingTheirNoteAndSyllable() throws Exception {
        controller = start();
        DTalkerOrgan organ = controller.get();
        assertEquals("ボイスオルガン ドレミ鍵盤", organ.getTitle().toString());

        // Key 4 is C in octave 4, sung with its doremi syllable at the default tempo 150.
        byte[] c4 = press(organ, 4);
        assertEquals("ど", text().getText().toString());
        assertArrayEquals(song(organ, "T150,O4,C2 ど"), c4);
        // voice 0 (male) sings C4 an octave low, at 130.8 Hz
        assertEquals(130.8, pitch(c4), 3);

        assertArrayEquals(song(organ, "T150,O4,D#2 れ"), press(organ, 19));
        assertEquals("れ", text().getText().toString());
    }

    @Test
    public void hummingKeysSingTheHummingWord() throws Exception {
        savedSettings(1, "ら");
        controller = start();
        DTalkerOrgan organ = controller.get();
        assertEquals("ボイスオルガン ハミング鍵盤", organ.getTitle().toString());
        // In humming mode each key sings the one saved word; key 6 is E.
        assertArrayEquals(song(organ, "T150,O4,E2 ら"), press(organ, 6));
        assertEquals("ら", text().getText().toString());
    }

    @Test
    public void lyricsKeysSingTheNextWordAndClearStartsAgain() throws Exception {
        // Lyrics mode splits the saved text on spaces into words, sung one per press.
        savedSettings(2, "きょう は ラらら");
        controller = start();
        DTalkerOrgan organ = controller.get();
        assertEquals("ボイスオルガン 歌詞鍵盤", organ.getTitle().toString());
        View clear = organ.findViewById(R.id.DTalker_Organ_Main_button_Clear);
        assertEquals(View.VISIBLE, clear.getVisibility());

        assertArrayEquals(song(organ, "T150,O4,C2 きょう"), press(organ, 4));
        assertEquals("きょう", text().getText().toString());
        // The first word of the list is shown red; the last one, further down, is blue.
        assertEquals(Color.RED, text().getCurrentTextColor());
        assertArrayEquals(song(organ, "T150,O4,C2 は"), press(organ, 4));
        // a word of mixed kana goes through the engine's reading: katakana
        assertArrayEquals(song(organ, "T150,O4,G2 ラララ"), press(organ, 8));
        assertEquals("ラらら", text().getText().toString());
        assertEquals(Color.BLUE, text().getCurrentTextColor());

        // The list wraps after its three words, so these presses sing きょう again and then は. Clear
        // resets to the first word, so the next press shows きょう.
        press(organ, 5);
        press(organ, 5);
        assertEquals("は", text().getText().toString());
        clear.performClick();
        press(organ, 5);
        assertEquals("きょう", text().getText().toString());
    }

    @Test
    public void twoKeysPressedBeforeTheFirstLoadCompletesBothSing() throws Exception {
        controller = start();
        DTalkerOrgan organ = controller.get();
        // Both touches happen before the sound pool reports any load, so each note must be played
        // when its own load completes.
        touch(organ, 4, 0);
        touch(organ, 6, 0);
        // Each sung key leaves its own DTOrgan file in the DTalkerDict folder, so the file count
        // is the number of notes rendered.
        File[] songs = new File(organ.getFilesDir(), "DTalkerDict").listFiles((d, n) -> n.startsWith("DTOrgan"));
        assertEquals(2, songs.length);
        SoundPool pool = ReflectionHelpers.getField(organ, "mSP");
        for (File song : songs)
            shadowOf(pool).notifyPathLoaded(song.getPath(), true);
        for (File song : songs)
            assertTrue(shadowOf(pool).wasPathPlayed(song.getPath()));
    }

    @Test
    public void liftingOneFingerOfAChordKeepsTheOtherKeyHeld() throws Exception {
        controller = start();
        DTalkerOrgan organ = controller.get();
        // Key 4 goes down, a second finger lands on key 6, lifts and lands again. Key 4 once and
        // key 6 twice give the three files.
        fingers(organ, MotionEvent.ACTION_DOWN, 4);
        fingers(organ, MotionEvent.ACTION_POINTER_DOWN, 4, 6);
        fingers(organ, MotionEvent.ACTION_POINTER_UP, 4, 6);
        // the second finger again: only its key sings, the held one is not sung twice
        fingers(organ, MotionEvent.ACTION_POINTER_DOWN, 4, 6);
        assertEquals(3, new File(organ.getFilesDir(), "DTalkerDict").listFiles((d, n) -> n.startsWith("DTOrgan")).length);
    }

    @Test
    public void emptyLyricsSingTheBareNote() throws Exception {
        savedSettings(2, "");
        controller = start();
        DTalkerOrgan organ = controller.get();
        // An empty word list gives a note with no syllable, and the next press gives the same.
        assertArrayEquals(song(organ, "T150,O4,C2 "), press(organ, 4));
        assertEquals("", text().getText().toString());
        assertArrayEquals(song(organ, "T150,O4,C2 "), press(organ, 4));
    }

    @Test
    public void effectBarSetsTheTempoAndVolumeBarTheVolume() throws Exception {
        controller = start();
        DTalkerOrgan organ = controller.get();
        ((SeekBar) organ.findViewById(R.id.DTalker_Organ_Main_seekBar_Effect)).setProgress(30);
        assertArrayEquals(song(organ, "T80,O4,C2 ど"), press(organ, 4));

        ((SeekBar) organ.findViewById(R.id.DTalker_Organ_Main_seekBar_Vol)).setProgress(3);
        AudioManager audio = (AudioManager) organ.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar sets the music stream volume directly.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fixedBoxHoldsTheKeyboardAndIsKeptForTheNextStart() throws Exception {
        controller = start();
        DTalkerOrgan organ = controller.get();
        CheckBox fixed = organ.findViewById(R.id.DTalker_Organ_Main_checkBox1);
        // The fixed box starts checked, and a drag of -15 on key 4 then leaves the keyboard where
        // it was.
        assertTrue(fixed.isChecked());
        int scroll = scrollX(organ);
        touch(organ, 4, -15);
        assertEquals(scroll, scrollX(organ));

        fixed.performClick();
        touch(organ, 4, -15);
        // Unchecked, the same drag raises scrollX by 15.
        assertEquals(scroll + 15, scrollX(organ));

        controller.pause().stop().destroy();
        controller = start();
        organ = controller.get();
        assertFalse(((CheckBox) organ.findViewById(R.id.DTalker_Organ_Main_checkBox1)).isChecked());
        scroll = scrollX(organ);
        touch(organ, 4, -15);
        assertEquals(scroll + 15, scrollX(organ));
    }

    @Test
    public void settingsChosenAreUsedAndKeptForTheNextStart() throws Exception {
        savedSettings(2, "ら ら");
        controller = start();
        DTalkerOrgan organ = controller.get();
        organ.findViewById(R.id.DTalker_Organ_Main_button_Settings).performClick();
        // The settings screen is started for a result and given the current mode, words and tone.
        Intent asked = shadowOf(organ).getNextStartedActivityForResult().intent;
        assertEquals(DTalkerOrgan_Settings.class.getName(), asked.getComponent().getClassName());
        assertEquals(2, asked.getIntExtra("DTalkerOrgan_Settings_Kenban", -1));
        assertEquals("ら ら", asked.getStringExtra("DTalkerOrgan_Settings_Kasi"));
        assertEquals(2, asked.getIntExtra("DTalkerOrgan_Settings_Tone", -1));

        Intent chosen = new Intent()
                .putExtra("DTalkerOrgan_Settings_Kenban", 1)
                .putExtra("DTalkerOrgan_Settings_Kasi", "る")
                .putExtra("DTalkerOrgan_Settings_Voice", 1)
                .putExtra("DTalkerOrgan_Settings_Tone", 4)
                .putExtra("DTalkerOrgan_Settings_Effect", true);
        // The chosen extras arrive as the settings screen's OK result, and settle lets the screen
        // apply them before the title is read.
        shadowOf(organ).receiveResult(asked, Activity.RESULT_OK, chosen);
        OrganKeys.settle(organ);
        assertEquals("ボイスオルガン ハミング鍵盤", organ.getTitle().toString());
        byte[] c4 = press(organ, 4);
        assertEquals("る", text().getText().toString());
        // voice 1 (female) sings C4 at 261.6 Hz
        assertEquals(261.6, pitch(c4), 6);
        ((SeekBar) organ.findViewById(R.id.DTalker_Organ_Main_seekBar_Effect)).setProgress(70);

        controller.pause().stop().destroy();
        controller = start();
        organ = controller.get();
        assertEquals("ボイスオルガン ハミング鍵盤", organ.getTitle().toString());
        // tone 4 of the list is the engine's tone 5
        assertEquals(5, ((DTalkerTtsCntl) ReflectionHelpers.getField(organ, "mTTS")).getTone());
        assertEquals(70, ((SeekBar) organ.findViewById(R.id.DTalker_Organ_Main_seekBar_Effect)).getProgress());
        byte[] again = press(organ, 4);
        // The effect flag and progress 70 kept from before give tempo 120.
        assertArrayEquals(song(organ, "T120,O4,C2 る"), again);
        assertEquals(261.6, pitch(again), 6);
        organ.findViewById(R.id.DTalker_Organ_Main_button_Settings).performClick();
        Intent next = shadowOf(organ).getNextStartedActivityForResult().intent;
        // The tone handed back to the settings screen is the list's 4 again, not the engine's 5.
        assertEquals(4, next.getIntExtra("DTalkerOrgan_Settings_Tone", -1));
        assertTrue(next.getBooleanExtra("DTalkerOrgan_Settings_Effect", false));
    }

    @Test
    public void upLeavesTheOrgan() {
        controller = start();
        // The action bar's home button finishes the screen.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertTrue(controller.get().isFinishing());
    }
}
