/*
 * Lets the user edit birthday-song lyrics and have them sung through a bound speech service. The
 * lyrics sit in four rows of five fields. onCreate binds the service, fills the fields from four
 * colon-separated intent strings plus a name, and wires the buttons and a focus cycle. The service
 * callback creates the DTalker_SongMake helper, which both singing and saving need. Focus changes
 * record the current row in mNowLayout, and that row is passed along when singing. On Back, the
 * rows are rebuilt and compared with the originals; if they differ, a dialog asks whether to
 * return them to the caller as the result.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 替え歌の歌詞を編集してDTalker_SongMakeクラスで歌わせるActivity
 */
public class DTalkerHappyKaeuta extends Activity implements OnFocusChangeListener {

	/**
	 * 歌詞Keyの文字列 
	 */
	protected static final String KEY_KASI_DATA1 = "dtalker_happybirtday_data1";
	/**
	 * The four data keys name both the extras read on entry and the extras returned with
	 * RESULT_OK; the name key is only read on entry.
	 */
	protected static final String KEY_KASI_DATA2 = "dtalker_happybirtday_data2";
	protected static final String KEY_KASI_DATA3 = "dtalker_happybirtday_data3";
	protected static final String KEY_KASI_DATA4 = "dtalker_happybirtday_data4";
	protected static final String KEY_KASI_NAME = "dtalker_happybirtday_name";

	/**
	 * サービスオブジェクト 
	 */
    private IDTalkerSpeechService     mTTS = null;

    /**
     * 歌作成クラス
     */
    private DTalker_SongMake mSongMake;
    
    /**
     * Activityクラスがはもっている入力フィールド
     */
    private EditText mEdit[] = new EditText[20];

    /**
     * 歌詞データ保存用
     */
    private String[] mData = new String[20];
    
    /**
     * 歌詞の各行のレイアウト
     */
    private LinearLayout[] mLayOut = new LinearLayout[4];

    /**
     * Activityクラスがはもっている歌うボタン
     */
    private Button mBtnPlay;
    
    /**
     * フォーカスを持っているレイアウトのIndex
     */
    private int mNowLayout = 0;
    
    /**
     * 呼び出し元から渡された歌詞Key1
     */
    private String mK1;
    
    /**
     * 呼び出し元から渡された歌詞Key2
     */
    private String mK2;
    
    /**
     * 呼び出し元から渡された歌詞Key4
     */
    private String mK4;
    
    /**
     * 呼び出し元から渡された歌詞Key3
     */
    private String mK3;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtalker_happybirthdaykaeuta);

    	Intent intent;
    	
    	// サービスを構築する
        intent = new Intent(IDTalkerSpeechService.class.getName());
        // Binding completes asynchronously, so mTTS and mSongMake stay null until mConnection is
        // called back, and both Play and the Back check must tolerate that.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        
        
        // Rows are ordered like the field blocks: fields 0-4 belong to row 0, 5-9 to row 1, 10-14
        // to row 2 and 15-19 to row 3.
        mLayOut[0] = (LinearLayout) findViewById(R.id.Happy_LinearLayout10);
        mLayOut[1] = (LinearLayout) findViewById(R.id.Happy_LinearLayout20);
        mLayOut[2] = (LinearLayout) findViewById(R.id.Happy_LinearLayout30);
        mLayOut[3] = (LinearLayout) findViewById(R.id.Happy_LinearLayout40);

        mEdit[ 0] = (EditText) findViewById(R.id.Happy_EditText01);
        mEdit[ 1] = (EditText) findViewById(R.id.Happy_EditText02);
        mEdit[ 2] = (EditText) findViewById(R.id.Happy_EditText03);
        mEdit[ 3] = (EditText) findViewById(R.id.Happy_EditText04);
        mEdit[ 4] = (EditText) findViewById(R.id.Happy_EditText05);
        mEdit[ 5] = (EditText) findViewById(R.id.Happy_EditText11);
        mEdit[ 6] = (EditText) findViewById(R.id.Happy_EditText12);
        mEdit[ 7] = (EditText) findViewById(R.id.Happy_EditText13);
        mEdit[ 8] = (EditText) findViewById(R.id.Happy_EditText14);
        mEdit[ 9] = (EditText) findViewById(R.id.Happy_EditText15);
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
        
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Five fields share a row, so each gets a fifth of the display width; on a 1080-pixel-wide
        // display that is 216 pixels.
        int w = disp.getWidth() / 5;
        
        for (int i=0;i<20;i++) {
        	mEdit[i].setWidth(w);
        	mEdit[i].setTextSize(12f);
        }
        
        // 歌詞データを受け取る
        mK1 = getIntent().getStringExtra(KEY_KASI_DATA1);
        // Each row string is split on ':' and its pieces fill that row's fields from the left; for
        // example "a:b:c" sets fields 0 to 2 and leaves 3 and 4 untouched.
        String [] v = mK1.split(":");
        for (int i=0,m=v.length;i<m;i++) {
        	mEdit[i].setText(v[i]);
        }

        mK2 = getIntent().getStringExtra(KEY_KASI_DATA2);
        // Row 1 starts at field 5, hence the offset; rows 2 and 3 below use 10 and 15.
        v = mK2.split(":");
        for (int i=0,m=v.length;i<m;i++) {
        	mEdit[i+5].setText(v[i]);
        }
        
        mK3 = getIntent().getStringExtra(KEY_KASI_DATA3);
        v = mK3.split(":");
        for (int i=0,m=v.length;i<m;i++) {
        	mEdit[i+10].setText(v[i]);
        }

        mK4 = getIntent().getStringExtra(KEY_KASI_DATA4);
        v = mK4.split(":");
        for (int i=0,m=v.length;i<m;i++) {
        	mEdit[i+15].setText(v[i]);
        }
        
        String name = getIntent().getStringExtra(KEY_KASI_NAME);
        // The name occupies field 14, the last of row 2, and is disabled so it cannot be edited
        // here; the reset button and the focus cycle both skip it.
        mEdit[14].setText(name);
        mEdit[14].setEnabled(false);
        
        Button	btn = (Button)findViewById(R.id.Happy_Button00);
        OnClickListener lis = new OnClickListener() {
			public void onClick(View v) {
		        // Resets the nineteen editable fields to fixed default words, leaving the name in
		        // field 14 as it is.
		        mEdit[ 0].setText("ハッピ");
		        mEdit[ 1].setText("バース");
		        mEdit[ 2].setText("デー");
		        mEdit[ 3].setText("トゥ");
		        mEdit[ 4].setText("ユ");
		        mEdit[ 5].setText("ハッピ");
		        mEdit[ 6].setText("バース");
		        mEdit[ 7].setText("デー");
		        mEdit[ 8].setText("トゥ");
		        mEdit[ 9].setText("ユ");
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
		};
		btn.setOnClickListener(lis);
        mBtnPlay = (Button) findViewById(R.id.Happy_Button02);
        lis = new OnClickListener() {
			public void onClick(View v) {
				// Nothing happens until the service has connected and the song helper exists.
				if (mSongMake == null || mTTS == null) return;
				for (int i=0;i<20;i++) {
					mData[i] = mEdit[i].getText().toString();
				}
				// All twenty fields are collected, the name is also passed separately, and
				// mNowLayout tells the helper which row has focus; a null or empty result means
				// nothing is sung.
				String str = mSongMake.makeHappyBirthday(mData, mData[14], mNowLayout);
				if (str!=null && str.length()!=0) {
			    	try {
			    		mTTS.stop();
			    		mTTS.sing(str);
			    	} catch (RemoteException e) {
			    		// A remote failure is only logged; the button stays usable for the next
			    		// press.
			    		e.printStackTrace();
			    	}
				}
			}
		};
        mBtnPlay.setOnClickListener(lis);
        
        // Builds a Down-key focus cycle: 0 through 13 in order, then 13 jumps to 15 past the
        // disabled name field, 15 through 19, and 19 wraps back to 0. Every field in the cycle
        // reports focus changes to this activity.
        for (int i=0;i<13;i++) {
        	mEdit[i].setFocusable(true);
        	mEdit[i].setFocusableInTouchMode(true);
        	mEdit[i].setOnFocusChangeListener(this);
        	mEdit[i].setNextFocusDownId(mEdit[i+1].getId());
        }
        mEdit[13].setOnFocusChangeListener(this);
        mEdit[13].setNextFocusDownId(mEdit[15].getId());
        for (int i=15;i<19;i++) {
        	mEdit[i].setFocusable(true);
        	mEdit[i].setFocusableInTouchMode(true);
        	mEdit[i].setOnFocusChangeListener(this);
        	mEdit[i].setNextFocusDownId(mEdit[i+1].getId());
        }
        mEdit[19].setOnFocusChangeListener(this);
        mEdit[19].setNextFocusDownId(mEdit[0].getId());

        // 一番目にフォーカスをあてる
        mNowLayout = 0;
        // The first highlight is light gray; once any field gains focus, onFocusChange repaints
        // the rows black and the current one dark gray.
        mLayOut[mNowLayout].setBackgroundColor(Color.LTGRAY);
        mEdit[0].requestFocus();

    }
    
    /**
     * Only gaining focus matters. All four rows are reset to black, then the row holding the
     * focused view is found by matching its id against each five-field block and painted dark
     * gray. For example, focus on field 12 falls in the 10-14 block, so mNowLayout becomes 2. A
     * view that matches no field leaves mNowLayout unchanged.
     */
    public void onFocusChange(View v,boolean hasFocus){
        if(hasFocus==true){   //EditTextにフォーカスのある場合の処理
			mLayOut[0].setBackgroundColor(Color.BLACK);
			mLayOut[1].setBackgroundColor(Color.BLACK);
			mLayOut[2].setBackgroundColor(Color.BLACK);
			mLayOut[3].setBackgroundColor(Color.BLACK);
			int id = v.getId();
			for (int i=0;i<5;i++) 
				if (id==mEdit[i].getId()) mNowLayout = 0;
			for (int i=5;i<10;i++) 
				if (id==mEdit[i].getId()) mNowLayout = 1;
			for (int i=10;i<15;i++) 
				if (id==mEdit[i].getId()) mNowLayout = 2;
			for (int i=15;i<20;i++) 
				if (id==mEdit[i].getId()) mNowLayout = 3;
			mLayOut[mNowLayout].setBackgroundColor(Color.DKGRAY);
            return;
        }else{//EditTextからフォーカスが外れた場合の処理
            return;
        }
    }
    
    /**
     * Asks the service to stop before unbinding; a remote failure during the stop is ignored so
     * the unbind still happens.
     */
    protected void onDestroy() {  
    	// サービスを切断する
    	try { if (mTTS != null) { mTTS.stop(); } } catch (RemoteException e) {   }

        if (mConnection != null) { unbindService(mConnection); }
       
        super.onDestroy(); 
    }

    /**
     * On connect, mSongMake is built on the same interface. On disconnect, only mTTS is cleared
     * and the helper is kept, which is why Play checks both.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder service) {
        	mTTS = IDTalkerSpeechService.Stub.asInterface(service);
        	mSongMake = new DTalker_SongMake(mTTS);
        }
        public void onServiceDisconnected(ComponentName className) { mTTS = null; }
    };
    
    /**
     * キーが押されたときの処理 戻るキーをオーバーライドして変更があったら保存する
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only once the helper exists; before that, the default Back behaviour
        // runs.
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
        	  // 歌詞が変更されたかチェックする
        	  if (mSongMake == null) return super.onKeyDown(keyCode, event);
        	  for (int i=0;i<20;i++) mData[i] = mEdit[i].getText().toString();
        	  // Each row is rebuilt from the current fields with ':' as separator, for row indexes
        	  // 0 to 3, and compared as a plain string with the matching received mK1 to mK4.
        	  final String str1 = mSongMake.getKasiData(mData, "", ":", 0);
        	  final String str2 = mSongMake.getKasiData(mData, "", ":", 1);
        	  final String str3 = mSongMake.getKasiData(mData, "", ":", 2);
        	  final String str4 = mSongMake.getKasiData(mData, "", ":", 3);
        	  // If the lyrics are unchanged, the activity finishes without setting a result.
        	  if (mK1.equals(str1) && 
        		  mK2.equals(str2) &&
        		  mK3.equals(str3) &&
        		  mK4.equals(str4)) {
        		  // 変更されてない場合はActivityを終了する
        		  finish();
        		  return super.onKeyDown(keyCode, event);
        	  } else {
        		  // 変更された場合はダイアログを出して変更された事を報告する
        		  final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		  builder.setMessage(getString(R.string.happy_change_yes_no));
        		  builder.setCancelable(false);
        		  builder.setPositiveButton("Yes",
        				  new DialogInterface.OnClickListener() {
        			  @Override
        			  public void onClick(DialogInterface dialog, int id) {
        				  // Yes - 変更された事を呼び出し元に通知して終える
        				  Intent intent = new Intent();
        				  // Yes returns all four rebuilt rows under the same keys they arrived
        				  // with, so the caller can keep them.
        				  intent.putExtra(KEY_KASI_DATA1, str1);
        				  intent.putExtra(KEY_KASI_DATA2, str2);
        				  intent.putExtra(KEY_KASI_DATA3, str3);
        				  intent.putExtra(KEY_KASI_DATA4, str4);
        				  DTalkerHappyKaeuta.this.setResult(RESULT_OK, intent);
        				  dialog.cancel();
        				  DTalkerHappyKaeuta.this.finish();
        			  }
        		  });
        		  builder.setNegativeButton("No",
        				  new DialogInterface.OnClickListener() {
        			  @Override
        			  public void onClick(DialogInterface dialog, int id) {
        				  // No finishes without setResult, so the caller receives the default
        				  // canceled result.
        				  dialog.cancel();
        				  // No - 何もせずに終える
        				  DTalkerHappyKaeuta.this.finish();
        			  }
        		  });
        		  AlertDialog alert = builder.create();
        		  alert.show();
        	  }
        	  return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
