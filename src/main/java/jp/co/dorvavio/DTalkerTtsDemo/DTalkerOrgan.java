/*
 * Turns a scrollable on-screen keyboard of 14 white and 14 black keys into a singing instrument
 * driven by a bound speech service. KenbanView hit-tests each touch against the key image views. A
 * newly pressed key makes pushKenban build a command string of tempo, octave, note and length,
 * followed by a space and the text to sing. A PlayOrgan thread then has the service render that
 * command to a wave file, loads the file into a SoundPool and plays it. Per-key state sits in
 * parallel arrays indexed 0–27, which the UI thread, player threads and the load callback all
 * share. Settings are read from activity preferences in onCreate, replaced from the settings
 * activity in onActivityResult and saved in onDestroy.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class DTalkerOrgan extends Activity {

	/**
	 * Short alias for FILL_PARENT, used for every layout parameter built in this class.
	 */
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	/**
	 * Remote service proxy. It is null until onServiceConnected runs and again after a disconnect,
	 * so ttsSettei, pushKenban and PlayOrgan.run each test it before use.
	 */
	private IDTalkerSpeechService	mTTS = null;
	/**
	 * Once bound, registers the callback listener and pushes the current voice and tone, so
	 * settings loaded before the bind completed still reach the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// サービスにわたってきたtalkerをここで取得する。
			mTTS = IDTalkerSpeechService.Stub.asInterface((IBinder)service);
			try {
				mTTS.addListenner(listener);
				ttsSettei();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mTTS = null;
		}
	};

	/**
	 * Callback stub handed to the service; every method body is empty, so playback progress
	 * reports are received but ignored.
	 */
	private IDTalkerSpeechServiceCallbackListener listener = new IDTalkerSpeechServiceCallbackListener.Stub() {
		public void didGotBookMark(String bookMark) throws RemoteException {
		}

		public void didFinishPlaying(int result) throws RemoteException {
		}

		public void didGotString(String info) throws RemoteException {
		}

		public void didGotStringOffset(int startPoint, int length) throws RemoteException {
		}

		public void duration(int dur) throws RemoteException {
		}

		public void nowPosition(int pos) throws RemoteException {
		}
	};

	private Button mClearBtn;
	private Button mSetteiBtn;
	private CheckBox mCheckBoxFix;
	private MyScrollView mScrlView;
	private TextView mTextView;
	private SeekBar mSeekBarEffect;
	private SeekBar mSeekBarVolume;
	private LinearLayout mLinearS;
	private LinearLayout mLinearA;
	private LinearLayout mLinearW;
	private LinearLayout mLinearB;
	private KenbanView mKenban_All;
	/**
	 * Key views: 0–13 are white keys left to right and 14–27 are black keys. The index is also the
	 * tag passed to pushKenban and the slot in the mSP arrays.
	 */
	private ImageViewEx [] mKenban;

	private int m_Mode;		// 鍵盤モード(0:ドレミ, 1:ハミング, 2:歌詞)
	private String m_Kasi;	// 歌詞
	private int m_Voice;	// 音声種別
	private int m_Tone;		// 音声のトーン
	private boolean m_Effect;		// エフェクト
	/**
	 * Only initialises the effect bar; setParameter and pushKenban read the bar's live progress
	 * instead of this field.
	 */
	private int m_Oncyo;	// テンポ(エフェクトシークバー)
	private boolean m_Fixed;		// 固定表示

	private File    mWorkdir;
	/**
	 * Index of the next space-separated lyric word in mode 2. It is reset by the clear button, by
	 * a settings result, and whenever it reaches the word count.
	 */
	private int     mOffset;		// 文字表示位置

	// SoundPool再生用
	private SoundPool mSP;
	/**
	 * SoundPool sample id per key, or -1 when none is loaded; mSPId holds the latest stream id per
	 * key, and mSPFile the temporary wave path waiting to be deleted.
	 */
	private int mSPTag [];
	private int mSPId [];
	private String mSPFile [];
	/**
	 * True when the touch-exploration accessibility setting is on; it is set only in onCreate.
	 */
	private boolean mEBT;

	protected static final String PREF_DTORGAN_MODE = "DTOrgan_Mode";
	protected static final String PREF_DTORGAN_KASI = "DTOrgan_Kasi";
	protected static final String PREF_DTORGAN_VOICE = "DTOrgan_Voice";
	protected static final String PREF_DTORGAN_TONE = "DTOrgan_Tone";
	protected static final String PREF_DTORGAN_EFFECT = "DTOrgan_Effect";
	protected static final String PREF_DTORGAN_ONCYO = "DTOrgan_Oncyo";
	protected static final String PREF_DTORGAN_FIXED = "DTOrgan_Fixed";

	private static final int DTORGAN_SETTINGS_REQUEST_CODE = 999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Landscape is forced; key widths are later taken as one-eighth of the display width.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    	setContentView(R.layout.dtalker_organ_main);
        int ebt = Settings.Secure.getInt(getContentResolver(),Settings.Secure.TOUCH_EXPLORATION_ENABLED,0);
        if (ebt == 0 ) {
        	mEBT = false;
        } else {
        	mEBT = true;
        }

    	// Must run before the widgets below are set up, because they read m_Oncyo, m_Fixed and
    	// m_Mode.
    	getParameter();
		mOffset = 0;

    	//サービスをバインドするintentの生成
        Intent it = new Intent(IDTalkerSpeechService.class.getName());

        // サービスにバインドする
        bindService( it, mConnection, Context.BIND_AUTO_CREATE );

        // workpath
        File sd = Environment.getExternalStorageDirectory();
        // Directory where makeSongFile creates temporary wave files; it is created if absent.
        String dict_path = sd.getPath() + "/DTalkerDict";
        mWorkdir = new File(dict_path);
        if(!mWorkdir.exists()){
        	mWorkdir.mkdirs();
        }

        mLinearS = (LinearLayout)findViewById(R.id.DTalker_Organ_Main_LinearLayout_Scroll);
        // Fills the scroll area; it draws the lyric text, and horizontal drags on it scroll both
        // key rows.
        mScrlView = new MyScrollView(this);
        LinearLayout.LayoutParams scrlParam = new LinearLayout.LayoutParams(FP, FP);
        mLinearS.addView(mScrlView, scrlParam);

        mLinearA = (LinearLayout)findViewById(R.id.DTalker_Organ_Main_LinearLayout_SiroKenban1);
        mLinearW = (LinearLayout)findViewById(R.id.DTalker_Organ_Main_LinearLayout_SiroKenban2);
    	mLinearB = (LinearLayout)findViewById(R.id.DTalker_Organ_Main_LinearLayout_KuroKenban);
    	mTextView =(TextView)findViewById(R.id.DTalker_Organ_Main_TextView1);
    	mSeekBarEffect = (SeekBar)findViewById(R.id.DTalker_Organ_Main_seekBar_Effect);
    	mSeekBarVolume = (SeekBar)findViewById(R.id.DTalker_Organ_Main_seekBar_Vol);
    	mCheckBoxFix = (CheckBox)findViewById(R.id.DTalker_Organ_Main_checkBox1);
    	mSetteiBtn = (Button)findViewById(R.id.DTalker_Organ_Main_button_Settings);
    	mClearBtn = (Button)findViewById(R.id.DTalker_Organ_Main_button_Clear);

    	// Given a transparent background and added to mLinearA. It handles all key touches by
    	// comparing pointer positions with the key views' screen rectangles.
    	mKenban_All = new KenbanView(this);
    	mKenban_All.setBackgroundColor(0);
    	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(FP, FP);
    	mLinearA.addView(mKenban_All, param);

    	// Views are only created here; image, size and placement are applied in
    	// onWindowFocusChanged once the display width is known.
    	mKenban = new ImageViewEx[28];
    	for(int i=0; i<14; i++){
        	mKenban[i] = new ImageViewEx(this);
    	}
    	for(int i=14; i<28; i++){
        	mKenban[i] = new ImageViewEx(this);
    	}

    	// Range 0–200; pushKenban adds 50, so the tempo sent to the service runs from 50 to 250.
    	mSeekBarEffect.setMax(200);
    	mSeekBarEffect.setProgress(m_Oncyo);
    	mSeekBarEffect.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any change drops every cached sample and stream and replaces the pool. Each key
				// is then re-rendered with the new tempo on its next press, because run sees
				// mSPTag at -1.
				for(int i=0; i<28; i++){
					mSPTag[i] = -1;
					mSPId[i] = -1;
				}
				mSP.release();
				mSP = new SoundPool(48, AudioManager.STREAM_MUSIC, 0);
			}
    	});

    	AudioManager mA;
    	int mVolAll;
    	mA =(AudioManager) this.getSystemService( AUDIO_SERVICE);
    	mVolAll = mA.getStreamMaxVolume( AudioManager.STREAM_MUSIC);
    	int mVol = mA.getStreamVolume(AudioManager.STREAM_MUSIC);

    	// The bar maps one-to-one onto the music stream's volume index, from 0 to the stream
    	// maximum.
    	mSeekBarVolume.setMax(mVolAll);
    	mSeekBarVolume.setProgress(mVol);
    	mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AudioManager mA;
				mA =(AudioManager) getSystemService( AUDIO_SERVICE);
				mA.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
    	});

    	mCheckBoxFix.setChecked( m_Fixed);
    	// A checked box means finger drags on the keys do not scroll the rows; MyScrollView drags
    	// scroll either way.
    	mKenban_All.setMove(!m_Fixed);
    	mCheckBoxFix.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked){
					mKenban_All.setMove( false);
				}else{
					mKenban_All.setMove( true);
				}
			}
    	});

    	mSetteiBtn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	    		// Sends the current mode, lyrics, voice, tone and effect flag; edited values come
	    		// back through onActivityResult under the same keys.
	    		Intent it1 = new Intent(getApplicationContext(), DTalkerOrgan_Settings.class);
	    		it1.setAction(Intent.ACTION_VIEW);
	    		it1.putExtra("DTalkerOrgan_Settings_Kenban", m_Mode);
	    		it1.putExtra("DTalkerOrgan_Settings_Kasi", m_Kasi);
	    		it1.putExtra("DTalkerOrgan_Settings_Voice", m_Voice);
	    		it1.putExtra("DTalkerOrgan_Settings_Tone", m_Tone);
	    		it1.putExtra("DTalkerOrgan_Settings_Effect", m_Effect);
	        	startActivityForResult(it1, DTORGAN_SETTINGS_REQUEST_CODE);
			}
    	});

    	mClearBtn.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				mOffset = 0;
			}
    	});

    	// Needs mScrlView, mTextView and mClearBtn, which are all created above.
    	titleDisp(m_Mode);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Rebuilds both key rows each time the window gains focus, sized from the current display
		// width; width2 fits 8 white keys across the screen out of 14.
		if(hasFocus)
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			int width = dp.getWidth();
			int width2 = width/8;

			mLinearW.removeAllViews();
			for(int i=0; i<14; i++){
				mLinearW.removeView(mKenban[i]);
				mKenban[i].setImageResource(R.drawable.dtalker_organ_piano_white);
				mKenban[i].setScaleType(ImageView.ScaleType.FIT_XY);
				mKenban[i].setTag(i);
				LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(width2, FP);
				mLinearW.addView(mKenban[i], w);
			}
			// Key 4 is O4 C in pushKenban; it is drawn with alpha 200 of 255 so it stands apart
			// from the others.
			mKenban[4].setAlpha(200);

			mLinearB.removeAllViews();
			// A spacer of half a white-key width shifts the black row right, so each black key
			// straddles the boundary between two white keys.
			View dumy = new View(this);
			LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(width/16, FP);
			mLinearB.addView(dumy, d);
			for(int i=14; i<28; i++){
				mLinearB.removeView(mKenban[i]);
				mKenban[i].setImageResource(R.drawable.dtalker_organ_piano_black);
				mKenban[i].setScaleType(ImageView.ScaleType.FIT_XY);
				mKenban[i].setTag(i);
				// Black keys are as wide as white keys and half the white row's height.
				LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(width/8, mLinearW.getHeight()/2);
				mLinearB.addView(mKenban[i], w);
			}
			// These slots follow B and E in pushKenban's note order. They are hidden here and also
			// skipped in the hit test.
			mKenban[17].setVisibility(View.INVISIBLE);
			mKenban[20].setVisibility(View.INVISIBLE);
			mKenban[24].setVisibility(View.INVISIBLE);
			mKenban[27].setVisibility(View.INVISIBLE);

			// Initial scroll of three and a half white keys; with an 800 px display, width2 is 100
			// and both rows start scrolled to 350.
			int xxx = width2 * 3 + width2/2;
			mLinearW.scrollTo(xxx , 0);
			mLinearB.scrollTo(xxx , 0);
		}
	}

	/** 開始処理 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh pool is built on every resume, with up to 28 simultaneous streams, and all
		// arrays are reset to their empty markers. Sounds loaded before a pause are therefore
		// rendered again.
		mSP = new SoundPool(28, AudioManager.STREAM_MUSIC, 0);
		mSPTag = new int [28];
		mSPId = new int [28];
		mSPFile = new String[28];
		for(int i=0; i<28; i++){
			mSPTag[i] = -1;
			mSPId[i] = -1;
			mSPFile[i] = "";
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
	    // The pool is released here, and release is called on it again in onDestroy.
	    mSP.release();
	    super.onStop();
	}

	/** アクティビティが破棄される場合に呼び出される */
	@Override
	public void onDestroy() {
	    // Saved first; setParameter reads the live seek bar and checkbox, so those widgets must
	    // still exist.
	    setParameter();
	    mSP.release();
	    if (mTTS != null) {
	    	try {
				// The listener is detached and playback stopped before unbinding; failures are
				// ignored because the activity is going away.
				mTTS.removeListener(listener);
				mTTS.stop();
			} catch (RemoteException e) {
			}
	    }
	    if (mConnection != null) { unbindService(mConnection); }
    	mTTS = null;
	    super.onDestroy();
	}

    /** 設定画面から戻った時の動作 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
	        case( DTORGAN_SETTINGS_REQUEST_CODE ):
	        	if(resultCode == RESULT_OK){
	        		// Takes the edited mode, lyrics, voice, effect and tone. The lyric restarts
	        		// from its first word, the display is refreshed, and the new voice and tone go
	        		// to the service.
	        		m_Mode = data.getExtras().getInt("DTalkerOrgan_Settings_Kenban");
	        		m_Kasi = data.getExtras().getString("DTalkerOrgan_Settings_Kasi");
	        		m_Voice = data.getExtras().getInt("DTalkerOrgan_Settings_Voice");
	        		m_Effect = data.getExtras().getBoolean("DTalkerOrgan_Settings_Effect");
	        		m_Tone = data.getExtras().getInt("DTalkerOrgan_Settings_Tone");
	    			mOffset = 0;
	        		titleDisp(m_Mode);
	        		ttsSettei();
	        	}
	        	break;
	        default:
	        	break;
        }
    }

	/**
	 * Modes 0 and 1 clear the display and disable the clear button. Mode 2 shows the lyric with
	 * spaces stripped, since spaces only separate the words sung one per key press; for example,
	 * "か え る" is shown as "かえる".
	 */
	private void titleDisp(int moud)
	{
		String str;

		str = getString(R.string.app_name_organ);
		switch( moud){
		case	0:
			setTitle(str + " ドレミ鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(false);
			mScrlView.setText(""); 
			break;
		case	1:
			setTitle(str + " ハミング鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(false);
			mScrlView.setText(""); 
			break;
		case	2:
			setTitle(str + " 歌詞鍵盤");
			mTextView.setText("");
			mClearBtn.setEnabled(true);
			String aaa = m_Kasi.replaceAll(" ", "");
			mScrlView.setText( aaa);
			break;
			default:
				break;
		}
	}

	private void ttsSettei()
	{
		// Does nothing until bound; onServiceConnected calls it again once the service is
		// available.
		if( mTTS == null) return;
		// The service receives the stored tone plus one, so the default stored value of 2 is sent
		// as 3.
		try {
			// 音声を設定する
			mTTS.setVoice(m_Voice);
			// 音程周波数を設定する
			mTTS.setTone(m_Tone + 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void getParameter()
	{
		SharedPreferences pref;
		// Preferences private to this activity. The defaults are mode 0, an empty lyric, voice 0,
		// tone 2, effect off, effect progress 100 and fixed display on.
		pref = getPreferences( MODE_PRIVATE);
		if( pref != null){
			m_Mode = pref.getInt( PREF_DTORGAN_MODE, 0);
			m_Kasi = pref.getString( PREF_DTORGAN_KASI, "");
			m_Voice = pref.getInt( PREF_DTORGAN_VOICE, 0);
			m_Tone = pref.getInt( PREF_DTORGAN_TONE, 2);
			m_Effect = pref.getBoolean( PREF_DTORGAN_EFFECT, false);
			m_Oncyo = pref.getInt( PREF_DTORGAN_ONCYO, 100);
			m_Fixed = pref.getBoolean( PREF_DTORGAN_FIXED, true);
		}
	}

	private void setParameter()
	{
		SharedPreferences pref;
		pref = getPreferences( MODE_PRIVATE);
		if( pref != null){
			SharedPreferences.Editor edt = pref.edit();
			edt.putInt( PREF_DTORGAN_MODE, m_Mode);
			edt.putString( PREF_DTORGAN_KASI, m_Kasi);
			edt.putInt( PREF_DTORGAN_VOICE, m_Voice);
			edt.putInt( PREF_DTORGAN_TONE, m_Tone);
			edt.putBoolean( PREF_DTORGAN_EFFECT, m_Effect);
			edt.putInt( PREF_DTORGAN_ONCYO, mSeekBarEffect.getProgress());
			edt.putBoolean( PREF_DTORGAN_FIXED, mCheckBoxFix.isChecked());
			// commit writes synchronously before onDestroy continues.
			edt.commit();
		}
	}

	/**
	 * Key view that remembers whether it is held (mOnOff 1 while held) and which pointer holds it
	 * (mId, -1 when free). setId and getId are overridden, so they store and return this pointer
	 * id, not View's own id.
	 */
	private class ImageViewEx extends android.widget.ImageView{
		private int mOnOff;
		private int mId;
		public ImageViewEx(Context context){
			super(context);
			mOnOff = 0;
			mId = -1;
		}
		public void setOnOff(int value){
			mOnOff = value;
		}
		public int getOnOff(){
			return mOnOff;
		}
		@Override
		public void setId(int value){
			mId = value;
		}
		@Override
		public int getId(){
			return mId;
		}
	}

	private class MyScrollView extends View{
		private int mDisplayHeight;
		private int mDisplayWidth;
		private int mWidth;
		private float mX = -1;
		private int mXX = 0;
		private String mText;
		private int mAlpha;
		private int mTextColor;

		public MyScrollView(Context context) {
			super(context);
			mText = "";
			mAlpha = 128;
			mTextColor = Color.BLUE;
		}

		public void setText( String text)
		{
			mText = text;
		}

		@Override
		public boolean onTouchEvent( MotionEvent event)
		{

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			// The display width is re-read on every event to compute the scroll limit.
			mWidth = dp.getWidth();

			float xx = event.getX();
			float x = xx;

			int action = event.getAction();
			float diff, dif;
			switch( action & MotionEvent.ACTION_MASK) {
			case	MotionEvent.ACTION_DOWN:
				mX = x;
				// A drag starts from the finger's x and the rows' current scroll offset.
				mXX = mLinearW.getScrollX();
				break;
			case	MotionEvent.ACTION_MOVE:
				diff = x - mX;
				dif = Math.abs( diff);
				// Moves under 2 px are ignored. The rows scroll by half the finger distance, so a
				// 40 px drag scrolls 20 px. Scroll is kept between 0 and 14 key widths minus the
				// screen width; on an 800 px display the limit is 1400 − 800 = 600.
				if( dif < 2)	break;
				if( diff > 0){		// 右移動
					mXX -= dif/2;
					if( mXX < 0){
						mXX = 0;
					}
					mX = x;
					mLinearW.scrollTo( mXX, 0);
					mLinearB.scrollTo( mXX, 0);
				}else{				// 左移動
					mXX += dif/2;
					mX = x;
					int ooo = (mWidth/8) * 14 - mWidth;
					if( mXX > ooo){
						mXX = ooo;
					}
					mLinearW.scrollTo( mXX, 0);
					mLinearB.scrollTo( mXX, 0);
				}
				break;
			}
			return true;
		}

		// 表示サイズを保持
		@Override
		protected void onSizeChanged( int w, int h, int oldw, int oldh)
		{
			mDisplayWidth = w;
			mDisplayHeight = h;
		}

		@Override
		protected void onDraw( Canvas canvas)
		{
			super.onDraw( canvas);

			final int X0 = 0;
			final int Y0 = 0;
			int h = mDisplayHeight;
			int w = mDisplayWidth - X0;

			if( mText.length() == 0)	return;
			Paint paint = new Paint();
			paint.setAntiAlias( true);
			// Font size is 90% of the view height, capped at 40. Text wider than the view is
			// squeezed horizontally and then centred; for example, w 300 and textw 600 give a
			// ratio of 0.5 and an offset of 0.
			int fontsize = (int)(h * 0.9);
			if( fontsize > 40){
				fontsize = 40;
			}
			paint.setTextSize( fontsize);
			float textw = paint.measureText( mText);
			float ratio = 1.0f;
			if( textw > w){
				ratio = w / textw;
			}
			paint.setTextScaleX( ratio);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Places the baseline so the glyphs' vertical centre sits at half the view height.
			float y = Y0 + h / 2 - (fm.ascent + fm.descent)/2;
			paint.setColor( mTextColor);
			paint.setAlpha( mAlpha);
			float ofsX = (w - textw * ratio) / 2;		// 中央寄せ
			canvas.drawText( mText, X0 + ofsX, y, paint);
		}
	}

	private class KenbanView extends View{
		int mWidth;
		int mWidth1;
		float mX = -1;
		int mXX = 0;
		boolean mMove = false;

		public KenbanView(Context context) {
			super(context);
		}

		public void setMove( boolean onoff)
		{
			mMove = onoff;
		}

		@Override
		public boolean onTouchEvent( MotionEvent event)
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			mWidth = dp.getWidth();
			mWidth1 = mWidth / 8;
			// Every pointer is processed on every event. On a pointer-up, only the lifting pointer
			// is treated as up; the others are handled as moves, so keys held by other fingers
			// stay pressed.
			int ii = event.getPointerCount();
			if( ii < 1)	return false;
			int action = event.getAction();
			int id;
			for(int i=0; i<ii; i++){
				id = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				int act = action;
				if( (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP
						&& i != ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT)){
					act = MotionEvent.ACTION_MOVE;
				}
				handleMoveEvent( act, x, y, id, ii);
			}
			return true;		// 全イベントをここで処理してしまう
		}

		private void handleMoveEvent( int action, float x, float y, int id, int count){
			int tag = -1;
			int i;
			Rect rc = new Rect();
			for(i=14; i<28; i++){
				mKenban[i].getGlobalVisibleRect(rc);
				// x is compared in screen coordinates, but y is offset by the key's own top, so
				// the vertical test passes when y lies between 0 and that key's height. A touch at
				// y 150 misses a 100 px tall black key and falls through to the white keys. Black
				// keys are tested first.
				if( rc.contains( (int)x, (int)y+rc.top) == true){
					// 非表示の黒鍵は除く
					if( i != 17 && i != 20 && i != 24 && i != 27){
						tag = i;
						break;
					}
				}
			}
			// 白鍵
			if( tag < 0){
				for(i=0; i<14; i++){
					mKenban[i].getGlobalVisibleRect(rc);
					if( rc.contains( (int)x, (int)y+rc.top) == true){
						tag = i;
						break;
					}
				}
			}

			// 鍵盤外は離した扱いにする
			int act = action;
			// A touch outside every key counts as a release, which also guarantees that tag is
			// valid in the press branch.
			if( tag < 0){
				act = MotionEvent.ACTION_UP;
			}

			switch( act & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				int cnt = mKenban[tag].getOnOff();
				// A press is acted on only when the key is not already held. It records the drag
				// start, binds the key to this pointer id, shows the pressed image and sounds the
				// key.
				if( cnt == 0){
					mX = x;
					mXX = mLinearW.getScrollX();
					mKenban[tag].setId(id);
					mKenban[tag].setOnOff(1);
					if( tag >= 0 && tag <= 13){
						mKenban[tag].setImageResource(R.drawable.dtalker_organ_piano_white1);
					}else{
						mKenban[tag].setImageResource(R.drawable.dtalker_organ_piano_black1);
					}
					mKenban[tag].invalidate();
					pushKenban( tag);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// The released key is found by pointer id, not by the key under the finger, so
				// sliding off a key and lifting still releases the one that was pressed.
				for(i=0; i<28; i++){
					if( mKenban[i].getId() == id){
						break;
					}
				}
				if( i < 28){
					mKenban[i].setOnOff(0);
					mKenban[i].setId(-1);
					if( i >= 0 && i <= 13){
						mKenban[i].setImageResource(R.drawable.dtalker_organ_piano_white);
					}else{
						mKenban[i].setImageResource(R.drawable.dtalker_organ_piano_black);
					}
					mKenban[i].invalidate();
					upKenban( tag);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only single-finger moves scroll, one-to-one with finger travel and clamped as in
				// MyScrollView. The offset is tracked even when mMove is false, but the rows only
				// scroll when it is true.
				if( count != 1)	break;
				float dx = x - mX;
				float dx1 = Math.abs( dx);
				if( dx1 < 2)	break;
				if( dx > 0){		// 右移動
					mXX -= dx1;
					mX = x;
					if( mXX < 0){
						mXX = 0;
					}
					if( mMove == true){
						mLinearW.scrollTo( mXX, 0);
						mLinearB.scrollTo( mXX, 0);
					}
				}else{				// 左移動
					mXX += dx1;
					mX = x;
					int ooo = mWidth1 * 14 - mWidth;
					if( mXX > ooo){
						mXX = ooo;
					}
					if( mMove == true){
						mLinearW.scrollTo( mXX, 0);
						mLinearB.scrollTo( mXX, 0);
					}
				}
				break;
			default:
				break;
			}
		}

		private void upKenban( int tag)
		{
		}

		private void pushKenban( int tag)
		{
			// Builds, for example, "T150,O4,C2" for key 4 at effect progress 100. Black-key slots
			// use the same octave as the white key they follow, with "#" added.
			String com = "";
			String mozi = "";
			int nagasa = 2;
			int tempo = mSeekBarEffect.getProgress() + 50;
			com = "T" + tempo + ",";
			StringBuilder sb = new StringBuilder( com);
			switch( tag){
			case	0:
				sb.append( "O3,"+ "F" + nagasa);
				break;
			case	1:
				sb.append( "O3,"+ "G" + nagasa);
				break;
			case	2:
				sb.append( "O3,"+ "A" + nagasa);
				break;
			case	3:
				sb.append( "O3,"+ "B" + nagasa);
				break;
			case	4:
				sb.append( "O4,"+ "C" + nagasa);
				break;
			case	5:
				sb.append( "O4,"+ "D" + nagasa);
				break;
			case	6:
				sb.append( "O4,"+ "E" + nagasa);
				break;
			case	7:
				sb.append( "O4,"+ "F" + nagasa);
				break;
			case	8:
				sb.append( "O4,"+ "G" + nagasa);
				break;
			case	9:
				sb.append( "O4,"+ "A" + nagasa);
				break;
			case	10:
				sb.append( "O4,"+ "B" + nagasa);
				break;
			case	11:
				sb.append( "O5,"+ "C" + nagasa);
				break;
			case	12:
				sb.append( "O5,"+ "D" + nagasa);
				break;
			case	13:
				sb.append( "O5,"+ "E" + nagasa);
				break;
			case	14:
				sb.append( "O3,"+ "F#" + nagasa);
				break;
			case	15:
				sb.append( "O3,"+ "G#" + nagasa);
				break;
			case	16:
				sb.append( "O3,"+ "A#" + nagasa);
				break;
			case	17:
				sb.append( "O3,"+ "B#" + nagasa);
				break;
			case	18:
				sb.append( "O4,"+ "C#" + nagasa);
				break;
			case	19:
				sb.append( "O4,"+ "D#" + nagasa);
				break;
			case	20:
				sb.append( "O4,"+ "E#" + nagasa);
				break;
			case	21:
				sb.append( "O4,"+ "F#" + nagasa);
				break;
			case	22:
				sb.append( "O4,"+ "G#" + nagasa);
				break;
			case	23:
				sb.append( "O4,"+ "A#" + nagasa);
				break;
			case	24:
				sb.append( "O4,"+ "B#" + nagasa);
				break;
			case	25:
				sb.append( "O5,"+ "C#" + nagasa);
				break;
			case	26:
				sb.append( "O5,"+ "D#" + nagasa);
				break;
			case	27:
				sb.append( "O5,"+ "E#" + nagasa);
				break;
			default:
				break;
			}

			// Mode 0 appends the solfège syllable for the key, mode 1 the whole lyric, and mode 2
			// the next lyric word. Text that is not all hiragana or all katakana is converted by
			// the service, and becomes empty when the service is unbound or the call fails.
			switch( m_Mode){
			case	0:
				sb.append( " ");
				switch( tag){
				case	0:
					mozi = "ふぁ";
					break;
				case	1:
					mozi = "そ";
					break;
				case	2:
					mozi = "ら";
					break;
				case	3:
					mozi = "し";
					break;
				case	4:
					mozi = "ど";
					break;
				case	5:
					mozi = "れ";
					break;
				case	6:
					mozi = "み";
					break;
				case	7:
					mozi = "ふぁ";
					break;
				case	8:
					mozi = "そ";
					break;
				case	9:
					mozi = "ら";
					break;
				case	10:
					mozi = "し";
					break;
				case	11:
					mozi = "ど";
					break;
				case	12:
					mozi = "れ";
					break;
				case	13:
					mozi = "み";
					break;
				case	14:
					mozi = "ふぁ";
					break;
				case	15:
					mozi = "そ";
					break;
				case	16:
					mozi = "ら";
					break;
				case	17:
					mozi = "し";
					break;
				case	18:
					mozi = "ど";
					break;
				case	19:
					mozi = "れ";
					break;
				case	20:
					mozi = "み";
					break;
				case	21:
					mozi = "ふぁ";
					break;
				case	22:
					mozi = "そ";
					break;
				case	23:
					mozi = "ら";
					break;
				case	24:
					mozi = "し";
					break;
				case	25:
					mozi = "ど";
					break;
				case	26:
					mozi = "れ";
					break;
				case	27:
					mozi = "み";
					break;
				default:
					break;
				}
				sb.append( mozi);
				mTextView.setText(mozi);
				mTextView.setTextColor( Color.DKGRAY);
				break;
			case	1:
				sb.append( " ");
				if( isHiragana( m_Kasi) == true || isKatakana( m_Kasi) == true){
					sb.append( m_Kasi);
				}else{
					String kk = "";
					try {
						if( mTTS != null)	kk = mTTS.kanjiToSongPhoneme( m_Kasi);
					} catch (RemoteException e1) {
					}
					sb.append( kk);
				}
				mTextView.setText( m_Kasi);
				mTextView.setTextColor( Color.DKGRAY);
				break;
			case	2:
				String[] aaa;
				aaa = m_Kasi.split( " ");
				int len = aaa.length;
				// Example with the lyric "さく ら" (2 words): the first press sings "さく" in red, the
				// second sings "ら" in blue because mOffset equals len, and the third wraps back to
				// "さく". A one-word lyric is always blue.
				if( mOffset >= len){
					mOffset = 0;
				}
				mozi = aaa[mOffset++];
				sb.append( " ");
				if( isHiragana( mozi) == true || isKatakana( mozi) == true){
					sb.append( mozi);
				}else{
					String kk = "";
					try {
						if( mTTS != null)	kk = mTTS.kanjiToSongPhoneme( mozi);
					} catch (RemoteException e1) {
					}
					sb.append( kk);
				}
				if( mOffset == len){
					mTextView.setTextColor( Color.BLUE);
				} else if( mOffset == 1){
					mTextView.setTextColor( Color.RED);
				}else{
					mTextView.setTextColor( Color.DKGRAY);
				}
				mTextView.setText( mozi);
				// The word changes on every press in this mode, so the key's cached sample is
				// discarded to force run to render a new one.
				if( mSPTag[tag] > 0){
					mSP.unload( mSPTag[tag]);
				}
				mSPTag[tag] = -1;

				break;
			default: break;
			}

			String s = sb.toString();
			// Rendering through the service and writing the file are done off the UI thread, in
			// one new thread per press.
			Thread th = new PlayOrgan( tag, s);
			th.start();
		}

		// 指定文字列がすべてひらがなか調べ
		private boolean isHiragana( String disp)
		{
			Character.UnicodeBlock id;
			char chh;
			boolean result = true;

			int len = disp.length();
			for( int i = 0; i < len; i++){
				chh= disp.charAt( i);
				id = Character.UnicodeBlock.of( chh);
				if( id != Character.UnicodeBlock.HIRAGANA){
					result = false;
					break;
				}
			}
			return result;
		}

		// 指定文字列がすべてカタカナか調べ
		private boolean isKatakana( String disp)
		{
			Character.UnicodeBlock id;
			char chh;
			boolean result = true;

			int len = disp.length();
			for( int i = 0; i < len; i++){
				chh= disp.charAt( i);
				id = Character.UnicodeBlock.of( chh);
				if( id != Character.UnicodeBlock.KATAKANA){
					result = false;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Plays one key press; mOnkai is the key index and mKasi the full command string from
	 * pushKenban.
	 */
	private class PlayOrgan extends Thread{
		int mOnkai;
		String mKasi;

		public PlayOrgan( int onkai, String kasi)
		{
			mOnkai = onkai;
			mKasi = kasi;
		}

		/**
		 * Creates a uniquely named DTOrgan*.wav in mWorkdir and has the service render into it.
		 * Null is returned only when the file cannot be created; the path is still returned if
		 * rendering throws.
		 */
		private synchronized String makeSongFile( String kasi)
		{
			String path = null;
			File outputFile = null;
			try {
				outputFile = File.createTempFile("DTOrgan", ".wav", mWorkdir);
			} catch (IOException e1) {
				return path;
			}
			path = outputFile.getPath(); 
			try {
				mTTS.makeWaveForSing(kasi, path);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return path;
		}

		/**
		 * Stops the latest stream of every key that has one.
		 */
		private void stopAll(){
			for(int i=0; i<28; i++){
				if( mSPId[i] < 0)	continue;
				mSP.stop(mSPId[i]);
			}
		}

		@Override
		public void run()
		{
			if( mSP == null || mTTS == null){
				return;
			}
			// The listener is replaced on every run. It maps the loaded sample back to its key,
			// records the stream id and deletes the temporary file once loading has completed.
			mSP.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener(){
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
					// This plays the sample that finished loading, for whichever key loaded it.
					int stream = soundPool.play( sampleId, 100, 100, 1, 0, 1);
					try{
						int i;
						for( i=0; i<28; i++){
							if( mSPTag[i] == sampleId){
								break;
							}
						}
						if( i >= 28)	return;
						mSPId[i] = stream;
						File f = new File( mSPFile[i]);
						f.delete();
					}catch(SecurityException e){
					}
				}
			});
			// With effect off, every other sounding key is silenced first, so only one voice plays
			// at a time.
			if( m_Effect == false){				// 同時発声しない
				stopAll();
			}
			// With no cached sample, the key is rendered and loaded asynchronously, and playback
			// starts in the load callback. With a cached sample, its previous stream is stopped
			// and the sample is replayed at once.
			if( mSPTag[mOnkai] <= 0){
				String path = makeSongFile( mKasi);
				if( path != null){
					mSPTag[mOnkai] = mSP.load( path, 1);
					mSPFile[mOnkai] = path;
				}
			}else{
				if( mSPId[mOnkai] >= 0){
					mSP.stop(mSPId[mOnkai]);
				}
				mSPId[mOnkai] = mSP.play( mSPTag[mOnkai], 100, 100, 1, 0, 1);
			}
		}
	}
}
