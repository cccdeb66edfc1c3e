/*
 * Drives the reader screen end to end. Each test builds the launch intent the way a caller would,
 * starts the screen through a tracked controller and presses buttons or menu items. It then idles
 * the main looper and compares what the speech shadow recorded, the highlighted selection, button
 * labels, saved preferences and the returned result. Where a result arrives later than one looper
 * idle, such as page parsing or clipboard reading, the test polls in real time. Every controller
 * is kept so that screens still open at the end are torn down.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.dorvavio.dtalker_android.dtalker_appli.DTalkerMainActivity;
import jp.co.dorvavio.dtalker_android.fileselect.TestDocumentProvider;

/**
 * The reader as the main, web and document screens start it (through DTalkerHelp_Lib). What
 * TextToSpeech was asked to speak is recorded by ShadowTextToSpeech, which reports each
 * utterance's start and end on the main looper, so idling the looper runs the sentence chain.
 */
@RunWith(RobolectricTestRunner.class)
public class DTalkerHelp_MainActivityTest {
    /**
     * Engine package that the engine dialog offers and that every result checked by assertResult
     * must carry back.
     */
    private static final String ENGINE = "jp.co.dorvavio.DTalkerTtsDemo";
    /**
     * Idle label of the play button, compared including its line break.
     */
    private static final String PLAY = "読上げ\n開始";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every controller started by start(), so tearDown can finish the screens a test left open.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Skips screens a test already destroyed itself, as speedAndEngine does, so no
            // controller is destroyed twice.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    @Test
    public void string_playStopAndPlayReadsEachSentence() {
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("Help")
                .content("今日は良い天気です。明日は雨です。\nHello world.").isFile(false).isWeb(false)));
        // There is no idle after this click, so the end of the first sentence is not yet reported
        // when the next click stops playback.
        a.findViewById(R.id.btnPlay_dt_help).performClick();
        click(a, R.id.btnPlay_dt_help); // stop before the first sentence ends
        assertEquals(asList("今日は良い天気です。"), spoken());
        assertEquals(PLAY, text(a, R.id.btnPlay_dt_help));
        click(a, R.id.btnPlay_dt_help);
        // Playing again starts from the sentence that was stopped, so it is read a second time
        // before the rest, giving four entries.
        assertEquals(asList("今日は良い天気です。", "今日は良い天気です。", "明日は雨です。", "Hello world."), spoken());
        assertEquals(PLAY, text(a, R.id.btnPlay_dt_help));
    }

    @Test
    public void textFile_utf8AndShiftJisDetected_rubyRemoved() throws Exception {
        // The same text is written in two encodings, and the reader must detect each one without
        // being told.
        for (String enc : new String[]{"UTF-8", "Shift_JIS"}) {
            File f = new File(app.getCacheDir(), enc + ".txt");
            // The 《》 ruby reading after 青空 must be left out of what is spoken.
            Files.write(f.toPath(), "青空《あおぞら》の文です。\nSecond line.".getBytes(enc));
            DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title(f.getName())
                    .content(f.getPath()).isFile(true).isWeb(false).isDefTtsAvail(false)));
            click(a, R.id.btnPlay_dt_help);
            // The encoding name is the failure message, so a failure shows which file broke.
            assertEquals(enc, asList("青空の文です。", "Second line."), spoken());
        }
    }

    @Test
    public void helpMenu_assetPageReadAloud_marketLinkOpened() throws Exception {
        Activity main = start(Robolectric.buildActivity(DTalkerMainActivity.class));
        shadowOf(main).clickMenuItem(jp.co.dorvavio.DTalkerTtsDemo.R.id.menu_main_Help);
        DTalkerHelp_MainActivity a = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowWebView web = shadowOf(a.mWebView);
        assertEquals("file:///android_asset/HelpMsg_main.html", web.getLastLoadedUrl());
        // Robolectric's WebView runs no JavaScript, so the page-finished callback is fired by hand
        // and only the javascript: URL that requests the page source is checked.
        web.getWebViewClient().onPageFinished(a.mWebView, web.getLastLoadedUrl());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:dtalker.viewSource("));

        // Delivers the asset HTML to viewSource directly, as the script call would.
        a.viewSource(asset("HelpMsg_main.html"));
        // Play stays disabled until the page text is ready, which can take longer than one idle,
        // so the test polls for it.
        waitFor(() -> a.findViewById(R.id.btnPlay_dt_help).isEnabled());
        click(a, R.id.btnPlay_dt_help);
        List<String> said = spoken();
        assertTrue(said.containsAll(asList("メイン画面のヘルプ", "ヘルプ：この画面です。")));
        // A link is read with the "リンク、" prefix, and here the link is the last item on the page.
        assertEquals("リンク、Google Playで製品を見る", said.get(said.size() - 1));
        // While a link is current, the link button shows this label and opens that link when
        // pressed.
        assertEquals("リンク", text(a, R.id.btnLink_dt_help));

        click(a, R.id.btnLink_dt_help);
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link becomes an ACTION_VIEW intent carrying the URI unchanged.
        assertEquals("market://search?q=pname:jp.co.dorvavio", market.getDataString());
    }

    @Test
    public void pageByFileUrl_relativeLinkOpensNextPage() throws Exception {
        File page = new File(app.getCacheDir(), "a.html");
        // The page contains an HTML comment, which must not be read, and a relative link.
        String html = "<html><body><p>最初のページです。</p><!-- 注 --><p><a href=\"b.html\">次のページ</a></p></body></html>";
        Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("a.html")
                .content("file://" + page.getPath()).isFile(true).isWeb(true).isDefTtsAvail(false)));
        ShadowWebView web = shadowOf(a.mWebView);
        assertEquals(html, web.getLastLoadDataWithBaseURL().data);

        a.viewSource(html);
        waitFor(() -> a.findViewById(R.id.btnPlay_dt_help).isEnabled());
        click(a, R.id.btnNext_dt_help);
        click(a, R.id.btnNext_dt_help);
        // "ready" is spoken first, then the two Next presses read the paragraph and the link. The
        // HTML comment is skipped.
        assertEquals(asList("ready", "最初のページです。", "リンク、次のページ"), spoken());
        click(a, R.id.btnLink_dt_help);
        // The relative href resolves against the first page's directory, so b.html is loaded from
        // the cache directory.
        assertEquals("file://" + new File(app.getCacheDir(), "b.html").getPath(), web.getLastLoadedUrl());
    }

    @Test
    public void clipboardRow_pollsAndReadsCopiedText() throws Exception {
        Activity main = start(Robolectric.buildActivity(DTalkerMainActivity.class));
        ListView rows = main.findViewById(jp.co.dorvavio.DTalkerTtsDemo.R.id.dtalker_main_ListView01);
        // The first row of the main list opens the reader in clipboard mode.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        DTalkerHelp_MainActivity a = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "コピーした文です。Copied text!"));
        // Clipboard text is picked up later, so the test waits in real time until both sentences
        // have been spoken.
        waitFor(() -> spoken().size() == 2);
        assertEquals(asList("コピーした文です。", "Copied text!"), spoken());
        // The whole copied text is also shown in the edit box.
        assertEquals("コピーした文です。Copied text!", text(a, R.id.edittext_dt_help));
    }

    @Test
    public void buttons_nextBackAgainPageAndUnit_readWhatIsHighlighted() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 12; i++) sb.append("第").append(i).append("文です。\n");
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("Help").content(sb.toString())));
        // Each press is paired with the entry at the same index in expected, and null marks a
        // press that is not checked.
        int[] buttons = {R.id.btnNext_dt_help, R.id.btnNext_dt_help, R.id.btnBack_dt_help, R.id.btnAgain_dt_help,
                R.id.btnDown_dt_help, R.id.btnUp_dt_help, R.id.btnLink_dt_help, R.id.btnNext_dt_help,
                R.id.btnLink_dt_help, R.id.btnNext_dt_help, R.id.btnNext_dt_help};
        // Traced: Next gives 2, Next 3, Back 2, Again repeats 2, Down jumps to 4 and Up returns to
        // 2. The two Link presses change the reading unit, and after the second one Next reads
        // single characters, 第 and then 2.
        String[] expected = {"第2文です。", "第3文です。", "第2文です。", "第2文です。", "第4文です。", "第2文です。",
                null, "第2文です。", null, "第", "2"};
        EditText ed = a.findViewById(R.id.edittext_dt_help);
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            if (expected[i] == null) continue;
            List<String> said = spoken();
            assertEquals("step " + i, expected[i], said.get(said.size() - 1));
            // The spoken text must equal the selection highlighted in the edit box.
            assertEquals("step " + i, expected[i],
                    ed.getText().subSequence(ed.getSelectionStart(), ed.getSelectionEnd()).toString());
            // After Down, the position label shows the progress percentage.
            if (i == 4) assertEquals("24%", text(a, R.id.textview01_dt_help));
        }
        // Nine is the number of non-null expected entries (eleven presses minus two Link presses),
        // so each checked press spoke once and the Link presses spoke nothing.
        assertEquals(9, spoken().size());
        // After the second Link press, the label names the one-character unit.
        assertEquals("１文字", text(a, R.id.btnLink_dt_help));
    }

    @Test
    public void speedAndEngine_savedReturnedAndUsedNextTime() {
        Intent intent = forResult(new DTalkerHelp_Lib.Builder().title("Help").content("一つ目です。二つ目です。"));
        DTalkerHelp_MainActivity a = open(intent);
        // One step up from the starting speed, which makes the returned speed 4.
        shadowOf(a).clickMenuItem(R.id.menu_dthelp_speak_rate_up);
        shadowOf(a).clickMenuItem(R.id.menu_dthelp_select_tts);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only one engine is offered in this environment.
        assertEquals(1, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        // Picking the item does not apply it until the positive button confirms it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Moves to the second sentence, so the returned line count is 1.
        click(a, R.id.btnNext_dt_help);
        // Back sets the result, which is RESULT_OK after speed and engine were changed.
        a.onBackPressed();
        assertResult(a, Activity.RESULT_OK, 4, 1);
        // Destroys the first screen before the preferences are read, and tearDown then skips it.
        controllers.get(controllers.size() - 1).pause().stop().destroy();
        assertEquals(4, app.getSharedPreferences("_DTalkerHelp_", 0).getInt("pref_tts_speech_rate", 0));
        assertEquals(ENGINE, app.getSharedPreferences("_DTalkerHelp_", 0).getString("pref_tts_engine_name", ""));

        // The same launch intent opens a second screen, which must start with the saved speed and
        // engine.
        DTalkerHelp_MainActivity b = open(intent);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        click(b, R.id.btnPlay_dt_help);
        // TextToSpeech keeps its request parameters in the private mParams bundle, which is read
        // by reflection to see the rate the reader passed.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(140, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        b.onBackPressed();
        // Nothing was changed on this screen, so the result is RESULT_CANCELED while it still
        // carries the saved speed and engine.
        assertResult(b, Activity.RESULT_CANCELED, 4, 1);
    }

    @Test
    public void talkBackSetting_savedAndScreenRebuilt() {
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        // Accessibility on with touch exploration makes the reader treat a screen reader as
        // active.
        shadowOf(am).setTouchExplorationEnabled(true);
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("Help").content("本文です。")));
        shadowOf(a).clickMenuItem(R.id.menu_dthelp_talkback_using);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With a screen reader active, the dialog shows the second talkback message.
        assertEquals(a.getString(R.string.talkback_using_msg2), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.getSharedPreferences("_DTalkerHelp_", 0).getBoolean("pref_talkback_using", false));
        // Saving the setting finishes this screen and starts a new one, so the layout is rebuilt
        // with the new setting.
        assertTrue(a.isFinishing());
        DTalkerHelp_MainActivity b = open(shadowOf(a).getNextStartedActivity());
        // In the rebuilt screen, the edit box is exposed to accessibility services.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                b.findViewById(R.id.edittext_dt_help).getImportantForAccessibility());
    }

    @Test
    public void fileSave_writesShownTextToChosenDocument() throws Exception {
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("memo.txt")
                .content("保存する文です。").isFileSave(true)));
        shadowOf(a).clickMenuItem(R.id.menu_dthelp_file_save);
        // Confirming the dialog leads to the system document picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested name is the title without its .txt extension.
        assertEquals("memo", create.getStringExtra(Intent.EXTRA_TITLE));

        // A test document provider supplies a real content URI for the chosen file.
        Uri uri = Robolectric.buildContentProvider(TestDocumentProvider.class).create(TestDocumentProvider.AUTHORITY)
                .get().add(new File(app.getCacheDir(), "memo.txt"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes written to that URI are captured in out.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, out);
        // Returns the chosen document as the picker would.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The shown text is written as UTF-8 with nothing added.
        assertEquals("保存する文です。", out.toString("UTF-8"));
        assertEquals("memo.txt として保存しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brailleView_listsLinesAndMovesLineByLine() {
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // An enabled service whose settings activity has this name makes the reader show its
        // braille view.
        ReflectionHelpers.setField(info, "mSettingsActivityName",
                "jp.co.dorvavio.com.googlecode.eyesfree.brailleback.BrailleBackPreferencesActivity");
        shadowOf(am).setEnabledAccessibilityServiceList(asList(info));
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("Help").engine(ENGINE)
                .content("一行目です。二行目です。三行目です。")));
        ListView list = a.findViewById(R.id.braille_listview);
        // The braille list holds one sentence per row.
        assertEquals("二行目です。", list.getAdapter().getItem(1));
        assertEquals("Line 1 / 3", text(a, R.id.braille_textview));
        click(a, R.id.braille_button_next);
        click(a, R.id.braille_button_next);
        click(a, R.id.braille_button_next);
        assertEquals("Line 3 / 3", text(a, R.id.braille_textview));
        a.onBackPressed();
        assertResult(a, Activity.RESULT_CANCELED, 3, 2);
    }

    @Test
    public void mistakes_emptyTextAndClipWithoutText() throws Exception {
        DTalkerHelp_MainActivity a = open(forResult(new DTalkerHelp_Lib.Builder().title("Help").content("")));
        // Playing empty text speaks nothing and leaves the button in its idle state.
        click(a, R.id.btnPlay_dt_help);
        assertTrue(spoken().isEmpty());
        assertEquals(PLAY, text(a, R.id.btnPlay_dt_help));

        // Clip mode reads whatever is placed on the clipboard.
        DTalkerHelp_MainActivity b = open(forResult(new DTalkerHelp_Lib.Builder().title("Clip").isClip(true)));
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "文です。"));
        waitFor(() -> spoken().size() == 1);
        // A clip that holds only a URI has no text, so the reader disables play and speaks nothing
        // more.
        clipboard().setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://jp.co.dorvavio.x/1")));
        waitFor(() -> !b.findViewById(R.id.btnPlay_dt_help).isEnabled());
        assertEquals(asList("文です。"), spoken());
    }

    /** As the web and document screens start the reader. */
    private Intent forResult(DTalkerHelp_Lib.Builder builder) {
        // A blank activity acts as the caller, so the reader's launch intent can be captured from
        // it.
        Activity caller = start(Robolectric.buildActivity(Activity.class));
        builder.activity(caller).build().startHelp_ActivityForResult();
        return shadowOf(caller).getNextStartedActivity();
    }

    private DTalkerHelp_MainActivity open(Intent intent) {
        return (DTalkerHelp_MainActivity) start(Robolectric.buildActivity(DTalkerHelp_MainActivity.class, intent));
    }

    private Activity start(ActivityController<? extends Activity> c) {
        controllers.add(c);
        // setup() creates, starts and resumes the screen and makes it visible, and idling then
        // runs callbacks posted during start-up.
        c.setup();
        idle();
        return c.get();
    }

    private static List<String> spoken() {
        List<String> out = new ArrayList<>();
        // Reads only the most recent TextToSpeech instance and trims each entry so surrounding
        // spaces do not affect comparisons.
        for (String s : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()) out.add(s.trim());
        return out;
    }

    private void assertResult(Activity a, int code, int speed, int line) {
        assertEquals(code, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(ENGINE, r.getStringExtra("ChangedTtsEngine"));
        // The -1 defaults make a missing extra fail the comparison.
        assertEquals(speed, r.getIntExtra("ChangedTtsSpeed", -1));
        assertEquals(line, r.getIntExtra("NowLineCount", -1));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after each click lets the speech start and end callbacks run the sentence chain.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about five seconds of real time, and idles the main
        // looper each round so posted results are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
