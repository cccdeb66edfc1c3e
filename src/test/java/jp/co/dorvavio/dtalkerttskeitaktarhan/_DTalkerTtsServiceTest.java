/*
 * Drives the TTS service through a Robolectric service controller, hands it SynthesisRequests
 * directly and records what it reports through a fake SynthesisCallback. Each speak call clears
 * the event log and byte count, so tests compare the byte totals of separate calls: fewer bytes
 * for a faster rate, more when a dictionary reading replaces the written word. Tests that change
 * saved parameters, dictionaries or enable flags call restart so a freshly created service sees
 * them; the broadcast test instead checks that the running service reloads. Other tests reach the
 * service through the dictionary edit, list and select screens, the language check, and the
 * sample-text and install-data activities.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app as the system TTS engine: requests as the TTS framework hands them to the service. */
@RunWith(RobolectricTestRunner.class)
public class _DTalkerTtsServiceTest {
    /**
     * Replaced by restart, so tearDown destroys whichever service instance is current.
     */
    private ServiceController<_DTalkerTtsService> mController;
    /**
     * Consecutive audioAvailable calls collapse into one "audio" entry, so the expected sequence
     * does not depend on how many chunks the service writes.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Running total of PCM bytes delivered during the current speak call.
     */
    private int mBytes;

    private final SynthesisCallback mCallback = new SynthesisCallback() {
        @Override public int getMaxBufferSize() { return 4096; }
        @Override public int start(int rate, int format, int channels) {
            mEvents.add("start " + rate + "/" + format + "/" + channels);
            return TextToSpeech.SUCCESS;
        }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            // Fails the test if the service writes a chunk larger than the 4096-byte maximum it
            // was offered.
            assertTrue(length <= getMaxBufferSize());
            // Reads the last event, so start must have been logged first; audio arriving before
            // start throws on the empty list.
            if (!mEvents.get(mEvents.size() - 1).equals("audio")) mEvents.add("audio");
            mBytes += length;
            return TextToSpeech.SUCCESS;
        }
        @Override public int done() { mEvents.add("done"); return TextToSpeech.SUCCESS; }
        @Override public void error() { mEvents.add("error"); }
        @Override public void error(int code) { mEvents.add("error " + code); }
        // Counts as finished only once done is logged; an error entry alone leaves hasFinished
        // false.
        @Override public boolean hasStarted() { return !mEvents.isEmpty(); }
        @Override public boolean hasFinished() { return mEvents.contains("done"); }
    };

    @Before
    public void setUp() {
        // Only create is run, which is enough for the service to take synthesis calls directly.
        mController = Robolectric.buildService(_DTalkerTtsService.class).create();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /** Synthesizes text at a speech rate (100 = normal) as the framework asks; returns the PCM bytes. */
    private int speak(String text, int rate) throws Exception {
        mEvents.clear();
        mBytes = 0;
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // The rate and pitch setters of SynthesisRequest are not public, so they are reached by
        // reflection; pitch stays at 100 so only the rate varies between calls.
        Method setRate = SynthesisRequest.class.getDeclaredMethod("setSpeechRate", int.class);
        Method setPitch = SynthesisRequest.class.getDeclaredMethod("setPitch", int.class);
        setRate.setAccessible(true);
        setPitch.setAccessible(true);
        setRate.invoke(request, rate);
        setPitch.invoke(request, 100);
        // mBytes is read as soon as this returns, so the total covers only audio delivered before
        // onSynthesizeText returned.
        mController.get().onSynthesizeText(request, mCallback);
        return mBytes;
    }

    @Test
    public void synthesizesTextIntoPcmAndFollowsTheRate() throws Exception {
        int normal = speak("こんにちは。今日はいい天気です。", 100);
        // One start at 16000 Hz, 16-bit, mono, then audio, then done, with no error entry.
        assertEquals("[start 16000/" + AudioFormat.ENCODING_PCM_16BIT + "/1, audio, done]", mEvents.toString());
        // At 16000 Hz, 16-bit mono, one second is 32000 bytes, so more than 16000 bytes means over
        // half a second of speech.
        assertTrue(normal > 16000);

        int fast = speak("こんにちは。今日はいい天気です。", 200);
        // Rate 200 is twice the normal speed, so the same text must yield fewer bytes.
        assertTrue(fast > 0 && fast < normal);
    }

    @Test
    public void usesTheSavedVoiceParameters() throws Exception {
        int normal = speak("こんにちは。", 100);
        // the settings screen saved double speed (field 4) in the parameter file
        File paramFile = new File(new _Parameter(RuntimeEnvironment.getApplication()).getParamFileName());
        Files.write(paramFile.toPath(), "0,3,7,1,1,0,1,4,0,1,0,0,0\n".getBytes());
        // The new service, not the running one, is the one expected to read the rewritten file;
        // the request still asks for rate 100, so a shorter result shows the saved rate takes
        // effect.
        restart();
        assertTrue(speak("こんにちは。", 100) < normal);
    }

    @Test
    public void emptyTextFinishesAtOnce() throws Exception {
        // Empty text still gets start and done but no audio and zero bytes.
        assertEquals(0, speak("", 100));
        assertEquals("[start 16000/" + AudioFormat.ENCODING_PCM_16BIT + "/1, done]", mEvents.toString());
    }

    @Test
    public void readingButtonOfTheEditScreenIsSpokenAsTheReadingAlone() throws Exception {
        // the list screen's New, a word and its reading typed, the reading's button pressed
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<DTalkerUserDictList> list = Robolectric.buildActivity(DTalkerUserDictList.class,
                new Intent(context, DTalkerUserDictList.class).setAction(Intent.ACTION_MAIN)).setup();
        // New starts the edit screen for a result; that started intent is used to build the edit
        // activity.
        shadowOf(list.get()).clickMenuItem(R.id.userdictlist_menu_new);
        ActivityController<DTalkerUserDictEdit> edit = Robolectric.buildActivity(DTalkerUserDictEdit.class,
                shadowOf(list.get()).getNextStartedActivityForResult().intent).setup();
        ((EditText) edit.get().findViewById(R.id.EditTextTango)).setText("横浜");
        ((EditText) edit.get().findViewById(R.id.EditTextYomi)).setText("ヨコハマ");
        edit.get().findViewById(R.id.ImageButtonKanaSpeak).performClick();
        String ssml = TestSupport.spoken();
        // The reading button hands over an XML (SSML) document rather than plain text.
        assertTrue(ssml.startsWith("<?xml"));
        // Equal byte counts show the service speaks the SSML as the reading alone, not the word or
        // the markup.
        assertEquals(speak("ヨコハマ", 100), speak(ssml, 100));
        edit.pause().stop().destroy();
        list.pause().stop().destroy();
    }

    @Test
    public void dictionarySwitchedOffInTheSelectScreenIsNotUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Baseline before the dictionary entry exists.
        int asWritten = speak("明日は東京へ行きます。", 100);
        TestSupport.Dict dict = new TestSupport.Dict(context).add("東京", "トーキョー", 96, 49);
        // Closed before restart so the new service loads the added entry.
        dict.close();
        restart();
        int byReading = speak("明日は東京へ行きます。", 100);
        // Spoken as its reading the word yields more audio, so byte counts tell which form was
        // used.
        assertTrue(byReading > asWritten);

        // dictionary 1, the first row of the select screen, switched off, then on again
        for (int expected : new int[] {asWritten, byReading}) {
            ActivityController<_DTalkerUserDictSelect> select = Robolectric.buildActivity(_DTalkerUserDictSelect.class,
                    new Intent(context, _DTalkerUserDictSelect.class).setAction(Intent.ACTION_VIEW)).setup();
            ListView rows = select.get().findViewById(R.id.UserDictSelect_ListView01);
            // Each click toggles the first row: the first pass turns it off and expects the
            // written form, the second turns it back on and expects the reading.
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.userdictselect_checkBox1).performClick();
            // The screen is destroyed before restart so its saved choice is there when the new
            // service is created.
            select.pause().stop().destroy();
            restart();
            assertEquals(expected, speak("明日は東京へ行きます。", 100));
        }
    }

    /**
     * Destroys before creating, so the old and new service never run at the same time.
     */
    private void restart() {
        mController.destroy();
        mController = Robolectric.buildService(_DTalkerTtsService.class).create();
    }

    @Test
    public void answersJapaneseOnly() {
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, mController.get().onIsLanguageAvailable("jpn", "JPN", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, mController.get().onIsLanguageAvailable("eng", "USA", ""));
    }

    @Test
    public void dictionaryUpdateReloadsTheDictionaries() throws Exception {
        int before = speak("東京", 100);
        // another screen adds a reading for the word to the user dictionary
        Context context = RuntimeEnvironment.getApplication();
        _Parameter param = new _Parameter(context);
        DTalkerTtsCntlAndroidTts dict = new DTalkerTtsCntlAndroidTts(context);
        // Opens the dictionary engine on the same dictionary, user dictionary and parameter paths
        // the service uses; the returned id names that instance in the add and finalize calls.
        int id = dict.ics_native_LngSetup(param.getDTalkerDictPath(), param.getUserDictPath(), param.getParamFileName());
        assertEquals(0, dict.ics_addUsrDict(id, "東京", "トーキョー", 96, 49));
        dict.ics_native_finalize(id);
        // The running service still speaks the old form until it is told to reload.
        assertEquals(before, speak("東京", 100));

        context.sendBroadcast(new Intent("jp.co.dorvavio.dtalker.dict.update").putExtra("message", "辞書がアップデートされました。"));
        // Idling the main looper delivers the broadcast to the service's receiver before the next
        // speak.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(speak("東京", 100) > before);
    }

    @Test
    public void frameworkFindsTheEngineAndItsSampleText() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> engines = new ArrayList<>();
        for (TextToSpeech.EngineInfo info : new TextToSpeech(context, null).getEngines()) {
            engines.add(info.name);
        }
        // The app's package appearing among the engines shows the framework can find its TTS
        // service.
        assertTrue(engines.contains(context.getPackageName()));

        Activity sample = Robolectric.buildActivity(_GetSampleText.class,
                new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)).setup().get();
        // The sample-text activity answers LANG_AVAILABLE with the sample text held by _Parameter.
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(sample).getResultCode());
        assertEquals(new _Parameter(context).getSampleText(),
                shadowOf(sample).getResultIntent().getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT));
        // the voice data is deployed by the engine itself: the install request just finishes
        assertTrue(Robolectric.buildActivity(_InstallTtsData.class,
                new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)).setup().get().isFinishing());
    }

    @Test
    public void installBelowAndroid12AsksForStorageOnceAndFinishesWhenRefused() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 30, below Android 12; SDK_INT is a static field, so finally
        // restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ActivityController<_InstallTtsData> install = Robolectric.buildActivity(_InstallTtsData.class,
                    new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)).setup();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(install.get()).getLastRequestedPermission().requestedPermissions[0]);
            // While the permission request is open the activity stays alive.
            assertFalse(install.get().isFinishing());
            // refused: the permission dialog closes and the screen resumes without the permission
            install.pause().resume();
            // Resuming without the permission granted makes the activity finish instead of asking
            // again.
            assertTrue(install.get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
