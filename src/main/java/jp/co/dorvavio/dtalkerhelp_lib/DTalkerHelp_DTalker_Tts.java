/*
 * Wraps Android TextToSpeech bound to one of a fixed set of engine packages. The constructor picks
 * an engine (the system default if it is listed, otherwise the first installed package in a
 * priority order) and creates it through setEngine. speak, stop, rate and pitch delegate to mTts
 * and do nothing or return -1 while it is null: no engine found, failed initialization, or after
 * release. Results come back to one listener: onInitDone from ttsInitListener and onTtsDone from
 * the utterance progress listener. mStatus keeps a stop-then-done sequence from being reported as
 * a finished utterance.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class DTalkerHelp_DTalker_Tts{
    private static final String TAG = "DTHELP_TTS";
    private static final boolean DBG = false;

    private final static String TAKASHI = "jp.co.dorvavio.dtalkerttstakashi";
    private final static String KEIKO = "jp.co.dorvavio.dtalkerttskeiko";
    private static final String DEMO = "jp.co.dorvavio.DTalkerTtsDemo";
    private static final String TAROHANA = "jp.co.dorvavio";
    private static final String HTSM001 = "jp.co.dorvavio.dtalkerttshtsm001";
    private static final String HTSREIKA = "jp.co.dorvavio.dtalkerttshtsreika";

    private final static String DEMOTAKASHI = "jp.co.dorvavio.dtalkerttstakashi.demo";
    private final static String DEMOKEIKO = "jp.co.dorvavio.dtalkerttskeiko.demo";
    private final static String DEMOTAROHANA = "jp.co.dorvavio.DTalkerTtsDemo";
    private final static String DEMOTAROHANA2 = "jp.co.dorvavio.dtalkerttstarohana.demo";

    private DTalkerHelp_DTalker_Tts_Listener mDTalker_Tts_Listener = null;

    /* ＴＴＳエンジンからの通知 */
    public interface DTalkerHelp_DTalker_Tts_Listener{
        void onTtsDone(String utteranceId);
        void onInitDone(int status);
    }
    private Context mContext;
    /**
     * Holds the name passed to setEngine, so "Auto" or "" stays as given even after it resolves to
     * a package.
     */
    private String	mEngine="";
    /**
     * 1 from onStart until onDone, onError(id, code) or stop; 0 otherwise.
     */
    private int mStatus = 0;

    private TextToSpeech mTts;

    /**
     * Attached only to the engine instance created in setEngine; the temporary instance in
     * autoSelectEngine uses its own listener.
     */
    private TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener(){
        @Override
        public void onInit(int status) {
            if (mDTalker_Tts_Listener != null) {
                mDTalker_Tts_Listener.onInitDone(status);
            }
            // The caller hears the status first; after an error mTts is nulled so later calls
            // become no-ops.
            if (status == TextToSpeech.ERROR) {
                mTts = null;
            }
        }
    };

    public DTalkerHelp_DTalker_Tts(Context ctx){
        mContext = ctx;
        mEngine ="";
        if (mTts == null) {
            String engine = autoSelectEngine();	/* エンジンのオートセレクト */
            // With no usable engine the toast is shown and mTts stays null, so the object still
            // exists but cannot speak.
            if (engine == null) {
                Toast.makeText(mContext,"ドキュメントトーカがインストールされておりません。",Toast.LENGTH_LONG).show();
                return;
            }
            setEngine(engine);
            mEngine = engine;
        }
    }
    /* リスナー設定 */
    public void setOnDT_DTalker_Tts_Listener(DTalkerHelp_DTalker_Tts_Listener listener) {
        mDTalker_Tts_Listener = listener;
    }
    public String getEngine(){
        return mEngine;
    }
    /* エンジン設定 */
    public void setEngine(String engine) {
        // The previous engine is stopped and shut down before it is replaced, and mTts stays null
        // if no engine is found below.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        mTts = null;
        String selected = engine;
        // The engine must not be null. For example, setEngine("Auto") with the Keiko package
        // installed creates Keiko, but mEngine records "Auto". If nothing is found, mEngine keeps
        // its earlier value.
        if (engine.equals("Auto") || engine.length() == 0) {
            selected = autoSelectEngine();	/* エンジンのオートセレクト */
            if (selected == null) {
                Toast.makeText(mContext,"ドキュメントトーカがインストールされておりません。",Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The engine starts up asynchronously and reports through ttsInitListener; the progress
        // listener is attached right away so early utterances are tracked.
        mTts = new TextToSpeech(mContext,ttsInitListener,selected);
        setupNew21TtsUtterance(mTts);	/* UtteranceProgress設定 */
        mEngine = engine;
    }
    /* Ｔｔｓ解放 */
    public void release(){
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        mTts = null;
    }
    /* ＳＴＯＰ */
    public void stop(){
        if (mTts == null) {
            return;
        }
        mStatus = 0;
        mTts.stop();
    }
    /* Ｔｔｓビジー */
    public boolean isBusy(){
        if (mTts == null) {
            return false;
        }
        return mTts.isSpeaking();
    }
    /* ＳＰＥＡＫ */
    public int speak(String text,String utteranceId) {
        // -1 is the same value as TextToSpeech.ERROR, so a missing engine and a failed call look
        // alike to the caller.
        if (mTts == null) {
            return -1;
        }
        // The id goes into a map and speakNewTts reads it back out; onTtsDone later reports this
        // id.
        HashMap<String,String> params = new HashMap<String,String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,utteranceId);
        return speakNewTts(text,params);
    }
    /* 速度設定 */
    public int setSpeechRate(float speedRate) {
        if (mTts == null) {
            return -1;
        }
        return mTts.setSpeechRate(speedRate);
    }
    /* トーン設定 */
    public void setPitch(float pitchRate){
        if (mTts == null) {
            return;
        }
        mTts.setPitch(pitchRate);
    }
    /* エンジンのオートセレクト */
    private String autoSelectEngine(){
        // A temporary instance is used only to read the default engine setting, and it is shut
        // down before returning.
        TextToSpeech tts = new TextToSpeech(mContext,new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
            }
        });

        Boolean find = false;
        String engine = tts.getDefaultEngine();
        // With no default engine (none chosen and no system engine) the installed ones are searched.
        if (engine == null) engine = "";
        // The default is kept only if it is one of these packages.
        if (engine.equals("jp.co.dorvavio") ||
                engine.equals("jp.co.dorvavio.dtalkerttstakashi") ||
                engine.equals("jp.co.dorvavio.dtalkerttskeiko") ||
                engine.equals("jp.co.dorvavio.DTalkerTtsDemo") ||
                engine.equals("jp.co.dorvavio.dtalkerttstarohana.demo") ||
                engine.equals("jp.co.dorvavio.dtalkerttstakashi.demo") ||
                engine.equals("jp.co.dorvavio.dtalkerttskeiko.demo") ||
                engine.equals("jp.co.dorvavio.dtalkerttshtsm001") ||
                engine.equals("jp.co.dorvavio.dtalkerttshtsreika") ) {
            find =true;
        }
        // Priority: Keiko, Takashi, the shared package, then the demo packages, then the two HTS
        // packages. The first one installed wins, and null means none.
        if (find == false) {
            if (checkPackageName(mContext,KEIKO)) {
                engine = KEIKO;
            }else if (checkPackageName(mContext,TAKASHI)) {
                engine = TAKASHI;
            }else if (checkPackageName(mContext,TAROHANA)) {
                engine = TAROHANA;
            }else if (checkPackageName(mContext,DEMOKEIKO)) {
                engine = DEMOKEIKO;
            }else if (checkPackageName(mContext,DEMOTAKASHI)) {
                engine = DEMOTAKASHI;
            }else if (checkPackageName(mContext,DEMOTAROHANA)) {
                engine = DEMOTAROHANA;
            }else if (checkPackageName(mContext,DEMOTAROHANA2)) {
                engine = DEMOTAROHANA2;
            }else if (checkPackageName(mContext,HTSM001)) {
                engine = HTSM001;
            }else if (checkPackageName(mContext,HTSREIKA)) {
                engine = HTSREIKA;
            }else {
                engine = null;
            }
        }
        tts.shutdown();

        return engine;
    }
    /* パッケージ名で検索 */
    private boolean checkPackageName(Context context,String strPackageName) {

        boolean isFound;
        isFound = true;

        PackageManager pm = context.getPackageManager();
        try {
            // Android 13 and later take the flags object; older versions take int flags. A missing
            // package throws NameNotFoundException, which gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(strPackageName,PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
            }else{
                pm.getPackageInfo(strPackageName,PackageManager.GET_ACTIVITIES);
            }

        } catch (PackageManager.NameNotFoundException e) {
            isFound = false;
        }
        return isFound;
    }
    private int speakNewTts(String text,HashMap<String,String> params){
        String utteranceId = params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        // QUEUE_FLUSH drops anything queued or playing, so each call replaces the current speech.
        return mTts.speak(text,TextToSpeech.QUEUE_FLUSH,null,utteranceId);
    }
    private int speakOldTts(String text,HashMap<String,String> params){
        return mTts.speak(text,TextToSpeech.QUEUE_FLUSH,params);
    }
    private void setupNew21TtsUtterance(TextToSpeech tts){

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                mStatus = 1;
            }

            @Override
            public void onError(String utteranceId,int errorCode) {
                // An error still reports onTtsDone, so a caller waiting for completion is
                // released.
                Log.e(TAG,"onError:" + utteranceId + "," + errorCode);
                mStatus = 0;
                if (mDTalker_Tts_Listener != null) {
                    mDTalker_Tts_Listener.onTtsDone(utteranceId);
                }
            }
            @Override
            public void onDone(String s) {
                // After stop() resets mStatus, the engine's later onDone for the cut-off utterance
                // is not passed on; only utterances that started and were not stopped report done.
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(s);
                    }
                }
                mStatus = 0;
            }
            @Override
            public void onError(String s) {
                // The older one-argument error callback only logs and leaves mStatus unchanged.
                Log.e(TAG,"onError:" + s);

            }
        });
    }
    private void setupNew15TtsUtterance(TextToSpeech tts){

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                mStatus = 1;
            }
            @Override
            public void onError(String utteranceId) {
                mStatus = 0;
                if (mDTalker_Tts_Listener != null) {
                    mDTalker_Tts_Listener.onTtsDone(utteranceId);
                }
            }
            @Override
            public void onDone(String s) {
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(s);
                    }
                }
                mStatus = 0;
            }
        });
    }
    private void setupOldTtsUtterance(TextToSpeech tts){
        mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String s) {
                if (mStatus == 1) {
                    if (mDTalker_Tts_Listener != null) {
                        mDTalker_Tts_Listener.onTtsDone(s);
                    }
                }
                mStatus = 0;
            }
        });
    }
};
