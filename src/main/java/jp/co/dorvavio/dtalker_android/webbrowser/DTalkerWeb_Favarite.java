/*
 * Screen that lists saved favorites as name and address pairs, lets the user reorder, edit and
 * delete them, and returns one pair to its caller. onResume rebuilds the list from
 * FavariteList.txt under the app's files directory, and onPause writes the list back, so every
 * edit lasts only through that pause. A tap, key selection or menu action works on the shared pair
 * mClickedItem and the adapter's selected position, which go, up, down, edit and delete read. Go
 * or a long press puts the name and address into a result Intent with RESULT_OK and finishes.
 * onPause relies on onResume having created mAdapter.
 */
package jp.co.dorvavio.dtalker_android.webbrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.dorvavio.DTalkerTtsDemo.R;

public class DTalkerWeb_Favarite extends AppCompatActivity {
	
	// WebBrowser IntentKEY
	protected final static String KEY_FAVARITE_NAME = "DTW_Favarite_Name";
	/**
	 * Extra key for the address in the result Intent; the name travels under the key above.
	 */
	protected final static String KEY_FAVARITE_ADDR = "DTW_Favarite_Addr";
	
	/**
	 * Entry the action buttons and menu work on; while it is null, go, up, down, edit and delete
	 * return at once. onResume and a confirmed delete reset it to null.
	 */
	private DestinationItem mClickedItem = null;
	
	private Button mBtnGo;
	private Button mBtnEdit;
	private Button mBtnDelete;
	private Button mBtnUp;
	private Button mBtnDown;
	
	private ListView mListV;
	private DestItemAdapter mAdapter;
	
	/**
	 * True when the system accessibility setting is on; it picks the hint text and makes a tap
	 * move focus to the Go button.
	 */
	private boolean mTalkBack;
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtalker_web_favarite_list);
		mContext = this;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.dtalker_web_favorite_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.web_Favarite_List_title));
		
		mListV = (ListView) findViewById(R.id.dtalker_web_favorite_List_ListView01);
		mListV.setDividerHeight(10);
		
		// ACCESSIBILITY_ENABLED is read with a default of 0, so a missing setting counts as off.
		mTalkBack = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 0);
		TextView tv = (TextView) findViewById(R.id.dtalker_web_favorite_List_TextView01);
		if(mTalkBack) {
			tv.setText(getString(R.string.web_Favorite_List_msg1));
		} else {
			tv.setText(getString(R.string.web_Favorite_List_msg2));
		}

		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				DestinationItem item;
				ListView lv = (ListView) parent;
				item = (DestinationItem) lv.getItemAtPosition(position);
				mClickedItem = item;
				mAdapter.setSelectedPosition(position);
				
				if(mTalkBack) {
					if(mClickedItem == null) {
						return;
					}
					
					// Go へフォーカス移動
					mBtnGo.setFocusable(false);
					// Focusability is turned off and on before requestFocus, so that focus moves
					// to Go after a tap.
					mBtnGo.setFocusable(true);
					mBtnGo.setFocusableInTouchMode(true);
					mBtnGo.requestFocus();
				}
			}
		});
		
		// Key or trackball selection records the same item and highlight as a tap, but does not
		// move focus.
		mListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				DestinationItem item;
				ListView lv = (ListView) parent;
				item = (DestinationItem) lv.getItemAtPosition(position);
				mClickedItem = item;
				mAdapter.setSelectedPosition(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		mListV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelectedPosition(position);
				ListView lv = (ListView) parent;

				DestinationItem item;
				item = (DestinationItem) lv.getItemAtPosition(position);
				// If the row yields no item, the last tapped item is used instead and then
				// cleared; with neither, the long press is consumed and nothing happens.
				if(item == null) {
					if(mClickedItem == null) {
						return true;
					}
					item = mClickedItem;
					mClickedItem = null;
				}
				String name = item.getText0();
				String address = item.getText2();
				
				Intent i = new Intent();
				i.putExtra(KEY_FAVARITE_NAME, name);
				i.putExtra(KEY_FAVARITE_ADDR, address);
				// The caller receives the name and address under the two extra keys above.
				setResult(RESULT_OK, i);
				finish();
				
				return true;

			}
			
		});
		
		mBtnGo = (Button) findViewById(R.id.dtalker_web_favorite_button_go);
		mBtnEdit = (Button) findViewById(R.id.dtalker_web_favorite_button_edit);
		mBtnDelete = (Button) findViewById(R.id.dtalker_web_favorite_button_delete);
		mBtnUp = (Button) findViewById(R.id.dtalker_web_favorite_button_up);
		mBtnDown = (Button) findViewById(R.id.dtalker_web_favorite_button_down);
		
		mBtnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go();
			}
		});
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		
		mBtnUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				up();
			}
		});

		mBtnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				down();
			}
		});

	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt on every resume. A missing or unreadable file is caught below and
		// leaves the list empty.
		ArrayList<DestinationItem> array = new ArrayList<>();
		
		FileInputStream fis;
		try {
			// check FavariteList.txt
			String Path = mContext.getFilesDir().getPath() + "/DTalkerDict/FavariteList.txt";
			fis = new FileInputStream(Path);
			// The buffer is sized from available() and filled by one read, so it takes the file as
			// one block.
			byte[] bbody = new byte[fis.available()];
			fis.read(bbody);
			fis.close();
			// The bytes are decoded with the platform default charset, the same one onPause uses
			// to encode them.
			String body = new String(bbody);
			String[] list = body.split("\n");
			for(int i = 0; i < list.length; i++) {
				// Lines starting with ";" are treated as comments.
				if(list[i].startsWith(";", 0)) {
					continue;
				}
				// The limit of -1 keeps trailing empty fields. For example, "Top,abc" gives name
				// "Top" and address "abc", "Top," gives an empty address, and a line with no comma
				// gives one field and is skipped. Any field after the second is ignored.
				String buffer[] = list[i].split(",", -1);
				DestinationItem item;
				int sz = buffer.length;
				if(sz <= 1) {
					continue;
				}
				String name = buffer[0].trim();
				String address = "";
				if(sz > 1) {
					address = buffer[1].trim();
				}
				// The index passed here is not stored by the constructor.
				item = new DestinationItem(i);
				item.setText0(name);
				item.setText2(address);
				array.add(item);
			}
		} catch (IOException ex) {
		}
		// A new adapter starts with no selection (-1), so the old mClickedItem is cleared to
		// match.
		mAdapter = new DestItemAdapter(this, R.layout.dtalker_web_favarite_list_row, array);
		mListV.setAdapter(mAdapter);
		mClickedItem = null;
	}

	@Override
	public void onPause() {
		// save list
		FileOutputStream fos;
		// The directory is created if needed, so the first save works before any file exists.
		String Path = mContext.getFilesDir().getPath() + "/DTalkerDict";
		File f = new File(Path);
		if(!f.exists()) {
			f.mkdirs();
		}
		Path = Path + "/FavariteList.txt";
		try {
			// With append set to false, the file is overwritten. Each entry is written as name,
			// comma, address, newline, the layout onResume parses.
			fos = new FileOutputStream(Path, false);
			DestinationItem item;
			// The adapter's own list is read directly, in its current order after any moves.
			int sz = mAdapter.items.size();
			for(int i = 0; i < sz; i++) {
				item = mAdapter.getItem(i);
				fos.write(item.getText0().getBytes());
				fos.write((byte) 0x2c); // ,
				fos.write(item.getText2().getBytes());
				fos.write('\n');
			}
			fos.close();
		} catch (FileNotFoundException e) {
			// A failed save is only logged, and changes made during this visit are lost.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * OptionsMenu を作成されたとき呼び出されます。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_web_favarite, menu);
		return true;
	}
	
	/**
	 * OptionsMenu の項目が選択されたとき呼び出されます。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home arrow is handled before the selection check, so it works when nothing is
		// chosen.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		// The remaining menu items do nothing until an entry is chosen.
		if(mClickedItem == null) {
			return true;
		}
		
		int pos = mAdapter.getSelectedPosition();
		
		switch (item.getItemId()) {
			case R.id.dtalker_web_menu_favarite_List_up:
				up();
				break;
			case R.id.dtalker_web_menu_favarite_List_down:
				down();
				break;
			case R.id.dtalker_web_menu_favarite_List_delete:
				delete();
				break;
			case R.id.dtalker_web_menu_favarite_List_edit:
				edit();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// The list view is asked to redraw after any of the actions above.
		mListV.invalidate();
		return(true);
	}
	
	/**
	 * Returns the chosen entry to the caller, the same way a long press does.
	 */
	private void go() {
		if(mClickedItem == null) {
			return;
		}
		String name = mClickedItem.getText0();
		String address = mClickedItem.getText2();
		
		Intent i = new Intent();
		i.putExtra(KEY_FAVARITE_NAME, name);
		i.putExtra(KEY_FAVARITE_ADDR, address);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Swaps the selected entry with the one above it. For example, with entry 2 selected,
	 * changePosition(1) swaps entries 1 and 2, and the selection moves to 1. setSelectedPosition
	 * also refreshes the list, which changePosition does not.
	 */
	private void up() {
		if(mClickedItem == null) {
			return;
		}
		int pos = mAdapter.getSelectedPosition();
		if(pos <= 0) {
			return;
		}
		pos--;
		mAdapter.changePosition(pos);
		mAdapter.setSelectedPosition(pos);
		mClickedItem = (DestinationItem) mListV.getItemAtPosition(pos);
	}
	
	/**
	 * Swaps the selected entry with the one below it. For example, with entry 0 selected in a list
	 * of three, entries 0 and 1 swap and the selection moves to 1. On the last entry, nothing
	 * happens.
	 */
	private void down() {
		if(mClickedItem == null) {
			return;
		}
		int pos = mAdapter.getSelectedPosition();
		if(pos < 0) {
			return;
		}
		if(pos >= mAdapter.getCount() - 1) {
			return;
		}
		mAdapter.changePosition(pos);
		pos++;
		mAdapter.setSelectedPosition(pos);
		mClickedItem = (DestinationItem) mListV.getItemAtPosition(pos);
	}
	
	/**
	 * Asks for confirmation, showing the entry's name. OK removes the entry through
	 * ArrayAdapter.remove, which refreshes the list, and clears the current entry.
	 */
	private void delete() {
		if(mClickedItem == null) {
			return;
		}
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.web_Favarite_Delete))
        .setMessage(mClickedItem.getText0())
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          	mAdapter.remove(mClickedItem);
          	mClickedItem = null;
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            
          }
        })
       .show();
	}
	
	/**
	 * Opens a dialog filled with the selected entry's name and address. On OK, a new item replaces
	 * the entry at the same position, so the entry keeps its place.
	 */
	private void edit() {
		if(mClickedItem == null) {
			return;
		}
		// Final, so the OK listener can use the position when the dialog closes.
		final int pos = mAdapter.getSelectedPosition();
		
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.web_Favarite_Edit));
		LayoutInflater inflater = LayoutInflater.from(this);
		final View inputView = inflater.inflate(R.layout.dtalker_web_favarite_add,null);
		alertDlg.setView(inputView);
		//名称
		EditText editText = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText1);
		//アドレス
		EditText editText2 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText2);
		
		DestinationItem item = mAdapter.getItem(pos);
		editText.setText(item.getText0());
		editText2.setText(item.getText2());
		
		// OKボタンの設定
		alertDlg.setPositiveButton(
		  "OK",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if(inputView != null){
		    		//名称
		    		EditText editText = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText1);
		    		//アドレス
		    		EditText editText2 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText2);
					String name = editText.getText().toString();
					String address = editText2.getText().toString();
					// Commas are stripped from the name, because a comma separates name and
					// address in the saved file. For example, "A,B" is stored as "AB".
					String rep = name.replaceAll(",","");
					DestinationItem item = new DestinationItem(pos);
					item.setText0(rep);
					item.setText2(address);
					mAdapter.replace(pos, item);
					mClickedItem = item;
		    	}
		    }
		  }
		);
		// Cancel ボタンの設定
		alertDlg.setNegativeButton(
		  "Cancel",
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				
		    }
		  }
		);
		// ダイアログ表示
		alertDlg.show();
	}
	
	
	/**
	 * Holds one favorite. text0 is the name and text2 is the address. Both start as empty strings,
	 * and the constructor's argument is not kept.
	 */
	private class DestinationItem {
		private String text0;     // Text View 1
		private String text2;     // Text View 2
		
		public DestinationItem(int id) {
			text0 = "";
			text2 = "";
		}

		public String getText2() {
			return text2;
		}
		public void setText2(String s) {
			text2 = s;
		}

		public String getText0() {
			return text0;
		}
		public void setText0(String s) {
			text0 = s;
		}
	}

	/**
	 * Keeps a reference to the same list it passes to ArrayAdapter, so the swaps and replaces done
	 * through items change what the list shows. Its getView draws the selected row highlighted.
	 */
	private class DestItemAdapter extends ArrayAdapter<DestinationItem> {

		private ArrayList<DestinationItem> items;
		private LayoutInflater inflater;
		/**
		 * Index of the highlighted row; -1 means none.
		 */
		private int selectedPos = -1;

		public DestItemAdapter(Context context, int textViewResourceId, ArrayList<DestinationItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * notifyDataSetChanged redraws the rows, so the highlight follows the new position.
		 */
		public void setSelectedPosition(int pos){
			selectedPos = pos;
			notifyDataSetChanged();
		}
		
		public int getSelectedPosition(){
			return selectedPos;
		}
		
		/**
		 * Swaps the entries at position and position+1, and does nothing if position is the last
		 * index. For example, [A,B,C] with position 0: both removes at 0 take out A and then B,
		 * and the adds give [B,A,C]. It does not refresh the list; the callers do that through
		 * setSelectedPosition.
		 */
		public void changePosition(int position) {
			if(position >= items.size() - 1) {
				return;
			}
			DestinationItem item0 = items.get(position);
			DestinationItem item1 = items.get(position + 1);
			items.remove(position);
			items.remove(position);
			items.add(position, item1);
			items.add(position + 1, item0);
		}
		
		/**
		 * Removes the entry and inserts the new one at the same index, then refreshes the list.
		 */
		public void replace(int pos, DestinationItem item) {
			items.remove(pos);
			items.add(pos, item);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.dtalker_web_favarite_list_row, null);
			}
			DestinationItem item = items.get(position);
			if (item != null) {
				TextView text0 = (TextView) view.findViewById(R.id.dtalker_file_list_row_toptext);
				TextView text2 = (TextView) view.findViewById(R.id.dtalker_file_list_row_bottomtext);

				if (text0 != null) {
					text0.setText(item.getText0());
				}
				if (text2 != null) {
					text2.setText(item.getText2());
				}

				//-------------------------------
				// content description
				//-------------------------------
				String address = item.getText2().replaceAll("\\.", " dot ");
				view.setContentDescription(item.getText0() + "," + address);

				// The selected row gets an orange background and a scrolling name; the other rows
				// get a black background, with the scrolling turned off.
				if(selectedPos == position){
					text0.setTextColor(Color.WHITE);
					text0.setBackgroundColor(Color.rgb(0xff, 0x8e, 0));
					text0.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					text0.setSelected(true); // 名称を流れるようにする
					text2.setBackgroundColor(Color.rgb(0xff, 0x8e, 0));
				}else{
					text0.setTextColor(Color.WHITE);
					text0.setBackgroundColor(Color.BLACK);
					text0.setSelected(false);
					text2.setBackgroundColor(Color.BLACK);
				}
			}
			return view;
		}
	}

}
