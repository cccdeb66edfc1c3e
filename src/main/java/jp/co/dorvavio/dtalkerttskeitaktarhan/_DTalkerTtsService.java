/*
 * Serves Android's text-to-speech requests, for Japanese only. onCreate configures one
 * DTalkerTtsCntlAndroidTts from _Parameter and keeps the id that ics_native_setup returns.
 * onSynthesizeText turns each request into 16 kHz mono 16-bit PCM, passed on chunk by chunk.
 * Synthesis and the dictionary reloads posted to the handler lock the same service monitor, so a
 * reload never runs in the middle of a request. onStop only raises a volatile flag, which the
 * synthesis loop checks between rounds and chunks.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

/**
 * The system TTS engine: Android's TTS framework hands each request here, and it is synthesized
 * through DTalkerTtsCntlAndroidTts with the voice, dictionaries and parameter file of _Parameter.
 */
public class _DTalkerTtsService extends TextToSpeechService {
	private static final String TAG = "_DTalkerTtsService";
	private static final int SAMPLE_RATE = 16000;

	private DTalkerTtsCntlAndroidTts mTts = null;
	/**
	 * Stays -1 until onCreate stores the id from ics_native_setup.
	 */
	private int mId = -1;
	private volatile boolean mStopRequested = false;

	/* 辞書更新・パッケージ置換の通知で辞書を読み直す */
	private final Handler mDictUpdateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "" + msg.getData().getString("message"));
			// Locks the same object as the synchronized onSynthesizeText, so the close-and-reopen
			// pair waits for any request in progress.
			synchronized (_DTalkerTtsService.this) {
				mTts.ics_closeDictForRestart();
				mTts.ics_openDictForRestart();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_Parameter param = new _Parameter(this);
		mTts = new DTalkerTtsCntlAndroidTts(this);
		mTts.ics_setEngine(param.getEngine(), param.getEngineType());
		mTts.ics_setDictPath(param.getDTalkerDictPath(), param.getUserDictPath());
		mTts.ics_setAssetZipFile(param.getGengoZipName(), param.getHakeiZipName());
		// The second dictionary name repeats the first only when the engine is 2; otherwise it is
		// empty.
		mTts.ics_setSynthDictName(param.getHakeiDicName(), (param.getEngine() == 2) ? param.getHakeiDicName() : "");
		mTts.ics_setParamFileName(param.getParamFileName());
		// The engine, path, zip, dictionary and parameter-file settings are all made before setup;
		// the returned id goes to every later call that takes one.
		mId = mTts.ics_native_setup(true);
		mTts.ics_loadConfigData(mId);
		new _DictUpdateReceiver().registerHandler(mDictUpdateHandler);
	}

	@Override
	public void onDestroy() {
		new _DictUpdateReceiver().registerHandler(null);
		mTts.ics_native_finalize(mId);
		super.onDestroy();
	}

	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant) {
		// "jpn" with country "JPN" gives LANG_COUNTRY_AVAILABLE, "jpn" with any other country
		// gives LANG_AVAILABLE, and anything else gives LANG_NOT_SUPPORTED; the variant is
		// ignored.
		if (!"jpn".equals(lang)) {
			return TextToSpeech.LANG_NOT_SUPPORTED;
		}
		return "JPN".equals(country) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
	}

	@Override
	protected String[] onGetLanguage() {
		return new String[] {"jpn", "JPN", ""};
	}

	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {
		// Nothing is loaded here; the answer is just the availability check.
		return onIsLanguageAvailable(lang, country, variant);
	}

	@Override
	protected void onStop() {
		// Not synchronized, so it can run while onSynthesizeText holds the lock; the flag is
		// volatile so the loop sees the change.
		mStopRequested = true;
	}

	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
		// Cleared first, so a stop that arrived before this request does not cut it short.
		mStopRequested = false;
		String text = request.getCharSequenceText().toString();
		// (?s) lets the dot cross newlines. Leading blanks followed by "<?xml" or "<speak" mark
		// SSML, while "<speaker" fails at the word boundary.
		if (text.matches("(?s)\\s*<(\\?xml|speak)\\b.*")) {	/* SSML は読む文字列にしてから合成 */
			text = mTts.ics_ssml_parse(mId, text);
		}
		mTts.ics_native_setSpeechRate(mId, request.getSpeechRate());
		mTts.ics_native_setPitch(mId, request.getPitch());
		// If start fails, the method returns without calling done.
		if (callback.start(SAMPLE_RATE, AudioFormat.ENCODING_PCM_16BIT, 1) != TextToSpeech.SUCCESS) {
			return;
		}
		int max = callback.getMaxBufferSize();
		int cntl = 1;	/* 最初の合成だけ 1 */
		while (!mStopRequested && text != null && text.length() > 0) {
			// Each call returns the text still left to read, so the loop ends on null or empty
			// text, or on a stop.
			text = mTts.ics_synthesizeText(mId, text, cntl);
			cntl = 0;
			int size = mTts.ics_getPcmSize(mId);
			byte[] pcm = mTts.ics_getPcmData(mId);
			// Splits the PCM into pieces no larger than the callback accepts: a size of 10000 with
			// a max of 4096 gives pieces of 4096, 4096 and 1808 bytes.
			for (int offset = 0; offset < size && !mStopRequested; offset += max) {
				callback.audioAvailable(pcm, offset, Math.min(max, size - offset));
			}
			// Freed after every round, even when a stop cut the chunks short.
			mTts.ics_freePcm(mId);
		}
		// done is also reached after a stop, so a stopped request ends the same way as a finished
		// one.
		callback.done();
	}
}
