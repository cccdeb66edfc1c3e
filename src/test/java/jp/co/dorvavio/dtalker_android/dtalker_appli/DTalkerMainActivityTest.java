/*
 * Drives DTalkerMainActivity under Robolectric the way a user would. Each test starts the launcher
 * activity, clicks a list row or a toolbar menu item, and runs the main looper. It then checks the
 * intent the screen started, the dialog or toast it showed, or what DT_Param saved. Package
 * manager shadows add TTS engines, a store and a camera app so the screen's lookups can find them.
 * Every activity controller is recorded so that tearDown can take them all down.
 */
package jp.co.dorvavio.dtalker_android.dtalker_appli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.fileselect.DTalkerFileSelect2Activity;
import jp.co.dorvavio.dtalker_android.happybirthday.DTalkerHappyBirthday;
import jp.co.dorvavio.dtalker_android.organ.DTalkerOrgan;
import jp.co.dorvavio.dtalker_android.webbrowser.DTalkerWeb;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;
import jp.co.dorvavio.dtalkerttskeitaktarhan.DTalkerUserDictList;
import jp.co.dorvavio.dtalkerttskeitaktarhan._DTalkerEngineSettings;

/** The main screen's rows and menu items, run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DTalkerMainActivityTest {
    /**
     * APP_ENGINE is the package the tests expect DT_Param to hold for the app's own engine, and
     * ENGINE_LABEL is the label DT_Param is expected to store beside it.
     */
    private static final String APP_ENGINE = "jp.co.dorvavio.DTalkerTtsDemo";
    private static final String APP_LABEL = "ドキュメントトーカ デモ";
    private static final String ENGINE_LABEL = "DTalker TTS 太郎・花子 デモ版";
    private static final String OTHER_ENGINE = "com.example.othertts";

    private Application app;
    /**
     * Holds the main screen and any reader built in a test, in start order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ActivityController<DTalkerMainActivity> main;
    private DTalkerMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as on a device: starting an activity nobody declares throws ActivityNotFoundException
        shadowOf(app).checkActivities(true);
    }

    @After
    public void tearDown() {
        // Runs in reverse start order, so readers are destroyed before the main screen that
        // launched them.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
    }

    private void startMain() {
        // Uses the same launcher intent the system would send; setup runs create, start and
        // resume, so the first-resume work is already done.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(DTalkerMainActivity.class, launch).setup();
        started.add(main);
        activity = main.get();
    }

    /**
     * Rows are found by their trimmed top text rather than by position, so a change in row order
     * does not break the tests. Each row view is built through the adapter. After the click the
     * looper is idled so posted work runs. The result is the next started activity, or null when
     * the row only showed a dialog.
     */
    private Intent clickRow(String top) {
        ListView list = activity.findViewById(R.id.dtalker_main_ListView01);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.toptext)).getText().toString().trim().equals(top)) {
                shadowOf(list).performItemClick(i);
                idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // Reached only when no row has that title.
        throw new AssertionError("no row " + top);
    }

    private Intent clickMenu(int id) {
        // After the menu click, the looper is idled and the next started activity is returned, as
        // in clickRow.
        shadowOf(activity).clickMenuItem(id);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        // Runs only tasks queued on the main looper; work on other threads is waited for by the
        // sleep loops in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Installs another TTS engine as the TTS framework finds one. */
    public static void installTtsEngine(Context context, String pkg, String label) {
        // Registers a service named pkg + ".TtsService" with a filter for the TTS service action
        // and the default category, which is what the TextToSpeech engine list queries;
        // nonLocalizedLabel becomes the label shown for the engine.
        ComponentName service = new ComponentName(pkg, pkg + ".TtsService");
        ServiceInfo info = shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, filter);
    }

    private void installMarket() {
        // Adds an activity that accepts market: VIEW intents, so that market links resolve instead
        // of throwing.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        installActivity(new ComponentName("com.example.store", "com.example.store.Search"), filter);
    }

    private void installActivity(ComponentName activity, IntentFilter filter) {
        // Both steps are needed: the activity must exist before a filter can point at it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void firstResumeOpensEngineOnceLaterResumesReloadSavedVoice() {
        startMain();
        File voice = new File(app.getFilesDir(), "DTalkerDict/High16.vsd");
        assertTrue(voice.exists());
        assertTrue(voice.delete());

        // another screen saves a speed while the main screen is in the background
        main.pause();
        // Stands in for another screen writing the shared prefs file; release shuts down any
        // TextToSpeech its lookups created.
        DT_Param other = new DT_Param(app);
        other.setSpeedIndx(6);
        other.saveVoiceParameter();
        other.release();
        main.resume();
        idle();

        assertFalse("the engine was opened again", voice.exists());
        // a row saves the main screen's settings first: the reloaded speed survives
        clickRow("Sing a song");
        assertEquals(6, new DT_Param(app).getSpeedIndx());
    }

    @Test
    public void clipboardRowReadsTheClipAloud() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the screen starts, so the Clipboard row finds it.
        cm.setPrimaryClip(ClipData.newPlainText("", "今日は晴れです。"));
        startMain();

        Intent reader = clickRow("Clipboard");
        assertEquals(DTalkerHelp_MainActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra("_dtalker_help_is_clipboard_", false));
        assertEquals("クリップボード読み上げ", reader.getStringExtra("_dtalker_help_title_"));

        DTalkerHelp_MainActivity help = startReader(reader);
        TextView text = help.findViewById(jp.co.dorvavio.dtalkerhelp_lib.R.id.edittext_dt_help);
        // The reader fills its text outside the main looper, so this waits up to 100 rounds of a
        // 50 ms sleep plus an idle, about 5 seconds.
        for (int i = 0; i < 100 && !text.getText().toString().equals("今日は晴れです。"); i++) {
            sleep(50);
            idle();
        }
        assertEquals("今日は晴れです。", text.getText().toString());
        // One more idle lets a speak request posted after the text appeared run before the spoken
        // text is checked.
        idle();
        assertEquals("今日は晴れです。", lastTts().getLastSpokenText());
    }

    private static ShadowTextToSpeech lastTts() {
        // The most recently created TextToSpeech, which after startReader is the reader's own.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void clipboardRowWithEmptyClipboardLeavesReaderIdle() {
        startMain();
        DTalkerHelp_MainActivity help = startReader(clickRow("Clipboard"));
        View play = help.findViewById(jp.co.dorvavio.dtalkerhelp_lib.R.id.btnPlay_dt_help);
        for (int i = 0; i < 100 && play.isEnabled(); i++) {
            sleep(50);
            idle();
        }
        assertFalse(play.isEnabled());
        TextView text = help.findViewById(jp.co.dorvavio.dtalkerhelp_lib.R.id.edittext_dt_help);
        assertEquals("", text.getText().toString());
        assertTrue(lastTts().getSpokenTextList().isEmpty());
    }

    private DTalkerHelp_MainActivity startReader(Intent intent) {
        // Builds the reader from the intent the main screen produced and records it for tearDown.
        ActivityController<DTalkerHelp_MainActivity> c =
                Robolectric.buildActivity(DTalkerHelp_MainActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void documentAndWebRowsSaveTheVoiceTheyReturn() {
        startMain();
        Intent doc = clickRow("Document file");
        assertEquals(DTalkerFileSelect2Activity.class.getName(), doc.getComponent().getClassName());
        // Delivers the result to the request that started the document screen, as the system would
        // on return.
        shadowOf(activity).receiveResult(doc, Activity.RESULT_OK,
                new Intent().putExtra("ChangedTtsEngine", APP_ENGINE).putExtra("ChangedTtsSpeed", 5));
        DT_Param saved = new DT_Param(app);
        assertEquals(ENGINE_LABEL, saved.getName());
        assertEquals(APP_ENGINE, saved.getPackageName());
        assertEquals(5, saved.getSpeedIndx());

        // a result without an engine is discarded, speed included
        Intent web = clickRow("Web browser");
        assertEquals(DTalkerWeb.class.getName(), web.getComponent().getClassName());
        // Speed 8 without an engine leaves the stored speed at 5.
        shadowOf(activity).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("ChangedTtsSpeed", 8));
        assertEquals(5, new DT_Param(app).getSpeedIndx());
        // the next reader gets the returned engine
        assertEquals(APP_ENGINE, clickRow("Clipboard").getStringExtra("_dtalker_help_engine_name_"));
    }

    @Test
    public void singAndOrganRowsOpenTheirScreens() {
        startMain();
        assertEquals(DTalkerHappyBirthday.class.getName(), clickRow("Sing a song").getComponent().getClassName());
        assertEquals(DTalkerOrgan.class.getName(), clickRow("Voice organ").getComponent().getClassName());
    }

    @Test
    public void cameraRowOffersMarketWhenMissingAndStartsItWhenInstalled() {
        startMain();
        assertNull(clickRow("Camera"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("カメラのアプリがインストールされていません。Google Playで探しますか？", message(dialog));
        // no store on the device: the code's toast
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("残念！！", ShadowToast.getTextOfLatestToast());
        installMarket();
        // Cleared so that getLatestAlertDialog sees only what the next click shows.
        ShadowAlertDialog.reset();
        clickRow("Camera");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=pname:jp.co.dorvavio.dtalkercameratalk",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName camera = new ComponentName("jp.co.dorvavio.dtalkercameratalk",
                "jp.co.dorvavio.dtalkercameratalk.DTCA2_MainMenuActivity");
        // The ACTION_MAIN filter lets the package manager resolve the camera component the screen
        // asks for.
        installActivity(camera, new IntentFilter(Intent.ACTION_MAIN));
        ShadowAlertDialog.reset();
        assertEquals(camera, clickRow("Camera").getComponent());
        // Null proves the direct start skipped the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dictionaryEditOpensUserDictionaryList() {
        startMain();
        assertEquals(DTalkerUserDictList.class.getName(),
                clickMenu(R.id.menu_main_DictEdit).getComponent().getClassName());
    }

    @Test
    public void dictionaryUpdateReportsCommunicationErrorOffline() {
        startMain();
        clickMenu(R.id.menu_main_DictUpdate);
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            sleep(50);
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.settings_Msg13), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.settings_Msg13_3), message(dialog));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dtalker_main_ListView01).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void helpOpensReaderOnMainHelpPageWithScreenTitle() {
        startMain();
        clickRow("Clipboard");
        Intent help = clickMenu(R.id.menu_main_Help);
        assertEquals(DTalkerHelp_MainActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/HelpMsg_main.html", help.getStringExtra("_dtalker_help_content_"));
        assertTrue(help.getBooleanExtra("_dtalker_help_is_web_", false));
        assertEquals(APP_LABEL + " Help", help.getStringExtra("_dtalker_help_title_"));
    }

    @Test
    public void versionShowsVersionNameAndDemo() {
        startMain();
        clickMenu(R.id.menu_main_Version);
        assertEquals("バージョン 2.3.5 Demo", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void voiceSelectSavesTheChosenEngineForTheNextReader() {
        installTtsEngine(app, OTHER_ENGINE, "別の音声");
        startMain();
        clickMenu(R.id.menu_main_Voice_Select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The order of the two items is not fixed, so the other engine is picked by its label.
        int other = items[0].toString().equals("別の音声") ? 0 : 1;
        shadowOf(dialog).clickOnItem(other);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        DT_Param saved = new DT_Param(app);
        assertEquals("別の音声", saved.getName());
        assertEquals(OTHER_ENGINE, saved.getPackageName());
        assertEquals(OTHER_ENGINE, clickRow("Clipboard").getStringExtra("_dtalker_help_engine_name_"));
        assertEquals(OTHER_ENGINE, clickMenu(R.id.menu_main_Help).getStringExtra("_dtalker_help_engine_name_"));
    }

    @Test
    public void voiceSettingsOpensEngineSettingsThroughAlias() {
        // A label is saved before start; release frees the TextToSpeech that setName created for
        // its engine lookup.
        DT_Param saved = new DT_Param(app);
        saved.setName(APP_LABEL);
        saved.release();
        startMain();
        Intent settings = clickMenu(R.id.menu_main_Voice_Settings);
        // The menu targets an alias class name; resolving the intent must lead to
        // _DTalkerEngineSettings as the alias target, with the saved voice label as an extra.
        assertEquals("jp.co.dorvavio.DTalkerTtsDemo.MainActivity", settings.getComponent().getClassName());
        assertEquals(APP_LABEL, settings.getStringExtra("dtalker_settings_voice_name"));
        assertEquals(_DTalkerEngineSettings.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.targetActivity);
    }

    @Test
    public void buyOpensMarketAndIsDisabledWithAnotherEngine() {
        installMarket();
        startMain();
        Toolbar toolbar = activity.findViewById(R.id.dtalker_main_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_main_Buy).isEnabled());
        assertEquals("market://search?q=pname:jp.co.dorvavio", clickMenu(R.id.menu_main_Buy).getDataString());

        installTtsEngine(app, OTHER_ENGINE, "別の音声");
        // Forces the menu to be prepared again, and the idle lets that run, so the new engine list
        // is taken into account.
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(toolbar.getMenu().findItem(R.id.menu_main_Buy).isEnabled());
    }
}
