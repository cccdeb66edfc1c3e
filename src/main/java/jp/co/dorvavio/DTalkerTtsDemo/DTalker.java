/*
 * Shows the app's main screen: a list of six speech features, an options menu for dictionary
 * update, help and a store search, and a binding to a speech service that must be ready before any
 * list item does anything. onCreate builds the list and binds to the service only if a service
 * answers the interface's action name; otherwise it swaps the screen for a bundled HTML message.
 * Once connected, mStatusCheck polls the service status and closes the activity on failure.
 * Dictionary update runs in two background stages, runnableA then runnableB, each reporting a
 * result code to its own Handler, which shows a dialog.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DTalker extends Activity {
	
	/**
	 * Set to this activity in onCreate and used as the owner of every dialog, including those
	 * built inside anonymous classes.
	 */
	Context mContext;

	String mTitle;

	/**
	 * True unless the package name matches the fixed string in onCreate; it picks the title string
	 * and the options menu resource.
	 */
	boolean mDemoVersion;
	
	/**
	 * Binder proxy for the speech service; null until onServiceConnected and again after a
	 * disconnect, so every user checks it first.
	 */
	IDTalkerSpeechService mDTSS = null;

	ListView mListV = null;

	/**
	 * Records whether bindService succeeded, so onDestroy only unbinds a connection that was
	 * actually made.
	 */
	boolean mBound = false;

	/**
	 * Created with the activity on the main thread, so the status polls run there and can show
	 * dialogs.
	 */
	private Handler mStatusHandler = new Handler();

	/**
	 * Polls the service status: status 2 reschedules this check 100 ms later, status 0 or below
	 * shows an error dialog whose OK button finishes the activity, and any other positive status
	 * ends polling silently.
	 */
	private Runnable mStatusCheck = new Runnable() {
		public void run() {
			if (mDTSS == null) {
				return;
			}
			try {
				// DTalkerSpeechService初始化处理状态获取 (2: 初始化中)
				if (mDTSS.getDTServiceStatus() == 2) {
					mStatusHandler.postDelayed(this, 100);
					return;
				}
				int sts = mDTSS.getDTServiceStatus();
				// A failed init such as -1 becomes a title like "<message> (-1)", so the status
				// code is visible to the user.
				if (sts <= 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(getString(R.string.dtalker_ErrMsg01) + " ("
							+ sts + ")");
					dlg.setMessage(R.string.dtalker_ErrMsg01_2);
					dlg.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Finish Activity
									finish();
								}
							});
					dlg.show();
				}

			} catch (RemoteException ex) {
			}
		}
	};
	
	/**
	 * Connection callbacks for the binding made in onCreate; connecting starts the first status
	 * check at once.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// 对应接口生成的静态方法asInterface，传入得到Binder
			mDTSS = IDTalkerSpeechService.Stub.asInterface(service);
			// Drops any pending poll so only one chain of status checks is running.
			mStatusHandler.removeCallbacks(mStatusCheck);
			mStatusCheck.run();
		}

		// 和Service断开时，调用该方法
		@Override
		public void onServiceDisconnected(ComponentName arg) {
			mDTSS = null;
		}
	};

	/**
	 * Created by updateDictionary and reused by runnableB, so the copy stage only works after an
	 * update check has run.
	 */
	private UpdateDTalkerDict mUpdate = null;
	private ProgressDialog mProgressDialog = null;

	// DictionaryUpdate
	private Runnable runnableA = new Runnable() {
		// Runs on a worker thread: checks the dictionary folder on external storage without
		// copying (flag false) and sends the result code to handlerA as msg.what.
		public void run() {
			File file = Environment.getExternalStorageDirectory();
			String extPath = file.getPath() + "/DTalkerDict";
			int r = mUpdate.checkUpdtAndCopy(extPath, false);
			handlerA.sendMessage(handlerA.obtainMessage(r, null));
			mProgressDialog.dismiss();
		}

	};

	// 通知ユーザーに結果を受け取る
	private Handler handlerA = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Code 1 asks the user whether to copy; Yes starts the second stage through updateB.
			if (msg.what == 1) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_2);
				dlg.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Copy storge File
								File file = Environment
										.getExternalStorageDirectory();
								String extPath = file.getPath()
										+ "/DTalkerDict";
								updateB(extPath);
							}
						});
				dlg.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// nothing
							}
						});
				dlg.show();
			}

			// Code 0 only shows an informational message.
			if (msg.what == 0) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_1);
				dlg.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				dlg.show();
			}

			// Any negative code gets the error message; codes 0 and above also pass on to the
			// default dispatch after their dialog.
			if (msg.what < 0) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_3);
				dlg.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				dlg.show();
			} else {
				super.dispatchMessage(msg);
			}
		}
	};

	// DictionaryCopy
	private Runnable runnableB = new Runnable() {
		// Second stage: the same check with the copy flag true, reporting its result code to
		// handlerB.
		public void run() {
			File file = Environment.getExternalStorageDirectory();
			String extPath = file.getPath() + "/DTalkerDict";
			int r = mUpdate.checkUpdtAndCopy(extPath, true);
			handlerB.sendMessage(handlerB.obtainMessage(r, null));
			mProgressDialog.dismiss();
		}

	};

	// 通知ユーザーに結果を受け取る
	private Handler handlerB = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Only codes 1, 0 and -1 produce a dialog: 1 uses one message, 0 and -1 share another,
			// and any other code gets the default dispatch with no dialog.
			if (msg.what == 0 || msg.what == 1 || msg.what == -1) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				if (msg.what <= 0) {
					dlg.setMessage(R.string.settings_Msg13_5);
				}
				if (msg.what == 1) {
					dlg.setMessage(R.string.settings_Msg13_4);
				}
				dlg.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				dlg.show();
			} else {
				super.dispatchMessage(msg);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mContext = this;
		
		// If the version lookup fails, getVersionName returns an empty string and the title ends
		// in " Ver.".
		String ver = " Ver." + getVersionName(this);

		mDemoVersion = true;
		// compareTo returns 0 only for an exact match, so any other package name, including this
		// demo's, keeps the demo flag true.
		if (getPackageName().compareTo(
				"jp.co.dorvavio") == 0) {
			mDemoVersion = false;
		}

		if (mDemoVersion) {
			mTitle = getString(R.string.app_name_main_free) + ver;
		} else {
			mTitle = getString(R.string.app_name_main) + ver;
		}

		// title
		setTitle(mTitle);

		// Menuリスト
		mListV = (ListView) findViewById(R.id.dtalker_main_ListView01);
		mListV.setDividerHeight(10);

		// Gets the tapped MenuItemForMain and hands it to clickedItem, which acts on the item's
		// own id.
		mListV.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ListView list = (ListView) parent;
				MenuItemForMain item = (MenuItemForMain) list
						.getItemAtPosition(pos);
				if (item != null) {
					clickedItem(item, pos);
				}
			}
		});

		mListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ListView list = (ListView) parent;
				MenuItemForMain item = (MenuItemForMain) list.getSelectedItem();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// メニューリスト生成
		ArrayList<MenuItemForMain> list = makeMenuList();
		// リストアダプタの生成
		if (list != null) {
			// The adapter is handed the same list that makeMenuList built, and reads its items by
			// position.
			MenuItemAdapter adapter = new MenuItemAdapter(this,
					R.layout.dtalker_main_list_row, list);
			mListV.setAdapter(adapter);
		}

		// DTalker - Service Check
		Intent intent1 = new Intent(IDTalkerSpeechService.class.getName());
		// Looks for any service that answers the action named after the service interface; finding
		// none means the speech engine is not installed.
		List<ResolveInfo> info = getPackageManager().queryIntentServices(
				intent1, 0);
		// Replaces the menu list with a bundled HTML page; no binding is made, so mDTSS stays null
		// and list taps do nothing.
		if (info.size() == 0) {
			WebView mWebView = new WebView(this);
			mWebView.loadUrl("file:///android_asset/Message01.html");
			setContentView(mWebView);
		} else {
			// DTalker - DTalkerSpeechService バインド
			Intent intent = new Intent(IDTalkerSpeechService.class.getName());
			// BIND_AUTO_CREATE starts the service if needed; the return value is kept in mBound
			// for onDestroy.
			mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// 当Activity启动时，则会调用该方法
	@Override
	public void onStart() {
		// 当前Activity对应地执行父类同样的方法
		super.onStart();
	}

	// 当Activity进行恢复时，则会调用该方法
	@Override
	public void onResume() {
		// 当前Activity对应地执行父类同样的方法
		super.onResume();
	}

	// 当Activity进行中断时，会调用该方法，相反于onResume
	@Override
	public void onPause() {
		// 当前Activity对应地执行父类同样的方法
		super.onPause();
	}

	// 当Activity停止时，则会调用该方法，相反于onStart
	@Override
	public void onStop() {
		// 当前Activity对应地执行父类同样的方法
		super.onStop();
	}

	// 当Activity终结时，相反于onCreate
	@Override
	public void onDestroy() {
		// DTalker - Service unbind
		mStatusHandler.removeCallbacks(mStatusCheck);
	    // Pending status polls are removed first, so none runs against a service that is no longer
	    // bound.
	    if (mConnection != null && mBound) {
	        unbindService(mConnection);
	        mBound = false;
	    }
		// 当前Activity对应地执行父类同样的方法
		super.onDestroy();
	}

	// メニュー作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// Full and demo builds inflate different menu resources; onOptionsItemSelected handles the
		// ids from either.
		if (!mDemoVersion) {
			inflater.inflate(R.menu.menu_main, menu);
		} else {
			inflater.inflate(R.menu.menu_main_demo, menu);
		}

		return true;
	}

	// Main選択リスナー
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
		switch (item.getItemId()) {
		case R.id.menu_main_DictUpdate:
			// Dictionary Update
			updateDictionary();
			break;
		case R.id.menu_main_Help:
			// Help
			Intent intent3 = new Intent(getApplicationContext(),
					DTalkerHelp.class);
			intent3.putExtra("dtalker_web_help_filename",
					"file:///android_asset/HelpMsg_main.html");
			intent3.setAction(Intent.ACTION_VIEW);
			startActivity(intent3);
			break;
		// Opens a store search through a market: URI; no ActivityNotFoundException handler
		// surrounds this call.
		case R.id.menu_main_Buy:
			// Buy

			Uri uri = Uri
					.parse("market://search?q=pname:jp.co.dorvavio");
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent2);

			break;
		}
		return true;
	}

	// アイテムをクリック
	private void clickedItem(MenuItemForMain item, int pos) {

		// Stays 0 when the service is unbound or the call fails, so the sts > 0 check below
		// ignores the tap.
		int sts = 0;

		try {
			// サービス稼働チェック
			if (mDTSS != null) {
				sts = mDTSS.getDTServiceStatus();
			}
		} catch (RemoteException e) {
		}

		// サービスの初期化が正常終了しているか
		if (sts > 0) {

			// Dispatches on the item id from makeMenuList, not on the list position; ids 0 to 5
			// each open a different screen.
			switch (item.getId()) {
			case 0:

				Intent intent1 = new Intent(getApplicationContext(),
						DTalkerFileSpeak.class);
				intent1.setAction(Intent.ACTION_MAIN);
				// Mode 2 is passed to the file-speak screen for the clipboard entry.
				intent1.putExtra("dtalker_filespeak_mode", 2);
				startActivity(intent1);
				break;
			case 1:
				// ドキュメント音声再生
				Intent intent2 = new Intent(getApplicationContext(),
						DTalkerFile.class);
				intent2.setAction(Intent.ACTION_MAIN);
				startActivity(intent2);
				break;
			case 2:
				Intent intent3 = new Intent(getApplicationContext(),
						DTalkerWeb.class);
				intent3.setAction(Intent.ACTION_MAIN);
				startActivity(intent3);
				break;
			case 3:
				Intent intent4 = new Intent(getApplicationContext(),
						DTalkerHappyBirthday.class);
				intent4.setAction(Intent.ACTION_MAIN);
				startActivity(intent4);
				break;
			case 4:
				Intent intent5 = new Intent(getApplicationContext(),
						DTalkerOrgan.class);
				intent5.setAction(Intent.ACTION_MAIN);
				startActivity(intent5);
				break;
			case 5:

				// Starts another app's activity by explicit package and class name, in a new task.
				Intent intent6 = new Intent(Intent.ACTION_MAIN);
				intent6.setClassName(
						"jp.co.dorvavio.dtalkerplaces",
						"jp.co.dorvavio.dtalkerplaces.DTalkerPlaces_Main");
				intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent6);
				} catch (ActivityNotFoundException e) {

					// If that app is missing, a dialog offers a store search for it; if no store
					// app handles the URI either, a toast is shown.
					AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(getString(R.string.dtalker_ErrMsg02));
					dlg.setMessage(R.string.dtalker_ErrMsg02_1);
					dlg.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Uri uri = Uri
											.parse("market://search?q=pname:jp.co.dorvavio.dtalkerplaces");
									Intent intent2 = new Intent(
											Intent.ACTION_VIEW, uri);
									try {
										startActivity(intent2);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(mContext, "残念！！", Toast.LENGTH_LONG).show();
										
									}

								}
							});
					dlg.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// NONE
								}
							});
					dlg.show();

				}

				break;
			}
		}

	}

	// アプリバージョンの取得
	private String getVersionName(Context context) {
		// Returned unchanged if the package lookup throws NameNotFoundException.
		String ver = "";
		try {
			ver = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	// メニューリストを生成
	private ArrayList<MenuItemForMain> makeMenuList() {

		// Builds six entries with ids 0 to 5 in order, so each entry's position equals its id;
		// each has its title, two string resources, the same icon for both on and off, and is
		// enabled.
		ArrayList<MenuItemForMain> list = new ArrayList<MenuItemForMain>();

		// [getId0]
		MenuItemForMain item0 = new MenuItemForMain(0);
		item0.setText0(" Clipboard");
		item0.setText1(getString(R.string.menulist_Msg00));
		item0.setText2(getString(R.string.menulist_Msg00_1));
		item0.setImageEnable(true);
		item0.setImageOnResID(android.R.drawable.ic_menu_more);
		item0.setImageOffResID(android.R.drawable.ic_menu_more);
		item0.setEnable(true);
		list.add(item0);

		// [getId1]
		MenuItemForMain item1 = new MenuItemForMain(1);
		item1.setText0(" Document file");
		item1.setText1(getString(R.string.menulist_Msg01));
		item1.setText2(getString(R.string.menulist_Msg01_1));
		item1.setImageEnable(true);
		item1.setImageOnResID(android.R.drawable.ic_menu_more);
		item1.setImageOffResID(android.R.drawable.ic_menu_more);
		item1.setEnable(true);
		list.add(item1);

		// [getId2]
		MenuItemForMain item2 = new MenuItemForMain(2);
		item2.setText0(" Web browser");
		item2.setText1(getString(R.string.menulist_Msg02));
		item2.setText2(getString(R.string.menulist_Msg02_1));
		item2.setImageEnable(true);
		item2.setImageOnResID(android.R.drawable.ic_menu_more);
		item2.setImageOffResID(android.R.drawable.ic_menu_more);
		item2.setEnable(true);
		list.add(item2);

		// [getId3]
		MenuItemForMain item3 = new MenuItemForMain(3);
		item3.setText0("Sing a song");
		item3.setText1(getString(R.string.menulist_Msg03));
		item3.setText2(getString(R.string.menulist_Msg03_1));
		item3.setImageEnable(true);
		item3.setImageOnResID(android.R.drawable.ic_menu_more);
		item3.setImageOffResID(android.R.drawable.ic_menu_more);
		item3.setEnable(true);
		list.add(item3);

		// [getId4]
		MenuItemForMain item4 = new MenuItemForMain(4);
		item4.setText0("Voice organ");
		item4.setText1(getString(R.string.menulist_Msg04));
		item4.setText2(getString(R.string.menulist_Msg04_1));
		item4.setImageEnable(true);
		item4.setImageOnResID(android.R.drawable.ic_menu_more);
		item4.setImageOffResID(android.R.drawable.ic_menu_more);
		item4.setEnable(true);
		list.add(item4);

		// [getId5]
		MenuItemForMain item5 = new MenuItemForMain(5);
		item5.setText0("Voice navi");
		item5.setText1(getString(R.string.menulist_Msg05));
		item5.setText2(getString(R.string.menulist_Msg05_1));
		item5.setImageEnable(true);
		item5.setImageOnResID(android.R.drawable.ic_menu_more);
		item5.setImageOffResID(android.R.drawable.ic_menu_more);
		item5.setEnable(true);
		list.add(item5);

		return list;
	}

	// Dictionary Update
	private void updateDictionary() {
		// A new updater is made for each update, and runnableB later reuses it.
		mUpdate = new UpdateDTalkerDict(this);

		// An indeterminate progress dialog covers the background check; the worker thread
		// dismisses it once the result has been sent.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();

		// 辞書の更新チェック
		new Thread(runnableA).start();
	}

	// Dictionary Copy
	private void updateB(String extPath) {
		// The extPath argument is not used here; runnableB builds the same path again itself.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();

		// コンテンツをcopy
		new Thread(runnableB).start();
	}

	/**
	 * Main画面(リストビュー)
	 * 
	 */
	private class MenuItemAdapter extends ArrayAdapter<MenuItemForMain> {
		/**
		 * Keeps its own reference to the list passed to the super constructor, and getView reads
		 * items from it.
		 */
		private ArrayList<MenuItemForMain> items;
		private LayoutInflater inflater;

		public MenuItemAdapter(Context context, int textViewResourceId,
				ArrayList<MenuItemForMain> items) {
			super(context, textViewResourceId, items);
			this.items = items;

			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Adapterから表示するアイテムを取得
			View view = convertView;
			// A recycled row is reused as is; a new row is inflated only when no view is passed
			// in.
			if (view == null) {
				view = inflater.inflate(R.layout.dtalker_main_list_row, parent,
						false);
			}

			MenuItemForMain item = items.get(position);

			if (item != null) {

				TextView text0 = (TextView) view.findViewById(R.id.toptext);
				TextView text1 = (TextView) view.findViewById(R.id.middletext);
				TextView text2 = (TextView) view
						.findViewById(R.id.bottomtext);
				ImageView img = (ImageView) view.findViewById(R.id.imageicon);

				if (text0 != null) {
					text0.setText(item.getText0());
				}
				if (text1 != null) {
					text1.setText(item.getText1());
					text1.setContentDescription(item.getText1());
					// Enabled items get white middle text and disabled ones gray; the flag is read
					// straight from the private field because no getter exists.
					if (item.enabled) {
						text1.setTextColor(Color.WHITE);
					} else {
						text1.setTextColor(Color.GRAY);
					}
				}
				if (text2 != null) {
					text2.setText(item.getText2());
					text2.setContentDescription(item.getText2());
				}
				if (item.getImageEnable()) {
					// checkSts is only ever false in this class, so the off image resource is the
					// one applied.
					if (item.getCheckSts()) {
						img.setBackgroundResource(item.getImageOnResID());
					} else {
						img.setBackgroundResource(item.getImageOffResID());
					}
					img.setVisibility(View.VISIBLE);
				} else {
					img.setVisibility(View.INVISIBLE);
				}

				// Disabling the row view keeps its look in step with the item's enabled flag.
				if (item.enabled) {
					view.setEnabled(true);
				} else {
					view.setEnabled(false);
				}
			}
			return view;
		}
	}

	/**
	 * メニューアイテム(リストビューデータ)
	 * 
	 */
	private class MenuItemForMain {
		/**
		 * Matches a case in clickedItem's switch; ids with no case do nothing on tap.
		 */
		private int id = 0;
		private boolean enabled = true; // 有効／無効
		private String text0 = "";
		private String text1 = "";
		private String text2 = "";

		private boolean imageEnabled = false; // 表示／非表示
		private int imageOnResID = 0;
		private int imageOffResID = 0;
		private boolean checkSts = false;

		/**
		 * コンストラクタ
		 */
		public MenuItemForMain(int v) {
			this.id = v;
		}

		/**
		 * アイテムIDを取得
		 */
		public int getId() {
			return this.id;
		}

		/**
		 * 有効／無効のセット
		 */
		public void setEnable(boolean v) {
			this.enabled = v;
		}


		/**
		 * Text1 getter
		 */
		public String getText1() {
			return this.text1;
		}

		/**
		 * Text1 setter
		 */
		public void setText1(String text) {
			this.text1 = text;
		}

		/**
		 * Text2 getter
		 */
		public String getText2() {
			return this.text2;
		}

		/**
		 * Text2 setter
		 */
		public void setText2(String text) {
			this.text2 = text;
		}
		
		/**
		 * Text0 getter
		 */
		public String getText0() {
			return this.text0;
		}

		/**
		 * Text0 setter
		 */
		public void setText0(String text) {
			this.text0 = text;
		}

		/**
		 * ImageEnable getter
		 */
		public boolean getImageEnable() {
			return this.imageEnabled;
		}

		/**
		 * ImageEnable setter
		 */
		public void setImageEnable(boolean v) {
			this.imageEnabled = v;
		}

		/**
		 * ImageOnResID getter
		 */
		public int getImageOnResID() {
			return this.imageOnResID;
		}

		/**
		 * ImageOnResID setter
		 */
		public void setImageOnResID(int id) {
			this.imageOnResID = id;
		}

		/**
		 * ImageOffResID getter
		 */
		public int getImageOffResID() {
			return this.imageOffResID;
		}

		/**
		 * ImageOffResID setter
		 */
		public void setImageOffResID(int id) {
			this.imageOffResID = id;
		}

		/**
		 * checkSts getter
		 */
		public boolean getCheckSts() {
			return this.checkSts;
		}

	}

}
