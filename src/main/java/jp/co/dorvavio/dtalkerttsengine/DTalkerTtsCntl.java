/*
 * Wraps several native Japanese speech engines behind one controller. openDTalker maps a voice
 * number to dictionary, parameter and archive files and has VoiceDictChecker install the
 * dictionaries. It then opens a native engine whose integer handle, kept in mTts, most later
 * native calls receive. Speaking calls and the public parameter setters do not synthesize
 * directly: they append a string and a mode code to a fixed 100-slot queue and start a
 * SpeakAsyncThread built with this controller, while queGetString and queGetMode take entries back
 * off the head. The queue, busy flag and stop flag are guarded by this object's monitor, while
 * pause, resume and position commands are plain fields written here for the consumer.
 */
package jp.co.dorvavio.dtalkerttsengine;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Random;

public class DTalkerTtsCntl {
    private static final String TAG = "DTalkerTtsCntl";
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;

    private static String mVersion = "2.4.0";
    /**
     * Upper bound for voice numbers in speak1, setVoiceEx and setVoice. Numbers 8 and 9 pass those
     * checks but are only honoured by the in-place switch in setVoiceEx; the reopen path stops at
     * 7.
     */
    private static final int MAX_VOICE = 9;

    private static final int mVoice0Enabled = 1;
    private static final int mVoice1Enabled = 1;
    private static final int mVoice2Enabled = 1;
    private static final int mVoice3Enabled = 1;
    private static final int mVoice4Enabled = 1;
    private static final int mVoice5Enabled = 1;

    /**
     * While these stay 0, openDTalker refuses voices 6 and 7 with -2 before touching any state.
     */
    private static final int mVoice6Enabled = 0;
    private static final int mVoice7Enabled = 0;

    /**
     * The dictionary, parameter and archive names come in matched sets per voice. openDTalker
     * copies one set into mSynthDictName, mParamFile (prefixed with the basic dictionary folder)
     * and mSynthZipFile.
     */
    private static final String DICFILE_TARO = "High16.vsd";
    private static final String DICFILE_KEIKO = "keiko16.vsd";
    private static final String DICFILE_TAKASHI = "takashi16.vsd";
    private static final String DICFILE_HTS_REIKA = "mochida_16kHz_60dim.htsvoice";
    private static final String DICFILE_HTS_REIKA0 = "mochida.htsvoice";
    private static final String DICFILE_HTS_M001  ="nitech_jp_atr503_m001.htsvoice";

    private static final String PARFILE_TARO = "high16param.dat";
    private static final String PARFILE_KEIKO = "keiko16param.dat";
    private static final String PARFILE_TAKASHI = "takashi16param.dat";
    private static final String PARFILE_HTS_REIKA = "mochida_16kHz.dat";
    private static final String PARFILE_HTS_REIKA0 = "mochida.htsvoice.dat";
    private static final String PARFILE_HTS_M001 = "nitech_jp_atr503_m001.dat";

    private static final String ZIPFILE_TARO = "High16.zip";
    private static final String ZIPFILE_KEIKO = "Keiko16.zip";
    private static final String ZIPFILE_TAKASHI = "Takashi16.zip";
    private static final String ZIPFILE_HTS_REIKA = "mochida_16kHz_60dim.htsvoice.zip";
    private static final String ZIPFILE_HTS_REIKA0 = "mochida.htsvoice.zip";
    private static final String ZIPFILE_HTS_M001 ="nitech_jp_atr503_m001.htsvoice.zip";

    /**
     * Default language dictionary archive handed to checkLangDictAndCopyNew; the constructor
     * installs it and setGengoDictZipFile can replace it.
     */
    private static final String GENGO_ZIP = "GengoDictX.zip";


    /**
     * Folder under the app's private files directory that the constructor and the path setters
     * fall back to for the basic, user and synthesis dictionaries.
     */
    protected static final String DT_DICT_DEFAULT_FOLDER = "DTalkerDict";

    /**
     * Shared by every instance; only the demo-notice decisions in speak1 and sing draw from it.
     */
    private static Random mRand = new Random();

    static {
        // Runs once when the class is initialized. If any library can't be found,
        // System.loadLibrary throws UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("dtalkertts_syt_native-lib");
        System.loadLibrary("dtalkertts_sytfs_native-lib");
        System.loadLibrary("dtalkertts_hts_native-lib");
        System.loadLibrary("dtalkertts_android_native-lib");
    }

    /**
     * Nonzero makes speak1 and sing sometimes queue a demo notice; setDemoVersion sets it to 16
     * and resetDemoVersion clears it.
     */
    protected int mDemoVersion = 0;
    /**
     * When false, every public speaking method returns -1 without queuing anything; setEnable
     * toggles it.
     */
    private boolean mEnabled = true;

    /**
     * Voice number last selected by openDTalker or setVoiceEx; getVoiceName and the voice % 2
     * selection read it.
     */
    protected int mVoice = 0;

    /**
     * Engine family and sub-voice passed to _openDTalkerTtsEngine; openDTalker overwrites both for
     * voices 0 to 5.
     */
    private int mEngine = 0;
    private int mEngineVoice = 0;
    private String mGengoZipFile = "";
    private String mSynthZipFile = "";
    private String mSynthDictName  ="";
    private String mParamFile = "" ;
    /**
     * Only voices 4 and 5 set this, and it is passed on every open, so after one of those voices
     * it keeps its value for later opens of other voices.
     */
    private String mHTS_SytName  ="";

    /**
     * Each open reapplies these fields to the engine, with mVoiceSpeed as the speed. A reopen in
     * setVoiceEx then applies mSpeechRate, the rate that setSpeechRateEx keeps.
     */
    private int mVoiceSpeed = 6;
    private int mSpeechRate = 3;
    private int mVoicePitch = 3;
    private int mVolume = 7;
    /**
     * The constructor resets this to 1, so the 2 here is replaced before any open.
     */
    private int mIntonation = 2;
    private int mWarp = 0;
    private int mHighTone = 0;


    /**
     * Native engine handle from the last open; closeDTalker, closeDTalkerTts and release set it to
     * -1, and a failed open leaves the negative error code here.
     */
    protected int mTts;

    /**
     * Only stored here; the getters expose them as booleans and the defaults are newline splitting
     * on, space splitting off.
     */
    protected int mCrlfFlag = 1;
    protected int mSpaceFlag = 0;


    /**
     * mStopFlag and mBusyFlag go through the synchronized accessors below, while pause and resume
     * are written directly by pause, resume, resumeNext and pauseOff.
     */
    protected int mStopFlag = 0;
    protected int mPauseFlag = 0;
    protected int mResumeFlag = 0;
    protected int mBusyFlag = 0;


    /**
     * mSetPosCommand holds the last requested navigation: 1 from setPositionTTS, 2 from setOffset,
     * 3 next, 4 back, 5 again, 6 plus the mode from setBlockingMode.
     */
    protected int mNowPosition = 0;
    protected int mSetPosition = 0;
    protected int mNextOffset = 0;
    protected int mNowOffset = 0;
    protected int mSetPosCommand = 0;
    protected int mSpeakingMode = 0;
    protected int mBlockingMode = 0;

    protected TextToSpeech mTtsAndroid = null;
    protected Locale mTtslocale = Locale.US;

    /**
     * Created once by startSpeakAsyncThread and cleared by release, so the first speak after a
     * release starts a new thread.
     */
    private SpeakAsyncThread mSpThread = null;

    protected Context mContext = null;



    /**
     * Voice whose dictionary is currently open, or -1 when none is. setVoiceEx compares against it
     * to skip a reopen.
     */
    private int mNowOpenedDictNo = -1;
    /**
     * Each path defaults to the app's DTalkerDict folder. The basic path also prefixes mParamFile,
     * so a change takes effect at the next open.
     */
    private String mNowBasicDictFullPath = "";
    private String mNowUserDictFullPath = "";
    private String mNowSynthDictFullPath = "";


    /**
     * Each method forwards to the native call with the outer controller's current mTts. It
     * therefore acts on whichever engine is open at call time and receives -1 after a close.
     */
    public class DTalkerUsrDict {
        public int addUsrDict(String kanji, String kana, int hins, int katu) {
            return _addUsrDict(mTts, kanji, kana, hins, katu);
        }

        public int deleteUsrDict(String k_kanji, String k_kana) {
            return _deleteUsrDict(mTts, k_kanji, k_kana);
        }

        public boolean getUsrDictContents(int pos) {
            return _getUsrDictContents(mTts, pos);
        }

        public String getUsrDictContentsKanj () {
            return _getUsrDictContentsKanj(mTts);
        }

        public String getUsrDictContentsKana () {
            return _getUsrDictContentsKana(mTts);
        }

        public int d_getUsrDictContentsHins () {
            return _getUsrDictContentsHins(mTts);
        }

        public int getUsrDictContentsKatu () {
            return _getUsrDictContentsKatu(mTts);
        }

        public String accentChange (String kanji) {
            return _accentChange (mTts,kanji);
        }

        public String checkUsrDictWordKana (String kanji) {
            return _checkUsrDictWordKana(mTts,kanji);
        }
    }

    /**
     * Created once in the constructor; public so callers can reach the user dictionary without the
     * protected wrappers.
     */
    public DTalkerUsrDict UsrDict = null;

    /**
     * Only sets fields and paths; no engine is opened until openDTalker is called, so mTts starts
     * at 0 rather than a real handle.
     */
    public DTalkerTtsCntl(Context context) {
        mContext = context;
        mEngine = 0;
        mEngineVoice = 0;

        UsrDict = new DTalkerUsrDict();

        mVoice = 0;
        mVoiceSpeed = 6;
        mVoicePitch = 3;
        mVolume = 7;
        mIntonation = 1;

        mCrlfFlag = 1;
        mSpaceFlag = 0;
        mWarp = 0;
        mHighTone = 0;

        mNowOpenedDictNo = -1;

        // All three dictionary paths start as the same folder; setBasicDictPath and
        // setUserDictPath can move the first two, while the synthesis path has no setter.
        File dfd = mContext.getFilesDir();
        mNowSynthDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        mNowBasicDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        mNowUserDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        mGengoZipFile = GENGO_ZIP;
    }

    /**
     * Callbacks are fired by the matching *Ex methods below on whatever thread calls them, and are
     * skipped while no listener is set.
     */
    public interface DTalkerTtsCntlListener {
        public void didFinishPlaying(int id);
        public void nowPosition(int id);
        public void didGotString(String result);
        public void didGotRange(int position, int length);
        public void didGotBookMark(String result);
    }
    private DTalkerTtsCntlListener mOnDTalkerListener = null;
    public void setOnDtalkerTtsCntlListener(DTalkerTtsCntlListener listener) {
        mOnDTalkerListener = listener;
    }

    /**
     * openDTalkerTtsEx calls this with the new handle after every attempt, including a negative id
     * when the engine failed to open.
     */
    public interface DTalkerTtsCntlOpenDoneListener {
        public void onDtalkerOpenDone(int id);
    }
    private DTalkerTtsCntlOpenDoneListener mOnDTalkerOpenDoneListener = null;
    public void setOnDtalkerTtsCntlOpenDoneListener(DTalkerTtsCntlOpenDoneListener listener) {
        mOnDTalkerOpenDoneListener = listener;
    }

    /**
     * Has an empty body and leaves any listener already registered in place.
     */
    public void setOnDtalkerTtsCntlOpenDoneListener() {}

    /**
     * A null or empty path falls back to the default folder, so the field is never left empty.
     */
    public void setBasicDictPath (String path) {
        mNowBasicDictFullPath = path;
        if ((mNowBasicDictFullPath == null) || mNowBasicDictFullPath.length() == 0) {
            File dfd = mContext.getFilesDir();
            mNowBasicDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        }
    }

    public void setUserDictPath (String path) {
        mNowUserDictFullPath = path;
        if ((mNowUserDictFullPath == null) || mNowUserDictFullPath.length() == 0) {
            File dfd = mContext.getFilesDir();
            mNowUserDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        }
    }

    /**
     * openDTalker overwrites these fields for voices 0 to 5, so values set here only survive opens
     * that enter openDTalkerTts without passing through openDTalker.
     */
    protected void setGengoDictZipFile(String fileName) {
        mGengoZipFile = fileName;
    }

    protected void setSynthDictZipFile(String ZipFile) {
        mSynthZipFile = ZipFile;
    }

    protected void setSynthDictName(String fileName) {
        mSynthDictName = fileName;
    }

    protected void setParamFileName(String fileName) {
        mParamFile = fileName;
    }

    protected void setEngineAndVoice(int engine,int voice) {
        mEngine = engine;
        mEngineVoice = voice;
    }

    protected void set_HTS_Name(String name) {
        mHTS_SytName = name;
    }


    public String getBasicDictPathFull() {
        return mNowBasicDictFullPath;
    }

    public String getUserDictPathFull() {
        return mNowUserDictFullPath;
    }

    protected String getSynthDictPathFull() {
        return mNowSynthDictFullPath;
    }

    /**
     * Synchronous form; the dictionary checker runs with async false.
     */
    public int openDTalker(int voice) {
        return openDTalker(voice, false);
    }

    /**
     * Returns the open result, -2 for a disabled voice, -5 when a dictionary can't be prepared, or
     * 0 for numbers with no mapping.
     */
    public int openDTalker(int voice, boolean async) {
        if(voice == 6) {
            if (mVoice6Enabled == 0) return -2;
        }
        if(voice == 7) {
            if (mVoice7Enabled == 0) return -2;
        }

        mVoice = voice;
        // Recorded before the open is tried, so a failed open still leaves this number here until
        // setVoiceEx resets it.
        mNowOpenedDictNo = voice;

        // Only an empty path is refilled here; setBasicDictPath has already turned null into the
        // default.
        if (mNowBasicDictFullPath.length() == 0) {
            File dfd = mContext.getFilesDir();
            mNowBasicDictFullPath = dfd.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;
        }
        // Voices pair up on one engine family: 0 and 1 share engine 0 and one dictionary, 2 and 3
        // use engine 1 with different dictionaries, 4 and 5 use engine 2 with a named voice file.
        switch (mVoice) {
            case 0:
                mEngine = 0;
                mEngineVoice = 0;
                mSynthZipFile = ZIPFILE_TARO;
                mSynthDictName = DICFILE_TARO;
                // With the default path this yields "<files dir>/DTalkerDict/high16param.dat".
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_TARO;

                break;

            case 1:
                mEngine = 0;
                mEngineVoice = 1;
                mSynthZipFile = ZIPFILE_TARO;
                mSynthDictName = DICFILE_TARO;
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_TARO;
                break;

            case 2:

                mEngine = 1;
                mEngineVoice = 0;
                mSynthZipFile = ZIPFILE_TAKASHI;
                mSynthDictName = DICFILE_TAKASHI;
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_TAKASHI;
                break;

            case 3:
                mEngine = 1;
                mEngineVoice = 1;
                mSynthZipFile = ZIPFILE_KEIKO;
                mSynthDictName = DICFILE_KEIKO;
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_KEIKO;
                break;

            case 4:
                mEngine = 2;
                mEngineVoice = 1;
                mSynthZipFile = ZIPFILE_HTS_M001;
                mSynthDictName = DICFILE_HTS_M001;
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_HTS_M001;
                set_HTS_Name(DICFILE_HTS_M001);
                break;

            case 5:
                mEngine = 2;
                mEngineVoice = 0;
                mSynthZipFile = ZIPFILE_HTS_REIKA;
                mSynthDictName = DICFILE_HTS_REIKA;
                mParamFile = mNowBasicDictFullPath + "/" + PARFILE_HTS_REIKA;
                set_HTS_Name(DICFILE_HTS_REIKA);
                break;

            default:
                // Nothing is opened, so mTts keeps its previous handle although mVoice and
                // mNowOpenedDictNo already hold the new number.
                return 0;
        }
        // Passing 0 forces the full dictionary check and install path before the engine opens.
        return openDTalkerTts(0, async);
    }

    /**
     * A positive ii skips every file check and opens the engine with whatever fields are set.
     * Otherwise it checks the voice and language dictionaries, opens the engine, then copies user
     * dictionaries and cleans old files.
     */
    protected int openDTalkerTts(int ii, boolean async) {
        int dictCheckRet = 1;
        int langCheckRet = 1;
        VoiceDictChecker dc = null;

        if (ii > 0) {
            int id = openDTalkerTtsEx();
            return id;
        }

        // The async flag only affects how the checker does its copying; this method still
        // continues straight to the language check afterwards.
        dc = new  VoiceDictChecker(mContext);
        dc.setAsync(async);

        // Only 0 (failure, giving -5) and 2 (fresh install, handled below) change the flow; any
        // other value carries on.
        dictCheckRet = dc.checkSynthDictAndCopyNew(mSynthDictName, mSynthZipFile,true, null);
        if (dictCheckRet == 0) {
            return -5;
        } else if (dictCheckRet == 2) {
            // After a fresh install the older copy of the synthesis dictionary on external storage
            // is removed; a null storage directory skips this.
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                String dpath = sd.getPath() + "/DTalkerDict/";
                String fullpath = dpath + mSynthDictName;
                File df = new File(fullpath);
                if (df.exists()) {
                    df.delete();
                }
            }
        }

        // Zero or negative aborts with -5 before any engine is opened; 2 later forces the old-file
        // cleanup.
        langCheckRet = dc.checkLangDictAndCopyNew(getBasicDictPathFull(), mGengoZipFile,true, null);
        if (langCheckRet <= 0) {
            return -5;
        }

        // Opened before the user dictionary copy, which receives this controller and its fresh
        // handle.
        int id = openDTalkerTtsEx();

        // The voice dictionary was freshly installed: carry over the old user dictionary.
        if (dictCheckRet == 2) {
            // Toast.makeText needs a Looper on the calling thread, so this branch expects the main
            // thread or another looper thread.
            Toast.makeText(mContext, "User dictionary copy.", Toast.LENGTH_SHORT).show();
            // The newer dictionary format is tried first and the older one is copied only when
            // that copy returns false.
            if (!dc.copySdcardVc2dicxToVc2dicx(this)) {
                dc.copySdcardVc2dicToVc2dicx(this);
            }
        }

        // Occasionally (or right after a new install) remove leftovers of the old dictionary layout.
        Random rand = new Random();
        // Values 0 to 9, so the test below passes for 8 or 9, about two opens in ten, unless a
        // fresh language install forces it.
        int wait = rand.nextInt(10);
        if (langCheckRet > 0 && ((wait > 7) || langCheckRet == 2)) {
            // Each listed file is deleted only if present; a missing file is skipped silently and
            // a failed delete is ignored.
            if ( dc.isOldDTalkerApkDicExist() ) {
                String dir = Environment.getExternalStorageDirectory().getPath() + "/DTalkerDict/";
                String file;
                File flist;

                file = dir + "vc1.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "artist.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "eiji.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "emoji.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "kigou.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "zyusyo.dic";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai.kbd";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai2.kbd";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai3.kbd";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerDictStatus.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTtsKeiko.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTtsTakashi.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTts.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
            }

            // Same cleanup for the extended-format files; the last three data files appear in both
            // lists, so they are deleted by whichever block runs.
            if ( dc.isOldDTalkerApkDicxExist2()) {
                String dir = Environment.getExternalStorageDirectory().getPath() + "/DTalkerDict/";
                String file;
                File flist;

                file = dir + "vc1.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "artist.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "eiji.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "emoji.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "kigou.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "zyusyo.dicx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai.kbdx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai2.kbdx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "syosai3.kbdx";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerDictxStatus.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTtsKeiko.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTtsTakashi.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
                file = dir + "DTalkerAndroidTts.dat";
                flist = new File(file);
                if (flist.exists()) {
                    flist.delete();
                }
            }
        }
        // The handle is returned even when negative; the file work above runs regardless of
        // whether the open succeeded.
        return id;
    }

    /**
     * Deletes the file only if it exists; a missing file is no error.
     */
    private void deleteDicFile(String file) {
        File flist = new File(file);
        if (flist.exists()) {
            flist.delete();
        }
    }

    /**
     * Opens the engine from the current fields, stores the handle in mTts and pushes the saved
     * settings into the new engine.
     */
    private int openDTalkerTtsEx() {
        int id = -1;

// The loop body runs once: a negative id leaves early, and the labelled break ends it after the
// settings are applied.
omoto:
        for (;;) {
            id = _openDTalkerTtsEngine(mEngine, mEngineVoice, mNowBasicDictFullPath,mNowUserDictFullPath,mNowSynthDictFullPath,mParamFile,mHTS_SytName);
            if (id < 0) {
                Log.e(TAG,"Error openDTalker()="+id + ":engine="+ mEngine + ",voice="+ mEngineVoice + ",path="+ mNowBasicDictFullPath+","+ mNowUserDictFullPath+","
                        + mNowSynthDictFullPath+","+mParamFile+","+mHTS_SytName);
            }

            // Stored before the error check, so after a failed open later native calls receive the
            // negative code.
            mTts = id;

            if (id < 0) {
                break;
            }

            // The engines picked by openDTalker are 0 to 2, so this always runs for them; voice
            // parity picks the sub-voice, e.g. voice 3 gives 1.
            if (mEngine < 4) {
                int tempvoice = mVoice % 2;
                _setVoice(id, tempvoice);
            }
            // mVoiceSpeed is applied here, not mSpeechRate; setVoiceEx reapplies the rate
            // afterwards.
            _setSpeed(mTts, mVoiceSpeed);
            _setTone(mTts, mVoicePitch);
            _setVolume(mTts, mVolume);
            _setIntonation(mTts, mIntonation);
            _setWarp(mTts, mWarp);
            _setHightone(mTts, mHighTone);
            break omoto;
        }

        if (mOnDTalkerOpenDoneListener != null) {
            mOnDTalkerOpenDoneListener.onDtalkerOpenDone(id);
        }
        return id;
    }

    protected int getDTalkerTtsCntlId() {
        return mTts;
    }

    /**
     * The handle is returned to the caller and not stored in mTts, so the caller owns closing it.
     */
    protected int openDTalkerLngEngine(String basepath,String userpath,String synthpath) {
        int id = -1;
        id = _openDTalkerLngEngine(basepath, userpath, synthpath);
        return id;
    }

    /**
     * Started only when no thread object exists, so repeated speak calls share one consumer.
     */
    protected void startSpeakAsyncThread() {
        if (mSpThread == null) {
            mSpThread = new SpeakAsyncThread(this);
            new Thread(mSpThread).start();
        }
    }

    /**
     * Closes the current handle and marks it -1; mNowOpenedDictNo is left as it was.
     */
    public void closeDTalker() {
        _closeDTalkerEngine(mTts);
        mTts = -1;
    }
    protected void closeDTalkerTts(int id) {
        _closeDTalkerEngine(id);
        mTts = -1;
    }

    /**
     * stop waits for speaking to finish before the thread is closed and all native engines are
     * released.
     */
    public void release() {
        stop();
        if (mSpThread != null) {
            mSpThread.close();
        }
        mSpThread = null;
        _closeDTalkerAll();
        mTts = -1;
    }

    public void engine_debug_mode(String flag) {
        _setDebugPath(mTts, flag);
    }

    /**
     * These pairs differ only in whether the handle comes from the caller or from mTts; none of
     * them go through the speaking queue.
     */
    protected String synthesizeText(int ttsid, String text, int mode) {
        return _synthesizeText(ttsid, text, mode);
    }

    protected String synthesizeText(String text, int mode) {
        return _synthesizeText(mTts, text, mode);
    }

    protected int synthesizeTextA(int ttsid, String text, int mode) {
        return _synthesizeTextA(ttsid, text, mode);
    }

    protected int synthesizeTextA(String text, int mode) {
        return _synthesizeTextA(mTts, text, mode);
    }

    protected int synthesizePhoneme(String text) {
        return _synthesizePhoneme(mTts, text);
    }

    protected int getPcmSize(int ttsid) {
        return _getPcmSize(ttsid);
    }

    protected int getPcmSize() {
        return _getPcmSize(mTts);
    }

    /**
     * Returns the PCM buffer produced by the last synthesis on that handle; freePcm releases it on
     * the native side.
     */
    protected byte[] getPcmData(int ttsid) {
        return _getPcmData(ttsid);
    }

    protected byte[] getPcmData() {
        return _getPcmData(mTts);
    }

    protected void freePcm(int ttsid) {
        _freePcm(ttsid);
    }

    protected void freePcm() {
        _freePcm(mTts);
    }

    /**
     * Reads a wave file into the current engine's PCM buffer; the three getters below report its
     * sample format.
     */
    protected int waveFileRead(String fullpath) {
        return _WaveFileRead(mTts,fullpath);
    }

    protected int getPcmDataBitsPerSamp() {
        return _getPcmDataBitsPerSamp(mTts);
    }

    protected int getPcmDataSampPerSec() {
        return _getPcmDataSampPerSec(mTts);
    }

    protected int getPcmDataChannels() {
        return _getPcmDataChannels(mTts);
    }

    protected void loadConfigData(int ttsid) {
        _loadConfigData(ttsid);
    }

    protected void setKigouYomi(int ttsid, boolean flag) {
        _setKigouYomi(ttsid, flag);
    }

    protected boolean getKigouYomi(int ttsid) {
        return _getKigouYomi(ttsid);
    }

    protected void setKutouten(int ttsid, boolean flag) {
        _setKutouten(ttsid, flag);
    }

    protected boolean getKutouten(int ttsid) {
        return _getKutouten(ttsid);
    }

    protected String replaceString(int ttsid, String text) {
        return _replaceString(ttsid, text);
    }

    protected String ssml_parse(int ttsid, String text) {
        return _ssml_parse(ttsid, text);
    }

    protected String getUserDictName(int ttsid, int index) {
        return _getUserDictName(ttsid, index);
    }

    protected void setUserDictEnable(int ttsid, int index, int flag) {
        _setUserDictEnable(ttsid, index, flag);
    }

    protected int getUserDictEnabled(int ttsid, int index) {
        return _getUserDictEnabled(ttsid, index);
    }

    protected String makeSyosaiStringForIME(int ttsid, String text) {
        return _makeSyosaiStringForIME(ttsid, text);
    }

    protected String accentChange(int ttsid, String kanji) {
        return _accentChange(ttsid, kanji);
    }

    protected int addUsrDict(int ttsid, String k_kanji, String k_kana, int k_hinsi, int k_accent) {
        return _addUsrDict(ttsid, k_kanji, k_kana, k_hinsi, k_accent);
    }

    protected int deleteUsrDict(int ttsid, String k_kanji, String k_kana) {
        return _deleteUsrDict(ttsid, k_kanji, k_kana);
    }

    protected boolean getUsrDictContents(int ttsid, int pos) {
        return _getUsrDictContents(ttsid, pos);
    }

    protected String getUsrDictContentsKanj(int ttsid) {
        return _getUsrDictContentsKanj(ttsid);
    }

    protected String getUsrDictContentsKana(int ttsid) {
        return _getUsrDictContentsKana(ttsid);
    }

    protected int getUsrDictContentsHins(int ttsid) {
        return _getUsrDictContentsHins(ttsid);
    }

    protected int getUsrDictContentsKatu(int ttsid) {
        return _getUsrDictContentsKatu(ttsid);
    }


    /**
     * Runs synchronously on the caller's thread and bypasses the queue, so it can overlap with
     * queued speech on the same handle.
     */
    public int makePcmFile(String text, String filePath) {
        return _makePcmFile(mTts, text, filePath);
    }

    public int makePcmFile_Song(String text, String filePath, int tempo, int tone) {
        return _makePcmFile_SongEx(mTts, text, filePath, tempo, tone);
    }

    public int makePcmForSong(String text, int tempo, int tone) {
        return _makePcmFor_SongEx(mTts, text, tempo, tone);
    }

    public void setEmojiAbbreviation(int ttId, int flag) {
        _setEmojiAbbreviation(ttId, flag);
    }

    public int getEmojiAbbreviation(int ttId) {
        int result = _getEmojiAbbreviation(ttId);
        return result;
    }

    public String getVersion() {
        return mVersion;
    }

    protected int getDemoVersion() {
        return mDemoVersion;
    }

    /**
     * 16 is the only nonzero value set here; any nonzero value turns the demo notice on.
     */
    protected void setDemoVersion() {
        mDemoVersion = 16;
    }

    protected void resetDemoVersion() {
        mDemoVersion = 0;
    }

    /**
     * A fixed-size FIFO shared between callers and the speaking thread: slots 0 to queCount-1 hold
     * text and mode in arrival order.
     */
    final int MAX_ARRAY_COUNT = 100;
    int queCount = 0;
    String[] strArray = new String[MAX_ARRAY_COUNT];
    int[] modArray = new int[MAX_ARRAY_COUNT];
    /**
     * An extra busy marker checked inside the synchronized methods; each method sets it true only
     * for its own critical section and clears it before notifyAll.
     */
    boolean queUsing = false;
    boolean busyFlagUsing = false;
    int mWait = 0;

    /**
     * Returns 1 after appending, or 0 when all 100 slots are taken, in which case the text is
     * dropped.
     */
    private synchronized int queAdd(String text, int mode) {
        while (true) {
            if (queUsing == false) break;
            try {
                this.wait();
            }catch (InterruptedException e){}
        }
        queUsing = true;

        if (queCount >= MAX_ARRAY_COUNT) {
            queUsing = false;
            this.notifyAll();
            return 0;
        }

        strArray[queCount] = text;
        modArray[queCount] = mode;
        queCount++;
        queUsing = false;

        this.notifyAll();
        return 1;

    }

    /**
     * Read without the monitor, so callers see a value that may change at once.
     */
    protected int queGetCount() {
        return queCount;
    }

    /**
     * Returns the head entry's mode, so it must be read before queGetString shifts the next entry
     * into slot 0.
     */
    protected int queGetMode() {
        int mode = modArray[0];
        return mode;
    }

    /**
     * Removes and returns the head text, or null when the queue is empty.
     */
    protected synchronized String queGetString() {
        String s;
        int i;

        while (true) {
            if (queUsing == false) break;
            try {
                this.wait();
            } catch (InterruptedException e) {

            }
        }

        if (queCount == 0) return null;

        queUsing = true;

        s = strArray[0];
        // Moves every later entry one slot left, so the oldest remaining entry is always at index
        // 0.
        for (i = 0; i < queCount - 1; i++) {
            strArray[i] = strArray[i+1];
            modArray[i] = modArray[i+1];
        }
        // Clears from the old last slot upward; with queCount 3, slots 0 and 1 now hold the former
        // 1 and 2, and slot 2 onward is nulled.
        int t = queCount;
        for (i = t - 1; i < MAX_ARRAY_COUNT; i++) {
            strArray[i] = null;
            modArray[i] = 0;
        }
        queUsing = false;
        queCount--;

        this.notifyAll();
        return s;
    }

    /**
     * Drops every pending entry at once; stop relies on this before raising the stop flag.
     */
    private synchronized void resetQue() {
        int i;

        while (true) {
            if (queUsing == false) break;
            try {
                this.wait();
            } catch (InterruptedException e) {

            }
        }

        queUsing = true;

        queCount = 0;
        for (i = 0; i < MAX_ARRAY_COUNT; i++) {
            strArray[i] = null;
            modArray[i] = 0;
        }

        queUsing = false;

        this.notifyAll();
    }


    /**
     * Returns 0 if the queue is full, 2 if the entry waits behind others or a busy engine, and 1
     * if it should start at once.
     */
    private int speakEx(String text, int mode, boolean AddHeadFlag) {

        startSpeakAsyncThread();

        // 0x80 in the mode marks an entry that is queued with the head flag
        if (AddHeadFlag) mode += 0x80;

        // A full queue ends here; the entry is not queued and the thread started above keeps
        // running.
        if (queAdd(text, mode) == 0) return 0;

        // Checked after the add, so 2 means at least one entry was already queued.
        if (queCount > 1) return 2;

        int n = getBusyFlag();
        if (n > 0) return 2;

        return 1;
    }

    /**
     * All four flag accessors synchronize on this object, the same monitor as the queue methods,
     * so a flag read never overlaps a queue change.
     */
    protected synchronized int getBusyFlag() {
        int ret = -1;
        while (true) {
            if (busyFlagUsing == false) break;
            try {
                this.wait();
            } catch (InterruptedException e) {

            }
        }
        ret = mBusyFlag;
        busyFlagUsing = false;
        this.notifyAll();
        return ret;
    }

    protected synchronized void setBusyFlag(int n) {
        while (true) {
            if (busyFlagUsing == false) break;
            try {
                this.wait();
            } catch (InterruptedException e) {

            }
        }
        mBusyFlag = n;
        busyFlagUsing = false;
        this.notifyAll();
    }

    protected synchronized int getStopFlag() {
        int ret = -1;
        while (true) {
            if (busyFlagUsing == false) break;
            try {
                this.wait();
            }catch (InterruptedException e) {

            }
        }
        ret = mStopFlag;
        busyFlagUsing = false;
        this.notifyAll();
        return ret;
    }

    protected synchronized void setStopFlag(int n) {
        while (true) {
            if (busyFlagUsing == false) break;
            try {
                this.wait();
            }catch (InterruptedException e) {

            }
        }
        mStopFlag = n;
        busyFlagUsing = false;
        this.notifyAll();
    }

    /**
     * Resets the stop flag first so a previous stop doesn't cancel the new text, then validates
     * the voice and text.
     */
    private int speak1(String text) {
        setStopFlag(0);
        if (mVoice < 0) return 0;
        if (mVoice > MAX_VOICE) return 0;

        // An empty string returns 0 without queuing; a null text throws NullPointerException here.
        if (text.length() == 0) return 0;

        // demo version: randomly inserts a demo notice before the text
        if (mDemoVersion != 0) {
            int vox = 1;
            // nextInt() % 100 ranges from -99 to 99, and r & 1 is 0 for even r, so about half of
            // the calls add the notice.
            int r = mRand.nextInt() % 100;
            if (mSetPosCommand == 0) {
                if ((r & vox) == 0) {
                    String result = "これは、デモバージョンです。";
                    speakEx(result, 0, true);
                }
            } else {
                // When a navigation command is pending, the notice also cancels it by clearing
                // mNextOffset and mSetPosCommand.
                if ((r & vox) == 0) {
                    mNextOffset = 0;
                    mSetPosCommand = 0;
                    String result = "これは、デモバージョンです。";
                    speakEx(result, 0, true);
                }
            }
        }
        // Queued without the head flag after any notice, and its result is what the caller
        // receives.
        return speakEx(text, 0, false);
    }

    public int speak(String text) {
        if (!mEnabled) return -1;
        return speak1(text);
    }

    /**
     * Queued with mode 1 and the head flag, giving 0x81 in the queue.
     */
    public int speakPhoneme(String text) {
        int result = 0;
        if (!mEnabled) return -1;

        setStopFlag(0);
        if (text.length() == 0) return 0;

        String s = text;

        result = speakEx(s, 1, true);

        return result;
    }

    /**
     * Unlike speak1, the voice range is not checked; the result comes from the last entry queued.
     */
    public int sing(String text, int type) {
        if (!mEnabled) return -1;
        int r = 0;
        setStopFlag(0);
        if (text.length() == 0) return 0;

        if (mDemoVersion != 0) {
            int vox = 90;

            r = mRand.nextInt() % 100;

            if (mSetPosCommand == 0) {

                // True only for r from 91 to 99, about 9 of 199 possible values, and only while no
                // navigation command is pending.
                if (r > vox) {
                    String result = "これは、デモバージョンです。";
                    speakEx(result, 0, true);
                }

            }
        }
        // With the head flag each mode gains 0x80, so the queue holds "0" at 0x8A, optionally
        // "Vib" at 0x8A, then the text at 0x84, in that order.
        speakEx("0", 0x0A, true);
        if (type == 1) {
            speakEx("Vib", 0x0A, true);
        }
        return speakEx(text, 0x04, true);
    }

    /**
     * Mode 2 marks a file path and mode 3 in waveAssetesPlay an asset path; both carry the head
     * flag.
     */
    public int wavePlay(String fullpath) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        if (fullpath.length() == 0) return 0;

        return speakEx(fullpath, 0x02, true);
    }

    public int waveAssetesPlay(String fullpath) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        if (fullpath.length() == 0) return 0;

        return speakEx(fullpath, 3, true);
    }

    /**
     * Modes 5, 6 and 7 here are queued without the head flag.
     */
    public int speakSyosai(String text) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        if (text.length() == 0) return 0;

        return speakEx(text, 5, false);
    }

    public int speakSyosaiForIME(String text) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        if (text.length() == 0) return 0;

        return speakEx(text, 6, false);
    }

    public int speakBookMark(String text) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        if (text.length() == 0) return 0;

        return speakEx(text, 7, false);
    }

    /**
     * No empty-string check, so every parameter setter below queues its request, and the change
     * applies in queue order behind earlier speech.
     */
    protected int setTtsParam(String text) {
        if (!mEnabled) return -1;
        setStopFlag(0);
        return speakEx(text, 8, false);
    }

    /**
     * Message 980 carries the voice number as an Integer and runs setVoiceEx on the main thread;
     * other message codes are consumed and ignored.
     */
    private Handler handlerX = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 980) {
                setVoiceEx((Integer) msg.obj);
            }
            return true;
        }
    });

    /**
     * Does nothing when idle. Otherwise it empties the queue, raises the stop flag and clears
     * pause and resume.
     */
    public void stop() {
        if (!busy()) return;
        resetQue();
        setStopFlag(1);
        mPauseFlag = 0;
        mResumeFlag = 0;

        // Sleeps in 1 ms steps until busy() turns false; with the queue already empty this needs
        // mBusyFlag to drop to 0 or below, and stop blocks until then.
        while (busy()) {
            try {
                Thread.sleep(1);
            } catch ( InterruptedException e) {

            }
        }
    }

    /**
     * These only set fields; mResumeFlag is 1 after resume and 2 after resumeNext, and pauseOff
     * clears both.
     */
    public void pause() {
        mPauseFlag = 1;
        mResumeFlag = 0;
    }
    public int isPaused() {
        return mPauseFlag;
    }

    public void resume() {
        mPauseFlag = 0;
        mResumeFlag = 1;
    }

    protected void resumeNext() {
        mPauseFlag = 0;
        mResumeFlag = 2;
    }
    protected void pauseOff() {
        mPauseFlag = 0;
        mResumeFlag = 0;
    }

    /**
     * Busy while any entry is queued or while the busy flag is positive.
     */
    public boolean busy() {
        if (queCount > 0) return true;

        int i = getBusyFlag();
        if (i <= 0) return false;
        return true;
    }

    /**
     * Only records the request; mSetPosition and mSetPosCommand are left for the consumer to act
     * on.
     */
    protected void setPositionTTS(int pos) {
        mSetPosition = pos;
        mSetPosCommand = 0x01;
    }

    protected int getPositionTTS() {
        return mNowPosition;
    }

    protected void setOffset(int offs) {

        mNextOffset = offs;
        mSetPosCommand = 0x02;

    }

    /**
     * The command code is 6 plus the mode, e.g. mode 1 gives 7; mBlockingMode itself is not
     * changed here.
     */
    public void setBlockingMode(int mode) {
        mSetPosCommand = 0x06 + mode;

    }
    public void next() {
        mSetPosCommand = 0x03;
    }

    public void back() {
        mSetPosCommand = 0x04;
    }
        
    public void again() {
        mSetPosCommand = 0x05;
    }
    
    public void setSpeakingMode(int mode) {
        mSpeakingMode = mode;
    }
    
    protected int getOffset() {
        return mNowOffset;
    }
    
    /**
     * Returns 1 when the voice is already open or the switch succeeds, and -1 for numbers outside
     * 0 to 9 or a failed reopen.
     */
    protected int setVoiceEx(int voice) {
        if (voice < 0) return -1;
        if (voice > MAX_VOICE) return -1;

        if (mNowOpenedDictNo == voice) return 1;

        // voices sharing the already opened dictionary only need a voice switch
        if (((mNowOpenedDictNo == 0) || (mNowOpenedDictNo == 1))
                &&
                ((voice == 0) || (voice == 1) || (voice == 8) || (voice == 9))
           ) {
            // On this shortcut 8 maps to 0 and 9 maps to 1 through voice % 8. The engine is not
            // reopened, and mVoice takes the new number.
            mVoice = voice;
            // mTts is left unchanged because the open engine already holds the shared dictionary.
            mNowOpenedDictNo = voice;
            _setVoice(mTts, voice % 8);

            return 1;
        }

        // 8 and 9 only reach here when the open dictionary isn't 0 or 1, and are refused.
        if (voice > 7) return -1;

        mVoice = voice;

        // The old engine is closed before the new one is tried, so a failed open leaves no engine
        // open.
        closeDTalker();
        int id = -1;

        // openDTalker already applies the saved settings; the steps below set the voice parity and
        // the rate from mSpeechRate again.
        id = openDTalker(voice, false);

        if (id >= 0) {

            mTts = id;
            mNowOpenedDictNo = voice;
            // Both calls select voice % 2, e.g. voice 5 gives sub-voice 1.
            if (voice < 4) {
                _setVoice(id, voice % 2) ;
            }
            _setVoice(mTts, voice % 2) ;

            // Sets both speed and tempo from the stored 0 to 9 rate, replacing the mVoiceSpeed
            // value the open used.
            setSpeechRateEx(mSpeechRate);

            _setTone(mTts, mVoicePitch);
            _setVolume(mTts, mVolume);
            _setIntonation(mTts, mIntonation);
            _setWarp(mTts, mWarp);
            _setHightone(mTts, mHighTone);

            return 1;
        }

        // Voices 6 and 7 land here after openDTalker refuses them with -2.
        mNowOpenedDictNo = -1;
        return -1;
    }

    // runs setVoiceEx on the main thread
    protected int setVoiceExEx(int voice) {
        // Returns 1 as soon as the message is posted; the real outcome of setVoiceEx is not
        // reported to the caller.
        handlerX.sendMessage(handlerX.obtainMessage(980, Integer.valueOf(voice)));
        return 1;
    }

    /**
     * Out-of-range numbers are ignored. A valid one is queued as "Voice=n", so the change waits
     * behind earlier speech.
     */
    public void setVoice(int voice) {
        if ((voice < 0) || (voice > MAX_VOICE)) return;
        String s ="Voice=" + voice;
        setTtsParam(s);
    }

    public int getVoice() {
        return mVoice;
    }

    /**
     * Names only cover 0 to 5; other numbers, including 8 and 9 after an in-place switch, return
     * an empty string.
     */
    public String getVoiceName() {
        switch(mVoice) {
            case 0:
                return "太郎";

            case 1:
                return "花子";

            case 2:
                return "たかし";

            case 3:
                return "けいこ";

            case 4:
                return "HTS_REIKA48";

            case 5:
                return "HTS_REIKA16";

            default:
                return "";
        }
    }

    /**
     * Maps a 0 to 9 rate onto the engine speed and a tempo factor; values outside that range are
     * ignored without changes.
     */
    public void setSpeechRateEx(int speed) {
        if (speed < 0) return;
        if (speed > 9) return;

        int wspeed = 6;
        int tempSpeed = 10;

        // Rates 0 to 6 raise the speed from 3 to 9 at normal tempo; 7 to 9 keep speed 9 and
        // shorten the tempo, e.g. rate 8 gives speed 9 and tempo 0.7.
        switch (speed) {
            case 0:
                wspeed = 3;
                tempSpeed = 10;
                break;
            case 1:
                wspeed = 4;
                tempSpeed = 10;
                break;
            case 2:
                wspeed = 5;
                tempSpeed = 10;
                break;
            case 3:
                wspeed = 6;
                tempSpeed = 10;
                break;
            case 4:
                wspeed = 7;
                tempSpeed = 10;
                break;
            case 5:
                wspeed = 8;
                tempSpeed = 10;
                break;
            case 6:
                wspeed = 9;
                tempSpeed = 10;
                break;
            case 7:
                wspeed = 9;
                tempSpeed = 8;
                break;
            case 8:
                wspeed = 9;
                tempSpeed = 7;
                break;
            case 9:
                wspeed = 9;
                tempSpeed = 6;
                break;
        }
        // Stored before the native calls, so setVoiceEx reapplies this rate after a reopen.
        mSpeechRate = speed;
        _setSpeed(mTts, wspeed);
        _setTempoRate(mTts, (tempSpeed / 10.0F) );
    }

    public int getSpeechRate() {
        return mSpeechRate;
    }

    /**
     * Stores the rate at once but sends only a queued "Speed=" request.
     */
    public void setSpeechRate(int spRate) {
        if ((spRate < 0) || (spRate > 9)) return;
        mSpeechRate=spRate;
        String s ="Speed=" + spRate;
        setTtsParam(s);
    }
    
    protected void setToneEx(int tone) {
        _setTone(mTts, tone);
    }
    
    /**
     * Only 1 to 5 are accepted; the queued "Tone=" request carries the new value.
     */
    public void setTone(int tone) {
        if ((tone < 1) || (tone > 5)) return;
        mVoicePitch =tone;
        String s ="Tone=" + mVoicePitch;
        setTtsParam(s);
    }

    public int getTone() {
        return mVoicePitch;
    }
    
    protected void setVolumeEx(int nvol) {
        _setVolume(mTts, nvol);
    }

    /**
     * No range check here; any value is stored and queued as "Volume=".
     */
    public void setVolume(int nvol) {
        mVolume = nvol;
        String s ="Volume=" + mVolume;
        setTtsParam(s);
    }

    public int getVolume(){
        return mVolume;
    }

    protected void setHightoneEx(int nhigh) {
        _setHightone(mTts, nhigh);
    }
    
    /**
     * Store then queue, so the getter reports the new value before the queued request reaches the
     * engine.
     */
    public void setHightone(int nhigh) {
        mHighTone = nhigh;
        String s ="High=" + mHighTone;
        setTtsParam(s);
    }

    public int getHightone() {
        return mHighTone;
    }
    
    protected void setIntonationEx(int into) {
        _setIntonation(mTts, into);
    }
    
    public void setIntonation(int into) {
        mIntonation = into;
        String s ="Into=" + mIntonation;
        setTtsParam(s);
    }

    public int getIntonation() {
        return mIntonation;
    }

    /**
     * Unlike the queued setters, these go straight to the engine on the current handle.
     */
    public void setFastFoward(int nValue) {
        _setFastFoward(mTts, nValue);
    }
    
    public int getFastFoward() {
        return _getFastFoward(mTts);
    }

    public void setWarp(int nWarp) {
        _setWarp(mTts, nWarp);
    }
    
    public int getWarp() {
        return _getWarp(mTts);
    }

    /**
     * 1.0 is normal tempo; setSpeechRateEx sets values from 0.6 to 1.0.
     */
    protected void setTempoRate(float f) {
        _setTempoRate(mTts, (double)f);
    }

    protected float getTempoRate() {
        return (float)_getTempoRate(mTts);
    }

    public boolean getCrlfDelimitation() {
        return (mCrlfFlag != 0);
    }

    public void setCrlfDelimitation(boolean b) {
        if (b) {
            mCrlfFlag = 1;
        } else {
            mCrlfFlag = 0;
        }
    }

    public boolean getSpaceDelimitation() {
        return (mSpaceFlag != 0);
    }

    public void setSpaceDelimitation(boolean b) {
        if (b) {
            mSpaceFlag = 1;
        } else {
            mSpaceFlag = 0;
        }
    }

    /**
     * These text-reading switches live only in the engine, so they are read back from it rather
     * than kept in fields.
     */
    public boolean getKigouYomi() {
        return _getKigouYomi(mTts);
    }

    public void setKigouYomi(boolean b) {
        _setKigouYomi(mTts, b);
    }

    public boolean getKutouten() {
        return _getKutouten(mTts);
    }

    public void setKutouten(boolean b) {
        _setKutouten(mTts, b);
    }

    public boolean getNumAnalysis() {
        return _getNumAnalysis(mTts);
    }

    public void setNumAnalysis(boolean b) {
        _setNumAnalysis(mTts, b);
    }

    public int getRomajiNumb() {
        return _getRomajiNumb(mTts);
    }

    public void setRomajiNumb(int mode) {
        _setRomajiNumb(mTts, mode);
    }

    /**
     * Resets the engine first, then the public setters queue their requests while the direct
     * setters take effect at once, so the engine state is mixed until the queue drains.
     */
    public void setDefault() {
        _setDefault(mTts);
        setSpeechRate(3);
        setTone(3);
        // Volume 9 here differs from the constructor's 7.
        setVolume(9);
        setHightone(0);
        setIntonation(1);
        setFastFoward(0);
        setWarp(0);
        setTempoRate(1);
        setCrlfDelimitation(true);
        setSpaceDelimitation(false);

        setKigouYomi(false);
        setKutouten(false);
        setNumAnalysis (true);
        setRomajiNumb (4);
        setEmojiAbbreviation(mTts,0);
    }

    public String kanjiToKana(String text) {
        return _kanjiToKana(mTts, text);
    }

    protected int getSentenceLength(String text) {
        return _getSentenceLength(mTts, text);
    }

    public String kanjiToKanaConvert(String text) {
        return _kanjiToKana(mTts, text);
    }

    protected String kanjiToKanaConvert(int id, String text) {
        return _kanjiToKana(id, text);
    }

    /**
     * Converts with mTts even though an id is passed.
     */
    public String makeSyosaiStringEx(int id, String text) {

        String s = "";

        s = _makeSyosaiString(mTts,text);

        return s;
    }

    /**
     * Gets the kana reading, drops the characters cutMoji rejects, then rewrites ka-row
     * semi-voiced pairs; returns "" for a null or empty reading or when nothing survives.
     */
    public String kanjiToSongPhoneme(String text) {

        char[] txt = new char[16];
        String kana = "";

        kana = _kanjiToKana(mTts, text);

        if (kana == null) return "";
        int len = kana.length();
        if (len == 0) return "";
        StringBuffer psWorkBuff=new StringBuffer();
        int i = 0;
        // Only index 0 of txt is used; each character is copied there and tested on its own.
        for (i = 0; i<len; i++) {
            kana.getChars(i, i +1, txt, 0);
            if (!cutMoji(txt[0])) psWorkBuff.append(txt[0]);
        }

        kana  = psWorkBuff.toString();
        len = kana.length();
        psWorkBuff = new StringBuffer();

        // a ka-row katakana followed by the semi-voiced mark gets the voiced mark instead
        for (i = 0; i < len; i++ ) {
            kana.getChars(i, i + 1, txt, 0);
            char work2 = txt[0];
            psWorkBuff.append(work2);
            // The last character has no follower, so the pair check stops one short of the end.
            if (i < len - 1) {
                if ((work2 == 0x30AB) || (work2 == 0x30AD) || (work2 == 0x30AF) || (work2 == 0x30B1) ||
                        (work2 == 0x30B3)) {
                    kana.getChars(i + 1, i + 2, txt, 0);
                    work2 = txt[0];
                    if (work2 == 0x309C) {
                        work2 = 0x309B;
                        psWorkBuff.append(work2);
                        // Skips the original mark so it isn't copied twice; e.g. カ followed by ゜
                        // becomes カ followed by ゛.
                        i++;
                    }
                }
            }
        }

        kana = psWorkBuff.toString();
        len = kana.length();
        if (len == 0) return "";

        return kana;
    }

    protected void setEnable(boolean flag) {mEnabled = flag;}

    protected int getTtsId() {
        return mTts;
    }

    /**
     * These five forward to the listener only when one is set.
     */
    protected void didFinishPlayingEx(int id) {
        if (mOnDTalkerListener != null) {
            mOnDTalkerListener.didFinishPlaying(id);
        }
    }

    protected void nowPositionEx(int id) {
        if (mOnDTalkerListener != null) {
            mOnDTalkerListener.nowPosition(id);
        }
    }

    protected void didGotStringEx(String result) {
        if (mOnDTalkerListener != null) {
            mOnDTalkerListener.didGotString(result);
        }
    }

    protected void didGotRangeEx(int position, int length) {
        if (mOnDTalkerListener != null) {
            mOnDTalkerListener.didGotRange(position, length);
        }
    }

    protected void didGotBookMarkEx(String result) {
        if (mOnDTalkerListener != null) {
            mOnDTalkerListener.didGotBookMark(result);
        }
    }

    /**
     * Plain pass-throughs with no handle; restart ordering is left to the caller.
     */
    protected void closeDictForRestart() {
        _closeForRestart();
    }

    protected void openDictForRestart() {
        _openForRestart();
    }

    /**
     * Same user dictionary calls as DTalkerUsrDict and the ttsid overloads, bound to the current
     * mTts.
     */
    protected int addUsrDict(String k_kanji, String k_kana, int k_hinsi, int k_accent) {
        return _addUsrDict(mTts, k_kanji, k_kana, k_hinsi, k_accent);
    }

    protected int deleteUsrDict(String k_kanji, String k_kana) {
        return _deleteUsrDict(mTts, k_kanji, k_kana);
    }

    protected boolean getUsrDictContents(int pos) {
        return _getUsrDictContents(mTts, pos);
    }

    protected String getUsrDictContentsKanj() {
        return _getUsrDictContentsKanj(mTts);
    }

    protected String getUsrDictContentsKana() {
        return _getUsrDictContentsKana(mTts);
    }

    protected int getUsrDictContentsHins() {
        return _getUsrDictContentsHins(mTts);
    }

    protected int getUsrDictContentsKatu() {
        return _getUsrDictContentsKatu(mTts);
    }

    protected String accentChange(String kanji) {
        return _accentChange(mTts, kanji);
    }

    protected String checkUsrDictWordKana(String kanji) {
        return _checkUsrDictWordKana(mTts, kanji);
    }

    // cuts the word to 16 characters and turns ASCII spaces into full-width ones
    protected String checkUsrDictWordKanj(int ttsid, String kanji) {
        // Cuts to the first 16 characters, e.g. a 20-character word keeps 16, before the space
        // replacement.
        int len = kanji.length();
        String s = kanji.substring(0, len > 16 ? 16 : len);
        s = s.replaceAll(" ", "\u3000");
        return s;
    }

    protected String checkUsrDictWordKana(int ttsid, String kanji) {
        return _checkUsrDictWordKana(ttsid, kanji);
    }

    protected int getUserDictEnabled(int index) {
        return _getUserDictEnabled(mTts, index);
    }

    protected void setUserDictEnable(int index, int flag) {
        _setUserDictEnable(mTts, index, flag);
    }

    protected String getUserDictName(int index) {
        return _getUserDictName(mTts, index);
    }

    // characters dropped from the kana reading before singing
    static boolean cutMoji(char c) {
        // Every ASCII code is below 0x80, so all ASCII, letters, digits and spaces included, is
        // dropped; the next tests add the ideographic full stop, ideographic comma and katakana
        // middle dot.
        if (c < 0x80) return true;
        if (c == 0x3002) return true;
        if (c == 0x3001) return true;
        if (c == 0x30FB) return true;
        if (c == ',') return true;
        if (c == '?') return true;
        if (c == '!') return true;
        if (c == '*') return true;
        if (c == '\'') return true;
        if (c == '%') return true;
        if (c == '&') return true;
        if (c == '#') return true;
        if (c == '=') return true;
        return c == '^';
    }

    /**
     * Most native methods take the engine handle as their first argument; the Java wrappers pass
     * mTts or the caller's id.
     */
    protected native int _WaveFileRead (int sys,String wavefilename);
    protected native void _setVoice(int sys, int voice);
    protected native void _setSpeed(int sys, int value);
    protected native void _setTone(int sys, int value);
    protected native void _setVolume (int sys, int value);
    protected native void _setIntonation (int sys, int value);
    protected native void _setFastFoward (int sys, int value);
    protected native void _setWarp (int sys, int value);
    protected native void _setTempoRate (int sys, double value);
    protected native void _setHightone (int sys, int value);
    protected native void _setHighPassFilter (int sys, int value);
    protected native int _getFastFoward (int sys);
    protected native int _getWarp (int sys);

    protected native void _setRomajiNumb (int sys, int value);
    protected native int _getRomajiNumb (int sys);

    protected native void _setEmojiAbbreviation(int sys, int value);
    protected native int _getEmojiAbbreviation(int sys);

    protected native void _setDefault (int sys);
    /**
     * Returns a new handle, or a negative code on failure that openDTalkerTtsEx logs and stores.
     */
    protected native int _openDTalkerTtsEngine(int engine,int voice,String basedir,String userdir,String synthdir,String paramfile,String htsfile);
    protected native int _openDTalkerLngEngine(String basepath,String userpath,String synthpath);
    protected native void _closeDTalkerEngine(int num);
    protected native void _closeDTalkerAll();
    protected native void _setDebugPath(int id,String path);


    protected native int _synthesizeTextA(int sys, String text, int cntl);
    protected native String _synthesizeText(int sys, String text, int cntl);
    protected native int _synthesizePhoneme(int sys, String text);
    protected native int _getPcmSize(int sys);
    protected native byte[] _getPcmData (int sys);
    protected native void _freePcm(int sys);
    protected native double _getTempoRate(int sys);
    protected native String _kanjiToKana(int sys, String text);
    protected native int _makePcmFile(int sys, String text, String path);
    protected native int _makePcmFile_SongEx(int id, String text, String path,int power,int tone);
    protected native int _makePcmFor_SongEx(int id, String text, int power, int tone);
    protected native String _makeSyosaiString(int sys, String text);
    protected native void _loadConfigData(int sys);
    protected native int _getSentenceLength(int sys, String text);
    protected native boolean _getKigouYomi (int sys);
    protected native void _setKigouYomi (int sys, boolean num);
    protected native boolean _getKutouten (int sys);
    protected native void _setKutouten (int sys, boolean num);
    protected native boolean _getNumAnalysis (int sys);
    protected native void _setNumAnalysis (int sys, boolean num);
    protected native int _getPcmDataBitsPerSamp (int sys);
    protected native int _getPcmDataSampPerSec (int sys);
    protected native int _getPcmDataChannels (int sys);






    protected native String _ssml_parse(int sys, String text);
    protected native int _addUsrDict (int sys, String k_kanji, String k_kana, int k_hinsi, int k_accent );
    protected native int _deleteUsrDict (int sys, String k_kanji, String k_kana);
    protected native boolean _getUsrDictContents (int sys, int pos);

    protected native int _getHightone (int sys);
    protected native int _getVolume (int sys);
    protected native int _getIntonation (int sys);
    protected native int _getDemoVersion (int sys);
    protected native void _openForRestart ();
    protected native void _closeForRestart ();

    protected native String _getUsrDictContentsKanj (int sys);
    protected native String _getUsrDictContentsKana (int sys);
    protected native int _getUsrDictContentsHins (int sys);
    protected native int _getUsrDictContentsKatu (int sys);



    protected native String _accentChange (int sys, String kansji);
    protected native String _checkUsrDictWordKana (int sys, String kansji);
    protected native String _replaceString(int sys, String text);


    protected native String _makeSyosaiStringForIME (int sys, String text);
    protected native int _getUserDictEnabled (int sys, int index);
    protected native void _setUserDictEnable (int sys, int index, int flag);
    protected native String _getUserDictName (int sys, int index);
}
