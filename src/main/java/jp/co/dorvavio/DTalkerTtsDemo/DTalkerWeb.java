/*
 * Hosts a web browser whose page text is read aloud by a bound speech service, with a seek bar and
 * play/pause button for the reading. Each finished page gets a script from the assets, and the
 * page calls back into this activity through the JavaScript bridge named dtalker. Bridge calls
 * arrive off the UI thread and are turned into messages on mTtsHandler, which drives the service
 * and updates the controls. Service callbacks take the same route, so all UI and speech state is
 * changed on the main thread only. Settings are kept in two preference stores and saved in
 * onDestroy.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WEB読み上げ。
 */

public class DTalkerWeb extends Activity implements OnClickListener,
		View.OnKeyListener, View.OnTouchListener {

	/**
	 * Back and forward buttons; enabled from the WebView history whenever a page starts or the
	 * visited history changes.
	 */
	private Button mBackBtn;
	private Button mFrwdBtn;
	private EditText mUrl;
	private WebView mWebView;
	

	/**
	 * Remote speech service; null until onServiceConnected and again after a disconnect, so most
	 * callers check it first.
	 */
	private IDTalkerSpeechService mDTSS = null;
	/**
	 * Default start page, replaced by the saved preference in onCreate and editable from the
	 * settings menu.
	 */
	private String mHomeUrl = "http://ipn.yahoo.co.jp/";
	/**
	 * URL passed in by an ACTION_VIEW intent; it replaces the home URL in the address bar.
	 */
	private String mCalledUrl = "";
	/**
	 * Help page address from the WEB_HELP_FILE_NAME extra; when present and non-empty it wins over
	 * both the home and called URLs.
	 */
	private String mExtUrl = "";
	/**
	 * Last text handed to the service, kept with its spaces; used to skip a repeat request and to
	 * turn seek bar percentages into character offsets.
	 */
	private String mSpeakingStr = "";

	protected final static String PREF_MHOMEURL = "dtalker_web_mHomeUrl";
	protected final static String PREF_MTOASTDISPLAY = "dtalker_web_mToastDisplay";
	protected final static String PREF_MVOLUMESWPUSHTIME = "dtalker_web_mVolumeSwPushTime";
	protected final static String PREF_MWEBENTIREREADING = "dtalker_web_mWebEntireReading";
	protected final static String WEB_HELP_FILE_NAME ="dtalker_web_help_filename";

	/**
	 * 1 shows the spoken phrase in a toast, 0 hides it; toggled from the menu and persisted.
	 */
	private int mToastDisplay = 1;
	private Toast mToast = null;
	private Timer mToastTimer = null;
	private TimerTask mToastTimerTask = null;
	private Handler mHandlerToast = new Handler();
	private String mStrToast = "";

	/**
	 * Set to 1 while the activity is saved or restored across a recreation and reset to 0 by
	 * onRestart or a new speak request; while 1, onResume does not reload the URL and onDestroy
	 * does not stop speech.
	 */
	private int mRotationStart = 0;
	/**
	 * Cleared when a new text interrupts speech that is still running, so the finish callback of
	 * that stop leaves the page highlighting alone once.
	 */
	private Boolean mUnRev = true;

	private SeekBar mSeekBar;
	private Button mPlayBtn;
	/**
	 * Seek position last reported by the service, shown as the primary progress on the next
	 * position callback.
	 */
	private int mNowPosition;
	/**
	 * Seek bar value at the moment of pause; if it is unchanged on play, speech resumes instead of
	 * restarting at a new offset.
	 */
	private int mPrevBarPos;
	private int mNextPosition;
	private boolean mCallback_Skipped = false; // seek時のスキップ判定
	private GestureDetector mGestureDetector;
	/**
	 * Track screen on and off; mSleeping blocks reading page content and the ready announcement
	 * while the screen is off.
	 */
	private BroadcastReceiver mScreenOnReceiver, mScreenOffReceiver;
	// The page calls speak on its own thread; the WebView is touched on the UI thread.
	private final Runnable mReverseCancel = new Runnable() {
		public void run() {
			mWebView.loadUrl("javascript:reverseCancel();");
		}
	};
	/**
	 * Counts double taps since the last speak request; a nonzero count makes the next speak call
	 * be discarded.
	 */
	private int mStopCnt = 0;
	

	/**
	 * True between a screen-off and the next screen-on broadcast.
	 */
	private boolean mSleeping = false;
	/**
	 * When true, content delivered by viewSource is read aloud as soon as a page finishes loading.
	 */
	private boolean mWebEntireReading = true;
	/**
	 * Set to 1 by toastReset so a toast tick already queued on the handler stops its timer instead
	 * of showing text.
	 */
	private int mTimerStop = 0;
	private int mVolumeSwPushTime;

	private Context mContext;
	private EditText mEdtInput;

	/**
	 * Keys for speech parameters, stored in this activity's own preference file, not the shared
	 * DTalker file.
	 */
	private static final String PREF_VOICE = "dtalker_webspeak_voice";
	private static final String PREF_SPEED = "dtalker_webspeak_speed";
	private static final String PREF_TONE = "dtalker_webspeak_tone";
	private static final String PREF_VOLUME = "dtalker_webspeak_volume";
	private static final String PREF_INTO = "dtalker_webspeak_intonation";
	private static final String PREF_KIGOU = "dtalker_webspeak_kigou";
	private static final String PREF_NUM = "dtalker_webspeak_num";
	private static final String PREF_CRLF = "dtalker_webspeak_crlf";
	private static final String PREF_SPACE = "dtalker_webspeak_space";
	private static final String PREF_ROMAJI = "dtalker_webspeak_romaji";
	
	private static final int DTALKERWEB_FAVARITE_REQUEST_CODE = 990;
	
	/**
	 * Message codes for mTtsHandler; dispatchMessage compares against the raw numbers 0, 1, 2, 3,
	 * 10, 11 and 12, so any change here must be made there too.
	 */
	protected static final int CALLBACK_DTS_FINISHED = 0;
	protected static final int CALLBACK_DTS_STRING = 1;
	protected static final int CALLBACK_DTS_OFFSET = 2;
	protected static final int CALLBACK_DTS_POSITION = 3;
	protected static final int CALLBACK_DTS_BOOKMARK = 4;
	protected static final int CALLBACK_DTS_DURATION = 5;
	protected static final int WEB_CONTENT_SPEAK_START = 10;
	protected static final int WEB_CONTENT_SPEAK_STOP = 11;
	protected static final int WEB_CONTENT_LOAD_DONE = 12;

	/**
	 * Created on the main thread during construction, so every message, whether from a binder
	 * thread or the JavaScript bridge, is handled on the UI thread.
	 */
	private Handler mTtsHandler = new Handler() {
		// メッセージを受け取ると呼ばれる
		public void dispatchMessage(Message msg) {
			// Finish callback: a finish that mCallback_Skipped marks as caused by a seek restart
			// is swallowed once; a real finish disables the controls, fills the bar to 100 and
			// clears the toast.
			if (msg.what == 0) {
				/* finish callback */
				if (mCallback_Skipped == true)
					mCallback_Skipped = false;
				else {
					mPlayBtn.setBackgroundResource(R.drawable.ic_media_play_disable);
					mPlayBtn.setEnabled(false);
					mSeekBar.setProgress(100);
					mSeekBar.setEnabled(false);

					toastReset();
					// Clears the page highlighting unless this finish came from a stop issued to
					// start another text; either way the flag is re-armed for the next finish.
					if (mUnRev == true)
						mWebView.loadUrl("javascript:allUnReverse();");
					mUnRev = true;
				}
			} else if (msg.what == 1) {
				/* speaking string callback */
				if (mToastDisplay == 0)
					toastReset();
				else
					toastDisplay((String) msg.obj);
			} else if (msg.what == 2) {
				/* speaking offset callback */
			} else if (msg.what == 3) {
				/* speaking position callback */
				mPlayBtn.setEnabled(true);
				// Position callback: the service is speaking, so the button shows pause. The bar's
				// primary progress lags one callback behind, showing the previous position while
				// the secondary progress shows the new one from arg1.
				mPlayBtn.setTag("Stop");
				mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);

				mSeekBar.setProgress(mNowPosition);
				mNextPosition = msg.arg1;
				mSeekBar.setSecondaryProgress(mNextPosition);
				mNowPosition = mNextPosition;
			} else if (msg.what == 10) {
				/* speaking string call */
				try {
					// Speak request from the page or from a finished load, with the text in
					// msg.obj.
					setOnTouchListenerForZoomControl();
					if (mDTSS != null) {
						// The same text while the service is still busy is ignored, so a repeated
						// request does not restart the reading from the start.
						if (mSpeakingStr.equals((String) msg.obj) == true)
							if (mDTSS.busy() == true)
								return;
						// Stopping busy speech produces a finish callback; clearing mUnRev keeps
						// that callback from removing the highlighting of the new text.
						if (mDTSS.busy() == true)
							mUnRev = false;
						mDTSS.stop();
						setTitleColor(0xffffffff);
						setTitle(getString(R.string.app_name_web) + ":"
								+ mWebView.getTitle());
						mPlayBtn.setEnabled(true);
						mPlayBtn.setTag("Stop");
						mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
						mNowPosition = 0;
						mSeekBar.setProgress(mNowPosition);

						// The original text is stored for seek arithmetic, while the service gets
						// a copy with every ASCII space removed.
						mSpeakingStr = (String) msg.obj;

						String str;
						str = mSpeakingStr.replaceAll(" ", "");

						mDTSS.speak(str);
					}
				} catch (RemoteException e) {
				}
			} else if (msg.what == 11) {
				/* speaking interrupt call */
				mWebView.loadUrl("javascript:reverseCancel();");
				// Stop request: cancels highlighting in the page, stops the service and clears the
				// toast.
				try {
					if (mDTSS != null) {
						mDTSS.stop();
					}
					toastReset();
				} catch (RemoteException e) {
				}
			} else if (msg.what == 12) {
				// Load-done message: the page content is re-sent as a speak request only when
				// whole-page reading is on. Codes 4 and 5 (bookmark, duration) fall through to the
				// default handling.
				if (mWebEntireReading)
					mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
							WEB_CONTENT_SPEAK_START, msg.obj));
			} else
				super.dispatchMessage(msg);
		}
	};

	/**
	 * TTS再生中のイベントを受け取るコールバックを登録します
	 */
	private IDTalkerSpeechServiceCallbackListener listener = new IDTalkerSpeechServiceCallbackListener.Stub() {

		// Binder callbacks run on a binder thread, so each one only wraps its arguments into a
		// message for mTtsHandler.
		@Override
		public void didFinishPlaying(int res) throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_FINISHED, res));
		}

		@Override
		public void didGotString(String text) throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_STRING, text));
		}

		@Override
		public void didGotStringOffset(int offset, int range)
				throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_OFFSET, offset, range));
		}

		@Override
		public void nowPosition(int position) throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_POSITION, position, 0));
		}

		@Override
		public void didGotBookMark(String bookmark) throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_BOOKMARK, bookmark));
		}

		@Override
		public void duration(int duration) throws RemoteException {
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
					CALLBACK_DTS_DURATION, duration));
		}

	};

	/**
	 * TTSサービスを起動します
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs on each bind; after a configuration change this re-attaches the listener to a
			// service that may still be speaking.
			mDTSS = IDTalkerSpeechService.Stub.asInterface(service);
			try {
				// A status of 2 makes the connection retry itself every 10 ms on the main thread
				// until the status changes or the activity is destroyed.
				if (mDTSS.getDTServiceStatus() == 2) {
					mHandlerToast.postDelayed(new Runnable() {
						public void run() {
							if (!isDestroyed()) onServiceConnected(name, service);
						}
					}, 10);
					return;
				}
				// A status of 0 or below shows an error dialog; Yes keeps the activity open, No
				// closes it. Parameter setup and listener registration still run after the dialog
				// is shown.
				if (mDTSS.getDTServiceStatus() <= 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(R.string.dtalker_ErrMsg01);
					dlg.setMessage(R.string.dtalker_ErrMsg01_1);
					dlg.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dlg.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					dlg.show();

				}
				// Parameters are pushed before the listener is added, so callbacks arrive only
				// once the service uses this screen's settings.
				setTtsParameter();
				mDTSS.addListenner(listener);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later calls see null and skip service work until the next bind.
			mDTSS = null;
		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		// Builds the UI and restores saved options; the service is bound later, in onResume.
		super.onCreate(icicle);

		setContentView(R.layout.dtalker_web);
		mContext = this;

		mVolumeSwPushTime = 1;
		mWebEntireReading = true;
		int flag = 0;
		
		// The shared DTalker file holds the browser options; speech parameters live elsewhere, in
		// getPreferences.
		SharedPreferences pref = getSharedPreferences("DTalker", MODE_PRIVATE);
		if (pref != null) {
			mToastDisplay = pref.getInt(PREF_MTOASTDISPLAY, 0);
			mHomeUrl = pref.getString(PREF_MHOMEURL, "http://ipn.yahoo.co.jp/");
			mVolumeSwPushTime = pref.getInt(PREF_MVOLUMESWPUSHTIME,	1);
			mWebEntireReading = pref.getBoolean(PREF_MWEBENTIREREADING, true);
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		// Opened from a link: flag 1 makes the address bar start with that URL instead of the home
		// page.
		if (Intent.ACTION_VIEW.equals(action)) {
			flag = 1;
			mCalledUrl = (String)intent.getData().toString();
		}

		// Registered on the application context, so they outlive a recreated activity and are
		// removed explicitly in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		getApplicationContext().registerReceiver(mScreenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mSleeping = false;
			}
		}, filter);

		IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		getApplicationContext().registerReceiver(mScreenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mSleeping = true;
			}
		}, filter1);

		// Detects double taps on the WebView, fed from onTouch.
		mGestureDetector = new GestureDetector(this, simpleOnGestureListener);

		mBackBtn = (Button) findViewById(R.id.Button_back);
		mBackBtn.setEnabled(false);
		mBackBtn.setOnClickListener(this);
		mBackBtn.setContentDescription("戻る");

		mFrwdBtn = (Button) findViewById(R.id.Button_forward);
		mFrwdBtn.setEnabled(false);
		mFrwdBtn.setOnClickListener(this);
		mFrwdBtn.setContentDescription("進む");

		mUrl = (EditText) findViewById(R.id.EditText_address);
		// Only fills the address bar; the page itself is loaded in onResume from this text.
		mUrl.setText((flag == 0) ? mHomeUrl : mCalledUrl);
		mUrl.setOnKeyListener(this);
		mUrl.setContentDescription("URLの入力");

		mWebView = (WebView) findViewById(R.id.WebView01);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes the methods marked @JavascriptInterface to page scripts under the name dtalker;
		// onResume adds it again.
		mWebView.addJavascriptInterface(this, "dtalker");
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.requestFocus();
		mWebView.setOnTouchListener(this);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

		// Help page requests override whatever address was chosen above, but an empty extra is
		// ignored.
		mExtUrl = (String)getIntent().getStringExtra(WEB_HELP_FILE_NAME);
		if (mExtUrl != null) {
			if (mExtUrl.length() != 0)
				mUrl.setText(mExtUrl);
		}

		mSeekBar = (SeekBar) findViewById(R.id.WebView_SeekBar1);

		// Below API 14 the seek bar gets an explicit description for accessibility.
		if (Build.VERSION.SDK_INT < 14) {
			mSeekBar.setContentDescription(getString(R.string.web_seek_bar));
		}
		// The bar runs 0 to 100 and is read as a percentage of mSpeakingStr when restarting
		// speech.
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);
		mPrevBarPos = 0;
		mNowPosition = 0;
		// Moving the bar does nothing by itself; its value is read when play is pressed.
		mSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					};

					public void onStopTrackingTouch(SeekBar seekBar) {
					};

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					};
				});

		mPlayBtn = (Button) findViewById(R.id.WebView_Button_play_stop);
		mPlayBtn.setContentDescription(getString(R.string.web_play_stop));
		mPlayBtn.setTag("Play");
		mPlayBtn.setBackgroundResource(R.drawable.ic_media_play_disable);
		mPlayBtn.setEnabled(false);
		// The tag, not the icon, holds the button state: "Play" means paused or idle, "Stop" means
		// speaking.
		mPlayBtn.setOnClickListener(new OnClickListener() {
			// ボタンクリック
			public void onClick(View v) {
				if (mPlayBtn.getTag().equals("Play")) {
					mPlayBtn.setTag("Stop");
					mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
					mSeekBar.setEnabled(false);
					try {
						// Pressing play after moving the bar restarts at a character offset. For
						// example, a 250-character text with the bar at 40 restarts at offset 100;
						// the stop's finish callback is marked to be ignored.
						int val = mSeekBar.getProgress();
						if (val != mPrevBarPos) {
							mCallback_Skipped = true;
							mDTSS.stop();
							mNowPosition = val;
							int totalLen = mSpeakingStr.length();
							int offset = (int) (totalLen * val / 100.0);
							mDTSS.speakAt(mSpeakingStr, offset);
						} else {
							// The bar is where it was at pause, so speech continues from where it
							// stopped.
							mDTSS.resume();
						}
					} catch (RemoteException e) {
					};
				} else {
					// Pausing re-enables the bar and records its value, so the next play can tell
					// whether the user moved it.
					mPlayBtn.setTag("Play");
					mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
					mSeekBar.setEnabled(true);
					mPrevBarPos = mSeekBar.getProgress();
					try {
						mDTSS.pause();
					} catch (RemoteException e) {
					}
				}
			}
		});

	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean result = false;
		// Only WebView touches go to the gesture detector; its result tells the view whether the
		// event was consumed.
		if (v == mWebView)
			result = mGestureDetector.onTouchEvent(ev);

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Saves the browser options before tearing down, since onCreate reads them back on the
		// next start.
		SharedPreferences pref = getSharedPreferences("DTalker", MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.putInt(PREF_MVOLUMESWPUSHTIME, mVolumeSwPushTime);
		edt.putInt(PREF_MTOASTDISPLAY, mToastDisplay);
		edt.putString(PREF_MHOMEURL, mHomeUrl);
		edt.putBoolean(PREF_MWEBENTIREREADING, mWebEntireReading);
		edt.commit();

		saveTtsParameter();

		toastReset();
		try {
			// Speech keeps running through a save/restore recreation and is stopped only on a real
			// exit.
			if (mRotationStart == 0)
				if (mDTSS != null)
					mDTSS.stop();

			if (mDTSS != null) {
				mDTSS.removeListener(listener);
			}

		} catch (RemoteException e) {
		}
		// Unbinds and removes both screen receivers registered on the application context in
		// onCreate.
		if (mConnection != null)
			unbindService(mConnection);
		getApplicationContext().unregisterReceiver(mScreenOnReceiver);
		getApplicationContext().unregisterReceiver(mScreenOffReceiver);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the stopped state is not a recreation, so the next onResume reloads the
		// address bar URL.
		mRotationStart = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds on every resume; onServiceConnected then applies parameters and attaches the
		// listener.
		Intent intent = new Intent(IDTalkerSpeechService.class.getName());
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// After a save/restore recreation the WebView state comes from the bundle, so the URL is
		// not loaded again.
		if (mRotationStart == 0)
			mWebView.loadUrl(mUrl.getText().toString());
		mWebView.addJavascriptInterface(this, "dtalker");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the address, the spoken text, the WebView history and the playback controls so a
		// recreation keeps the same page and play state.
		outState.putString("URL_ADDRESS", mUrl.getText().toString());
		outState.putString("SPEAKING_STRING", mSpeakingStr);
		mWebView.saveState(outState);
		outState.putBoolean("SEEKBAR_ENABLE", mSeekBar.isEnabled());
		outState.putInt("SEEKBAR_VALUE", mSeekBar.getProgress());
		outState.putBoolean("PLAYBTN_ENABLE", mPlayBtn.isEnabled());
		outState.putString("PLAYBTN_TAG", (String) mPlayBtn.getTag());
		// Marks the next resume and destroy as part of a recreation.
		mRotationStart = 1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the saved values and picks the icon from the tag: "Play" gets the enabled or
		// disabled play icon, any other tag gets pause.
		mUrl.setText(savedInstanceState.getString("URL_ADDRESS"));
		mSpeakingStr = savedInstanceState.getString("SPEAKING_STRING");
		mWebView.restoreState(savedInstanceState);
		mSeekBar.setEnabled(savedInstanceState.getBoolean("SEEKBAR_ENABLE"));
		mSeekBar.setProgress(savedInstanceState.getInt("SEEKBAR_VALUE"));
		mPlayBtn.setEnabled(savedInstanceState.getBoolean("PLAYBTN_ENABLE"));
		String str = savedInstanceState.getString("PLAYBTN_TAG");
		mPlayBtn.setTag(str);
		if (str.equals("Play")) {
			if (mPlayBtn.isEnabled())
				mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
			else
				mPlayBtn.setBackgroundResource(R.drawable.ic_media_play_disable);
		} else
			mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
		mRotationStart = 1;
	}

	/**
	 * メニュー表示
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_web, menu);

		return true;
	}

	/**
	 * メニューアイテム選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every branch returns true, so the menu event is always reported as handled.
		switch (id) {
		case R.id.menu_Toast:
			AlertDialog.Builder dlgA = new AlertDialog.Builder(this);
			dlgA.setTitle(R.string.Toast);
			dlgA.setMessage(R.string.Toast_01);
			dlgA.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mToastDisplay = 1;
						}
					});
			dlgA.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mToastDisplay = 0;
							toastReset();
						}
					});
			dlgA.show();
			break;
		case R.id.menu_Favarite_Add:
			final Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.dtalker_web_favarite_add);
			dlg.setTitle("　　　お気に入り追加　　　");

			EditText edt1 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText1);
			EditText edt2 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText2);

			edt1.setText(mWebView.getTitle());
			edt2.setText(mWebView.getUrl());

			dlg.findViewById(R.id.dtalker_web_favarite_add_buttonOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edt1 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText1);
					EditText edt2 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText2);
					String name = edt1.getText().toString();
					String addr = edt2.getText().toString();
					// Commas are removed from the name because each stored line is name, comma,
					// address.
					name = name.replaceAll(",", "");
					add_Favorite(name, addr);
					dlg.dismiss();
				}
			});

			dlg.findViewById(R.id.dtalker_web_favarite_add_buttonCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			dlg.show();
			break;
		case R.id.menu_Favarite_List:
			// The favourites list returns its choice through onActivityResult.
			final Intent intent5 = new Intent(getApplicationContext(),
					DTalkerWeb_Favarite.class);
			intent5.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent5, DTALKERWEB_FAVARITE_REQUEST_CODE);
			break;
		case R.id.menu_Settings:
			AlertDialog.Builder dlgS = new AlertDialog.Builder(this);
			dlgS.setTitle(getString(R.string.web_settings));

			// The dialog's item indices 0 to 3 map in order to home URL, speech settings, user
			// dictionary and whole-page reading, so the string array must keep that order.
			String[] str_items = getResources().getStringArray(R.array.Web_Menu_Setting_list);
			
			dlgS.setItems(str_items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final int SELECT_HOMEURL = 0;
					final int SELECT_SPEAKLOWERSETTINGS = SELECT_HOMEURL + 1;
					final int SELECT_USERDICTLIST = SELECT_SPEAKLOWERSETTINGS + 1;
					final int SELECT_WEBENTIREREADINGON = SELECT_USERDICTLIST + 1;

					// Choices made in the nested dialogs take effect in memory at once and are
					// persisted in onDestroy.
					switch (whichButton) {
					case SELECT_HOMEURL:
						AlertDialog.Builder aDB = new AlertDialog.Builder(mContext);
						aDB.setTitle("Home Address");
						mEdtInput = new EditText(mContext);
						mEdtInput.setText(mHomeUrl);
						aDB.setView(mEdtInput);
						aDB.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								mHomeUrl = mEdtInput.getText().toString();
							}
						});
						aDB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
						aDB.create().show();
						break;
					case SELECT_USERDICTLIST:
						Intent intent2 = new Intent(Intent.ACTION_MAIN);
						String packageName2 = mContext.getPackageName();
						String className2 = packageName2
								+ ".DTalkerUserDictList";
						intent2.setClassName(packageName2, className2);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.putExtra("user_dict_speakable", 1);
						startActivity(intent2);
						break;
					case SELECT_SPEAKLOWERSETTINGS:
						Intent intent1 = new Intent(Intent.ACTION_MAIN);
						String packageName1 = mContext.getPackageName();
						String className1 = packageName1	+ ".DTalkerSettings";
						intent1.setClassName(packageName1, className1);
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent1.putExtra("dtalker_settings_speakable", 0);
						startActivity(intent1);
						break;
					case SELECT_WEBENTIREREADINGON:
						AlertDialog.Builder dlgC = new AlertDialog.Builder(mContext);
						dlgC.setTitle("");
						dlgC.setMessage(R.string.web_entire_reading);
						dlgC.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								mWebEntireReading = true;
							}
						});
						dlgC.setNegativeButton("No",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								mWebEntireReading = false;
							}
						});
						dlgC.show();
						break;
					default:
						break;
					}
					// The list dialog is closed right away; any nested dialog opened above stays
					// on screen.
					dialog.cancel();
				}
			});
			dlgS.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlgS.show();
			break;
		case R.id.menu_Help:
			Intent intent3 = new Intent(getApplicationContext(), DTalkerHelp.class);
			intent3.putExtra("dtalker_web_help_filename", "file:///android_asset/HelpMsg_web.html");
			intent3.setAction(Intent.ACTION_VIEW);
			startActivity(intent3);
			break;
		case R.id.menu_Return:
			finish();
			break;
		}
		return true;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The chosen address only fills the address bar; onResume, which follows this
			// callback, loads it when no recreation is in progress.
			case (DTALKERWEB_FAVARITE_REQUEST_CODE): {
				if ( resultCode == Activity.RESULT_OK ) {
					 String str = data.getExtras().getString("DTW_Favarite_Addr");
					 mUrl.setText(str);
				}
				break;
			}
		}
	}
	
	class MyWebViewClient extends WebViewClient {

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			// Keeps the back and forward buttons in line with the WebView history after each
			// navigation.
			mBackBtn.setEnabled(mWebView.canGoBack());
			mFrwdBtn.setEnabled(mWebView.canGoForward());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// White title with the page name marks a finished load; onPageStarted sets red with a
			// loading text.
			if (mWebView.getTitle() != null) {
				setTitleColor(0xffffffff);
				setTitle(getString(R.string.app_name_web) + ":" + mWebView.getTitle());
			}
			if (mWebView.getUrl() != null)
				mUrl.setText(mWebView.getUrl());

			// The asset script is injected after each load, so every page gets it again.
			setupJscript(mWebView);

			// Announces that the page is ready, but only when the service is idle and the screen
			// is on.
			if (mDTSS != null) {
				if (mSleeping == false) {
					try {
						if (mDTSS.busy() == false)
							mDTSS.speakPhoneme(getString(R.string.web_ready));
					} catch (RemoteException e) {
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setTitleColor(0xffff0000);
			setTitle(getString(R.string.app_name_web)
					+ ":"
					+ "Loading...");
			mBackBtn.setEnabled(mWebView.canGoBack());
			mFrwdBtn.setEnabled(mWebView.canGoForward());
		}

		/**
		 * Reads webscript.js line by line, rejoins it with newline characters and runs it as a
		 * javascript: URL. On a read error the lines read so far are still run.
		 */
		void setupJscript(WebView view) {
			AssetManager as = getResources().getAssets();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			try {
				InputStream is = as.open("webscript.js");
				br = new BufferedReader(new InputStreamReader(is));
				String str;
				while (null != (str = br.readLine())) {
					sb.append(str + "\n");
				}
			} catch (IOException e) {
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
					;
				}
			}
			view.loadUrl("javascript:" + sb.toString());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back stops speech first, then walks the WebView history; with no history the case falls
		// through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				if (mDTSS != null)
					mDTSS.stop();
			} catch (RemoteException e) {
			}

			/* 戻れる場合はWebViewの履歴を戻り、戻れない場合は既定の処理に任せる */
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
				result = true;
				break;
			}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/**
	 * 各種ボタンクリック処理
	 */
	@Override
	public void onClick(View view) {
		try {
			if (mDTSS != null)
				mDTSS.stop();
		} catch (RemoteException e) {
		}
		// Either navigation button stops the current speech before moving through the history.
		if (view == mBackBtn)
			mWebView.goBack();
		if (view == mFrwdBtn)
			mWebView.goForward();
	}

	/**
	 * アドレスバーEnter
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Enter in the address bar loads the typed URL and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v == mUrl) {
				mWebView.loadUrl(mUrl.getText().toString());
				result = true;
			}
		}
		return result;
	}

	/**
	 * トーストリセット
	 */
	private void toastReset() {
		// Cancels the toast and its timer and clears the text; mTimerStop covers a tick already
		// posted to the handler.
		if (mToast != null)
			mToast.cancel();
		if (mToastTimerTask != null)
			mToastTimerTask.cancel();
		if (mToastTimer != null) {
			mToastTimer.cancel();
			mToastTimer.purge();
		}
		mTimerStop = 1;
		mStrToast = "";
		mToastTimerTask = null;
		mToast = null;
		mToastTimer = null;
	}

	/**
	 * トースト表示
	 */
	private void toastDisplay(String str) {
		// Only the first call starts the timer; later calls just replace mStrToast, which the next
		// tick shows.
		if (mToastDisplay != 0) {
			mStrToast = str;
			if (mToastTimer == null) {
				// Daemon timer firing every 1000 ms; each tick posts its work to the main thread,
				// where the toast is made.
				mToastTimer = new Timer(true);
				mTimerStop = 0;
				long delay = 0;
				long period = 1000;
				mToastTimerTask = new TimerTask() {
					public void run() {
						mHandlerToast.post(new Runnable() {
							public void run() {
								// Stops itself once toasts are turned off, a reset happened, or
								// there is no text.
								if (mToastDisplay == 0 || mTimerStop != 0
										|| mStrToast.length() == 0) {
									if (mToastTimer != null) {
										mToastTimer.cancel();
										mToastTimer.purge();
									}
									if (mToastTimerTask != null)
										mToastTimerTask.cancel();
									mToastTimerTask = null;
									mToastTimer = null;
									mTimerStop = 0;
									return;
								}
								mTimerStop = 0;
								// The toast is reused with new text; on first use it sits above
								// the seek bar and its background alpha is set to 160 of 255.
								if (mToast != null) {
									mToast.setText(mStrToast);
								} else {
									mToast = Toast.makeText(mContext, mStrToast,
											Toast.LENGTH_LONG);
									mToast.setGravity(Gravity.BOTTOM, 0,
											mSeekBar.getHeight());
									View v = mToast.getView();
									v.getBackground().setAlpha(160);
								}
								mToast.show();

							}
						});
					}
				};
				mToastTimer.schedule(mToastTimerTask, delay, period);
			}
		}
	}

	/**
	 * ダブルタップで読み上げ停止
	 */
	private final SimpleOnGestureListener simpleOnGestureListener = new SimpleOnGestureListener() {
		// A double tap stops speech through the same path as the page's stop call and counts the
		// tap for the speak methods.
		public boolean onDoubleTap(MotionEvent ev) {
			mStopCnt++;
			stop();
			return super.onDoubleTap(ev);
		}
	};

	/**
	 * お気に入り追加
	 */
	private void add_Favorite(String name, String addr) {
		// Appends one line to FavariteList.txt in a DTalkerDict folder on external storage,
		// creating the folder when needed; bytes use the platform charset.
		final File storagePath = Environment.getExternalStorageDirectory();
		String destPath = storagePath.getPath() + "/DTalkerDict";

		File path = new File(destPath);
		if (path.exists() == false)
			path.mkdirs();

		String destFile = destPath + "/" + "FavariteList.txt";
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(destFile, true);
			fos.write(name.getBytes());
			fos.write(',');
			fos.write(addr.getBytes());
			fos.write('\n');
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セーブパラメータ
	 */
	private void saveTtsParameter() {
		// Reads the current speech parameters from the service and stores them; nothing is saved
		// while unbound.
		if (mDTSS != null) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edt = pref.edit();
				try {
					edt.putInt(PREF_VOICE, mDTSS.getVoice());
					edt.putInt(PREF_SPEED, mDTSS.getSpeed());
					edt.putInt(PREF_TONE, mDTSS.getTone());
					edt.putInt(PREF_VOLUME, mDTSS.getVolume());
					edt.putInt(PREF_INTO, mDTSS.getIntonation());
					edt.putBoolean(PREF_KIGOU, mDTSS.getKigouYomi());
					edt.putBoolean(PREF_NUM, mDTSS.getNumAnalysis());
					edt.putBoolean(PREF_CRLF, mDTSS.getCrlfDelimitation());
					edt.putBoolean(PREF_SPACE, mDTSS.getSpaceDelimitation());
					edt.putInt(PREF_ROMAJI, mDTSS.getRomajiNumb());
				} catch (RemoteException e) {
				}
				edt.commit();
			}
		}
	}

	/**
	 * セットパラメータ
	 */
	private void setTtsParameter() {
		// Pushes the stored parameters, or the defaults given here on first use, to the service
		// right after binding.
		if (mDTSS != null) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				try {
					mDTSS.setVoice(pref.getInt(PREF_VOICE, 0));
					mDTSS.setSpeed(pref.getInt(PREF_SPEED, 6));
					mDTSS.setTone(pref.getInt(PREF_TONE, 2));
					mDTSS.setVolume(pref.getInt(PREF_VOLUME, 7));
					mDTSS.setIntonation(pref.getInt(PREF_INTO, 1));
					mDTSS.setKigouYomi(pref.getBoolean(PREF_KIGOU, false));
					mDTSS.setNumAnalysis(pref.getBoolean(PREF_NUM, true));
					mDTSS.setCrlfDelimitation(pref.getBoolean(PREF_CRLF, true));
					mDTSS.setSpaceDelimitation(pref.getBoolean(PREF_SPACE, false));
					mDTSS.setRomajiNumb(pref.getInt(PREF_ROMAJI, 4));
					// 読み上げ中の間、一定回数まで待つ
					for (int cn = 1000; mDTSS.busy() == true && cn > 0; cn--) {
					}
				} catch (RemoteException e) {
				}
			}
		}
	}

	/**
	 * ズームコントロール
	 */
	private void setOnTouchListenerForZoomControl() {
		mWebView.setOnTouchListener(this);
	}

	/**
	 * スピーク
	 */
	@JavascriptInterface
	public int speak(String str) {
		// Called from page script off the UI thread. On API 14 and above, a pending double tap
		// makes this request be dropped: highlighting is cancelled on the UI thread and the
		// counter is cleared.
		if (str != null) {
			if (Build.VERSION.SDK_INT >= 14) {
				if (mStopCnt > 0) {
					mWebView.post(mReverseCancel);
					mStopCnt = 0;
					return 0;
				}
			}
			// An accepted request clears the tap counter and the recreation flag, then hands the
			// text to mTtsHandler.
			mStopCnt = 0;
			mRotationStart = 0;
			mTtsHandler
					.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START, str));
		}
		return 0;
	}

	/**
	 * Same steps as speak, exposed to the page under a second name.
	 */
	@JavascriptInterface
	public int speak1(String str) {
		if (str != null) {
			if (Build.VERSION.SDK_INT >= 14) {
				if (mStopCnt > 0) {
					mWebView.post(mReverseCancel);
					mStopCnt = 0;
					return 0;
				}
			}
			mStopCnt = 0;
			mRotationStart = 0;
			mTtsHandler
					.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START, str));
		}
		return 0;
	}

	/**
	 * ストップ
	 */
	@JavascriptInterface
	public int stop() {
		// Page-side stop; the stop itself runs on the handler thread.
		mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_STOP));
		return 0;
	}

	/**
	 * スピーチ用ウェブコンテントの取得 
	 */
	@JavascriptInterface
	public void viewSource(String content) {
		// Page content is forwarded for reading only when the screen is on and the keyguard is not
		// restricting input.
		if (mSleeping == false) {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (!km.inKeyguardRestrictedInputMode()) {
				mTtsHandler.sendMessage(mTtsHandler.obtainMessage(
						WEB_CONTENT_LOAD_DONE, content));
			}
		}
	}

}
