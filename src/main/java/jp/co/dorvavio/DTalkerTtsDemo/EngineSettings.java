/*
 * Shows a list of speech-engine settings and lets the user change them through single-choice
 * dialogs, check toggles and a reset row. The settings are stored as one comma-separated line in
 * DTalkerDict/DTalkerAndroidTts.dat on external storage. onResume parses that file into the int
 * fields, makeMenuList turns the fields into MenuItem rows and MenuItemAdapter draws them; each
 * change writes a field and rebuilds the adapter, and onStop writes the fields back. The field
 * order (voice, tone, volume, intonation, baisoku, symbols, number analysis, romaji numbers, warp,
 * demo) must be the same in the parse and in the write. One row opens the user dictionary list,
 * and another runs a two-step dictionary update on worker threads whose status codes come back
 * through two Handlers.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * DTalker Ttsのエンジン設定画面
 */
public class EngineSettings extends Activity {

    /** Menu List*/
    private ListView mListV = null;

    /*
     * エンジン設定の値
     * DTalkerDict/DTalkerAndroidTts.datの値に従う
     * ,で区切られている
     * 
     * esID0	発声者
     * esID1	音程
     * esID2	音量
     * esID3	標準
     * esID4	文字列解析
     * esID5	記号
     * esID6	数字解析
     * esID7	ローマ字入力数字解析
     * esID8	遠吠モード
     * esID9	デモモード
     * 
     * 音程は画面上では 音程-1 として表示する
     */
    
    private String mEngineConfig = "0,3,7,1,0,0,1,4,0,0";	// エンジン設定ファイルの内容
    
    /**
     * Derived from mVoice: 0 gives the first fixed name and any other value gives the second; it
     * is recomputed in onResume and makeMenuList and appended to the voice row's text.
     */
    private String mVoiceName = "太郎";	// 発声者の名前
    /**
     * Also used directly as the preselected index into the voice list dialog, and set back from
     * the tapped index.
     */
    private int mVoice = 0;			// 発声者　0:太郎　1:花子
    /**
     * Stored one higher than it is shown and than its dialog index; for example, a stored 3 is
     * shown as 2 and preselects index 2.
     */
    private int mTone = 3;			// 音程
    /**
     * Used unchanged as the index into volume_list and as the value shown in its row.
     */
    private int mVolume = 7;		// 音量
    private int mIntonation = 1;	// 標準
    /**
     * Toggled between 0 and 1 by row 51; any nonzero value from the file shows the row as checked.
     */
    private int mBaisoku = 0;		// 文字列解析
    private int mKigouYomi = 0;		// 記号
    private int mNumAnalysis = 1;	// 数字解析
    private int mRomajiNum = 4;		// ローマ字入力数字解析
    /**
     * No row changes this value; it is only read from the file and written back, and the reset row
     * leaves it as it is.
     */
    private int mWarp = 0;			// 遠吠モード
    /**
     * Read only when the file line has a tenth field, and always written as the tenth field.
     */
    private int mDemo = 0;			// デモモード
    
    /** Dialog Object */
    AlertDialog.Builder dlgS;
    
    /* Context */
    private Context mContext;
    
    /**
     * Menu Item クラス
     *
     */
    public class MenuItem {
      /**
       * The menu ID that clickedItem switches on, which is independent of the row's position in
       * the list.
       */
      private int id;
      private boolean enabled;
      private String text1;
      private String text2;
      private boolean imageEnabled;
      private int imageOnResID;
      private int imageOffResID;
      /**
       * 1 means checked and 0 unchecked; the default -1 means the row has no check state, so
       * getView shows the off image and announces no state.
       */
      private int checkSts;

      /**
       * Starts as an enabled row with empty texts, no image and no check state; makeMenuList sets
       * the rest through the setters.
       */
      public MenuItem(int input_id) {
          this.id = input_id;
          this.enabled = true;
          this.text1 = "";
          this.text2 = "";
          this.imageEnabled = false;
          this.imageOnResID = 0;
          this.imageOffResID = 0;
          this.checkSts = -1;
      }
      
      public int getId() {
          return this.id;
      }

      public void setId(int input_id) {
          this.id = input_id;
      }
      
      public boolean getEnable()
      {
    	  return this.enabled;
      }
      
      public void setEnable(boolean e)
      {
          this.enabled = e;
      }

      public String getText1()
      {
    	  return this.text1;
      }
      
      public void setText1(String t)
      {
    	  this.text1 = t;
      }
      
      public String getText2()
      {
    	  return this.text2;
      }

      public void setText2(String t)
      {
    	  this.text2 = t;
      }
      
      public boolean getImageEnable()
      {
    	  return this.imageEnabled;
      }

      public void setImageEnable(boolean e)
      {
          this.imageEnabled = e;
      }
      
    public int getImageOnResID()
    {
  	  return this.imageOnResID;
    }
    
    public void setImageOnResID(int id)
    {
        this.imageOnResID = id;
    }
    
    public int getImageOffResID()
    {
  	  return this.imageOffResID;
    }
    
    public void setImageOffResID(int id)
    {
        this.imageOffResID = id;
    }

    public int getCheckSts()
    {
  	  return this.checkSts;
    }
    
    public void setCheckSts(int on)
    {
        this.checkSts = on;
    }

    
    }
    
    /**
     * MenuItemAdapter クラス
     *
     */
    public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
        /**
         * The same list that is handed to the superclass; getView reads rows from it by position.
         */
        private ArrayList<MenuItem> items;
        private LayoutInflater inflater;
        
        public MenuItemAdapter(Context context, int textViewResourceId, ArrayList<MenuItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when the list supplies one, fills both texts, the icon and the
         * enabled state, and builds a content description for accessibility. For example, an
         * enabled checked row with texts "A" and "B" gives "A,B" followed by the settings_CheckOn
         * string.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.settings_row, null);
            }

            MenuItem item = items.get(position);
            if (item != null) {
                TextView t1 = (TextView) v.findViewById(R.id.toptext);
                TextView t2 = (TextView) v.findViewById(R.id.bottomtext);
                ImageView iv = (ImageView) v.findViewById(R.id.imageicon);
                StringBuilder txt = new StringBuilder();
                
                if ( t1 != null ){
                    t1.setText(item.getText1());
                    
                    // A disabled row is drawn gray, and ",Disabled" is added to the spoken
                    // description.
                    if ( item.enabled )
                    {
                    	t1.setTextColor(Color.WHITE);
                    	txt.append(item.getText1());
                    }
                    else
                    {
                    	t1.setTextColor(Color.GRAY);
                    	txt.append(item.getText1() + ",Disabled");
                    }
                }
                
                if ( t2 != null ){
                    t2.setText(item.getText2());
                    txt.append("," + item.getText2());
                }

                // The check state picks between the on and off images; the arrow rows use the same
                // drawable for both, so only the check rows change.
                if ( item.getImageEnable() )
                {
                	if ( item.getCheckSts() == 1 ) {
                		iv.setBackgroundResource(item.getImageOnResID());
                		txt.append(getString(R.string.settings_CheckOn));
                	}
                	else if ( item.getCheckSts() == 0 ) {
                		iv.setBackgroundResource(item.getImageOffResID());
                		txt.append(getString(R.string.settings_CheckOff));
                	}
                	else {
                		iv.setBackgroundResource( item.getImageOffResID());
                	}
                	
                	iv.setVisibility( View.VISIBLE);
                }
                else
                {
        		  // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an
        		  // icon keep the same layout.
        		  iv.setVisibility( View.INVISIBLE);
                }
                
                //Accessibility 
                v.setContentDescription(txt.toString());
                
                /* 無効化 */
                if ( item.enabled ){
                    v.setEnabled(true);
                }
                else
                {
                    v.setEnabled(false);
                }
            }
            return v;
        }
    }

    
    // エンジン辞書更新
    /** 辞書更新クラスのインスタンス */
    UpdateDTalkerDict mUpdate = null;

    /* Progress Dialog */
    ProgressDialog mProgressDialog = null;	

    /**
     * アップデート確認のスレッド処理*/
    
    private Runnable runnableA = new Runnable(){
    	
    	// Runs on a worker thread: it runs the check step, posts the status to handlerA, and then
    	// dismisses the progress dialog that updateDictionary showed.
    	public void run(){

    		File extstr = Environment.getExternalStorageDirectory();
    		String extPath = extstr.getPath() + "/DTalkerDict";
    		// mUpdate must already be set, as updateDictionary does before starting this thread;
    		// the false flag marks the check-only step, as opposed to runnableB's true.
    		int sts = mUpdate.checkUpdtAndCopy( extPath, false );
									
			// The status code travels as Message.what, which handlerA's branches compare.
			handlerA.sendMessage(handlerA.obtainMessage(sts, null));
			
    		mProgressDialog.dismiss();
    	}

    };


    /**
     * Created along with the activity on its main thread, so dispatchMessage runs there and can
     * show dialogs. A status of 1 asks whether to update, 0 reports that nothing is needed, and a
     * negative status reports a failure.
     */
    private Handler handlerA = new Handler()
	{
		public void dispatchMessage(Message msg)
		{
			//更新-------------------------------------------
			if ( msg.what == 1 )
			{
	    		AlertDialog.Builder dlgA = new AlertDialog.Builder(mContext);
	    		dlgA.setTitle( R.string.settings_Msg13 );
				dlgA.setMessage( R.string.settings_Msg13_2) ;
	    		// Yes rebuilds the same DTalkerDict path and starts the second step through
	    		// updateB.
	    		dlgA.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
	    			File extstr = Environment.getExternalStorageDirectory();
	        		String extPath = extstr.getPath() + "/DTalkerDict";
	    			updateB( extPath );
		    		}
		    	});
	    		dlgA.setNegativeButton("No", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
		    		}
		    	});

	    		dlgA.show();
			}

			//アップデートが必要ない-------------------------------------------
			if ( msg.what == 0 )
			{
	    		AlertDialog.Builder dlgA = new AlertDialog.Builder(mContext);
	    		dlgA.setTitle( R.string.settings_Msg13 );
				dlgA.setMessage( R.string.settings_Msg13_1) ;
	    		dlgA.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
		    		}
		    	});

	    		dlgA.show();
			}

			//アップデートが失敗-------------------------------------------
			if ( msg.what < 0 )
			{
	    		AlertDialog.Builder dlgA = new AlertDialog.Builder(mContext);
	    		dlgA.setTitle( R.string.settings_Msg13 );
				dlgA.setMessage( R.string.settings_Msg13_3) ;
	    		dlgA.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
		    		}
		    	});

	    		dlgA.show();
			}
			else
			{
				// This else branch belongs only to the negative check, so codes 0 and 1 also reach
				// super.dispatchMessage after their dialog is shown.
				super.dispatchMessage( msg );
			}
			
	    }
	};

	/**
	 * Same flow as runnableA, but passes true to the updater and reports its status to handlerB.
	 */
	private Runnable runnableB = new Runnable(){
    	
    	public void run(){

    		File extstr = Environment.getExternalStorageDirectory();
    		String extPath = extstr.getPath() + "/DTalkerDict";
    		int sts = mUpdate.checkUpdtAndCopy( extPath, true );
									
			handlerB.sendMessage(handlerB.obtainMessage(sts, null));
			
    		mProgressDialog.dismiss();
    	}

    };

    private Handler handlerB = new Handler()
	{
		public void dispatchMessage(Message msg)
		{
			// Only the codes 1, 0 and -1 produce a dialog; any other code, for example -2, goes
			// straight to super.dispatchMessage.
			if ( msg.what == 0 || msg.what == 1 || msg.what == -1 )
        	{
        		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                dlg.setTitle(R.string.settings_Msg13);
                
        		// 0 and -1 share the settings_Msg13_5 message, while 1 gets settings_Msg13_4.
        		if ( msg.what <= 0 )
        		{
                    dlg.setMessage(R.string.settings_Msg13_5);
        		}
        		if ( msg.what == 1 )
        		{
        			dlg.setMessage(R.string.settings_Msg13_4);
        		}
        		

        		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                
                dlg.show();
        	}
			else
			{
				super.dispatchMessage( msg );
			}
			
	    }
	};



	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtsettings);

        // Kept for the handlers, whose anonymous classes build their dialogs from this context.
        mContext = this;
		
		mListV = (ListView) findViewById(R.id.ListView01);
		mListV.setDividerHeight(5);
        mListV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView list = (ListView) parent;
                // The adapter's MenuItem is passed on together with its position; clickedItem
                // decides what to do by the item's id.
                MenuItem item = (MenuItem) list.getItemAtPosition(position);
                if (item != null) {
                	clickedItem(item , position);
                }
            }
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * When the file is missing or unreadable, the exceptions are swallowed and mEngineConfig keeps
	 * its last value, which at first is the built-in default line, so the fields below are still
	 * parsed from something.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		//エンジン設定ファイルを読み込む
		File extstr = Environment.getExternalStorageDirectory();
		String destFile = extstr.getPath() + "/DTalkerDict" + "/DTalkerAndroidTts.dat";
		
		FileInputStream fin = null;
		try {
			
			fin = new FileInputStream( destFile );
			
			//ファイルサイズ
			int fileSize = fin.available();
			
			//バッファーを生成
			byte[] values = new byte[ fileSize ];
			
			fin.read(values);
			fin.close();
			
			//改行削除
	        mEngineConfig = (new String( values )).replace("\n", "");
		}
		catch ( FileNotFoundException e )
		{
		}
		catch ( IOException e )
		{
		}
		finally
		{
			if ( fin != null )
			{
				try { fin.close(); } catch ( IOException e ) { }
			}
		}

		// ,で分離
		String[] EngineConfig = mEngineConfig.split(",");
		
		// At least nine fields are needed. For example, "0,3,7,1,0,0,1,4,0" has nine, so the first
		// nine fields are parsed and mDemo keeps its current value; a line with eight fields
		// changes nothing.
		if ( EngineConfig.length > 8 )
		{
			// 数値化
			try
			{
				// If a field fails to parse, the fields before it keep their new values and the
				// rest keep their old ones.
				mVoice = Integer.parseInt(EngineConfig[0]);
				mTone = Integer.parseInt(EngineConfig[1]);
				mVolume = Integer.parseInt(EngineConfig[2]);
				mIntonation = Integer.parseInt(EngineConfig[3]);
				mBaisoku = Integer.parseInt(EngineConfig[4]);
				mKigouYomi = Integer.parseInt(EngineConfig[5]);
				mNumAnalysis = Integer.parseInt(EngineConfig[6]);
				mRomajiNum = Integer.parseInt(EngineConfig[7]);
				mWarp = Integer.parseInt(EngineConfig[8]);
				
				if ( EngineConfig.length > 9 )
				{
					// The tenth field is optional so that a nine-field line is still accepted.
					mDemo = Integer.parseInt(EngineConfig[9]);
				}
			}
			catch ( NumberFormatException e )
			{	
			}
		}
		
		//声の種類設定
		if ( mVoice == 0 )
			mVoiceName = "太郎";
		else
			mVoiceName = "花子";

		//Menu setup
		ArrayList<MenuItem> MenuItemlist = makeMenuList();
		if (MenuItemlist != null) {
			// A new adapter is set on each resume, so the rows always reflect the values that were
			// just read.
			MenuItemAdapter adapter = new MenuItemAdapter(this,	R.layout.settings_row, MenuItemlist);
	        mListV.setAdapter(adapter);

	        mListV.invalidate();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Writes every field on each stop, overwriting the file, so changes are saved even if the
	 * activity is never resumed again.
	 */
	@Override
	public void onStop() {
		
		//パスを組み立てる
		File extstr = Environment.getExternalStorageDirectory();
		String destPath = extstr.getPath() + "/DTalkerDict";
		String destFile = extstr.getPath() + "/DTalkerDict" + "/DTalkerAndroidTts.dat";
		
		File f = new File( destPath );
		FileOutputStream fos = null;
		if ( !f.exists() )
		{
			// The directory is created first so that FileOutputStream can create the file inside
			// it.
			f.mkdirs();
		}
			
		try
		{
	    	fos = new FileOutputStream(destFile, false);
	    	// Each value is written as decimal text with a comma between values and a newline at
	    	// the end, in the order onResume parses them; the default fields produce
	    	// "0,3,7,1,0,0,1,4,0,0" plus a newline.
	    	fos.write(String.valueOf(mVoice).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mTone).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mVolume).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mIntonation).getBytes());	//標準
	    	fos.write(',');
	    	fos.write(String.valueOf(mBaisoku).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mKigouYomi).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mNumAnalysis).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mRomajiNum).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mWarp).getBytes());
	    	fos.write(',');
	    	fos.write(String.valueOf(mDemo).getBytes());
	    	fos.write('\n');
	    	fos.close();
	    	
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if ( fos != null )
			{
				try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		// The superclass is called only after the write has been tried.
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		switch( keyCode ){
        // The back key finishes the activity directly and reports the key as consumed.
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        default:
		}
		return super.onKeyDown( keyCode, event );
	}
	
	/**
	 * メニュー項目のクリック時の動作
	 * @param item　メニューアイテム
	 * @param position 選択ポジション
	 */
	private void clickedItem(MenuItem item, int position){
		// Maps a row ID to an action: IDs 1, 3, 4, 5 and 7 open dialog modes 0, 2, 3, 4 and 5; IDs
		// 6, 8, 51 and 11 toggle or reset through checkSetUnset; IDs 12 and 13 start other work;
		// any other ID does nothing.
		switch (item.getId()) {
		case 1:
			singleChoiceDialog(0,position);
			break;
		case 3:
			singleChoiceDialog(2,position);
			break;
		case 4:
			singleChoiceDialog(3,position);
			break;
		case 5:
			singleChoiceDialog(4,position);
			break;
		case 6:
			checkSetUnset(0 , item, position);		//記号設定
			break;
		case 7:
			singleChoiceDialog(5,position);
			break;
		case 8:
			checkSetUnset(1 , item, position);		//数字解析設定
			break;
		case 11:
			checkSetUnset(4 , item, position);		//初期値に戻す
			break;
		case 12:
			// Opens the user dictionary list with the speakable extra set to 1.
			Intent intent = new Intent(this, DTalkerUserDictList.class);
	        intent.putExtra(IDTalkerUserDictList.USER_DICT_SPEAKABLE, 1);
	        intent.setAction("android.intent.action.VIEW");
	        startActivity(intent);
			break;
		case 13:
			updateDictionary();
			break;
		case 51://baisoku
			checkSetUnset(5 , item, position);		
			break;
		}
	}
	
    /**
     * Single Choice Dialog
     */

    int nowValue = 0;

	/**
	 * The mode chooses the dialog title, the choices and the preselected index; nowValue is a
	 * shared field that the click listener overwrites with the tapped index.
	 */
	private void singleChoiceDialog(int mode , int position){

		String title = "";
		String[] str_items = (String[])null;

        switch (mode) {
            case 0:
            	title = getString(R.string.settings_Msg01);
                str_items = getResources().getStringArray(R.array.voice_list_Japanese1_1);
                nowValue = mVoice;
                break;
            case 2:
            	title = getString(R.string.settings_Msg03);
            	str_items = getResources().getStringArray(R.array.tone_list);
            	// Turns the stored tone into a zero-based index; a stored tone of 1 preselects
            	// index 0.
            	nowValue = mTone-1;
                break;
            case 3:
            	title = getString(R.string.settings_Msg04);
                str_items = getResources().getStringArray(R.array.volume_list);
                nowValue = mVolume;
                break;
            case 4:
            	title = getString(R.string.settings_Msg05);
                str_items = getResources().getStringArray(R.array.intonation_list);
                nowValue = mIntonation;
                break;
            case 5:
            	title = getString(R.string.settings_Msg07);
                str_items = getResources().getStringArray(R.array.romajinum_list);
                nowValue = mRomajiNum;
                break;
         }
		
		// The title comes from the same string that prefixes the row text in makeMenuList, and the
		// dialog drops its last character; each mode passed in sets a title, so the title is never
		// empty here.
		dlgS = new AlertDialog.Builder(this);
		
		// タイトル末尾の1文字を除く
        dlgS.setTitle(title.substring(0, title.length() - 1));
        
		// A tap applies the choice at once and closes the dialog; there is no OK button.
		dlgS.setSingleChoiceItems(str_items, nowValue, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		
	    		nowValue = whichButton;
	    		
                switch (mode) {
                    case 0:
                    	mVoice = nowValue;
                    	break;
                    case 2:
                    	// Reverses the shift made when opening, so tapping index 0 stores a tone
                    	// of 1.
                    	mTone = nowValue+1;
                    	break;
                    case 3:
                    	mVolume = nowValue;
                    	break;
                    case 4:
                    	mIntonation = nowValue;
                    	break;
                    case 5:
                    	mRomajiNum = nowValue;
                    	break;
                 }
	    		
				// Saves the first visible position and its pixel offset so the rebuilt list can be
				// restored to the same scroll; this needs at least one visible child, which holds
				// while a row has just been tapped.
				int top = mListV.getFirstVisiblePosition();
				int topY = mListV.getChildAt(0).getTop();
				ArrayList<MenuItem> MenuItemlist = makeMenuList();
				MenuItemAdapter adapter = new MenuItemAdapter(EngineSettings.this,	R.layout.settings_row, MenuItemlist);
		        ListView lv = (ListView) findViewById(R.id.ListView01);
		        lv.setAdapter(adapter);
		        lv.setSelectionFromTop(top, topY);
		        lv.invalidateViews();
		        // Closes the dialog once the field is set and the list is rebuilt.
		        dialog.cancel();
		        }
		    });

		// Cancel needs no undo, because a field changes only when a choice is tapped.
		dlgS.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {

		    }
	    });
		dlgS.show();
	}
	
	/**
	 * Flips a setting based on the row's displayed check state rather than reading the field; for
	 * the check rows that state comes from the field, so the two agree.
	 */
	private void checkSetUnset(int mode, MenuItem item, int position) {

		boolean bChecked;
		if(item.getCheckSts() == 1){
            bChecked = true;
		}
		else{
            bChecked = false;
         }
		switch (mode) {
		case 0:
            // A checked row (status 1) sets the value to 0, and an unchecked row sets it to 1.
            if ( bChecked ) mKigouYomi = 0;
            else mKigouYomi = 1;
            break;
		case 1:
			if ( bChecked ) mNumAnalysis = 0;
			else mNumAnalysis = 1;
			break;
		// Resets to the same values the fields start with; mWarp and mDemo are left as they are.
		case 4:	//seikika
			mVoice = 0;
			mTone = 3;
			mVolume = 7;
			mIntonation = 1;
			mBaisoku = 0;
			mKigouYomi = 0;
			mNumAnalysis = 1;
			mRomajiNum = 4;
			break;
		case 5://baisoku
			if ( bChecked ) mBaisoku = 0; 
			else mBaisoku = 1;
			break;

		}
		
		// Same scroll-preserving rebuild as in the dialog, so the list stays where it was after a
		// toggle.
		int top = mListV.getFirstVisiblePosition();
		int topY = mListV.getChildAt(0).getTop();
		ArrayList<MenuItem> MenuItemlist = makeMenuList();
		MenuItemAdapter adapter = new MenuItemAdapter(EngineSettings.this,	R.layout.settings_row, MenuItemlist);
        ListView lv = (ListView) findViewById(R.id.ListView01);
        lv.setAdapter(adapter);
        lv.setSelectionFromTop(top, topY);
        lv.invalidateViews();
		
	}
	
	/**
	* 辞書を更新
	*/
	private void updateDictionary()
	{	
		// A new updater is made for each run; both runnables read it through the mUpdate field.
		mUpdate = new UpdateDTalkerDict(this);	
		
		// 辞書を更新
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle( "wait..." );
		mProgressDialog.setIndeterminate( true );
		// The dialog is shown before the thread starts, and runnableA dismisses it once the status
		// has been posted.
		mProgressDialog.show();
		
		// スレッドの生成
		Thread t = new Thread(runnableA);
		t.start();

	}
	
	
	/**
	 * 辞書の更新
	 */
	private void updateB( String extPath )
	{
		// 辞書を更新
		mProgressDialog = new ProgressDialog(this);
		// The check step's dialog has already been dismissed, so a new one is created for the copy
		// step, and runnableB dismisses it.
		mProgressDialog.setTitle( "wait..." );
		mProgressDialog.setIndeterminate( true );
		mProgressDialog.show();
		
		// スレッドの生成
		Thread t = new Thread(runnableB);
		t.start();
	}
	
	
    /**
     * Menu listを作成
     * @return MenuItem list
     */
	private ArrayList<MenuItem> makeMenuList(){
        // Builds new rows from the current fields each time, in a fixed display order; the IDs
        // given to the constructor are what clickedItem switches on.
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        //声の種類設定
		if ( mVoice == 0 )
			mVoiceName = "太郎";
		else
			mVoiceName = "花子";
		
        //明示的に作る
        MenuItem Voice = new MenuItem( 1 );
        // Each value row joins its settings string with the current value, so the row shows the
        // setting as it is now.
        Voice.setText1(getString( R.string.settings_Msg01 ) + mVoiceName);
        Voice.setText2(getString( R.string.settings_Msg01_0 ));
        Voice.setImageEnable(true);
        Voice.setImageOnResID(R.drawable.ic_menu_more);
        Voice.setImageOffResID(R.drawable.ic_menu_more);
        Voice.setEnable(true);
        items.add(Voice);
        
        MenuItem TTone = new MenuItem( 3 );
        // Shows the tone minus one, matching the dialog index; a stored tone of 3 is shown as 2.
        TTone.setText1(getString( R.string.settings_Msg03 )+ (mTone-1));
        TTone.setText2(getString( R.string.settings_Msg03_0 ) );
        TTone.setImageEnable(true);
        TTone.setImageOnResID(R.drawable.ic_menu_more);
        TTone.setImageOffResID(R.drawable.ic_menu_more);
        TTone.setEnable(true);
        items.add(TTone);
  
        MenuItem VVolume = new MenuItem( 4 );
        VVolume.setText1(getString( R.string.settings_Msg04 )+ mVolume);
        VVolume.setText2( getString( R.string.settings_Msg04_0 ) );
        VVolume.setImageEnable(true);
        VVolume.setImageOnResID(R.drawable.ic_menu_more);
        VVolume.setImageOffResID(R.drawable.ic_menu_more);
        // No setEnable call is needed here, because the constructor already marks the row enabled.
        items.add(VVolume);
       
        MenuItem Intonation = new MenuItem( 5 );
        Intonation.setText1(getString( R.string.settings_Msg05 ) + mIntonation);
        Intonation.setText2( getString( R.string.settings_Msg05_0 ) );
        Intonation.setImageEnable(true);
        Intonation.setImageOnResID(R.drawable.ic_menu_more);
        Intonation.setImageOffResID(R.drawable.ic_menu_more);
        items.add(Intonation);   
        
        MenuItem Baisoku = new MenuItem( 51 );
        Baisoku.setText1(getString( R.string.settings_Msg051 ));
        Baisoku.setText2( getString( R.string.settings_Msg051_0 ) );
        Baisoku.setImageEnable(true);
        Baisoku.setImageOnResID(R.drawable.btn_check_on);
        Baisoku.setImageOffResID(R.drawable.btn_check_off);
        // Only 0 shows as unchecked; any other value, including values from the file, shows as
        // checked.
        Baisoku.setCheckSts( (mBaisoku==0)?0:1 );
        Baisoku.setEnable(true);
        items.add(Baisoku);   
        
        MenuItem Kigou = new MenuItem( 6 );
        Kigou.setText1(getString( R.string.settings_Msg06 ));
        Kigou.setText2( getString( R.string.settings_Msg06_0) );
        Kigou.setImageEnable(true);
        Kigou.setImageOnResID(R.drawable.btn_check_on);
        Kigou.setImageOffResID(R.drawable.btn_check_off);
        Kigou.setCheckSts( (mKigouYomi == 0) ? 0 : 1 );
        items.add(Kigou);        
        
        MenuItem RomajiNum = new MenuItem( 7 );
        RomajiNum.setText1(getString( R.string.settings_Msg07 ) + mRomajiNum);
        RomajiNum.setText2( getString( R.string.settings_Msg07_0 ) );
        RomajiNum.setImageEnable(true);
        RomajiNum.setImageOnResID(R.drawable.ic_menu_more);
        RomajiNum.setImageOffResID(R.drawable.ic_menu_more);
        items.add(RomajiNum);  
        
        MenuItem NumAnalysis = new MenuItem( 8 );
        NumAnalysis.setText1(getString( R.string.settings_Msg08 ));
        NumAnalysis.setText2(getString( R.string.settings_Msg08_0 ));
        NumAnalysis.setImageEnable(true);
        NumAnalysis.setImageOnResID(R.drawable.btn_check_on);
        NumAnalysis.setImageOffResID(R.drawable.btn_check_off);
        NumAnalysis.setCheckSts( (mNumAnalysis==0) ? 0 : 1 );
        items.add(NumAnalysis);     

        // The reset row has no icon; tapping it resets the fields through checkSetUnset mode 4.
        MenuItem DictionaryChange = new MenuItem( 11 );
        DictionaryChange.setText1(getString( R.string.settings_Msg11 ));
        DictionaryChange.setText2(getString( R.string.settings_Msg11_0 ));
        DictionaryChange.setImageEnable(false);
        items.add(DictionaryChange);
        
        MenuItem UserDict = new MenuItem( 12 );
        UserDict.setText1(getString( R.string.settings_Msg12 ));
        UserDict.setText2(getString( R.string.settings_Msg12_0 ));
        UserDict.setImageEnable(true);
        UserDict.setImageOnResID(R.drawable.ic_menu_more);
        UserDict.setImageOffResID(R.drawable.ic_menu_more);
        UserDict.setEnable(true);
        items.add(UserDict);   
        
        MenuItem Update = new MenuItem( 13 );
        Update.setText1(getString( R.string.settings_Msg13 ));
        Update.setText2( getString( R.string.settings_Msg13_0 ) );
        Update.setImageEnable(true);
        Update.setImageOnResID(R.drawable.ic_menu_more);
        Update.setImageOffResID(R.drawable.ic_menu_more);
        Update.setEnable(true);
        items.add(Update);   
        
	return items;
	}
}
