/*
 * Runs a landscape on-screen keyboard that sings: each key press becomes a song string,
 * DTalkerTtsCntl renders it to a temporary WAV file, and a SoundPool plays that file. onCreate
 * loads saved settings, opens the speech engine and wires the controls. onWindowFocusChanged lays
 * out 14 white and 14 black key images sized from the window width, and onResume builds the
 * SoundPool and the per-key arrays. KenbanView turns touches into key presses that start a
 * PlayOrgan thread, and that thread loads, or replays, a sample for the key. The mSPTag, mSPId and
 * mSPFile arrays are indexed by key number 0-27 and are shared between the UI thread and those
 * threads; the settings activity's result updates the mode, lyrics and voice, and onDestroy saves
 * them to preferences.
 */
package jp.co.dorvavio.dtalker_android.organ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.IOException;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

public class DTalkerOrgan extends AppCompatActivity {

	private static final int DTORGAN_SETTINGS_REQUEST_CODE = 999;

	/**
	 * Preference keys read by getParameter and written by setParameter through getPreferences, so
	 * the values are stored for this activity only.
	 */
	protected static final String PREF_DTORGAN_MODE = "DTOrgan_Mode";		// 鍵盤モード mode
	protected static final String PREF_DTORGAN_KASI = "DTOrgan_Kasi";		// 歌詞 kasi
	protected static final String PREF_DTORGAN_VOICE = "DTOrgan_Voice";	// 話者 voice
	protected static final String PREF_DTORGAN_TONE = "DTOrgan_Tone";		// 声の高さ tone
	protected static final String PREF_DTORGAN_EFFECT = "DTOrgan_Effect";	// 音のエフェクト effect, false:一音ずつ true:同時発音
	protected static final String PREF_DTORGAN_ONCYO = "DTOrgan_Oncyo";	// effect seek bar
	protected static final String PREF_DTORGAN_FIXED = "DTOrgan_Fixed";	// keyboard fixed


	private Context mContext;
	private LinearLayout mLinearS; private LinearLayout mLinearA; private LinearLayout mLinearB; private LinearLayout mLinearW;
	/**
	 * Indices 0-13 are the white keys from left to right and 14-27 the black key slots, each slot
	 * centred over the boundary after the white key with the same offset; slots 17, 20, 24 and 27
	 * fall where no black key exists and are kept hidden.
	 */
	private ImageViewEx[]  mKenban;
	private KenbanView mKenban_All;

	private final int MP = LinearLayout.LayoutParams.MATCH_PARENT;

	/**
	 * Per-key SoundPool sample id from load; -1 or 0 means nothing is loaded, so the next press
	 * renders a new file.
	 */
	private SoundPool mSP;
	/**
	 * Per-key stream id from the last play call, or -1; allStop and repeated presses use it to
	 * stop a sound that is still playing.
	 */
	private int[] mSPTag;
	/**
	 * Per-key path of the temporary WAV file; the load-complete listener deletes it once the
	 * sample is in the pool.
	 */
	private int[] mSPId;
	private String[] mSPFile;

	private DTalkerTtsCntl mTTS = null;
	/**
	 * Index of the next space-separated lyric word sung in mode 2; the Clear button and a returned
	 * settings result reset it to 0.
	 */
	private int mOffset;

	private TextView mTextView;
	private SeekBar mSeekBarEffect;
	private SeekBar mSeekBarVolume;
	private CheckBox mCheckBoxFix;

	private boolean m_Fixed;
	private Button mSetteiBtn;
	private Button mClearBtn;

	private File mWorkdir;
	private MyScrollView mScrlView;
	private boolean mTalkBack;
	/**
	 * Touch exploration counts only when accessibility is also enabled (see the check in
	 * onCreate).
	 */
	private boolean mEBT;
	/**
	 * Set on API 23 and later; when it is set, PlayOrgan unloads and re-renders a key's sample on
	 * every press instead of replaying the cached one.
	 */
	private boolean mMarshmallow = false;

	private int m_Mode;		// 鍵盤モード 0:ドレミ 1:ハミング 2:歌詞
	private String m_Kasi; 	// 歌詞
	private int m_Voice;	// 話者
	private int m_Tone;		// 声の高さ
	private boolean m_Effect;	// 音のエフェクト false:一音ずつ true:同時発音
	/**
	 * Only the starting progress of the effect seek bar; pushKenban reads the bar itself, and
	 * setParameter saves the bar's progress, not this field.
	 */
	private int m_Oncyo;	// effect seek bar

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The key layout is computed from the window width, so the activity is locked to landscape
		// before any layout happens.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.dtalker_organ_main);

		mContext = this;

		// tool bar
		Toolbar toolbar = findViewById(R.id.dtalker_organ_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.dtalkericon72);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// talk back ?
		mTalkBack = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 0) ? false : true;
		// exploration by touch (EBT)
		mEBT = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) == 0) ? false : true;
		// A touch-exploration flag left over from an earlier session is ignored unless the
		// accessibility master switch is on.
		if (!mTalkBack) {
			mEBT = false;
		}

		mMarshmallow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // marshmallow
            mMarshmallow = true;
        }

		// This must run before openDTalker, setProgress and setChecked below, because they consume
		// m_Voice, m_Oncyo and m_Fixed.
		getParameter();
		mOffset = 0;

		// Voice and tone are applied in ttsSettei only after the controller reports that the open
		// is done, not immediately after openDTalker returns.
		mTTS = new DTalkerTtsCntl(this);
		mTTS.setOnDtalkerTtsCntlOpenDoneListener(new DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener() {
			@Override
			public void onDtalkerOpenDone(int result) {
				DTalkerOrgan.this.ttsSettei();
			}
		});
		// Every callback is empty because playback goes through the SoundPool, not through the
		// engine's own player.
		mTTS.setOnDtalkerTtsCntlListener(new DTalkerTtsCntl.DTalkerTtsCntlListener() {
			@Override
			public void didFinishPlaying(int id) {
			}

			@Override
			public void didGotString(String s) {
			}

			@Override
			public void nowPosition(int n) {
			}

			@Override
			public void didGotBookMark(String s) {
			}

			@Override
			public void didGotRange(int n, int m) {
			}
		});
		mTTS.openDTalker(m_Voice);
		// makeSongFile creates its temporary WAV files in this directory.
		String workdir = DTalkerOrgan.this.getFilesDir().getPath() + "/DTalkerDict";
		mWorkdir = new File(workdir);
		if (!mWorkdir.exists()) {
			mWorkdir.mkdirs();
		}

        // scroll area
		mLinearS = findViewById(R.id.DTalker_Organ_Main_LinearLayout_Scroll);	// MyScrollView
		// The strip shows the lyrics in mode 2 and also acts as a drag area that scrolls the key
		// rows even when the keyboard is fixed.
		mScrlView = new MyScrollView(this);
		LinearLayout.LayoutParams lp0 =  new LinearLayout.LayoutParams(MP, MP);
		mLinearS.addView(mScrlView, lp0);

        // keyboard area
		mLinearA = findViewById(R.id.DTalker_Organ_Main_LinearLayout_SiroKenban1);	// KenbanView
		mLinearW = findViewById(R.id.DTalker_Organ_Main_LinearLayout_SiroKenban2);	// white keys
		mLinearB = findViewById(R.id.DTalker_Organ_Main_LinearLayout_KuroKenban); 	// black keys
		mTextView = findViewById(R.id.DTalker_Organ_Main_TextView1);	// kasi
		mSeekBarEffect = findViewById(R.id.DTalker_Organ_Main_seekBar_Effect);	// (F)effect
		mSeekBarVolume = findViewById(R.id.DTalker_Organ_Main_seekBar_Vol);		// (F)vol
		mCheckBoxFix = findViewById(R.id.DTalker_Organ_Main_checkBox1);			// (CB)
		mSetteiBtn= findViewById(R.id.DTalker_Organ_Main_button_Settings);		// Settings  (B)
		mClearBtn = findViewById(R.id.DTalker_Organ_Main_button_Clear);			// Clear  (F)

		// create kenban
		mKenban_All = new KenbanView(this);
		// The transparent overlay in mLinearA receives the touch and hover events; the key images
		// register no listeners and only show state.
		mKenban_All.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams lp1 =  new LinearLayout.LayoutParams(MP, MP);
		mLinearA.addView(mKenban_All, lp1);

		// Both loops create identical views; their role as white keys (0-13) or black keys (14-27)
		// comes from onWindowFocusChanged.
		mKenban = new ImageViewEx[28]; // 14 white + 14 black
		int ii;
		for (ii = 0; ii < 14; ii++)
			mKenban[ii] = new ImageViewEx(this);
		for (; ii < 28; ii++)
			mKenban[ii] = new ImageViewEx(this);

		// effect
		mSeekBarEffect.setMax(200);
		// The listener is attached after setProgress, so the initial value does not trigger the
		// rebuild below; that rebuild calls mSP.release(), and mSP is created only later, in
		// onResume. The maximum of 200 gives pushKenban a tempo of 50 to 250.
		mSeekBarEffect.setProgress(m_Oncyo);

		// Any change marks every key as unloaded and replaces the pool (now with 48 streams), so
		// each key re-renders at its next press with the new tempo instead of replaying an old
		// sample.
		mSeekBarEffect.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// effect change
				for (int ii = 0; ii < 28; ii++)
				{
					mSPTag[ii] = -1;
					mSPId[ii] = -1;
				}
				mSP.release();
				mSP = buildSoundPool(48);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// volume
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The bar uses the music stream's own range and sets the system volume directly; flag 0
		// shows no volume UI.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSeekBarVolume.setMax(max);
		mSeekBarVolume.setProgress(cur);

		mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// volume change
				AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				manager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// check
		mCheckBoxFix.setChecked(m_Fixed);
		// When the box is checked, drags on the keyboard do not scroll; MyScrollView still scrolls
		// the rows.
		mKenban_All.setMove(!m_Fixed);
		mCheckBoxFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					mKenban_All.setMove(false);
				else
					mKenban_All.setMove(true);
			}
		});

		// settings btn
		mSetteiBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// The current values go out as extras, and the launcher's callback reads the
				// edited values back under the same keys.
				Intent intent1 = new Intent(getApplicationContext(), DTalkerOrgan_Settings.class);
				intent1.setAction(Intent.ACTION_VIEW);
				// 鍵盤モード
				intent1.putExtra("DTalkerOrgan_Settings_Kenban", DTalkerOrgan.this.m_Mode);
				// 歌詞
				intent1.putExtra("DTalkerOrgan_Settings_Kasi", DTalkerOrgan.this.m_Kasi);
				// 話者
				intent1.putExtra("DTalkerOrgan_Settings_Voice", DTalkerOrgan.this.m_Voice);
				// 声の高さ
				intent1.putExtra("DTalkerOrgan_Settings_Tone", DTalkerOrgan.this.m_Tone);
				// 音のエフェクト false:一音ずつ true:同時発音
				intent1.putExtra("DTalkerOrgan_Settings_Effect", DTalkerOrgan.this.m_Effect);
				mDTORGAN_SETTINGS_REQUEST_CODE.launch(intent1);
			}
		});

		// Resets the lyric position, so the next press in mode 2 sings the first word again.
		mClearBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// offset --> 0;
				mOffset = 0;
			}
		});

		// title
		titleDisp(m_Mode);

	} // onCreate()

	/**
	 * Fallback for releases before R, which lack getCurrentWindowMetrics.
	 */
	private int getScreenWidthOldApi() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point windowSize = new Point();

		display.getSize(windowSize);
		return windowSize.x;
	}

	/**
	 * Layout runs here because the black keys take half of mLinearW's measured height, which is
	 * known only after layout; it repeats on every focus gain and first clears both rows.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			int  width;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Rect rect = this.getWindowManager().getCurrentWindowMetrics().getBounds();
				width = rect.width();
			}
			else {
				width = getScreenWidthOldApi();
			}
			// white
			mLinearW.removeAllViews();
			int ii;
			for (ii = 0; ii < 14; ii++) {
				mLinearW.removeView(mKenban[ii]);
				mKenban[ii].setImageResource(R.drawable.dtalker_organ_piano_white);
				mKenban[ii].setScaleType(ImageView.ScaleType.FIT_XY);
				mKenban[ii].setTag(ii);
				// Each white key is an eighth of the window width, so 8 of the 14 keys are visible
				// and the row scrolls to show the rest.
				LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(width/8, MP);
				mLinearW.addView(mKenban[ii], lp);
			}
			// Key 4 plays O4 C; it is drawn partly transparent, which sets it apart from the other
			// white keys.
			mKenban[4].setAlpha(0.78431374f);

			// black
			mLinearB.removeAllViews();
			// black space
			View space0 = new View(this);
			// This spacer, half a white key wide, shifts every black key so that it straddles the
			// boundary between two white keys; for example, slot 14 sits between white keys 0 and
			// 1.
			LinearLayout.LayoutParams sp0 =  new LinearLayout.LayoutParams(width/16, MP);
			mLinearB.addView(space0, sp0);

			for (ii = 14; ii < 28; ii++)
			{
				mLinearB.removeView(mKenban[ii]);
				mKenban[ii].setImageResource(R.drawable.dtalker_organ_piano_black);
				mKenban[ii].setScaleType(ImageView.ScaleType.FIT_XY);
				mKenban[ii].setTag(ii);
				LinearLayout.LayoutParams lb =  new LinearLayout.LayoutParams(width/8,  mLinearW.getHeight()/2);
				mLinearB.addView(mKenban[ii], lb);
			}

			// no black key between B-C and E-F
			mKenban[17].setVisibility(View.INVISIBLE);
			mKenban[20].setVisibility(View.INVISIBLE);
			mKenban[24].setVisibility(View.INVISIBLE);
			mKenban[27].setVisibility(View.INVISIBLE);

			// initial scroll position
			int scrl;
			// Example: with width 1600, scroll = 100 + 600 = 700, so the left screen edge falls
			// halfway across white key 3 and key 4 begins 100 pixels in.
			scrl = width/16; // black space
			scrl = scrl + (width/8)*3;
			mLinearW.scrollTo(scrl, 0);
			mLinearB.scrollTo(scrl, 0);
		}
	} // onWindowFocusChanged()

	//-------------------------------------------------------------------------
	// Called when the activity is becoming visible to the user.
	@Override
	public void onStart()
	{
		super.onStart();
	}

	// Called when the activity will start interacting with the user.
	@Override
	public void onResume()
	{
		super.onResume();

		// onStop releases the pool, so it is rebuilt here, and the arrays are reset so that no id
		// refers to the released pool.
		mSP = buildSoundPool(28);
		mSPTag = new int[28];
		mSPId =  new int[28];
		mSPFile = new String[28];
		for (int ii = 0; ii < 28; ii++)
		{
			mSPTag[ii] = -1;
			mSPId[ii] = -1;
			mSPFile[ii] = "";
		}
	}

	// Called when the system is about to start resuming a previous activity.
	@Override
	public void onPause()
	{
		super.onPause();
	}

	// Called when the activity is no longer visible to the user.
	@Override
	public void onStop()
	{
		mSP.release();
		super.onStop();
	}

	// Called before the activity is destroyed.
	@Override
	public void onDestroy()
	{
		// This runs first because it reads the seek bar and checkbox state from the live views.
		setParameter();

		mSP.release();

		if (mTTS != null) {
			mTTS.stop();
			mTTS.release();
		}
		mTTS = null;

		super.onDestroy();
	}

	//-----------------------------------------------
	// MENU (options Menu)
	//-----------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The home/up button behaves like back, and every item reports that it was handled.
		if (id == android.R.id.home)
		{
			onBackPressed();
		}

		return true;
	}

	//-----------------------------------------------
	// title display
	//-----------------------------------------------
	private void titleDisp(int mode)
	{
		// Sets the title suffix and the Clear button for modes 0-2; any other value leaves the
		// title and text unchanged.
		String ss;
		ss = getString(R.string.app_name_organ);
		//-----------------------------------------------
		switch (mode) {
		case 0:	// ドレミ mode
			setTitle(ss + " ドレミ鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(false);
			mClearBtn.setVisibility(View.INVISIBLE);
			mScrlView.setText("");
			break;
		case 1:	// Humming mode
			setTitle(ss + " ハミング鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(false);
			mClearBtn.setVisibility(View.INVISIBLE);
			mScrlView.setText("");
			break;
		case 2:	// 歌詞 mode
			setTitle(ss + " 歌詞鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(true);
			// In mode 2 the lyric strip shows the words joined without their separating spaces.
			ss = m_Kasi.replaceAll(" ", "");
			mClearBtn.setVisibility(View.VISIBLE);
			mScrlView.setText(ss);
			break;
		}

	} // titleDisp()

	/**
	 * The max argument caps how many sounds the pool plays at once, so simultaneous mode can
	 * overlap up to that many keys.
	 */
	private SoundPool buildSoundPool(int max)
	{
		// audio 設定
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes audioAttributes;
		audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		// create a SoundPool object
		SoundPool soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(max)
				.build();

		return soundPool;
	}


	private void ttsSettei()
	{
		if (mTTS == null)
			return;
		mTTS.setVoice(m_Voice);
		// The engine receives the stored tone plus one; the default of 2 becomes 3.
		mTTS.setTone(m_Tone + 1);

	} // ttsSettei()

	private void getParameter() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			// Defaults when nothing is stored: mode 0, empty lyrics, voice 0, tone 2, single-note
			// playback, effect 100, keyboard fixed.
			m_Mode   = pref.getInt(PREF_DTORGAN_MODE, 0);					// mode
			m_Kasi = pref.getString(PREF_DTORGAN_KASI, "");				// kasi
			m_Voice  = pref.getInt(PREF_DTORGAN_VOICE, 0);					// voice
			m_Tone   = pref.getInt(PREF_DTORGAN_TONE,  2);
			m_Effect = pref.getBoolean(PREF_DTORGAN_EFFECT, false);
			// effect
			m_Oncyo   = pref.getInt(PREF_DTORGAN_ONCYO, 100);
			// fix
			m_Fixed = pref.getBoolean(PREF_DTORGAN_FIXED, true);

		}
	} // getParameter()

	private void setParameter() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_DTORGAN_MODE,   m_Mode);
			editor.putString(PREF_DTORGAN_KASI, m_Kasi);
			editor.putInt(PREF_DTORGAN_VOICE,  m_Voice);
			editor.putInt(PREF_DTORGAN_TONE,   m_Tone);
			editor.putBoolean(PREF_DTORGAN_EFFECT, m_Effect);
			// effect
			editor.putInt(PREF_DTORGAN_ONCYO, mSeekBarEffect.getProgress());
			// fix
			editor.putBoolean(PREF_DTORGAN_FIXED, mCheckBoxFix.isChecked());
			// commit writes synchronously, so the values are on disk before onDestroy continues.
			editor.commit();
		}
	} // setParameter()



	/**
	 * Key image that carries press state: mOnOff is 1 while held, and the overridden id stores the
	 * pointer id of the finger holding it.
	 */
	private  class ImageViewEx extends AppCompatImageView
	{
		private int  mOnOff = 0;
		/**
		 * Overriding setId/getId makes getId return this pointer id, -1 when the key is free,
		 * instead of a view id, for every caller.
		 */
		private int  mId = -1;

		public ImageViewEx(Context context) {
			super(context);

			boolean te = mEBT;
		}

        public void setOnOff(int onOff) {
            mOnOff = onOff;
        }
        public int getOnOff() {
            return( mOnOff );
        }
        @Override
        public void setId(int id) {
            mId = id;
        }
        @Override
        public int getId() {
            return( mId );
        }

	}

	//-------------------------------------------------------------------------
	// MyScrollView
	//-------------------------------------------------------------------------
	private class MyScrollView extends View
	{
		/**
		 * Last x position of the drag and the scroll offset it applies to mLinearW and mLinearB.
		 */
		private float mX = -1;
		private int mXX = 0;
		private String mText = "";
		/**
		 * Alpha 128 draws the lyrics about half transparent.
		 */
		private int mAlpha = 128;
		private int mTextColor = Color.BLUE;
		private int mWidth;

		//-----------------------------------------------------
		public MyScrollView(Context con) {
			super(con);
		}

		//-----------------------------------------------------
		public void setText(String text) {
			mText = text;
		}

		//-----------------------------------------------------
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int window_width;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowMetrics metrics = DTalkerOrgan.this.getWindowManager().getCurrentWindowMetrics();
				window_width = metrics.getBounds().width();
			}else {
				window_width = getScreenWidthOldApi();
			}
			mWidth = window_width;
			float  x = event.getX();
			// The mask removes pointer-index bits, so a second finger's event falls through the
			// switch and does nothing.
			int action = event.getAction() & MotionEvent.ACTION_MASK;	// now action
			switch (action)
			{
			case MotionEvent.ACTION_DOWN: // start scroll
				mX = x;
				mXX = mLinearW.getScrollX();
				break;

			case MotionEvent.ACTION_MOVE:
				float  dx = x - mX;
				float  abs_dx  = Math.abs(dx);
				// Moves under 2 pixels are ignored without updating mX, so slow drags build up
				// until they pass the threshold.
				if (abs_dx < 2) {
					break;
				}
				if (dx > 0) {
					// The rows move half as far as the finger, and the offset is clamped at 0 on
					// the left.
					mXX = (int) (mXX - abs_dx/2);
					if (mXX < 0)
						mXX = 0;
					mX = x;
					mLinearW.scrollTo(mXX, 0);
					mLinearB.scrollTo(mXX, 0);
				}
				else {
					mXX = (int) (mXX + abs_dx/2);
					mX = x;
					// The right limit is the total width of the 14 white keys minus the window
					// width; with width 1600 it is 200*14 - 1600 = 1200.
					if (mXX > mWidth/8 * (8*2-2)- mWidth)
						mXX = mWidth/8 * (8*2-2)- mWidth;
					mLinearW.scrollTo(mXX, 0);
					mLinearB.scrollTo(mXX, 0);
				}

				break;

			case MotionEvent.ACTION_UP:
				break;
			}

			// Every event is consumed, so this view keeps receiving the whole gesture.
			return true;
		}

		//-----------------------------------------------------
		private int mDisplayWidth;
		private int mDisplayHeight;

		//-----------------------------------------------------
		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh)
		{
			mDisplayWidth  = w;
			mDisplayHeight = h;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// The text is sized from the view height and fitted to the view width.
			int ww = mDisplayHeight;
			int zz, xx;
			zz = mDisplayWidth -  0;
			if  (mText.length() == 0)
				return;

			Paint pp = new Paint();
			pp.setAntiAlias(true);
			// Text size is 90% of the height, capped at 40; a height of 30 gives 27.
			xx = (int) (ww*0.9);
			pp.setTextSize((xx > 40)? 40: xx);
			float hankaku_width = pp.measureText(mText);
			float x_scale;
			// Too-long text is squeezed horizontally; text measuring 800 in a 600-wide view gets
			// scale 0.75.
			if (hankaku_width > zz)	// 文字列の幅が長すぎる場合
				x_scale = zz/hankaku_width;
			else
				x_scale = 1.f;
			pp.setTextScaleX(x_scale);
			Paint.FontMetrics fmetrix = pp.getFontMetrics();
			// Puts the baseline so the glyphs' ascent-to-descent span is centred vertically.
			float fy = ww/2 - (fmetrix.ascent + fmetrix.descent)/2;
			// draw text
			pp.setColor(mTextColor);	// 文字色を指定
			pp.setAlpha(mAlpha);
			// Half of the unused width becomes the left margin, which centres the text; it is 0
			// when the text was squeezed to fit.
			float   fh = zz - hankaku_width*x_scale;
			fh = fh / 2;
			canvas.drawText(mText, 0+fh, fy, pp);
		}
	}

	//-------------------------------------------------------------------------
	// KenbanView
	//-------------------------------------------------------------------------
	private class  KenbanView extends View
	{
		float  mX = -1;
		int mXX = 0;
		/**
		 * When false, drags still update mX and mXX but do not scroll the rows.
		 */
		boolean mMove = false;
		int mWidth;
		int mWidth1;

		public KenbanView(Context context)
		{
			super(context);
		}

		public void setMove(boolean move) {
			mMove = move;
		}

		/**
		 * Hover events, as sent during touch exploration, go through the same path;
		 * handleMoveEvent treats hover enter, move and exit like down, move and up.
		 */
		@Override
		public boolean onHoverEvent (MotionEvent event)
		{
			return (onTouchEvent(event));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int window_width;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowMetrics metrics = DTalkerOrgan.this.getWindowManager().getCurrentWindowMetrics();
				window_width = metrics.getBounds().width();
			}
			else {
				window_width = getScreenWidthOldApi();
			}
			mWidth = window_width;
			mWidth1 = window_width / 8;
			// Width is read on every event, so the scroll limit follows the current window.
			int pointerCount = event.getPointerCount();
			if (pointerCount < 1)
				return( false );

			//
			// multiple touch handling
			//
			int action = event.getAction();
			// Each pointer is handled on every event; the raw action, pointer-index bits included,
			// is passed on and masked in handleMoveEvent.
			for (int ii = 0; ii < pointerCount; ii++) {
				int pointerId = event.getPointerId(ii);
				int act = action;
				// Only the lifted pointer is released, and the other pointers carry on as a move.
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && ii != event.getActionIndex())
					act = MotionEvent.ACTION_MOVE;
				handleMoveEvent(act, event.getX(ii), event.getY(ii), pointerId, pointerCount);
			} // for (int )

			return( true );
		}


		/**
		 * Finds the key under one pointer and presses, releases or scrolls depending on the
		 * action; sliding onto another key while moving does not press it.
		 */
		private  void  handleMoveEvent(int action, float  xx, float  yy, int pointerId, int pointerCount)
		{
			Rect rect = new Rect();
			int drawnow = -1;

			// Black keys are tested first because they cover the upper half of the white keys.
			for (int ii = 14; ii < 28; ii++)
			{
				mKenban[ii].getGlobalVisibleRect(rect);
				// A key whose visible rectangle starts at the screen origin is skipped.
				if (rect.top == 0 && rect.left == 0)
					continue;
				// Adding rect.top makes the vertical test check that the pointer's view-relative y
				// lies within the key's height; for a black key half the row high, only the upper
				// half of the row hits it.
				if (rect.contains((int) xx,(int) yy + rect.top))
				{
					// hidden keys
					if (ii == 17)
						continue;
					if (ii == 20)
						continue;
					if (ii == 24)
						continue;
					if (ii == 27)
						continue;

					drawnow = ii;
					break;
				}
			} // for (int ii = 14; <)
			// The white keys are tested only when no black key was hit.
			if (drawnow < 0) {
				// white keys
				for (int ii = 0; ii < 14; ii++)
				{
					mKenban[ii].getGlobalVisibleRect(rect, null);
					if (rect.top == 0 && rect.left == 0)
						continue;
					if (rect.contains((int) xx,(int) yy + rect.top))
					{
						drawnow = ii;
						break;
					}
				} // for (int ii = 0; <)
			}
			// A pointer off every key acts as a release, so a finger that leaves the keys frees
			// the key it held; this also guarantees drawnow is valid in the press branch.
			if (drawnow < 0) {
				action = MotionEvent.ACTION_UP; // no key hit: treat as release
			}

			int action_mask = action & MotionEvent.ACTION_MASK;
			switch (action_mask) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_HOVER_ENTER:
				do // pushKenban
				{
                    // An already held key is not replayed; this matters because a new finger's
                    // POINTER_DOWN is also passed for every finger already down.
                    if (mKenban[drawnow].getOnOff() == 1)
                        break;
                    // on
                    mX = xx;
                    // The press point also becomes the start of a later drag.
                    mXX = mLinearW.getScrollX();
                    mKenban[drawnow].setId(pointerId);
                    mKenban[drawnow].setOnOff(1);
                    if (drawnow >= 0 &&  drawnow <= 13)
                        mKenban[drawnow].setImageResource(R.drawable.dtalker_organ_piano_white1);
                    else
                        mKenban[drawnow].setImageResource(R.drawable.dtalker_organ_piano_black1);
                    mKenban[drawnow].invalidate();
                    pushKenban(drawnow);
                } while (false);
				break;
			// Scrolling runs only with a single finger, so chords never scroll the rows.
			case MotionEvent.ACTION_MOVE:	// 1 finger only
			case MotionEvent.ACTION_HOVER_MOVE:
				do // scroll
				{
                    if (pointerCount != 1)
                        break;
                    float dx = xx - mX;
                    float abs_dx = Math.abs(dx);
                    // Moves under 2 pixels are ignored without updating mX, as in MyScrollView.
                    if (abs_dx < 2)
                        break;

                    if (dx > 0) // right
                    {
                        // Unlike MyScrollView, the rows follow the finger one to one.
                        mXX = (int) (mXX - abs_dx);
                        mX = xx;
                        if (mXX < 0)
                            mXX = 0;
                        if (mMove) {
                            mLinearW.scrollTo(mXX, 0);
                            mLinearB.scrollTo(mXX, 0);
                        }
                    } else {
                        mXX = (int) (mXX + abs_dx);
                        mX = xx;
                        // Same right limit as in MyScrollView: 14 key widths minus the window
                        // width.
                        if (mXX > mWidth1 * (8 * 2 - 2) - mWidth)
                            mXX = mWidth1 * (8 * 2 - 2) - mWidth;
                        if (mMove) {
                            mLinearW.scrollTo(mXX, 0);  // move
                            mLinearB.scrollTo(mXX, 0);
                        }
                    }

				}  while (false);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_HOVER_EXIT:
				do {
					int ii;
					// The released key is found by its stored pointer id, not by position, so a
					// finger that slid off its key still frees it.
					for (ii = 0; ii < 28; ii++) {
						if (mKenban[ii].getId() == pointerId)
							break;
					}
					if (ii >= 28)
						break;
					// off
                    mKenban[ii].setOnOff(0);
                    mKenban[ii].setId(-1);
                    if (ii >= 0 && ii <= 13)
                        mKenban[ii].setImageResource(R.drawable.dtalker_organ_piano_white);
                    else
                        mKenban[ii].setImageResource(R.drawable.dtalker_organ_piano_black);
                    mKenban[ii].invalidate();
                    // The argument is the key under the pointer, which can differ from the key
                    // released above.
                    upKenban(drawnow);

				} while (false);
				break;
			}

		} // handleMoveEvent()



		//-------------------------------------------------------------
		// key released
		//-------------------------------------------------------------
		private  void upKenban(int ki)
		{
			do
			{
			} while (false);

		}


		//-------------------------------------------------------------
		// key pressed: build the song string and play it
		//-------------------------------------------------------------
		private  void  pushKenban(int ki) {
			String ss;
			// Tempo is 50 plus the effect bar's progress; progress 100 gives "T150,".
			int tempo = 50;
			tempo += mSeekBarEffect.getProgress();

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("T" + tempo + ",");
			// Key number selects an O-prefixed octave digit and a note letter, with # for the
			// black slots; for example, key 18 gives "O4,C#2".
			switch (ki) {
			case 0:
				stringBuilder.append("O3,F2");
				break;
			case 1:
				stringBuilder.append("O3,G2");
				break;
			case 2:
				stringBuilder.append("O3,A2");
				break;
			case 3:
				stringBuilder.append("O3,B2");
				break;
			case 4:
				stringBuilder.append("O4,C2");
				break;
			case 5:
				stringBuilder.append("O4,D2");
				break;
			case 6:
				stringBuilder.append("O4,E2");
				break;

			case 7:
				stringBuilder.append("O4,F2");
				break;
			case 8:
				stringBuilder.append("O4,G2");
				break;
			case 9:
				stringBuilder.append("O4,A2");
				break;
			case 10:
				stringBuilder.append("O4,B2");
				break;
			case 11:
				stringBuilder.append("O5,C2");
				break;
			case 12:
				stringBuilder.append("O5,D2");
				break;
			case 13:
				stringBuilder.append("O5,E2");
				break;

			case 14:
				stringBuilder.append("O3,F#2");
				break;
			case 15:
				stringBuilder.append("O3,G#2");
				break;
			case 16:
				stringBuilder.append("O3,A#2");
				break;
			case 17:
				stringBuilder.append("O3,B#2");
				break;
			case 18:
				stringBuilder.append("O4,C#2");
				break;
			case 19:
				stringBuilder.append("O4,D#2");
				break;
			case 20:
				stringBuilder.append("O4,E#2");
				break;

			case 21:
				stringBuilder.append("O4,F#2");
				break;
			case 22:
				stringBuilder.append("O4,G#2");
				break;
			case 23:
				stringBuilder.append("O4,A#2");
				break;
			case 24:
				stringBuilder.append("O4,B#2");
				break;
			case 25:
				stringBuilder.append("O5,C#2");
				break;
			case 26:
				stringBuilder.append("O5,D#2");
				break;
			case 27:
				stringBuilder.append("O5,E#2");
				break;
			}
			// The sung text follows the note after a space; for example, mode 0 on key 18 at
			// progress 100 gives "T150,O4,C#2 ど".
			switch (m_Mode) {
			case 0:	// ドレミ mode
				ss = "";
				stringBuilder.append(" ");
				switch (ki) {
					case 0:
					case 7:
					case 14:
					case 21:
						ss = "ふぁ";
						break;
					case 1:
					case 8:
					case 15:
					case 22:
						ss = "そ";
						break;
					case 2:
					case 9:
					case 16:
					case 23:
						ss = "ら";
						break;
					case 3:
					case 10:
					case 17:
					case 24:
						ss = "し";
						break;
					case 4:
					case 11:
					case 18:
					case 25:
						ss = "ど";
						break;
					case 5:
					case 12:
					case 19:
					case 26:
						ss = "れ";
						break;
					case 6:
					case 13:
					case 20:
					case 27:
						ss = "み";
						break;
				}
				stringBuilder.append(ss);
				mTextView.setText(ss);
				mTextView.setTextColor(Color.DKGRAY);
				break;
			case 1:	// Humming mode
				stringBuilder.append(" ");
				// Kana lyrics are sent as they are; anything else, including mixed hiragana and
				// katakana, is converted by kanjiToSongPhoneme.
				if (isHiragana(m_Kasi) || isKatakana(m_Kasi))
					stringBuilder.append(m_Kasi);
				else
					stringBuilder.append(mTTS.kanjiToSongPhoneme(m_Kasi));
				mTextView.setText(m_Kasi);
				mTextView.setTextColor(Color.DKGRAY);
				break;
			case 2:	// 歌詞 mode
				ss = m_Kasi;
				// Words are split on single spaces; the offset wraps to 0 once every word has been
				// sung.
				String[] stringArray = ss.split(" ");
				int gasu = stringArray.length;
				if (mOffset >= gasu)
					mOffset = 0;
				ss = stringArray[mOffset];
				mOffset++;
				stringBuilder.append(" ");
				if (isHiragana(ss) || isKatakana(ss)) {
					stringBuilder.append(ss);
				}
				else {
					stringBuilder.append(mTTS.kanjiToSongPhoneme(ss));
				}
				// The last word turns blue and the first red; with a single word, the blue test
				// comes first, so it is blue.
				if (mOffset == gasu)
					mTextView.setTextColor(Color.BLUE);
				else
					if (mOffset == 1)
						mTextView.setTextColor(Color.RED);
					else
						mTextView.setTextColor(Color.DKGRAY);
				mTextView.setText(ss);
				// The cached sample is dropped and the tag set to -1, so PlayOrgan renders this
				// word instead of replaying the previous one on this key.
				if (mSPTag[ki] > 0)
					mSP.unload(mSPTag[ki]);
				mSPTag[ki] = -1;
				break;
			}// end switch (m_Mode)

			//
			PlayOrgan playOrgan = new PlayOrgan(ki, stringBuilder.toString());
			// Rendering and loading run off the UI thread, so the touch handler returns at once.
			playOrgan.start();

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}	//pushKenban(int )

		/**
		 * Returns true only when every character is in the Hiragana block, and so also for an
		 * empty string.
		 */
		private boolean isHiragana(String chars) {
			int length = chars.length();
			for (int i = 0; i < length; i++) {
				if (Character.UnicodeBlock.of(chars.charAt(i)) != Character.UnicodeBlock.HIRAGANA) {
					return false;
				}
			}
			return true;
		}
		/**
		 * Same test for the Katakana block; an empty string also returns true.
		 */
		private boolean isKatakana(String chars) {
			int length = chars.length();
			for (int i = 0; i < length; i++) {
				if (Character.UnicodeBlock.of(chars.charAt(i)) !=
						Character.UnicodeBlock.KATAKANA) {
					return false;
				}
			}
			return true;
		}

	}	// class KenbanView()


	//-------------------------------------------------------------
	// PlayOrgan Thread
	//-------------------------------------------------------------
	private class PlayOrgan extends Thread {
		/**
		 * mOnkai is the key index into the shared arrays; mKasi is the full song string built by
		 * pushKenban.
		 */
		int     mOnkai;
		String  mKasi;

		public PlayOrgan(int onkai, String kasi) {
			mOnkai = onkai;
			mKasi = kasi;
		}


		//-------------------------------------------------------------------------
		// makeSong Wave file
		//-------------------------------------------------------------------------
		synchronized private String      makeSongFile(String song)
		{
			File  ff;
			try {
				// If the temporary file cannot be created, null is returned and run skips the
				// load.
				ff = File.createTempFile("DTOrgan", ".wav", mWorkdir);	// 作成
			}
			catch(IOException e) {
				// 失敗
				return  null;
			}

			String  pcmFile = ff.getPath();
			// The engine writes the rendered song into the temporary file, whose path becomes the
			// SoundPool load source.
			mTTS.makePcmFile_Song(song, pcmFile, 0, 0);

			return  pcmFile;

		} //makeSongFile(int )


		//-------------------------------------------------------------------------
		// allStop()
		//-------------------------------------------------------------------------
		private void allStop()
		{
			// 全停止
			for (int ii = 0; ii < 28; ii++) {
				// Stops every stream that has been recorded, so in single-note mode a new press
				// silences all others.
				if (mSPId[ii] >= 0)
					mSP.stop(mSPId[ii]);
			}
		} // allStop()


		//-------------------------------------------------------------------------
		@Override
		public void run()
		{
			// Checks for a pool or engine that is missing when the thread runs.
			if (mSP == null)
				return;
			if (mTTS == null)
				return;

			// The listener is replaced on every run; it plays whatever sample finished loading,
			// then stores the stream id for the key whose tag matches and deletes that key's
			// temporary file.
			mSP.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int id,  int status)
				{
					// Plays the sample whose load completed, which may be an earlier key's. The
					// matching key's previous stream id is overwritten below.
					int  streamId = mSP.play(id, 100f, 100f, 1, 0, 1f);

					//------------------------
					// ファイルを削除する
					//------------------------
					int  ii = 0;
					try {
						// The loop finds the key by its sample id; if no key matches, the file is
						// not deleted.
						for ( ; ii < 28; ii++)
						{
							if (mSPTag[ii] == id)
								break;
						}
						if (ii >= 28)
							return;
						mSPId[ii] = streamId;
						File  ff = new File( mSPFile[ii] );
						ff.delete();	// delete temp pcm file
					} catch(SecurityException e) {
						Log.e("DTOrgan", "file delete error:" + e.toString());
					}
				}
			});

			do {

				// m_Effect false is one sound at a time (see the field comment), so everything is
				// stopped first.
				if  (! m_Effect)
				{
					// 一音ずつ
					allStop();
				}

				// On API 23 and later the key's sample is always unloaded and its tag set to 0, so
				// the branch below always renders a new file.
				if (mMarshmallow) {
					if (mSPTag[mOnkai] > 0) {
						mSP.unload(mSPTag[mOnkai]);
						mSPTag[mOnkai] = 0;
					}
				}
				//--------------------------------------------------------
				// 一音発声処理
				//--------------------------------------------------------
				if (mSPTag[mOnkai] <= 0)
				{
					// load
					String  ss = makeSongFile(mKasi);
					// The load is asynchronous; the sound plays from the load-complete listener,
					// not here.
					if (ss != null) {
						mSPTag[mOnkai] = mSP.load(ss, 1);
						mSPFile[mOnkai] = ss;
					}
				}
				else
				{
					// play
					if (mSPId[mOnkai] >= 0)	// 同じ音<-- 強制停止-->再生
					{
						// The same key's earlier stream is stopped before replay, so a key never
						// sounds twice at once.
						mSP.stop(mSPId[mOnkai]);
					}
					// Priority 1, no loop and normal rate; the new stream id replaces the old one
					// for allStop.
					mSPId[mOnkai] = mSP.play(mSPTag[mOnkai], 100f, 100f, 1, 0, 1f);
				}
			} while (false);
		} // run()

	} // class playOrgan


    public static int getVersionCode(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		// Returns 0 when the package lookup fails.
		int  versionCode = 0;
		try
		{
			PackageInfo info;
			// API 33 and later use the PackageInfoFlags overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				PackageManager.PackageInfoFlags pf;
				pf =  PackageManager.PackageInfoFlags.of(0);
				info = packageManager.getPackageInfo(context.getPackageName(), pf);
			}
			else {
				info = packageManager.getPackageInfo(context.getPackageName(), 0);
			}
			// The long version code is narrowed to int.
			versionCode =(int) PackageInfoCompat.getLongVersionCode(info);

		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return(versionCode);
	}

	//-------------------------------------------------------------------------
	// settings activity result
	//-------------------------------------------------------------------------
	ActivityResultLauncher<Intent> mDTORGAN_SETTINGS_REQUEST_CODE;
	{
		// Registration happens in an instance initializer because registerForActivityResult must
		// be called before the activity reaches STARTED.
		mDTORGAN_SETTINGS_REQUEST_CODE = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(androidx.activity.result.ActivityResult result)
			{
				Intent intent1 = result.getData();
				// A cancelled result leaves all settings unchanged; the effect bar and fixed box
				// are not part of this exchange.
				if (result.getResultCode() == Activity.RESULT_OK) {
					// Kenban
					DTalkerOrgan.this.m_Mode   = intent1.getExtras().getInt("DTalkerOrgan_Settings_Kenban");
					// Voice
					DTalkerOrgan.this.m_Kasi = intent1.getExtras().getString("DTalkerOrgan_Settings_Kasi");
					DTalkerOrgan.this.m_Voice  = intent1.getExtras().getInt("DTalkerOrgan_Settings_Voice");
					DTalkerOrgan.this.m_Effect = intent1.getExtras().getBoolean("DTalkerOrgan_Settings_Effect");
					DTalkerOrgan.this.m_Tone   = intent1.getExtras().getInt("DTalkerOrgan_Settings_Tone");

					// The lyric position restarts and the title is refreshed; voice and tone go to
					// the already open engine through ttsSettei.
					DTalkerOrgan.this.mOffset = 0;
					DTalkerOrgan.this.titleDisp(DTalkerOrgan.this.m_Mode);
					DTalkerOrgan.this.ttsSettei();
				}
			}
		});


	}

}
