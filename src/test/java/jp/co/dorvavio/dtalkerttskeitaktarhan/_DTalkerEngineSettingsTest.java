/*
 * Robolectric tests of the engine settings screen, opened through an activity alias the way the
 * main screen's Voice settings opens it. start builds a fresh activity each time and destroys any
 * earlier one, so a second start shows what was saved. row, click, choose, answer and pick drive
 * the settings list, its dialogs and the document picker by row position. saved pauses and resumes
 * the screen, then reads the parameter file as one line of comma-separated values. The tests cover
 * sample speech, each setting row, the voice choice, opening other screens, the dictionary update
 * against a local server process, and importing and exporting the user dictionary in both the
 * app's own file form and the JEITA text form.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import static jp.co.dorvavio.dtalkerttskeitaktarhan.TestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Param;
import jp.co.dorvavio.dtalkerttsengine.UpdateDTalkerDictTest;
import jp.co.dorvavio.dtalkerttskeitaktarhan.TestSupport.Dict;
import jp.co.dorvavio.dtalkerttskeitaktarhan.TestSupport.Docs;

@RunWith(RobolectricTestRunner.class)
public class _DTalkerEngineSettingsTest {
    /**
     * Row positions in the settings list, in display order. Any change to the list's order must be
     * mirrored here.
     */
    private static final int SPEAK = 0, VOICE = 1, VOLUME = 2, INTONATION = 3, BAISOKU = 4, HIGHPASS = 5, KIGOU = 6,
            ROMAJI = 7, NUM = 8, EMOJI = 9, SPACECUT = 10, DEFAULT = 11, SYOSAI_YOMI = 12, SYOSAI = 13, USERDICTSELECT = 14,
            USERDICT = 15, DICX_READ = 16, DICX_WRITE = 17, JEITA_READ = 18, JEITA_WRITE = 19, UPDATE = 20,
            ACCESSIBILITY = 21, VERSION = 22;
    /**
     * The sample line expected when the default voice speaks.
     */
    private static final String TARO = "こんにちは、ドキュメントトーカ　太郎、デモバージョンの声です";
    /**
     * Parameter file contents once defaults apply: one line with a trailing newline.
     */
    private static final String DEFAULTS = "0,3,7,1,0,0,1,4,0,0,0,0,0\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The parameter file the screen writes under the app's files folder; one test checks that
     * _Parameter reports the same path.
     */
    private final File paramFile = new File(context.getFilesDir(), "DTalkerDict/DTalkerAndroidTtsTarohana_demo.dat");
    private ActivityController<_DTalkerEngineSettings> controller;
    /**
     * Fully qualified because android.os.Process is imported for the uid.
     */
    private java.lang.Process server;

    /** The main screen's Voice settings, with the engine label that its Voice select stored. */
    private static Intent voiceSettings(Context context) {
        // Names the alias component the main screen launches, with the voice label DT_Param builds
        // for this package as an extra.
        return new Intent(Intent.ACTION_MAIN).setClassName("jp.co.dorvavio.DTalkerTtsDemo", "jp.co.dorvavio.DTalkerTtsDemo.MainActivity")
                .putExtra("dtalker_settings_voice_name", new DT_Param(context).setPackageName(context.getPackageName()));
    }

    private _DTalkerEngineSettings start() {
        // Destroying the earlier activity first keeps only one settings screen alive.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(_DTalkerEngineSettings.class, voiceSettings(context)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("dtalker.dict.url");
        if (server != null) server.destroy();
    }

    private View row(int pos) {
        ListView list = controller.get().findViewById(R.id.dtalker_settings_ListView01);
        // Builds the row view from the adapter, because the ListView is not laid out.
        return list.getAdapter().getView(pos, null, list);
    }

    private String text1(int pos) {
        return ((TextView) row(pos).findViewById(R.id.toptext)).getText().toString();
    }

    private boolean checked(int pos) {
        // Reads the checked state from the content description ending in the settings_CheckOn
        // text, as a screen reader would hear it.
        return row(pos).getContentDescription().toString().endsWith(context.getString(R.string.settings_CheckOn));
    }

    private void click(int pos) {
        ListView list = controller.get().findViewById(R.id.dtalker_settings_ListView01);
        // Passes the built row as the view, with pos as both position and id.
        list.performItemClick(row(pos), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the row's dialog; returns the dialog's title and preselected item. */
    private String choose(int pos, int item) {
        click(pos);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Read before the click, which dismisses the dialog. The checked item is the one
        // preselected from the current setting; "音量:7", for example, is the title plus item 7.
        String shown = shadowOf(dialog).getTitle() + ":" + dialog.getListView().getCheckedItemPosition();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Presses the latest dialog's button; returns its message. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Confirms the row and answers its document picker with the document. */
    private void pick(int pos, Uri document) {
        click(pos);
        // The row first asks for confirmation, and the positive answer starts the picker.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity screen = shadowOf(controller.get());
        // Answers the picker request as if the user had chosen the given URI.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saved() throws Exception {
        // The file is read after a pause and resume, so it reflects what the screen has written.
        controller.pause().resume();
        return new String(Files.readAllBytes(paramFile.toPath()), "UTF-8");
    }

    @Test
    public void voiceSettingsOpensThroughTheAliasAndPlaysTheSampleOnTheAppsEngine() throws Exception {
        // Resolving the main screen's intent must land on this settings activity through the
        // alias's targetActivity.
        assertEquals(_DTalkerEngineSettings.class.getName(),
                context.getPackageManager().resolveActivity(voiceSettings(context), 0).activityInfo.targetActivity);
        // Opening the screen plays the sample at once.
        assertEquals("音声設定 太郎 デモ版", start().getTitle().toString());
        assertEquals(TARO, spoken());
        // the file the TTS service gives the engine
        assertEquals(paramFile.getPath(), new _Parameter(context).getParamFileName());
        assertEquals(DEFAULTS, saved());
        click(SPEAK);
        assertEquals(TARO, spoken());
        assertEquals("バージョン  2.3.5", text1(VERSION));
    }

    @Test
    public void eachSettingRowIsSavedAndShownOnTheNextOpen() throws Exception {
        start();
        // Each choose returns the dialog title with the item preselected before the new pick.
        assertEquals("音量:7", choose(VOLUME, 5));
        assertEquals("抑揚:1", choose(INTONATION, 2));
        assertEquals("高域除去:0", choose(HIGHPASS, 1));
        assertEquals("英字読み:4", choose(ROMAJI, 2));
        assertEquals("詳細読み辞書:0", choose(SYOSAI, 1));
        // Each of these four rows toggles on a click.
        for (int pos : new int[] {BAISOKU, KIGOU, NUM, EMOJI}) click(pos);
        // The emoji row, the last of the four clicks, speaks its message.
        assertEquals(context.getString(R.string.settings_MsgEmoji_0), spoken());
        click(SYOSAI_YOMI);
        assertEquals("0,3,5,2,1,1,0,2,0,0,1,1,1\n", saved());

        start();
        assertEquals(Arrays.asList("音量：5", "抑揚：2", "高域除去：1", "英字読み：2", "詳細読み辞書：1"),
                Arrays.asList(text1(VOLUME), text1(INTONATION), text1(HIGHPASS), text1(ROMAJI), text1(SYOSAI)));
        // The toggled states survive reopening the screen.
        assertEquals(Arrays.asList(true, true, false, false, false),
                Arrays.asList(checked(BAISOKU), checked(KIGOU), checked(NUM), checked(EMOJI), checked(SYOSAI_YOMI)));

        click(DEFAULT);
        // The reset asks for confirmation, and the positive answer restores DEFAULTS.
        assertEquals(context.getString(R.string.settings_Msg11_1), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(DEFAULTS, saved());
        assertTrue(checked(SYOSAI_YOMI));
    }

    @Test
    public void femaleVoiceIsKeptOnTheNextOpenAndPlaysOnTheAppsEngine() throws Exception {
        start();
        // Item 1 of the voice dialog chooses the other voice, and the title follows at once.
        assertEquals("音声:0", choose(VOICE, 1));
        assertEquals("音声設定 花子 デモ版", controller.get().getTitle().toString());
        click(SPEAK);
        assertEquals("こんにちは、ドキュメントトーカ　花子、デモバージョンの声です", spoken());

        assertEquals("音声設定 花子 デモ版", start().getTitle().toString());
        assertEquals("音声：花子 デモ版", text1(VOICE));
        // After picking item 1, the saved line starts with 1.
        assertTrue(saved().startsWith("1,"));
    }

    @Test
    public void voiceSettingsInAFreshProcessSavesInTheAppsFolder() {
        // Empty static paths make the screen start as if no path had been set up yet; the
        // parameter file must still land in the app's folder.
        ReflectionHelpers.setStaticField(_Parameter.class, "DTALKER_DATA_PATH", "");
        ReflectionHelpers.setStaticField(_Parameter.class, "DTALKER_USER_DICT_PATH", "");
        start();
        assertTrue(paramFile.exists());
    }

    @Test
    public void rowsOpenTheDictionaryScreensAndTheSystemSettings() {
        ShadowActivity screen = shadowOf(start());
        click(USERDICTSELECT);
        assertEquals(_DTalkerUserDictSelect.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        click(USERDICT);
        assertEquals(DTalkerUserDictList.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        click(ACCESSIBILITY);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, screen.getNextStartedActivity().getAction());

        // space cut needs usage access: without it the row stays off and offers the system screen
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT leaves usage access not explicitly allowed for this uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        click(SPACECUT);
        assertFalse(checked(SPACECUT));
        // The positive answer opens the system's usage access screen.
        assertEquals(context.getString(R.string.settings_Msg22_2), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, screen.getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, the same click turns the row on.
        click(SPACECUT);
        assertTrue(checked(SPACECUT));
    }

    @Test
    public void dictionaryUpdateReportsTheCommunicationError() throws Exception {
        // No server URL property is set in this test, so the update cannot connect. The progress
        // bar shows while the worker runs and hides when the error dialog appears.
        View progress = start().findViewById(R.id.dtalker_settings_progressBar);
        click(UPDATE);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.settings_Msg13_3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void dictionaryUpdateFoundIsFetchedOnYesAfterLeavingAndReturning() throws Exception {
        File served = new File(context.getCacheDir(), "served");
        served.mkdirs();
        Files.write(new File(served, "dtalkerdictx.txt").toPath(), "vc1.dicx,2024/06/15,lang\n".getBytes("UTF-8"));
        Files.write(new File(served, "vc1.dicx").toPath(), "lang 2".getBytes("UTF-8"));
        // Reuses the other test class's helper, which sets the URL property that tearDown clears.
        server = UpdateDTalkerDictTest.serve(served);
        start();
        click(UPDATE);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pausing and resuming while the update-found dialog is open checks that the dialog and
        // its answer survive leaving the screen.
        controller.pause().resume();
        assertEquals(context.getString(R.string.settings_Msg13_2), answer(DialogInterface.BUTTON_POSITIVE));
        // The download runs off the main thread, so the test waits until the done message is
        // shown.
        TestSupport.waitFor(() -> context.getString(R.string.settings_Msg13_4).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("lang 2", new String(Files.readAllBytes(new File(new _Parameter(context).getDTalkerDictPath(), "vc1.dicx").toPath()), "UTF-8"));
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.dtalker_settings_progressBar).getVisibility());
    }

    @Test
    public void userDictionaryFileIsImportedAndExported() throws Exception {
        // Serves the export target name and two files to import.
        Docs.register(new File(context.getCacheDir(), "picked"), "dtalker_vc2.dicx", "vc2.dicx", "vc2.dicx.old");
        File picked = new File(Docs.root, "dtalker_vc2.dicx"), internal = new File(context.getFilesDir(), "DTalkerDict/vc2.dicx");
        byte[] dicx = new byte[3000];
        byte[] copyright = "Copyright(C) Example Speech Works".getBytes("UTF-8");
        System.arraycopy(copyright, 0, dicx, 966, copyright.length);
        dicx[2999] = 7;
        Files.write(picked.toPath(), dicx);
        Files.write(new File(Docs.root, "vc2.dicx.old").toPath(), new byte[1024]);
        Files.write(new File(Docs.root, "vc2.dicx").toPath(), new byte[0]);
        start();

        // a file without the header is refused; an empty one is taken
        pick(DICX_READ, Docs.document("vc2.dicx.old"));
        assertEquals("このファイルは読み込めません。", ShadowToast.getTextOfLatestToast());
        pick(DICX_READ, Docs.document("vc2.dicx"));
        // An empty file is taken after a further confirmation.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(internal.exists() && internal.length() == 0);

        pick(DICX_READ, Docs.document("dtalker_vc2.dicx"));
        assertEquals("dtalker_vc2.dicx " + context.getString(R.string.settings_import_user_dictionary_message2),
                answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Arrays.equals(dicx, Files.readAllBytes(internal.toPath())));
        assertEquals(context.getString(R.string.settings_import_user_dictionary_done), ShadowToast.getTextOfLatestToast());

        // an earlier export in the chosen folder is replaced
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        pick(DICX_WRITE, Docs.tree());
        assertEquals("picked " + context.getString(R.string.settings_export_user_dictionary_message2),
                answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Arrays.equals(dicx, Files.readAllBytes(picked.toPath())));
        assertEquals(context.getString(R.string.settings_export_user_dictionary_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jeitaExportAndImportRoundTripTheUserDictionary() throws Exception {
        Docs.register(new File(context.getCacheDir(), "picked"), "vc2jeita.txt");
        // Seeds two entries, one carrying the ＾ accent mark, and keeps the engine's listing to
        // compare after the round trip.
        Dict dict = new Dict(context).add("東京", "トウキョウ", 96, 49).add("大阪", "オ＾オサカ", 80, 48);
        List<String> entries = dict.entries();
        start();

        pick(JEITA_WRITE, Docs.tree());
        assertEquals("picked " + context.getString(R.string.settings_export_jeita_dictionary_message2),
                answer(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> context.getString(R.string.settings_Msg24_1).equals(ShadowToast.getTextOfLatestToast()));
        // The export writes a header line with today's date in root-locale format, then CRLF-ended
        // rows with an empty second field. The ＾ mark is written as ’.
        assertEquals(",###STD=IT-4008### by CSD:" + new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(new Date())
                + ":(Android)\r\n東京,,トウキョウ,96,49\r\n大阪,,オ’オサカ,80,48\r\n",
                new String(Files.readAllBytes(new File(Docs.root, "vc2jeita.txt").toPath()), "UTF-8"));

        // Deleting both entries makes the import's effect visible.
        dict.delete("東京", "トウキョウ");
        dict.delete("大阪", "オ＾オサカ");
        pick(JEITA_READ, Docs.document("vc2jeita.txt"));
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> context.getString(R.string.settings_Msg23_1).equals(ShadowToast.getTextOfLatestToast()));
        // The import restores the same entries in the same order, with ’ read back as ＾.
        assertEquals(entries, dict.entries());
        // This test owns its Dict, so it closes it here.
        dict.close();
    }
}
