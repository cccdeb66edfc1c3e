/*
 * Keeps the reading voice in one SharedPreferences file so that every screen's instance sees the
 * same values. Each setter writes through with apply and each getter reads back, with defaults of
 * "" for the engine label and package, speed index 3 and tone index 2. The engine label and
 * package are stored as a pair, and each setter looks up the other half in the installed engine
 * list. Speed and tone indexes become rates and pitches through fixed tables. A TextToSpeech
 * created on the first engine lookup lives until release.
 */
package jp.co.dorvavio.dtalker_android.dtalker_appli;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/**
 * The reading voice shared by the main, web and document screens: the TTS engine (label and
 * package), the speed index and the tone index, saved in the prefs file "DT_Param".
 */
public class DT_Param {
    private static final String PREF_FILE = "DT_Param";
    private static final String PREF_NAME = "dt_param_tts_name";
    private static final String PREF_PACKAGE = "dt_param_tts_package";
    private static final String PREF_SPEED = "dt_param_speed_index";
    private static final String PREF_TONE = "dt_param_tone_index";

    /* 速度テーブル（読上げ画面と同じ、初期値 3 = 1.0） */
    private static final float[] mRateTbl = {0.2f, 0.5f, 0.8f, 1.0f, 1.4f, 1.7f, 2.0f, 3.5f, 4.5f, 5.5f};
    /* トーンテーブル（初期値 2 = 1.0） */
    private static final float[] mPitchTbl = {0.6f, 0.8f, 1.0f, 1.2f, 1.4f};

    /**
     * Used by setName and setPackageName to list engines, so the context given to the constructor
     * is the one those lookups run on.
     */
    private Context mContext;
    private TextToSpeech mTts = null;
    /* 各画面の DT_Param が同じ値を読むよう、値は常にプリファレンスに置く */
    private SharedPreferences mSp;

    public DT_Param(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /* インストールされているＴＴＳエンジンの一覧 */
    public ArrayList<TextToSpeech.EngineInfo> getTTSList(Context context) {
        // Created lazily with no init listener, only to list engines; release shuts it down, so
        // code that sets a name or package should call release afterwards.
        if (mTts == null) {
            mTts = new TextToSpeech(context, null);
        }
        return new ArrayList<TextToSpeech.EngineInfo>(mTts.getEngines());
    }

    public String getName() {
        return mSp.getString(PREF_NAME, "");
    }

    /* 名前（エンジンのラベル）を設定、そのエンジンのパッケージも設定 */
    public void setName(String name) {
        String label = (name == null) ? "" : name;
        String packageName = getPackageName();
        // If several engines match the label, the last one wins; if none matches, the package
        // stored before is kept beside the new label.
        for (TextToSpeech.EngineInfo info : getTTSList(mContext)) {
            if (label.equals(info.label)) {
                packageName = info.name;
            }
        }
        mSp.edit().putString(PREF_NAME, label).putString(PREF_PACKAGE, packageName).apply();
    }

    public String getPackageName() {
        return mSp.getString(PREF_PACKAGE, "");
    }

    /* パッケージを設定し、そのエンジンのラベルを返す */
    public String setPackageName(String packageName) {
        // A null package is stored as "", which matches no engine, so the old label stays.
        String pkg = (packageName == null) ? "" : packageName;
        String label = getName();
        // This is setName in reverse: if no engine matches, the old label stays, and that label is
        // what the method returns.
        for (TextToSpeech.EngineInfo info : getTTSList(mContext)) {
            if (pkg.equals(info.name)) {
                label = info.label;
            }
        }
        mSp.edit().putString(PREF_NAME, label).putString(PREF_PACKAGE, pkg).apply();
        return label;
    }

    public int getSpeedIndx() {
        // Index 3 is the 1.0 entry of mRateTbl, so an empty prefs file reads at normal speed.
        return mSp.getInt(PREF_SPEED, 3);
    }

    public void setSpeedIndx(int speedIndx) {
        mSp.edit().putInt(PREF_SPEED, speedIndx).apply();
    }

    public int getToneIndx() {
        return mSp.getInt(PREF_TONE, 2);
    }

    public void setToneIndx(int toneIndx) {
        mSp.edit().putInt(PREF_TONE, toneIndx).apply();
    }

    public int getSpeechRateSize() {
        // Callers can use this count as the exclusive upper bound for speed indexes.
        return mRateTbl.length;
    }

    public float getSpeechRate(int speedIndx) {
        // speedIndx must be 0 to 9 here, and toneIndx 0 to 4 in getPitch, or the table access
        // throws ArrayIndexOutOfBoundsException.
        return mRateTbl[speedIndx];
    }

    /* 一段遅い速度（1.0 以下） */
    public float getSpeechRateDown(int speedIndx) {
        // Takes the table entry one step below, with index 0 staying at 0, then caps the result at
        // 1.0. For example, index 5 gives 1.4, which is capped to 1.0; index 2 gives 0.5.
        float rate = mRateTbl[(speedIndx > 0) ? speedIndx - 1 : 0];
        return (rate > 1.0f) ? 1.0f : rate;
    }

    public float getPitch(int toneIndx) {
        return mPitchTbl[toneIndx];
    }

    /* 各 set で保存済み */
    public void saveVoiceParameter() {
    }

    public void release() {
        // mTts is reset to null either way, so a later getTTSList builds a fresh instance.
        if (mTts != null) {
            mTts.shutdown();
        }
        mTts = null;
    }
}
