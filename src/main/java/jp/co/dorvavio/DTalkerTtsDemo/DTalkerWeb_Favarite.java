/*
 * Shows a list of favourite name and address pairs. The list is loaded from
 * DTalkerDict/FavariteList.txt on external storage every time the screen resumes, and the whole
 * file is rewritten every time it pauses. Choosing an entry sends its name and address back to the
 * caller through setResult, using the two KEY_FAVARITE extras. With accessibility enabled one tap
 * does this; otherwise a tap only selects and a long press returns. Menu actions move, edit or
 * delete the selected entry in the adapter's list, and the next pause saves the result.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DTalkerWeb_Favarite extends Activity {

	/**
	 * Extra keys under which the chosen entry's name and address go into the result Intent.
	 */
	protected static final String KEY_FAVARITE_NAME = "DTW_Favarite_Name";
	protected static final String KEY_FAVARITE_ADDR = "DTW_Favarite_Addr";
	private ListView mListV;

	/**
	 * Entry last tapped or focused; the options menu does nothing while this is null, and delete
	 * removes exactly this object.
	 */
	private DestinationItem mClickedItem;

	private DestItemAdapter mAdapter;

	private boolean mTalkBack;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dtalker_web_favarite_list);
		setTitle("お気に入りの一覧　メインメニュー");

		mClickedItem = null;
		mListV = (ListView) findViewById(R.id.dtalker_web_favorite_List_ListView01);
		mListV.setDividerHeight(10);

		// スクリーンリーダーが有効かを確認
		int serviceState = Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.ACCESSIBILITY_ENABLED, 0);

		// A setting of 0, or a missing one through the default, means accessibility is off, so a
		// single tap only selects.
		if (serviceState == 0) {
			mTalkBack = false;
		} else {
			mTalkBack = true;
		}

		// 押された項目を処理
		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ListView lv = (ListView) parent;

				// クリックされたアイテムを取得します
				mClickedItem = (DestinationItem) lv.getItemAtPosition(position);
				mAdapter.setSelectedPosition(position);

				if ((mTalkBack == true) && (mClickedItem != null)) {
					DestinationItem item = mClickedItem;
					mClickedItem = null;
					// --- リターンデータを準備  ------------------------------ //
					String name = item.getText0();
					String addr = item.getText2();
					Intent it = new Intent();
					it.putExtra(KEY_FAVARITE_NAME, name);
					it.putExtra(KEY_FAVARITE_ADDR, addr);
					// --- 処理完了、呼び出し元にリターンする ------------------------------ //
					setResult(RESULT_OK, it);
					finish();
				}
			}
		});

		// 選択状態を処理
		mListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				ListView lv = (ListView) parent;

				// クリックされたアイテムを取得します
				mClickedItem = (DestinationItem) lv.getItemAtPosition(position);
				// Keyboard focus is handled like a tap that does not return, so menu actions work
				// on the focused row.
				mAdapter.setSelectedPosition(position);

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// 長押し項目を処理　リターンするので、クリックされたアイテムか、選択されたアイテムを使用する
		mListV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				mAdapter.setSelectedPosition(position);

				ListView lv = (ListView) parent;

				DestinationItem item = (DestinationItem) lv.getItemAtPosition(position);
				// If the position yields no item, this falls back to the last tapped or focused
				// entry; with neither, the long press is consumed without returning.
				if (item == null) {
					if (mClickedItem == null) {
						return true;
					}
					item = mClickedItem;
					mClickedItem = null;
				}
				// --- リターンデータを準備  ------------------------------ //
				String name = item.getText0();
				String addr = item.getText2();
				Intent it = new Intent();
				it.putExtra(KEY_FAVARITE_NAME, name);
				it.putExtra(KEY_FAVARITE_ADDR, addr);
				// --- 処理完了、呼び出し元にリターンする ------------------------------ //
				setResult(RESULT_OK, it);
				finish();
				return true;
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

		// Starts empty, so a missing or unreadable file shows an empty list, because both
		// exceptions are swallowed.
		ArrayList<DestinationItem> items = new ArrayList<DestinationItem>();

		try {
			File dir = Environment.getExternalStorageDirectory();
			String filename = dir.getPath() + "/DTalkerDict/FavariteList.txt";
			FileInputStream fis = new FileInputStream(filename);
			byte[] buff = new byte[fis.available()];
			fis.read(buff);
			fis.close();
			String str;
			str = new String(buff);
			String string_list[] = str.split("\n");
			int len = string_list.length;
			for (int i = 0; i < len; i++) {
				if (string_list[i].startsWith(";", 0)) {
					continue;
				}
				String[] p = string_list[i].split(",", -1);
				String s2 = "";
				String s0;
				int p_len = p.length;
				if (p_len > 1) {
					s0 = p[0].trim();
					if (p_len > 1) {
						s2 = p[1].trim();
					}
				} else {
					continue;
				}
				DestinationItem item = new DestinationItem(i);
				item.setText0(s0);
				item.setText2(s2);
				items.add(item);
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		// リストビューにアダプタを準備
		mAdapter = new DestItemAdapter(this,
				R.layout.dtalker_web_favarite_list_row, items);
		mListV.setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		// Creates the folder if needed, then overwrites the file (append false) with one
		// 'name,address' line per item in current list order, which is the format onResume parses.
		File dir = Environment.getExternalStorageDirectory();
		String dirname = dir.getPath() + "/DTalkerDict";
		File file = new File(dirname);
		if (file.exists() == false) {
			file.mkdirs();
		}
		// ---------- お気に入りリストを保存 ------------------------------ //
		String filename = dirname + "/FavariteList.txt";

		try {
			FileOutputStream fos = new FileOutputStream(filename, false);
			// --- ローカルファイル --- //
			int count = mAdapter.items.size();
			for (int i = 0; i < count; i++) {
				DestinationItem item = mAdapter.getItem(i);
				fos.write(item.getText0().getBytes());
				fos.write(',');
				fos.write(item.getText2().getBytes());
				fos.write('\n');
			}
			fos.close();

		} catch (FileNotFoundException e) {
			// A failed save is only logged, and the next onResume rebuilds the list from whatever
			// the file holds.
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
		boolean ret = true;
		switch (keyCode) {

		// Finishing without setResult gives the caller RESULT_CANCELED and no extras.
		case KeyEvent.KEYCODE_BACK:
			// ---------- メニューを終了してトップレベルに ------------------------------ //
			finish();
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return (ret);

	}

	// ============================================================================== //
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_web_favarite, menu);

		return true;
	}

	// ============================================================================== //
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int pos;

		if (mClickedItem != null) {

			pos = mAdapter.getSelectedPosition();

			switch (item.getItemId()) {
			// Example: with C selected at 2 in [A,B,C], pos becomes 1 and changePosition(1) gives
			// [A,C,B], with C still selected at 1. Row 0 cannot move up.
			case R.id.dtalker_web_menu_favarite_List_up:
				if (pos > 0) {
					pos = pos - 1;
					mAdapter.changePosition(pos);
					mAdapter.setSelectedPosition(pos);
					mClickedItem = (DestinationItem) mListV.getItemAtPosition(pos);
				} else {
					return true;
				}
				break;

			case R.id.dtalker_web_menu_favarite_List_down:
				// This swaps pos with pos+1 before advancing, so B at 1 in [A,B,C] gives [A,C,B]
				// with selection 2. The last row, or position -1, cannot move down.
				if ((pos >= 0) && (pos < mAdapter.getCount() - 1)) {
					mAdapter.changePosition(pos);
					pos += 1;
					mAdapter.setSelectedPosition(pos);
					mClickedItem = (DestinationItem) mListV.getItemAtPosition(pos);
				} else {
					return true;
				}
				break;

			case R.id.dtalker_web_menu_favarite_List_edit:
				// The final copy lets the OK handler, which runs later, replace the row that was
				// selected when the dialog opened.
				final int pos1 = pos;
				final Dialog dlg = new Dialog(this);
				dlg.setContentView(R.layout.dtalker_web_favarite_add);
				dlg.setTitle("　　　お気に入り編集　　　");
				EditText edt1 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText1);
				EditText edt2 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText2);
				DestinationItem item1 = mAdapter.getItem(pos);
				edt1.setText(item1.getText0());
				edt2.setText(item1.getText2());

				dlg.findViewById(R.id.dtalker_web_favarite_add_buttonOk).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						EditText e1 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText1);
						EditText e2 = (EditText) dlg.findViewById(R.id.dtalker_web_favarite_add_editText2);
						String nm = e1.getText().toString();
						String mail = e2.getText().toString();
						nm = nm.replaceAll(",", "");	// ,はセパレータなので入力不可
						DestinationItem item = new DestinationItem(pos1);
						item.setText0(nm);
						item.setText2(mail);
						// A new item goes in at the same index and becomes the menu target, and
						// the list is refreshed.
						mAdapter.replace(pos1, item);
						mAdapter.notifyDataSetChanged();
						mClickedItem = item;
						dlg.dismiss();
					}
				});
				dlg.findViewById(R.id.dtalker_web_favarite_add_buttonCancel).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				dlg.show();
				break;

			case R.id.dtalker_web_menu_favarite_List_delete:
				mAdapter.remove(mClickedItem);
				mClickedItem = null;
				break;

			default:
				break;
			}
			mListV.invalidate();
		}
		return true;
	}

	/**
	 * One favourite: text0 is the name and text2 the address, as saved and returned; both start
	 * empty.
	 */
	private class DestinationItem {

		private String text0;
		private String text2;

		public DestinationItem(int position) {
			text0 = "";
			text2 = "";
		}

		public String getText2() {
			return text2;
		}

		public void setText2(String text) {
			text2 = text;
		}

		public String getText0() {
			return text0;
		}

		public void setText0(String text) {
			text0 = text;
		}


	}

	/**
	 * リストビュー用アダプタ
	 *
	 */
	private class DestItemAdapter extends ArrayAdapter<DestinationItem> {
		/**
		 * The same list object given to the ArrayAdapter superclass, so swaps and replacements
		 * made here are what getItem and getCount report.
		 */
		private ArrayList<DestinationItem> items;
		private LayoutInflater inflater;

		/**
		 * -1 means no row is highlighted.
		 */
		private int selectedPos = -1;

		public DestItemAdapter(Context context, int textViewResourceId,
				ArrayList<DestinationItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		/**
		 * Swaps the items at pos and pos+1. With [A,B,C] and pos 0, removing index 0 twice leaves
		 * [C]; inserting B at 0 and A at 1 gives [B,A,C]. Nothing happens when pos is the last
		 * index.
		 */
		public void changePosition(int pos) {

			DestinationItem s1, s2;
			int size = items.size();
			if (pos < size - 1) {
				s1 = items.get(pos);
				s2 = items.get(pos + 1);
				items.remove(pos);
				items.remove(pos);
				items.add(pos, s2);
				items.add(pos + 1, s1);
			}
		}

		/**
		 * Removes and reinserts at the same index; the caller must notify the view.
		 */
		public void replace(int pos, DestinationItem e) {
			items.remove(pos);
			items.add(pos, e);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows may be recycled, which is why both branches below set every colour explicitly.
			if (view == null) {
				view = inflater.inflate(
						R.layout.dtalker_web_favarite_list_row, null);
			}
			DestinationItem item = items.get(position);
			if (item != null) {

				TextView tex_top = (TextView) view.findViewById(R.id.dtalker_file_list_row_toptext);
				TextView tex_bottom = (TextView) view.findViewById(R.id.dtalker_file_list_row_bottomtext);

				if (tex_top != null) {
					tex_top.setText(item.getText0());
				}
				if (tex_bottom != null) {
					tex_bottom.setText(item.getText2());
				}

				StringBuilder txt = new StringBuilder();
				txt.append(item.getText0());
				// Each '.' in the address is spoken as ' dot ', so 'a.b' reads 'a dot b', and it
				// is joined to the name with a comma.
				String s2 = item.getText2().replaceAll("\\.", " dot ");
				txt.append(",");
				txt.append(s2);

				view.setContentDescription(txt);

				// The highlighted row gets an orange background; setSelected(true) lets the name's
				// marquee scroll.
				if (selectedPos == position) {
					tex_top.setTextColor(0xffffffff);
					tex_top.setBackgroundColor(Color.rgb(0xff, 0x8e, 0x00));
					tex_top.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					tex_top.setSelected(true);
					tex_bottom.setBackgroundColor(Color.rgb(0xff, 0x8e, 0x00));
				} else {
					tex_top.setTextColor(0xffffffff);
					tex_top.setBackgroundColor(0xff000000);
					tex_top.setSelected(false);
					tex_bottom.setBackgroundColor(0xff000000);
				}
			}
			return view;
		}
	}

}
