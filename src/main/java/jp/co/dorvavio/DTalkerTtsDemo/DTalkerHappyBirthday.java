/*
 * Runs an Android screen that sings a four-line birthday song through a bound speech service, with
 * an editable name, a male or female voice and a tempo slider. Lyrics live as twenty syllable
 * slots, five per line; they are loaded from preferences, replaced by the lyric editor's result
 * and saved on destroy. Playback is a bookmark chain: the callback listener forwards each reported
 * bookmark to a main-thread handler, which shows and sings that line and requests the next one
 * until "04" resets the controls. A menu item renders the song to a WAV file and shares it.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.io.File;

public class DTalkerHappyBirthday extends Activity {
	/** 画像アニメーション */
	private AnimationDrawable mAnimation;
	/** BackGround Image */
	private ImageView mImageV;
	/** 男の人の声 */
	private RadioButton mRadioM;
	/** 女の人の声 */
	private RadioButton mRadioW;
	/** Radioボタン用Group */
	private RadioGroup mRadioG;
	/** 再生、停止ボタン */
	private Button mBtnPlay;
	/** Seekbar ( Tempo ) */
	private SeekBar mSeekBar;
	/** 4行分の歌詞 */
	private String [] mKasi;
	/** 歌詞に対応したオンプとオクターブデータ */
	private String [] mOnpuKasi;
	/** 歌詞フレームレイアウト配列 */
	private FrameLayout [] mFrameV;
	/** 歌詞ビュー配列 */
	private KasiView [] mKasiView;
	/** 名前入力用User入力 */
	private EditText mEdit;
	/**
	 * Shorthand for the fill-parent size used for both width and height when each lyric view is
	 * added to its frame.
	 */
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	/** 保存時のキー */
	protected static final String PREF_HAPPY_DATA1 = "dtalker_happybirthday_data1";
	/** 保存時のキー */
	protected static final String PREF_HAPPY_DATA2 = "dtalker_happybirthday_data2";
	/** 保存時のキー */
	protected static final String PREF_HAPPY_DATA3 = "dtalker_happybirthday_data3";
	/** 保存時のキー */
	protected static final String PREF_HAPPY_DATA4 = "dtalker_happybirthday_data4";
	/** 保存時のキー */
	protected static final String PREF_HAPPY_NAME = "dtalker_happybirthday_name";
	/** MML 作成クラス */
	private DTalker_SongMake mSongMake;
	/** DTalkerSpeechService */
	private IDTalkerSpeechService mDTSS = null;
	/** 男女区別 : 0:男 1:女 */
	private int mManOrWoman = 0;
	/** バックグランドからの返信 */
	protected static final int CALLBACK_DTS_BOOKMARK = 98;
	/** 歌詞編集画面の requestCode */
	protected static final int CALLBACK_HAPPY_KASI = 99;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call below, or every lookup returns
        // null.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dtalker_happybirthday);
        
        /** Bind To Service */
        Intent intent = new Intent(IDTalkerSpeechService.class.getName());
		// Binding is asynchronous, so mDTSS and mSongMake stay null until the connection callback
		// runs; every handler below must tolerate that window.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		/** 歌詞4(4行) */
		mKasi = new String[4];
		// Display lines start empty and are rebuilt from mOnpuKasi and the name on each Play.
		mKasi[0] = "";
		mKasi[1] = "";
		mKasi[2] = "";
		mKasi[3] = "";

		/** MML変換処理用オンプ20個 */
		mOnpuKasi = new String [4*5];
		
		/** ユーザー入力エリア実際のユーザー入力データ */
		mEdit = (EditText)findViewById(R.id.Happy_EditText01);
		// 初期名前
		mEdit.setText(this.getString(R.string.happy_name));
		mEdit.setContentDescription("名前の入力エリアです");
		// 前回保存した歌詞と名前の読み込み
		SharedPreferences  pref = getSharedPreferences("DTalker", MODE_PRIVATE);
		// Each saved line is a colon-separated list split into five consecutive slots: line k
		// fills mOnpuKasi[5k] to mOnpuKasi[5k+4].
		if ( pref != null ) {
			// データ1
			String aaa = pref.getString(PREF_HAPPY_DATA1,"ハッピ:バース:デー:トゥ:ユ");
			// 歌詞
			mKasi[0] = aaa.replaceAll(":", " ");
			// オンプとオクターブ切り分け
			String [] bbb = aaa.split(":");
			// No bound is checked here, so a saved line with more than five parts spills into the
			// next line's slots, and on the fourth line past index 19.
			int siz = bbb.length;
			for (int i=0; i<siz; i++) {
				mOnpuKasi[i] = bbb[i];
			}

			// データ2
			aaa = pref.getString(PREF_HAPPY_DATA2,"ハッピ:バース:デー:トゥ:ユ");
			// 歌詞
			mKasi[1] = aaa.replaceAll(":", " ");
			// オンプとオクターブ切り分け
			bbb = aaa.split(":");
			int siz2 = bbb.length;
			for (int i=0; i<siz2; i++) {
				mOnpuKasi[i+5] = bbb[i];
			}
			
			// データ3
			aaa = pref.getString(PREF_HAPPY_DATA3,"ハッピ:バース:デー:ディア:");
			// 歌詞
			mKasi[2] = aaa.replaceAll(":", " ");
			// オンプとオクターブ切り分け
			bbb = aaa.split(":");
			// String.split drops trailing empty strings, so the default third line
			// "ハッピ:バース:デー:ディア:" yields four parts and slot 14 is left null.
			int siz3 = bbb.length;
			for (int i=0; i<siz3; i++) {
				mOnpuKasi[i+10] = bbb[i];
			}
			
			// データ4
			aaa = pref.getString(PREF_HAPPY_DATA4,"ハッピ:バース:デー:トゥ:ユ");
			// 歌詞
			mKasi[3] = aaa.replaceAll(":", " ");
			// オンプとオクターブ切り分け
			bbb = aaa.split(":");
			int siz4 = bbb.length;
			for (int i=0; i<siz4; i++) {
				mOnpuKasi[i+15] = bbb[i];
			}
			// 名前
			aaa = pref.getString(PREF_HAPPY_NAME, this.getString(R.string.happy_name));
			// The saved name overrides the resource default set just above.
			mEdit.setText(aaa);
		}

		
		// フレーム群の用意
		mFrameV = new FrameLayout[7];
		// Seven views for seven frames: indexes 0 to 4 hold the lyric rows, and 5 and 6 are the
		// two dummy frames, which the handler never writes to.
		mKasiView = new KasiView [7];
		
		// フレームレイアウトの用意 5:空行ダミー配置
		mFrameV[5] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_Dummy1);

		// フレームレイアウトの用意 ( 歌詞1 )
		mFrameV[0] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_1);

		// フレームレイアウトの用意 ( 歌詞2 )
		mFrameV[1] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_2);

		// フレームレイアウトの用意 ( 歌詞3 )
		mFrameV[2] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_31);

		// フレームレイアウトの用意 ( 歌詞4 )
		mFrameV[3] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_32);

		// フレームレイアウトの用意 ( 歌詞5 )
		mFrameV[4] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_4);

		// フレームレイアウトの用意 6:空行ダミー埋め込み
		mFrameV[6] = (FrameLayout)findViewById(R.id.Happy_KasiFrame_Dummy2);

		// ７つの歌詞ビュー設定
		for (int i=0; i<7; i++) {
			// Each frame's view is filled to the frame so its onSizeChanged width and height give
			// the drawing area.
			mKasiView[i] = new KasiView(this);
			// fillparent, fillparent ( Width, Height ) に設定だよ
			mFrameV[i].addView(mKasiView[i],new ViewGroup.LayoutParams(FP,FP));
		}
		
		// SeekBarの用意
		mSeekBar = (SeekBar)findViewById(R.id.Happy_SeekBar01);		// SeekBarの取得
		// Progress 0 to 190 maps to tempo 60 to 250 once the handler and share code add 60; the
		// starting value 50 gives tempo 110.
		mSeekBar.setMax(190); // 最大値設定
		mSeekBar.setProgress(50); // 初期値設定
		mSeekBar.setSecondaryProgress(50);
		
		/** BackGround Image Settings */
		mImageV = (ImageView)findViewById(R.id.Happy_ImageView01);
		// The animation reference taken here is replaced before use, because Play sets a fresh
		// animated background and reads it again.
		mImageV.setBackgroundResource(R.anim.anime1);
		mAnimation = (AnimationDrawable) mImageV.getBackground();
		
		/** Radio 用意 男性の声 */
		mRadioG = (RadioGroup)findViewById(R.id.Happy_RadioGroup01);
		mRadioM = (RadioButton)findViewById(R.id.Happy_RadioButton01);
		mRadioM.setChecked(true);
		mRadioW = (RadioButton)findViewById(R.id.Happy_RadioButton02);
		// The idle screen shows the male still image because the male radio button is checked by
		// default.
		mImageV.setBackgroundResource(R.drawable.mansl1);
		mRadioG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Keeps mManOrWoman in step with the selection and swaps the still image; the
				// handler also re-reads the group before each line.
				if ( mRadioM.isChecked() ) {
					mManOrWoman = 0;
					// 男。
					mImageV.setBackgroundResource(R.drawable.mansl1);
				} else {
					mManOrWoman = 1;
					// 女。
					mImageV.setBackgroundResource(R.drawable.womansl1);
				}
			}
		});

		/** Button 用意 再生/停止 */
		mBtnPlay = (Button)findViewById(R.id.Happy_ButtonPlay);
		mBtnPlay.setText("Play");
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play/Stop 停止用
				if( mBtnPlay.getText() == "Play" ){
					// とりあえずスタート
					if ( mDTSS != null ) {
						// Play only starts once the service is bound; before that the click does
						// nothing and the label stays "Play".
						mBtnPlay.setText("Stop");
						// 男女の選択を使用不可に。
						mRadioM.setEnabled(false);
						mRadioW.setEnabled(false);
						if ( mManOrWoman == 0 )
							mImageV.setBackgroundResource(R.anim.anime1);
						else
							mImageV.setBackgroundResource(R.anim.anime2);
						// The drawable must be fetched after setBackgroundResource, since each
						// call installs a new background object.
						mAnimation = (AnimationDrawable) mImageV.getBackground();
						mAnimation.start();
						mImageV.invalidate();
						// 歌詞表示をクリア
						for(int i=0; i<7; i++) {
							// Clears every row, including the dummy frames, so only lines reached
							// by the bookmark chain are drawn.
							mKasiView[i].setKasi("");
							mKasiView[i].setTextColor(Color.WHITE);
							mKasiView[i].invalidate();
						}
						/** 歌詞の更新 */
						for(int i=0; i<4; i++) {
							// Rebuilt with a space separator on every Play, so a name edited since
							// the last run is applied.
							mKasi[i] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString()," ",i);
						}
						// ブックマーク00の通知から順に歌詞を再生する
						try {
							mDTSS.speakBookMark("00");
						} catch (RemoteException e) {
						}
						
					}
				} else {
					// Stopping speech and then requesting bookmark "04" makes the handler's
					// end-of-song branch run, which stops the animation and restores the still
					// image.
					try {
						// 一旦停止
						if (mDTSS != null) {
							mDTSS.stop();
							mDTSS.speakBookMark("04");
						}
						
					} catch (RemoteException e) {
					}
					// 男女の選択を使用不可に。
					mRadioM.setEnabled(false);
					mRadioW.setEnabled(false);
					mBtnPlay.setText("Play");
				}
			}
		});
    }
    
    /**
     * 終了処理
     */
    @Override
    protected void onDestroy() {
    	// 後始末 歌詞保存だよ。
		SharedPreferences mPref;
        // Persists the lyrics with ":" separators, the same format onCreate splits, so a line
        // round-trips into its five slots.
        mPref = getSharedPreferences("DTalker", MODE_PRIVATE);
        SharedPreferences.Editor edt = mPref.edit();
        // mOnpuKasi[14] を空にして保存
        mOnpuKasi[14] = "";
        // Building the lines needs mSongMake, which exists only if the service ever connected;
        // otherwise only the name is saved.
        if ( mSongMake != null ) {
			// データ1
	        String aaa = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(),":",0);
	        edt.putString(PREF_HAPPY_DATA1, aaa);
			// データ2
	        aaa = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(),":",1);
	        edt.putString(PREF_HAPPY_DATA2, aaa);
			// データ3
	        String ccc = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(),":",2).replace("\n", "");
	        edt.putString(PREF_HAPPY_DATA3, ccc);
			// データ4
	        aaa = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(),":",3);
	        edt.putString(PREF_HAPPY_DATA4, aaa);
		} 
		// 名前
        edt.putString(PREF_HAPPY_NAME, mEdit.getText().toString());
        // commit writes synchronously so the data is stored before the activity is torn down.
        edt.commit();
    	
		// 停止
		if ( mDTSS != null ) {
			try {
				// The listener is removed before unbinding so the service no longer calls back
				// into a destroyed activity.
				mDTSS.removeListener(listener);
				mDTSS.stop();
			} catch (RemoteException e) {
			}
		}
		// Unbind To Service
		if ( mConnection != null )
    		unbindService( mConnection );
    	// super.onDestroy runs last, after saving and unbinding.
    	super.onDestroy();
    }

    /**
     * メニュー作成
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_happy, menu);
		return true;
	}

    /**
     * メッセージ処理。
     */
    private Handler mTtsHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		// Only bookmark messages are handled here; anything else goes to the default dispatch.
    		switch(msg.what) {
    		case CALLBACK_DTS_BOOKMARK:
				String aaa = (String)msg.obj;
				int i = Integer.parseInt(aaa);
				// Values above 3 end playback: the animation stops, the voice choice is enabled
				// again and the still image for the checked voice returns.
				if ( i > 3 ) {
					mAnimation.stop();
					mRadioM.setEnabled(true);
					mRadioW.setEnabled(true);
					mBtnPlay.setText("Play");
					if (mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01 )
						mImageV.setBackgroundResource(R.drawable.mansl1);
					else
						mImageV.setBackgroundResource(R.drawable.womansl1);
				} else {
					// 歌詞共通実体データ mKasi[0-3] 受け渡し
					if (i==2) {
						// Line index 2 may hold two rows joined by "\n"; the first goes to view 2
						// and the second, drawn in red, to view 3.
						String ss[] = mKasi[i].split("\n");
						if ( ss.length > 0 ) {
							mKasiView[2].setKasi(ss[0]);
							mKasiView[2].invalidate();							
						}
						if ( ss.length > 1 ) {
							mKasiView[3].setTextColor(Color.RED);
							mKasiView[3].setKasi(ss[1]);
							mKasiView[3].invalidate();
						}
					} else if ( i==3 ) {
						mKasiView[4].setKasi(mKasi[3]);
						mKasiView[4].invalidate();																	
					} else {
						mKasiView[i].setKasi(mKasi[i]);
						mKasiView[i].invalidate();
					}
					// 番号を元に歌詞を作成させ、ＭＭＬにする。							
					String mmlStr = mSongMake.makeHappyBirthday(mOnpuKasi, mEdit.getText().toString(), i);
					// The voice is re-read from the radio group on every line rather than trusting
					// the field.
					mManOrWoman = 1;
					if ( mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01 )
						mManOrWoman = 0;
					if (mDTSS != null) {
						try {
							/** 男女の選択 */
							mDTSS.setVoice(mManOrWoman);
							/** SeekBarの値を読み取って、TempoとしてMMLに付加 */
							final int tempo = mSeekBar.getProgress()+60;
                            // The tempo prefix comes before the line's MML; with progress 50 the
                            // string starts "T110,".
                            String aaaX = "T"+tempo+","+mmlStr;
                            
                            // The sing call comes before the next bookmark request, so the
                            // bookmark reaches the handler after this line and the song advances
                            // one line per callback.
                            mDTSS.sing(aaaX);
                            // 0番から3番が終了時だよ。
                            mDTSS.speakBookMark("0"+(i+1));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
    			break;
    		default:
    			super.dispatchMessage(msg);
    			break;
			}
    	}
    };

	/**
	 * Both menu items first stop any speech in progress and reset the controls, so the chain
	 * cannot keep changing the screen behind the next step.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_happy_share:
			if ( mDTSS != null ) {
				try {
					if (mDTSS.busy()) {
						mDTSS.stop();
						// "04" is requested only while the service is busy; when it is idle the
						// controls are reset directly below.
						mDTSS.speakBookMark("04");
					}
					
				} catch (RemoteException e) {
				}
				// 男女の選択を使用可能に。
				mRadioM.setEnabled(true);
				mRadioW.setEnabled(true);
				mBtnPlay.setText("Play");
               	StringBuffer mml = new StringBuffer();
				// All four lines' MML are concatenated into one score, and mKasi is refreshed with
				// the same name for the share text.
				for(int i=0; i<4; i++) {
					String mmlStr = mSongMake.makeHappyBirthday(mOnpuKasi, mEdit.getText().toString(), i);
					mml.append(mmlStr);
					mKasi[i] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString()," ",i);
				}
				mManOrWoman = 1;
				if ( mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01 )
					mManOrWoman = 0;
				try {
					/** 男女の選択 */
					mDTSS.setVoice(mManOrWoman);
					/** SeekBarの値を読み取って、TempoとしてMMLに付加 */
					final int tempo = mSeekBar.getProgress()+60;
                    // One tempo prefix covers the whole four-line score.
                    String aaaX = "T"+tempo+","+mml.toString();

                    // WAVファイルを保存して共有Intentで送る
                    File dir = Environment.getExternalStorageDirectory();
                    String destPath = dir.getPath() + "/DTalkerDict";
                    File file = new File(destPath);
                    // The folder under external storage is created when absent so the WAV can be
                    // written into it.
                    if(!file.exists()) file.mkdirs();
                    String wFileName = destPath + "/HappyBirthday.wav";
                    // The service writes the sung audio to this path; the share intent then points
                    // at the same file.
                    mDTSS.makeWaveForSing(aaaX, wFileName);
                    
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("audio/wav");
                    Uri attachments = Uri.parse("file://" + wFileName);
                    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachments);
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Happy Birthday");
                	// The text is taken from the third lyric line just built above, which holds
                	// both of its rows.
                	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mKasi[2]+"\n");           
                    // A chooser lets the user pick the receiving app, titled from the string
                    // resource.
                    startActivity(Intent.createChooser(sendIntent, this.getString(R.string.happy_send_to)));
				} catch (RemoteException e) {
					e.printStackTrace();
				}                
			}
			break;
		case R.id.menu_happy_lyrics:
			if ( mDTSS != null ) {
				try {
					if (mDTSS.busy()) {
						mDTSS.stop();
						mDTSS.speakBookMark("04");
					}
					
				} catch (RemoteException e) {
				}
				// 男女の選択を使用可能に。
				mRadioM.setEnabled(true);
				mRadioW.setEnabled(true);
				mBtnPlay.setText("Play");
				// The current name is sent separately, while the four lines are built with an
				// empty name, so the editor receives the colon-separated slot data.
				String temp = mEdit.getText().toString();

				Intent intent = new Intent(getApplicationContext(), DTalkerHappyKaeuta.class);
                intent.setAction(Intent.ACTION_VIEW);
				String	aaa = mSongMake.getKasiData(mOnpuKasi, "",":",0);
		        intent.putExtra("dtalker_happybirtday_data1", aaa);
		        aaa = mSongMake.getKasiData(mOnpuKasi, "",":",1);
		        intent.putExtra("dtalker_happybirtday_data2", aaa);
		        aaa = mSongMake.getKasiData(mOnpuKasi, "",":",2);
		        intent.putExtra("dtalker_happybirtday_data3", aaa);
		        aaa = mSongMake.getKasiData(mOnpuKasi, "",":",3);
		        intent.putExtra("dtalker_happybirtday_data4", aaa);
				// 名前
		        intent.putExtra("dtalker_happybirtday_name", temp);
                // The result comes back in onActivityResult under CALLBACK_HAPPY_KASI.
                startActivityForResult(intent,CALLBACK_HAPPY_KASI);
			}
			break;
		}
		return true;
	}
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String aaa;
		// Only the lyric editor's request is handled here; other request codes go to the
		// superclass.
		if ( requestCode == DTalkerHappyBirthday.CALLBACK_HAPPY_KASI ) {
			// A cancelled edit leaves mOnpuKasi unchanged. The returned name is not read back, so
			// only the syllable slots change.
			if ( resultCode == Activity.RESULT_OK ) {
				// Each returned line fills its five slots the same way onCreate does; displayed
				// lyrics update on the next Play.
				aaa = data.getExtras().getString("dtalker_happybirtday_data1");
				// オンプとオクターブ切り分け
				String [] bbb = aaa.split(":");
				int siz = bbb.length;
				for (int i=0; i<siz; i++) {
					mOnpuKasi[i] = bbb[i];
				}

				// データ2
				aaa = data.getExtras().getString("dtalker_happybirtday_data2");
				// オンプとオクターブ切り分け
				bbb = aaa.split(":");
				int siz2 = bbb.length;
				for (int i=0; i<siz2; i++) {
					mOnpuKasi[i+5] = bbb[i];
				}
				
				// データ3
				aaa = data.getExtras().getString("dtalker_happybirtday_data3");
				// オンプとオクターブ切り分け
				bbb = aaa.split(":");
				int siz3 = bbb.length;
				for (int i=0; i<siz3; i++) {
					mOnpuKasi[i+10] = bbb[i];
				}
				
				// データ4
				aaa = data.getExtras().getString("dtalker_happybirtday_data4");
				// オンプとオクターブ切り分け
				bbb = aaa.split(":");
				int siz4 = bbb.length;
				for (int i=0; i<siz4; i++) {
					mOnpuKasi[i+15] = bbb[i];
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Callback */
	private IDTalkerSpeechServiceCallbackListener listener = new IDTalkerSpeechServiceCallbackListener.Stub() {

		// Only didGotBookMark is acted on; the other callbacks are received and ignored.
		@Override
		public void didGotString(String speakText) throws RemoteException {
		}

		@Override
		public void didFinishPlaying(int id) throws RemoteException {
		}

		@Override
		public void nowPosition(int position) throws RemoteException {
		}

		@Override
		public void duration(int duration) throws RemoteException {
		}

		@Override
		public void didGotStringOffset(int offset, int length)
				throws RemoteException {
		}

		@Override
		public void didGotBookMark(String bookMark) throws RemoteException {
			// Callbacks arrive on a binder thread, so the bookmark is posted to the handler to
			// touch views on the main thread.
			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(CALLBACK_DTS_BOOKMARK, bookMark));
		}
	};
	
	/** Speech Service Bind と Listner用Service Connector */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the service interface; from here on Play and the menus can act.
			mDTSS = IDTalkerSpeechService.Stub.asInterface(service);
            // Listenerの登録は必須だョ！
            try {
            	// Without this listener no bookmark callbacks arrive and the sing chain never
            	// advances past its first request.
            	mDTSS.addListenner(listener);
            	// DTalkerSpeechServiceと結びつくSongMakeの生成だよ。
            	mSongMake = new DTalker_SongMake(mDTSS);
            } catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the proxy makes Play and the menus skip service calls until a reconnect.
			mDTSS = null;
		}
	};
	
	
	/**　
	 * 歌詞自作クラス
	 *
	 */
	private class KasiView extends View
	{
		/** 歌詞 */
		private String mKasi;
		/** 表示幅 */
		private int mDisplayWidth;
		/** 表示高さ */
		private int mDisplayHeight;
		/** Alpha */
		private int mAlpha;
		/** TextColor */
		private int mTextColor;
		
		/**
		 * Starts empty, fully opaque and black; Play switches all views to white text.
		 */
		public KasiView(Context context) {
			super(context);
			mKasi = "";
			mAlpha = 255;
			mTextColor = Color.BLACK;
		}

		@Override
		protected void onSizeChanged(int w,int h,int oldw,int oldh) {
			// The size is cached for onDraw, which reads these fields instead of the canvas.
			mDisplayWidth = w;
			mDisplayHeight = h;
		}
		
		/**
		 * The caller must invalidate the view to redraw after a change.
		 */
		public void setKasi(String kasi) {
			mKasi = kasi;
		}
		public String getKasi() {
			return mKasi;
		}
		public void setTextColor(int color) {
			mTextColor = color;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int height = mDisplayHeight;
			int width = mDisplayWidth;
			// An empty lyric draws nothing, which is how rows are cleared.
			if ( mKasi.length() == 0 ) return;
			Paint paint = new Paint();
	        paint.setAntiAlias(true);
			/** 歌詞の行分割 */
			String [] kasi = mKasi.split("\n");
			int line = kasi.length;
			// 行の前後に空白を付加
			for(int i=0; i<line; i++) {
				// Two spaces on each side leave a margin before the fit-to-width scaling.
				kasi[i] = "  "+kasi[i]+"  ";
			}
			// 文字サイズの設定だよ。
			int size = (height/line)-(int)((height/line)*0.5);
			if ( size > 72 )
				size = 72;
			paint.setTextSize(size);
		    float columHeight = height/line;
		    Paint.FontMetrics fm = paint.getFontMetrics();
			// カラムの中心点に表示だよ。
			float baseY = (height/line)/2 - ((fm.ascent + fm.descent)/2);
			// Two rows are spaced with two-thirds of the gap left after the text height, instead
			// of equal halves, and the baseline and row step are recomputed to match.
			if (line == 2 ) {
			    float txtHeight = fm.ascent+fm.descent;
			    float tempX = (columHeight - txtHeight)*2/3;
			    float tempY = txtHeight/2;
			    baseY = tempX + tempY - ((fm.ascent + fm.descent)/2);
			    columHeight = (columHeight - txtHeight)*2/3 + ((fm.ascent + fm.descent)/2);
				
			}
			paint.setAlpha(mAlpha);
			paint.setColor(mTextColor);
		    paint.setFakeBoldText(true);
		    
		    // 各行を幅に収めて中央に描画
			for(int i=0; i<line; i++) {
				float colors[] = new float[1];
				float textWidth = paint.measureText(kasi[i]);
				// Over-wide text is squeezed horizontally to fit the width; the scaled width is
				// used for centering.
				if ( textWidth > width ) {
					float scl = (float)width / textWidth;
					paint.setTextScaleX(scl);
					textWidth = textWidth*scl;
				}
				// 中央寄せ
			    colors[0] = (width - textWidth)/2;
			    canvas.drawText(kasi[i], colors[0], i*columHeight+baseY, paint);
			}
		}
	};
}
