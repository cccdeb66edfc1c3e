/*
 * Shows a text file or the live clipboard text and reads it aloud through a bound
 * IDTalkerSpeechService, keeping highlight, scroll position, seek bar and play button in step with
 * speech. The service calls back on binder threads through listener, and each callback only
 * becomes a message for mHandler, so all view changes happen on the main thread. Playback state
 * lives in shared fields: the play button tag ("Play" or "Stop"), mPause, mEnableSeekBar and
 * mRestartOffset decide whether the next press resumes, restarts at an offset or speaks the whole
 * text. Binding starts in onResume and setup finishes in onServiceConnected, while mRotationStart
 * marks a restart after saved instance state so speech is neither stopped nor started again across
 * it. The reading offset and text size of each file are kept in preferences when the activity is
 * destroyed.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DTalkerFileSpeak extends Activity {
	/**
	 * Preference keys for the encoding, toast and Aozora choices, loaded in onCreate and written
	 * back in onDestroy.
	 */
	protected static final String PREF_MENCODING = "dtalker_filespeak_mEncoding";
	protected static final String PREF_MTOASTDISPLAY = "dtalker_filespeak_mToastDisplay";
	protected static final String PREF_AOZORA = "dtalker_filespeak_mAozora";

	/**
	 * Intent extras: the full path read in file mode, and the mode, SPEAK_MODE_FILE or
	 * SPEAK_MODE_CLIPBOARD; any other mode leaves the view empty.
	 */
	protected static final String KEY_FILE_SPEAK_FILE_NAME = "dtalker_filespeak_filename";
	protected static final String KEY_SPEAK_MODE = "dtalker_filespeak_mode";
	/**
	 * Prefixes to which the full file path is appended, so each file keeps its own resume offset
	 * and text size.
	 */
	private static final String PREF_FILE_NAME_AND_OFFSET = "dtalker_filespeak_offset_";
	private static final String PREF_FILE_NAME_AND_TEXTSIZE = "dtalker_filespeak_textsize_";

	protected static final int SPEAK_MODE_FILE = 1;
	protected static final int SPEAK_MODE_CLIPBOARD = 2;

	/**
	 * Texts of this many characters or more get no highlight span on each offset callback;
	 * scrolling still follows speech.
	 */
	protected static final int MAX_DOCUMENT_SIZE = 20000;

	Context mContext;

	int mMode;
	String mDoc;
	String mFileName;
	TextView mDocView;
	TextView mFnameView;
	/**
	 * 0 lets readFile detect the charset per file, 1 and 2 force UTF8 and SJIS; the value is also
	 * the checked index in the Encoding_list dialog.
	 */
	int mEncoding = 0;
	IDTalkerSpeechService mDTSS = null;
	/**
	 * Guards the offset handler and the zoom buttons against overlapping updates; onCreate sets it
	 * true and only onServiceConnected clears it, so no highlight is drawn before the service is
	 * bound.
	 */
	boolean mDataBusy;
	/**
	 * Set to 1 by onSaveInstanceState and onRestoreInstanceState; it keeps onDestroy from stopping
	 * speech and onServiceConnected from auto-playing, and returns to 0 when setup completes or in
	 * onRestart.
	 */
	int mRotationStart;
	/**
	 * Start of the span last spoken, taken from CALLBACK_DTS_OFFSET or a tap; onDestroy stores it
	 * as the file's resume point.
	 */
	int mOffset;
	int mLength;
	/**
	 * Last nGamen value seen by the offset handler; the view scrolls only when it changes.
	 */
	int mNowGamen = -1;
	/**
	 * 1 while the Stop branch of plyBtnClicked has paused speech, so the next Play calls resume
	 * instead of speaking again.
	 */
	int mPause = 0;
	ScrollView mScrollView;
	Button mPlayBtn;
	GestureDetector mGd;
	SeekBar mSeekBar;
	/**
	 * True while speech is idle or paused; only then do seek bar moves and taps choose a new
	 * start, and only while it is false is a finished callback acted on.
	 */
	boolean mEnableSeekBar = false;
	Timer mClipBoardTimer;
	String mClipBoardData;
	ToggleButton mToggle;
	ZoomControls mZoom;
	Timer mZoomTimer = null;
	int mZoomHideCounter;
	private Handler mZoomHandler = new Handler();
	private static final String PREF_TONE = "dtalker_filespeak_tone";
	private static final String PREF_INTO = "dtalker_filespeak_intonation";
	private static final String PREF_KIGOU = "dtalker_filespeak_kigou";
	private static final String PREF_NUM = "dtalker_filespeak_num";
	private static final String PREF_CRLF = "dtalker_filespeak_crlf";
	private static final String PREF_SPACE = "dtalker_filespeak_space";
	private static final String PREF_VOICE = "dtalker_filespeak_voice";
	private static final String PREF_SPEED = "dtalker_filespeak_speed";
	private static final String PREF_VOLUME = "dtalker_filespeak_volume";
	private static final String PREF_ROMAJI = "dtalker_filespeak_romaji";
	Toast mToast = null;
	int mToastDisplay = 0;
	Timer mToastTimer = null;
	TimerTask mToastTimerTask = null;
	private Handler mHandlerToast = new Handler();
	String mStrToast = "";
	private int mAozora = 1;
	private int nextPosition;

	protected static final int CALLBACK_DTS_FINISHED = 0;
	protected static final int CALLBACK_DTS_STRING = 1;
	protected static final int CALLBACK_DTS_OFFSET = 2;
	protected static final int CALLBACK_DTS_POSITION = 3;
	protected static final int CALLBACK_DTS_BOOKMARK = 4;
	protected static final int CALLBACK_DTS_DURATION =5;
	protected static final int CALLBACK_CLIPBOARD_CHECK = 10;
	protected static final int CALLBACK_CLIPBOARD_ROTATION_START = 11;
	protected static final int CALLBACK_CLIPBOARD_SPEAK_START = 12;


	/**
	 * Set when plyBtnClicked stops a busy service before speakAt, so the finished callback caused
	 * by that stop is swallowed once instead of resetting the view.
	 */
	private boolean isCallback_Skipped;
	/**
	 * Set when a tap moves the seek bar from code, so that single progress change does not also
	 * scroll the view away from the tap.
	 */
	private boolean isSeekBar_Skipped;
	private int nowPosition;
	/**
	 * Seek bar value at the last pause, or -1; plyBtnClicked compares it with the current value to
	 * choose between resuming and restarting at an offset.
	 */
	private int prevBarPos;
	/**
	 * Nonzero makes a pending toast tick cancel its timer instead of showing; toastReset sets it.
	 */
	private int timerStop = 0;

	/**
	 * Byte counts left by isShiftJis and isUTF8 for encodingDetect to break a tie when both
	 * accept.
	 */
	private int sjis;
	private int utf8;

	/**
	 * Character offset where the next restart begins; 0 means plyBtnClicked uses the first line
	 * visible in the scroll view.
	 */
	int mRestartOffset;
	/**
	 * Receives every touch on the text view through its touch listener.
	 */
	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(mPlayBtn.getTag().equals("Play")) {
				return false;
			}
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			boolean ret = true;

			// During speech a tap is passed to the default handler; only while idle or paused does
			// it pick a restart point.
			if(!mEnableSeekBar) {
				ret = super.onDown(e);
				return ret;
			}

			float x = e.getX() - (float) 0.5;
			float y = e.getY();

			int offset1;
			int offset2;
			int line;

			line = mDocView.getLayout().getLineForVertical((int) y);
			offset1 = mDocView.getLayout().getOffsetForHorizontal(line, x);
			int lineCount = mDocView.getLayout().getLineCount();
			// The shaded span runs from the tapped character to the start of the next line; on the
			// last line both ends are equal and nothing is shaded.
			offset2 = offset1;
			if((line +1) < lineCount) {
				offset2 = mDocView.getLayout().getOffsetForHorizontal(line +1, (float) 0.0);
			}

			SpannableString spannable;
			spannable = new SpannableString(mDoc);
			BackgroundColorSpan span = new BackgroundColorSpan(Color.GRAY);
			spannable.setSpan(span, offset1, offset2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mDocView.setText(spannable);
			mDocView.setTextColor(Color.WHITE);

			// The tapped offset becomes both the restart offset and mOffset, so a later
			// stopIfPaused keeps it as the restart point.
			mRestartOffset = offset1;
			mOffset = mRestartOffset;
			// setProgress below fires onProgressChanged, and this flag stops that one change from
			// scrolling.
			isSeekBar_Skipped = true;

			int percent = 100 * line / lineCount;

			nowPosition = percent;
			prevBarPos = -1;
			mSeekBar.setProgress(percent);
			mSeekBar.setSecondaryProgress(nowPosition);

			ret = super.onDown(e);
			return ret;
		}
	};

	/**
	 * Handles every service callback, the clipboard poll and the delayed clipboard start on the
	 * main thread; since it overrides dispatchMessage, codes without a branch here,
	 * CALLBACK_DTS_BOOKMARK and CALLBACK_DTS_DURATION among them, go to the default dispatch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			int nGamen;
			// A finish is acted on only while speech was running, and is skipped once when
			// isCallback_Skipped marks a stop made for a restart.
			if(msg.what == CALLBACK_DTS_FINISHED) {
				if(!mEnableSeekBar) {	// false == Callback_Skip
					if(isCallback_Skipped == true) {	// MSG_Skipped
						isCallback_Skipped = false;
					} else {
						mPlayBtn.setTag("Play");
						mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
						mPlayBtn.setEnabled(true);
						// A normal end fills the bar, removes the highlight, greys the text and
						// clears mRestartOffset, so a later restart falls back to the top visible
						// line.
						mSeekBar.setProgress(100);
						mEnableSeekBar = true;
						mSeekBar.setEnabled(true);

			            nowPosition = 100;
			            prevBarPos = -1;
			            mRestartOffset = 0;
						toastReset();
						SpannableString spannable;
						spannable = new SpannableString(mDoc);
						mDocView.setText(spannable);
						mDocView.setTextColor(Color.GRAY);
						toastReset();
					}
				}
			} else if(msg.what == CALLBACK_DTS_STRING) {
				// Spoken strings become toasts only when toast display is on; otherwise any toast
				// is cleared.
				if(mToastDisplay != 0) {
					toastDisplay((String) msg.obj);
				} else {
					toastReset();
				}
			} else if(msg.what == CALLBACK_DTS_OFFSET) {
				// Dropped while a rotation restore is pending or an earlier update has not
				// finished.
				if((mRotationStart == 1) || (mDataBusy == true)) {
					return;
				}
				mDataBusy = true;
				mOffset = msg.arg1;
				mLength = msg.arg2;
				// Any exception, such as a layout that does not exist yet, skips this update, and
				// mDataBusy is still cleared after it.
				try {
					if((mToastDisplay == 0) && (mDoc.length() < MAX_DOCUMENT_SIZE)) {
						SpannableString spannable = new SpannableString(mDoc);
						BackgroundColorSpan span = new BackgroundColorSpan(Color.GRAY);
						spannable.setSpan(span, mOffset, (mOffset+mLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mDocView.setText(spannable);
						mDocView.setTextColor(Color.WHITE);
					}
					int linenumb = mDocView.getLayout().getLineForOffset(mOffset + mLength);
					int h_line = mDocView.getLineHeight();
					int scrollHeight = mScrollView.getHeight();
					nGamen = (h_line * linenumb) / scrollHeight;
					if(mNowGamen != nGamen) {
						linenumb = mDocView.getLayout().getLineForOffset(mOffset);
						nGamen = (h_line * linenumb) / scrollHeight;
						mScrollView.scrollTo(0, linenumb * h_line);
					}
					mNowGamen = nGamen;
				} catch(Exception e) {
				}
				mDataBusy = false;
			} else if(msg.what == CALLBACK_DTS_POSITION) {
				// The primary bar is set to the previous report and the secondary to the new one,
				// so the primary always lags one report behind.
				mSeekBar.setProgress(nowPosition);

				nextPosition = msg.arg1;
		        mSeekBar.setSecondaryProgress(nextPosition);
		        nowPosition = nextPosition;
			} else if(msg.what == CALLBACK_CLIPBOARD_CHECK) {
				// Runs every 200 ms in clipboard mode, from the timer set up in
				// onServiceConnected.
				String cbdata = "";
				// API 11 and later read the first ClipData item, older releases use
				// android.text.ClipboardManager; any null along the way ends this poll with
				// nothing changed.
				if(Build.VERSION.SDK_INT >= 11) {
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if(cm == null) {
						return;
					}
					ClipData clip = cm.getPrimaryClip();
					if(clip == null) {
						return;
					}
					ClipData.Item cstr = clip.getItemAt(0);
				    if(cstr == null) {
						return;
					}
					CharSequence ctext = cstr.getText();
					if(ctext == null) {
						return;
					}
					cbdata = ctext.toString();
				} else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if(cm == null) {
						return;
					}
					CharSequence cstr = cm.getText();
					if(cstr == null) {
						return;
					}
					cbdata = cstr.toString();
				}
				// Only ASCII spaces are removed; comparing with the last seen text makes each new
				// clipboard text start speech once.
				cbdata = cbdata.replaceAll(" ", "");
				if(!mClipBoardData.equals(cbdata)) {
					mClipBoardData = cbdata;
					// An empty text is remembered but not spoken; otherwise current speech is
					// stopped and the start is posted 100 ms later rather than run at once.
					if(cbdata.length() != 0) {
						mEnableSeekBar = false;
	           			try {
	          				if(mDTSS.busy() == true) {
	           					mDTSS.stop();
	           				}
	          			} catch (RemoteException e) {
	          			}
                        int delayMillis = 100;
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(CALLBACK_CLIPBOARD_SPEAK_START, cbdata), delayMillis);
					}
				}
			} else if(msg.what == CALLBACK_CLIPBOARD_SPEAK_START) {
				// Resets the controls as for a fresh start and speaks the new text from its
				// beginning, honouring the fast-forward toggle.
				mDoc = (String) msg.obj;
				mDocView.setText(new SpannableString(mDoc));
				if(mDTSS != null) {
					mPlayBtn.setTag("Stop");
					mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
					mSeekBar.setEnabled(true);
		            nowPosition = 0;
		            prevBarPos = -1;
		            mRestartOffset = 0;
		            mSeekBar.setProgress(0);
		            isCallback_Skipped = false;
		            mEnableSeekBar = false;
					mSeekBar.setEnabled(true);
					mPlayBtn.setEnabled(true);
					try {
						if(mToggle.isChecked()) {
							mDTSS.setFastFoward(1);
						} else {
							mDTSS.setFastFoward(0);
						}
						mDTSS.speak(mDoc);
					} catch(RemoteException e) {
					}
				}
			} else {
				super.dispatchMessage(msg);
			}
		}
	};

	/**
	 * Service callbacks arrive on binder threads; each one only posts a message and leaves all
	 * view work to mHandler.
	 */
	private IDTalkerSpeechServiceCallbackListener listener = new IDTalkerSpeechServiceCallbackListener.Stub() {

		@Override
		public void didFinishPlaying(int stringId) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_FINISHED, null));
		}

		@Override
		public void didGotString(String speakText) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_STRING, speakText));
		}

		@Override
		public void didGotStringOffset(int offset, int length) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_OFFSET, offset, length));
		}

		@Override
		public void nowPosition(int position) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_POSITION, position, 0));
		}

		@Override
		public void didGotBookMark(String string) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_BOOKMARK, string));
		}

		@Override
		public void duration(int mills) throws RemoteException {
			mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_DURATION, (Integer) mills));
		}


	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			int sts;

			mDTSS = IDTalkerSpeechService.Stub.asInterface(service);
			try {
				// While the service status reads 2 this runs again 100 ms later, without blocking
				// the main thread; nothing below runs until it changes.
				if(mDTSS.getDTServiceStatus() == 2) {
					mHandlerToast.postDelayed(new Runnable() {
						public void run() {
							if (!isDestroyed()) onServiceConnected(name, service);
						}
					}, 100);
					return;
				}
				// Any positive status finishes setup, while 0 or less shows a dialog whose No
				// button closes the activity; when bit 0x10 is set the title becomes the
				// app_name_main_free string.
				sts = mDTSS.getDTServiceStatus();
				if(sts > 0) {
					// Saved voice settings are pushed to the service before the listener is
					// registered.
					setTtsParameter();
					if((sts & 0x10) != 0) {
						setTitle(getString(R.string.app_name_main_free));
					}
					mDTSS.addListenner(listener);
					// A fresh start forgets the last clipboard text so whatever is on the
					// clipboard is spoken at the first poll, while after a rotation the kept text
					// is not spoken again; an earlier poll timer is replaced.
					if(mMode == SPEAK_MODE_CLIPBOARD) {
						if(mRotationStart == 0) {
							mClipBoardData = "";
						}
						mDoc = mClipBoardData;
						if(mClipBoardTimer != null) {
							mClipBoardTimer.cancel();
						}
						mClipBoardTimer = new Timer(true);
				        long delay = 100;	// 100ms DELAY
				        long period = 200;	// 200ms TIMER
				        mClipBoardTimer.schedule(new TimerTask() {
					        @Override
					        public void run() {
					          	mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_CLIPBOARD_CHECK));
				            }
				        },delay, period);
					} else {
						// File mode on a fresh start simulates a Play press, so speech starts from
						// the saved offset or the top visible line.
						if(mRotationStart == 0) {
			           		mPlayBtn.setEnabled(true);
							plyBtnClicked();
						}
					}
					// Cleared only here so the replayed offset message below is not dropped; after
					// a rotation it redraws the last highlight and scroll position.
					mDataBusy = false;
					if(mRotationStart == 1) {
						mHandler.sendMessage(mHandler.obtainMessage(CALLBACK_DTS_OFFSET, mOffset, mLength));
					}
				} else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(R.string.dtalker_ErrMsg01);
					dlg.setMessage(R.string.dtalker_ErrMsg01_1);
					dlg.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					dlg.setNegativeButton("No",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					dlg.show();
					return;
				}
			} catch (RemoteException e) {
			}
			// Not reached after the retry or error-dialog returns, so a rotation flag stays set
			// until a later connection completes.
			mRotationStart = 0;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDTSS = null;
		}
	};

    /**
     * Builds the views and listeners, then loads the text for the mode given in the intent; speech
     * waits for the service connection started in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtalker_file_view);
        mContext = this;

        mRotationStart = 0;
        mOffset = 0;
        mLength = 0;
        mDoc = "";
        mClipBoardData = "";
        mClipBoardTimer = null;
        mDataBusy = true;
        mStrToast = "";
    	mRestartOffset = 0;
        isCallback_Skipped = false;
        isSeekBar_Skipped = false;
    	mGd = new GestureDetector(this, simpleOnGestureListener);

	    mFnameView = (TextView) findViewById(R.id.TextView_file_view_title);
	    mFnameView.setText("");
	    mFnameView.setFocusable(false);
	    mPlayBtn = (Button) findViewById(R.id.Button_file_view_play_stop);
		mPlayBtn.setContentDescription(getString(R.string.web_play_stop));
	    mPlayBtn.setTag("Play");
	    mPlayBtn.setBackgroundResource(R.drawable.ic_media_play_disable);
	    mPlayBtn.setEnabled(false);
	    mPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				plyBtnClicked();
			}
	    });
	    mToggle = (ToggleButton) findViewById(R.id.ToggleButton_FF);
		mToggle.setContentDescription(getString(R.string.file_Hayaokuri));
	    // While speaking, the service is paused, the fast-forward flag changed and speech
	    // continued with resumeNext; otherwise only the flag is set.
	    mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mDTSS != null) {
					int v = 0;
					boolean checked = mToggle.isChecked();
					try {
						if(checked) {
							v = 1;
						}
						if(mPlayBtn.getTag().equals("Play")) {
							mDTSS.setFastFoward(v);
						} else {
							mDTSS.pause();
							try {
							    Thread.sleep(1); 
							} catch (InterruptedException e) {
							}
							mDTSS.setFastFoward(v);
							mDTSS.resumeNext();
					 	}
					} catch (RemoteException e) {
					}
				}
			}
		});
	    mScrollView = (ScrollView) findViewById(R.id.ScrollView_file_view);
		mDocView = (TextView) findViewById(R.id.TextView_file_view_honbun);
		mDocView.setText("");
		mDocView.setTextColor(Color.WHITE);
		mDocView.setClickable(true);
		mDocView.setFocusable(false);
		mDocView.setContentDescription(getString(R.string.file_DocView));
		// Every touch goes to the gesture detector, and its result decides whether the event is
		// consumed.
		mDocView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGd.onTouchEvent(event);
			}
		});
		mDocView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The zoom controls are built on demand and pinned bottom right; each step scales
				// the pixel text size by 1.1 or 0.9, e.g. 30 px becomes 33, and a step that would
				// reach 100 px or fall to 10 px is skipped.
				if(mZoom == null) {
					mZoom = new ZoomControls(mContext);
					RelativeLayout zoomLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_file_view);
					RelativeLayout.LayoutParams rlp;
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					zoomLayout.addView(mZoom, rlp);
					mZoom.setOnZoomInClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mDataBusy == false) {
								mDataBusy = true;
								float size = (float) mDocView.getTextSize();
								size *= 1.1;
								if(size < 100) {
									mDocView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
								}
								mDocView.invalidate();
								mDataBusy = false;
								mZoomHideCounter = 0;
							}
						}
					});
					mZoom.setOnZoomOutClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mDataBusy == false) {
								mDataBusy = true;
								float size = (float) mDocView.getTextSize();
								size *= 0.9;
								if(size > 10) {
									mDocView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
								}
								mDocView.invalidate();
								mDataBusy = false;
								mZoomHideCounter = 0;
							}
						}
					});
				}
				mZoom.show();
				// A one-second timer counts idle ticks on the main thread; a long press or zoom
				// press resets the count, and the sixth tick hides the controls and drops both
				// timer and controls, so the next long press builds them again.
				if(mZoomTimer == null) {
					mZoomTimer = new Timer(true);
			        long delay = 1000;	// 1000ms DELAY
			        long period = 1000;	// 1000ms TIMER
			        mZoomTimer.schedule(new TimerTask() {
				        @Override
				        public void run() {
				          	//(2)更新処理の実行⇒runnableをpostする
				          	mZoomHandler.post(new Runnable(){
				          	 @Override
				           	 public void run() {
	   	  						 mZoomHideCounter++;
  	  						 	 if(mZoomHideCounter > 5) {
  	  						 		 if(mZoom != null) {
   	  						 			mZoom.hide();
   	  						 		 }
						 			 if(mZoomTimer != null) {
						 				 mZoomTimer.cancel();
						 			 }
						 			 mZoomTimer = null;
						 			 mZoom = null;
						 		}
				           }
				          });
				        }
			        },delay, period);
				}
				mZoomHideCounter = 0;
				return true;
			}
		});
	   	mSeekBar = (SeekBar) findViewById(R.id.SeekBar_file_view);
	   	if(android.os.Build.VERSION.SDK_INT < 14) {
	   		mSeekBar.setContentDescription(getString(R.string.web_seek_bar));
	   	}
	   	// The bar works in percent of the text.
	   	mSeekBar.setMax(100);
	   	mSeekBar.setProgress(0);
	   	prevBarPos = -1;
	   	nowPosition = 0;
	   	mEnableSeekBar = false;
	   	isSeekBar_Skipped = false;
	   	mSeekBar.setEnabled(false);
	   	mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// Only while idle or paused; a paused session is first turned into a stopped one
		    	// so the next Play restarts from the chosen point.
		    	if(mEnableSeekBar) {
		    		stopIfPaused();
		    		if(isSeekBar_Skipped == false) {	// MSG_Skipped
			        	int nPixelsPerView = mDocView.getHeight();
			        	mDocView.setTextColor(0xffcccccc);
			      		// Scrolls by the same share of the text view height, e.g. 4000 px and
			      		// progress 25 give 1000 px, and the text turns light grey.
			      		int score = nPixelsPerView * progress / 100;
			      		mScrollView.scrollTo(0, score);
			    	}
			    	// The skip flag covers exactly one change and is cleared here.
			    	isSeekBar_Skipped = false;
		    	}
			}
		});

		float docViewTextSize = 0;
		mOffset = 0;
		mAozora = 0;
		// Settings shared with the rest of the program live in the DTalker preferences file, while
		// setTtsParameter and saveTtsParameter use this activity's own preferences.
		SharedPreferences pref = getSharedPreferences("DTalker", Context.MODE_PRIVATE);
		if(pref != null) {
		    mEncoding = pref.getInt(PREF_MENCODING, 0);
		    mToastDisplay = pref.getInt(PREF_MTOASTDISPLAY, 0);
		    mAozora = pref.getInt(PREF_AOZORA, 0);
		}
		mMode = getIntent().getIntExtra(KEY_SPEAK_MODE, 0);
		switch (mMode) {
		case SPEAK_MODE_FILE:
			mFileName = getIntent().getStringExtra(KEY_FILE_SPEAK_FILE_NAME);
			File file = new File(mFileName);
			mFnameView.setText(file.getName());
			mDoc = readFile(mFileName, mEncoding);
			mDoc = mDoc.replaceAll("\r", "");
			if(pref != null) {
				// Resume offset and text size are looked up by full file path; a stored size of 0
				// keeps the layout's size.
				mOffset = pref.getInt(PREF_FILE_NAME_AND_OFFSET + mFileName, 0);
			    docViewTextSize = pref.getFloat(PREF_FILE_NAME_AND_TEXTSIZE + mFileName, (float) 0.0);
			}
			if(mAozora != 0) {
				mDoc = aozoraExecute(mDoc);
			}
			mDocView.setText(new SpannableString(mDoc));
			if(docViewTextSize != 0) {
				mDocView.setTextSize(TypedValue.COMPLEX_UNIT_PX, docViewTextSize);
			}
			if(mOffset != 0) {
   	    		if(mOffset < 100) {		// 表示直後: 最初からは読むようにする
   	    			mOffset = 0;
   	    		}
    			mRestartOffset = mOffset;
    			// The bar starts at the offset's share of the text, e.g. offset 5000 in 20000
    			// characters gives 25.
    			int score = (int) (mRestartOffset * 100.0 / mDoc.length());
    			mSeekBar.setProgress(score);
			}
			break;
		case SPEAK_MODE_CLIPBOARD:
			setTitle(R.string.app_name_main);
		    mFnameView.setText(R.string.app_name_clipboard);
			break;
		default:
			break;
		}
	    // Key focus moves in a fixed loop between the toggle, seek bar and play button.
	    mToggle.setNextFocusUpId(mToggle.getId());
	    mToggle.setNextFocusDownId(mSeekBar.getId());
	    mToggle.setNextFocusRightId(mSeekBar.getId());
	    mToggle.setNextFocusLeftId(mToggle.getId());
		mSeekBar.setNextFocusUpId(mToggle.getId());
		mSeekBar.setNextFocusDownId(mPlayBtn.getId());
		mPlayBtn.setNextFocusUpId(mSeekBar.getId());
		mPlayBtn.setNextFocusDownId(mPlayBtn.getId());
		mPlayBtn.setNextFocusRightId(mPlayBtn.getId());
		mPlayBtn.setNextFocusLeftId(mSeekBar.getId());

		mPlayBtn.requestFocus();
    }


	/**
	 * Saves the settings and reading offset; unless a rotation is under way it stops speech and
	 * clears fast-forward, then removes the listener and unbinds.
	 */
	@Override
	protected void onDestroy() {
		SharedPreferences pref = getSharedPreferences("DTalker", Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.putInt(PREF_MENCODING, mEncoding);
		edt.putInt(PREF_MTOASTDISPLAY, mToastDisplay);
		edt.putInt(PREF_AOZORA, mAozora);
		edt.putInt(PREF_FILE_NAME_AND_OFFSET + mFileName, mOffset);
		edt.putFloat(PREF_FILE_NAME_AND_TEXTSIZE + mFileName, mDocView.getTextSize());
		edt.commit();
		saveTtsParameter();
		toastReset();
		if(mClipBoardTimer != null) {
			mClipBoardTimer.cancel();
			mClipBoardTimer.purge();
		}
		mClipBoardTimer = null;
		try {
			if(mRotationStart == 0) {
				if(mDTSS != null) {
					mDTSS.setFastFoward(0);
					mDTSS.stop();
				}
		    }
			if(mDTSS != null) {
				mDTSS.removeListener(listener);
			}
		} catch (RemoteException e) {
		}
	    if(mConnection != null) {
	    	unbindService(mConnection);
	    }
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		toastReset();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mRotationStart = 0;
        toastReset();
	}

	/**
	 * Speech setup waits for onServiceConnected after this bind.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(IDTalkerSpeechService.class.getName());
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Marks the coming restart so onDestroy leaves speech running and the next connection redraws
	 * the highlight instead of auto-playing.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PROGRESS", mSeekBar.getProgress());
		outState.putInt("OFFSET", mOffset);
		outState.putInt("LENGTH", mLength);
		outState.putString("CLIPDATA", mClipBoardData);
		outState.putString("TEXTVIEW_DATA", mDocView.getText().toString());
		outState.putFloat("TEXTVIEW_SIZE", mDocView.getTextSize());
		outState.putBoolean("SEEKBAR_ENABLE", mSeekBar.isEnabled());
		outState.putBoolean("PLAYBTN_ENABLE", mPlayBtn.isEnabled());
		outState.putString("PLAYBTN_TAG", (String) mPlayBtn.getTag());
		mRotationStart = 1;
	}

	/**
	 * Puts back the text, size, seek bar and play button, choosing the icon from the saved tag and
	 * enabled state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	    mSeekBar.setProgress(savedInstanceState.getInt("PROGRESS"));
	    mOffset = savedInstanceState.getInt("OFFSET");
	    mLength = savedInstanceState.getInt("LENGTH");
	    mClipBoardData = savedInstanceState.getString("CLIPDATA");
		mDocView.setText(savedInstanceState.getString("TEXTVIEW_DATA"));
		mDocView.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedInstanceState.getFloat("TEXTVIEW_SIZE"));
		mSeekBar.setEnabled(savedInstanceState.getBoolean("SEEKBAR_ENABLE"));
		mPlayBtn.setEnabled(savedInstanceState.getBoolean("PLAYBTN_ENABLE"));
		String str = savedInstanceState.getString("PLAYBTN_TAG");
		mPlayBtn.setTag(str);
		if(str.equals("Play")) {
			if(mPlayBtn.isEnabled()) {
				mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
			} else {
				mPlayBtn.setBackgroundResource(R.drawable.ic_media_play_disable);
			}
		} else {
			mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
		}
		mRotationStart = 1;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.menu_file_view, menu);
		return true;
	}

	/**
	 * Every branch returns true; the settings, user dictionary and help screens first end a
	 * running or paused session with stopIfPaused.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String packageName;
		String className;
		switch(item.getItemId()) {
		case R.id.menu_Toast:
			{
				AlertDialog.Builder dlgA = new AlertDialog.Builder(this);
				dlgA.setTitle(R.string.Toast);
				dlgA.setMessage(R.string.Toast_01);
				dlgA.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mToastDisplay = 1;
					}
				});
				dlgA.setNegativeButton("No",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mToastDisplay = 0;
						toastReset();
					}
				});
				dlgA.show();
			}
         	break;
		case R.id.menu_Aozora:
         	{
				AlertDialog.Builder dlgB = new AlertDialog.Builder(this);
				dlgB.setTitle(R.string.Aozora);
				String[] strB_items = getResources().getStringArray(R.array.AozoraBunkoSyori_list);
				// The chosen Aozora mode only takes effect at the next load of the text, in
				// onCreate or after an encoding change.
				dlgB.setSingleChoiceItems(strB_items, mAozora, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mAozora = whichButton;
						dialog.cancel();
					}
				});
				dlgB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dlgB.show();
         	}
         	break;
		case R.id.menu_file_settings:
			{
	     		stopIfPaused();
				Intent intent1 = new Intent(Intent.ACTION_MAIN);
				packageName = getPackageName();
				className = packageName + ".DTalkerSettings";
				intent1.setClassName(packageName, className);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("dtalker_settings_speakable", 0);
				startActivity(intent1);
			}
			break;
		case R.id.menu_file_userDict:
			{
				stopIfPaused();
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				packageName = getPackageName();
				className = packageName + ".DTalkerUserDictList";
				intent2.setClassName(packageName, className);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("user_dict_speakable", 1);
				startActivity(intent2);
			}
			break;
		case R.id.menu_file_Encoding:
			{
				AlertDialog.Builder dlgS = new AlertDialog.Builder(this);
				dlgS.setTitle("Encoding");
				String[] str_items = getResources().getStringArray(R.array.Encoding_list);
				// Choosing an encoding stops speech, rereads the file with it and resets view and
				// bar to the start, ready to play; in clipboard mode only the current text is
				// redrawn.
				dlgS.setSingleChoiceItems(str_items, mEncoding, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mEncoding = whichButton;
       					try {
	      	       			if(mDTSS != null) {
	      	       				if(mDTSS.busy() == true) {
	      	       					mDTSS.stop();
	      	       				}
	      	       			}
	      	   			} catch (RemoteException e) {
	      	   			}
						if(mFileName != null) {
							String str = readFile(mFileName, mEncoding);
							mDoc = str.replaceAll("\r", "");
							if(mAozora != 0) {
								mDoc = aozoraExecute(mDoc);
							}
						}
						mDocView.setText(new SpannableString(mDoc));
						mPlayBtn.setTag("Play");
						mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
						mPlayBtn.setEnabled(true);
						mSeekBar.setProgress(0);
						mEnableSeekBar = true;
						mSeekBar.setEnabled(true);
			            nowPosition = 0;
			            prevBarPos = -1;
			            mRestartOffset = 0;
						dialog.cancel();
					}
				});
				dlgS.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dlgS.show();
			}
         	break;
        case R.id.menu_file_Help:
    		stopIfPaused();
        	Intent intent = new Intent(getApplicationContext(), DTalkerHelp.class);
        	intent.putExtra("dtalker_web_help_filename", "file:///android_asset/HelpMsg_file.html");
        	intent.setAction(Intent.ACTION_VIEW);
        	startActivity(intent);
        	break;
		default:
			break;
		}
		return true;
	}


	/**
	 * Cancels the toast and its timer; timerStop makes a tick already posted to mHandlerToast
	 * cancel itself instead of showing.
	 */
	private void toastReset() {
		if(mToast != null) {
			mToast.cancel();
		}
		if(mToastTimerTask != null) {
			mToastTimerTask.cancel();
		}
		if(mToastTimer != null) {
			mToastTimer.cancel();
			mToastTimer.purge();
		}
		timerStop = 1;
		mStrToast = "";
		mToastTimerTask = null;
		mToast = null;
		mToastTimer = null;
	}

	/**
	 * Keeps only the newest string and starts a timer only if none runs; each tick, at once and
	 * then every 1000 ms, shows the newest string, and the timer stops itself when display is off,
	 * timerStop is set or the string is empty.
	 */
	private void toastDisplay(String str) {
		if(mToastDisplay == 0) {
			return; // Toast非表示
		} else {
			mStrToast = str;
		}
		if((mToastTimerTask != null) || (mToastTimer != null)) {
			return;
		} else {
			timerStop = 0;
		}
		mToastTimer = new Timer(true);
		long delay = 0;		// DELAY
		long period = 1000;	// 1000ms
		mToastTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandlerToast.post(new Runnable() {
					@Override
					public void run() {
						if(mToastDisplay == 0 || timerStop != 0 || mStrToast.length() == 0) {
							if(mToastTimer != null) {
								mToastTimer.cancel();
								mToastTimer.purge();
							}
							if(mToastTimerTask != null) {
								mToastTimerTask.cancel();
							}
							mToastTimerTask = null;
							mToastTimer = null;
							timerStop = 0;
							return;
						}
						timerStop = 0;
						if(mToast == null) {
							mToast = Toast.makeText(mContext, mStrToast, Toast.LENGTH_LONG);
							// The toast sits just above the seek bar with a partly transparent
							// background.
							mToast.setGravity(Gravity.BOTTOM, 0, mSeekBar.getHeight());
							View v = mToast.getView();
							v.getBackground().setAlpha(160);
						} else {
							mToast.setText(mStrToast);
						}
						mToast.show();
					}
				});
			}
		};
		mToastTimer.schedule(mToastTimerTask, delay, period);
	}

	/**
	 * Switches between speaking (tag Stop) and paused (tag Play); from Play, a bar value that
	 * differs from the one at pause restarts with speakAt at mRestartOffset, while an unchanged
	 * bar resumes a pause or speaks the whole text.
	 */
	private void plyBtnClicked() {
		if(mPlayBtn.getTag().equals("Play")) {
			mPlayBtn.setTag("Stop");
			mPlayBtn.setBackgroundResource(R.drawable.ic_media_pause);
			int val = mSeekBar.getProgress();
			// prevBarPos starts at -1, so the first press always takes the restart path.
			if(val != prevBarPos) {
				nowPosition = val;
				if(mDTSS != null) {
					try {
						// With no chosen offset, the first character of the line at the top of the
						// scroll view is used.
						if((mRestartOffset == 0) && (mDocView.getLayout() != null)) {
							int scy = mScrollView.getScrollY();
							int line = mDocView.getLayout().getLineForVertical(scy + 1);
							mRestartOffset = mDocView.getLayout().getOffsetForHorizontal(line, 0);
						}
	           			// A running session is stopped first and its finish callback marked to be
	           			// ignored.
	           			if(mDTSS.busy() == true) {
	           				isCallback_Skipped = true;
	           				mDTSS.stop();
	           			} else {
	           				isCallback_Skipped = false;
	           			}
						if(mToggle.isChecked()) {
							mDTSS.setFastFoward(1);
						} else {
							mDTSS.setFastFoward(0);
						}
						mDTSS.speakAt(mDoc, mRestartOffset);
					} catch(RemoteException e) {
					}
				}
			} else {
				if(mDTSS != null) {
					try {
						if(mToggle.isChecked()) {
							mDTSS.setFastFoward(1);
						} else {
							mDTSS.setFastFoward(0);
						}
						if(mPause == 1) {
							mDTSS.resume();
						} else {
							mDTSS.speak(mDoc);
						}
					} catch(RemoteException e) {
					}
				}
			}
			mPause = 0;
			// While speaking, the seek bar and tap selection are locked.
			mEnableSeekBar = false;
			mSeekBar.setEnabled(false);
			mPlayBtn.setEnabled(true);
		} else if(mPlayBtn.getTag().equals("Stop")) {
			mPlayBtn.setTag("Play");
			mPlayBtn.setBackgroundResource(R.drawable.ic_media_play);
			// The bar value at pause is kept so a later move can be detected.
			prevBarPos = mSeekBar.getProgress();
			try {
				mDTSS.pause();
			} catch (RemoteException e) {
			}
			mPause = 1;
			mEnableSeekBar = true;
			mSeekBar.setEnabled(true);
			mPlayBtn.setEnabled(true);
			toastReset();
		}
	}

	/**
	 * Leaves speech fully stopped: a speaking session is paused first, then a paused one is
	 * stopped and its last spoken offset becomes the restart point.
	 */
	private void stopIfPaused() {
		if(mPlayBtn.getTag().equals("Stop")) {
			plyBtnClicked();
		}
		if(mPause != 0) {
			try {
				mDTSS.stop();
			} catch (RemoteException e) {
			}
			mPause = 0;
			// With prevBarPos 0, a bar still at 0 speaks the whole text from the start, and any
			// other value restarts at mRestartOffset.
			prevBarPos = 0;
			mRestartOffset = mOffset;
		}
	}

	/**
	 * Returns 0 for neither, 1 for UTF8 and 2 for SJIS; when both scanners accept, the larger byte
	 * count wins and a tie goes to SJIS, e.g. 6 bytes as SJIS against 4 as UTF8 gives 2.
	 */
	private int encodingDetect(byte[] bytes) {
		boolean bUTF8 = isUTF8(bytes);
		boolean bShitJis = isShiftJis(bytes);
		int nDetectEncoding = 0;	// UNKNOWN
		if((bUTF8) && (!bShitJis)) {
			nDetectEncoding = 1;	// UTF8
		} else if((!bUTF8) && (bShitJis)) {
			nDetectEncoding = 2;	// SJIS
		} else if((bUTF8) && (bShitJis)) {
			nDetectEncoding = 1;	// UTF8
			if(sjis >= utf8) {
				nDetectEncoding = 2;	// SJIS
			}
		} else {
			nDetectEncoding = 0;	// UNKNOWN
		}
		return nDetectEncoding;
	}

	/**
	 * Bytes up to 0x7f and 0xa1-0xdf pass singly; any other high byte must lead in 0x81-0x9f or
	 * 0xe0-0xfc with a trail in 0x40-0x7e or 0x80-0xfc, or the result is false. Each pair adds 2
	 * to sjis, and a lone high last byte is ignored.
	 */
	private boolean isShiftJis(byte[] bytes) {
		int len = bytes.length;
		sjis = 0;
		for(int i = 0; i < len; i++) {
			int b1 = bytes[i] & 0xff;
			if(b1 > 0x7f) {
				if((b1 >= 0xa1) && (b1 <= 0xdf)) {
					continue;
				} else {
					if(i >= len-1) {
						continue;
					}
					int b2 = bytes[i+1] & 0xff;
					if(!((b1 >= 0x81 && b1 <= 0x9f) || (b1 >= 0xe0 && b1 <= 0xfc))) {
						return false;
					}
					if(!((b2 >= 0x40 && b2 <= 0x7e) || (b2 >= 0x80 && b2 <= 0xfc))) {
						return false;
					}
					i++;
					sjis += 2;
				}
			}
		}
		return true;
	}

	/**
	 * Counts 2-, 3- and 4-byte sequences into utf8, with EF BB BF among the 3-byte ones; a high
	 * byte matching no pattern is skipped, except that false is returned when fewer than four
	 * bytes remain from it.
	 */
	private boolean isUTF8(byte[] bytes) {
		int len = bytes.length;
		int b1,b2,b3,b4;
		utf8 = 0;
		for(int i = 0; i < len; i++) {
			b1 = bytes[i] & 0xff;
			if(b1 > 0x7f) {
				if(i >= len-1) {
					continue;
				}
				b2 = bytes[i+1] & 0xff;
				if((b1 >= 0xc0 && b1 <= 0xdf)
					&& (b2 >= 0x80 && b2 <= 0xbf)) {
					i++;
					utf8 += 2;
					continue;
				}
				if(i >= len-2) {
					continue;
				}
				b3 = bytes[i+2] & 0xff;
				if(b1 == 0xef && b2 == 0xbb && b3 == 0xbf) {
					i+=2;
					utf8 += 3;
					continue;
				}
				if((b1 >= 0xe0 && b1 <= 0xef)
					&& (b2 >= 0x80 && b2 <= 0xbf)
					&& (b3 >= 0x80 && b3 <= 0xbf)) {
					i+=2;
					utf8 += 3;
					continue;
				}
				if(i >= len-3) {
					return false;
				}
				b4 = bytes[i+3] & 0xff;
				if((b1 >= 0xf0 && b1 <= 0xf7)
					&& (b2 >= 0x80 && b2 <= 0xbf)
					&& (b3 >= 0x80 && b3 <= 0xbf)
					&& (b4 >= 0x80 && b4 <= 0xbf)) {
					i+=3;
					utf8 += 4;
					continue;
				}
			}
		}
		return true;
	}

	/**
	 * Reads the whole file into one array; enc 0 detects the charset and any other value decodes
	 * with mEncoding, an unknown result using the platform default charset. A missing file yields
	 * a message text that is then shown and spoken, other read errors an empty string.
	 */
	private String readFile(String fname, int enc) {
		File file = new File(fname);
		String str = "";
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] readBytes = new byte[fis.available()];
			fis.read(readBytes);
			fis.close();

			int r = enc;
			if(r == 0) {
				r = encodingDetect(readBytes);
			} else {
				r = mEncoding;
			}
			switch(r) {
			case 0:		// Unknown
				str = new String(readBytes);
				break;
			case 1:		// UTF8
				str = new String(readBytes, "UTF8");
				break;
			case 2:		// SJIS
				str = new String(readBytes, "SJIS");
				break;
			}
		} catch(FileNotFoundException e) {
			str = "File not found : " + fname;
		} catch(IOException e) {
			;
		}
		return str;
	}

	/**
	 * Removes Aozora Bunko markup in three passes: text in 《 》 with its brackets, then notes in ［＃
	 * ］, then every ｜; an opening mark without a closing one keeps the rest as is, e.g. 漢字《かんじ》
	 * becomes 漢字.
	 */
	private String aozoraExecute(String doc) {
		// ルビ削除
		int start = 0;
		int offset1;
		int offset2;
		StringBuilder aaa = new StringBuilder("");
		StringBuilder bbb = new StringBuilder("");
		int len = doc.length();
		String syomeStr1 = "\u300a";
		String syomeStr2 = "\u300b";
		while(start < len) {
			offset1 = doc.indexOf(syomeStr1, start);
			if(offset1 < 0) {
				aaa.append(doc.substring(start));
				break;
			}
			aaa.append(doc.substring(start, offset1));
			offset2 = doc.indexOf(syomeStr2, offset1+1);
			if(offset2 < 0) {
				aaa.append(doc.substring(offset1));
				break;
			}
			start = offset2 + 1;
		}
		// 訓点読み仮名他削除
		syomeStr1 = "\uff3b\uff03";
		syomeStr2 = "\uff3d";
		start = 0;
		len = aaa.length();
		while(start < len) {
			offset1 = aaa.indexOf(syomeStr1, start);
			if(offset1 < 0) {
				bbb.append(aaa.substring(start));
				break;
			}
			bbb.append(aaa.substring(start, offset1));
			offset2 = aaa.indexOf(syomeStr2, offset1+1);
			if(offset2 < 0) {
				bbb.append(aaa.substring(offset1));
				break;
			}
			start = offset2 + 1;
		}
		syomeStr1 = "\uff5c";
		String strB = bbb.toString();
		strB = strB.replace(syomeStr1, "");
		return strB;
	}

	/**
	 * Reads the current voice settings back from the service into this activity's preferences; a
	 * remote failure skips the remaining values but still commits those already read.
	 */
	private void saveTtsParameter() {
		if(mDTSS != null) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref != null) {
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
				} catch(RemoteException e) {
				}
				edt.commit();
			}
		}
	}

	/**
	 * Applies saved voice settings, with fixed defaults when none are stored, then polls busy() at
	 * most 1000 times, stopping early once it reports false.
	 */
	private void setTtsParameter() {
		if(mDTSS != null) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref != null) {
				int count;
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
					count = 1000;	// Time Count
					while((mDTSS.busy() == true) && (count > 0)) {
						count--;
					}
				} catch(RemoteException e) {
				}
			}
		}
	}
 }
