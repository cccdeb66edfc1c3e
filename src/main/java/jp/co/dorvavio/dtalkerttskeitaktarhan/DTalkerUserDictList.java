/*
 * Shows the user dictionary of the speech engine as a list and lets the user speak, add, edit and
 * delete its words. The engine is opened in onCreate, and its id mId is used by every later engine
 * call until onDestroy finalizes it. onResume fills the list on a background thread unless
 * onRestoreInstanceState has already rebuilt it from saved state. Edits come back through
 * mStartForResult and change the adapter in place. Any change sets mDict_Changed, which makes
 * SpeakTTS restart the Android TextToSpeech engine before it next speaks.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DTalkerUserDictList extends AppCompatActivity {

    /**
     * Request code for the edit screen; results now arrive through mStartForResult.
     */
    private static final int USERDICTEDIT_ACTIVITY = 199;

    // mSpeakable の値
    private static final int NO_SPEAK = 0;
    private static final int SPEAK_TTS = 1;

    private Context mContext;
    /**
     * Engine wrapper created in onCreate; it reads the dictionary, deletes words and builds the
     * spoken descriptions for rows.
     */
    private DTalkerTtsCntlAndroidTts mDTS = null;
    private int mId;
    private UserDictAdapter mAdapterUserDict;
    /**
     * First visible row and the chosen row, set by the list listeners and kept across recreation
     * in onSaveInstanceState.
     */
    private int mTopPos;
    private int mNowPos;

    private boolean mTalkBack;
    private boolean mEBT;
    /**
     * NO_SPEAK only when both TalkBack and Explore by Touch are on, so the app's own speech does
     * not talk over the screen reader.
     */
    private int mSpeakable;

    private TextToSpeech mTtsAndroid = null;
    private String mVoicePackageName;

    /**
     * Guards mDTS and mFinalized between the loader thread and onDestroy.
     */
    private final Object mDtsLock = new Object();
    private boolean mFinalized = false;
    /**
     * True while the background load runs; onSaveInstanceState saves no list then, so a recreated
     * activity reads the engine again.
     */
    private boolean mLoading = false;

    /**
     * Handles the edit screen's result: RESULT_FIRST_USER appends a new word, RESULT_OK replaces
     * the word at the returned position, and a cancel or missing data changes nothing.
     */
    ActivityResultLauncher<Intent> mStartForResult
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            int resultCode = result.getResultCode();
            if (resultCode == RESULT_CANCELED) return;
            Intent data = result.getData();
            if (data == null) return;

            Bundle extras = data.getExtras();
            String tango = extras.getString("user_dict_rslt1");
            String yomi = extras.getString("user_dict_rslt2");
            int hins = extras.getInt("user_dict_rslt3");
            int posi = extras.getInt("user_dict_rslt4");


            // The screen number hins is turned into two codes that UserDictParcelable turns back
            // into a screen number. For example, 2 gives 80 (0x50), whose 0x10 bit yields 2; 1
            // gives 96 and 48 (0x30), which yields 1; 0 gives 96 and 49, which yields 0.
            int aplct_usr_dict_hins;
            int usr_dict_hins;

            // 画面の品詞番号を辞書の品詞・活用コードに変換
            switch (hins) {
                case 0:
                    aplct_usr_dict_hins = 96;
                    usr_dict_hins = 49;
                    break;
                case 1:
                    aplct_usr_dict_hins = 96;
                    usr_dict_hins = 48;
                    break;
                case 2:
                    aplct_usr_dict_hins = 80;
                    usr_dict_hins = 48;
                    break;
                default:
                    aplct_usr_dict_hins = 0;                        // 品詞
                    usr_dict_hins = 0;                              // 活用
                    break;
            }

            // 文字列を登録
            UserDictParcelable udp = new UserDictParcelable(tango, yomi, aplct_usr_dict_hins, usr_dict_hins);
            // 新規追加
            if (resultCode == RESULT_FIRST_USER) {
                mAdapterUserDict.add(udp);
                mAdapterUserDict.notifyDataSetChanged();
                ListView lv = findViewById(R.id.UserDictList_ListView01);
                // Scrolls to the end so the new word, added last, is visible.
                lv.setSelection(lv.getCount());
                lv.invalidate();
            }
            // 変更
            if (resultCode == RESULT_OK) {
                // posi is the position sent as "user_dict_new" by clickItem, so it names the row
                // that was edited.
                mAdapterUserDict.replace(posi, udp);
                mAdapterUserDict.notifyDataSetChanged();
                ListView lv = findViewById(R.id.UserDictList_ListView01);
                lv.invalidate();
            }

            // The next SpeakTTS call restarts TextToSpeech because of this flag.
            mDict_Changed = true;
        }
    });

    /**
     * Set by every add, edit or delete; cleared in SpeakTTS.
     */
    private boolean mDict_Changed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userdictlist);
        // 辞書を更新したこと。
        setResult(RESULT_OK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.dtalker_user_dict_list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true); // ActionBar にアプリアイコンを表示するよう設定
        ab.setIcon(R.drawable.dtalkericon72);
        ab.setHomeButtonEnabled(true); // アプリアイコンをアップナビゲーションボタンとして使用する
        ab.setDisplayHomeAsUpEnabled(true);     // Backボタンを有効にする
        ab.setTitle(getString(R.string.userDict_Title1));

        mAdapterUserDict = null;
        mNowPos = 0;
        mTopPos = 0;

        // TalkBack機能の有効／無効
        // Settings.Secure.getInt(…) != 0 なら有効。
        mTalkBack = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 0;

        // Explore by Touch 機能の有効／無効
        // Settings.Secure.getInt(…) != 0 なら有効。
        mEBT = Settings.Secure.getInt(getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) != 0;

        // TalkBack機能が無効なら、Explore by Touch 機能も無効とする
        if (!mTalkBack) mEBT = false;

        // TTS発声する
        mSpeakable = SPEAK_TTS;
        // TalkBack機能有効時、TTSは発声しない
        if (mTalkBack && mEBT) mSpeakable = NO_SPEAK;

        mContext = this;
        _Parameter prm = new _Parameter(mContext);
        mVoicePackageName = prm.getPackageName();

        mDTS = new DTalkerTtsCntlAndroidTts(mContext);
        // mId identifies this engine session in every later ics_ call, including
        // ics_native_finalize in onDestroy.
        mId = mDTS.ics_native_LngSetup(
                prm.getDTalkerDictPath(),
                prm.getUserDictPath(),
                prm.getParamFileName());

        mTtsAndroid = null;

        ListView lvUDList = findViewById(R.id.UserDictList_ListView01);
        // A tap speaks the word. The edit/delete dialog opens on a tap only when TalkBack and
        // Explore by Touch are both on; otherwise it needs a long press.
        lvUDList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListView lv = (ListView) parent;
                mTopPos = lv.getFirstVisiblePosition();

                mNowPos = position;
                UserDictParcelable udp = (UserDictParcelable) lv.getItemAtPosition(position);

                // 単語を読み上げる
                if (mSpeakable == SPEAK_TTS)
                    SpeakTTS(udp.getTango());

                // TalkBack機能有効時のみ、下記処理を動作させる
                if (mTalkBack && mEBT)
                    clickItem(udp, position);
            }
        });

        // Moving the selection with keys or a D-pad speaks the selected word, but opens no dialog.
        lvUDList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ListView lv = (ListView) parent;
                // ListView の最上部を表示しているアイテムの位置を取得する。
                mTopPos = lv.getFirstVisiblePosition();

                mNowPos = position;
                UserDictParcelable udp = (UserDictParcelable) lv.getSelectedItem();

                // 単語を読み上げる
                if (mSpeakable == SPEAK_TTS)
                    SpeakTTS(udp.getTango());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        lvUDList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ListView lv = (ListView) parent;
                UserDictParcelable udp = (UserDictParcelable) lv.getItemAtPosition(position);

                // ListView の最上部を表示しているアイテムの位置を取得する。
                mTopPos = lv.getFirstVisiblePosition();

                mNowPos = position;
                clickItem(udp, position);

                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.userdictlistmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) button acts like Back. The new-word item opens the edit screen with empty
        // fields.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.userdictlist_menu_new:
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
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Nulling the adapter makes rows still queued by the loader thread be dropped.
        mAdapterUserDict = null;
        // Finalizing and setting mFinalized under the same lock as the loader's reads means no
        // read uses mId after it is finalized.
        synchronized (mDtsLock) {
            if (mDTS != null) {
                mDTS.ics_native_finalize(mId);
            }
            mFinalized = true;
        }
        // TextToSpeech を停止
        if (mTtsAndroid != null) {
            mTtsAndroid.shutdown();
            mTtsAndroid = null;
        }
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
        // Runs after onRestoreInstanceState, so a list restored there is kept and not loaded
        // again.
        getUserDictEx();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Positions are saved, and the current list once fully loaded, so a recreated activity
        // shows the same rows without reading the engine again.
        outState.putInt("TOPPOS", mTopPos);
        outState.putInt("NOWPOS", mNowPos);
        if (mAdapterUserDict != null && !mLoading) {
            ArrayList<UserDictParcelable> udListp = mAdapterUserDict.getItems();
            outState.putParcelableArrayList("ADAPTER", udListp);
        } else {
            outState.putParcelableArrayList("ADAPTER", null);
        }
    }

    private ArrayList<UserDictParcelable> getUserDictParcelable(Bundle savedInstanceState) {

        // Pre-API-33 form of the typed read below; returns null when the state held null because a
        // load was still running.
        ArrayList<UserDictParcelable> udList = savedInstanceState.getParcelableArrayList("ADAPTER");
        return udList;
    }

    /**
     * The list argument only supplies its runtime class for the typed getParcelable call available
     * from API 33.
     */
    @SuppressLint("NewApi")
    private ArrayList<UserDictParcelable> getUserDictParcelableNew33(
            Bundle savedInstanceState, ArrayList<UserDictParcelable> ud) {

        ArrayList<UserDictParcelable> udList =
                savedInstanceState.getParcelable("ADAPTER", ud.getClass());
        return udList;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mTopPos = savedInstanceState.getInt("TOPPOS");
        mNowPos = savedInstanceState.getInt("NOWPOS");

        // If the saved list was null, the adapter stays null and onResume loads the list from the
        // engine.
        if (mAdapterUserDict == null) {

            ArrayList<UserDictParcelable> udList = new ArrayList<UserDictParcelable>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                udList = getUserDictParcelableNew33(savedInstanceState, udList);
            else
                udList = getUserDictParcelable(savedInstanceState);

            if (udList != null) {
                mAdapterUserDict = new UserDictAdapter(this, R.layout.userdictlist_row, udList);
                ListView lvUDList = findViewById(R.id.UserDictList_ListView01);
                lvUDList.setAdapter(mAdapterUserDict);

                // Only the selected row is restored; mTopPos is read back but not applied here.
                lvUDList.setSelection(mNowPos);
            }
        }

    }

    /**
     * Loads the dictionary only when no adapter exists yet, meaning on first start or when no
     * finished list was saved.
     */
    private void getUserDictEx() {
        final ExecutorService executor;

        if (mAdapterUserDict == null) {

            ArrayList<UserDictParcelable> udList = new ArrayList<UserDictParcelable>();
            // The empty adapter is attached first, so rows appear one by one as the thread posts
            // them.
            mAdapterUserDict = new UserDictAdapter(this, R.layout.userdictlist_row, udList);
            ListView lvUDList = findViewById(R.id.UserDictList_ListView01);
            lvUDList.setAdapter(mAdapterUserDict);

            mLoading = true;
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (mDTS != null) {
                        boolean rst = true;
                        String kanj, kana;
                        int hins, katu;
                        int idx = 0;
                        // Reads entries at indexes 0, 1, 2, … until the engine reports none at idx
                        // or the engine has been finalized. With three words the reads succeed at
                        // 0, 1 and 2 and stop at 3.
                        while (rst) {
                            // Each read holds mDtsLock and stops once onDestroy has finalized mId.
                            synchronized (mDtsLock) {
                                rst = !mFinalized && mDTS.ics_getUsrDictContents(mId, idx);
                                if (rst) {
                                    kanj = mDTS.ics_getUsrDictContentsKanj(mId);
                                    kana = mDTS.ics_getUsrDictContentsKana(mId);
                                    hins = mDTS.ics_getUsrDictContentsHins(mId);
                                    katu = mDTS.ics_getUsrDictContentsKatu(mId);
                                    // The entry is built on this thread, and only the adapter
                                    // change is posted, because the adapter must be changed on the
                                    // UI thread.
                                    UserDictParcelable entry = new UserDictParcelable(kanj, kana, hins, katu);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mAdapterUserDict != null) {
                                                mAdapterUserDict.add(entry);
                                                mAdapterUserDict.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                    idx++;
                                }
                            }
                        }

                    }
                    // Posted after all row posts, so mLoading becomes false only once every row is
                    // in the adapter.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading = false;
                        }
                    });
                }
            });
            // Lets the one submitted task finish, and then lets the executor's thread end.
            executor.shutdown();
        }
    }

    // アイテムクリック処理
    private void clickItem(final UserDictParcelable ud, final int pos) {
        // Index 0 opens the editor and index 1 asks before deleting; the cancel entry, index 2,
        // does nothing.
        final String items[] = {
                getString(R.string.userDict_Edit),
                getString(R.string.userDict_Dele),
                getString(R.string.userDict_Cancel)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.userDict_Title3);
        dialog.setItems(items,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // 編集呼び出し
                        Intent intent =
                                new Intent(DTalkerUserDictList.this, DTalkerUserDictEdit.class);
                        intent.putExtra("user_dict_str1", ud.getTango());      // 単語
                        intent.putExtra("user_dict_str2", ud.getYomi());       // 読み
                        intent.putExtra("user_dict_str3", ud.getHinsi());      // 品詞
                        // A row position marks an edit; newButton sends -1 for a new word.
                        intent.putExtra("user_dict_new", pos);  // 編集場所２(-1:新規)
                        mStartForResult.launch(intent);
                    }
                    if (which == 1) {
                        // 単語を削除しますがよろしいですか？
                        AlertDialog.Builder confirm = new AlertDialog.Builder(DTalkerUserDictList.this);
                        confirm.setTitle(R.string.userDict_Title4);
                        confirm.setMessage(ud.getTango() + "\n" + getString(R.string.userDict_Msg1));
                        confirm.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDTS != null) {
                                    // The engine deletes by word and reading; a return of 0 counts
                                    // as success, and the list row is removed only then.
                                    int ret = mDTS.ics_deleteUsrDict(mId, ud.getTango(), ud.getYomi());
                                    if (ret == 0) {
                                        // 削除しました。
                                        if (mSpeakable == SPEAK_TTS)
                                            SpeakTTS(getString(R.string.userDict_Msg2));
                                        // 削除
                                        mAdapterUserDict.remove(ud);
                                        mDict_Changed = true;
                                        ListView lv = (ListView) findViewById(R.id.UserDictList_ListView01);
                                        lv.invalidate();
                                    } else {
                                        // 削除に失敗しました。
                                        if (mSpeakable == SPEAK_TTS)
                                            SpeakTTS(getString(R.string.userDict_Msg3));
                                    }
                                }
                            }
                        });
                        confirm.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing
                            }
                        });
                        confirm.show();
                    }
                }
            });
        dialog.show();
    }

    // 新規登録への遷移
    private void newButton() {
        Intent intent =
                new Intent(DTalkerUserDictList.this, DTalkerUserDictEdit.class);

        intent.putExtra("user_dict_str1", "");  // 単語
        intent.putExtra("user_dict_str2", "");  // 読み
        intent.putExtra("user_dict_str3", 0);   // 品詞
        // -1 marks a new word, so the edit screen should answer with RESULT_FIRST_USER.
        intent.putExtra("user_dict_new", -1); // 編集場所２(-1:新規)
        mStartForResult.launch(intent);

    }

    // アンドロイドTTSエンジン
    @SuppressWarnings("deprecation")
    private int speakNewTts(String tts, HashMap<String,String> hMap) {
        // 中断するパターン
        return mTtsAndroid.speak(tts, TextToSpeech.QUEUE_FLUSH, null, "999");
    }

    @SuppressWarnings("deprecation")
    private int speakOldTts(String tts, HashMap<String,String> hMap) {
        // Same flushing speech, through the older speak overload that takes a parameter map.
        return mTtsAndroid.speak(tts, TextToSpeech.QUEUE_FLUSH, hMap);
    }

    /**
     * Speaks a word through Android TextToSpeech, using the engine package named by _Parameter.
     */
    private void SpeakTTS(String tango) {
        final String text = tango;

        // 辞書が変更されたら、TTSエンジンを再起動
        if (mTtsAndroid != null) {
            // A dictionary change shuts the engine down, so a new instance is built below.
            if (mDict_Changed) {
                // TextToSpeech を停止
                mTtsAndroid.shutdown();
                mTtsAndroid = null;
            }
        }
        // Cleared even when no engine existed, since a newly created engine needs no restart.
        mDict_Changed = false;

            // TextToSpeech を有効化
        if (mTtsAndroid == null) {
            // 初回または辞書変更後は、エンジンを起動してから発声する
            mTtsAndroid = new TextToSpeech(
                this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            @SuppressWarnings("unused") int ret = speakNewTts(text, null);
                        }
                    }
                },
                mVoicePackageName
            );

        } else {
            // ２回目以降、発声指示のみを行う
            @SuppressWarnings("unused") int ret = speakNewTts(text, null);
        }
    }


    // ユーザー辞書リストアダプタ
    public class UserDictAdapter extends ArrayAdapter<UserDictParcelable> {
        private ArrayList<UserDictParcelable> items;
        private LayoutInflater inflater = null;
        public UserDictAdapter(Context context, int textViewResourceId,
                               ArrayList<UserDictParcelable> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            // Viewを構築するLayoutInflaterを使用する
            this.inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void add(UserDictParcelable item) {
            items.add(item);
        }

        /**
         * Keeps the position by removing and inserting at idx, which must be a valid index.
         */
        public void replace(int idx, UserDictParcelable item) {
            items.remove(idx);
            items.add(idx, item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Reuses a recycled row view when one is given, and inflates one otherwise.
            if (view == null) {
                // レイアウトファイルから指定したレイアウトを作成する。
                view = inflater.inflate(R.layout.userdictlist_row, null);
            }
            // 表示する項目を取得する。
            UserDictParcelable item = items.get(position);
            // 項目の内容
            if (item != null) {
                // 単語/読みを表示する項目
                TextView tv = view.findViewById(R.id.TextView01);
                tv.setText(item.getTango());
                // テキストの読み上げを設定する。
                String txt = item.getTango();
                // The screen reader reads the word, then "。", then a detailed description built by
                // the engine for that word.
                tv.setContentDescription(txt + "。" + mDTS.ics_makeSyosaiStringForIME(mId, txt));
            }
            // 項目を表示したViewを戻す
            return view;
        }

        public ArrayList<UserDictParcelable> getItems() {
            return items;
        }

    }
}
