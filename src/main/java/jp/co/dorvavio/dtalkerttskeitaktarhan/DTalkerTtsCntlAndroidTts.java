/*
 * Wraps the DTalkerTtsCntl engine base class for an Android app. Each engine setting (engine and
 * voice, dictionary paths, dictionary zip files, synthesis dictionary and HTS names, parameter
 * file) is stored in a field and also forwarded to the base class at once. ics_native_setup then
 * re-applies every stored value before opening the engine, so the setters are meant to be called
 * before it. The engine ID from opening is kept in mTtsId. Finalize, speech rate and pitch
 * substitute it for a negative ID, and the remaining ics_ methods pass the caller's ID straight to
 * the same-named base method.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.Context;

import java.io.File;

import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

public class DTalkerTtsCntlAndroidTts extends DTalkerTtsCntl {
    private static final String TAG = "DTalkerTtsCntlAndroidTts";
    private static final boolean DBG = false;

    /**
     * Reported by getVersion in place of the base class's version.
     */
    private static final String mVersion = "3.1.0";
    private static final String DT_DICT_DEFAULT_FOLDER = "DTalkerDict";    // デフォルトの辞書フォルダ

    // Synthesizer parameters
    private int mEngine = 0;

    private int mVoiceNo = 0;
    private String mBasicDictFullPath = "";  //アプリ内の基本辞書の置き場所
    private String mUserDictFullPath = "";  //アプリ内の userdic.jk の置き場所
    private String mSynthDictFullPath = "";  //アプリ内の音声合成辞書の置き場所
    private String mGengoZipFile = "";  //言語解析辞書のZipファイル
    private String mSynthZipFile = "";    //音声合成辞書のZipファイル
    private String mSynthDictName = "";   // 音声合成辞書名
    private String mParamFile = "";
    private String mHTS_SytName = "";

    /**
     * Stays -1 until an open call assigns it; a negative ID passed to ics_native_finalize,
     * ics_native_setSpeechRate or ics_native_setPitch is replaced by this value.
     */
    private int        mTtsId      = -1;

    /**
     * コンストラクタ
     * @param context Context
     */
    public DTalkerTtsCntlAndroidTts(Context context) {
        super(context);
        File filesDir     = context.getFilesDir();
        // All three paths start as the same folder, e.g. <filesDir>/DTalkerDict; ics_setDictPath
        // later replaces the basic and user paths.
        mSynthDictFullPath	= filesDir.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;  // アプリ内の DictFolder の置き場所
        mBasicDictFullPath 	= filesDir.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;  // アプリ内の basic.jk の置き場所
        mUserDictFullPath	= filesDir.getPath() + "/" + DT_DICT_DEFAULT_FOLDER;  // アプリ内の userdic.jk の置き場所
    }
    /**
     * Returns whatever the base class's _getDemoVersion reports for the given language ID.
     */
    public int ics_getDemoVersion(int lngid) {	return(_getDemoVersion(lngid)); }
    public void ics_setEngine(int engine, int voice)
    {
        // Stored as well as forwarded so that ics_native_setup can apply the same engine and voice
        // again.
        mEngine = engine;
        mVoiceNo = voice;
        setEngineAndVoice(mEngine, mVoiceNo);
    }
    public void ics_setDictPath(String basicdic, String userdic)
    {
        mBasicDictFullPath = basicdic;
        mUserDictFullPath = userdic;
        setBasicDictPath(mBasicDictFullPath);
        setUserDictPath(mUserDictFullPath);
    }
    // 言語解析辞書、音声合成辞書のZipファイルを指定する
    public void ics_setAssetZipFile(String routeDict, String synthDict)
    {
        mGengoZipFile = routeDict;
        mSynthZipFile = synthDict;

        setGengoDictZipFile(mGengoZipFile);
        setSynthDictZipFile(mSynthZipFile);
    }
    public void ics_setSynthDictName(String dictName, String hts_sytname) {
        mSynthDictName = dictName;
        mHTS_SytName = hts_sytname;
        setSynthDictName(mSynthDictName);
        set_HTS_Name(mHTS_SytName);
    }
    /**
     * 音声パラメータファイルを指定
     * @param paramname
     */
    public void ics_setParamFileName(String paramname) {
        mParamFile = paramname;
        setParamFileName(mParamFile);
    }
    /**
     * TTSエンジン準備関数 (初期化で呼び出し)
     * @param softwareSynth	true=ソフトウェア音声合成
     * @return	TTSエンジンID
     */
    public int ics_native_setup(boolean softwareSynth) {
        // Re-sends every stored setting in a fixed order before opening. Settings never set arrive
        // as empty strings, except the dictionary paths, which keep the constructor defaults.
        setEngineAndVoice(mEngine, mVoiceNo);
        setBasicDictPath(mBasicDictFullPath);
        setUserDictPath(mUserDictFullPath);
        setGengoDictZipFile(mGengoZipFile);
        setSynthDictZipFile(mSynthZipFile);
        setSynthDictName(mSynthDictName);
        set_HTS_Name(mHTS_SytName);
        setParamFileName(mParamFile);
        // The open-done callback also writes the engine ID into mTtsId, in addition to the
        // assignment from the return value below.
        setOnDtalkerTtsCntlOpenDoneListener(new DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener() {
            @Override
            public void onDtalkerOpenDone(int ttsid) {
                mTtsId = ttsid;
            }
        });
        // The flag is inverted: softwareSynth true passes 0 and false passes 1 as the first
        // argument.
        mTtsId = this.openDTalkerTts((softwareSynth == false) ? 1 : 0, false);
        return mTtsId;
    }
    public int ics_native_LngSetup(String basicdic, String engineFile, String HTS_Param)
    {
        // This path takes its dictionary, engine file and HTS parameter directly and skips the
        // stored settings, but still replaces mTtsId.
        mTtsId = this.openDTalkerLngEngine(basicdic, engineFile, HTS_Param);
        return mTtsId;
    }
    /**
     * TTSエンジンクローズ (終了時に呼び出し)
     * @param ttsid
     */
    public void ics_native_finalize(int ttsid) {
        // Passing -1, for example, closes the engine whose ID was saved by the last open call.
        this.closeDTalkerTts((ttsid < 0) ? mTtsId : ttsid);
    }
    //辞書や解析エンジンを解放してメモリを確保する
    public void ics_closeDictForRestart() { this.closeDictForRestart(); }
    //停止から再び解析工程に進む前に必要な辞書や解析エンジンを準備する
    public void ics_openDictForRestart() {	this.openDictForRestart(); }

    public String ics_synthesizeText(int ttsid, String text, int synthtype)	//合成
    {
        return synthesizeText(ttsid, text, synthtype);
    }
    /**
     * 合成PCMデータのサイズを取得
     * @param ttsid
     * @return 合成PCMサイズ
     */
    public int    ics_getPcmSize(int ttsid)
    {
        return getPcmSize(ttsid);
    }
    /**
     * 合成PCMデータの取得
     * @param ttsid
     * @return 合成PCMデータ
     */
    public byte[] ics_getPcmData(int ttsid)
    {
        return getPcmData(ttsid);
    }
    /**
     * 合成PCMデータの解放
     * @param ttsid
     */
    public void   ics_freePcm(int ttsid)
    {
        freePcm(ttsid);
    }
    /**
     * 各種設定の再読み込み
     * @param ttsid
     */
    public void ics_loadConfigData(int ttsid)
    {
        loadConfigData(ttsid);
    }
    public void ics_setKigouYomi(int ttsid, boolean enable)
    {
        setKigouYomi(ttsid, enable);
    }
    public boolean ics_getKigouYomi(int ttsid) { return getKigouYomi(ttsid); }
    public void ics_setKutouten(int ttsid, boolean enable)
    {
        setKutouten(ttsid, enable);
    }
    public boolean ics_getKutouten(int ttsid) { return getKutouten(ttsid);     }
    public String ics_replaceString(int ttsid, String orgstr)
    {
        return replaceString(ttsid, orgstr);
    }
    //複雑な記号は、SSMLで制御
    public String ics_ssml_parse(int ttsid, String ssmlstr)
    {
        return	ssml_parse(ttsid, ssmlstr);
    }
    //IME向け読み上げ用文字列
    public String ics_makeSyosaiStringForIME(int ttsid, String inputKana)
    {
        return makeSyosaiStringForIME(ttsid, inputKana);
    }
    public String ics_accentChange(int ttsid, String inputKana)
    {
        return	accentChange(ttsid, inputKana);
    }
    public int ics_addUsrDict(int ttsid, String inputKanj, String inputKana, int katu, int hins)
    {
        return	addUsrDict(ttsid, inputKanj, inputKana, katu, hins);
    }
    public int ics_deleteUsrDict(int ttsid, String inputKanj, String inputKana)
    {
        return	deleteUsrDict(ttsid, inputKanj, inputKana);
    }
    /**
     * The Kanj, Kana, Hins and Katu getters below take no index, so which entry they describe is
     * decided in the base class, not by this wrapper.
     */
    public boolean ics_getUsrDictContents(int ttsid, int element_num)
    {
        return	getUsrDictContents(ttsid, element_num);
    }
    public String ics_getUsrDictContentsKanj(int ttsid)
    {
        return	getUsrDictContentsKanj(ttsid);
    }
    public String ics_getUsrDictContentsKana(int ttsid)
    {
        return getUsrDictContentsKana(ttsid);
    }
    public int ics_getUsrDictContentsHins(int ttsid)
    {
        return	getUsrDictContentsHins(ttsid);
    }
    public int ics_getUsrDictContentsKatu(int ttsid)
    {
        return	getUsrDictContentsKatu(ttsid);
    }
    public String ics_checkUsrDictWordKanj(int ttsid, String word)
    {
        return	checkUsrDictWordKanj(ttsid, word);
    }
    public String ics_checkUsrDictWordKana(int ttsid, String word)
    {
        return	checkUsrDictWordKana(ttsid, word);
    }
    public String ics_kanjiToKanaConvert(int ttsid, String word)
    {
        return kanjiToKanaConvert(ttsid, word);
    }
    public String ics_getUserDictName(int ttsid, int index)
    {
        return	getUserDictName(ttsid, index);
    }
    public void ics_setUserDictEnable(int ttsid, int index, int enable)
    {
        setUserDictEnable(ttsid, index, enable);
    }
    public int ics_getUserDictEnabled(int ttsid, int index)
    {
        return getUserDictEnabled(ttsid, index);
    }
    // 読み上げ速度を SPEED 段階と TEMPO に変換して設定する
    public void ics_native_setSpeechRate(int ttsid, int rate) {
        // Tempo stays 1.0 unless the rate goes past the highest speed step.
        double tempo = 1.0;
        if(ttsid < 0)	ttsid = mTtsId;

        int speed;
        // Rates map to speed steps in bands of 30: below 25 gives 3, 25 to 55 gives 4, and so on
        // up to 176 to 205, which gives 9. Rate 100, for instance, lands in 86 to 115 and gives
        // speed 6.
        if (rate < 25) {
            // SPEED 3 TEMPO 1
            speed = 3;
        }
        else if (rate <= 55) {
            // SPEED 4 TEMPO 1
            speed = 4;
        }
        else if (rate <= 85) {
            // SPEED 5 TEMPO 1
            speed = 5;
        }
        else if (rate <= 115) {
            // SPEED 6 TEMPO 1
            speed = 6;
        }
        else if (rate <= 145) {
            // SPEED 7 TEMPO 1
            speed = 7;
        }
        else if (rate <= 175) {
            // SPEED 8 TEMPO 1
            speed = 8;
        }
        else if (rate <= 205) {
            // SPEED 9 TEMPO 1
            speed = 9;
        }
        else {
            // SPEED 9, TEMPO を 1 から下げる
            speed = 9;
            // Above 205 the speed stays at 9 and the tempo falls by 0.5 for every 390 units. Rate
            // 400 gives 1 - 195/15/26*0.5 = 0.75, and rate 595 gives 0.5.
            tempo = 1.0 - (rate - 205.0f) / 15.0f / 26.0f * 0.5f;
        }
        // Speed and tempo are sent as a pair on every call, so a low rate also resets a tempo
        // lowered by an earlier high rate back to 1.0.
        _setSpeed(ttsid, speed);
        _setTempoRate(ttsid, tempo);
    }
    // 声の高さを TONE 段階に変換して設定する
    public void ics_native_setPitch(int ttsid, int pitch) {
        int tone;
        if(ttsid < 0)	ttsid = mTtsId;

        // Pitch maps to five tone steps: up to 60 gives 1, 61 to 80 gives 2, 81 to 100 gives 3,
        // 101 to 200 gives 4, and above 200 gives 5. Pitch 100 therefore gives 3, and 150 gives 4;
        // zero or negative pitch gives 1.
        if (pitch <= 60)
            tone = 1;
        else if (pitch <= 80)
            tone = 2;
        else if (pitch <= 100)
            tone = 3;
        else if (pitch <= 200)
            tone = 4;
        else
            tone = 5;
        _setTone(ttsid, tone);
    }
    /**
     * Overrides the base method so callers see this wrapper's fixed version string.
     */
    @Override
    public String getVersion()
    {
        return mVersion;
    }
}
