/*
 * Wraps a native speech engine loaded through JNI, and Android's TextToSpeech for the
 * foreign-language voices, behind one controller object. openDTalkerTts must run first. It opens
 * the dictionary directory, unpacking it from a bundled zip asset when the first open fails. It
 * then pushes the cached voice settings into the native handle kept in mTts and starts a
 * SpeakAsyncThread. Speak, sing, play and most parameter setters do not act at once: they push a
 * string and a numeric mode onto a fixed 100-slot queue, which the protected queGetString and
 * queGetMode read in order. Busy and stop flags are shared under the object's monitor, and the
 * protected ...Ex methods pass results both to a registered listener and to an optional Handler.
 */
package jp.co.dorvavio;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DTalkerTtsCntl {

	/**
	 * Message codes used as Message.what by the ...Ex callback methods when a Handler was given to
	 * the constructor.
	 */
	public static final int CALLBACK_DTS_FINISHED = 0;
	public static final int CALLBACK_DTS_STRING = 1;
	public static final int CALLBACK_DTS_OFFSET = 2;
	public static final int CALLBACK_DTS_POSITION = 3;
	public static final int CALLBACK_DTS_BOOKMARK = 4;
	public static final int CALLBACK_DTS_DURATION = 5;

	/**
	 * One generator shared by all instances; it only decides when the demo notice phrase is
	 * queued.
	 */
	private static Random mRand = new Random();

	static {
		// Runs once when the class loads; every native method below needs this library, so the
		// class cannot be used without it.
		System.loadLibrary("tts_dtalkerandroidtts");
	}

	protected Context mContext;
	private Handler mHandler;
	private IDTalkerCallbackListener mListener;

	/**
	 * Native engine handle returned by openDTalker; every native call passes it, so it is
	 * meaningful only after openDTalkerTts has succeeded.
	 */
	protected int mTts; // [R/W]
	protected int mDemoVersion = 0; // [R]

	private int mVersion = 0x0123; // [R]
	/**
	 * When false, every speak, sing, play and parameter request returns -1 without queuing
	 * anything.
	 */
	private boolean mEnabled = true; // [R/W] 実行許可
	/**
	 * 0 to 3 select native voices; 4 to 9 select an Android TextToSpeech locale (see setVoiceEx).
	 */
	protected int mVoice = 0; // [R/W]
	private int mVoiceSpeed = 6; // [R/W]
	private int mVoicePitch = 3; // [R/W]
	private int mVolume = 7; // [R/W]
	private int mIntonation = 2; // [R/W]
	private int mWarp = 0; // [R/W]
	private int mHighTone = 0; // [R/W]
	protected int mFF = 0; // [R/W]
	protected int mEcho = 0; // [R/W]
	protected float mWarpRate = 1.0f; // [R/W]
	protected float mTempoRate = 1.0f; // [R/W]
	protected int mCrlfFlag = 1; // [R/W]
	protected int mSpaceFlag = 0; // [R/W]
	protected int mStopFlag = 0;
	protected int mPauseFlag = 0;
	protected int mResumeFlag = 0;
	protected int mBusyFlag = 0;

	protected int mNowPosition = 0; // 現在位置
	protected int mSetPosition = 0; // 設定位置
	protected int mNextOffset = 0; // 発音開始する位置
	protected int mNowOffset = 0; // 先頭からの位置
	/**
	 * Set to 2 by setOffset and to 1 by setPositionTTS; speak1 puts it back to 0 when it inserts
	 * the demo notice.
	 */
	protected int mSetPosCommand = 0; // OFFSET(2)/POSITION(1)/NONE(0)
	protected int mFlush = 0;
	protected TextToSpeech mTtsAndroid = null;
	protected Locale mTtslocale = Locale.US;

	final int MAX_ARRAY_COUNT = 100;
	int queCount = 0;
	/**
	 * Queue storage: strArray and modArray are parallel, slot 0 is the head, and queCount tells
	 * how many slots are filled.
	 */
	String[] strArray = new String[MAX_ARRAY_COUNT];
	int[] modArray = new int[MAX_ARRAY_COUNT];
	/**
	 * Guard flags checked inside synchronized methods: queUsing covers the queue arrays,
	 * busyFlagUsing covers both mBusyFlag and mStopFlag.
	 */
	boolean queUsing = false;
	boolean busyFlagUsing = false;
	private SpeakAsyncThread mSpThread;
	int mWait = 0;

	/**
	 * Without a Handler, callbacks reach only the listener; mIntonation starts at 1 here,
	 * replacing the field initializer's 2.
	 */
	public DTalkerTtsCntl(Context context) {
		mContext = context;
		mHandler = null;

		mVoice = 0;
		mVoiceSpeed = 6;
		mVoicePitch = 3;
		mVolume = 7;
		mIntonation = 1;
		mCrlfFlag = 1;
		mSpaceFlag = 0;
		mWarp = 0;
		mHighTone = 0;
	}

	public DTalkerTtsCntl(Context context, Handler handle) {
		mContext = context;
		mHandler = handle;

		mVoice = 0;
		mVoiceSpeed = 6;
		mVoicePitch = 3;
		mVolume = 7;
		mIntonation = 1;
		mCrlfFlag = 1;
		mSpaceFlag = 0;
		mWarp = 0;
		mHighTone = 0;
	}

	private native int openDTalker(String path);

	public int openDTalkerTts() {
		return openDTalkerTts(0);
	}

	/**
	 * Type 0 keeps the dictionary under external storage and any other value uses the app's
	 * private files directory. Returns -1 if the directory cannot be created, -2 if unpacking
	 * throws, and 0 if the dictionary still will not open. On success it returns mDemoVersion + 1,
	 * so 1 normally and 17 after setDemoVersion.
	 */
	public int openDTalkerTts(int type) {
		String fileName = null;

		if (type == 0) {
			File file = Environment.getExternalStorageDirectory();
			fileName = file.getPath() + "/DTalkerDict";
		} else {
			File file = mContext.getFilesDir();
			fileName = file.getPath() + "/DTalkerDict";
		}

		int result = openDTalker(fileName);

		// 辞書を開けない場合はアセットから展開する
		if (result < 0) {
			InputStream is = null;
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try {
				File file = new File(fileName);
				if (!file.exists()) {
					boolean ret = file.mkdirs();
					if (!ret) {
						return -1;
					}
				}

				AssetManager asset = mContext.getResources().getAssets();

				is = asset.open("DTalkerDict.zip",
						AssetManager.ACCESS_STREAMING);

				zin = new ZipInputStream(is);
				byte[] buffer = new byte[1024];

				String dirPath = fileName + "/";

				while (true) {
					ZipEntry ent = zin.getNextEntry();
					if (ent == null)
						break;
					// Entry names are appended straight to the directory and no subfolders are
					// created, so the archive's entries need to sit at its top level.
					String sPath = dirPath + ent.getName();
					fout = new FileOutputStream(sPath);
					while (true) {
						int len = zin.read(buffer);
						if (len < 0) {
							break;
						}
						fout.write(buffer, 0, len);
					}
					zin.closeEntry();
					fout.flush();
					fout.close();
				}
				zin.close();
			} catch (Exception e) {
				// Streams are closed here only on failure; on success each entry stream and the
				// zip stream are closed inside the loop.
				e.printStackTrace();
				closeQuietly(fout);
				closeQuietly(zin);
				closeQuietly(is);
				return -2;
			}

			result = openDTalker(fileName);

			if (result < 0) {
				// 辞書ファイルをインストールできなかった
				return 0;
			}
		}

		mTts = result;

		// Settings made before opening live only in the fields, so they are pushed into the new
		// handle here.
		_setVoice(mTts, mVoice);
		_setSpeed(mTts, mVoiceSpeed);
		_setTone(mTts, mVoicePitch);
		_setVolume(mTts, mVolume);
		_setIntonation(mTts, mIntonation);
		_setWarp(mTts, mWarp);
		_setHightone(mTts, mHighTone);

		// The worker is started only after mTts is valid, because it is given this object and the
		// queue it reads refers to that handle.
		mSpThread = new SpeakAsyncThread(this); // 非同期発話処理スレッド
		Thread th = new Thread(mSpThread);
		th.start();

		return mDemoVersion + 1;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Stops and waits first so that nothing is speaking when the worker and the native handle are
	 * closed.
	 */
	public void release() {
		stop();
		if (mSpThread != null) {
			mSpThread.close();
		}
		if (mFlush != 0) {
			flush();
		}
		closeDTalker(mTts);

		// TextToSpeechの終了処理
		if (mTtsAndroid != null) {
			mTtsAndroid.shutdown();
		}
		mTtsAndroid = null;
	}

	private native void closeDTalker(int ttsId);

	public void flush() {
		// nop
	}

	public int getVersion() {
		return mVersion;
	}

	public int getDemoVersion() {
		return mDemoVersion;
	}

	public void setDemoVersion() {
		mDemoVersion = 16;
	}

	// ----------------------------------------------------------
	// 非同期発話処理
	// ----------------------------------------------------------

	// キューイング関数
	private synchronized int queAdd(String str, int mode) {
		int ret = 0; // NG

		// キューの処理中は、一時停止
		while (queUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		queUsing = true;

		if (queCount >= MAX_ARRAY_COUNT) {
			// キューがいっぱいになった
			ret = 0; // errorともとれるが閾値に達したことは間違いない
		} else { // キューイング実行

			strArray[queCount] = str;
			modArray[queCount] = mode;
			queCount++;

			ret = 1;

		}
		queUsing = false;
		notifyAll();

		return ret;

	}

	protected int queGetCount() {
		return queCount;
	}

	protected int queGetMode() {
		// Head item's mode without removing it; read without the lock, and 0 on an empty queue
		// because emptied slots are reset to 0.
		return modArray[0];
	}

	// デキューイング関数
	protected synchronized String queGetString() {
		String retstr = null; // NG

		// キューの処理中は、一時停止
		while (queUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		// キューカウントが１以上ある場合
		if (queCount != 0) {
			queUsing = true;

			// デキューイング実行
			retstr = strArray[0];
			for (int i = 0; i < queCount - 1; i++) {
				strArray[i] = strArray[i + 1];
				modArray[i] = modArray[i + 1];
			}
			// After the shift, the old tail slot and everything above it are cleared. For example,
			// with 3 items, slots 2 to 99 are cleared.
			for (int i = queCount - 1; i < MAX_ARRAY_COUNT; i++) {
				strArray[i] = null;
				modArray[i] = 0;
			}
			queUsing = false;
			queCount--;

			notifyAll();

		}

		return retstr;
	}

	/**
	 * Empties the whole queue at once; stop uses this so that pending items are dropped instead of
	 * spoken.
	 */
	private synchronized void resetQue() {

		// キューの処理中は、一時停止
		while (queUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		queUsing = true;

		// キューをすべてリセットする
		queCount = 0;
		for (int i = 0; i < MAX_ARRAY_COUNT; i++) {
			strArray[i] = null;
			modArray[i] = 0;
		}
		queUsing = false;

		notifyAll();

	}

	/**
	 * Flagged items get 128 added to their mode, so a phoneme request in mode 1 is stored as 129.
	 * Returns 0 if the queue is full. Otherwise it returns 2 when more than one item is queued,
	 * busy() is true or the busy flag is set, and 1 if none of these hold.
	 */
	private int speakEx(String str, int mode, boolean noListener) {

		int ret = 2; // default:busy

		if (queAdd(str, noListener ? (mode + 128) : mode) == 0) {
			ret = 0; // error
		} else { // queAdd==1の場合
			if (queCount > 1 || busy() || getBusyFlag() > 0) {
				ret = 2; // busy
			} else {
				ret = 1; // success
			}
		}

		return ret;
	}

	/**
	 * mBusyFlag changes only through setBusyFlag; both are synchronized and share busyFlagUsing
	 * with the stop-flag accessors.
	 */
	protected synchronized int getBusyFlag() {
		while (busyFlagUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		busyFlagUsing = true;
		int ret = mBusyFlag;
		busyFlagUsing = false;

		notifyAll();

		return ret;
	}

	protected synchronized void setBusyFlag(int _BusyFlag) {
		while (busyFlagUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		busyFlagUsing = true;
		mBusyFlag = _BusyFlag;
		busyFlagUsing = false;

		notifyAll();

		return;
	}

	/**
	 * Cleared to 0 by every request method before queuing, and set to 1 by stop.
	 */
	protected synchronized int getStopFlag() {
		while (busyFlagUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		busyFlagUsing = true;
		int ret = mStopFlag;
		busyFlagUsing = false;

		notifyAll();

		return ret;
	}

	protected synchronized void setStopFlag(int _StopFlag) {
		while (busyFlagUsing) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		busyFlagUsing = true;
		mStopFlag = _StopFlag;
		busyFlagUsing = false;

		notifyAll();

		return;
	}

	// ---------------------------------------------------------

	private int speak1(String str) {
		int ret = 0;

		setStopFlag(0);

		// 標準の音声
		if ((mVoice >= 0 && mVoice <= 3)) {
			if (str.length() != 0) {
				if (mDemoVersion != 0) {
					// rr lies between -99 and 99; the demo notice is queued ahead of the text
					// whenever rr is even.
					int rr = mRand.nextInt() % 100;

					if (mSetPosCommand == 0) {// 先頭に挿入
						if ((rr & 1) == 0) {
							speakEx("これは、デモバージョンです。", 0, true);
						}
					} else {
						if ((rr & 1) == 0) {
							// speak and speakAt always set mSetPosCommand to 2 first, so they land
							// here, and a queued notice resets the start offset to 0.
							mNextOffset = 0;
							mSetPosCommand = 0;
							speakEx("これは、デモバージョンです。", 0, true);
						}
					}
				}
				ret = speakEx(str, 0, false);
			}
		}
		// Android標準TTSエンジン
		else {
			ret = speakEx(str, 4, false);
		}

		return ret;
	}

	/**
	 * Stores the start offset via setOffset before queuing, so the offset applies to this request.
	 */
	public int speakAt(String str, int offset) {
		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setOffset(offset);

		ret = speak1(str);

		return ret;
	}

	public int speak(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setOffset(0);

		ret = speak1(str);

		return ret;

	}

	/**
	 * Mode 1 is queued with the listener flag, so the stored mode is 129.
	 */
	public int speakPhoneme(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {
			ret = speakEx(str, 1, true);
		}

		return ret;
	}

	/**
	 * Queues "0" in mode 10 ahead of the song text in mode 3. The returned status is that of the
	 * song text only.
	 */
	public int sing(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {

			if (mDemoVersion != 0) {

				int rr = mRand.nextInt() % 100;

				if (mSetPosCommand == 0) // 先頭に挿入
				{
					// rr above 90 means only values 91 to 99, and the notice is added only when no
					// position command is pending.
					if (rr > 90) {
						speakEx("これは、デモバージョンです。", 0, true);
					}
				}

			}

			speakEx("0", 10, true);
			ret = speakEx(str, 3, true);
		}

		return ret;
	}

	public int sing(String str, int vibFlag) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {

			if (mDemoVersion != 0) {

				int rr = mRand.nextInt() % 100;

				if (mSetPosCommand == 0) // 先頭に挿入
				{
					if (rr > 90) {
						speakEx("これは、デモバージョンです。", 0, true);
					}
				}

			}

			speakEx("0", 10, true);
			// Only vibFlag 1 adds the extra "Vib" item; any other value behaves like sing(str).
			if (vibFlag == 1) {
				speakEx("Vib", 10, true);
			}
			ret = speakEx(str, 3, true);
		}

		return ret;
	}


	/**
	 * Queues the string in mode 2 with the listener flag; empty input queues nothing and returns
	 * 0.
	 */
	public int wavPlay(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {
			ret = speakEx(str, 2, true);
		}

		return ret;
	}

	// 解説メーカー
	public int speakSyosai(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {
			ret = speakEx(str, 5, false);
		}

		return ret;
	}

	// パラメータ設定要求をキューに積む
	protected int setTtsParam(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		ret = speakEx(str, 8, false);

		return ret;
	}

	// 新解説メーカー
	public int speakSyosaiForIME(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {
			ret = speakEx(str, 6, false);
		}

		return ret;
	}

	// 文章内ブックマーク
	public int speakBookMark(String str) {

		int ret = 0;

		if (!mEnabled) {
			return -1; // 無効時は実行しない
		}

		setStopFlag(0);

		if (str.length() != 0) {
			ret = speakEx(str, 7, false);
		}

		return ret;
	}

	// 強制停止
	public void stop() {
		if (busy()) {
			resetQue();
			setStopFlag(1);
			mPauseFlag = 0;
			mResumeFlag = 0;

			while (busy()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// 一時停止
	public void pause() {
		mPauseFlag = 1;
		mResumeFlag = 0;
	}

	// 一時停止中であるか
	public int isPaused() {
		return mPauseFlag;
	}

	// 一時停止から復帰
	public void resume() {
		mPauseFlag = 0;
		mResumeFlag = 1;
	}

	// 一時停止から文末まで移動
	public void resumeNext() {
		mPauseFlag = 0;
		mResumeFlag = 2;
	}

	// 一時停止解除
	public void pauseOff() {
		mPauseFlag = 0;
		mResumeFlag = 0;
	}

	// 実行中か
	public boolean busy() {
		// True while any item is queued or the busy flag is positive; queCount is read without the
		// lock.
		return (queCount > 0 || getBusyFlag() > 0) ? true : false;
	}

	// 再生位置を設定する
	public void setPositionTTS(int position) {
		// Records the target and sets mSetPosCommand to 1; mNowPosition, which getPositionTTS
		// returns, is not changed here.
		mSetPosition = position;
		mSetPosCommand = 1;
	}

	// 再生位置を取得する
	public int getPositionTTS() {
		return mNowPosition;

	}

	public void setOffset(int offset) {
		mNextOffset = offset;
		mSetPosCommand = 2;
	}

	public int getOffset() {
		return mNowOffset;
	}

	// 音声タイプの設定
	protected void setVoiceEx(int voice) {
		// Voices 0 to 3 combine two native settings: 0 gives voice 0 with warp 0, 1 gives voice 1
		// with warp 0, 2 gives voice 0 with warp 1, and 3 gives voice 1 with warp 1. Voices 4 to 9
		// pick a locale for Android TextToSpeech instead.
		switch (voice) {
		case 0:
			_setVoice(mTts, 0);
			_setWarp(mTts, 0);
			break;
		case 1:
			_setVoice(mTts, 1);
			_setWarp(mTts, 0);
			break;
		case 2:
			_setVoice(mTts, 0);
			_setWarp(mTts, 1);
			break;
		case 3:
			_setVoice(mTts, 1);
			_setWarp(mTts, 1);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			switch (voice - 4) {
			case 0:
				mTtslocale = Locale.US;
				break;
			case 1:
				mTtslocale = Locale.UK;
				break;
			case 2:
				mTtslocale = Locale.FRENCH;
				break;
			case 3:
				mTtslocale = Locale.GERMAN;
				break;
			case 4:
				mTtslocale = Locale.ITALIAN;
				break;
			case 5:
				mTtslocale = new Locale("spa", "ESP");
				break;
			}
			// The engine is created on first use. setLanguage runs in onInit only on SUCCESS, and
			// it reads mTtslocale at that moment, so a later voice change made before init
			// completes is still applied.
			if (mTtsAndroid == null) {
				mTtsAndroid = new TextToSpeech(mContext,
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if (status == TextToSpeech.SUCCESS) {
									if (mTtsAndroid != null) {
										mTtsAndroid.setLanguage(mTtslocale);
									}
								}
							}
						});
			} else {
				mTtsAndroid.setLanguage(mTtslocale);
			}
			break;

		}
	}

	private native void _setVoice(int ttsId, int voice);

	/**
	 * Values outside 0 to 9 are ignored; valid ones are stored at once but reach the engine
	 * through the queue as "Voice=N".
	 */
	public void setVoice(int voice) {
		if (voice >= 0 && voice <= 9) {
			mVoice = voice;
			setTtsParam("Voice=" + voice);
		}
	}

	public int getVoice() {
		return mVoice;
	}

	// 音声名を取得
	public String getVoiceName() {
		String voiceName = "";

		// Unknown values give the empty string.
		switch (mVoice) {
		case 0:
			voiceName = "太郎";
			break;
		case 1:
			voiceName = "花子";
			break;
		case 2:
			voiceName = "たかし";
			break;
		case 3:
			voiceName = "けいこ";
			break;
		case 4:
			voiceName = "英語(米国)";
			break;
		case 5:
			voiceName = "英語(英国)";
			break;
		case 6:
			voiceName = "フランス語";
			break;
		case 7:
			voiceName = "ドイツ語";
			break;
		case 8:
			voiceName = "イタリア語";
			break;
		case 9:
			voiceName = "スペイン語";
			break;
		}

		return voiceName;
	}

	// 読み上げ速度の設定
	protected void setSpeedEx(int speed) {
		// Android rates for speeds 0 to 9 run from 0.4 to 1.6; speed 7, for example, gives 1.2.
		// Any other value keeps 1.0. Without a created TextToSpeech the rate is dropped.
		if ((mVoice >= 0 && mVoice <= 3)) {
			_setSpeed(mTts, speed);
		} else {

			float rate = 1.0f;

			switch (speed) {
			case 0:
				rate = 0.4f;
				break;
			case 1:
				rate = 0.5f;
				break;
			case 2:
				rate = 0.6f;
				break;
			case 3:
				rate = 0.7f;
				break;
			case 4:
				rate = 0.8f;
				break;
			case 5:
				rate = 0.9f;
				break;
			case 6:
				rate = 1.0f;
				break;
			case 7:
				rate = 1.2f;
				break;
			case 8:
				rate = 1.4f;
				break;
			case 9:
				rate = 1.6f;
				break;
			}

			if (mTtsAndroid != null) {
				mTtsAndroid.setSpeechRate(rate);
			}
		}
	}

	private native void _setSpeed(int ttsId, int speed);

	public void setSpeed(int speed) {
		if (speed >= 0 && speed <= 9) {
			mVoiceSpeed = speed;
			setTtsParam("Speed=" + speed);
		}
	}

	public int getSpeed() {
		return mVoiceSpeed;
	}

	// 音調の設定
	protected void setToneEx(int tone) {
		// Tones 1 to 5 map to pitch 0.6 to 1.4, with 3 giving 1.0; other values keep 1.0.
		if ((mVoice >= 0 && mVoice <= 3)) {
			_setTone(mTts, tone);
		} else {
			float pitch = 1.0f;

			switch (tone) {
			case 1:
				pitch = 0.6f;
				break;
			case 2:
				pitch = 0.8f;
				break;
			case 3:
				pitch = 1.0f;
				break;
			case 4:
				pitch = 1.2f;
				break;
			case 5:
				pitch = 1.4f;
				break;
			}

			if (mTtsAndroid != null) {
				mTtsAndroid.setPitch(pitch);
			}

		}
	}

	private native void _setTone(int ttsId, int tone);

	/**
	 * Only 1 to 5 are accepted, unlike volume, high tone and intonation, which queue any value.
	 */
	public void setTone(int tone) {
		if (tone >= 1 && tone <= 5) {
			mVoicePitch = tone;
			setTtsParam("Tone=" + tone);
		}
	}

	public int getTone() {
		return mVoicePitch;
	}

	// 音量の設定
	protected void setVolumeEx(int volume) {
		_setVolume(mTts, volume);
	}

	private native void _setVolume(int ttsId, int volume);

	private native int _getVolume(int ttsId);

	public void setVolume(int volume) {
		mVolume = volume;
		setTtsParam("Volume=" + volume);
	}

	public int getVolume() {
		return mVolume;
	}

	// ハイトーンの設定
	protected void setHightoneEx(int hightone) {
		_setHightone(mTts, hightone);
	}

	private native void _setHightone(int ttsId, int hightone);

	private native int _getHightone(int ttsId);

	public void setHightone(int hightone) {
		mHighTone = hightone;
		setTtsParam("High=" + hightone);
	}

	public int getHightone() {
		return mHighTone;
	}

	// イントネーションの設定
	protected void setIntonationEx(int intonation) {
		_setIntonation(mTts, intonation);
	}

	private native void _setIntonation(int ttsId, int intonation);

	private native int _getIntonation(int ttsId);

	public void setIntonation(int intonation) {
		mIntonation = intonation;
		setTtsParam("Into=" + intonation);
	}

	public int getIntonation() {
		return mIntonation;
	}

	// エコーの設定
	public void setEcho(int echo) {
		mEcho = echo;
	}

	public int getEcho() {
		return mEcho;
	}

	// 高速再生の設定
	public void setFastFoward(int fastFoward) {
		mFF = fastFoward;
	}

	public int getFastFoward() {
		return mFF;
	}

	private native void _setWarp(int ttsId, int warp);

	private native int _getWarp(int ttsId);

	// ワープレートの設定
	public void setWarpRate(float rate) {
		mWarpRate = rate;
	}

	public float getWarpRate() {
		return mWarpRate;
	}

	// テンポレートの設定
	public void setTempoRate(float rate) {
		mTempoRate = rate;
	}

	public float getTempoRate() {
		return mTempoRate;
	}

	// 改行区切りの設定
	public boolean getCrlfDelimitation() {
		return (mCrlfFlag != 0) ? true : false;
	}

	public void setCrlfDelimitation(boolean sw) {
		mCrlfFlag = 0;
		if (sw) {
			mCrlfFlag = 1;
		}
	}

	// スペース区切りの設定
	public boolean getSpaceDelimitation() {
		return (mSpaceFlag != 0) ? true : false;
	}

	public void setSpaceDelimitation(boolean sw) {
		mSpaceFlag = 0;
		if (sw) {
			mSpaceFlag = 1;
		}
	}

	// 特殊文字の読み上げの設定
	public boolean getKigouYomi() {
		return _getKigouYomi(mTts);
	}

	private native boolean _getKigouYomi(int ttsId);

	public void setKigouYomi(boolean sw) {
		_setKigouYomi(mTts, sw);
	}

	private native void _setKigouYomi(int ttsId, boolean sw);

	// 句読点の設定
	public boolean getKutouten() {
		return _getKutouten(mTts);
	}

	private native boolean _getKutouten(int ttsId);

	public void setKutouten(boolean sw) {
		_setKutouten(mTts, sw);
	}

	private native void _setKutouten(int ttsId, boolean sw);

	// 数値読みの設定
	public boolean getNumAnalysis() {
		return _getNumAnalysis(mTts);
	}

	private native boolean _getNumAnalysis(int ttsId);

	public void setNumAnalysis(boolean sw) {
		_setNumAnalysis(mTts, sw);
	}

	private native void _setNumAnalysis(int ttsId, boolean sw);

	// ローマ字数字優先の設定
	public int getRomajiNumb() {
		return _getRomajiNumb(mTts);
	}

	private native int _getRomajiNumb(int ttsId);

	public void setRomajiNumb(int sw) {
		_setRomajiNumb(mTts, sw);
	}

	private native void _setRomajiNumb(int ttsId, int iSw);

	// 設定値を初期化する
	private native void _setDefault(int ttsId);

	/**
	 * The native reset happens immediately, but the voice, speed, tone, volume, high tone and
	 * intonation setters queue their values. Those settings therefore land in order after the work
	 * already queued. The dictionary-option setters call native code directly.
	 */
	public void setDefault() {
		_setDefault(mTts);

		setVoice(0);
		setSpeed(6);
		setTone(3);
		setVolume(9);
		setHightone(0);
		setIntonation(1);
		setEcho(0);
		setFastFoward(0);
		setWarpRate(1.0f);
		setTempoRate(1.0f);
		setCrlfDelimitation(true);
		setSpaceDelimitation(false);
		setKigouYomi(false);
		setKutouten(false);
		setNumAnalysis(true);
		setRomajiNumb(4);
	}

	// ユーザ辞書登録
	private native int _addUsrDict(int ttsId, String mot, String yom,
			int hinsi, int katu);

	public int addUsrDict(String mot, // 見出し語
			String yom, // よみ
			int hinsi, // 品詞
			int katu // 活用形
	) {
		return _addUsrDict(mTts, mot, yom, hinsi, katu);
	}

	// ユーザ辞書削除
	private native int _deleteUsrDict(int ttsId, String mot, String yom);

	public int deleteUsrDict(String mot, // 見出し語
			String yom // よみ
	) {
		return _deleteUsrDict(mTts, mot, yom);
	}

	// ユーザ辞書列挙
	private native boolean _getUsrDictContents(int ttsId, int num);

	public boolean getUsrDictContents(int num) {
		return _getUsrDictContents(mTts, num);
	}

	private native String _getUsrDictContentsKanj(int ttsId);

	public String getUsrDictContentsKanj() {
		return _getUsrDictContentsKanj(mTts);
	}

	private native String _getUsrDictContentsKana(int ttsId);

	public String getUsrDictContentsKana() {
		return _getUsrDictContentsKana(mTts);
	}

	private native int _getUsrDictContentsHins(int ttsId);

	public int getUsrDictContentsHins() {
		return _getUsrDictContentsHins(mTts);
	}

	private native int _getUsrDictContentsKatu(int ttsId);

	public int getUsrDictContentsKatu() {
		return _getUsrDictContentsKatu(mTts);
	}

	// アクセント修正
	private native String _accentChange(int ttsId, String str);

	public String accentChange(String str) {
		return _accentChange(mTts, str);
	}

	// 入力された振り仮名文字列が登録された文字列として使えるかをユーザー辞書モジュールとして検査します。
	private native String _checkUsrDictWordKana(int ttsId, String str);

	public String checkUsrDictWordKana(String str) {
		return _checkUsrDictWordKana(mTts, str);
	}

	// 見出し語長制限チェック
	public String checkUsrDictWordKanj(String str) {

		int max = 16;

		int len = str.length();

		if (len > max) {
			len = max;
		}

		String aaa = str.substring(0, len);
		aaa = aaa.replaceAll(" ", "　");

		return aaa;
	}

	// 漢字かな変換
	private native String _kanjiToKana(int ttsId, String str);

	public String kanjiToKanaConvert(String str) {

		// A null result from native code becomes "" so callers never receive null.
		String retStr = _kanjiToKana(mTts, str);

		if (retStr == null) {
			retStr = "";
		}

		return retStr;
	}

	/**
	 * True for every character below 0x0080 and for three further listed characters;
	 * kanjiToSongPhoneme drops all of them.
	 */
	static boolean cutMoji(char wch) {
		if ((wch < 0x0080)					// SPC,1バイト英数字,1バイト記号カット
				|| (wch == (char) 0xff61)
				|| (wch == (char) 0xff64)
				|| (wch == (char) 0xff65)
				|| (wch == (char) 0x002C)	// ,
				|| (wch == (char) 0x003F)	// ?
				|| (wch == (char) 0x0021)	// !
				|| (wch == (char) 0x002A)	// *
				|| (wch == (char) 0x0027)	// '
				|| (wch == (char) 0x0025)	// %
				|| (wch == (char) 0x0026)	// &
				|| (wch == (char) 0x0023)	// #
				|| (wch == (char) 0x003D)	// =
				|| (wch == (char) 0x005E)	// ^
		) {
			return true;
		}
		return false;
	}

	// 漢字かな変換(カラオケ文字対策)
	public String kanjiToSongPhoneme(String str) {
		// Only ch[0] is used; each getChars call copies one character into it.
		char ch[] = new char[16];
		String retStr = _kanjiToKana(mTts, str);

		if (retStr == null) {
			retStr = "";
		} else {

			int wlen = retStr.length();
			if (wlen == 0) {
				retStr = "";
			} else {

				StringBuffer fName1 = new StringBuffer();

				// 不要記号カット
				for (int i = 0; i < wlen; i++) {
					retStr.getChars(i, i + 1, ch, 0);
					if (cutMoji(ch[0])) {
						continue;
					}
					fName1.append(ch[0]);
				}
				retStr = fName1.toString();

				// ｶ〜ｺ の後の半濁点を濁点に置き換える
				wlen = retStr.length();
				fName1 = new StringBuffer();

				for (int i = 0; i < wlen; i++) {
					retStr.getChars(i, i + 1, ch, 0);
					char wch = ch[0];
					fName1.append(wch);
					if (i < wlen - 1) {
						// A half-width ｶ to ｺ followed by the semi-voiced mark has that mark
						// replaced by the voiced mark, and i skips the consumed character. For
						// example, "ｶﾟ" becomes "ｶﾞ".
						if ((wch == 'ｶ') || (wch == 'ｷ') || (wch == 'ｸ')
								|| (wch == 'ｹ') || (wch == 'ｺ')) {
							retStr.getChars(i + 1, i + 2, ch, 0);
							if (ch[0] == 'ﾟ') {
								fName1.append('ﾞ');
								i++;
							}
						}
					}
				}
				retStr = fName1.toString();

				if (retStr.length() == 0) {
					return "";
				}
			}
		}
		return retStr;
	}

	// 音声ファイル生成関数は呼出側でスレッド生成すること
	// 読み上げ音声ファイル生成
	protected native int makePcmFile(int ttsId, String text, String fpathName);

	/**
	 * Runs the native generation on the calling thread and returns its status unchanged.
	 */
	public int makeWaveForText(String text, String fpathName) {
		return makePcmFile(mTts, text, fpathName);
	}

	// 歌音声ファイル生成
	protected native int makePcmFile_Song(int ttsId, String text, String fpathName);

	public int makeWaveForSing(String text, String fpathName) {
		return makePcmFile_Song(mTts, text, fpathName);
	}

	protected native int makePcmFile_SongEx(int ttsId, String text,
			String fpathName, int offset, int option);

	/**
	 * Same as the two-argument form, but passes offset 0 and the given option to the extended
	 * native call.
	 */
	public int makeWaveForSing(String text, String fpathName, int option) {
		return makePcmFile_SongEx(mTts, text, fpathName, 0, option);
	}

	// 音素直接指定読み
	protected native int makePcmFile_Phoneme(int ttsId, String text,
			String fpathName);

	// 変声後のデータ生成
	protected native int makeEffectWarp(int ttsId, String fpathName, float rate);

	// エコー後のデータ生成
	protected native int makeEffectEcho(int ttsId, String fpathName);

	// 音声データをテンポ調整
	protected native int makeEffectTempo(int ttsId, String fpathName, float rate);

	// 音声データを高速化
	protected native int makeEffectFF(int ttsId, String fpathName);

	// 解説メーカー
	protected native String makeSyosaiString(int ttsId, String text);

	// 新解説メーカー
	protected native String makeSyosaiStringForIME(int ttsId, String org);

	// set enable
	public void setEnable(boolean sw) {
		mEnabled = sw;
	}

	// tts id
	public int getTtsId() {
		return mTts;
	}

	public void setOnDTalkerCallbackListener(IDTalkerCallbackListener listener) {
		mListener = listener;
	}

	public void removeDTalkerCallbackListener() {
		mListener = null;
	}

	// TTSおわったよ
	protected void didFinishPlayingEx(int ttsId) {
		if (mListener != null) {
			mListener.didFinishPlaying(ttsId);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler
					.obtainMessage(CALLBACK_DTS_FINISHED, null));
		}
	}

	// 再生位置
	protected void nowPositionEx(int offset) {
		if (mListener != null) {
			mListener.nowPosition(offset);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_POSITION,
					offset, 0));
		}
	}

	// 喋っている文字列をもらうよ
	protected void didGotStringEx(String str) {
		if (mListener != null) {
			mListener.didGotString(str);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_STRING,
					str));
		}
	}

	// 喋っている位置をもらうよ
	protected void didGotStringOffsetEx(int offset, int pt) {
		// For example, offset 12 with pt 3 posts what 2, arg1 12 and arg2 3.
		if (mListener != null) {
			mListener.didGotStringOffset(offset, pt);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_OFFSET,
					offset, pt));
		}
	}

	// 本文中ブックマークをもらうよ
	protected void didGotBookMarkEx(String str) {
		if (mListener != null) {
			mListener.didGotBookMark(str);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_BOOKMARK,
					str));
		}
	}

	// 再生時間をもらうよ
	protected void durationEx(int duration) {
		if (mListener != null) {
			mListener.duration(duration);
		}

		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_DURATION,
					duration, 0));
		}
	}

}
