/*
 * Shows a settings list for a speech service reached through the bound IDTalkerSpeechService
 * interface, and sends each change straight back to that service. onCreate binds the service and
 * creates a platform TextToSpeech, which is used only to check which foreign locales are
 * available. Once the connection reports the service ready, makeMenuList reads every setting from
 * the service into the org* fields and builds fourteen MenuItem rows for MenuItemAdapter. Clicking
 * a row branches on its id to a choice dialog, a checkbox toggle, a test phrase, the user
 * dictionary screen or a dictionary update; each path that changes a setting calls the service
 * setter, then rebuilds the list from the service and restores the scroll position. Dictionary
 * updates run UpdateDTalkerDict.checkUpdtAndCopy on a worker thread and report its result code
 * through a Handler that shows a dialog.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * DTalker Settings
 */
public class DTalkerSettings extends Activity implements IDTalkerSettings {
	
	/**
	 * Request code that onActivityResult compares against.
	 */
	private static final int ANDROID_TTS_EXIST = 100;
	private Context mContext = null;
	private TextToSpeech mTtsAndroid;
	/**
	 * Shared builder that voiceSelectDialog and singleChoiceDialog each replace with a new
	 * instance before showing their dialog.
	 */
	AlertDialog.Builder dlgS = null;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect; makeMenuList returns
	 * null while it is null.
	 */
	private IDTalkerSpeechService mDTSS = null;
	private String mVoiceName;
	
	// Android Text To Speech
	private int mSpeakable = 1;				// 0:false, 1:true

	/**
	 * The org* fields cache the service's current values. Each makeMenuList call refreshes them.
	 * The dialogs read them to preselect the current entry and write them after the user picks a
	 * new value.
	 */
	private int orgVoice;
	private int orgSpeed;
	private int orgTone;
	private int orgVolume;
	private int orgInto;
	private boolean orgKigouYomi;
	private boolean orgNumAnalysis;
	private boolean orgCrlfDelim;
	private boolean orgSpaceDelim;
	private int orgRomajiNum;
	
	private ListView mListV = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Contentを設定
		setContentView(R.layout.dtsettings);
		
		mContext = this;
		
		// Android Text To Speech
		Intent fromMainIntent = getIntent();
		// A missing extra counts as 1, so speaking stays on unless the caller passes 0; 0 turns
		// off read-aloud on row selection and the stop call in onDestroy.
		mSpeakable = fromMainIntent.getIntExtra("dtalker_settings_speakable", 1);

		// Bind to LocalService
		Intent intent = new Intent(IDTalkerSpeechService.class.getName());
		// BIND_AUTO_CREATE creates the service if needed; the list stays empty until
		// onServiceConnected builds its adapter.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		// Android Text To Speech
		mTtsAndroid = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
		
					@Override
					public void onInit(int status) {
						// 特に何もしない
					}
				});
		// This list view is the one onServiceConnected fills and the dialogs later refresh.
		mListV = (ListView) findViewById(R.id.ListView01);
		mListV.setDividerHeight(5); // 区切り線の高さ調整

		// A click hands the row's MenuItem to clickedItem, which branches on the item id rather
		// than the position.
		mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				ListView list = (ListView) parent;
				MenuItem item = (MenuItem) list.getItemAtPosition(position);
				
				if (item != null) {
					clickedItem(item, position);
				}
			}
			
		});
		
		// Selection by keys reads the row aloud. This happens only while the service is bound,
		// speaking is on, and the current voice is 0 to 3.
		mListV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ListView list = (ListView) parent;
				MenuItem item = (MenuItem) list.getSelectedItem();
				
				if (item != null) {
					if (mDTSS != null && mSpeakable != 0) {
						try {
							// 現在発声中の読み上げを中止する。
							mDTSS.stop();
							
							// stop runs first, so the previous row's speech is cut off before the
							// two lines of this row are spoken; foreign voices, numbered 4 and up,
							// are not read aloud here.
							if (orgVoice >= 0 && orgVoice <= 3) {
								// 項目を読み上げる。
								mDTSS.speak(item.getText1());
								mDTSS.speak(item.getText2());
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

	} // onCreate
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than ANDROID_TTS_EXIST starts the platform activity that installs
        // TTS data.
        if (requestCode != ANDROID_TTS_EXIST) {
            //利用可能な音声合成データが無い場合は、音声合成エンジンをインストールするためのActivityを投げる。
            Intent installIntent = new Intent();
            installIntent.setAction(
                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        }
    }

	@Override
	public void onStart () {
		super.onStart();
	} // onStart()

	@Override
	public void onResume() {
		
		super.onResume();
		
	} // onResume()
	
	@Override
	public void onPause() {
		super.onPause();

	} // onPause()
	
	@Override
    public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Teardown order: stop speech only when speaking is on, flush the service, shut down the
		// platform engine, unbind, then call super.
		try {
			if (mDTSS != null) {
				if (mSpeakable != 0) {
					mDTSS.stop();
				}
				
				// flush runs whether or not speaking is enabled.
				mDTSS.flush();
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		if (mTtsAndroid != null) {
			mTtsAndroid.shutdown();
		}
		if (mConnection != null) {
			unbindService(mConnection);
		}
		
		super.onDestroy();
	} // onDestroy()
	
	
	
	/**
	 * Ids 0 to 13 match the ids makeMenuList assigns. Ids 4 to 10 act only when orgVoice is below
	 * 4, the same test that greys those rows out. The mode numbers passed to the dialogs are not
	 * the row ids (speed is mode 1 but id 2).
	 */
	private void clickedItem(MenuItem item, int position) {
		
		switch (item.getId()) {
			case 0:	// テスト読み上げ
			{
				try {
					mDTSS.stop();
					// Stopping first makes the test phrase replace any speech still playing.
					mDTSS.speak(getString(R.string.settings_MsgSpeak));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				break;
			}

			case 1:	// 声の種類
			{
				voiceSelectDialog(position);
				break;
			}
			case 2:	// 読み上げ速度
			{
				singleChoiceDialog(1, position);
				break;
			}
			case 3:	// 声の高さ
			{
				singleChoiceDialog(2, position);
				break;
			}
			case 4:	// 音量
			{
				// Rows 4 to 10 do nothing for voices 4 and up, matching their disabled look in
				// makeMenuList.
				if (orgVoice < 4) {
					singleChoiceDialog(3, position);
				}
				break;
			}
			case 5:	// イントネーション
			{
				if (orgVoice < 4) {
					singleChoiceDialog(4, position);
				}
				break;
			}
			case 6:	// 記号読み
			{
				if (orgVoice < 4) {
					checkSetUnset(0, item, position);
				}
				break;
			}
			case 7:	// ローマ字変換
			{
				if (orgVoice < 4) {
					singleChoiceDialog(5, position);
				}
				break;
			}
			case 8:	// 数値判定
			{
				if (orgVoice < 4) {
					checkSetUnset(1, item, position);
				}
				break;
			}
			case 9:	// 改行句点
			{
				if (orgVoice < 4) {
					checkSetUnset(2, item, position);
				}
				break;
			}
			case 10:	// スペース句点
			{
				if (orgVoice < 4) {
					checkSetUnset(3, item, position);
				}
				break;
			}
			case 11:	// 初期値に戻す
			{
				// Id 11 restores defaults through checkSetUnset mode 4, which ignores the row's
				// check state.
				checkSetUnset(4, item, position);
				break;
			}
			case 12:	// ユーザー辞書
			{
				try {
					// The service is flushed before the user dictionary screen opens; that screen
					// always gets speakable 1, whatever mSpeakable holds here.
					mDTSS.flush();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				Intent monIntent = new Intent(this, DTalkerUserDictList.class);
				
				// コード情報を渡す
				monIntent.putExtra("user_dict_speakable", 1);
				
				// Intent で Action Launch
				monIntent.setAction(android.content.Intent.ACTION_VIEW);
				startActivity(monIntent);
				
				break;
			}
			case 13:	// 辞書更新
			{
				updateDictionary();			
				break;
			}		
		}
	} // clickedItem(int position)
	
	/**
	 * Builds the voice list as the Japanese names followed by the available foreign names. It maps
	 * between dialog rows and service voice numbers, where foreign voices start at 4.
	 */
	private void voiceSelectDialog(int position) {
		
		String title = getString(R.string.settings_Msg01);
		String[] str_items1 = getResources().getStringArray(R.array.voice_list_Japanese1);
		String[] str_items2 = getResources().getStringArray(R.array.voice_list_Japanese2);
		String[] str_items3 = getResources().getStringArray(R.array.voice_list_Japanese3);
		String[] str_items4 = getResources().getStringArray(R.array.voice_list_Foreigner);	// 海外
		
		String[] str_items;
		
		int len1 = str_items1.length;
		int len2 = 0;
		int len3 = 0;
		int len4 = 0;
		
		final int flen;
		final int slen;
		ContentResolver resolver = getContentResolver();
		
		// One flag per entry of voice_list_Foreigner, in the order checked below: US, UK, French,
		// German, Italy, Spanish.
		Boolean[] avail_Foreigner = new Boolean[6];
		
		for (int i = 0; i < 6; i++) {
			avail_Foreigner[i] = false;
		}
		
		// 追加可能な言語を判定する。
		int setting = Settings.Secure.getInt(resolver, Settings.Secure.TTS_USE_DEFAULTS, 0);
		
		// Foreign voices are offered only when the secure setting TTS_USE_DEFAULTS is not 1 and
		// the platform engine exists.
		if (setting != 1) {
			if (mTtsAndroid != null) {
				// Locale 海外英語-US
				if (mTtsAndroid.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {
					// A locale counts only if the engine supports it and also reports Japanese as
					// LANG_NOT_SUPPORTED; otherwise no foreign entry is added.
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[0] = true;
					}
				}
				
				// Locale 海外英語-UK
				if (mTtsAndroid.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE) {
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[1] = true;
					}
				}
				
				// Locale 海外フランス
				if (mTtsAndroid.isLanguageAvailable(Locale.FRENCH) >= TextToSpeech.LANG_AVAILABLE) {
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[2] = true;
					}
				}
				
				// Locale 海外ドイツ
				if (mTtsAndroid.isLanguageAvailable(Locale.GERMAN) >= TextToSpeech.LANG_AVAILABLE) {
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[3] = true;
					}
				}
				
				// Locale 海外イタリア
				if (mTtsAndroid.isLanguageAvailable(Locale.ITALY) >= TextToSpeech.LANG_AVAILABLE) {
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[4] = true;
					}
				}
				
				// Locale 海外スペイン
				if (mTtsAndroid.isLanguageAvailable(new Locale("spa", "ESP")) >= TextToSpeech.LANG_AVAILABLE) {
					if (mTtsAndroid.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_NOT_SUPPORTED) {
						len4++;
						avail_Foreigner[5] = true;
					}
				}
			}
		}
		
		// flen is the number of rows that map directly to voice numbers; slen is the total number
		// of rows, foreign ones included.
		flen = len1 + len2 + len3;
		slen = len1 + len2 + len3 + len4;
		
		str_items = new String[slen];
		
		int i = 0;
		int j;
		
		for (j = 0; j < len1; j++) {
			str_items[i] = str_items1[j];
			i++;
		}
		
		for (j = 0; j < len2; j++) {
			str_items[i] = str_items2[j];
			i++;
		}
		
		for (j = 0; j < len3; j++) {
			str_items[i] = str_items3[j];
			i++;
		}
		
		// Available foreign names are appended in flag order, so their rows follow the same order
		// as avail_Foreigner.
		if (len4 > 0) {
			for (j = 0; j < 6; j++) {
				if (avail_Foreigner[j] == true) {
					str_items[i] = str_items4[j];
					i++;
				}
			}
		}
		
		dlgS = new AlertDialog.Builder(this);
		
		// 末尾の1文字を削除
		String title1 = title.substring(0, title.length() - 1);
		// The title is settings_Msg01 without its last character; makeMenuList uses the full
		// string as the prefix of the voice row.
		dlgS.setTitle(title1);
		nowValue = orgVoice;
		
		// Voices below flen keep their number as the row; higher voices shift down by 4 and then
		// up by flen. With flen 3, voice 5 shows as row 5 - 4 + 3 = 4.
		if (nowValue < flen) { // 選択した声のindex
			nowValue = orgVoice;
		}
		else {
			nowValue = orgVoice - 4 + flen;
		}
		// ここで現在設定の声を初期表示
		dlgS.setSingleChoiceItems(str_items, nowValue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						try {
							// Reverse of the mapping above: with flen 3, row 4 becomes voice 4 - 3
							// + 4 = 5, and row 2 stays voice 2.
							if (whichButton < flen) {
								nowValue = whichButton;
							}
							else {
								nowValue = whichButton - flen + 4;
							}

							mDTSS.stop();
							
							// After setVoice, the voice name is read back from the service so the
							// rebuilt voice row shows it.
							orgVoice = nowValue;
							mDTSS.setVoice(orgVoice);
							mVoiceName = mDTSS.getVoiceName();
						} catch (RemoteException e) {
							Log.e("DTalker", e.toString());
						}
						
						// The first visible position and its pixel offset are saved before the new
						// adapter resets the scroll, then restored with setSelectionFromTop.
						int top = mListV.getFirstVisiblePosition();
						int topY = mListV.getChildAt(0).getTop();
						
						// 最新化
						ArrayList<MenuItem> list = makeMenuList();
						
						// リストにバインド
						MenuItemAdapter adapter = new MenuItemAdapter(
							DTalkerSettings.this, R.layout.settings_row, list);
						
						ListView listV= (ListView) findViewById(R.id.ListView01);
						listV.setAdapter(adapter);
						listV.setSelectionFromTop(top, topY);		// 位置復元
						listV.invalidateViews();
						
						// Picking an entry applies it and closes the dialog at once; Cancel
						// changes nothing.
						dialog.dismiss();	// ダイアログを閉じる
					}
				});
		dlgS.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				});
		dlgS.show();
	
	} // voiceSelectDialog()
	
	/**
	 * Modes 1 to 5 choose speed, tone, volume, intonation and romaji conversion. nowValue starts
	 * as the current setting's row so the dialog preselects it.
	 */
	private void singleChoiceDialog(final int mode, int position) {

			String title = "";
			String[] str_items = null;
			
			switch (mode) {
				case 1:	// 読み上げ速度
				{
					title = getString(R.string.settings_Msg02);
					str_items = getResources().getStringArray(R.array.speed_list);
					nowValue = orgSpeed;
					
					break;
				}
				case 2:	// 声の高さ
				{
					title = getString(R.string.settings_Msg03);
					str_items = getResources().getStringArray(R.array.tone_list);
					nowValue = orgTone - 1;		// 設定値は1始まり、リストは0始まり
					
					break;
				}
			
				case 3:	// 音量
				{
					title = getString(R.string.settings_Msg04);
					str_items = getResources().getStringArray(R.array.volume_list);
					nowValue = orgVolume;
					
					break;
				}
				case 4:	// イントネーション
				{
					title = getString(R.string.settings_Msg05);
					str_items = getResources().getStringArray(R.array.intonation_list);
					nowValue = orgInto;
					
					break;
				}
				case 5:	// ローマ字変換
				{
					title = getString(R.string.settings_Msg07);
					str_items =getResources().getStringArray(R.array.romajinum_list);
					nowValue = orgRomajiNum;
					
					break;
				}
			
				default:
					break;
			}
						
			dlgS = new AlertDialog.Builder(this);

			// 末尾の1文字を削除
			String title1 = title.substring(0, title.length() - 1);
			dlgS.setTitle(title1);

			// ここで現在設定の値を初期表示
			dlgS.setSingleChoiceItems(str_items, nowValue,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
							try {
								mDTSS.stop();
								nowValue = whichButton;
								
								switch (mode) {
									case 1:	// 読み上げ速度
										orgSpeed = nowValue;
										mDTSS.setSpeed(orgSpeed);
										
										break;
										
									case 2:	// 声の高さ
										// Tone rows are 0-based but the service value is 1-based,
										// so row 0 stores tone 1.
										orgTone = nowValue + 1;
										mDTSS.setTone(orgTone);
										
										break;
									case 3:	// 音量
										orgVolume = nowValue;
										mDTSS.setVolume(orgVolume);
										
										break;
									case 4:	// イントネーション
										orgInto = nowValue;
										mDTSS.setIntonation(orgInto);
										
										break;
									case 5:	// ローマ字変換
										orgRomajiNum = nowValue;
										mDTSS.setRomajiNumb(orgRomajiNum);
										
										break;
								
									default:
										break;
								}
								
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							
							// The same refresh as in voiceSelectDialog: re-read the service,
							// rebind, and restore the scroll position.
							int top = mListV.getFirstVisiblePosition();
							int topY = mListV.getChildAt(0).getTop();
							
							// 最新化
							ArrayList<MenuItem> list = makeMenuList();
							
							// リストにバインド
							MenuItemAdapter adapter = new MenuItemAdapter(DTalkerSettings.this, R.layout.settings_row, list);
							
							ListView listV= (ListView) findViewById(R.id.ListView01);
							listV.setAdapter(adapter);
							listV.setSelectionFromTop(top, topY);		// 位置復元
							listV.invalidateViews();
							
							dialog.cancel();
						}
					});

			dlgS.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}
					});

			dlgS.show();
		}

	/**
	 * Toggles a checkbox setting by sending the opposite of the row's shown check state, which is
	 * read from the MenuItem rather than the org* fields. Mode 4 restores service defaults
	 * instead.
	 */
	private void checkSetUnset(int mode, MenuItem item, int position) {
		
		try {
			boolean bChecked = false;
			
			mDTSS.stop();
			
			int checkSts = item.getCheckSts();
			
			if (checkSts == 1) {
				bChecked = true;
			}
			
			switch (mode) {
				case 0:	// 句読点・記号読み
				{
					if (bChecked) {
						// Mode 0 sets Kutouten and KigouYomi together; makeMenuList only reads
						// KigouYomi back to draw the check.
						mDTSS.setKutouten(false);
						mDTSS.setKigouYomi(false);
                    } else {
						mDTSS.setKutouten(true);
						mDTSS.setKigouYomi(true);
                    }
					break;
				}
				
				case 1:	// 数値判定
				{
					if (bChecked) {
						mDTSS.setNumAnalysis(false);
                    } else {
						mDTSS.setNumAnalysis(true);
                    }
					break;
				}
				
				case 2:	// 改行句点
				{
					if (bChecked) {
						mDTSS.setCrlfDelimitation(false);
                    } else {
						mDTSS.setCrlfDelimitation(true);
                    }
					break;
				}
				
				case 3:	// スペース句点
				{
					if (bChecked) {
						mDTSS.setSpaceDelimitation(false);
                    } else {
						mDTSS.setSpaceDelimitation(true);
                    }
					break;
				}
				
				case 4:	// 初期値に戻す
				{
					mDTSS.setDefault();
					
					break;
				}
			
				default:
					break;
			}
						
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// The list is rebuilt even after a RemoteException, so the rows show whatever the service
		// reports.
		int top = mListV.getFirstVisiblePosition();
		int topY = mListV.getChildAt(0).getTop();
		
		// 最新化
		ArrayList<MenuItem> list = makeMenuList();
		
		// リストにバインド
		MenuItemAdapter adapter = new MenuItemAdapter(
				DTalkerSettings.this, R.layout.settings_row, list);
		
		ListView listV= (ListView) findViewById(R.id.ListView01);
		listV.setAdapter(adapter);
		listV.setSelectionFromTop(top, topY);		// 位置復元
		listV.invalidateViews();
	} // checkSetUnset()
	
	/**
	 * Connection callbacks run on the main thread. They assign mDTSS, wait out the starting state,
	 * warn when the service is not ready, and then fill the list.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			mDTSS = IDTalkerSpeechService.Stub.asInterface(service);
			
			try {
				// サービスの起動処理中は待つ
				if (mDTSS.getDTServiceStatus() == 2) {
					// Status 2 is treated as "still starting". The same callback is re-run every
					// 100 ms until the status changes or the activity is destroyed.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (!isDestroyed()) onServiceConnected(name, service);
						}
					}, 100L);
					return;
				}
				
				// Status 0 or lower shows a Yes/No dialog: No closes the screen and Yes stays. The
				// list below is built in either case.
				if (mDTSS.getDTServiceStatus() <= 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
					dlg.setTitle(R.string.settings_Msg16);
					dlg.setMessage(R.string.settings_Msg16_1);
					dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish(); 
						}
					});
					
					dlg.show();
				}
			} catch (RemoteException e2) {
			}
			
			// リストを生成する
			ArrayList<MenuItem> list = makeMenuList();
			
			// makeMenuList returns null only while mDTSS is null, in which case no adapter is set.
			if (list != null) {
				// リストにバインド
				MenuItemAdapter adapter = new MenuItemAdapter(DTalkerSettings.this, R.layout.settings_row, list);
				
				mListV.setAdapter(adapter);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes makeMenuList return null until the service connects
			// again.
			mDTSS = null;
		}
	};

	/**
	 * Row index shared by both choice dialogs; it holds the preselected row and then the row just
	 * clicked.
	 */
	int nowValue = 0;
	
	/**
	 * Shared with the worker runnables; each update pass replaces mProgressDialog, and
	 * updateDictionary creates a new UpdateDTalkerDict.
	 */
	UpdateDTalkerDict mUpdate = null;
	ProgressDialog mProgressDialog = null;

	/**
	 * First update pass: shows an indeterminate progress dialog, then runs runnableA on a new
	 * thread so the check does not block the UI.
	 */
	private void updateDictionary() {
		
		mUpdate = new UpdateDTalkerDict(this);
		
		mProgressDialog = new ProgressDialog(DTalkerSettings.this);
		mProgressDialog.setTitle("wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	
		new Thread(runnableA).start();
	}


	// 別スレッド用のRunnableを作成
	private Runnable runnableA = new Runnable() {
	
	
	@Override
		public void run() {
			
			File file = Environment.getExternalStorageDirectory();
			String extPath = file.getPath() + "/DTalkerDict";
			
			// runnableA passes false as the second argument of checkUpdtAndCopy; runnableB passes
			// true.
			boolean bBlowType = false;
			
			{
				int rc = mUpdate.checkUpdtAndCopy(extPath, bBlowType);
				
				// The result code travels as Message.what so handlerA can choose its dialog on the
				// thread that owns the handler.
				handlerA.sendMessage(handlerA.obtainMessage(rc, null));
			}
			
			// The progress dialog is closed after the result message has been queued.
			mProgressDialog.dismiss();
		}
	};
	
	// ハンドラーを作成
	private Handler handlerA = new Handler() {
	
	@Override
		public void dispatchMessage(Message msg) {
	
			// Code 1 asks whether to update; code 0 says the version is the same; negative codes
			// report a check error.
			if (msg.what == 1) {	// 更新必要あり Needs update
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_2);
				dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = Environment.getExternalStorageDirectory();
						String extPath = file.getPath() + "/DTalkerDict";
						
						// Yes starts the second pass through updateB; No leaves the files as they
						// are.
						updateB(extPath);
					}
				});
				
				dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				dlg.show();
			}
			
			if (msg.what == 0) {	// 同じversion seem same
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_1);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
				
				dlg.show();
			}
			
			// The else pairs only with this test, so codes 0 and 1 also reach the default dispatch
			// after their dialog is shown.
			if (msg.what < 0) {	//  検査(check)エラー error
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				dlg.setMessage(R.string.settings_Msg13_3);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				dlg.show();
				
			} else {
				super.dispatchMessage(msg);
			}
		}
	};
	
	/**
	 * Second update pass; it mirrors updateDictionary but runs runnableB, whose result goes to
	 * handlerB.
	 */
	private void updateB(final String extPath) {
		
		mProgressDialog = new ProgressDialog(DTalkerSettings.this);
		mProgressDialog.setTitle("wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	
		new Thread(runnableB).start();
	}

	
	// 別スレッド用のRunnableを作成
	private Runnable runnableB = new Runnable() {

		@Override
		public void run() {
			
			File file = Environment.getExternalStorageDirectory();
			String extPath = file.getPath() + "/DTalkerDict";
			
			// This pass reuses the UpdateDTalkerDict built by updateDictionary, so it depends on
			// that call having run first.
			boolean bSDCard = true;
			
			{
				int rc = mUpdate.checkUpdtAndCopy(extPath, bSDCard);
				
				handlerB.sendMessage(handlerB.obtainMessage(rc, null));
			}
			
			mProgressDialog.dismiss();
		}
	};
	
	// ハンドラーを作成
	private Handler handlerB = new Handler() {
	
		@Override
		public void dispatchMessage(Message msg) {
			// Codes -1 and 0 share message Msg13_5 and code 1 shows Msg13_4. Any other code gets
			// no dialog and goes to the default dispatch.
			if (msg.what == 0 || msg.what == 1 || msg.what == -1) {
				
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.settings_Msg13);
				
				if (msg.what <= 0) {
					dlg.setMessage(R.string.settings_Msg13_5);
				}
				
				if (msg.what == 1) {
					dlg.setMessage(R.string.settings_Msg13_4);
				}
				
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				});
				
				dlg.show();
			} else {
				super.dispatchMessage(msg);
			}
		}
	};
	
	// 選択項目の情報
	public class MenuItem {
		/**
		 * One row of the settings list. id selects the action in clickedItem, enabled drives the
		 * colour and clickability, and checkSts picks the on or off image.
		 */
		private int id = 0;				// 項目ＩＤ
		private boolean enabled = true;	// 活性
		private String text1 = "";		// 上部テキスト
		private String text2 = "";		// 下部テキスト
		private boolean imageEnabled = false;				// イメージ使用有無
		private int imageOnResID = 0;						// イメージリソース on
		private int imageOffResID = 0;						// イメージリソース off
		private int checkSts = -1;	// チェックボタンステータス -1:none, 0:off, 1:on

		/**
		 * コンストラクタ.
		 */
		public MenuItem(int draw) {
			id = draw;					// 項目ＩＤ
			enabled = true;				// 活性
			text1 = "";					// 上部テキスト
			text2 = "";					// 下部テキスト
			imageEnabled = false;		// イメージ使用有無
			imageOnResID = 0;			// イメージリソース
			imageOffResID = 0;			// イメージリソース
			checkSts = -1;				// チェックボタンステータス
		}

		/**
		 * IDを取得.
		 */
		public int getId() {
			return id;
		}
		/**
		 * IDを設定.
		 */
		public void setId(int ID) {
			id = ID;
		}
		/**
		 * activeを取得.
		 */
		public boolean getEnable() {
			return enabled;
		}

		/**
		 * activeを設定.
		 */
		public void setEnable(boolean active) {
			enabled = active;
		}

		/**
		 * 上部テキストを取得.
		 */
		public String getText1() {
			return text1;
		}

		/**
		 * 上部テキストを設定.
		 */
		public void setText1(String title) {
			text1 = title;
		}

		/**
		 * 下部テキストを取得.
		 */
		public String getText2() {
			return text2;
		}

		/**
		 * 下部テキストを設定.
		 */
		public void setText2(String subTitle) {
			text2 = subTitle;
		}

		/**
		 * イメージ使用有無取得.
		 */
		public boolean getImageEnable() {
			return imageEnabled;
		}

		/**
		 * イメージ使用有無設定.
		 */
		public void setImageEnable(boolean enable) {
			imageEnabled = enable;
		}

		/**
		 * onイメージリソースIDを取得.
		 */
		public int getImageOnResID() {
			return imageOnResID;
		}

		/**
		 * onイメージリソースIDを設定.
		 */
		public void setImageOnResID(int imageResId) {
			imageOnResID = imageResId;
		}
		
		/**
		 * offイメージリソースIDを取得.
		 */
		public int getImageOffResID() {
			return imageOffResID;
		}

		/**
		 * offイメージリソースIDを設定.
		 */
		public void setImageOffResID(int imageresId) {
			imageOffResID = imageresId;
		}

		/**
		 * チェックボタンステータスを取得.
		 */
		public int getCheckSts() {
			return checkSts;
		}

		/**
		 * チェックボタンステータスを設定.
		 */
		public void setCheckSts(int s) {
			checkSts = s;
		}
	} // MenuItem

	/**
	 * リストアダプタ
	 */
	public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

		/**
		 * The same list passed to super; getView indexes it directly by position.
		 */
		private ArrayList<MenuItem> items;
		private LayoutInflater inflater;

		/**
		 * アダプタに表示するメニューアイテムのリストとレイアウトXMLを登録します。
		 * 
		 * @param context
		 * @param textViewResourceId
		 * @param items
		 */
		public MenuItemAdapter(Context context, int textViewResourceId,
			ArrayList<MenuItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when one is offered; otherwise settings_row is
			// inflated.
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.settings_row, null);
			}

			MenuItem item = items.get(position);

			if (item != null) {

				TextView text1 = (TextView) view.findViewById(R.id.toptext);
				TextView text2 = (TextView) view.findViewById(R.id.bottomtext);
				ImageView img = (ImageView) view.findViewById(R.id.imageicon);
				// Builds a comma-joined content description, for example "title,Disabled,subtitle"
				// for a disabled row, followed by the check state text.
				StringBuilder txt = new StringBuilder();

				if (text1 != null) {
					text1.setText(item.getText1());

					if (item.enabled) {
						// リストがenabledの場合は白字
						text1.setTextColor(Color.WHITE);

						txt.append(item.getText1());
					} else {
						// リストがdisabledの場合はグレー字
						text1.setTextColor(Color.GRAY);

						txt
								.append(item.getText1() + "," + "Disabled");
					}
					
				}

				if (text2 != null) {
					text2.setText(item.getText2());

					txt.append("," + item.getText2());
				}

				if (item.getImageEnable()) {
					
					// A check status of -1 shows the off image but adds no check state text to the
					// description.
					if (item.getCheckSts() == 1) {
						img.setBackgroundResource(item.getImageOnResID());
						txt.append(getString(R.string.settings_CheckOn));
					} else if (item.getCheckSts() == 0) {
						img.setBackgroundResource(item.getImageOffResID());
						txt.append(getString(R.string.settings_CheckOff));
					} else {
						img.setBackgroundResource(item.getImageOffResID());
					}
					
					img.setVisibility(View.VISIBLE);
				} else {
					img.setVisibility(View.INVISIBLE);
				}

				view.setContentDescription(txt.toString());
				
				// Disabled rows are grey and disabled, but clickedItem still checks orgVoice
				// itself before acting.
				if (item.enabled) {
					
					view.setEnabled(true);
				} else {
					
					view.setEnabled(false);
				}
			}

			return view;
		}

	} // MenuItemAdapter

	
	/**
	 * Reads every setting from the service first, then builds rows 0 to 13 in id order, so each
	 * row's id equals its position.
	 */
	private ArrayList<MenuItem> makeMenuList() {

		ArrayList<MenuItem> list;
		
		if (mDTSS == null) {
			return null;
		}
		
		try {
			// If a remote call fails, the org* fields keep their earlier values and the list is
			// still built from them.
			mVoiceName = mDTSS.getVoiceName();
			orgVoice = mDTSS.getVoice();
			orgSpeed = mDTSS.getSpeed();
			orgTone = mDTSS.getTone();
			orgVolume = mDTSS.getVolume();
			orgInto = mDTSS.getIntonation();
			orgKigouYomi = mDTSS.getKigouYomi();
			orgNumAnalysis = mDTSS.getNumAnalysis();
			orgCrlfDelim = mDTSS.getCrlfDelimitation();
			orgSpaceDelim = mDTSS.getSpaceDelimitation();
			orgRomajiNum = mDTSS.getRomajiNumb();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
			
		// リスト生成
		list = new ArrayList<MenuItem>();
		
		MenuItem item0 = new MenuItem(0);		// [0] IdRes
		item0.setText1(getString(R.string.settings_Msg00));		// [0] TextID
		item0.setText2(getString(R.string.settings_Msg00_0));	// [0] Sub TextID
		item0.setImageEnable(false);				// [0] 矢印無し
		item0.setEnable(true);
	
		list.add(item0);
		
		MenuItem item1 = new MenuItem(1);		// [1] IdRes
		// The voice row's label is the full settings_Msg01 string followed by the current voice
		// name.
		item1.setText1(getString(R.string.settings_Msg01) + mVoiceName);	// [1] TextID
		item1.setText2(getString(R.string.settings_Msg01_0));		// [1] Sub TextID
		item1.setImageEnable(true);					// [1] 矢印有り
		item1.setImageOnResID(R.drawable.ic_menu_more);
		item1.setImageOffResID(R.drawable.ic_menu_more);
		item1.setEnable(true);
		
		list.add(item1);
		
		MenuItem item2 = new MenuItem(2);		// [2] IdRes
		item2.setText1(getString(R.string.settings_Msg02) + String.valueOf(orgSpeed));	// [2] TextID
		item2.setText2(getString(R.string.settings_Msg02_0));		// [2] Sub TextID
		item2.setImageEnable(true);					// [2] 矢印有り
		item2.setImageOnResID(R.drawable.ic_menu_more);
		item2.setImageOffResID(R.drawable.ic_menu_more);
		item2.setEnable(true);
		
		list.add(item2);
		
		MenuItem item3 = new MenuItem(3);		// [3] IdRes
		// Tone is shown 0-based to match the dialog rows; a service tone of 1 displays as 0.
		item3.setText1(getString(R.string.settings_Msg03) + String.valueOf(orgTone - 1));	// [3] TextID
		item3.setText2(getString(R.string.settings_Msg03_0));		// [3] Sub TextID
		item3.setImageEnable(true);					// [3] 矢印有り
		item3.setImageOnResID(R.drawable.ic_menu_more);
		item3.setImageOffResID(R.drawable.ic_menu_more);
		item3.setEnable(true);
		
		list.add(item3);
		
		MenuItem item4 = new MenuItem(4);		// [4] IdRes
		item4.setText1(getString(R.string.settings_Msg04) + String.valueOf(orgVolume));		// [4] TextID
		item4.setText2(getString(R.string.settings_Msg04_0));		// [4] Sub TextID
		item4.setImageEnable(true);					// [4] 矢印有り
		item4.setImageOnResID(R.drawable.ic_menu_more);
		item4.setImageOffResID(R.drawable.ic_menu_more);
		
		// Rows 4 to 10 are disabled when orgVoice is 4 or more, which covers the foreign voices.
		if (orgVoice < 4) {
			item4.setEnable(true);
		} else {
			item4.setEnable(false);
		}
		
		list.add(item4);
		
		MenuItem item5 = new MenuItem(5);		// [5] IdRes
		item5.setText1(getString(R.string.settings_Msg05) + String.valueOf(orgInto));		// [5] TextID
		item5.setText2(getString(R.string.settings_Msg05_0));		// [5] Sub TextID
		item5.setImageEnable(true);							// [5] 矢印有り
		item5.setImageOnResID(R.drawable.ic_menu_more);
		item5.setImageOffResID(R.drawable.ic_menu_more);
		
		if (orgVoice < 4) {
			item5.setEnable(true);
		} else {
			item5.setEnable(false);
		}
		
		list.add(item5);
		
		MenuItem item6 = new MenuItem(6);		// [6] IdRes
		item6.setText1(getString(R.string.settings_Msg06));			// [6] TextID
		item6.setText2(getString(R.string.settings_Msg06_0));		// [6] Sub TextID
		item6.setImageEnable(true);				// [6] チェックボタン
		item6.setImageOnResID(R.drawable.btn_check_on);
		item6.setImageOffResID(R.drawable.btn_check_off);
		
		// Checkbox rows get status 1 or 0 from the cached flag, and checkSetUnset later sends the
		// inverse of it.
		if (orgKigouYomi == true) {
			item6.setCheckSts(1);
		} else {
			item6.setCheckSts(0);
		}
		
		if (orgVoice < 4) {
			item6.setEnable(true);
		} else {
			item6.setEnable(false);
		}
		
		list.add(item6);
		
		MenuItem item7 = new MenuItem(7);		// [7] IdRes
		item7.setText1(getString(R.string.settings_Msg07) + String.valueOf(orgRomajiNum));	// [7] TextID
		item7.setText2(getString(R.string.settings_Msg07_0));		// [7] Sub TextID
		item7.setImageEnable(true);					// [7] 矢印有り
		item7.setImageOnResID(R.drawable.ic_menu_more);
		item7.setImageOffResID(R.drawable.ic_menu_more);
		
		if (orgVoice < 4) {
			item7.setEnable(true);
		} else {
			item7.setEnable(false);
		}
		
		list.add(item7);
		
		MenuItem item8 = new MenuItem(8);		// [8] IdRes
		item8.setText1(getString(R.string.settings_Msg08));			// [8] TextID
		item8.setText2(getString(R.string.settings_Msg08_0));		// [8] Sub TextID
		item8.setImageEnable(true);		// [8] チェックボタン
		item8.setImageOnResID(R.drawable.btn_check_on);
		item8.setImageOffResID(R.drawable.btn_check_off);
		
		if (orgNumAnalysis == true) {
			item8.setCheckSts(1);
		} else {
			item8.setCheckSts(0);
		}
		
		if (orgVoice < 4) {
			item8.setEnable(true);
		} else {
			item8.setEnable(false);
		}
		
		list.add(item8);
		
		MenuItem item9 = new MenuItem(9);		// [9] IdRes
		item9.setText1(getString(R.string.settings_Msg09));			// [9] TextID
		item9.setText2(getString(R.string.settings_Msg09_0));		// [9] Sub TextID
		item9.setImageEnable(true);						// [9] チェックボタン
		item9.setImageOnResID(R.drawable.btn_check_on);
		item9.setImageOffResID(R.drawable.btn_check_off);
		
		if (orgCrlfDelim == true) {
			item9.setCheckSts(1);
		} else {
			item9.setCheckSts(0);
		}
		
		if (orgVoice < 4) {
			item9.setEnable(true);
		} else {
			item9.setEnable(false);
		}
		
		list.add(item9);
		
		MenuItem item10 = new MenuItem(10);	// [10] IdRes
		item10.setText1(getString(R.string.settings_Msg10));		// [10] TextID
		item10.setText2(getString(R.string.settings_Msg10_0));		// [10] Sub TextID
		item10.setImageEnable(true);						// [10] チェックボタン
		item10.setImageOnResID(R.drawable.btn_check_on);
		item10.setImageOffResID(R.drawable.btn_check_off);
		
		if (orgSpaceDelim == true) {
			item10.setCheckSts(1);
		} else {
			item10.setCheckSts(0);
		}
		
		if (orgVoice < 4) {
			item10.setEnable(true);
		} else {
			item10.setEnable(false);
		}
		
		list.add(item10);
		
		// Row 11 sets no enabled state, so it keeps the constructor's default of true.
		MenuItem item11 = new MenuItem(11);	// [11] IdRes
		item11.setText1(getString(R.string.settings_Msg11));		// [11] TextID
		item11.setText2(getString(R.string.settings_Msg11_0));		// [11] Sub TextID
		item11.setImageEnable(false);				// [11] 矢印無し
		
		list.add(item11);
		
		MenuItem item12 = new MenuItem(12);	// [12] IdRes
		item12.setText1(getString(R.string.settings_Msg12));		// [12] TextID
		item12.setText2(getString(R.string.settings_Msg12_0));		// [12] Sub TextID
		item12.setImageEnable(true);					// [12] 矢印有り
		item12.setImageOnResID(R.drawable.ic_menu_more);
		item12.setImageOffResID(R.drawable.ic_menu_more);
		item12.setEnable(true);
		
		list.add(item12);
		
		MenuItem item13 = new MenuItem(13);	// [13] IdRes
		item13.setText1(getString(R.string.settings_Msg13));		// [13] TextID
		item13.setText2(getString(R.string.settings_Msg13_0));		// [13] Sub TextID
		item13.setImageEnable(true);					// [13] 矢印有り
		item13.setImageOnResID(R.drawable.ic_menu_more);
		item13.setImageOffResID(R.drawable.ic_menu_more);
		item13.setEnable(true);
	
		list.add(item13);
		
		return list;
	} // MakeMenuList()
	
} // DTalkerSettings
