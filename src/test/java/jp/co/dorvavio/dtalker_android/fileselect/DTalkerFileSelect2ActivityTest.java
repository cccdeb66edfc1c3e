/*
 * Tests DTalkerFileSelect2Activity from picker to reader. Each test starts the screen, takes the
 * ACTION_OPEN_DOCUMENT request it makes, and answers with a Uri from TestDocumentProvider for a
 * file written to a temporary folder. It then waits for the reader start with request code 1003.
 * txt and html files reach the reader as a path to unchanged bytes; docx, pptx, xlsx and pdf reach
 * it as extracted text. DT_Param's prefs file is seeded in setUp, and the tests check that the
 * reader gets that engine and that changes made in the reader are written back.
 */
package jp.co.dorvavio.dtalker_android.fileselect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.SharedStrings;
import org.docx4j.openpackaging.parts.SpreadsheetML.Styles;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.xlsx4j.sml.CTSst;
import org.xlsx4j.sml.CTStylesheet;
import org.xlsx4j.sml.SheetData;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DTalkerMainActivity;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DTalkerMainActivityTest;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Param;
import jp.co.dorvavio.dtalker_android.webbrowser.DTalkerWeb;
import jp.co.dorvavio.dtalker_android.webbrowser.DTalkerWebTest;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_MainActivity;

/**
 * The main screen's Document file row: the picker (answered by TestDocumentProvider) gives a file,
 * the screen turns it into text with the real docx4j / pdfbox-android and starts the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DTalkerFileSelect2ActivityTest {
    /**
     * The engine package seeded into the prefs; every reader intent must carry it.
     */
    private static final String ENGINE = "jp.co.dorvavio.DTalkerTtsDemo";
    /**
     * The SpreadsheetML namespace, added to each XML fragment so that it unmarshals into xlsx4j
     * types.
     */
    private static final String SML = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

    /**
     * Gives each test its own folder, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private TestDocumentProvider provider;
    private ActivityController<DTalkerFileSelect2Activity> controller;
    private DTalkerFileSelect2Activity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Mounted storage lets the screen open the picker; backWithoutStorageReturnsEngineAndSpeed
        // switches this off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered under its authority, so the Uris from provider.add resolve
        // when the screen opens them.
        provider = Robolectric.buildContentProvider(TestDocumentProvider.class)
                .create(TestDocumentProvider.AUTHORITY).get();
        // commit writes synchronously, so the screen reads engine ENGINE and speed 5 as soon as it
        // is created.
        context.getSharedPreferences("DT_Param", Context.MODE_PRIVATE).edit()
                .putString("dt_param_tts_package", ENGINE).putInt("dt_param_speed_index", 5).commit();
    }

    @After
    public void tearDown() {
        // A test that already destroyed the screen sets controller to null.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the screen with the intent the main screen's Document file row builds. */
    private Intent start() {
        // Returns the picker intent, or null when the screen opened no picker.
        Intent intent = new Intent(context, DTalkerFileSelect2Activity.class);
        intent.setAction(Intent.ACTION_MAIN);
        controller = Robolectric.buildActivity(DTalkerFileSelect2Activity.class, intent).setup();
        activity = controller.get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        return picker == null ? null : picker.intent;
    }

    /** Answers the picker with the file and waits for the reader the screen starts. */
    private Intent answer(Intent picker, File file) throws Exception {
        // The picker must ask for a single document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(provider.add(file)));
        // The reader starts only after work that an idle alone does not finish, so the loop
        // alternates idles with 20 ms sleeps for up to 120 seconds.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult reader = shadowOf(activity).getNextStartedActivityForResult();
            if (reader != null) {
                assertEquals(1003, reader.requestCode);
                assertEquals(DTalkerHelp_MainActivity.class.getName(), reader.intent.getComponent().getClassName());
                // The reader's title is the picked file's name, and the progress bar must be
                // hidden again by the time the reader starts.
                assertEquals(file.getName(), reader.intent.getStringExtra("_dtalker_help_title_"));
                assertEquals(ENGINE, reader.intent.getStringExtra("_dtalker_help_engine_name_"));
                assertEquals(View.INVISIBLE, activity.findViewById(R.id.fileSelect_progressBar).getVisibility());
                return reader.intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the reader was not started");
    }

    private String textTo(Intent reader) {
        // Extracted text goes inline in the content extra, with both the file and web flags false.
        assertFalse(reader.getBooleanExtra("_dtalker_help_url_is_file_", true));
        assertFalse(reader.getBooleanExtra("_dtalker_help_is_web_", true));
        return reader.getStringExtra("_dtalker_help_content_");
    }

    private byte[] fileTo(Intent reader, boolean web) throws Exception {
        assertTrue(reader.getBooleanExtra("_dtalker_help_url_is_file_", false));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(web, reader.getBooleanExtra("_dtalker_help_is_web_", !web));
        // The content extra holds a path, and its bytes are compared with the source file.
        return Files.readAllBytes(new File(reader.getStringExtra("_dtalker_help_content_")).toPath());
    }

    private File write(String name, String text, Charset cs) throws Exception {
        File f = tmp.newFile(name);
        // Encodes the text in the given charset, so the screen receives exactly those bytes.
        Files.write(f.toPath(), text.getBytes(cs));
        return f;
    }

    @Test
    public void txtGoesAsFileAndTheReadersReturnReopensThePicker() throws Exception {
        File utf8 = write("天気.txt", "今日は良い天気です。\nIt is fine today.\n", StandardCharsets.UTF_8);
        Intent reader = answer(start(), utf8);
        assertArrayEquals(Files.readAllBytes(utf8.toPath()), fileTo(reader, false));

        shadowOf(activity).receiveResult(reader, Activity.RESULT_CANCELED, new Intent());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File sjis = write("メモ.txt", "シフトJISの文章です。\n", Charset.forName("Shift_JIS"));
        assertEquals("シフトJISの文章です。\n", new String(fileTo(answer(picker, sjis), false), "Shift_JIS"));
    }

    @Test
    public void engineAndSpeedChangedInTheReaderReachDtParamAndTheMainScreen() throws Exception {
        String keiko = "jp.co.dorvavio.dtalkerttskeiko";
        DTalkerMainActivityTest.installTtsEngine(context, keiko, "恵子");
        context.getSharedPreferences("DT_Param", Context.MODE_PRIVATE).edit().putInt("dt_param_speed_index", 2).commit();
        ActivityController<DTalkerMainActivity> main = Robolectric.buildActivity(DTalkerMainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        ListView rows = main.get().findViewById(R.id.dtalker_main_ListView01);
        // Position 1 is the Document file row; the intent it starts is reused so the file screen
        // gets exactly what the main screen builds.
        rows.performItemClick(null, 1, 1);
        Intent doc = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The main screen is stopped while the file screen is in front, so the later restart
        // replays a real return.
        main.pause().stop();
        controller = Robolectric.buildActivity(DTalkerFileSelect2Activity.class, doc).setup();
        activity = controller.get();
        File txt = write("天気.txt", "今日は良い天気です。\n", StandardCharsets.UTF_8);

        // a reader closed with no change leaves the voice as it was; then speed up twice and another engine
        for (int change = 0; change < 2; change++) {
            Intent readerIntent = answer(shadowOf(activity).getNextStartedActivityForResult().intent, txt);
            ActivityController<DTalkerHelp_MainActivity> reader =
                    Robolectric.buildActivity(DTalkerHelp_MainActivity.class, readerIntent).setup();
            if (change == 1) {
                shadowOf(reader.get()).clickMenuItem(R.id.menu_dthelp_speak_rate_up);
                shadowOf(reader.get()).clickMenuItem(R.id.menu_dthelp_speak_rate_up);
                shadowOf(reader.get()).clickMenuItem(R.id.menu_dthelp_select_tts);
                AlertDialog engines = ShadowAlertDialog.getLatestAlertDialog();
                for (int i = 0; i < engines.getListView().getCount(); i++) {
                    // The engine list order is not fixed, so the engine is picked by its label.
                    if ("恵子".equals(engines.getListView().getItemAtPosition(i))) shadowOf(engines).clickOnItem(i);
                }
                engines.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Back makes the reader set its result, which the test then hands to the file screen
            // as the system would.
            reader.get().onBackPressed();
            shadowOf(activity).receiveResult(readerIntent, shadowOf(reader.get()).getResultCode(),
                    shadowOf(reader.get()).getResultIntent());
            reader.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // A fresh instance reads the prefs, proving the values were stored and not just held
            // in memory.
            DT_Param saved = new DT_Param(context);
            assertEquals(change == 0 ? ENGINE : keiko, saved.getPackageName());
            assertEquals(change == 0 ? 2 : 5, saved.getSpeedIndx());
        }

        // the picker reopened; cancelled, the screen closes and the main screen reads with that voice
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        main.restart().resume();
        // Position 0 is Clipboard, whose reader intent must carry the engine chosen in the reader.
        rows.performItemClick(null, 0, 0);
        assertEquals(keiko, shadowOf(main.get()).getNextStartedActivity().getStringExtra("_dtalker_help_engine_name_"));
        rows.performItemClick(null, 2, 2);
        ActivityController<DTalkerWeb> web = Robolectric.buildActivity(DTalkerWeb.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        // The shadow does not call the init listener by itself, so it is called with SUCCESS here
        // to make the web screen apply the saved voice.
        shadowOf(DTalkerWebTest.tts(web.get())).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The expected value is what DTalkerWebTest.rate reads for the speed saved in the reader.
        assertEquals(170, DTalkerWebTest.rate(web.get()));
        web.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void htmlGoesAsWebFile() throws Exception {
        File html = write("page.html", "<html><body><p>ホームページを読みます。</p></body></html>", StandardCharsets.UTF_8);
        assertArrayEquals(Files.readAllBytes(html.toPath()), fileTo(answer(start(), html), true));
    }

    @Test
    public void docxGoesAsTextOneRunPerLine() throws Exception {
        File f = tmp.newFile("文書.docx");
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("こんにちは、文書です。");
        word.getMainDocumentPart().addParagraphOfText("Hello docx.");
        word.save(f);
        assertEquals("こんにちは、文書です。\nHello docx.\n", textTo(answer(start(), f)));
    }

    @Test
    public void pptxGoesAsTextPageBySlide() throws Exception {
        File f = tmp.newFile("発表.pptx");
        PresentationMLPackage show = PresentationMLPackage.createPackage();
        SlideLayoutPart layout = (SlideLayoutPart) show.getParts().getParts()
                .get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
        SlidePart slide = PresentationMLPackage.createSlidePart(show.getMainPresentationPart(), layout,
                new PartName("/ppt/slides/slide1.xml"));
        slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(XmlUtils.unmarshalString(
                "<p:sp xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
                + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\">"
                + "<p:nvSpPr><p:cNvPr id=\"2\" name=\"Title 1\"/><p:cNvSpPr/><p:nvPr><p:ph type=\"title\"/></p:nvPr></p:nvSpPr>"
                + "<p:spPr/><p:txBody><a:bodyPr/><a:p><a:r><a:t>スライドの見出し</a:t></a:r></a:p>"
                + "<a:p><a:r><a:t>Slide text</a:t></a:r></a:p></p:txBody></p:sp>",
                org.pptx4j.jaxb.Context.jcPML));
        show.save(f);
        assertEquals("page 1\nスライドの見出し \n\nSlide text \n\n", textTo(answer(start(), f)));
    }

    private static Object sml(String xml) throws Exception {
        // Unmarshals with the xlsx4j context and unwraps any JAXBElement, so the casts at the call
        // sites get the plain type.
        return XmlUtils.unwrap(XmlUtils.unmarshalString(xml, org.xlsx4j.jaxb.Context.jcSML));
    }

    @Test
    public void xlsxGoesAsTextRowByRowWithJapaneseDatesTimesAndYen() throws Exception {
        File f = tmp.newFile("表.xlsx");
        SpreadsheetMLPackage book = SpreadsheetMLPackage.createPackage();
        WorksheetPart sheet = book.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
        Styles styles = new Styles(new PartName("/xl/styles.xml"));
        styles.setJaxbElement((CTStylesheet) sml("<styleSheet " + SML + "><cellXfs><xf numFmtId=\"0\" xfId=\"0\"/>"
                + "<xf numFmtId=\"14\" xfId=\"0\" applyNumberFormat=\"1\"/><xf numFmtId=\"5\" xfId=\"0\" applyNumberFormat=\"1\"/>"
                + "<xf numFmtId=\"20\" xfId=\"0\" applyNumberFormat=\"1\"/></cellXfs>"
                + "<cellStyles><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>"));
        book.getWorkbookPart().addTargetPart(styles);
        SharedStrings strings = new SharedStrings(new PartName("/xl/sharedStrings.xml"));
        // The shared strings are indexed 0, 1 and 2; cells with t="s" refer to them by that index.
        strings.setJaxbElement((CTSst) sml("<sst " + SML + "><si><t>品名</t></si><si><t>Price</t></si><si><t>りんご</t></si></sst>"));
        book.getWorkbookPart().addTargetPart(strings);
        sheet.getContents().setSheetData((SheetData) sml("<sheetData " + SML + ">"
                + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                + "<row r=\"3\"><c r=\"A3\" t=\"s\"><v>2</v></c><c r=\"B3\"><v>120.5</v></c>"
                + "<c r=\"C3\" s=\"1\"><v>45366</v></c><c r=\"D3\" s=\"2\"><v>1500</v></c><c r=\"E3\" s=\"3\"><v>45366.625</v></c></row></sheetData>"));
        book.save(f);
        // The text begins with the worksheet part name on its own line.
        assertEquals("/xl/worksheets/sheet1.xml\n1行目\n品名  Price\n3行目\nりんご  120.5  2024年3月15日  ¥1,500  15時0分\n",
                textTo(answer(start(), f)));
    }

    @Test
    public void pdfGoesAsText() throws Exception {
        File f = tmp.newFile("paper.pdf");
        // pdfbox-android needs its resources initialised with a context before fonts are used.
        PDFBoxResourceLoader.init(context);
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        // One line of Helvetica text; the expected output is that line plus a newline.
        cs.newLineAtOffset(72, 700);
        cs.showText("Hello PDF reader.");
        cs.endText();
        cs.close();
        doc.save(f);
        doc.close();
        assertEquals("Hello PDF reader.\n", textTo(answer(start(), f)));
    }

    @Test
    public void unknownKindEndsBackOnTheMainScreen() throws Exception {
        Intent picker = start();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(provider.add(write("古い.doc", "old word file", StandardCharsets.UTF_8))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fileSelect_progressBar).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPickReturnsToTheMainScreenLeavingDtParam() {
        Intent picker = start();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(ENGINE, context.getSharedPreferences("DT_Param", Context.MODE_PRIVATE).getString("dt_param_tts_package", null));
        assertEquals(5, context.getSharedPreferences("DT_Param", Context.MODE_PRIVATE).getInt("dt_param_speed_index", 0));
    }

    @Test
    public void backWithoutStorageReturnsEngineAndSpeed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(start());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(ENGINE, shadowOf(activity).getResultIntent().getStringExtra("ChangedTtsEngine"));
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("ChangedTtsSpeed", 0));
    }
}
