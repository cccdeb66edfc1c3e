/*
 * Drives the birthday song screen and its lyric editor under Robolectric and checks what is
 * actually played. A listener on the shadow audio tracks collects the PCM bytes written while the
 * engine's real speak thread sings. The helpers pump the main looper until the screen reports the
 * song finished. Expected audio comes from running the same engine on the expected song text and
 * stripping the WAV header, so any change to lyrics, name or voice shows up as a byte difference.
 * Lyric lines are read back by reflection from the views in five frames.
 */
package jp.co.dorvavio.dtalker_android.happybirthday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

/**
 * The birthday song screen and its lyric editor, started as the main screen and the song screen
 * start them; what is sung is compared with the engine's rendering of the song text expected.
 */
@RunWith(RobolectricTestRunner.class)
public class DTalkerHappyBirthdayTest {
    /**
     * Phrases of song text in the engine's notation, one per lyric line around the name. Tests
     * prefix the tempo and splice the name notes between L2 and L3 to rebuild the whole song.
     */
    private static final String L0 = "O4,D4 ハッピ,E4 バース,D4 デー,G4 トゥ,F+2 ユ,";
    private static final String L1 = "R24,O4,D4 ハッピ,E4 バース,D4 デー,A4 トゥ,G2 ユ,";
    private static final String L2 = "R16,O4,D4 ハッピ,O5,D4 バース,O4,B4 デー,O4,G4 ディア,";
    private static final String L3 = "R16,O5,C4 ハッピ,O4,B4 バース,G4 デー,A4 トゥ,G2. ユ,";
    /**
     * Frames holding the shown lyric lines, indexed by lyric's line argument. 0 and 1 are the
     * first two lines, 2 is the line before the name, 3 is the name and 4 is the closing line.
     */
    private static final int[] LINES = {R.id.Happy_KasiFrame_1, R.id.Happy_KasiFrame_2,
            R.id.Happy_KasiFrame_31, R.id.Happy_KasiFrame_32, R.id.Happy_KasiFrame_4};

    /**
     * Every audio byte written during a test. It is locked on itself because writes arrive on the
     * engine's thread while assertions read on the test thread.
     */
    private final ByteArrayOutputStream sung = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        synchronized (sung) {
            sung.write(data, 0, data.length);
        }
    };
    private ActivityController<DTalkerHappyBirthday> song;
    private ActivityController<DTalkerHappyKaeuta> kaeuta;

    @Before
    public void setUp() {
        // Registered before any activity starts, so the first written chunk is not missed.
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        if (kaeuta != null) {
            // its onDestroy closes the engine but leaves the speak thread running
            if (!kaeuta.get().isDestroyed()) kaeuta.pause().stop().destroy();
            // Release is called on the activity's own engine instance, read from its private
            // field, after the activity is destroyed.
            Field tts = DTalkerHappyKaeuta.class.getDeclaredField("mTTS");
            tts.setAccessible(true);
            ((DTalkerTtsCntl) tts.get(kaeuta.get())).release();
        }
        if (song != null) song.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(recorder);
    }

    @Test
    public void playSingsTheNameLineByLineInTheChosenVoice() throws Exception {
        DTalkerHappyBirthday a = startSong();
        // The second radio button selects voice 1, which is why the expected audio below is
        // rendered with voice 1.
        a.findViewById(R.id.Happy_RadioButton02).performClick();
        enterName(a, "じろう");
        ImageView image = a.findViewById(R.id.Happy_ImageView01);

        a.findViewById(R.id.Happy_ButtonPlay).performClick();
        // While playing, the picture's background is a running frame animation; after the end it
        // is no longer an animation.
        assertTrue(((AnimationDrawable) image.getBackground()).isRunning());
        int[] sungWhenShown = playToEnd(a);

        // each line is shown as its bookmark arrives, after the lines before it were sung
        assertTrue(Arrays.toString(sungWhenShown), sungWhenShown[0] == 0 && sungWhenShown[0] < sungWhenShown[1]
                && sungWhenShown[1] < sungWhenShown[2] && sungWhenShown[2] < sungWhenShown[4]);
        assertEquals("ハッピ バース デー ディア ", lyric(a, 2));
        assertEquals("じろう", lyric(a, 3));
        // The name is sung in katakana, split over the two name notes: じろう becomes ジロ and ウ, then
        // R8 follows. The lyric frame keeps the hiragana as typed.
        assertArrayEquals(pcm(rendered(1, "T110," + L0 + L1 + L2 + "O4,F+4 ジロ,E4 ウ,R8," + L3)), sung());
        assertFalse(image.getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void anEmptyNameIsSungWithoutSyllables() throws Exception {
        DTalkerHappyBirthday a = startSong();
        enterName(a, "");
        a.findViewById(R.id.Happy_ButtonPlay).performClick();
        playToEnd(a);

        assertEquals("", lyric(a, 3));
        // With no name, the two name notes keep their pitches and carry empty syllables. Voice 0
        // is used because no radio button was clicked.
        assertArrayEquals(pcm(rendered(0, "T110," + L0 + L1 + L2 + "O4,F+4 ,E4 ,R8," + L3)), sung());
    }

    @Test
    public void stopEndsTheSong() throws Exception {
        DTalkerHappyBirthday a = startSong();
        Button play = a.findViewById(R.id.Happy_ButtonPlay);
        RadioButton male = a.findViewById(R.id.Happy_RadioButton01);
        CountDownLatch singing = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // Blocks each write callback until resume is counted down, so Stop is pressed while the
        // song is held inside its first written chunk.
        ShadowAudioTrack.OnAudioDataWrittenListener hold = (track, data, format) -> {
            singing.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        };
        ShadowAudioTrack.addAudioDataListener(hold);
        try {
            play.performClick();
            waitFor(() -> singing.getCount() == 0);
            // Lets the main looper deliver what the start of playback posted before Stop is
            // clicked.
            settle(100);
            play.performClick();
            // A second click on the same button stops the song, and its label is Play again at
            // once, before the blocked write is released.
            assertEquals("Play", play.getText().toString());
            resume.countDown();
            // The voice buttons are enabled again only once the song has wound down, which marks
            // the end here as it does in playToEnd.
            waitFor(male::isEnabled);
        } finally {
            // Counted down again so that a failed assertion above cannot leave the speak thread
            // waiting the full ten seconds.
            resume.countDown();
            ShadowAudioTrack.removeAudioDataListener(hold);
        }
        // Half a second of looper time, so any late line or audio has a chance to appear before
        // the checks.
        settle(500);

        assertEquals("", lyric(a, 2));
        assertEquals("", lyric(a, 4));
        // Stopping inside the first chunk means no more than the first phrase's samples can have
        // been written.
        assertTrue(sung().length <= pcm(rendered(0, "T110," + L0)).length);
        assertFalse(((ImageView) a.findViewById(R.id.Happy_ImageView01)).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void shareMakesTheSongWavAndSendsItsContentUri() throws Exception {
        DTalkerHappyBirthday a = startSong();
        enterName(a, "花子");

        shadowOf(a).clickMenuItem(R.id.menu_happy_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The WAV is shared through the app's own file provider under the dtalker_dict path.
        assertEquals("content://jp.co.dorvavio.DTalkerTtsDemo.provider/dtalker_dict/HappyBirthday.wav", uri.toString());
        assertEquals("audio/x-wav", a.getContentResolver().getType(uri));
        assertEquals(a.getContentResolver().getType(uri), send.getType());
        // The receiver can read the uri only because of this grant flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The line before the name and the name itself, each ending in a newline.
        assertEquals("ハッピ バース デー ディア \n花子\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue("the voice can still be chosen", a.findViewById(R.id.Happy_RadioButton01).isEnabled());
        File file = new File(a.getFilesDir(), "DTalkerDict/HappyBirthday.wav");
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("HappyBirthday.wav", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size column must match the file just written in filesDir/DTalkerDict.
            assertEquals(file.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // a kanji name is sung as it is, split over its two notes
        assertArrayEquals(rendered(0, "T110," + L0 + L1 + L2 + "O4,F+4 花,E4 子,R8," + L3), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void kaeutaSingsTheFocusedLineAndTheRewrittenLyricsAreKept() throws Exception {
        DTalkerHappyBirthday a = startSong();
        a.findViewById(R.id.Happy_RadioButton02).performClick();
        DTalkerHappyKaeuta k = startKaeuta(a);
        // The editor receives the chosen voice through this intent extra: 1 for the second radio
        // button.
        assertEquals(1, k.getIntent().getIntExtra("dtalker_happybirthday_voice", -1));
        EditText word = k.findViewById(7);
        word.requestFocus();
        // Focusing a word gives its box one border drawable and Happy_LinearLayout10 the other.
        assertEquals(R.drawable.happybirthday_border3,
                shadowOf(((View) word.getParent()).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.happybirthday_border2,
                shadowOf(k.findViewById(R.id.Happy_LinearLayout10).getBackground()).getCreatedFromResId());
        word.setText("ケーキ");
        ((EditText) k.findViewById(4)).setText("");

        k.findViewById(R.id.Happy_Button02).performClick();
        byte[] line = pcm(rendered(1, L1.replace("D4 デー", "D4 ケーキ")));
        waitFor(() -> sung().length >= line.length);
        assertArrayEquals(line, sung());

        // Up asks before leaving with the change
        shadowOf(k).clickMenuItem(android.R.id.home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(k.getString(R.string.happy_change_yes_no), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(k.isFinishing());
        returnFromKaeuta(a, k);
        assertEquals("ハッピ バース デー トゥ ", lyric(a, 0));
        assertEquals("ハッピ バース ケーキ トゥ ユ", lyric(a, 1));

        // kept: the song screen comes back with the lyrics and the voice, and sings them
        song.pause().stop().destroy();
        a = startSong();
        assertEquals("ハッピ バース デー トゥ ", lyric(a, 0));
        assertEquals("ハッピ バース ケーキ トゥ ユ", lyric(a, 1));
        assertTrue(((RadioButton) a.findViewById(R.id.Happy_RadioButton02)).isChecked());
        // Earlier editor playback is discarded, so only the new song is compared.
        synchronized (sung) {
            sung.reset();
        }
        a.findViewById(R.id.Happy_ButtonPlay).performClick();
        playToEnd(a);
        // With no name entered, the default タロウ is sung as タロ and ウ, in the kept voice 1.
        assertArrayEquals(pcm(rendered(1, "T110," + L0.replace("F+2 ユ", "F+2 ") + L1.replace("D4 デー", "D4 ケーキ") + L2
                + "O4,F+4 タロ,E4 ウ,R8," + L3)), sung());
    }

    @Test
    public void kaeutaAsksOnlyWhenSomethingChanged() throws Exception {
        DTalkerHappyBirthday a = startSong();
        DTalkerHappyKaeuta k = startKaeuta(a);
        EditText first = k.findViewById(0);
        first.setText("ケーキ");
        k.findViewById(R.id.Happy_Button00).performClick();
        assertEquals("ハッピ", first.getText().toString());
        back(k);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(k.isFinishing());
        kaeuta.pause().stop().destroy();
        kaeuta = null;

        k = startKaeuta(a);
        ((EditText) k.findViewById(14)).setText("");
        back(k);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer leaves without saving: the result is RESULT_CANCELED and the song
        // screen keeps its name line.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(k.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(k).getResultCode());
        returnFromKaeuta(a, k);
        assertEquals("タロウ", lyric(a, 3));
    }

    private DTalkerHappyBirthday startSong() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DTalkerHappyBirthday.class);
        intent.setAction(Intent.ACTION_MAIN);
        // setup runs create, start, postCreate, resume and makes the activity visible. The lyric
        // frames are filled only afterwards, hence the wait.
        song = Robolectric.buildActivity(DTalkerHappyBirthday.class, intent).setup();
        DTalkerHappyBirthday a = song.get();
        waitFor(() -> !lyric(a, 0).isEmpty());
        return a;
    }

    private DTalkerHappyKaeuta startKaeuta(DTalkerHappyBirthday a) {
        shadowOf(a).clickMenuItem(R.id.menu_happy_lyrics);
        // Built from the intent the song screen actually started, so the editor sees the same
        // extras.
        kaeuta = Robolectric.buildActivity(DTalkerHappyKaeuta.class, shadowOf(a).getNextStartedActivity()).setup();
        return kaeuta.get();
    }

    private void returnFromKaeuta(DTalkerHappyBirthday a, DTalkerHappyKaeuta k) throws Exception {
        // Hands the editor's result code and data to the song screen as the answer to the editor's
        // own intent, then runs what that posts.
        shadowOf(a).receiveResult(k.getIntent(), shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
        idle(0);
    }

    private static void enterName(DTalkerHappyBirthday a, String name) {
        EditText edit = a.findViewById(R.id.Happy_EditText01);
        edit.setText(name);
        // The name is committed with the done action, as from the soft keyboard.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void back(Activity k) {
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** Runs the song to its end; returns how much had been sung when each line was shown. */
    private int[] playToEnd(DTalkerHappyBirthday a) throws Exception {
        int[] sungWhenShown = new int[LINES.length];
        // -1 marks a line not yet seen; each line is stamped once, on the first poll where it
        // shows text.
        Arrays.fill(sungWhenShown, -1);
        RadioButton male = a.findViewById(R.id.Happy_RadioButton01);
        waitFor(() -> {
            for (int i = 0; i < LINES.length; i++) {
                // Stamped with the byte count sung so far, so later lines must show larger counts.
                if (sungWhenShown[i] < 0 && !lyric(a, i).isEmpty()) sungWhenShown[i] = sung().length;
            }
            // Playing disables the voice buttons; their return to enabled is taken as the song's
            // end.
            return male.isEnabled();
        });
        assertEquals("Play", ((Button) a.findViewById(R.id.Happy_ButtonPlay)).getText().toString());
        return sungWhenShown;
    }

    private static String lyric(Activity a, int line) {
        // The first child of each frame is a lyric view with a getKasi method, reached by
        // reflection.
        View view = ((FrameLayout) a.findViewById(LINES[line])).getChildAt(0);
        try {
            java.lang.reflect.Method getKasi = view.getClass().getMethod("getKasi");
            getKasi.setAccessible(true);
            return (String) getKasi.invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private byte[] sung() {
        synchronized (sung) {
            return sung.toByteArray();
        }
    }

    /** The WAV file the engine makes of a song text in a voice. */
    private static byte[] rendered(int voice, String text) throws Exception {
        DTalkerTtsCntl engine = new DTalkerTtsCntl(RuntimeEnvironment.getApplication());
        engine.openDTalker(voice);
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "expected.wav");
        // Every call renders into the same cache file and reads it back at once.
        engine.makePcmFile_Song(text, wav.getPath(), 0, 0);
        engine.closeDTalker();
        return Files.readAllBytes(wav.toPath());
    }

    private static byte[] pcm(byte[] wav) {
        // A canonical WAV header is 44 bytes; what follows is the sample data an audio track
        // receives.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    private static void idle(long sleepMillis) {
        // Runs every task queued on the main looper, then sleeps so the real speak thread can
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void settle(long millis) {
        // Wall-clock pacing: idles in 10 ms steps until the time is used up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) idle(10);
    }

    /** The engine's speak thread is a real thread: run the main looper until done, at most 20 s. */
    private static void waitFor(BooleanSupplier done) {
        // Checks the condition right after each idle, and fails with "timed out" only once 20 s
        // have passed without it holding.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle(0);
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }
}
