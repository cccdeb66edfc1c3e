/*
 * Activity that lists the speech engine's user dictionaries with one checkbox each, and keeps
 * their on/off states in a text file named after the voice parameter file with ".enable" added.
 * onCreate opens an engine session whose id is mId. Each onResume reads the file (or a built-in
 * default), pushes every key:flag pair into the engine, then builds the rows from what the engine
 * reports back. Checkbox taps change the row's MenuItem in place, onPause writes all rows back to
 * the file, and onDestroy releases the engine session.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class _DTalkerUserDictSelect extends AppCompatActivity {

	private static final boolean DBG = false;
	private static final String TAG = "DTalkerTTS_UserDict";
	/**
	 * Default enable list: five entries, all on. It is replaced by the file's contents only when
	 * the file yields at least five entries.
	 */
	private String mEnablList = "1:1,3:1,4:1,5:1,6:1";
	/**
	 * Session handle from ics_native_LngSetup; every engine call below passes it, and onDestroy
	 * frees it.
	 */
	private int mId;
	private ListView mListV;
	private Context mContext;
	private DTalkerTtsCntlAndroidTts mDTS;
	private String mVoiceParamfileName;
	public static final String USER_DICT_PARAM_FILE_NAME	= "dtalker_user_dict_param_file_name";
	public static final String USER_DICT_VOICE_NO	= "dtalker_user_dict_voice_no";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DBG) {
			Log.i(TAG, "+++ onCreate(Start) +++");
		}
		setContentView(R.layout.userdictselect);

		Toolbar toolbar = findViewById(R.id.dtalker_user_dict_select_list_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.dtalkericon72);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(this.getString(R.string.userDict_Title7));

		mContext = (Context) this;
		_Parameter param = new _Parameter(mContext);
		mVoiceParamfileName = param.getParamFileName();
		mDTS = new DTalkerTtsCntlAndroidTts(mContext);
		// The session is set up once per activity instance, so mId stays valid from here until
		// ics_native_finalize in onDestroy.
		mId = mDTS.ics_native_LngSetup(param.getDTalkerDictPath(),param.getUserDictPath(), param.getParamFileName());
		mListV = (ListView) findViewById(R.id.UserDictSelect_ListView01);
		mListV.setDividerHeight(5);
	}

	@Override
	protected void onStop() {
		if(DBG) {
			Log.i(TAG, "+++ onStop +++");
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if(DBG) {
			Log.i(TAG, "+++ onPause(Start) +++");
		}
		// Saving before super.onPause means the file holds the latest checkbox states whenever the
		// screen leaves the foreground, ready for the next makeMenuList.
		writeParam();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(DBG) {
			Log.i(TAG, "+++ onDestroy(Start) +++");
		}
		if(mDTS != null) {
			// Closes the engine session opened in onCreate.
			mDTS.ics_native_finalize(mId);
		}
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		if(DBG) {
			Log.i(TAG, "+++ onRestart +++");
		}
		super.onRestart();
	}

	@Override
	public void onStart() {
		if(DBG) {
			Log.i(TAG, "+++ onStart +++");
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		if(DBG) {
			Log.i(TAG, "+++ onResume(Start) +++");
		}
		super.onResume();
		ArrayList<MenuItem> menulist;

		//	リストビューの選択項目をセット
		menulist = makeMenuList();
		if(menulist != null) {
			// A fresh adapter each resume replaces the previous rows, so states reread from file
			// and engine are shown.
			MenuItemAdapter adapter = new MenuItemAdapter(this, R.layout.userdictselect_row, menulist);
			mListV.setAdapter(adapter);
			mListV.invalidate();
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so all menu selections count as handled, not only the home
		// button.
		return true;
	}

	/**
	 * Builds the rows by syncing the engine with the stored enable list first and then asking the
	 * engine for each dictionary's name and state, so the rows reflect the file as applied by the
	 * engine.
	 */
	private ArrayList<MenuItem> makeMenuList() {
		if(DBG) {
			Log.i(TAG, "+++ makeMenuList() +++");
		}
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();

		String enableList="";
		String itemName = "";
		String[] ItemName = this.getResources().getStringArray(R.array.UserDictNameList);
		try {
			String enableFileName = mVoiceParamfileName+".enable";
			//	読み込みモードでファイルオープン
			FileInputStream fi = new FileInputStream(enableFileName);
			// The whole file is read in one call sized by available(). Newlines are stripped, so
			// "1:1,3:0,\n" becomes "1:1,3:0,".
			byte[] buf = new byte[fi.available()];
			fi.read(buf);
			fi.close();
			enableList = new String(buf);
			enableList = enableList.replace("\n","");
		} catch (IOException e) {
			if(DBG) {
				Log.i(TAG, "Failed to get enable file.");
			}
		}
		// A missing or unreadable file, or one holding only "\n" (what writeParam writes when the
		// list has no rows), leaves the current mEnablList in use.
		if(enableList.length()==0) {
			enableList= mEnablList;
		}

		//	ユーザ辞書有効無効リストのエントリ数が足りているか？
		String[] list = enableList.split(",");
		// split drops trailing empty strings, so "1:1,3:0,4:1,5:1,6:1," gives five entries and is
		// accepted. Four or fewer keep the previous list.
		if(list.length >= 5) {
			//	XX.enableリストのエントリ数が適切
			mEnablList = enableList;
		}

		list= mEnablList.split(",");
		for(String str:list) {
			String[] st= str.split(":");
			// If either part is not a number, the values stay at 0, and the call below is made
			// with key 0 and flag 0.
			int key = 0;
			int enable = 0;
			try {
				key = Integer.parseInt(st[0]);
				enable = Integer.parseInt(st[1]);
			} catch (NumberFormatException e) {
				if(DBG) {
					Log.i(TAG, "Invalid string, "+str);
				}
			}
			if(DBG) {
				Log.i(TAG, "mDTS.ics_setUserDictEnable(), "+key+"="+enable);
			}
			mDTS.ics_setUserDictEnable(mId,key,enable);
		}

		// Dictionary numbers 1 to 8 are queried. ItemName is indexed by the same number, so the
		// UserDictNameList array needs at least nine entries.
		for(int i=1;i<9;i++) {
			String dicName = mDTS.ics_getUserDictName(mId,i);
			int enb = mDTS.ics_getUserDictEnabled(mId,i);
			if(enb < 0 || i == 2) {	//	使用不可の辞書と辞書番号2は対象外
				continue;
			}
			// Only the last path element is shown; for example, "a/b/c.dic" gives "c.dic".
			File p = new File(dicName);
			MenuItem item = new MenuItem(i);
			itemName=ItemName[i];
			String title = p.getName();
			item.setText1(itemName);
			item.setText2(title);
			// Because negative states are skipped above, checkSts starts as the engine's
			// non-negative value here, never the constructor's -1.
			item.setCheckSts(enb);	// 有効/無効
			item.setEnable(true);	// Menu有効/無効
			items.add(item);
		}

		return items;
	}

	/**
	 * Overwrites the enable file with one key:checked pair per row, in list order, each followed
	 * by a comma, then a newline. For example, row 1 checked and row 3 unchecked give
	 * "1:1,3:0,\n". Exceptions are only printed.
	 */
	private void writeParam() {
		if(DBG) {
			Log.i(TAG, "+++ writeParam() +++");
		}
		String enableFileName = mVoiceParamfileName+".enable";
		try {
			FileOutputStream fo = new FileOutputStream(enableFileName, false);
			// With no adapter set, the count is 0 and the file gets just a newline, which
			// makeMenuList treats as empty.
			int num = mListV.getCount();
			for (int i=0;i<num;i++){
				MenuItem listItem = (MenuItem) mListV.getItemAtPosition(i);
				int key		= listItem.getId();
				int checked	= listItem.getCheckSts();
				fo.write(String.valueOf(key).getBytes());
				fo.write(':');
				fo.write(String.valueOf(checked).getBytes());
				fo.write(',');
			}
			fo.write('\n');
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds MenuItem objects to row views. It shares the list given by makeMenuList, so checkbox
	 * listeners change the same objects that writeParam reads through getItemAtPosition.
	 */
	public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

		private LayoutInflater inflater;
		private ArrayList<MenuItem> items;

		public MenuItemAdapter(Context context, int textViewResourceId, ArrayList<MenuItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				// Inflates a row only when no recycled view is offered; otherwise the old view is
				// reused and every field below is overwritten.
				v = inflater.inflate(R.layout.userdictselect_row, null);
			}
			MenuItem item = items.get(pos);
			if (item != null) {
				TextView tt  	= (TextView) v.findViewById(R.id.userdictselect_toptext);
				TextView bt  	= (TextView) v.findViewById(R.id.userdictselect_bottomtext);
				CheckBox cb 	= (CheckBox) v.findViewById(R.id.userdictselect_checkBox1);
				//ContentDescription作成はTalkBack用のテキストを作成
				StringBuilder content_description = new StringBuilder();

				if (tt != null) {
					tt.setText(item.getText1());
					if (item.getEnable()) {
						//項目が有効
						content_description.append(item.getText1());
					} else {
						//項目が無効で、選択できない
						content_description.append(item.getText1() + ",Disabled");
					}
				}
				if (bt != null) {
					bt.setText(item.getText2());
					//ContentDescriptionは右側の項目も加える
					content_description.append("," + item.getText2());
				}
				// For TalkBack, the description joins the top text, ",Disabled" when the item is
				// disabled, and ",bottom text", e.g. "Name,c.dic".
				v.setContentDescription(content_description.toString());
				if (item.getEnable()) {
					//利用可能時は、バックグラウンドセレクタにより、色を変化させる
					v.setEnabled(true);
				} else {
					//利用不可時は、バックグラウンドセレクタにより、色を区別し、選択無効とする
					v.setEnabled(false);
				}
				if (cb != null) {
					//セットした値が消えてしまわないように、各行ごとのリスナを作成時に登録
					if(true) {//チェック項目のスイッチ
						// The listener is replaced before setChecked below, so on a recycled row
						// the listener bound to another position cannot fire from setChecked and
						// overwrite that other item's state.
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								MenuItem item = items.get(pos);
								if (isChecked) {
									item.setCheckSts(1);
								} else {
									item.setCheckSts(0);
								}
							}
						});
						// Any non-zero status, including -1, shows as checked.
						if(items.get(pos).getCheckSts()==0) {
							cb.setChecked(false);
						} else {
							cb.setChecked(true);
						}
					}
				}
			}
			return v;
		}
	}

	/**
	 * Row model. id is the dictionary number written as the key in the enable file, and checkSts
	 * is the flag written beside it.
	 */
	public class MenuItem {
		private int     id;
		private boolean enabled;
		private String  text1;
		private String  text2;
		private boolean imageEnabled;
		private int   	imageOnResID;
		private int   	imageOffResID;
		private int   	checkSts;

		public MenuItem(int id) {
			this.id = id;
			this.enabled = true;
			this.text1 = "";
			this.text2 = "";
			this.imageEnabled = false;
			this.imageOnResID = 0;
			this.imageOffResID = 0;
			this.checkSts = -1;	//	-1:未チェック、0:チェック無し、1:チェック有り
		}

		//IDに利用している項目の値を返す
		public int getId() {
			return this.id;
		}

		//IDに利用している項目の値を設定する
		public void setId(int id) {
			this.id = id;
		}

		//項目の表示又は無効表示を返す
		public boolean getEnable() {
			return this.enabled;
		}

		//項目の表示又は無効表示を設定する
		public void setEnable(boolean enb) {
			this.enabled = enb;
		}

		//左上の表示を設定する
		public String getText1() {
			return this.text1;
		}
		public void setText1(String text) {
			this.text1 = text;
		}

		//左下の表示を設定する
		public String getText2() {
			return this.text2;
		}
		public void setText2(String text) {
			this.text2 = text;
		}

		//右端に画像を表示するか否かを設定する
		public boolean getImageEnable() {
			return this.imageEnabled;
		}

		public void setImageEnable(boolean flag) {
			this.imageEnabled = flag;
		}

		public int getImageOnResID() {
			return this.imageOnResID;
		}

		public void setImageOnResID(int res) {
			this.imageOnResID = res;
		}

		public int getImageOffResID() {
			return this.imageOffResID;
		}

		public void setImageOffResID(int res) {
			this.imageOffResID = res;
		}

		public int getCheckSts() {
			return this.checkSts;
		}

		/**
		 * Takes engine values from makeMenuList and only 0 or 1 from the checkbox listener.
		 */
		public void setCheckSts(int res) {
			this.checkSts = res;
		}
	}
}
