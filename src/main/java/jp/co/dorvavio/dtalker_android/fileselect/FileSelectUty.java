/*
 * Extracts plain text from Word, PowerPoint, Excel and PDF files at a given path, and holds lookup
 * tables for file types and storage locations. Each static converter loads the file with its
 * library (docx4j, pptx4j or xlsx4j for the Office formats, a PDFBox port for PDF), walks the
 * content it selects and builds one String. Failures are not thrown: the exception message is
 * appended to the returned text, after any text already built. The converters share no state, so
 * they can be called in any order without creating an instance.
 */
package jp.co.dorvavio.dtalker_android.fileselect;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Text;
import org.pptx4j.Pptx4jException;
import org.pptx4j.jaxb.Context;
import org.pptx4j.model.ResolvedLayout;
import org.pptx4j.pml.GroupShape;
import org.xlsx4j.exceptions.Xlsx4jException;
import org.xlsx4j.model.CellUtils;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;
import org.xlsx4j.org.apache.poi.ss.usermodel.DateUtil;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.SheetData;
import org.xlsx4j.sml.Worksheet;

/**
 * Only the constructor touches instance state, and it just stores the Activity; every converter
 * below is static.
 */
public class FileSelectUty {
    private static final String TAG = "FILE_UTY";
    private static final boolean DBG = false;

    /**
     * Location codes 0 to 5; DRIVENAME has keys 0 to 4 only, so looking up DRIVE_AMAZON (5) there
     * returns null.
     */
    public static final int DRIVE_FAVORITE = 0;
    public static final int DRIVE_TERMINAL = 1;
    public static final int DRIVE_GOOGLE_DRIVE = 2;
    public static final int DRIVE_ONE_DRIVE = 3;
    public static final int DRIVE_DROPBOX = 4;
    public static final int DRIVE_AMAZON = 5;

    public static final String DRIVE_USER_NAME = "dt_file_select_user_name";
    public static final String DRIVE_LIST_RESULT = "dt_file_select_list_result";


    /**
     * Maps a lowercase extension without its dot to a type code; txt and csv share 1, and htm and
     * html share 2. Keys are case-sensitive, so "PDF" returns null unless the caller lowercases
     * first. The double-brace initializer builds an anonymous HashMap subclass that anyone can
     * still modify.
     */
    public static final HashMap<String, Integer> EXTENSION = new HashMap<String, Integer>() {{
        put("txt", 1);
        put("csv", 1);
        put("htm", 2);
        put("html", 2);
        put("docx", 3);
        put("pptx", 4);
        put("xlsx", 5);
        put("pdf", 6);
    }};

    /**
     * Maps a location code to the prefix shown before a path; codes 0 and 1 get an empty prefix.
     */
    public static final HashMap<Integer, String> DRIVENAME = new HashMap<Integer, String>() {{
        put(0,"");
        put(1,"");
        put(2,"GoogleDrive:");
        put(3,"OneDrive:");
        put(4,"Dropbox:");
    }};

    private Activity mActivity;

    public FileSelectUty(Activity activity) {
        mActivity = activity;
    }


    /**
     * Selects every w:t element (text run) in the main document part with XPath and writes each
     * run's value on its own line. Output is therefore one line per run, not per paragraph: a
     * paragraph made of runs "Hello" and " world" gives "Hello\n world\n". A load or XPath error
     * returns only its message, which the caller cannot tell apart from document text.
     */
    public static String docxToText(String path){
        StringBuilder stringBuilder = new StringBuilder();

        try {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(path));
            MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();

            try {
                @SuppressWarnings("unchecked")
                List<Object> allTexts = documentPart.getJAXBNodesViaXPath("//w:t", false);

                for (Object object : allTexts) {
                    // Each XPath match is a JAXBElement wrapping a Text node; the value is
                    // unwrapped before its string is read.
                    JAXBElement<?> jaxbElement = (JAXBElement<?>) object;
                    Object o = jaxbElement.getValue();
                    Text t = (Text) o;
                    stringBuilder.append(t.getValue() + "\n");
                }
            } catch (JAXBException e) {
                stringBuilder.append(e.getMessage());
            } catch (XPathBinderAssociationIsPartialException e) {
                stringBuilder.append(e.getMessage());
            }

        } catch (Docx4JException e) {
            stringBuilder.append(e.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Walks slides by index, writing a 1-based "page N" header for each (index 0 gives "page 1").
     * It then takes the shape tree of that slide's resolved layout, marshals it to XML and reduces
     * it to text with Html.fromHtml. If an exception stops the loop, the pages done so far are
     * kept and the message follows them.
     */
    public static String pptxToText(String path){
        StringBuilder stringBuilder = new StringBuilder();

        try {
            PresentationMLPackage pptxPackage = PresentationMLPackage.load(new File(path));
            MainPresentationPart pp = pptxPackage.getMainPresentationPart();


            for (int i=0; i<pp.getSlideCount(); i++) {
                SlidePart slide = pp.getSlide(i);
                String slide_filename = slide.getPartName().getName();
                stringBuilder.append("page " + (i+1) + "\n");

                String layout_xml = null;
                ResolvedLayout layoutPart = slide.getResolvedLayout();

                // A GroupShape is not a root element, so the PresentationML namespace and the
                // local name "spTree" are supplied to wrap it for marshalling.
                layout_xml = XmlUtils.marshaltoString(layoutPart.getShapeTree(), false, true,
                        Context.jcPML, "http://schemas.openxmlformats.org/presentationml/2006/main",
                        "spTree", GroupShape.class);

                Spanned spannedString;
                // Html.fromHtml(String) is deprecated from API 24 (N), so newer devices use the
                // two-argument form in legacy mode. Either way, tags it does not know are dropped
                // and their text content is kept, which leaves the shape text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    spannedString = Html.fromHtml(layout_xml);
                } else {
                    spannedString = Html.fromHtml(layout_xml, Html.FROM_HTML_MODE_LEGACY);
                }
                stringBuilder.append(spannedString.toString());
            }
        } catch (Pptx4jException e) {
            stringBuilder.append(e.getMessage());
        } catch (Docx4JException e) {
            stringBuilder.append(e.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Reads the worksheet at index sheet_number. Output is the part name, then for each row with
     * content a label line "<r>行目" followed by its cell texts joined by two spaces. For example,
     * row r=3 holding "A" and 12 yields "3行目\nA  12\n". Rows whose cells give no text are left out
     * entirely, label included.
     */
    public static String xlsxToText(String path, int sheet_number){
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder temp_stringBuilder = new StringBuilder();
        String temp_string = null;

        try {
            SpreadsheetMLPackage spreadSheetMLPackage = SpreadsheetMLPackage.load(new java.io.File(path));
            WorkbookPart workbookPart = spreadSheetMLPackage.getWorkbookPart();
            // Only the worksheet at index sheet_number is read. A missing part, sheet or sheet data returns
            // whatever has been built so far, which may be just the part name.
            WorksheetPart worksheetPart = workbookPart.getWorksheet(sheet_number);
            if(worksheetPart != null) {
                stringBuilder.append(worksheetPart.getPartName().getName() + "\n");
            }else{
                return stringBuilder.toString();
            }
            Worksheet sheet = worksheetPart.getJaxbElement();
            if(sheet == null){
                return stringBuilder.toString();
            }

            SheetData sheetData = sheet.getSheetData();
            if(sheetData == null){
                return stringBuilder.toString();
            }
            // The three custom date patterns are registered so that DataFormatter uses this
            // SimpleDateFormat for them instead of parsing them itself. Later reassignments of
            // simpleDateFormat in the loop do not change what was registered here.
            DataFormatter df = new DataFormatter(Locale.JAPAN);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("m/d/yy");
            df.addFormat("yyyy\"年\"m\"月\"d\"日\"", simpleDateFormat);
            df.addFormat("yyyy年m月d日", simpleDateFormat);
            df.addFormat("yyyy/m/d", simpleDateFormat);

            List<Row> rows = sheetData.getRow();
            // Rows come in file order; the label uses row.getR(), the row number stored in the
            // sheet, because rows without stored cells are absent and iRownum would not match it.
            for(int iRownum = 0, rowsSize = rows.size(); iRownum < rowsSize; iRownum++){

                Row row = rows.get(iRownum);

                String rowLabel = row.getR() + "行目\n";
                temp_stringBuilder = new StringBuilder();

                List<Cell> cells = row.getC();
                for(int iCellnum = 0, cellsSize = row.getC().size(); iCellnum < cellsSize; iCellnum ++) {

                    Cell cell = cells.get(iCellnum);
                    if(cell != null) {

                        // Cells whose type is not N (shared string, inline string, boolean, error
                        // and so on) are formatted directly. Numeric cells take the custom path
                        // below.
                        if(!cell.getT().equals(STCellType.N)) {
                            temp_string = df.formatCellValue(cell);
                        }else{
                            // 2 = formula cell
                            if (CellUtils.getCellType(cell) == 2) {
                                // The formula is removed only from the loaded cell object, so the
                                // following steps read the cell as its cached value v; nothing is
                                // written back to the file.
                                cell.setF(null);
                            }
                            temp_string = cell.getV();
                            // A cell without a cached value leaves temp_string null, so it adds
                            // neither text nor a separator.
                            if(temp_string != null) {
                                try {
                                    long p = CellUtils.getNumberFormatIndex(cell);
                                    String s = CellUtils.getNumberFormatString(cell);
                                    //日付
                                    double d = CellUtils.getNumericCellValue(cell);
                                    if (DateUtil.isCellDateFormatted(cell)) {
                                        Date date = CellUtils.getDateCellValue(cell);

                                        // Picks a Japanese pattern from the cell's number format
                                        // index. Any date-formatted index not listed, such as a
                                        // custom format, falls to year-month-day. For example,
                                        // index 20 with serial 0.5 gives a noon time, printed as
                                        // "12時0分".
                                        switch ((int) p) {
                                            case 22:
                                                simpleDateFormat = new SimpleDateFormat("yyyy年M月d日 H時m分");
                                                break;
                                            case 46:
                                                simpleDateFormat = new SimpleDateFormat("H時間m分ss秒");
                                                break;
                                            case 21:
                                                simpleDateFormat = new SimpleDateFormat("H時m分ss秒");
                                                break;
                                            case 47:
                                                simpleDateFormat = new SimpleDateFormat("m分ss.SS秒");
                                                break;
                                            case 45:
                                                simpleDateFormat = new SimpleDateFormat("m分ss秒");
                                                break;
                                            case 19:
                                                simpleDateFormat = new SimpleDateFormat("a h時m分ss秒");
                                                break;
                                            case 20:
                                                simpleDateFormat = new SimpleDateFormat("H時m分");
                                                break;
                                            case 18:
                                                simpleDateFormat = new SimpleDateFormat("a h時m分");
                                                break;
                                            case 17:
                                                simpleDateFormat = new SimpleDateFormat("yyyy年M月");
                                                break;
                                            case 16:
                                                simpleDateFormat = new SimpleDateFormat("M月d日");
                                                break;
                                            case 14:
                                                simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                                                break;
                                            case 15:
                                                simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                                                break;
                                            default:
                                                simpleDateFormat = new SimpleDateFormat("yyyy年M月d日");
                                                break;
                                        }
                                        temp_string = simpleDateFormat.format(date);
                                    } else {
                                        // Non-date numbers use DataFormatter. Only the first "$"
                                        // becomes "¥", and the amount is not converted: "$1,200"
                                        // becomes "¥1,200". The dollar sign is escaped because
                                        // replaceFirst takes a regex.
                                        temp_string = df.formatCellValue(cell);
                                        //通貨のとき変換する
                                        if(temp_string.contains("$")){
                                            temp_string = temp_string.replaceFirst("\\$","¥");
                                        }
                                    }
                                } catch (RuntimeException | Error e) {
                                    // Any exception or Error while formatting falls back to the
                                    // raw stored value, so a date serial such as 45000 appears as
                                    // that number.
                                    temp_string = cell.getV();
                                }
                            }

                        }
                        // cells are separated by two spaces
                        if (temp_string != null){
                            if(temp_string.length() > 0) {
                                temp_stringBuilder.append(temp_string);
                                // Inside the loop this test holds for every index, so each value
                                // is followed by two spaces; trim below removes the pair after the
                                // last value.
                                if(iCellnum <= cellsSize -1){
                                    temp_stringBuilder.append("  ");
                                }
                            }
                        }
                    }
                }
                // trim also removes leading and trailing whitespace from the first and last
                // values. A row whose values are all empty ends up empty and is skipped.
                temp_string = temp_stringBuilder.toString().trim();
                if(temp_string.length() > 0){
                    stringBuilder.append(rowLabel);
                    stringBuilder.append(temp_string + "\n");
                }
            }

        } catch (Docx4JException e) {
            stringBuilder.append(e.getMessage());
        } catch (Xlsx4jException e) {
            stringBuilder.append(e.getMessage());
        } catch (RuntimeException e) {
            stringBuilder.append(e.getMessage());
        } catch (Exception e) {
            stringBuilder.append(e.getMessage());
        } catch (Error e) {
            stringBuilder.append(e.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Loads the whole PDF and strips text from page 1 to the stripper's default end page, which
     * for a new PDFTextStripper covers every page. Load, strip and close failures each append a
     * message with their own prefix instead of throwing.
     */
    public static String pdfToText(String path){
        PDDocument document = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            document = PDDocument.load(new File(path));
        } catch (IOException e) {
            stringBuilder.append("Exception thrown while loading document to strip : " + e.getMessage());
        }

        // A failed load leaves document null, so extraction is skipped and only the load message
        // is returned.
        if (document != null) {
            try {

                PDFTextStripper stripper = new PDFTextStripper();

                int endPage = stripper.getEndPage();
                stripper.setStartPage(1);
                stripper.setEndPage(endPage);

                stringBuilder.append(stripper.getText(document));
            } catch (IOException e) {
                stringBuilder.append("Exception thrown while stripping text : " + e.getMessage());
            }catch(IllegalArgumentException e){
                stringBuilder.append("Exception thrown while stripping text : " + e.getMessage());
            } finally {
                // The document is closed whether or not stripping succeeded. A failure to close is
                // appended after any extracted text.
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                        stringBuilder.append("Exception thrown while closing document : " + e.getMessage());
                    }
                }
            }

        }

        return stringBuilder.toString();
    }

}
