/*
 * Exercises the web reading screen under Robolectric: loading pages, reading them aloud, speed and
 * engine changes, settings, help, use as a browser and favourites. start() runs the activity
 * lifecycle by hand. It fires the WebView's page-load callbacks right after create and calls the
 * TextToSpeech init listener with SUCCESS itself. Page-side calls go through fromPage, which only
 * invokes bridge methods carrying @JavascriptInterface. Speech is checked through the shadow
 * engine's spoken list and its rate through reflection on its parameters. Results returned to the
 * main screen, and preferences kept after destroy, are read back from the shadows.
 */
package jp.co.dorvavio.dtalker_android.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DTalkerMainActivity;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Param;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;

/**
 * The web screen as the main screen starts it. A WebView runs no JavaScript here: the tests call
 * the page's side of the "dtalker" interface as webscript.js does (document.body.innerText).
 */
@RunWith(RobolectricTestRunner.class)
public class DTalkerWebTest {
    // innerText of <p>今日は晴れです。明日は雨が降るでしょう。</p><a href="next.html">リンク</a>
    private static final String PAGE = "今日は晴れです。明日は雨が降るでしょう。\nリンク";
    /**
     * PAGE is expected to be read as these three pieces. Each split follows "。" or a line break,
     * and the line break stays with the sentence before it, so the link text is read on its own.
     */
    private static final String S1 = "今日は晴れです。";
    private static final String S2 = "明日は雨が降るでしょう。\n";
    private static final String S3 = "リンク";

    /**
     * A wildcard type lets it hold DTalkerWeb_Browser too; one test destroys it early and nulls it
     * so tearDown skips it.
     */
    private ActivityController<? extends DTalkerWeb> controller;
    /**
     * Only set by the speed test, which starts from the main screen.
     */
    private ActivityController<DTalkerMainActivity> main;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Runs every task queued on the main looper; tests call it after actions whose effects are
     * posted rather than done at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types an address and sends it with Enter, as the user does. */
    private static void typeAddress(DTalkerWeb web, String url) {
        EditText address = web.findViewById(R.id.EditText_address);
        address.setText(url);
        // Only the Enter key-down is sent; the load is checked right after with no looper run, so
        // it must start on that event.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private <T extends DTalkerWeb> T start(Class<T> cls, Intent intent) {
        // Only create runs first, so the load callbacks fire before the rest of the lifecycle. The
        // first test then expects the two loading announcements as the first spoken entries.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        controller = c;
        shadowOf(webView(c.get())).performSuccessfulPageLoadClientCallbacks();
        c.start().postCreate(null).resume().visible();
        shadowOf(tts(c.get())).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return c.get();
    }

    private static WebView webView(DTalkerWeb web) {
        return web.findViewById(R.id.WebView01);
    }

    public static TextToSpeech tts(DTalkerWeb web) {
        // The screen's mTts field holds a wrapper whose own mTts field is the platform
        // TextToSpeech.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mTts"), "mTts");
    }

    private static List<String> spoken(DTalkerWeb web) {
        return shadowOf(tts(web)).getSpokenTextList();
    }

    public static int rate(DTalkerWeb web) {
        // The rate is read from the engine's parameter Bundle; for example, 100 is the normal rate
        // and 80 is the rate for the again button.
        Bundle params = ReflectionHelpers.getField(tts(web), "mParams");
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    /** Calls the page's side of the bridge: a WebView exposes only @JavascriptInterface methods. */
    private static void fromPage(DTalkerWeb web, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView(web)).getJavascriptInterface("dtalker");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(name, types);
        // Fails if the page could not call the method, even though reflection alone could reach
        // it.
        assertTrue(name + " is not callable from the page", m.isAnnotationPresent(JavascriptInterface.class));
        m.invoke(bridge, (Object[]) args);
    }

    private static Button button(DTalkerWeb web, int id) {
        return web.findViewById(id);
    }

    private static void click(DTalkerWeb web, int id) {
        button(web, id).performClick();
    }

    private static void menu(Activity activity, int id) {
        // The item is handed straight to onOptionsItemSelected, so no menu needs inflating.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static String script(DTalkerWeb web) {
        return shadowOf(webView(web)).getLastEvaluatedJavascript();
    }

    @Test
    public void readsTheHomePageSentenceBySentence() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        // With no saved home page, the first load goes to the built-in home address.
        assertEquals("https://m.yahoo.co.jp/", shadowOf(webView(web)).getLastLoadedUrl());
        // After a load the screen evaluates a javascript: URL that sends the page text back
        // through dtalker.viewSource.
        assertTrue(script(web).startsWith("javascript:") && script(web).contains("dtalker.viewSource("));
        assertEquals(Arrays.asList("ページを読み込み中です", "ページを読み込みました"), spoken(web));

        fromPage(web, "viewSource", PAGE);
        idle();
        click(web, R.id.WebView_Button_play_stop);
        idle();
        // Entries 0 and 1 are the loading announcements, so the three sentences sit at 2..4; a
        // size of 5 shows nothing else was queued.
        assertEquals(Arrays.asList(S1, S2, S3), spoken(web).subList(2, 5));
        assertEquals(5, spoken(web).size());
        assertEquals("再生", button(web, R.id.WebView_Button_play_stop).getText().toString());
        // no page to go back to
        assertFalse(button(web, R.id.Button_back).isEnabled());

        // a page without text is not read
        fromPage(web, "viewSource", "");
        idle();
        click(web, R.id.WebView_Button_play_stop);
        idle();
        // With empty page text, play adds nothing to the spoken list.
        assertEquals(5, spoken(web).size());

        typeAddress(web, "https://www.example.com/");
        assertEquals("https://www.example.com/", shadowOf(webView(web)).getLastLoadedUrl());

        // nothing changed: the main screen keeps its settings
        menu(web, android.R.id.home);
        // RESULT_CANCELED tells the main screen that neither speed nor engine changed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    @Test
    public void pauseNextBackAgainAndResume() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        fromPage(web, "viewSource", PAGE);
        idle();
        int before = spoken(web).size();

        // The second click pauses after S1 and the button shows "再開". Next then speaks S2, back
        // returns to S1, and again repeats S1 at rate 80.
        click(web, R.id.WebView_Button_play_stop);
        click(web, R.id.WebView_Button_play_stop);
        idle();
        assertEquals("再開", button(web, R.id.WebView_Button_play_stop).getText().toString());
        click(web, R.id.Web_Button_play_next);
        idle();
        click(web, R.id.Web_Button_play_back);
        idle();
        click(web, R.id.Web_Button_play_again);
        assertEquals(80, rate(web));
        idle();
        assertEquals(Arrays.asList(S1, S2, S1, S1), spoken(web).subList(before, spoken(web).size()));

        // Resuming restores rate 100 and reads on from the current sentence S1 to the end: S1, S2,
        // S3. The button then shows "再生" again.
        click(web, R.id.WebView_Button_play_stop);
        assertEquals(100, rate(web));
        idle();
        assertEquals(Arrays.asList(S1, S2, S1, S1, S1, S2, S3), spoken(web).subList(before, spoken(web).size()));
        assertEquals("再生", button(web, R.id.WebView_Button_play_stop).getText().toString());
    }

    @Test
    public void tapOnThePageReadsItAndThePageCanStopIt() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        fromPage(web, "viewSource", PAGE);
        idle();
        int before = spoken(web).size();

        fromPage(web, "speak", "明日は 雨です。晴れるでしょう。");
        // Only one queued task runs, so just the first sentence is spoken. The space in "明日は 雨です。"
        // is removed before speaking.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("明日は雨です。", spoken(web).get(before));
        assertEquals("一時停止", button(web, R.id.WebView_Button_play_stop).getText().toString());

        fromPage(web, "stop");
        idle();
        // After the page's stop, nothing more is spoken, the page gets reverseCancel(), the button
        // resets and next is disabled.
        assertEquals(before + 1, spoken(web).size());
        assertEquals("javascript:reverseCancel();", script(web));
        assertEquals("再生", button(web, R.id.WebView_Button_play_stop).getText().toString());
        assertFalse(button(web, R.id.Web_Button_play_next).isEnabled());
    }

    @Test
    public void speedReachesTheEngineAndTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(DTalkerMainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        ListView rows = main.get().findViewById(R.id.dtalker_main_ListView01);
        // Row 2 of the main screen's list starts DTalkerWeb for a result.
        rows.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(DTalkerWeb.class.getName(), started.intent.getComponent().getClassName());

        DTalkerWeb web = start(DTalkerWeb.class, started.intent);
        // The rate has a ceiling and a floor: eight steps up reach 550, ten down reach 20, and
        // four up from the floor give 140.
        for (int i = 0; i < 8; i++) menu(web, R.id.web_menu_speedup);
        assertEquals(550, rate(web));
        for (int i = 0; i < 10; i++) menu(web, R.id.web_menu_speeddown);
        assertEquals(20, rate(web));
        for (int i = 0; i < 4; i++) menu(web, R.id.web_menu_speedup);
        assertEquals(140, rate(web));

        menu(web, android.R.id.home);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        Intent result = shadowOf(web).getResultIntent();
        // The result carries a speed index, not a rate. Four steps up from the floor give index 4,
        // that is 140, and the help test pairs index 6 with 200.
        assertEquals(4, result.getIntExtra("ChangedTtsSpeed", -1));

        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The main screen stores the returned index in DT_Param.
        assertEquals(4, new DT_Param(context).getSpeedIndx());
    }

    @Test
    public void helpAndReadingInTheReader() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(web);

        menu(web, R.id.web_menu_Help);
        ShadowActivity.IntentForResult help = shadow.getNextStartedActivityForResult();
        assertEquals(DTalkerHelp_MainActivity.class.getName(), help.intent.getComponent().getClassName());
        // Help is opened with an asset URL as its content and the web flag set, so the reader
        // loads it as a page.
        assertEquals("file:///android_asset/HelpMsg_web.html", help.intent.getStringExtra("_dtalker_help_content_"));
        assertTrue(help.intent.getBooleanExtra("_dtalker_help_is_web_", false));
        ActivityController<DTalkerHelp_MainActivity> reader =
                Robolectric.buildActivity(DTalkerHelp_MainActivity.class, help.intent).setup();
        WebView page = ReflectionHelpers.getField(reader.get(), "mWebView");
        assertEquals("file:///android_asset/HelpMsg_web.html", shadowOf(page).getLastLoadedUrl());
        reader.pause().stop().destroy();
        // Opening the asset throws if it is absent, so this checks the help file ships with the
        // app.
        web.getAssets().open("HelpMsg_web.html").close();

        // the reader returns another engine and speed: the screen takes them and hands them on
        String engine = "jp.co.dorvavio.dtalkerttskeiko";
        // The reader's result names another engine and speed index 6. The screen rebuilds its
        // engine for that package and sets rate 200.
        shadow.receiveResult(help.intent, Activity.RESULT_OK,
                new Intent().putExtra("ChangedTtsEngine", engine).putExtra("ChangedTtsSpeed", 6));
        idle();
        assertEquals(engine, ReflectionHelpers.getField(tts(web), "mRequestedEngine"));
        assertEquals(200, rate(web));

        fromPage(web, "viewSource", PAGE);
        idle();
        menu(web, R.id.web_menu_help_style_reading);
        Intent reading = shadow.getNextStartedActivityForResult().intent;
        // The reading style passes the page text itself with the web flag cleared.
        assertEquals(PAGE, reading.getStringExtra("_dtalker_help_content_"));
        assertFalse(reading.getBooleanExtra("_dtalker_help_is_web_", true));

        menu(web, android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Home forwards the engine and speed index received from the reader to the main screen.
        assertEquals(engine, shadow.getResultIntent().getStringExtra("ChangedTtsEngine"));
        assertEquals(6, shadow.getResultIntent().getIntExtra("ChangedTtsSpeed", -1));
    }

    @Test
    public void voiceSelectSwitchesTheEngine() {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        menu(web, R.id.web_menu_voice_select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first voice in the list is the app's own engine. Choosing it and pressing OK
        // replaces the TextToSpeech object, requests that package and saves it in DT_Param.
        assertEquals("DTalker TTS 太郎・花子 デモ版", dialog.getListView().getAdapter().getItem(0));
        TextToSpeech before = tts(web);
        shadowOf(dialog).clickOnItem(0);
        ok(dialog);
        assertNotSame(before, tts(web));
        assertEquals(web.getPackageName(), ReflectionHelpers.getField(tts(web), "mRequestedEngine"));
        assertEquals(web.getPackageName(), new DT_Param(web).getPackageName());
    }

    @Test
    public void settingsSetHomeAndUseAsBrowser() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        typeAddress(web, "https://www.example.com/b.html");
        idle();

        // Settings item 0 opens a home-page field filled with the current address; the test
        // replaces it with a.html.
        ok(settings(web, 1));
        AlertDialog home = settings(web, 0);
        EditText homeInput = (EditText) shadowOf(home).getView();
        assertEquals("https://www.example.com/b.html", homeInput.getText().toString());
        homeInput.setText("https://www.example.com/a.html");
        ok(home);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/news.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Before the option is turned on, no activity answers a browsable web link.
        assertTrue(web.getPackageManager().queryIntentActivities(link, 0).isEmpty());
        menu(web, R.id.web_menu_Settings);
        assertEquals("ブラウザとして使う（現在：使わない）",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2));
        // Item 2 toggles use as a browser, and its label reports the current state.
        ok(settings(web, 2));
        menu(web, R.id.web_menu_Settings);
        assertEquals("ブラウザとして使う（現在：使う）",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2));

        // The preferences are checked after destroy; controller is nulled so tearDown does not
        // destroy it twice.
        controller.pause().stop().destroy();
        controller = null;
        SharedPreferences prefs = web.getPreferences(Context.MODE_PRIVATE);
        assertEquals("https://www.example.com/a.html", prefs.getString(DTalkerWeb.PREF_MHOMEURL, null));
        assertTrue(prefs.getBoolean(DTalkerWeb.PREF_MWEBBROWSERUSING, false));

        // a link opened from another app now comes to DTalkerWeb_Browser, which reads it
        List<ResolveInfo> found = web.getPackageManager().queryIntentActivities(link, 0);
        // With the option on, the link resolves to DTalkerWeb_Browser, which loads the linked
        // address and reads it like the main web screen.
        assertEquals(DTalkerWeb_Browser.class.getName(), found.get(0).activityInfo.name);
        link.setClassName(web, found.get(0).activityInfo.name);
        DTalkerWeb browser = start(DTalkerWeb_Browser.class, link);
        assertEquals("https://www.example.com/news.html", shadowOf(webView(browser)).getLastLoadedUrl());
        fromPage(browser, "viewSource", PAGE);
        idle();
        click(browser, R.id.WebView_Button_play_stop);
        idle();
        assertEquals(Arrays.asList(S1, S2, S3), spoken(browser).subList(2, 5));
    }

    private static void ok(android.app.Dialog dialog) {
        // Handles both the platform AlertDialog and the AndroidX one, since the favourites dialogs
        // come from ShadowDialog and may be either kind.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        idle();
    }

    /**
     * Clicks one item of the settings list and returns the dialog that item opened, which is the
     * newest one.
     */
    private static AlertDialog settings(DTalkerWeb web, int item) {
        menu(web, R.id.web_menu_Settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each row becomes "title,address"; titles lose their commas, so "天気,今日" is listed as "天気今日".
     */
    private static List<String> rows(DTalkerWeb_Favarite favarite) {
        ListView list = favarite.findViewById(R.id.dtalker_web_favorite_List_ListView01);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.dtalker_file_list_row_toptext)).getText() + ","
                    + ((TextView) row.findViewById(R.id.dtalker_file_list_row_bottomtext)).getText());
        }
        return rows;
    }

    /**
     * A negative select leaves the list unclicked; otherwise that row is clicked before the test
     * acts.
     */
    private static ActivityController<DTalkerWeb_Favarite> favarite(Intent intent, int select) {
        ActivityController<DTalkerWeb_Favarite> c = Robolectric.buildActivity(DTalkerWeb_Favarite.class, intent).setup();
        if (select >= 0) {
            ListView list = c.get().findViewById(R.id.dtalker_web_favorite_List_ListView01);
            list.performItemClick(null, select, select);
        }
        return c;
    }

    @Test
    public void favouritesAddListOpenAndDelete() throws Exception {
        DTalkerWeb web = start(DTalkerWeb.class, new Intent(Intent.ACTION_MAIN));
        typeAddress(web, "https://www.example.com/tenki.html");
        idle();

        menu(web, R.id.web_menu_Favarite_Add);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(add).getView();
        EditText title = form.findViewById(R.id.dtalker_web_favarite_add_editText1);
        EditText url = form.findViewById(R.id.dtalker_web_favarite_add_editText2);
        assertEquals("https://www.example.com/tenki.html", url.getText().toString());
        title.setText("天気,今日");
        ok(add);

        // The web screen is paused before the list opens and stopped after, as it would be when
        // covered by another activity.
        controller.pause();
        menu(web, R.id.web_menu_Favarite_List);
        ShadowActivity.IntentForResult open = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(DTalkerWeb_Favarite.class.getName(), open.intent.getComponent().getClassName());
        controller.stop();
        // Four built-in favourites come first, and the one just added is last.
        List<String> expected = Arrays.asList(
                "ドキュメントトーカ日本語音声合成エンジン,https://www.vendor.example/main/dtalkerAndroidSDK.html",
                "サンプル開発株式会社,https://www.vendor.example/",
                "Yahoo! JAPAN,https://m.yahoo.co.jp/",
                "Google,https://www.google.co.jp/",
                "天気今日,https://www.example.com/tenki.html");
        ActivityController<DTalkerWeb_Favarite> fav = favarite(open.intent, -1);
        assertEquals(expected, rows(fav.get()));
        fav.pause().stop().destroy();

        // after a restart the list is the same; Go opens the chosen page in the web screen
        fav = favarite(open.intent, 3);
        assertEquals(expected, rows(fav.get()));
        fav.get().findViewById(R.id.dtalker_web_favorite_button_go).performClick();
        assertTrue(fav.get().isFinishing());
        fav.pause().stop().destroy();
        shadowOf(web).receiveResult(open.intent, shadowOf(fav.get()).getResultCode(), shadowOf(fav.get()).getResultIntent());
        controller.restart().resume();
        idle();
        assertEquals("https://www.google.co.jp/", shadowOf(webView(web)).getLastLoadedUrl());

        // an edit to an empty address is kept; Delete then removes the edited row
        fav = favarite(open.intent, 4);
        fav.get().findViewById(R.id.dtalker_web_favorite_button_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dtalker_web_favarite_add_editText2)).setText("");
        ok(ShadowDialog.getLatestDialog());
        fav.pause().stop().destroy();
        fav = favarite(open.intent, 4);
        assertEquals("天気今日,", rows(fav.get()).get(4));
        // The row is opened for editing and confirmed once more, then deleted and confirmed,
        // leaving only the four built-in entries.
        fav.get().findViewById(R.id.dtalker_web_favorite_button_edit).performClick();
        ok(ShadowDialog.getLatestDialog());
        fav.get().findViewById(R.id.dtalker_web_favorite_button_delete).performClick();
        ok(ShadowDialog.getLatestDialog());
        fav.pause().stop().destroy();
        fav = favarite(open.intent, -1);
        assertEquals(expected.subList(0, 4), rows(fav.get()));
        fav.pause().stop().destroy();
    }
}
