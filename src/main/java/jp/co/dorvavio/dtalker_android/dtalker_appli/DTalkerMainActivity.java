/*
 * Main menu screen of a text-to-speech app. It lists read-aloud features in a ListView and starts
 * the one tapped. Some are activities in this program, others are activities of separately
 * installed packages started by explicit class name. The voice name, speed index and engine
 * package are held in fields: getParameter loads them from DT_Param and setParameter writes the
 * name and speed back, before each launch, after a result and on destroy. onResume checks storage
 * permission and opens the speech engine once as a test; each later resume reloads settings and
 * posts message 50 to handlerC. Dictionary updates run on worker threads, which report to handlerA
 * and handlerB on the main looper.
 */
package jp.co.dorvavio.dtalker_android.dtalker_appli;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.fileselect.DTalkerFileSelect2Activity;
import jp.co.dorvavio.dtalker_android.happybirthday.DTalkerHappyBirthday;
import jp.co.dorvavio.dtalker_android.organ.DTalkerOrgan;
import jp.co.dorvavio.dtalker_android.webbrowser.DTalkerWeb;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;
import jp.co.dorvavio.dtalkerttsengine.UpdateDTalkerDict;
import jp.co.dorvavio.dtalkerttskeitaktarhan.DTalkerUserDictList;
import jp.co.dorvavio.dtalkerttskeitaktarhan._Parameter;

public class DTalkerMainActivity extends AppCompatActivity {
    /**
     * Log tag for the Log.e calls in this activity.
     */
    private static final String        TAG = "DTalkerMainApp";
    private static final boolean        DBG = false;
    private static final boolean        DBG_UPDATE = false;
//******************************************************************************
//******************************************************************************
//                      Definitions
//******************************************************************************
//******************************************************************************

    private static class    MenuItemForMain{
        /**
         * When false, getView draws the middle text light grey and disables the row view. In
         * clickedItem, a false flag also stops the install prompt for the NFC row.
         */
        private boolean		enabled = true;
        /**
         * Top line of the row, always drawn light grey. text1 is the middle line and text2 the
         * bottom line, and both are also set as content descriptions.
         */
        private String            text0 = "";
        private String		text1 = "";
        private String		text2 = "";
        private boolean		image_enable = false;
        private int		image_on_Res_id = 0;
        private int		image_off_Res_id = 0;
        /**
         * Feature code that clickedItem switches on. It is set once in the constructor and is not
         * the row position, because rows 5 and 8 may be left out. For example, on API 30 and later
         * the Camera row has id 7 but sits at position 5.
         */
        private int		id = 0;
        /**
         * getView shows the on icon when this is true and the off icon otherwise. It starts false.
         */
        private boolean		checkSts = false;

        public MenuItemForMain(int i) {
            this.id = i;
        }

        public int getId() {
            return id;
        }

        public void setEnabled(boolean sw){
            enabled = sw;
        }

        public String getText1(){
            return text1;
        }

        public void setText1(String str){
            text1 = str;
        }

        public String getText2(){
            return text2;
        }

        public void setText2(String str){
            text2 = str;
        }

        public String getText0(){
            return text0;
        }

        public void setText0(String str){
            text0 = str;
        }

        public boolean getImageEnable(){
            return image_enable;
        }

        public void setImageEnable(boolean sw){
            image_enable = sw;
        }

        public int getImageOnResID(){
            return image_on_Res_id;
        }
        public void setImageOnResID(int id){
            image_on_Res_id = id;
        }

        public int getImageOffResID(){
            return image_off_Res_id;
        }
        public void setImageOffResID(int id){
            image_off_Res_id = id;
        }


        /**
         * 選択のチェックマークの状態を取得する
         */
        public boolean getCheckSts(){
            return checkSts;
        }

    }

    /**
     * Settings store for the voice. It is created lazily at each use, because callbacks such as
     * onPrepareOptionsMenu or the result callback check for null first. onDestroy releases it and
     * sets it to null.
     */
    private DT_Param mDp = null;
    private Context         mContext = null;
    private ListView      mListV = null;
    private String          mTitle;
    /**
     * Selects the title string and the options menu resource. While it is true, handlerC skips its
     * check for the demo package. It is initialized to true and not changed in this class.
     */
    private boolean			mDemoVersion = true;
    /**
     * Dictionary directory read from _Parameter. It is used as both the basic and the user
     * dictionary path when the engine is opened, and as the target of dictionary updates.
     */
    private String mGengoDictPath;
    /**
     * Label of the selected TTS engine. voiceSelect compares it with EngineInfo.label to preselect
     * a row, and it is passed to the voice settings screen.
     */
    private String			mTTSName = "";
    /**
     * Speech speed index saved through DT_Param. The result callback sets it to 3 when the extra
     * is missing.
     */
    private int				mSpeedIndex;
    /**
     * Engine package given to the help screens. getParameter and voiceSelect read it from
     * DT_Param, and the result callback copies it from the returned extra.
     */
    private String			mEnginePkgName;
    private ProgressBar mProgressBar;

    private static final int	REQ_CODE = 1000;
    /**
     * Extras read by the result callback: PARAM_CHANGE_ENGINE carries the engine package and
     * PARAM_CHANGE_SPEED carries the speed index.
     */
    private static final String      PARAM_CHANGE_ENGINE = "ChangedTtsEngine";
    private	static final String PARAM_NOW_LINE_COUNT = "NowLineCount";
    private static final String      PARAM_CHANGE_SPEED = "ChangedTtsSpeed";
    /**
     * False until the first onResume that passes the permission check. It is set before the engine
     * test, so the test runs once per activity instance.
     */
    private boolean mCheckTtsDone = false;
    /**
     * Launcher for the file-select and web screens. It is registered in a field initializer
     * because registerForActivityResult must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> mStartForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            int resultCode = result.getResultCode();
                            Intent data = result.getData();
                            // Only RESULT_OK is handled, so a cancelled screen keeps the current
                            // voice. If the engine extra is missing, nothing changes, even though
                            // the speed was read with a default of 3.
                            if(resultCode == RESULT_OK){
                                String engine = data.getStringExtra(PARAM_CHANGE_ENGINE);
                                int speedIndx   = data.getIntExtra(PARAM_CHANGE_SPEED, 3);
                                if (engine == null) return;
                                if (mDp == null) mDp = new DT_Param(mContext);
                                // The name returned for the engine package becomes mTTSName, which
                                // keeps name and package matched. setParameter then saves the name
                                // and speed.
                                mTTSName = mDp.setPackageName(engine);
                                mEnginePkgName = engine;
                                mSpeedIndex = speedIndx;
                                setParameter();
                            }
                        }
                    });
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtalker_main);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.dtalker_main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The icon is shown on the action bar; home and up navigation stay off.
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.dtalkericon72);
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);

        // Loads the dictionary path and voice settings before the list is built. This also creates
        // mDp, so later handlers usually find it non-null.
        getParameter();
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Stays hidden until a dictionary update shows it through handlerA message 98.
        mProgressBar.setVisibility(View.INVISIBLE);
        // mDemoVersion is true as initialized, so the free-version title is used.
        if (!mDemoVersion){
            mTitle = getString(R.string.app_name_main);
        }
        else{
            mTitle = getString(R.string.app_name_main_free);
        }

        ab.setTitle(mTitle);

        mListV = (ListView)findViewById(R.id.dtalker_main_ListView01);
        mListV.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ListView listView = (ListView) parent;
                // The adapter's items are MenuItemForMain objects, so each row can be cast back to
                // one.
                MenuItemForMain item = (MenuItemForMain)listView.getItemAtPosition(position);

                // アイテムがクリックされました
                if(item == null) return;
                // clickedItem switches on item.getId(), not on the position passed here.
                clickedItem(item, position);
            }

        });

        mListV.setOnItemSelectedListener(new ListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                MenuItemForMain item = (MenuItemForMain)((ListView) parent).getSelectedItem();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The row layout id given to the adapter is the same layout that getView inflates itself.
        ArrayList<MenuItemForMain> list = makeMenuList();
        if(list != null) {
            MenuItemAdapter adapter = new MenuItemAdapter(
                    this, R.layout.dtalker_main_list_row, list);

            mListV.setAdapter(adapter);
        }

        // Logged at error level. It shows whether the engine test has already run.
        Log.e(TAG, "onCreate()" + mCheckTtsDone);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.e(TAG, "onResume():" + mCheckTtsDone);

        // Below API 31 without storage permission, onResume stops here after checkPermission has
        // asked for it. The resume that follows the permission dialog tries again.
        if(!checkPermission()) return;
        // Second and later resumes only reload the stored settings, so changes made while the
        // activity was away are picked up, and then post the check for the demo package.
        if (mCheckTtsDone) {
            getParameter();
            handlerC.sendMessage(handlerC.obtainMessage(50, null));
            return;
        }
        // Set before the engine is opened, so a failed open is not retried on later resumes.
        mCheckTtsDone = true;

        // Opens the engine once to test that it starts with the dictionary path. The open-done
        // listener closes it at once; if openDTalker returns a negative value, it is closed below
        // instead.
        DTalkerTtsCntl tts = new DTalkerTtsCntl(this);
        tts.setOnDtalkerTtsCntlOpenDoneListener(new DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener() {
            @Override
            public void onDtalkerOpenDone(int msg) {
                // 読み上げをするならここにwrite
                tts.closeDTalker();
            }
        });
        tts.setBasicDictPath(mGengoDictPath);
        tts.setUserDictPath(mGengoDictPath);

        int ret = tts.openDTalker(0, false);

        // A negative return is only logged together with its code.
        if(ret < 0) {
            Log.e(TAG, "Error DTalkerEngine:" + ret);
            tts.closeDTalker();
        }
    }

    @Override
    public void onDestroy() {
        // Saves the settings while mDp is still usable. After release, mDp is null, and any later
        // access would build a new DT_Param.
        setParameter();
        if (mDp != null) mDp.release();
        mDp = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
    }

    /**
     * このアクティビティのメニューを構築します。
     *
     * 最初はインフレーターを取得します。インフレーターで裏で動いているXMLリソースの
     * 検索を許可する以外はまったくもって普通のことです。次に引数のオブジェクトを
     * 拡張するためにXMLリソースをインフレーターに渡します。
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The menu resource follows mDemoVersion. onOptionsItemSelected handles item ids from both
        // resources in one switch.
        if(mDemoVersion) {
            inflater.inflate(R.menu.main_activity_demo_menu, menu);
        }
        else {
            inflater.inflate(R.menu.main_activity_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Log.e(TAG, "onPrepareOptionsMenu");
        if (mDp == null) mDp = new DT_Param(mContext);
        // This runs each time the menu is about to show, so the Buy item follows the current
        // number of installed TTS engines.
        ArrayList<TextToSpeech.EngineInfo> list = mDp.getTTSList(mContext);

        // With more than one engine listed, Buy is disabled. With zero or one engine it keeps the
        // state set in the menu resource.
        if (list.size() > 1){
            menu.findItem(R.id.menu_main_Buy).setEnabled(false);
        }

        return true;
    }

    /**
     * このアクティビティのメニュークリックオプションを処理します。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_Buy: {
                // A market: search URI opened with ACTION_VIEW. Whichever installed app handles
                // that scheme shows the result.
                String mURI =  "market://search?q=pname:jp.co.dorvavio";
                Uri uri = Uri.parse(mURI);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
                break;
            }
            case R.id.menu_main_DictEdit: {
                // Opens the user dictionary list screen from the engine library with ACTION_MAIN.
                Intent intent = new Intent(getApplicationContext(), DTalkerUserDictList.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                break;
            }
            case R.id.menu_main_DictUpdate:
                // Runs the update check in the background. handlerA then shows the progress and
                // the dialogs that follow.
                updateDictionary();
                break;

            case R.id.menu_main_Help:
                // The help screen loads a bundled asset HTML page and is given the current engine
                // package.
                DTalkerHelp_Lib help = new DTalkerHelp_Lib.Builder()
                        .activity(this)
                        .engine(mEnginePkgName)
                        .title(mTitle + " Help")
                        .content("file:///android_asset/HelpMsg_main.html")
                        .isFile(true)
                        .isWeb(true).isVertical(false)
                        .build();
                help.startHelp_Activity();

                break;
            case R.id.menu_main_Version:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message is the version label resource, the versionName from getVersionName
                // (empty if the lookup fails) and a fixed suffix.
                builder.setMessage(getString(R.string.main_menu_version) + getVersionName(this) + " " + "Demo");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                break;

            case R.id.menu_main_Voice_Select:
                voiceSelect();
                break;

            case R.id.menu_main_Voice_Settings:

                // Explicit component in another package. The current voice label goes along as the
                // extra dtalker_settings_voice_name.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        "jp.co.dorvavio.DTalkerTtsDemo",
                        "jp.co.dorvavio.DTalkerTtsDemo.MainActivity");
                intent.putExtra("dtalker_settings_voice_name", mTTSName);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);

                break;
        }

        // Returns true for every id, including ids not handled above, so the event is always
        // consumed.
        return true;
    }

    /**
     * Index into the engine list for voiceSelect's dialog. The value -1 means no row, both as the
     * initial selection and as "nothing picked". The dialog callbacks share it, so it is reset
     * each time the dialog opens.
     */
    private int	mWhich = -1;
    private void voiceSelect(){
        if (mDp == null) mDp = new DT_Param(mContext);
        final ArrayList<TextToSpeech.EngineInfo> list = mDp.getTTSList(mContext);
        // No engines installed: no dialog is shown.
        if (list.size() == 0) return;

        String TTSName = mTTSName;
        // A null name becomes an empty string, so the label comparison below cannot throw.
        if (TTSName == null) TTSName = "";

        String str = "";
        mWhich = -1;
        for (int i = 0 ; i < list.size() ; i++){
            TextToSpeech.EngineInfo ei = list.get(i);
            // If several labels equal the name, the last matching index is kept.
            if (TTSName.equals(ei.label)) {
                mWhich = i;
            }
            // Labels are joined with a comma after each one. For example, labels A and B give
            // "A,B,", and split returns {"A","B"} because trailing empty strings are dropped.
            str += ei.label + ",";
        }

        // ラジオボタンの選択肢を作成
        final String[] radioItems = str.split(",");

        AlertDialog.Builder ad_Builder = new AlertDialog.Builder(mContext);
        ad_Builder.setTitle(getString(R.string.main_menu_voice_select));

        // Picking a row only records the index. Nothing is saved until OK is pressed.
        ad_Builder.setSingleChoiceItems(radioItems, mWhich, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int whichButton) {
                mWhich = whichButton;
            }
        });

        ad_Builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK with no row chosen changes nothing. The name is stored, and the engine
                // package follows it.
                if(mWhich >= 0){
                    mTTSName = list.get(mWhich).label;

                    setParameter();
                    mEnginePkgName = mDp.getPackageName();
                }
            }
        });
        ad_Builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        ad_Builder.show();
    }

    private void clickedItem(MenuItemForMain item, int row) {
        Intent intent;
        // Saves the current voice name and speed before any screen starts, so the stored values
        // are up to date when control leaves this activity.
        setParameter();
        switch (item.getId()) {
            case 0:	//クリップボード読み出し版
                // Id 0 opens the help library in clipboard mode rather than a separate screen.
                DTalkerHelp_Lib help = new DTalkerHelp_Lib.Builder()
                        .activity(this)
                        .engine(mEnginePkgName)
                        .title("クリップボード読み上げ")
                        .isFile(false)
                        .isWeb(false)
                        .isClip(true)
                        .isVertical(false)
                        .build();
                help.startHelp_Activity();

                break;
            case 1:		//ファイル選択版
                // Ids 1 and 2 go through mStartForResult, so an engine or speed chosen there comes
                // back through the result callback. Ids 3 and 4 start without a result.
                intent = new Intent(getApplicationContext(), DTalkerFileSelect2Activity.class);
                intent.setAction(Intent.ACTION_MAIN);
                mStartForResult.launch(intent);
                break;
            case 2:		//Web版
                intent = new Intent(getApplicationContext(), DTalkerWeb.class);
                intent.setAction(Intent.ACTION_MAIN);
                mStartForResult.launch(intent);
                break;
            case 3:	//歌お版
                intent = new Intent(getApplicationContext(), DTalkerHappyBirthday.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                break;
            case 4:	//音声オルガン版
                intent = new Intent(getApplicationContext(), DTalkerOrgan.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                break;
            case 5:	//音声ナビ版
                // Ids 5 to 8 start an activity in a separately installed package by explicit class
                // name, in a new task with CLEAR_TOP. If that package is missing, startActivity
                // throws ActivityNotFoundException and a dialog offers a store search for it.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        "jp.co.dorvavio.dtalkerplaces",
                        "jp.co.dorvavio.dtalkerplaces.DTalkerPlaces_Main");
                // setFlags replaces any flags already set, then addFlags adds CLEAR_TOP to
                // NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_MAIN);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //アプリがインストールされていない場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.menulist_ErrMsg00_1));
                    builder.setMessage(
                            getString(R.string.menulist_Msg05) +
                                    getString(R.string.menulist_ErrMsg00_2) +
                                    getString(R.string.menulist_ErrMsg00_3));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GooglePlayの起動
                            String mURI = "market://search?q=pname:jp.co.dorvavio.dtalkerplaces";
                            Uri uri = Uri.parse(mURI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext,
                                        "残念！！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                break;
            case 6:		//タッチマップ
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        "jp.co.dorvavio.dtalkertouchmap",
                        "jp.co.dorvavio.dtalkertouchmap.DTalkerTouchMap_MainActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_MAIN);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //アプリがインストールされていない場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.menulist_ErrMsg00_1));
                    builder.setMessage(
                            getString(R.string.menulist_Msg06) +
                                    getString(R.string.menulist_ErrMsg00_2) +
                                    getString(R.string.menulist_ErrMsg00_3));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GooglePlayの起動
                            String mURI = "market://search?q=pname:jp.co.dorvavio.dtalkertouchmap";
                            Uri uri = Uri.parse(mURI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext,
                                        "残念！！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                break;
            case 7:		// カメラトーク
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        "jp.co.dorvavio.dtalkercameratalk",
                        "jp.co.dorvavio.dtalkercameratalk.DTCA2_MainMenuActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_MAIN);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //アプリがインストールされていない場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.menulist_ErrMsg00_1));
                    builder.setMessage(
                            getString(R.string.menulist_Msg07) +
                                    getString(R.string.menulist_ErrMsg00_2) +
                                    getString(R.string.menulist_ErrMsg00_3));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GooglePlayの起動
                            String mURI = "market://search?q=pname:jp.co.dorvavio.dtalkercameratalk";
                            Uri uri = Uri.parse(mURI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext,
                                        "残念！！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                break;
            case 8:		// NFCトーク
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        "jp.co.dorvavio.dtalkernfc",
                        "jp.co.dorvavio.dtalkernfc.TagMakeActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Intent.ACTION_MAIN);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // An NFC row disabled for lack of an NFC adapter shows no install prompt when
                    // the app is missing; the tap does nothing.
                    if (item.enabled == false){
                        return;
                    }
                    //アプリがインストールされていない場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(getString(R.string.menulist_ErrMsg00_1));
                    builder.setMessage(
                            getString(R.string.menulist_Msg08) +
                                    getString(R.string.menulist_ErrMsg00_2) +
                                    getString(R.string.menulist_ErrMsg00_3));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GooglePlayの起動
                            String mURI = "market://search?q=pname:jp.co.dorvavio.dtalkernfc";
                            Uri uri = Uri.parse(mURI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext,
                                        "残念！！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                break;
        }
    }

    /**
     * Returns this package's versionName, or an empty string when the package info lookup throws
     * NameNotFoundException.
     */
    private	String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pm;
            // API 33 added the getPackageInfo overload that takes PackageInfoFlags. Older levels
            // use the int-flags form.
            if (Build.VERSION.SDK_INT >= 33) {
                pm =  context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
            }
            else {
                pm =  context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            }
            version = pm.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    // メニューオブジェクト構築
    private ArrayList<MenuItemForMain> makeMenuList() {
        // Rows appear in the order they are added, and ids are not contiguous. On API 30 and later
        // the ids are 0,1,2,3,4,7; from API 23 to 29 they are 0,1,2,3,4,5,7; below API 23 they are
        // 0,1,2,3,4,5,7,8.
        ArrayList<MenuItemForMain> list = new ArrayList<>();
        //Item:選択用

        MenuItemForMain item0 = new MenuItemForMain(0);
        // Each item uses the same system drawable for its on and off icons, so checkSts does not
        // change the picture.
        item0.setText0(" Clipboard");
        item0.setText1(getString(R.string.menulist_Msg00));
        item0.setText2(getString(R.string.menulist_Msg00_1));
        item0.setImageEnable(true);
        item0.setImageOnResID(android.R.drawable.ic_menu_more);
        item0.setImageOffResID(android.R.drawable.ic_menu_more);
        item0.setEnabled(true);
        list.add(item0);

        MenuItemForMain item1 = new MenuItemForMain(1);
        item1.setText0(" Document file");
        item1.setText1(getString(R.string.menulist_Msg01));
        item1.setText2(getString(R.string.menulist_Msg01_1));
        item1.setImageEnable(true);
        item1.setImageOnResID(android.R.drawable.ic_menu_more);
        item1.setImageOffResID(android.R.drawable.ic_menu_more);
        item1.setEnabled(true);
        list.add(item1);

        MenuItemForMain item2 = new MenuItemForMain(2);
        item2.setText0(" Web browser");
        item2.setText1(getString(R.string.menulist_Msg02));
        item2.setText2(getString(R.string.menulist_Msg02_1));
        item2.setImageEnable(true);
        item2.setImageOnResID(android.R.drawable.ic_menu_more);
        item2.setImageOffResID(android.R.drawable.ic_menu_more);
        item2.setEnabled(true);
        list.add(item2);

        MenuItemForMain item3 = new MenuItemForMain(3);
        item3.setText0("Sing a song");
        item3.setText1(getString(R.string.menulist_Msg03));
        item3.setText2(getString(R.string.menulist_Msg03_1));
        item3.setImageEnable(true);
        item3.setImageOnResID(android.R.drawable.ic_menu_more);
        item3.setImageOffResID(android.R.drawable.ic_menu_more);
        item3.setEnabled(true);
        list.add(item3);

        MenuItemForMain item4 = new MenuItemForMain(4);
        item4.setText0("Voice organ");
        item4.setText1(getString(R.string.menulist_Msg04));
        item4.setText2(getString(R.string.menulist_Msg04_1));
        item4.setImageEnable(true);
        item4.setImageOnResID(android.R.drawable.ic_menu_more);
        item4.setImageOffResID(android.R.drawable.ic_menu_more);
        item4.setEnabled(true);
        list.add(item4);

        // The voice navi row is built only below API 30.
        if (Build.VERSION.SDK_INT < 30) {
            MenuItemForMain item5 = new MenuItemForMain(5);
            item5.setText0("Voice navi");
            item5.setText1(getString(R.string.menulist_Msg05));
            item5.setText2(getString(R.string.menulist_Msg05_1));
            item5.setImageEnable(true);
            item5.setImageOnResID(android.R.drawable.ic_menu_more);
            item5.setImageOffResID(android.R.drawable.ic_menu_more);
            item5.setEnabled(true);
            list.add(item5);
        }
        MenuItemForMain item7 = new MenuItemForMain(7);
        item7.setText0("Camera");
        item7.setText1(getString(R.string.menulist_Msg07));
        item7.setText2(getString(R.string.menulist_Msg07_1));
        item7.setImageEnable(true);
        item7.setImageOnResID(android.R.drawable.ic_menu_more);
        item7.setImageOffResID(android.R.drawable.ic_menu_more);
        item7.setEnabled(true);
        list.add(item7);

        // The NFC row is built only below API 23.
        if (Build.VERSION.SDK_INT < 23) {
            MenuItemForMain item8 = new MenuItemForMain(8);
            item8.setText0("NFC");
            item8.setText1(getString(R.string.menulist_Msg08));
            item8.setText2(getString(R.string.menulist_Msg08_1));
            item8.setImageEnable(true);
            item8.setImageOnResID(android.R.drawable.ic_menu_more);
            item8.setImageOffResID(android.R.drawable.ic_menu_more);

            // Below API 23 the NFC row is added in every case, but it is disabled when the device
            // reports no NFC adapter.
            if (nfcAdapterEnabled()) {
                item8.setEnabled(true);
            } else {
                item8.setEnabled(false);
            }
            list.add(item8);
        }

        return list;
    }

    /**
     * True when the device has an NFC adapter. Whether NFC is switched on is not tested.
     */
    private boolean nfcAdapterEnabled(){
        boolean res = false;

        res = nfcCheck();
        return res;
    }

    /**
     * Returns false when the NFC service is not available or getDefaultAdapter returns null.
     */
    private boolean nfcCheck(){
        boolean res = false;

        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (manager == null) return false;
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            res = true;
        }
        return res;
    }

    /**
     * Binds each MenuItemForMain to the three text views and the icon of a row. It keeps its own
     * reference to the list it was given and reads items from that list by position.
     */
    private class MenuItemAdapter extends ArrayAdapter<MenuItemForMain> {
        private ArrayList<MenuItemForMain> items = null;
        private LayoutInflater inflater = null;


        public MenuItemAdapter(Context context, int textViewResourceId,
                               ArrayList<MenuItemForMain> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in. Otherwise it inflates a new row without
            // attaching it to the parent, which ListView requires.
            View v = convertView;

            // キャッシュされていなければ新しく生成
            if (v == null) {
                v = inflater.inflate(R.layout.dtalker_main_list_row, parent,
                        false);
            }

            MenuItemForMain item;
            item = items.get(position);


            //ソースへの反映
            if (item != null) {
                TextView tv0 = (TextView) v.findViewById(R.id.toptext);
                TextView tv1 = (TextView) v.findViewById(R.id.middletext);
                TextView tv2 = (TextView) v.findViewById(R.id.bottomtext);
                ImageView imv = (ImageView) v.findViewById(R.id.imageicon);

                if (tv0 != null) {
                    tv0.setText(item.getText0());
                    tv0.setTextColor(Color.LTGRAY);
                }
                if (tv1 != null) {
                    tv1.setText(item.getText1());
                    tv1.setContentDescription(item.getText1());
                    // Middle text is white for enabled items and light grey for disabled ones. The
                    // other two lines are always light grey.
                    if (item.enabled) {
                        tv1.setTextColor(Color.WHITE);
                    }
                    else {
                        tv1.setTextColor(Color.LTGRAY);
                    }
                }

                if (tv2 != null) {
                    tv2.setText(item.getText2());
                    tv2.setContentDescription(item.getText2());
                    tv2.setTextColor(Color.LTGRAY);
                }

                //アイコン表示
                boolean bool = item.getImageEnable();
                if (bool) {
                    if (item.getCheckSts()) {
                        imv.setBackgroundResource(item.getImageOnResID());
                    } else {
                        imv.setBackgroundResource(item.getImageOffResID());
                    }
                    imv.setVisibility(ImageView.VISIBLE);
                } else {
                    imv.setVisibility(ImageView.INVISIBLE);
                }

                if (item.enabled) {
                    v.setEnabled(true);
                }
                else {
                    v.setEnabled(false);
                }

            }

            return v;
        }

    }

    //辞書をアップデート
    private UpdateDTalkerDict mUpdate = null;
    /**
     * Posts 98 to show progress and block touches, then starts runnableA on a worker thread.
     * Message 98 is handled on the main looper only after this menu callback returns. mUpdate is
     * created once and reused.
     */
    private void updateDictionary(){
        Message msg;
        msg = handlerA.obtainMessage(98, null);
        handlerA.sendMessage(msg);

        if (mUpdate == null) mUpdate = new UpdateDTalkerDict(DTalkerMainActivity.this);
        new Thread(runnableA).start();

    }
    /**
     * Worker that calls checkUpdtAndCopy with false, posts 99 to restore the screen, then posts
     * the returned status as the message code. Because 99 is queued first, the list reappears
     * before any result dialog.
     */
    private Runnable runnableA = new Runnable() {
        Message msg = null;
        @Override
        public void run() {
            String path = "";
            path = mGengoDictPath;
            //New updtCheck
            int sts = mUpdate.checkUpdtAndCopy(path, false);

            msg = handlerA.obtainMessage(99, null);
            handlerA.sendMessage(msg);
            msg = handlerA.obtainMessage(sts, null);
            handlerA.sendMessage(msg);

        }
    };
    /**
     * Main-thread handler. Message 98 shows progress and blocks touches, and 99 undoes both.
     * Status 1 asks whether to update, status 0 shows one notice, and any negative status shows
     * another. Codes 98 and 99 return early, so they are never read as a status; other positive
     * codes show nothing.
     */
    private Handler handlerA = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 98) {
                mProgressBar.setVisibility(View.VISIBLE);
                mListV.setVisibility(View.INVISIBLE);
                // FLAG_NOT_TOUCHABLE stops input from reaching the window during the update. Only
                // message 99 clears it, so every path that sends 98 must later send 99.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return true;
            }
            if (msg.what == 99) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mListV.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return true;
            }
            if (msg.what == 1) {

                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(mContext);
                alertDialog1.setTitle(R.string.settings_Msg13);
                alertDialog1.setMessage(R.string.settings_Msg13_2);
                // OK ボタンイベントリスナ
                alertDialog1.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String path = "";
                                path = mGengoDictPath;

                                // Yes shows the blocking progress again, then runs the copy on
                                // another thread. runnableB posts 99 when it finishes to unblock
                                // the screen.
                                handlerA.sendMessage(handlerA.obtainMessage(98, null));
                                updateB(path);
                            }
                        });

                // キャンセルボタン
                alertDialog1.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        });

                // 表示
                alertDialog1.show();

            }
            if (msg.what == 0) {

                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(mContext);
                alertDialog1.setTitle(R.string.settings_Msg13);
                alertDialog1.setMessage(R.string.settings_Msg13_1);
                // OK ボタンイベントリスナ
                alertDialog1.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // 表示
                alertDialog1.show();

            }
            // Every negative status gets the same message, for example -1 and -5 alike.
            if (msg.what < 0) {
                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(mContext);
                alertDialog1.setTitle(R.string.settings_Msg13);
                alertDialog1.setMessage(R.string.settings_Msg13_3);
                // OK ボタンイベントリスナ
                alertDialog1.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // 表示
                alertDialog1.show();
            }
            return true;
        }
    });

    /**
     * Starts runnableB, which reads mGengoDictPath itself when it runs.
     */
    private void updateB(String path){
        new Thread(runnableB).start();
    }
    /**
     * Worker for the confirmed update. It calls checkUpdtAndCopy with true, sends the status to
     * handlerB, then sends 99 to handlerA. Both handlers use the main looper, so the result dialog
     * is queued before the screen is unblocked.
     */
    private Runnable runnableB = new Runnable() {
        Message msg = null;
        @Override
        public void run() {
            String path = "";
            path = mGengoDictPath;

            //New updtCheck
            int sts = mUpdate.checkUpdtAndCopy(path, true);
            msg = handlerB.obtainMessage(sts, null);
            handlerB.sendMessage(msg);

            msg = handlerA.obtainMessage(99, null);
            handlerA.sendMessage(msg);

        }
    };
    /**
     * Only statuses 1, 0 and -1 produce a dialog. Other codes, including other negative values,
     * show nothing, although the screen is still unblocked by message 99.
     */
    private Handler handlerB = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if ((msg.what == 0) || (msg.what == 1) || (msg.what == -1)) {
                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(mContext);
                alertDialog1.setTitle(R.string.settings_Msg13);

                // For example, status 0 or -1 passes this test and gets settings_Msg13_5, while
                // status 1 skips it and gets settings_Msg13_4 below.
                if (msg.what <= 0) {
                    alertDialog1.setMessage(R.string.settings_Msg13_5);
                }
                if (msg.what == 1) {
                    alertDialog1.setMessage(R.string.settings_Msg13_4);
                }

                // OK ボタンイベントリスナ
                alertDialog1.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });

                // 表示
                alertDialog1.show();

            }

            return true;
        }
    });

    /**
     * Handler for message 50, which onResume posts on every resume after the first. It acts only
     * when mDemoVersion is false: if the package "jp.co.dorvavio.DTalkerTtsDemo" is installed,
     * the user is asked to uninstall it. NameNotFoundException means it is absent, and nothing is
     * shown.
     */
    private Handler handlerC = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if ((msg.what == 50) && (!mDemoVersion)) {
                // デモ版がインストールされていればアンインストールを促す
                PackageManager pm = mContext.getPackageManager();
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        pm.getPackageInfo("jp.co.dorvavio.DTalkerTtsDemo", PackageManager.PackageInfoFlags
                                .of(PackageManager.GET_ACTIVITIES));
                    }
                    else {
                        pm.getPackageInfo("jp.co.dorvavio.DTalkerTtsDemo", PackageManager.GET_ACTIVITIES);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.alert_demo_uninstall);
                    builder.setMessage(R.string.alert_demo_uninstall_1);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // GooglePlayの起動
                            String mURI = "market://search?q=pname:jp.co.dorvavio.DTalkerTtsDemo";
                            Uri uri = Uri.parse(mURI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }

                            // OK finishes this activity even when the store could not be opened.
                            // Cancel only closes the dialog.
                            DTalkerMainActivity.this.finish();

                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();

                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return true;
        }
    });

    /**
     * Allows the first request without a rationale only once per activity instance, so a request
     * is not raised on every resume while no rationale is due.
     */
    private boolean mPermissionRequested = false;
    /**
     *
     * パーミッションのチェック
     * @return 許可されていればtrue
     */
    private boolean checkPermission(){
        // From API 31 (S) the storage check is skipped and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // 許可されている
            return true;
        }
        else {
            // 許可されていない
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the request is made again on
                // each call, without a separate explanation first.
                ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
            } else if (!mPermissionRequested) {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
            }
        }

        // False while permission is missing or a request may be pending. onResume then skips the
        // engine test until a later resume finds the permission granted.
        return false;
    }
    /**
     * Loads the dictionary path from _Parameter, then the voice name, speed index and engine
     * package from DT_Param, creating DT_Param if needed.
     */
    private void getParameter() {
        _Parameter param = new _Parameter(mContext);
        mGengoDictPath = param.getDTalkerDictPath();

        if (mDp == null) mDp = new DT_Param(mContext);
        mTTSName = mDp.getName();
        mSpeedIndex = mDp.getSpeedIndx();
        mEnginePkgName = mDp.getPackageName();
    }

    /**
     * Saves only the name and speed. The engine package is stored separately, through
     * setPackageName in the result callback.
     */
    private void setParameter() {
        if (mDp == null) mDp = new DT_Param(mContext);
        mDp.setName(mTTSName);
        mDp.setSpeedIndx(mSpeedIndex);
        mDp.saveVoiceParameter();
    }

}
