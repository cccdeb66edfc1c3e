/*
 * Runs a bound and started Android text-to-speech service that hands remote clients an AIDL stub
 * backed by one shared DTalkerTtsCntl engine, created and opened on the first bind. If opening
 * fails, a background thread copies a dictionary archive to external storage while a one-second
 * timer keeps a toast visible; the engine is then reopened and the result stored as the service
 * status. Engine callbacks are broadcast to every client registered through the stub. Separately,
 * start intents speak one text on a fresh engine kept in a 20-slot array until it finishes, and an
 * optional 100 ms timer speaks new clipboard text.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorvavio.DTalkerTtsCntl;
import jp.co.dorvavio.IDTalkerCallbackListener;

public class DTalkerSpeechService extends Service {
	/**
	 * Extra keys read by onStart for one-shot speech; voice falls back to 0 and speed to 6 when
	 * absent.
	 */
	public static final String DTALKER_SERVICE_PARAM_TEXT = "dtalker_service_text";
	public static final String DTALKER_SERVICE_PARAM_VOICE = "dtalker_service_voice";
	public static final String DTALKER_SERVICE_PARAM_SPEED = "dtalker_service_speed";
	
	/**
	 * Shared engine: null until the first onBind, then used by the stub, the clipboard timer
	 * thread and the dictionary loading thread.
	 */
	private DTalkerTtsCntl mDTS;
	/**
	 * True when the package name differs from the fixed one checked in onBind; the engine is then
	 * switched to demo mode.
	 */
	private boolean mDemo = false;
	/**
	 * Status reported to clients: the openDTalkerTts result, 2 while the dictionary is being
	 * copied, -3 when the copy returns false, -4 when it throws IOException.
	 */
	private int mDTSError = 0;
	/**
	 * One-shot engines from onStart, indexed by their TTS id; ids outside 0..19 are released at
	 * once instead of stored.
	 */
	private DTalkerTtsCntl mDts[] = new DTalkerTtsCntl[20];
	
	/**
	 * Remote listeners registered through the stub; engine callbacks from onBind are relayed to
	 * all of them.
	 */
	private RemoteCallbackList<IDTalkerSpeechServiceCallbackListener> mListeners = 
			new RemoteCallbackList<IDTalkerSpeechServiceCallbackListener>();
	
	//AIDL
	private IDTalkerSpeechService.Stub mDTalkerSpeechService = new IDTalkerSpeechService.Stub(){
		// Most stub methods pass straight through to mDTS, so they need onBind to have created it;
		// status, demo flag, clipboard switching and listener registration are handled by the
		// service itself.
		@Override
		public int getVersion() throws RemoteException {
			return mDTS.getVersion();
		}
		// Returns the service status rather than asking the engine, so clients can see 2 while the
		// dictionary is still loading.
		@Override
		public int getDTServiceStatus() throws RemoteException {
			return mDTSError;
		}
		@Override
		public void setVoice(int voice) throws RemoteException {
			mDTS.setVoice(voice);
		}
		@Override
		public int getVoice() throws RemoteException {
			return mDTS.getVoice();
		}
		@Override
		public String getVoiceName() throws RemoteException {
			return mDTS.getVoiceName();
		}
		@Override
		public void setSpeed(int speed) throws RemoteException {
			mDTS.setSpeed(speed);
		}
		@Override
		public int getSpeed() throws RemoteException {
			return mDTS.getSpeed();
		}
		@Override
		public void setTone(int tone) throws RemoteException {
			mDTS.setTone(tone);
		}
		@Override
		public int getTone() throws RemoteException {
			return mDTS.getTone();
		}
		@Override
		public void setVolume(int volume) throws RemoteException {
			mDTS.setVolume(volume);
		}
		@Override
		public int getVolume() throws RemoteException {
			return mDTS.getVolume();
		}
		@Override
		public void setHightone(int hightone) throws RemoteException {
			mDTS.setHightone(hightone);
		}
		@Override
		public int getHightone() throws RemoteException {
			return mDTS.getHightone();
		}
		@Override
		public void setIntonation(int intonation) throws RemoteException {
			mDTS.setIntonation(intonation);
		}
		@Override
		public int getIntonation() throws RemoteException {
			return mDTS.getIntonation();
		}
		@Override
		public void setEcho(int echo) throws RemoteException {
			mDTS.setEcho(echo);
		}
		@Override
		public int getEcho() throws RemoteException {
			return mDTS.getEcho();
		}
		@Override
		public void setFastFoward(int fastFoward) throws RemoteException {
			mDTS.setFastFoward(fastFoward);
		}
		@Override
		public int getFastFoward() throws RemoteException {
			return mDTS.getFastFoward();
		}
		@Override
		public float getWarpRate() throws RemoteException {
			return mDTS.getWarpRate();
		}
		@Override
		public void setWarpRate(float warpRate) throws RemoteException {
			mDTS.setWarpRate(warpRate);
		}
		@Override
		public void setTempoRate(float tempo) throws RemoteException {
			mDTS.setTempoRate(tempo);
		}
		@Override
		public float getTempoRate() throws RemoteException {
			return mDTS.getTempoRate();
		}
		@Override
		public boolean getKigouYomi() throws RemoteException {
			return mDTS.getKigouYomi();
		}
		@Override
		public void setKigouYomi(boolean sw) throws RemoteException {
			mDTS.setKigouYomi(sw);
		}
		@Override
		public boolean getKutouten() throws RemoteException {
			return mDTS.getKutouten();
		}
		@Override
		public void setKutouten(boolean sw) throws RemoteException {
			mDTS.setKutouten(sw);
		}
		@Override
		public boolean getNumAnalysis() throws RemoteException {
			return mDTS.getNumAnalysis();
		}
		@Override
		public void setNumAnalysis(boolean sw) throws RemoteException {
			mDTS.setNumAnalysis(sw);
		}
		@Override
		public int getRomajiNumb() throws RemoteException {
			return mDTS.getRomajiNumb();
		}
		@Override
		public void setRomajiNumb(int numb) throws RemoteException {
			mDTS.setRomajiNumb(numb);
		}
		@Override
		public boolean getCrlfDelimitation() throws RemoteException {
			return mDTS.getCrlfDelimitation();
		}
		@Override
		public void setCrlfDelimitation(boolean del) throws RemoteException {
			mDTS.setCrlfDelimitation(del);
		}
		@Override
		public boolean getSpaceDelimitation() throws RemoteException {
			return mDTS.getSpaceDelimitation();
		}
		@Override
		public void setSpaceDelimitation(boolean del) throws RemoteException {
			mDTS.setSpaceDelimitation(del);
		}
		@Override
		public int speak(String text) throws RemoteException {
			return mDTS.speak(text);
		}
		@Override
		public int speakAt(String text, int index) throws RemoteException {
			return mDTS.speakAt(text, index);
		}
		@Override
		public int speakPhoneme(String text) throws RemoteException {
			return mDTS.speakPhoneme(text);
		}
		@Override
		public int sing(String mml) throws RemoteException {
			return mDTS.sing(mml);
		}
		@Override
		public int wavPlay(String wavFilePath) throws RemoteException {
			return mDTS.wavPlay(wavFilePath);
		}
		@Override
		public int speakSyosai(String text) throws RemoteException {
			return mDTS.speakSyosai(text);
		}
		@Override
		public int speakSyosaiForIME(String text) throws RemoteException {
			return mDTS.speakSyosaiForIME(text);
		}
		@Override
		public int speakBookMark(String text) throws RemoteException {
			return mDTS.speakBookMark(text);
		}
		@Override
		public void stop() throws RemoteException {
			mDTS.stop();
		}
		@Override
		public void pause() throws RemoteException {
			mDTS.pause();
		}
		@Override
		public void resume() throws RemoteException {
			mDTS.resume();
		}
		@Override
		public void resumeNext() throws RemoteException {
			mDTS.resumeNext();
		}
		@Override
		public boolean busy() throws RemoteException {
			return mDTS.busy();
		}
		@Override
		public boolean isPause() throws RemoteException {
			// The engine reports pause state as an int; any non-zero value is turned into true for
			// the AIDL boolean.
			return (mDTS.isPaused() != 0) ? true : false;
		}
		@Override
		public int getPositionTTS() throws RemoteException {
			return mDTS.getPositionTTS();
		}
		@Override
		public void setPositionTTS(int pos) throws RemoteException {
			mDTS.setPositionTTS(pos);
		}
		@Override
		public int getOffset() throws RemoteException {
			return mDTS.getOffset();
		}
		@Override
		public void setOffset(int pos) throws RemoteException {
			mDTS.setOffset(pos);
		}
		@Override
		public void setDefault() throws RemoteException {
			mDTS.setDefault();
		}
		@Override
		public void clipBoardSpeech(boolean onOff) throws RemoteException {
			// Starts or stops clipboard polling on the service, not on the engine.
			clipBoardSpeechOnOff(onOff);
		}
		@Override
		public int addUsrDict(String kanj, String kana, int hins, int katu) throws RemoteException {
			return mDTS.addUsrDict(kanj, kana, hins, katu);
		}
		@Override
		public int deleteUsrDict(String kanj, String kana) throws RemoteException {
			return mDTS.deleteUsrDict(kanj, kana);
		}
		@Override
		public boolean getUsrDictContents(int kind) throws RemoteException {
			return mDTS.getUsrDictContents(kind);
		}
		@Override
		public String getUsrDictContentsKanj() throws RemoteException {
			return mDTS.getUsrDictContentsKanj();
		}
		@Override
		public String getUsrDictContentsKana() throws RemoteException {
			return mDTS.getUsrDictContentsKana();
		}
		@Override
		public int getUsrDictContentsHins() throws RemoteException {
			return mDTS.getUsrDictContentsHins();
		}
		@Override
		public int getUsrDictContentsKatu() throws RemoteException {
			return mDTS.getUsrDictContentsKatu();
		}
		@Override
		public String accentChange(String text) throws RemoteException {
			return mDTS.accentChange(text);
		}
		@Override
		public String checkUsrDictWordKana(String kana) throws RemoteException {
			return mDTS.checkUsrDictWordKana(kana);
		}
		@Override
		public String checkUsrDictWordKanj(String kanj) throws RemoteException {
			return mDTS.checkUsrDictWordKanj(kanj);
		}
		@Override
		public String kanjiToKanaConvert(String str) throws RemoteException {
			return mDTS.kanjiToKanaConvert(str);
		}
		@Override
		public void addListenner(IDTalkerSpeechServiceCallbackListener listener) throws RemoteException {
			// RemoteCallbackList tracks the binder, so a dead client process is dropped from the
			// list without an explicit removeListener.
			mListeners.register(listener);
		}
		@Override
		public void removeListener(IDTalkerSpeechServiceCallbackListener listener) throws RemoteException {
			mListeners.unregister(listener);
		}
		@Override
		public void flush() throws RemoteException {
			mDTS.flush();
		}
		@Override
		public int makeWaveForText(String text, String wavFilePath) throws RemoteException {
			return mDTS.makeWaveForText(text, wavFilePath);
		}
		@Override
		public int makeWaveForSing(String text, String wavFilePath) throws RemoteException {
			return mDTS.makeWaveForSing(text, wavFilePath);
		}
		@Override
		public String kanjiToSongPhoneme(String text) throws RemoteException {
			return mDTS.kanjiToSongPhoneme(text);
		}
		@Override
		public boolean isDemoVersion() throws RemoteException {
			// Decided once, on the first bind, by the package name comparison.
			return mDemo;
		}
		@Override
		public void pauseOff() throws RemoteException {
			mDTS.pauseOff();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The engine is not built here; onBind creates it lazily so that the first client triggers
		// opening and any dictionary download.
		mDTS = null;
	}

	@Override
	public void onDestroy() {
		// Timers are cancelled before engines are released so no clipboard poll or toast tick runs
		// against a released engine.
		if( mClipBoardTimer != null ) {
			mClipBoardTimer.cancel();
		}
		// mTimer is read once into a local because the loading thread may set it to null between a
		// check and the cancel.
		Timer t = mTimer;
		if( t != null ) {
			t.cancel();
		}
		// Every slot is stopped and released, then cleared, including engines still speaking from
		// onStart.
		for( int i = 0, max = mDts.length; i < max; i++ ) {
			if( mDts[i] != null ) {
				mDts[i].stop();
				mDts[i].release();
			}
			mDts[i] = null;
		}
		if( mDTS != null ) {
			mDTS.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only the first bind creates and opens the engine; later binds reuse it and just
		// re-register the callback listener.
		if( mDTS == null ) {
			mDTS = new DTalkerTtsCntl(this);
			mDTSError = mDTS.openDTalkerTts();
			// compareTo returning 0 means the names are equal; any other package is treated as the
			// demo build.
			mDemo = (getPackageName().compareTo("jp.co.dorvavio") != 0 ) ? true : false;
			if( mDemo ) {
				mDTS.setDemoVersion();
			}
			// Status is set to 2 before the download starts so clients polling getDTServiceStatus
			// see the loading state, not the failed open result.
			if( mDTSError <= 0 ) { // DictionaryがなければDown Loadする
				mDTSError = 2;
				downLoadDictionary();
			}
		}
		// Each callback below relays one engine event to all remote listeners with the same
		// beginBroadcast, loop, finishBroadcast pattern.
		mDTS.setOnDTalkerCallbackListener(new IDTalkerCallbackListener(){
			public void nowPosition(int position) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					// beginBroadcast returns the number of listeners at this moment; each call
					// must be paired with finishBroadcast, which the finally block guarantees even
					// if a remote call throws.
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.nowPosition(position);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
			public void duration(int duration) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.duration(duration);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
			public void didFinishPlaying(int something) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.didFinishPlaying(something);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
			public void didGotString(String text) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.didGotString(text);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
			public void didGotStringOffset(int offset, int stringLength) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.didGotStringOffset(offset, stringLength);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
			public void didGotBookMark(String text) {
				RemoteCallbackList <IDTalkerSpeechServiceCallbackListener> callbacks
				= mListeners;
				
				if( callbacks != null ) {
					int count = mListeners.beginBroadcast();
					try {
						for( int i = 0; i < count; i++ ) {
							IDTalkerSpeechServiceCallbackListener listener
							= mListeners.getBroadcastItem(i);
							listener.didGotBookMark(text);
						}
					}
					catch (RemoteException e) {
						e.printStackTrace();
					}
					finally {
						mListeners.finishBroadcast();
					}
				}
			}
		});
		return (mDTalkerSpeechService);
	}

	/**
	 * Handles start intents: speaks the text extra on its own engine, independent of the bound
	 * engine and its settings.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if( extras != null ) {
			String t = extras.getString(DTALKER_SERVICE_PARAM_TEXT);
			int v = extras.getInt(DTALKER_SERVICE_PARAM_VOICE,0);
			int s = extras.getInt(DTALKER_SERVICE_PARAM_SPEED,6);
			// A missing or empty text does nothing, so a start intent with no extras only keeps
			// the service alive.
			if( t != null && t.length() != 0 ) {
				// A new engine per request lets several start intents speak without touching the
				// shared engine; it is released on any open or id failure.
				DTalkerTtsCntl tts = new DTalkerTtsCntl(this);
				if( tts.openDTalkerTts() > 0 ) {
					int x = tts.getTtsId();
					if( x >= 0 ) {
						// mDts has 20 slots, so an id of 20 or more cannot be stored and its
						// engine is released without speaking.
						if( x >= 20 ) {
							tts.release();
						}
						else {
							mDts[x] = tts;
							// The only callback acted on is finish: the engine in the slot given
							// by the callback's id is stopped, released and cleared.
							tts.setOnDTalkerCallbackListener(new IDTalkerCallbackListener(){
								@Override
								public void didFinishPlaying(int id) {
									if( mDts[id] != null ) {
										mDts[id].stop();
										mDts[id].release();// release the DTalkerTts.
									}
									mDts[id] = null;
								}
								@Override
								public void didGotBookMark(String text) {
								}
								@Override
								public void didGotString(String text) {
								}
								@Override
								public void didGotStringOffset(int offset,
										int stringLength) {
								}
								@Override
								public void duration(int duration) {
								}
								@Override
								public void nowPosition(int position) {
								}});
							// Voice and speed are applied before speak so the whole text uses
							// them; for example an intent with only the text extra speaks with
							// voice 0 and speed 6.
							tts.setVoice(v);
							tts.setSpeed(s);
							tts.speak(t);
						}
					}
					else {
						tts.release();
					}
				}
				else {
					tts.release();
				}
			}
		}
	}
	/**
	 * Turning on replaces any running poll timer; turning off stops the shared engine, cancels
	 * polling and forgets the last clipboard text.
	 */
	private void clipBoardSpeechOnOff(boolean onOff) {
		if( onOff ) {
			if( mClipBoardTimer != null ) {
				mClipBoardTimer.cancel();
			}
			// A daemon timer, so it never keeps the process alive; it first runs after 100 ms and
			// then every 100 ms.
			mClipBoardTimer = new Timer(true);
			mClipBoardTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					String data;
					// From API level 11 the clipboard is read through ClipData, before that
					// through the older text ClipboardManager; every null along either path skips
					// this tick.
					if(	Build.VERSION.SDK_INT >= 11 ) {
						android.content.ClipboardManager cm = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						if( cm == null ) {
							return;
						}
						android.content.ClipData cd = cm.getPrimaryClip();
						if( cd == null ){
							return;
						}
						// Only the first clip item is read.
						android.content.ClipData.Item ci = cd.getItemAt(0);
						if( ci == null ) {
							return;
						}
						CharSequence text = ci.getText();
						if( text == null ) {
							return;
						}
						data = text.toString();
					}
					else {
						@SuppressWarnings("deprecation")
						android.text.ClipboardManager cm = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						if( cm == null ) {
							return;
						}
						CharSequence s = cm.getText();
						if( s == null ) {
							return;
						}
						data = s.toString();
					}
					// Speaks only when the text changed since the last tick: copying "abc" speaks
					// once, later ticks see "abc" again and stay silent, and copying "xyz" stops
					// "abc" and speaks "xyz".
					if( !mClipBoardData.equals(data) ) {
						mClipBoardData = data;
						// Empty clipboard text is remembered but not spoken.
						if( mClipBoardData.length() != 0 ) {
							if( mDTS != null ) {
								mDTS.stop();
								mDTS.speak(mClipBoardData);
							}
						}
					}
				}
			},100,100);
		}
		else {
			// Stopping here assumes the engine exists, which onBind ensures for any client that
			// can call the stub.
			mDTS.stop();
			if( mClipBoardTimer != null ) {
				mClipBoardTimer.cancel();
			}
			mClipBoardTimer = null;
			// Resetting to empty makes the next turn-on speak whatever is already on the
			// clipboard, since it no longer matches.
			mClipBoardData = "";
		}
	}
	private Timer mClipBoardTimer = null;
	private String mClipBoardData = "";

	/**
	 * Created with the service, so posted runnables run on the service's main thread, where toasts
	 * must be shown.
	 */
	private Handler handlerA = new Handler();
	private Toast mToast = null;
	private Timer mTimer = null;
	private String mMsg = "Dictionary Loading...";
	/**
	 * Starts a repeating toast every second and a worker thread that copies the dictionary; the
	 * worker cancels the toast timer when it finishes either way.
	 */
	private void downLoadDictionary() {
		mDTSError = 2;
		// A non-daemon timer; firing at once and then every 1000 ms keeps the long toast showing
		// for the whole copy.
		mTimer = new Timer();
		mTimer.schedule(
				new TimerTask(){
					@Override
					public void run() {
						handlerA.post(new Runnable(){
							@Override
							public void run() {
								// One Toast is reused and its text updated, so ticks refresh the
								// same message instead of stacking new toasts.
								if( mToast != null ) {
									mToast.setText(mMsg);
								}
								else {
									mToast = Toast.makeText(DTalkerSpeechService.this, mMsg, Toast.LENGTH_LONG );
								}
								mToast.show();
								}});
					}
				}
				,0, 1000);
		//Dictionary作成
		new Thread(runnableDictLoading).start();
	}
	/**
	 * Runs off the main thread; on success reopens the shared engine and stores the new open
	 * result as the service status.
	 */
	private Runnable runnableDictLoading = new Runnable() {
		@Override
		public void run() {
			UpdateDTalkerDict downLoadDict = new UpdateDTalkerDict(DTalkerSpeechService.this);
			File f = Environment.getExternalStorageDirectory();
			// The archive is unpacked into a DTalkerDict folder under external storage.
			String dictPath = f.getPath() + "/DTalkerDict";
			boolean dl = false;
			try {
				dl = downLoadDict.copyDictionary("DTalkerDict.zip", dictPath);
				// A false result or an IOException both end loading with a distinct negative
				// status and leave the engine unopened.
				if( !dl ) {
					mTimer.cancel();
					mTimer = null;
					mDTSError = -3;
					return;
				}
			} catch (IOException e) {
				mTimer.cancel();
				mTimer = null;
				mDTSError = -4;
				return;
			}
			mTimer.cancel();
			mTimer = null;
			// Reopening after the copy replaces status 2 with the engine's own result, which
			// clients read through getDTServiceStatus.
			mDTSError = mDTS.openDTalkerTts();
		}};
}
