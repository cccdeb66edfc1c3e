/*
 * Lets the user edit the lyrics of a four-line birthday song, five fields per line, and hear the
 * focused line sung by the speech engine. The four lines arrive in the starting intent as
 * colon-joined strings, and the name arrives separately and goes into field 14. The song builder
 * is created only when the engine reports that it has opened, so playing and the change check both
 * depend on that callback. Focus changes record which line is current and highlight its row, and
 * the play button passes that line number to the builder. On back or up, the fields are rejoined
 * and compared with the originals, and changed lyrics are returned as the activity result only if
 * the user confirms.
 */
package jp.co.dorvavio.dtalker_android.happybirthday;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

public class DTalkerHappyKaeuta extends AppCompatActivity implements View.OnFocusChangeListener {

	protected static final String KEY_KASI_DATA1 = "dtalker_happybirthday_data1";
	protected static final String KEY_KASI_DATA2 = "dtalker_happybirthday_data2";
	protected static final String KEY_KASI_DATA3 = "dtalker_happybirthday_data3";
	protected static final String KEY_KASI_DATA4 = "dtalker_happybirthday_data4";
	protected static final String KEY_KASI_NAME = "dtalker_happybirthday_name";
	protected static final String KEY_VOICE_NO = "dtalker_happybirthday_voice";
	private static final String PREF_VOICE = "dtalker_filespeak_voice";
	private Button mBtnPlay;
	private Context mContext;
	private DTalkerTtsCntl mTTS = null;
	/**
	 * These original strings from the intent are what the back-key check compares freshly joined
	 * fields against to decide whether to ask about saving.
	 */
	private String mK1; // 変更前 の 元々の データ1
	private String mK2;// 変更前 の 元々の データ2
	private String mK3;// 変更前 の 元々の データ3
	private String mK4;// 変更前 の 元々の データ4
	private String mN;// 変更前 の 元々の 名前
	private int mVoice;
	/**
	 * The twenty fields are kept in reading order: 0-4 are line one, 5-9 line two, 10-14 line
	 * three with 14 holding the name, and 15-19 line four.
	 */
	private EditText[] mEdit = new EditText[20];
	private String[] mData = new String[20];
	private LinearLayout[] mLayOut = new LinearLayout[4];
	/**
	 * This is the line (0-3) that the play button sings and whose row is highlighted; it is set
	 * from the focused field.
	 */
	private int mNowLayout = 0;
	/**
	 * The builder stays null until the engine's open callback runs, so the play and back-key
	 * handlers check it before use.
	 */
	private DTalker_SongMake mSongMake;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtalker_happybirthdaykaeuta);
		mContext = this;
		// ActionBar設定
		Toolbar myToolbar = findViewById(R.id.dtalker_happybirthday_kaeuta_toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.dtalkericon72);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		mVoice = intent.getIntExtra(KEY_VOICE_NO, 0);
		mTTS = new DTalkerTtsCntl(this);
		DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener listener = new DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener(){
			@Override
			public void onDtalkerOpenDone(int err) {
				mSongMake = new DTalker_SongMake(mTTS);
				return;
			}
		};
		mTTS.setOnDtalkerTtsCntlOpenDoneListener(listener);
		mTTS.openDTalker(mVoice);
		mLayOut[0] = (LinearLayout) findViewById(R.id.Happy_LinearLayout10);
		mLayOut[1] = (LinearLayout) findViewById(R.id.Happy_LinearLayout20);
		mLayOut[2] = (LinearLayout) findViewById(R.id.Happy_LinearLayout30);
		mLayOut[3] = (LinearLayout) findViewById(R.id.Happy_LinearLayout40);
		// パーツの取得
		mEdit[0] = (EditText) findViewById(R.id.Happy_EditText01);
		mEdit[1] = (EditText) findViewById(R.id.Happy_EditText02);
		mEdit[2] = (EditText) findViewById(R.id.Happy_EditText03);
		mEdit[3] = (EditText) findViewById(R.id.Happy_EditText04);
		mEdit[4] = (EditText) findViewById(R.id.Happy_EditText05);
		mEdit[5] = (EditText) findViewById(R.id.Happy_EditText11);
		mEdit[6] = (EditText) findViewById(R.id.Happy_EditText12);
		mEdit[7] = (EditText) findViewById(R.id.Happy_EditText13);
		mEdit[8] = (EditText) findViewById(R.id.Happy_EditText14);
		mEdit[9] = (EditText) findViewById(R.id.Happy_EditText15);
		mEdit[10] = (EditText) findViewById(R.id.Happy_EditText21);
		mEdit[11] = (EditText) findViewById(R.id.Happy_EditText22);
		mEdit[12] = (EditText) findViewById(R.id.Happy_EditText23);
		mEdit[13] = (EditText) findViewById(R.id.Happy_EditText24);
		mEdit[14] = (EditText) findViewById(R.id.Happy_EditText25);
		mEdit[15] = (EditText) findViewById(R.id.Happy_EditText31);
		mEdit[16] = (EditText) findViewById(R.id.Happy_EditText32);
		mEdit[17] = (EditText) findViewById(R.id.Happy_EditText33);
		mEdit[18] = (EditText) findViewById(R.id.Happy_EditText34);
		mEdit[19] = (EditText) findViewById(R.id.Happy_EditText35);
		int width = 0;
		// スクリーンの幅を取得する
		if(Build.VERSION.SDK_INT < 30){
			width = getScreenWidthOldApi();
		}else{
			// 以下は、Android 11 からはこちらを使うという記述の方法。
			width = getWindowManager().getCurrentWindowMetrics().getBounds().width();
		}
		// Each field gets a fifth of the window width so that a line of five fits across; for
		// example, a 1080-pixel window gives 216 pixels per field.
		int width_one = width/5;
		for (int i = 0; i < 20; i++) {
			mEdit[i].setWidth(width_one);
			mEdit[i].setTextSize(12);
			// Ids are replaced by the array index 0-19, and both the focus-order links and
			// onFocusChange rely on these ids.
			mEdit[i].setId(i);
			mEdit[i].setLines(1);
			mEdit[i].setTextColor(Color.WHITE);
		}
		intent = getIntent();
		mK1 = intent.getStringExtra(KEY_KASI_DATA1);
		// Each line string is split on ':' and spread over its five fields from the left; fields
		// beyond the number of pieces are left untouched.
		String[] data = mK1.split(":");
		int n = data.length;
		for (int i = 0; i < n; i++) {
			mEdit[i].setText(data[i]);
		}
		mK2 = intent.getStringExtra(KEY_KASI_DATA2);
		data = mK2.split(":");
		n = data.length;
		for (int i = 0; i < n; i++) {
			mEdit[5 + i].setText(data[i]);
		}
		// When the third line has the form getKasiData produces, such as "a:b:c:d:\n", its fifth
		// piece "\n" lands in field 14. Setting the name afterwards replaces it, so this order
		// matters.
		mK3 = intent.getStringExtra(KEY_KASI_DATA3);
		data = mK3.split(":");
		n = data.length;
		for (int i = 0; i < n; i++) {
			mEdit[10 + i].setText(data[i]);
		}
		mK4 = intent.getStringExtra(KEY_KASI_DATA4);
		data = mK4.split(":");
		n = data.length;
		for (int i = 0; i < n; i++) {
			mEdit[15 + i].setText(data[i]);
		}
		mN = intent.getStringExtra(KEY_KASI_NAME);
        mEdit[14].setText(mN);
		mEdit[14].setEnabled(true);
		Button button = (Button) findViewById(R.id.Happy_Button00);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This resets every field except the name (14) to the standard lyric.
				mEdit[0].setText("ハッピ");
				mEdit[1].setText("バース");
				mEdit[2].setText("デー");
				mEdit[3].setText("トゥ");
				mEdit[4].setText("ユ");
				mEdit[5].setText("ハッピ");
				mEdit[6].setText("バース");
				mEdit[7].setText("デー");
				mEdit[8].setText("トゥ");
				mEdit[9].setText("ユ");
				mEdit[10].setText("ハッピ");
				mEdit[11].setText("バース");
				mEdit[12].setText("デー");
				mEdit[13].setText("ディア");
				mEdit[15].setText("ハッピ");
				mEdit[16].setText("バース");
				mEdit[17].setText("デー");
				mEdit[18].setText("トゥ");
				mEdit[19].setText("ユ");
			}
		});
		mBtnPlay = (Button) findViewById(R.id.Happy_Button02);
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All twenty fields are copied on each press, but the builder then uses only the
				// current line's five fields, or four fields plus the name for line three.
				for(int i = 0; i < 20; i++){
					mData[i] = mEdit[i].getText().toString();
				}
				if(mSongMake == null) {
					return;
				}
				String msg = mSongMake.makeHappyBirthday(mData, mData[14], mNowLayout);
				if(msg == null) {
					return;
				}
				if(msg.length() == 0) {
					return;
				}
				// Any current output is stopped before the new line is sung.
				mTTS.stop();
				mTTS.sing(msg, 0);
			}
		});
		for (int i = 0; i < 20; i++) {
			mEdit[i].setFocusable(true);
			mEdit[i].setFocusableInTouchMode(true);
			mEdit[i].setOnFocusChangeListener(this);
		}
		// 0 1 2 3 4
		mEdit[0].setNextFocusDownId(mEdit[1].getId());
		mEdit[0].setNextFocusRightId(mEdit[1].getId());
		mEdit[0].setNextFocusLeftId(mEdit[19].getId());
		for (int i = 1; i < 19; i++) {
			mEdit[i].setNextFocusDownId(mEdit[i+1].getId());
			mEdit[i].setNextFocusRightId(mEdit[i+1].getId());
			mEdit[i].setNextFocusLeftId(mEdit[i-1].getId());
		}
		// 5 6 7 8 9
		// 10 11 12 13 14
		// 15 16 17 18 19
		mEdit[19].setNextFocusDownId(mEdit[0].getId());
		mEdit[19].setNextFocusRightId(mEdit[0].getId());
		mEdit[19].setNextFocusLeftId(mEdit[18].getId());
		// The screen starts with line one selected, and only its row gets the highlight border.
		mNowLayout = 0;
		mLayOut[0].setBackgroundResource(R.drawable.happybirthday_border2);
		mLayOut[1].setBackgroundResource(R.drawable.happybirthday_border2);
		mLayOut[2].setBackgroundResource(R.drawable.happybirthday_border2);
		mLayOut[3].setBackgroundResource(R.drawable.happybirthday_border2);
		mLayOut[mNowLayout].setBackgroundResource(R.drawable.happybirthday_border3);
	} // onCreate
	// フォーカスの変化
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus does nothing. For example, when field 12 gains focus it matches the third
		// loop, so mNowLayout becomes 2 and row 2 is highlighted.
		if (hasFocus) {
			mLayOut[0].setBackgroundResource(R.drawable.happybirthday_border2);
			mLayOut[1].setBackgroundResource(R.drawable.happybirthday_border2);
			mLayOut[2].setBackgroundResource(R.drawable.happybirthday_border2);
			mLayOut[3].setBackgroundResource(R.drawable.happybirthday_border2);
			// If the id matches no field, mNowLayout keeps its previous value and that row is
			// highlighted again.
			int id = v.getId();
			for (int i = 0; i < 5; i++) {
				if (id == mEdit[i].getId())
					mNowLayout = 0;
			}
			for (int i = 5; i < 10; i++) {
				if (id == mEdit[i].getId())
					mNowLayout = 1;
			}
			for (int i = 10; i < 15; i++) {
				if (id == mEdit[i].getId())
					mNowLayout = 2;
			}
			for (int i = 15; i < 20; i++) {
				if (id == mEdit[i].getId())
					mNowLayout = 3;
			}
			mLayOut[mNowLayout].setBackgroundResource(R.drawable.happybirthday_border3);
		}
	} // onFocusChange(View v, boolean hasFocus)
	@Override
	protected void onDestroy() {
		// Playback is stopped and the engine closed before the activity is torn down.
		mTTS.stop();
		mTTS.closeDTalker();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// The up button goes through the back-key handler, so it gets the same unsaved-changes
			// check.
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		return (true);
	}
	// ここから下にキーを押したときの処理を記述する
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 戻るキーで　変更なしなら 終了
			// The fields are rejoined with the builder's own getKasiData, giving the same form as
			// the intent strings, so unchanged lyrics compare equal.
			for(int i = 0; i < 20; i++){
				mData[i] = mEdit[i].getText().toString();
			}
			// Before the engine has opened there is no builder to join the lines, so the activity
			// finishes without setting a result.
			if(mSongMake == null) {
				finish();
				return super.onKeyDown(keyCode, event);
			}
			final String kasi1 = mSongMake.getKasiData(mData, "", ":", 0);
			final String kasi2 = mSongMake.getKasiData(mData, "", ":", 1);
			final String kasi3 = mSongMake.getKasiData(mData, "", ":", 2);
			final String kasi4 = mSongMake.getKasiData(mData, "", ":", 3);
			final String name = mEdit[14].getText().toString();
			if( mK1.equals(kasi1) && mK2.equals(kasi2) && mK3.equals(kasi3) && mK4.equals(kasi4) && mN.equals(name)){
				finish();
				return super.onKeyDown(keyCode, event);
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(DTalkerHappyKaeuta.this);
			alertDialog.setMessage(getString(R.string.happy_change_yes_no));
			alertDialog.setCancelable(false);
			// Yes returns all four joined lines and the name with RESULT_OK, while No finishes
			// without calling setResult.
			alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra(KEY_KASI_DATA1, kasi1);
					intent.putExtra(KEY_KASI_DATA2, kasi2);
					intent.putExtra(KEY_KASI_DATA3, kasi3);
					intent.putExtra(KEY_KASI_DATA4, kasi4);
					intent.putExtra(KEY_KASI_NAME, name);
					setResult(RESULT_OK, intent);
					dialog.cancel();
					finish();
				}
			});
			alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			alertDialog.create().show();
			// Returning true consumes the key, so the activity stays open until a button is
			// chosen; setCancelable(false) keeps the dialog from being dismissed any other way.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * This is used below API 30 and reads the size from the default Display, while newer versions
	 * read the current window bounds instead.
	 */
	private int getScreenWidthOldApi(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;		
	}
}
