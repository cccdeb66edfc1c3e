/*
 * Shows the user dictionary words stored in a DTalkerTtsCntl engine as a list, loads them on a
 * background task, and speaks a word when it is clicked or selected while speech is on. A long
 * click opens an edit/delete popup, and so does a short click when the accessibility flag is on.
 * Edit and new both start userDictEdit, and onActivityResult applies its result to the adapter.
 * mAdapterUserDict decides whether onResume loads again: null means load, and both onPause and
 * onRestoreInstanceState can change it. The activity and the task share mProgressDialog and
 * mTopPos.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dorvavio.DTalkerTtsCntl;

public class DTalkerUserDictList extends Activity implements IDTalkerUserDictList {
	
	/////////////////////////////////////////////////////////////////////
	// クラス変数
	/////////////////////////////////////////////////////////////////////
	private ProgressDialog mProgressDialog	= null;	// ﾌﾟﾛｸﾞﾚｽﾀﾞｲｱﾛｸﾞ

	/**
	 * Request code for userDictEdit, used by both the edit popup and newButton; onActivityResult
	 * acts only on results that carry it.
	 */
	private static final int USERDICTEDIT_ACTIVITY = 199;
	
	/**
	 * Engine used for speech and for reading and deleting dictionary entries; it comes from the
	 * intent extra or is created in onCreate, and it is released in onDestroy either way.
	 */
	private DTalkerTtsCntl mDTS;
	
	/**
	 * Nonzero means clicked or selected words are spoken; onCreate forces it to 0 whenever
	 * mTalkBack is true.
	 */
	private int mSpeakable;	/** 読み上げ有効フラグ */
	/**
	 * Null means no list is loaded, which makes getUserDictEx start a load.
	 */
	private UserDictAdapter mAdapterUserDict;
	private UserDictRequestTask mUserDictRequestTask;	
	
    /**
     * First visible row at the last click or selection; onPostExecute scrolls back to it after a
     * load.
     */
    private int mTopPos;
    /**
     * Position of the last clicked or selected item; it is saved with the instance state and
     * reselected on restore.
     */
    private int mNowPos;
    /**
     * When true, the app's own speech is off and a short click opens the edit/delete popup.
     */
    private boolean mTalkBack;
    private boolean mEBT;	

    
	/////////////////////////////////////////////////////////////////////
	// Activity関連処理
	/////////////////////////////////////////////////////////////////////	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userdictlist);
        
        mUserDictRequestTask	= null;    
		mAdapterUserDict		= null;
		mNowPos = 0;
		mTopPos = 0;        
		
		// 入力操作支援機能が有効かどうかチェック
        int serviceState	= Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // Any value other than 0 counts as enabled.
        mTalkBack = ((0 == serviceState) ? false : true);

        int exploreByTouch	= Settings.Secure.getInt(getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0);
        mEBT = ((0 == exploreByTouch) ? false : true);

        // On API 14 and above, the flag follows touch exploration only, so accessibility on with
        // touch exploration off counts as false.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
        	// Android 4以降の場合
        	mTalkBack = mEBT;
        }

		// オブジェクト取得
		mDTS = (DTalkerTtsCntl)getIntent().getSerializableExtra("DTalkerTtsCntl");

    	// 渡されなかった場合は自前で生成してオープンする
        if (mDTS == null) {
            // Used when the caller passed no engine; the engine is opened here before use.
            mDTS = new DTalkerTtsCntl(this);
            mDTS.openDTalkerTts();
        }

        if (mDTS != null) {
	        // Each extra falls back to the engine's current value when absent.
	        int nVoice = getIntent().getIntExtra("user_dict_voice", mDTS.getVoice());
	        int Speed = getIntent().getIntExtra("user_dict_speed", mDTS.getSpeed());
	
	        // Voice values above 3 become 0, so 5 gives 0; values of 3 or less pass unchanged.
	        if (nVoice > 3) {
	        	nVoice = 0;
	        }
	        
	        mDTS.setVoice(nVoice);// 音声設定
	        mDTS.setSpeed(Speed);	// スピード設定
        }

    	/*
    	 *  ユーザー辞書追加・編集画面用の起動オプションを取得
    	 */
    	// 読み上げ有効状態
        mSpeakable = getIntent().getIntExtra("user_dict_speakable", 1);
        if (mTalkBack== true) {
        	mSpeakable= 0;
        }
        
        // クリックリスナー登録
        ListView listV = (ListView) findViewById(R.id.ListView01);
		
		// クリック
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 				ListView listView = (ListView)parent;
 				// Saved so that a reload after resume scrolls back here.
 				mTopPos = listView.getFirstVisiblePosition();
 				mNowPos = position;
 				userDictParcelable udc =  (userDictParcelable)listView.getItemAtPosition(position);
 				if (mSpeakable!= 0 && mDTS != null) {
 					mDTS.stop();
 					mDTS.speak(udc.getTango());
 				}
 				
 				// With accessibility on, a tap behaves like a long click and opens the popup.
 				if(mTalkBack == true) {
	 			    clickItem(udc, position);
	 			}
 			}
 			
		});
		
		// 選択
		listV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
 				ListView listView = (ListView)parent;
 				mTopPos = listView.getFirstVisiblePosition();
 				mNowPos = position;
 				// Takes the item from the list's current selection rather than from position.
 				userDictParcelable udc =  (userDictParcelable)listView.getSelectedItem();
 				if (mSpeakable!= 0 && mDTS != null) {
 					mDTS.stop();
 					mDTS.speak(udc.getTango());
 				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// ﾛﾝｸﾞｸﾘｯｸ
		listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView)parent;
				userDictParcelable udc =  (userDictParcelable)listView.getItemAtPosition(position);
   				mTopPos = listView.getFirstVisiblePosition();
   				mNowPos = position;
				clickItem(udc, position);
				// Returning true consumes the long click, so the item click listener does not also
				// fire.
				return true;
			}
			
		});
		
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.userdictlistmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only menu_new has an action; every item reports handled.
	    switch (item.getItemId()) {
	    case R.id.menu_new:
	        newButton();
	        break;

	    default:
	        break;
	    }
	    
	    return true;
	}    
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    protected void onPause() {
		// The dialog is dismissed and cleared only if it is showing; a hidden one keeps its
		// reference.
		if(mProgressDialog != null) {
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog	= null;
			}
		}    	
    	
		if(mUserDictRequestTask != null) {
			if(mUserDictRequestTask.isCancelled() == false) {
				// Cancelling on pause ends the load. An adapter that the load had not yet shown is
				// dropped, so onResume starts it again.
				mUserDictRequestTask.cancel(true);
				if (mUserDictRequestTask.getStatus() != AsyncTask.Status.FINISHED) mAdapterUserDict = null;
			}
		}
		super.onPause();
    }
    
	@Override
	protected void onDestroy() {
		// onDestroy releases the engine whether it came from the intent or was created here.
		mAdapterUserDict = null;
		if (mDTS != null) {
			mDTS.release();
		}		
		setResult(RESULT_OK);
		super.onDestroy();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	    
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; getUserDictEx starts a load only when no adapter is held.
		getUserDictEx();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt("TOPPOS", mTopPos);
        outState.putInt("NOWPOS", mNowPos);
        
        if (mAdapterUserDict != null) {
        	// The whole loaded list is saved, so a recreated activity can show it without querying
        	// the engine; null is saved when nothing is loaded.
        	outState.putParcelableArrayList("ADAPTER", mAdapterUserDict.getItems());
        }
        else {
        	outState.putParcelableArrayList("ADAPTER", null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onStart and before onResume, so an adapter built here stops
        // getUserDictEx from loading again.
        mTopPos = savedInstanceState.getInt("TOPPOS");
        mNowPos = savedInstanceState.getInt("NOWPOS");
        
        if (mAdapterUserDict == null) {
        	ArrayList<userDictParcelable> li = null;
        	li = savedInstanceState.getParcelableArrayList("ADAPTER");        	
        	if (li != null) {
        		mAdapterUserDict = new UserDictAdapter(this, R.layout.userdictlistrow, li);
        		ListView listV = (ListView) findViewById(R.id.ListView01);
        		listV.setAdapter(mAdapterUserDict);
        		// Selects the last touched item, while a fresh load scrolls to mTopPos instead.
        		listV.setSelection(mNowPos);
        	}
        }
    }
	
	/////////////////////////////////////////////////////////////////////
	// メソッド
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * デコーダに保存してあるユーザー辞書単語を取得しリストに表示する。起動時に保存してあった単語を全て読み込む。
	 */
	private void getUserDictEx() {
		// A load runs only when no adapter exists. After a restored state, or after an earlier
		// load that finished, this does nothing.
		if (mAdapterUserDict == null) {
			// The empty adapter is assigned before the task starts, so a second resume during the
			// load starts no second task. The task fills this same list and attaches it in
			// onPostExecute.
			ArrayList<userDictParcelable> li = new ArrayList<userDictParcelable>();
			mAdapterUserDict = new UserDictAdapter(this, R.layout.userdictlistrow, li);
			
			mUserDictRequestTask = new UserDictRequestTask(this);
			mUserDictRequestTask.execute(mAdapterUserDict);
		}
	}
	
	/**
	 * リスト中の単語をクリックしたときにポップアップメニューを表示する
	 * 
	 * @param udc <単語、読み、品詞等属性>がセットになったデータクラス
	 *        position	ArrayAdapter中のクリックされた項目のインデックス
	 */
	private void clickItem(final userDictParcelable udc, final int position)
	{
		if (mSpeakable != 0 && mDTS != null) {
			mDTS.speak(udc.getTango());
		}
		// Index 0 edits, 1 deletes, and 2 (cancel) has no branch, so the dialog just closes.
		final String[] str_items = {getString(R.string.userDict_Edit), getString(R.string.userDict_Dele), getString(R.string.userDict_Cancel)};
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.userDict_Title3);
		dlg.setItems(str_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == 0) {
					// 編集ボタン
					Intent intent = new Intent(DTalkerUserDictList.this, userDictEdit.class);
					intent.putExtra("user_dict_str1", udc.getTango());
					intent.putExtra("user_dict_str2", udc.getYomi());
					intent.putExtra("user_dict_str3", udc.getHinsi());
					// The list position goes to the editor, which returns it as user_dict_rslt4
					// for replace; newButton sends -1 here instead.
					intent.putExtra("user_dict_new", position);
					intent.putExtra("user_dict_voice", mDTS.getVoice());
					startActivityForResult(intent, USERDICTEDIT_ACTIVITY);
				}
				else if (whichButton == 1) {
					// 削除ボタン
					AlertDialog.Builder dlg = new AlertDialog.Builder(DTalkerUserDictList.this);
					dlg.setTitle(R.string.userDict_Title4);
					dlg.setMessage(udc.getTango() + "\n" + getString(R.string.userDict_Msg1));
					dlg.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 登録された単語を辞書とリストから削除
								if (mDTS != null) {
									// A return of 0 counts as success; any other value plays the
									// failure message.
									int nRet = mDTS.deleteUsrDict(udc.getTango(), udc.getYomi());
									if (nRet == 0) {
										if (mSpeakable != 0) {
											mDTS.speakPhoneme(getString(R.string.userDict_Msg2));
										}
									}
									else {
										if (mSpeakable != 0) {
											mDTS.speakPhoneme(getString(R.string.userDict_Msg3));
										}
									}
								}
								
								// The row is removed from the list whatever the delete returned
								// and even when mDTS is null; the inherited ArrayAdapter.remove
								// also notifies the view.
								mAdapterUserDict.remove(udc);
								ListView list = (ListView) findViewById(R.id.ListView01);
								list.invalidate();
							}
						}
					);
					dlg.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// No ボタンがクリックされた時は何もしない
							}
						}
					);
					dlg.show();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * ユーザー辞書追加・編集画面へ遷移する
	 */
	private void newButton() {
		// Empty strings, part of speech 0 and position -1 mark a new entry for the editor.
		Intent intent = new Intent(this, userDictEdit.class);
		intent.putExtra("user_dict_str1", "");
		intent.putExtra("user_dict_str2", "");
		intent.putExtra("user_dict_str3", 0);
		intent.putExtra("user_dict_new", -1);
		intent.putExtra("user_dict_voice", mDTS.getVoice());
		startActivityForResult(intent, USERDICTEDIT_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == USERDICTEDIT_ACTIVITY) {
			// ユーザー辞書を編集
			if (resultCode != RESULT_CANCELED) {
				// キャンセルで戻られた場合は何もしない
				
				String kanj = data.getExtras().getString("user_dict_rslt1");
				String kana = data.getExtras().getString("user_dict_rslt2");
				int hinkatu = data.getExtras().getInt("user_dict_rslt3");
				int pos		= data.getExtras().getInt("user_dict_rslt4");
				int hins	= 0;
				int katu	= 0;
				
				// Maps the editor's category index to a hins/katu pair, so 1 gives 0x60/0x30 and 2
				// gives 0x50/0x30; any other index leaves both at 0.
				switch(hinkatu)
				{
					case 0:	// 名詞-固有名詞-一般-一般
						hins	= 0x60;
						katu	= 0x31;
						break;
					case 1:	// 名詞-固有名詞-人名-一般
						hins	= 0x60;
						katu	= 0x30;
						break;
					case 2:	// 名詞-固有名詞-地域-一般
						hins	= 0x50;
						katu	= 0x30;
					default:
						break;
				}

				userDictParcelable udc = new userDictParcelable(kanj, kana, hins, katu);
				
				if (resultCode == 1) {
					// ユーザー辞書に新しい単語を追加
					mAdapterUserDict.add(udc);
					// UserDictAdapter.add does not notify, so the view is refreshed here.
					mAdapterUserDict.notifyDataSetChanged();
					ListView list = (ListView) findViewById(R.id.ListView01);
					// The count after the add is passed to setSelection to move toward the new
					// last row.
					int n = list.getCount();
					list.setSelection(n);
					list.invalidate();
				}
				
				if (resultCode  == RESULT_OK) {
					// 編集した単語を、読み込んだ単語の中で置き換え
					mAdapterUserDict.replace(pos, udc);
					mAdapterUserDict.notifyDataSetChanged();
					ListView list = (ListView) findViewById(R.id.ListView01);
					list.invalidate();
				}

			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// 内部クラス
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * ユーザー辞書リスト表示用：アダプタクラス
	 */
	public class UserDictAdapter extends ArrayAdapter<userDictParcelable> {
		
		private LayoutInflater inflater;
		/**
		 * The same list handed to super; add, replace, getView and getItems all work on it
		 * directly.
		 */
		private ArrayList<userDictParcelable> items;
		
		/**
		 * @param context コンテキスト
		 * @param textViewResourceId 描画に使うリソースID
		 * @param objects 保持するデータを含むListオブジェクト
		 */
		public UserDictAdapter(	Context context,
								int textViewResourceId,
								ArrayList<userDictParcelable> objects) {

			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * アダプタにデータを追加する
		 * @param ud {@link userDictParcelable}クラスのデータ
		 */
		@Override
		public void add(userDictParcelable ud) {
			// Appends to items without notifying the view. The background load adds rows this way
			// before the adapter is attached.
			items.add(ud);
		}

		public void replace(int pos, userDictParcelable ud) {
			items.remove(pos);
			items.add(pos, ud);
		}
		
		@Override
		public View	getView(final int position, View convertView, ViewGroup parent)  {
			
			View					view;
			userDictParcelable		item;
			
			view = convertView;		// リストビューの作成
			
			// A recycled row view is reused; a new one is inflated only when none is given.
			if (view == null) {
				view     = inflater.inflate(R.layout.userdictlistrow, null);
			}
			
			item = items.get(position);
			
			if (item != null) {
				TextView					tango;
				
				tango = (TextView)view.findViewById(R.id.TextView01);
				tango.setText(item.getTango());	// 表記を表示
				// The word is also set as the content description, so screen readers announce it.
				tango.setContentDescription(item.getTango());
				}
		
			return view;
		}
		
		/**
		 * Returns the live list, not a copy; onSaveInstanceState parcels it.
		 */
		public ArrayList<userDictParcelable> getItems() {
			return items;
		}
		
	}
	
	private class UserDictRequestTask extends AsyncTask<UserDictAdapter, Void, UserDictAdapter> {
		
		/**
		 * Captured at construction; mDTS is the activity's engine at that moment, and the inner
		 * class writes the activity's mProgressDialog directly.
		 */
		DTalkerUserDictList		udl;
		ListView				listV;
		UserDictAdapter			adapter;
		DTalkerTtsCntl			mDTS;
		
		private UserDictRequestTask(DTalkerUserDictList activity) {
			udl		= activity;
			listV	= (ListView)udl.findViewById(R.id.ListView01);
			mDTS	= udl.mDTS;
		}

		@Override
		protected void onPreExecute() {
			// Override: Runs on the UI thread before doInBackground(Params...)
			mProgressDialog = new ProgressDialog(udl);
			mProgressDialog.setTitle(R.string.userDict_Msg6); // そのﾀﾞｲｱﾛｸﾞﾎﾞｯｸｽに表示するﾀｲﾄﾙを指定
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
			
			// The list is disabled during the load and re-enabled by onPostExecute or onCancelled.
			listV.setEnabled(false);
			listV.setFocusable(false);
			listV.setClickable(false);			
		}
		
		@Override
		protected UserDictAdapter doInBackground(UserDictAdapter... params) {
			// Override: Override this method to perform a computation on a background thread
			adapter = params[0];
			int cnt = 0;
			boolean done = true;
			if (mDTS != null) {
				// Entries are read by index from 0 until getUsrDictContents returns false; after
				// each true call, the four getters read that entry. With 3 entries, calls 0, 1 and
				// 2 return true, call 3 returns false, and 3 rows are added.
				while (done) {
					done = mDTS.getUsrDictContents(cnt);
					if(done) {
						String tango	= mDTS.getUsrDictContentsKanj();
						String yomi		= mDTS.getUsrDictContentsKana();
						int hins		= mDTS.getUsrDictContentsHins();
						int katu		= mDTS.getUsrDictContentsKatu();
						userDictParcelable ud = new userDictParcelable(tango, yomi, hins, katu);
						adapter.add(ud);
						cnt++;
					}
				}
			}
			// If mDTS is null, the adapter comes back empty.
			return adapter;
		}
			
		@Override
		protected void onPostExecute(UserDictAdapter Result) {
			// Override: Runs on the UI thread after execute(Params...) The specified result is the value returned by doInBackground(Params...)
			if (Result != null) {
				listV.setAdapter(Result);
			}
			
			// Scrolls back to the first visible row recorded before the reload.
			listV.setSelection(udl.mTopPos);
			listV.setEnabled(true);
			listV.setFocusable(true);
			listV.setClickable(true);			
			
			// ﾌﾟﾛｸﾞﾚｽﾀﾞｲｱﾛｸﾞ無効化
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Cleared so that onPause finds no dialog to dismiss.
			mProgressDialog	= null;			
		}
		
		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object[]) has finished.
			if(mProgressDialog != null) {
				if(mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog	= null;
				}
			}

			listV.setEnabled(true);
			listV.setFocusable(true);
			listV.setClickable(true);
			
			super.onCancelled();
		}

	}
	
}
