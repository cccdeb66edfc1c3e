/*
 * Imports and exports a speech engine's user dictionary as comma-separated text through content
 * URIs. The constructor opens an engine session whose id every later engine call uses, and release
 * ends it. Callers set the source or destination URI, optionally a listener, then call readStart
 * or writeStart. The work runs on a background thread in doInBackground, and the integer result
 * becomes a toast on the main thread and is passed to the listener. Writing converts each engine
 * entry's reading marks into the file's notation, and reading converts them back before adding
 * each entry to the engine.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DTalkerUserDictJeitaFormat {
    private static final String TAG = "JEITA";
    @SuppressWarnings("unused")
    private static final boolean DBG = false;

    /**
     * Every file must begin with this prefix: write puts it first, and read rejects a file whose
     * first line lacks it.
     */
    private static final String	HEADER_STRING = ",###STD=IT-4008###";
    /**
     * Paired by index with BidakuonT, so the character at position i in one matches position i in
     * the other; both must keep the same length and order.
     */
    private static final String BidakuonF = "カキクケコサシスセソタチツテトハヒフヘホ";
    private static final String BidakuonT = "ガギグゲゴザジズゼゾダヂヅデドバビブベボ";

    private Context mContext;
    private DTalkerTtsCntlAndroidTts mDTS;
    private int mId; 
    private Uri mSrcUri;
    private Uri mDstUri;
    private DTalkerUserDictJeitaFormatListener mListener = null;

    public interface DTalkerUserDictJeitaFormatListener {
        void onDTalkerUserDictJeitaFormat(int result);
    }


    public DTalkerUserDictJeitaFormat(Context context) {
        mContext = context;
        _Parameter param = new _Parameter(mContext);
        mDTS = new DTalkerTtsCntlAndroidTts(mContext);
        // The returned id names this engine session and is passed to every ics_ call in this
        // class; release finalizes it, so no read or write should start after release.
        mId = mDTS.ics_native_LngSetup(
                param.getDTalkerDictPath(),
                param.getUserDictPath(),
                param.getParamFileName()
            );
        mSrcUri = null;
        mDstUri = null;
    }

    public void release() {
       mDTS.ics_native_finalize(mId);
    }
	
    public void setOnDTalkerUserDictJeitaFormatListener(DTalkerUserDictJeitaFormatListener listener) {
        mListener = listener;
    }

    public void setSrcUri(Uri uri) {
    	mSrcUri = uri;
    }

    public void setDstUri(Uri uri) {
    	mDstUri = uri;
    }

    public void readStart() {
        DTalkerUserDictJeitaFormatTask("read");
    }

    public void writeStart() {
        DTalkerUserDictJeitaFormatTask("write");
    }

    /**
     * Result codes seen by the toast and listener: 0 read succeeded, 1 write succeeded, 2 write
     * failed, 3 read failed or header missing, 4 source not found. 0 is also returned when the
     * engine is absent or cmd is unknown, so it does not by itself prove entries were read.
     */
    private void DTalkerUserDictJeitaFormatTask(final String cmd) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable mShowRunnable = new Runnable() {
            public void run() {
                final Integer result = DTalkerUserDictJeitaFormat.this.doInBackground(cmd);
                handler.post(new Runnable() {
                    public void run() {
                        switch(result) {
                        case 0:
                            Toast.makeText(mContext, mContext.getString(R.string.settings_Msg23_1), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(mContext, mContext.getString(R.string.settings_Msg24_1), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(mContext, "Write error JEITA format dictionary.", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(mContext, "Read error JEITA format dictionary.", Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(mContext, "File not found JEITA format dictionary.", Toast.LENGTH_SHORT).show();
                            break;
                         default:
                            break;
                        }
                        // The listener runs on the main thread after the toast, and also for
                        // results the switch ignores.
                        if(mListener != null) {
                            mListener.onDTalkerUserDictJeitaFormat(result);
                        }
                    }
                });
            }
        };
        // Each call gets its own thread, so two calls can run at the same time.
        // The thread ends once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(mShowRunnable);
        executor.shutdown();
    }

    private Integer doInBackground(String cmd) {
        if(mDTS == null){
            return 0;
        }
        if(cmd.equals("write")){
            OutputStream os = null;
            try {
            	os = mContext.getContentResolver().openOutputStream(mDstUri);
                // The header carries the CSD marker, which read checks before it trusts the
                // part-of-speech and conjugation columns. getBytes uses the platform default
                // charset, UTF-8 on Android, which matches the UTF-8 reader used for import.
                os.write((HEADER_STRING + " by CSD:" + DateFormat.format("yyyy/MM/dd", Calendar.getInstance()).toString() + ":(Android)\r\n").getBytes());
                int npos = 0;
                boolean ncon = true;
                // Walks entries by index from 0 until ics_getUsrDictContents returns false; the
                // four getters are called only after it succeeds for the current index.
                while(ncon == true) {
                    ncon = mDTS.ics_getUsrDictContents(mId, npos);
                    if(ncon == true) {
                        String rkanj = mDTS.ics_getUsrDictContentsKanj(mId);
                        rkanj = rkanj.replace(" ", "");
                        String rbuff = mDTS.ics_getUsrDictContentsKana(mId);
                        int rhins = mDTS.ics_getUsrDictContentsHins(mId);
                        int rkatu = mDTS.ics_getUsrDictContentsKatu(mId);
                        // Maps engine accent marks to file notation, and read reverses these
                        // three: for example, ＊ becomes ’０ here and ’０ becomes ＊ on import. The
                        // later replacements fold rare kana into common ones and are not undone on
                        // read.
                        String wkana = rbuff.replaceAll("＾", "’");
                        wkana = wkana.replaceAll("＊", "’０");
                        wkana = wkana.replaceAll("”", "’１");
                        wkana = wkana.replaceAll("ヂ", "ジ");
                        wkana = wkana.replaceAll("ヅ", "ズ");
                        wkana = wkana.replaceAll("ヮ", "ワ");
                        wkana = wkana.replaceAll("ヰ", "イ");
                        wkana = wkana.replaceAll("ヱ", "エ");
                        wkana = wkana.replaceAll("ヲ", "オ");
                        wkana = wkana.replaceAll("ヵ", "カ");
                        wkana = wkana.replaceAll("ヶ", "ケ");
                        wkana = wkana.replaceAll("・", "");
                        wkana = wkana.replaceAll("ウ゛", "ヴ");

                        int nbuff = wkana.length();
                        int pos = 0;
                        int npos1 = -1;
                        // Each ゜ is merged into the character before it when that character
                        // appears in BidakuonF. For カ゜ the index is 0, so both characters become
                        // ガ. A ゜ after any other character, or at the start, stays in place.
                        while(pos < nbuff){
                            npos1 = wkana.indexOf("゜", pos);
                            if(npos1 < 0)
                                break;
                            String fchr = "";
                            if(npos1 > 0)    fchr = wkana.substring(npos1 - 1, npos1);
                            String tchr = checkBidakuon(fchr);
                            if(tchr.length() > 0){
                            	// Drops both the base character and the mark, so the string gets
                            	// one character shorter.
                            	String chr1 = wkana.substring(0, npos1 - 1);
                            	String chr2 = wkana.substring(npos1 + 1);
                            	wkana = chr1 + tchr + chr2;
                            }
                            pos = npos1 + 1;
                        }

                        // the second field is left empty
                        String wrdata = rkanj + ",," + wkana + ","+ String.valueOf(rhins) + "," + String.valueOf(rkatu) + "\r\n";
                        os.write(wrdata.getBytes());
                        npos++;
                    }
                }
                os.flush();
                os.close();
                os = null;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return 2;
            } finally {
                // Cleanup after an earlier failure; errors here are swallowed.
                try {
                    // os is set to null after a successful close, so this runs only when the try
                    // block stopped early.
                    if(os != null) {
                    	os.flush();
                        os.close();
                    }
                } catch (IOException e) {
                }
            }
            // Reached only after the loop ends normally, since an IOException returns 2 first.
            // openOutputStream signals a missing target with FileNotFoundException, a subclass of
            // IOException, so that case also reports 2 rather than 4.
            return 1;
        }else if(cmd.equals("read")){
        	BufferedReader reader = null;
        	InputStreamReader input = null;
            try {
            	InputStream is = mContext.getContentResolver().openInputStream(mSrcUri);
                // Read Data ///////////////////////////////////////////////////////////////////
                input = new InputStreamReader(is, "UTF-8");
                reader = new BufferedReader(input);

                boolean check = true;
                String text = reader.readLine();
                // Strips a UTF-8 byte order mark so the header check still matches files saved
                // with one.
                if(text != null && text.startsWith("\uFEFF"))	text = text.substring(1); 
                if(text == null || text.startsWith(HEADER_STRING) == false) check = false;
                if(check) {
                    boolean cdsflg = (text.contains("CSD")) ? true : false;
                    while ((text = reader.readLine()) != null) {
                        // split drops trailing empty fields, so a row like 語,読み, has only two
                        // fields and the next check skips it.
                        String[] fields = text.split(",");
                        if(fields.length <= 2)	continue;
                        if((fields[0].length() == 0) ||
                           ((fields[2].length() == 0) && (fields[1].length() == 0))) {
                            continue;
                        }
                        // When column 2 is empty, column 1 supplies the reading; rows with a
                        // headword but neither reading were already skipped.
                        if(fields[2].length() == 0) {
                        	fields[2] = fields[1];
                        }
                        // These defaults apply when the header lacks CSD or a number fails to
                        // parse. A bad column 3 resets both values, while a bad column 4 resets
                        // only rkatu.
                        int rhins = 32;
                        int rkatu = 1;
                        if(cdsflg) {
                            try {
                                rhins = (fields.length > 3) ? Integer.parseInt(fields[3]) : 32;
                                try {
                                    rkatu = (fields.length > 4) ? Integer.parseInt(fields[4]) : 1;
                                } catch (NumberFormatException e) {
                                    rkatu = 1;
                                }
                            } catch (NumberFormatException e) {
                                    rhins = 32;
                                    rkatu = 1;
                            }
                        }
                        // Order matters here: the digit forms must be replaced before the bare ’
                        // becomes ＾, or ’０ would turn into ＾０.
                        String wkana = fields[2].replaceAll("’０", "＊");
                        wkana = wkana.replaceAll("’１", "”");
                        wkana = wkana.replaceAll("’２", "＾");
                        wkana = wkana.replaceAll("’", "＾");
                        String rkanj = fields[0].replace(" ", "");
                        mDTS.ics_addUsrDict(mId, rkanj, wkana, rhins, rkatu);
                    }
                }
                // With a bad or empty header, no entries are added and 3 is returned.
                return check ? 0 : 3;
            } catch (FileNotFoundException e1) {
                Log.e(TAG, e1.toString());
                return 4;
	        } catch (IOException e) {
	            Log.e(TAG, e.toString());
	            return 3;
	        } finally {
	            try {
	                if(reader != null)	reader.close();
	                if(input != null)	input.close();
	            } catch (IOException e) {
	            }
	        }
        }
        return 0;
    }

	/**
	 * Returns the character at the same index in BidakuonT, or an empty string when schr is empty
	 * or not found; callers pass only empty or single-character input.
	 */
	private String checkBidakuon(String schr) {
	    String tchr = "";
	    int pos = BidakuonF.indexOf(schr);
	    // an empty string would match at index 0
	    if(pos >= 0 && schr.length() > 0){
	        tchr = BidakuonT.substring(pos, pos+1);
	    }
	    return tchr;
	}
}
