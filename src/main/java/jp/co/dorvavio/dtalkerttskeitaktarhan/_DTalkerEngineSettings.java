/*
 * Settings screen for one text-to-speech voice. It reads the voice's names and paths from a
 * _Parameter object, then loads a comma-separated parameter file and two SharedPreferences flags
 * into fields. It shows those fields as hand-built MenuItem rows through MenuItemAdapter and
 * writes them back on pause and before every sample utterance. Row clicks go through clickedItem
 * to a single-choice dialog or a checkbox toggle; both rebuild the list and discard the current
 * TextToSpeech instance, so the next sample starts a fresh one. Other rows start a background
 * dictionary check-and-copy that reports back to the main thread as Handler message codes, or
 * launch Storage Access Framework pickers to import and export a binary user dictionary and a
 * JEITA text dictionary. Lifecycle order matters: onResume reads the file and rebuilds the list,
 * onPause cancels any dictionary copy and saves, and onStop shuts down the speech engine.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.dorvavio.dtalkerttsengine.UpdateDTalkerDict;

/**
 * All on-screen state lives in instance fields that mirror the parameter file. Rows are never
 * updated one by one: any field change must be followed by makeMenuList and a new adapter before
 * it appears on screen.
 */
public class _DTalkerEngineSettings extends AppCompatActivity {
    private static final String TAG = "TTS Settings";

    /**
     * DBG gates the Log.e trace calls in the lifecycle and speech paths. DBG_UPDATE is passed as
     * the second argument of the first dictionary check in runnableA.
     */
    private static final boolean DBG = true;
    private static final boolean DBG_UPDATE = false;

    /**
     * Intent extra key that onCreate reads to pick which voice's settings to show; when it is
     * absent or empty, the Context-based _Parameter decides the voice.
     */
    public static final String SETTINGS_VOICE_NAME = "dtalker_settings_voice_name";
    public static final String KEY_VOICE = "dtalker_key_voice for tts";

    /**
     * Keys into the DTalkerTTSEngine SharedPreferences file; these two boolean settings are stored
     * there and not in the comma-separated parameter file.
     */
    protected static final String PREF_SYOSAIYOMI = "dtalkerttsengine_syosaiyomi";
    protected static final String PREF_SPACECUT = "dtalkerttsengine_space_cut";

    private static final int REQUEST_READ_DICT = 1001;
    private static final int REQUEST_SAVE_DICT = 1002;
    private static final int REQUEST_READ_DICT_JEITA = 1003;
    private static final int REQUEST_SAVE_DICT_JEITA = 1004;
    /**
     * Fixed file names: the binary one names the exported dictionary and is one of the accepted
     * prefixes on import; the JEITA one is the file created on JEITA export.
     */
    private static final String USER_DICTIONARY_JTAG = "dtalker_vc2.dicx";
    private static final String USER_DICTIONARY_JTAG_JEITA = "vc2jeita.txt";
 
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, permission requests
     * and the usage-stats check; checkDictionary casts it to Activity.
     */
    private static Context mContext;
    AlertDialog.Builder dialogBuilder;
    private ListView mListV = null;

    /**
     * Identifies each row by kind, so clickedItem dispatches on the enum and not on list position.
     * Speed and tone have no row in makeMenuList, so positions do not match the enum order.
     */
    private enum ListId {
        ENUM_SPEAK,
        ENUM_VOICE, //音声
        ENUM_SPEED, //速度
        ENUM_TONE,  //高さ
        ENUM_VOLUME,    //音量
        ENUM_INTONATION,    //抑揚
        ENUM_BAISOKU,       //倍速
        ENUM_HIGHPASS,
        ENUM_KIGOU, //記号読み
        ENUM_ROMAJI,    //英字読み
        ENUM_NUM,       //数字読み
        ENUM_EMOJI_PREFIX,	//接頭詞処理
        ENUM_SPACECUT, //空白区切り
        ENUM_DEFAULT,
        ENUM_SYOSAI_YOMI,
        ENUM_SYOSAI,
        ENUM_USERDICTSELECT,
        ENUM_USERDICT,
        ENUM_USERDICT_READ,
        ENUM_USERDICT_WRITE,
        ENUM_USERDICT_JEITA_READ,
        ENUM_USERDICT_JEITA_WRITE,
        ENUM_UPDATE,
        ENUM_USER_ACCESSIBILITY,
        ENUM_VERSION,
    }

    /**
     * Raw parameter text after readParam strips newlines; the initial value is used only when the
     * file has never been read. By index: 0 mFemale, 1 mTone, 2 mVolume, 3 mIntonation, 4
     * mBaisoku, 5 mKigouYomi, 6 mNumAnalysis, 7 mRomajiNum, 8 mWarp, 9 mDemo, 10 mHighPass, 11
     * mSyosaiDictNo, 12 mEmojiPrefix.
     */
    private String mEngineConfig = "0,3,7,1, 0,0,1,4, 0,0,2,0";

    /**
     * These initial values match what checkSetUnset mode 4 restores, except mFemale, which that
     * reset leaves alone.
     */
    private int mFemale = 0;
    private int mEngine;
    private int mTone = 3;
    private int mVolume = 7;    //音量
    private int mIntonation = 1;
    private int mBaisoku = 0;
    private int mKigouYomi = 0;
    private int mNumAnalysis = 1;
    private int mRomajiNum = 4;
    /**
     * mWarp and mDemo are never edited on this screen; readParam loads them from indexes 8 and 9
     * and writeParam writes them back, so they survive every save.
     */
    private int mWarp = 0;
    private int mDemo = 0;

    /**
     * Created lazily by speakTTS and set back to null when a setting changes, when an utterance
     * finishes, when a dictionary copy is confirmed, and in onStop. Null means the next sample
     * opens a new engine connection.
     */
    private TextToSpeech mTtsAndroid = null;

    /**
     * Filled by getParameter from voiceParameter. mVoiceParamName is the file readParam and
     * writeParam use, mUserDictPath is the directory writeParam creates, and mGengoDictPath is the
     * path handed to the dictionary update.
     */
    private String mVoicePackageName;
    private String mVoiceName;
    private int mEngineType;
    private String mVoiceDictName;
    private String mAssetsZipFile1Name;
    private String mAssetsZipFile2Name;
    private String mVoiceParamName;
    private int mVoice;
	private String mGengoDictPath;
    private String mUserDictPath;

    //高域除去
    private int mHighPass = 0;
    //詳細読み
    private int mSyosaiDictNo = 0;
    /**
     * mSyosaiYomi and mSpaceCut are not in the parameter file; writeParam stores them in
     * SharedPreferences and readParam reloads them.
     */
    private boolean mSyosaiYomi = false;
    private boolean mSpaceCut = false; //空白区切り
    /**
     * Set by every speakTTS call and cleared in onResume; while it is set, the next onResume skips
     * checkDictionary once.
     */
    private boolean mGetSampleText = false;
    /**
     * Stored inverted relative to its checkbox: 1 is shown unchecked and any other value checked
     * (see makeMenuList and checkSetUnset mode 8).
     */
    private int mEmojiPrefix = 0;

	/**
	 * Source of voice metadata and file paths; assigned only in onCreate. Its voice number changes
	 * through setVoice when the gender dialog picks the paired voice.
	 */
	private _Parameter voiceParameter = null;
	/**
	 * True from onCreate until the end of the first onResume, so the sample is spoken
	 * automatically once per activity instance, not on every return to the screen.
	 */
	private boolean mFirstSpeak = true;
	private boolean mDemoVersion;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_main);
        
        mContext = this;
        Toolbar toolbar = findViewById(R.id.dtalker_settings_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.dtalkericon72);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

		// A non-empty voice-name extra selects that voice; otherwise the Context-based constructor
		// chooses it.
		Intent args = getIntent();
		String voiceName = args.getStringExtra(SETTINGS_VOICE_NAME);
		if(voiceName!=null && voiceName.length()!=0) {
			// _Parameter(String) takes the dictionary paths from a Context-based instance.
			new _Parameter(this);
			voiceParameter = new _Parameter(voiceName);
        } else {
			voiceParameter = new _Parameter(this);
        }
		mVoice = voiceParameter.getVoice();

		// Paths such as mVoiceParamName must be set here, because onResume's readParam needs them
		// before its own getParameter call.
		getParameter();

        mListV = findViewById(R.id.dtalker_settings_ListView01);
        mListV.setDividerHeight(5);
        // The MenuItem is looked up through the adapter by position and handed with that position
        // to clickedItem; a null item is ignored.
        mListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
                ListView listView = (ListView)adapter;
                final MenuItem item = (MenuItem) listView.getItemAtPosition(position);
                if (item == null) {
                    return;
                }
                clickedItem(item, position);
            }
        });

        // ProgressBar (0:visible, 4:invisible, 8:gone)
        //アップデート作業中ProgressBar設定
        mProgressBar = findViewById(R.id.dtalker_settings_progressBar);
        // Hidden until handlerA receives message 98 at the start of a dictionary update.
        mProgressBar.setVisibility(View.INVISIBLE);

        mFirstSpeak = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
		if(DBG) Log.e(TAG, "onResume()"); //$NON-NLS-1$

        //Read TTS Parameter File
        readParam();
		// This call overwrites mFemale and mVoice from voiceParameter, replacing the gender
		// readParam just took from the file.
		getParameter();
    	
    	// The adapter is recreated on each resume, so values changed in the file or by other
    	// screens appear.
    	ArrayList<MenuItem> items = makeMenuList();
    	if (items != null) {
			MenuItemAdapter adapter = new MenuItemAdapter(this, R.layout.settings_row, items);
            mListV.setAdapter(adapter);
            mListV.invalidate();
        }

		setTitle(getText(R.string.settings_Title1) + " " + mVoiceName);
        // speakTTS sets the flag on every call, including the automatic one at the end of the
        // first resume. The resume after any sample therefore skips this permission check once.
        if(!mGetSampleText) {
            if(DBG) Log.e(TAG, "onResume() Dictionary check");
            checkDictionary();
        }
        mGetSampleText = false;
        // Only the first resume after onCreate speaks automatically; later resumes stay silent
        // until the user taps the speak row.
        if(mFirstSpeak) {
            speakTTS(null);
        }
        mFirstSpeak = false;
    }
    
    @Override
    public void onPause() {
    	//TTS Parameter File
    	if (mUpdate != null) {
    		// Stops a dictionary load still running in the background. mUpdate is then dropped, so
    		// a later update builds a new UpdateDTalkerDict.
    		mUpdate.cancelLoadDictionaryFromAssetsEx();
    	}
        mUpdate = null;
		// Saves settings on every pause, before the activity can be stopped or destroyed.
		writeParam();
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	if (mTtsAndroid != null) {
    		// Releases the speech engine connection; speakTTS recreates it on demand.
    		mTtsAndroid.shutdown();
    	}
        mTtsAndroid = null;
    	super.onStop();
    }
        
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    //バックキーでメイン画面に戻れる。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes directly; the settings are saved by the onPause that follows.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        //Action Bar Aupp icon:back button cancel.
        switch (item.getItemId()) {
            // The Up arrow acts like Back. Every id returns true, so nothing falls through to the
            // superclass handling.
            case android.R.id.home:
                onBackPressed();
                break;
            default:break;
        }
        return true;
    }

    //TTSエンジンからのParameter読み込み
    private void getParameter() {
        // Copies each voice-specific name, path and flag from voiceParameter into fields. It runs
        // in onCreate, on each onResume and after a voice change, and it overwrites mFemale and
        // mVoice with the object's values.
        mVoicePackageName = voiceParameter.getPackageName(); //$NON-NLS-1$
        mVoiceName = voiceParameter.getName();//$NON-NLS-1$
        mEngine = voiceParameter.getEngine();
        mEngineType = voiceParameter.getEngineType();
        mFemale = voiceParameter.getGender();
        mVoiceDictName = voiceParameter.getHakeiDicName();
        mAssetsZipFile1Name = voiceParameter.getHakeiZipName();
        mVoiceParamName = voiceParameter.getParamFileName(); //$NON-NLS-1$
        mVoice = voiceParameter.getVoice();
		mGengoDictPath = voiceParameter.getDTalkerDictPath(); //$NON-NLS-1$
		mUserDictPath = voiceParameter.getUserDictPath(); //$NON-NLS-1$
        mAssetsZipFile2Name = voiceParameter.getGengoZipName();
		mDemoVersion = voiceParameter.isDemoVersion();
   }

    //List Itemがクリックされた時、実行処理を行わせる
    private void clickedItem(final MenuItem item, final int position) {
        // Dispatches on the row's ListId. singleChoiceDialog and checkSetUnset take their own mode
        // numbers, which do not follow the enum order: symbol reading is toggle mode 0, English
        // reading is dialog mode 5, the default reset is toggle mode 4.
        switch (item.getId()) {
            case ENUM_SPEAK:
                speakTTS(null);
                return;
            case ENUM_VOICE:    //音声選択が押された時
                // Only engine 0 offers a voice choice; for other engines the row is disabled and
                // shows a fixed gender label.
                if (mEngine == 0) {
                    singleChoiceDialog(0, position);
                }
                break;
            case ENUM_TONE:
                singleChoiceDialog(2, position);
                break;
            case ENUM_VOLUME:
                singleChoiceDialog(3, position);
                break;
            case ENUM_INTONATION:
                singleChoiceDialog(4, position);
                break;
            case ENUM_BAISOKU:
                checkSetUnset(5, item, position);
                break;
            case ENUM_HIGHPASS:
                singleChoiceDialog(6, position);
                break;
            case ENUM_KIGOU:  //記号読み
                checkSetUnset(0, item, position);
                break;
            case ENUM_ROMAJI: //英字読み
                singleChoiceDialog(5, position);
                break;
            case ENUM_NUM: //数字読み
                checkSetUnset(1, item, position);
                break;
            case ENUM_EMOJI_PREFIX:	//絵文字・接頭詞処理
                // checkSetUnset has just discarded the engine, so speakTTS creates a new one and
                // speaks this row's description text from onInit instead of the sample text.
                checkSetUnset(8, item, position);
                speakTTS(getString(R.string.settings_MsgEmoji_0));
                break;
            case ENUM_SPACECUT: //Space言語用読み方(空白区切り)
                checkSetUnset(7, item, position);
                break;
            case ENUM_DEFAULT:
                // The reset runs only after Yes; checkSetUnset mode 4 does not look at the item's
                // check state.
                AlertDialog.Builder builderDefault = new AlertDialog.Builder( mContext );
                builderDefault.setTitle(R.string.settings_Msg11);
                builderDefault.setMessage(R.string.settings_Msg11_1);
                builderDefault.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                        checkSetUnset(4, item, position);
                    }
                });
                builderDefault.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                    }
                });
                builderDefault.show();
                break;
            case ENUM_SYOSAI_YOMI:
                checkSetUnset(6, item, position);
                break;
            case ENUM_SYOSAI:
                singleChoiceDialog(7, position);
                break;
            case ENUM_USERDICTSELECT:
                Intent intentST = new Intent(this, _DTalkerUserDictSelect.class);
                intentST.setAction(Intent.ACTION_VIEW);
                startActivity(intentST);
                break;
            case ENUM_USERDICT:
                Intent intent = new Intent(this, DTalkerUserDictList.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                break;
            // The import and export rows each ask Yes/No before opening a document picker; the
            // picker results come back through the launchers registered as fields.
            case ENUM_USERDICT_READ:
                AlertDialog.Builder builderRead = new AlertDialog.Builder( mContext );
                builderRead.setTitle(R.string.settings_Msg20);
                builderRead.setMessage(R.string.settings_Msg20_0);
                builderRead.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                        readStart();
                    }
                });
                builderRead.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                    }
                });
                builderRead.show();
                break;
            case ENUM_USERDICT_WRITE:
                AlertDialog.Builder builderWrite = new AlertDialog.Builder( mContext );
                builderWrite.setTitle(R.string.settings_Msg21);
                builderWrite.setMessage(R.string.settings_Msg21_0);
                builderWrite.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                        writeStart();
                    }
                });
                builderWrite.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                    }
                });
                builderWrite.show();
                break;
            case ENUM_USERDICT_JEITA_READ:
                AlertDialog.Builder builderReadJeita = new AlertDialog.Builder( mContext );
                builderReadJeita.setTitle(R.string.settings_Msg23);
                builderReadJeita.setMessage(R.string.settings_Msg23_0);
                builderReadJeita.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                        readStartJeita();
                    }
                });
                builderReadJeita.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                    }
                });
                builderReadJeita.show();
                break;
            case ENUM_USERDICT_JEITA_WRITE:
                AlertDialog.Builder builderWriteJeita = new AlertDialog.Builder( mContext );
                builderWriteJeita.setTitle(R.string.settings_Msg24);
                builderWriteJeita.setMessage(R.string.settings_Msg24_0);
                builderWriteJeita.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                        writeStartJeita();
                    }
                });
                builderWriteJeita.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog ,int button){
                    }
                });
                builderWriteJeita.show();
                break;
            case ENUM_UPDATE:
                // Starts the background check; its result code arrives through handlerA.
                updateDictionary();
                break;
            case ENUM_USER_ACCESSIBILITY:
                // Opens the system accessibility settings page.
                startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // DialogLists Processing
    int nowValue = 0;
    /**
     * Shows a radio list for one numeric setting. mode selects the title, string array and current
     * value, and a click writes the chosen index into the matching field. The index is the stored
     * value itself, except for tone (mode 2), which stores index plus one.
     */
    private void singleChoiceDialog(final int mode, final int position) {
        String[] items = null;
        String title = "";
        switch (mode) {
            case 0: //音声
                title = getString(R.string.settings_Msg01);
                items = getResources().getStringArray(R.array.voice_list_Japanese1_1);
                nowValue = mFemale;
                break;
            case 3: //音量
                title = getString(R.string.settings_Msg04);
                items = getResources().getStringArray(R.array.volume_list);
                nowValue = mVolume;
                break;
            case 4: //抑揚
                title = getString(R.string.settings_Msg05);
                items = getResources().getStringArray(R.array.intonation_list);
                nowValue = mIntonation;
                break;
            case 5: //英字読み
                title = getString(R.string.settings_Msg07);
                items = getResources().getStringArray(R.array.romajinum_list);
                nowValue = mRomajiNum;
                break;
            case 6: //高域除去
                title = getString(R.string.settings_HighPass_0);
                items = getResources().getStringArray(R.array.highpassfilter_list);
                nowValue = mHighPass;
                break;
            case 7: //詳細読み辞書
                title = getString(R.string.settings_SyosaiDictNo_0);
                items = getResources().getStringArray(R.array.syosaidict_list);
                nowValue = mSyosaiDictNo;
                break;
        }

        dialogBuilder = new AlertDialog.Builder( this );
        // Drops the last character of the resource text, the same text makeMenuList puts in front
        // of the current value on the row.
        String titleString = title.substring( 0, title.length() - 1 );
        dialogBuilder.setTitle(titleString);
        // Picking an entry applies it at once and closes the dialog. There is no OK button; Cancel
        // leaves the field unchanged.
        dialogBuilder.setSingleChoiceItems(items, nowValue, new DialogInterface.OnClickListener(){
            @Override
            public void onClick( DialogInterface dialog, int item ) {
                nowValue = item;
                //OKを押した時
                switch (mode) {
                    case 0: //音声
                        mFemale  = nowValue;
                        // For engine 0, voice numbers come in pairs 0/1, 4/5 and 8/9, the even one
                        // used with mFemale 0 and the odd one with mFemale 1. Example: choosing 1
                        // while mVoice is 4 gives 5; choosing 0 while mVoice is 9 gives 8. Other
                        // voice numbers are left as they are.
                        if(mEngine == 0) {
                            if (mFemale == 0) {
                                if (mVoice == 1 || mVoice == 5 || mVoice == 9) {
                                    mVoice--;
                                }
                            }
                            if (mFemale == 1) {
                                if (mVoice == 0 || mVoice == 4 || mVoice == 8) {
                                    mVoice++;
                                }
                            }
                        }
                        // Saving happens before setVoice, so the settings go to the parameter file
                        // of the voice that was current before the change. getParameter then picks
                        // up the new voice's names and paths.
                        writeParam();
                        voiceParameter.setVoice(mVoice);
                        getParameter();
                        //VoiceName set Actionbar Text.
                        setTitle(getText(R.string.settings_Title1) + " " + mVoiceName);
                        break;

                    case 2: //高さ
                        mTone = nowValue + 1;
                        break;

                    case 3: //音量
                        mVolume = nowValue;
                        break;

                    case 4: //抑揚
                        mIntonation = nowValue;
                        break;

                    case 5: //英字読み
                        mRomajiNum = nowValue;
                        break;

                    case 6: //高域除去
                        mHighPass = nowValue;
                        break;

                    case 7: //詳細読み辞書
                        mSyosaiDictNo = nowValue;
                        break;

                    default:
                        break;
                }
                // Keeps the scroll position: the first visible row and its pixel offset are
                // captured before the adapter is replaced and restored with setSelectionFromTop.
                int lastFlatPos = mListV.getFirstVisiblePosition();
                int lastTopPos = mListV.getChildAt(0).getTop();

                ArrayList<MenuItem> items = makeMenuList();
                MenuItemAdapter adapter = new MenuItemAdapter(_DTalkerEngineSettings.this, R.layout.settings_row, items);
                ListView listView = (ListView) findViewById(R.id.dtalker_settings_ListView01);
                listView.setAdapter(adapter);
                listView.setSelectionFromTop(lastFlatPos, lastTopPos);
                listView.invalidateViews();

                //音声変更を反映
                if(mTtsAndroid!=null) {
                    mTtsAndroid.shutdown();
                    mTtsAndroid = null;
                }
                dialog.cancel();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int buttons) {
                // キャンセルを押した時
            }
        });
        dialogBuilder.show();
    }//end singleChoiceDialog

    // On TTS Engine
    private void checkSetUnset(final int mode, final MenuItem item, final int position) {
        // onOff is the checkbox state before the click, and each toggle stores the opposite.
        // Example: symbol reading shown checked (1) sets mKigouYomi to 0, which shows unchecked on
        // rebuild. Any state other than 1, including the -1 of rows without a checkbox, counts as
        // off.
        int onOff = 1;
        if(item.getCheckSts() == 1) {
            onOff = 1;
        } else {
            onOff = 0;
        }
        switch (mode){
            case 0: //記号読み
                if (onOff == 1) {
                    mKigouYomi = 0;
                } else {
                    mKigouYomi = 1;
                }
                break;
            case 1: //数字読み
                if (onOff == 1) {
                    mNumAnalysis = 0;
                } else {
                    mNumAnalysis = 1;
                }
                break;
            case 5: //倍速
                if (onOff == 1) {
                    mBaisoku = 0;
                } else {
                    mBaisoku = 1;
                }
                break;
            // Restores defaults for everything except the voice gender: detail reading goes back
            // on, space separation off, and the emoji flag to 0 (shown checked).
            case 4: //初期値に戻す
                mTone = 3;          //高さ初期値
                mVolume = 7;        //音量初期値
                mIntonation = 1;    //抑揚初期値
                mBaisoku = 0;       //倍速初期値
                mKigouYomi = 0;     //記号読み初期値
                mNumAnalysis = 1;   //数字読み初期値
                mRomajiNum = 4;     //英字読み初期値
                mHighPass = 0;      //高域初期値
                mSyosaiDictNo = 0;  //詳細読み初期値
                mSyosaiYomi = true; //詳細読み
                mSpaceCut = false;  //空白区切り
                mEmojiPrefix = 0;   //絵文字
                break;
            case 8: //絵文字・接頭詞処理
                // Copies the old check state directly because mEmojiPrefix is stored inverted. A
                // checked row (1) becomes mEmojiPrefix 1, which makeMenuList then shows unchecked.
                mEmojiPrefix = onOff;
                break;
            case 6: //詳細読み
                if (onOff == 1) {
                    mSyosaiYomi = false;
                } else {
                    mSyosaiYomi = true;
                }
                break;
            case 7: //空白区切り
                if (onOff == 1) {
                    mSpaceCut = false;
                } else {
                    mSpaceCut = true;
                }
                // Space separation needs usage-stats access. Without it the flag is turned back
                // off and the user is offered the usage access settings page, so turning it on
                // takes another click after access is granted.
                if (mSpaceCut && !isUsageStatsAllowed(mContext)) {
                    mSpaceCut = false;
                    AlertDialog.Builder builderSpaceCut = new AlertDialog.Builder( mContext );
                    builderSpaceCut.setTitle(R.string.settings_Msg22_1);
                    builderSpaceCut.setMessage(R.string.settings_Msg22_2);
                    builderSpaceCut.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog ,int button){
                            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        }
                    });
                    builderSpaceCut.setNegativeButton("No", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog ,int button){
                        }
                    });
                    builderSpaceCut.show();
                }
                break;
        
            default:
                break;
        }

        // Same follow-up as in singleChoiceDialog: discard the engine, remember the scroll offset,
        // rebuild the rows.
        if (mTtsAndroid != null) {
            mTtsAndroid.shutdown();
            mTtsAndroid = null;
        }
        int lastFlatPos = mListV.getFirstVisiblePosition();
        int lastTopPos = mListV.getChildAt(0).getTop();

        ArrayList<MenuItem> items = makeMenuList();
        MenuItemAdapter adapter = new MenuItemAdapter(_DTalkerEngineSettings.this, R.layout.settings_row, items);
        ListView listView = (ListView) findViewById(R.id.dtalker_settings_ListView01);
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(lastFlatPos, lastTopPos);
        listView.invalidateViews();
    }
    //<editor-fold desc="Update DTalker Dictionary">
    //////////////////////////////////////////////////////////////////////////////////////////////////
    UpdateDTalkerDict mUpdate = null;
    /**
     * Runs on a worker thread. It checks the dictionary path with mUpdate and posts two messages
     * to handlerA: first 99 to hide the progress bar and re-enable touches, then the result code,
     * so the screen is unlocked before any result dialog appears.
     */
    private Runnable runnableA = new Runnable() {
        public void run() {
            String dicPathXY = mGengoDictPath;
            int intResult = mUpdate.checkUpdtAndCopy(dicPathXY, DBG_UPDATE);
            //「アップデート中」ProgressBar 表示OFF
            handlerA.sendMessage(handlerA.obtainMessage(99, null));
            handlerA.sendMessage(handlerA.obtainMessage(intResult, null));
        }//<--- public void run()
    };

    /**
     * Runs on the main thread and reads message codes. 98 shows the progress bar and makes the
     * window ignore touches; 99 undoes both. 1 asks Yes/No, 0 and negative codes show fixed
     * information dialogs, and codes from 2 to 97 or above 99 show nothing.
     */
    private Handler handlerA = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            //「アップデート中」ProgressBar 表示ON
            if (msg.what == 98) {
                mProgressBar.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return true;
            }

            //「アップデート中」ProgressBar 表示OFF
            if (msg.what == 99) {
                mProgressBar.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return true;
            }

            //Dialog result
            if (msg.what == 1) {
                AlertDialog.Builder uu = new AlertDialog.Builder(mContext);
                uu.setTitle(R.string.settings_Msg13);
                uu.setMessage(R.string.settings_Msg13_2);
                uu.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // On Yes, the engine is shut down, message 98 locks the screen again, and
                        // updateB runs the second pass on the same dictionary path.
                        String dicPathXY = mGengoDictPath;
                        if (mTtsAndroid != null) {
                            mTtsAndroid.shutdown();
                        }
                        mTtsAndroid = null;
                        //「アップデート中」ProgressBar 表示ON
                        handlerA.sendMessage(handlerA.obtainMessage(98, null));
                        updateB(dicPathXY);
                    }
                });
                uu.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                    }
                });
                uu.show();
            }

            if (msg.what == 0) {
                AlertDialog.Builder uu = new AlertDialog.Builder(mContext);
                uu.setTitle(R.string.settings_Msg13);
                uu.setMessage(R.string.settings_Msg13_1);
                uu.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                    }
                });
                uu.show();
            }

            if (msg.what < 0) {
                AlertDialog.Builder uu = new AlertDialog.Builder(mContext);
                uu.setTitle(R.string.settings_Msg13);
                uu.setMessage(R.string.settings_Msg13_3);
                uu.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                    }
                });
                uu.show();
            }
            return true;
        }
    });

    /**
     * Message 98 is queued on the main looper before the worker starts, so it is handled before
     * the worker's 99 and result messages, which arrive later in the same queue.
     */
    private void updateDictionary() {
        //「アップデート中」ProgressBar 表示ON
        handlerA.sendMessage(handlerA.obtainMessage(98, null));

        //初回だけmUpdateオブジェクト新規作成
        if (mUpdate == null) {
            // Reused while the activity stays resumed; onPause cancels and drops it.
            mUpdate = new UpdateDTalkerDict(this);
        }
        Thread thread = new Thread(runnableA);
        thread.start();
    }

    /**
     * Second pass: the same checkUpdtAndCopy call with its second argument true. The result goes
     * to handlerB for its dialog, then 99 goes to handlerA. Both handlers use the main looper, so
     * the dialog is created before the screen is unlocked.
     */
    private Runnable runnableB = new Runnable() {
        public void run() {
            String dicPathXY = mGengoDictPath;
            int intResult = mUpdate.checkUpdtAndCopy(dicPathXY,true);
            handlerB.sendMessage(handlerB.obtainMessage(intResult, null));
            //「アップデート中」ProgressBar 表示OFF
            handlerA.sendMessage(handlerA.obtainMessage(99, null));
        }//<--- public void run()
    };

    /**
     * Only codes 0, 1 and -1 show a dialog: 1 shows the Msg13_4 text, 0 and -1 the Msg13_5 text.
     * Other codes are consumed silently.
     */
    private Handler handlerB = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            //Dialog result
            if (msg.what == 0 || msg.what == 1 || msg.what == -1) {
                AlertDialog.Builder uu = new AlertDialog.Builder(mContext);
                uu.setTitle(R.string.settings_Msg13);
                uu.setMessage(R.string.settings_Msg13_5);
                if (msg.what == 1) {
                    uu.setMessage(R.string.settings_Msg13_4);
                }
                uu.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                    }
                });
                uu.show();
            }
            return true;
        }
    });

    private void updateB(String dicPathXY) {
        // onPause drops mUpdate, and Yes may come after the screen was left and resumed.
        if (mUpdate == null) {
            mUpdate = new UpdateDTalkerDict(this);
        }
        Thread thread = new Thread(runnableB);
        thread.start();
    }

    /**
     * Deletes the named file if it exists; the boolean result of delete is not checked.
     */
    private void deleteDicFile(String filePathName) {
        File file = new File(filePathName);
        if (file.exists()) {
            file.delete();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Setting Meun List Contents">
    //////////////////////////////////////////////////////////////////////////////////////////////
    // List Message
    private ArrayList<MenuItem> makeMenuList() {
        //menu_list.xmlを利用せずに簡単なリストViewを実現するためにハードでリストを追加している。
        // このため、選択肢の追加・変更があった場合、このコードも一緒に変更しないと正しく動作しない。
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        // A new set of rows is created on every call, so this is the one place where field values
        // become what the list shows. Value rows append the number to their label, checkbox rows
        // set check state 0 or 1, and rows that never call setCheckSts keep -1.
        MenuItem item;

        item = new MenuItem(ListId.ENUM_SPEAK);
        item.setText1(getString(R.string.settings_Msg00));
        item.setText2(getString(R.string.settings_Msg00_0));
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_VOICE);
        item.setText1(getString(R.string.settings_Msg01) + mVoiceName);
		// Engine 0 gets a selectable row. Other engines get a disabled row whose second line is a
		// gender label chosen from mFemale (0 gives the male label).
		if (mEngine==0) {
			item.setText2(getString(R.string.settings_Msg01_0));
			item.setImageEnable(true);
			item.setImageOnResID(android.R.drawable.ic_menu_more);
			item.setImageOffResID(android.R.drawable.ic_menu_more);
			item.setEnable(true);
		} else {
            String gender = "女声";
			if (mFemale == 0) {
                gender =  "男声";
            }
            item.setText2(gender);
            item.setImageEnable(false);
            item.setEnable(false);
        }
        items.add(item);

        // Volume, intonation, high-pass, English reading and detail-dictionary rows show their
        // stored number after the label; singleChoiceDialog builds its title from that same label
        // text.
        item = new MenuItem(ListId.ENUM_VOLUME);
        item.setText1(getString(R.string.settings_Msg04) + mVolume);
        item.setText2(getString(R.string.settings_Msg04_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        items.add(item);

        item = new MenuItem(ListId.ENUM_INTONATION);
        item.setText1(getString(R.string.settings_Msg05) + mIntonation);
        item.setText2(getString(R.string.settings_Msg05_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        items.add(item);

        item = new MenuItem(ListId.ENUM_BAISOKU);
        item.setText1(getString(R.string.settings_Msg051));
        item.setText2(getString(R.string.settings_Msg051_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.checkbox_on_background);
        item.setImageOffResID(android.R.drawable.checkbox_off_background);
        // Any non-zero stored value shows as checked, for double speed, symbol reading and number
        // reading alike.
        int baisoku = 0;
        if (mBaisoku != 0) {
            baisoku = 1;
        }
        item.setCheckSts(baisoku);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_HIGHPASS);
        item.setText1(getString(R.string.settings_HighPass_0) + mHighPass);
        item.setText2(getString(R.string.settings_HighPass_1));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_KIGOU);
        item.setText1(getString(R.string.settings_Msg06));
        item.setText2(getString(R.string.settings_Msg06_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.checkbox_on_background);
        item.setImageOffResID(android.R.drawable.checkbox_off_background);
        int kigou = 0;
        if (mKigouYomi!=0) {
            kigou = 1;
        }
        item.setCheckSts(kigou);
        items.add(item);

        item = new MenuItem(ListId.ENUM_ROMAJI);
        item.setText1(getString(R.string.settings_Msg07) + mRomajiNum);
        item.setText2(getString(R.string.settings_Msg07_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        items.add(item);

        item = new MenuItem(ListId.ENUM_NUM);
        item.setText1(getString(R.string.settings_Msg08));
        item.setText2(getString(R.string.settings_Msg08_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.checkbox_on_background);
        item.setImageOffResID(android.R.drawable.checkbox_off_background);
        int numYomi = 0;
        if (mNumAnalysis!=0) {
            numYomi = 1;
        }
        item.setCheckSts(numYomi);
        items.add(item);

		item = new MenuItem(ListId.ENUM_EMOJI_PREFIX); //絵文字・接頭詞処理
		item.setText1(getString(R.string.settings_MsgEmoji));

		item.setText2(getString(R.string.settings_MsgEmoji_0));
		item.setImageEnable(true);
		item.setImageOnResID(android.R.drawable.checkbox_on_background);
		item.setImageOffResID(android.R.drawable.checkbox_off_background);
		// Only the exact value 1 unchecks this row; 0 or any other stored number shows it checked.
		int emoji_off = 1;	//on:1, off:0
		if (mEmojiPrefix==1) {	//絵文字有効＝on:0, off:1
			emoji_off = 0;
		}
		item.setCheckSts(emoji_off);
		items.add(item);

        // Also clears a saved space-separation flag when usage access was revoked after it was
        // stored; the next writeParam persists the cleared value.
        if(mSpaceCut &&  !isUsageStatsAllowed(mContext)) {
            mSpaceCut = false;
        }
        item = new MenuItem(ListId.ENUM_SPACECUT);
        item.setText1(getString(R.string.settings_Msg22));
        item.setText2(getString(R.string.settings_Msg22_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.checkbox_on_background);
        item.setImageOffResID(android.R.drawable.checkbox_off_background);
        int spacecut = 0;
        if (mSpaceCut!=false) {
            spacecut = 1;
        }
        item.setCheckSts(spacecut);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_DEFAULT);
        item.setText1(getString(R.string.settings_Msg11));
        item.setText2(getString(R.string.settings_Msg11_0));
        item.setImageEnable(false);
        items.add(item);

        item = new MenuItem(ListId.ENUM_SYOSAI_YOMI);  //詳細読み
        item.setText1(getString(R.string.settings_SyosaiYomi_0));
        item.setText2(getString(R.string.settings_SyosaiYomi_1));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.checkbox_on_background);
        item.setImageOffResID(android.R.drawable.checkbox_off_background);
        // Checked exactly when mSyosaiYomi is true, unlike the fields above where the checkbox
        // follows a non-zero integer.
        int check = 1;
        if (mSyosaiYomi==false) {
            check = 0;
        }
        item.setCheckSts(check);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_SYOSAI);
        item.setText1(getString(R.string.settings_SyosaiDictNo_0) + mSyosaiDictNo);
        item.setText2(getString(R.string.settings_SyosaiDictNo_1));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        //ユーザ固有辞書
        item = new MenuItem(ListId.ENUM_USERDICTSELECT);
        item.setText1(getString(R.string.settings_Msg14));
        item.setText2(getString(R.string.settings_Msg14_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_USERDICT);
        item.setText1(getString(R.string.settings_Msg12));
        item.setText2(getString(R.string.settings_Msg12_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        //ユーザ辞書の読み込み・書き出し
        item = new MenuItem(ListId.ENUM_USERDICT_READ);
        item.setText1(getString(R.string.settings_Msg20));
        item.setText2(getString(R.string.settings_Msg20_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
		item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_USERDICT_WRITE);
        item.setText1(getString(R.string.settings_Msg21));
        item.setText2(getString(R.string.settings_Msg21_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
		item.setEnable(true);
        items.add(item);

        //JEITA
        item = new MenuItem(ListId.ENUM_USERDICT_JEITA_READ);
        item.setText1(getString(R.string.settings_Msg23));
        item.setText2(getString(R.string.settings_Msg23_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        item = new MenuItem(ListId.ENUM_USERDICT_JEITA_WRITE);
        item.setText1(getString(R.string.settings_Msg24));
        item.setText2(getString(R.string.settings_Msg24_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        //辞書アップデートのお知らせ
        item = new MenuItem(ListId.ENUM_UPDATE);
        item.setText1(getString(R.string.settings_Msg13));
        item.setText2(getString(R.string.settings_Msg13_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
		item.setEnable(true);

        items.add(item);

        //Accessibility settings
        item = new MenuItem(ListId.ENUM_USER_ACCESSIBILITY);
        item.setText1(getString(R.string.settings_Msg15));
        item.setText2(getString(R.string.settings_Msg15_0));
        item.setImageEnable(true);
        item.setImageOnResID(android.R.drawable.ic_menu_more);
        item.setImageOffResID(android.R.drawable.ic_menu_more);
        item.setEnable(true);
        items.add(item);

        // Information-only row: disabled, without an icon, and clickedItem has no case for it.
        item = new MenuItem(ListId.ENUM_VERSION);
        item.setText1(getString(R.string.settings_version) + "  " + getVersionName(mContext));
        item.setImageEnable(false);
        item.setEnable(false);
        items.add(item);

        return items;
    }

    /**
     * Reads this package's versionName. API 33 and later use the PackageInfoFlags overload, older
     * releases the int-flag one. Returns an empty string when the lookup throws
     * NameNotFoundException.
     */
    private String getVersionName(Context context) {
        String versionName = "";
        PackageInfo packageInfo;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            }
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // パッケージ名が見つからない場合
        }
        return versionName;
    }

    //</editor-fold>

	//<editor-fold desc="SpeakTTS Sample">
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void speakTTS(String text) {
		// Saves the current settings first, so every sample follows the latest writeParam; it also
		// sets the flag that makes the next onResume skip the permission check.
		writeParam();
		mGetSampleText = true;
		if(DBG) Log.e(TAG, "mTtsAndroid:" + mTtsAndroid);
		// A new engine can only speak after onInit reports SUCCESS, so the text is chosen and
		// spoken inside that callback. The engine is bound to the voice's own package,
		// mVoicePackageName. With text null, the sample text of a fresh _Parameter for mVoiceName
		// is used.
		if(mTtsAndroid == null) {
			mTtsAndroid = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						_Parameter parameter = new _Parameter(mVoiceName);
						String sampleText = parameter.getSampleText();
						if(text!=null) {
							sampleText = text;
						}
						int ret = speakNewTts(sampleText, null);
					}
				}
				}, mVoicePackageName);

			// When an utterance completes, the engine is shut down and cleared, so the next sample
			// builds a new one. The error callbacks leave the engine alive.
			mTtsAndroid.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}
				@Override
				public void onDone(String utteranceId) {
					mTtsAndroid.shutdown();
					mTtsAndroid = null;
				}
				@Override
				public void onError(String utteranceId) {
				}
				@Override
				public void onError(String utteranceId, int errorCode) {
				}
			});
		} else {
			// An engine already exists, so the voice's sample text is spoken at once without
			// waiting for onInit.
			int ret = speakNewTts(new _Parameter(mVoiceName).getSampleText(), null);

		}
	}

	/**
	 * Uses the four-argument speak with a fixed utterance id. QUEUE_FLUSH drops anything still
	 * queued, and passing an id is what makes the progress listener's callbacks fire.
	 */
	private int speakNewTts(String sampleText, HashMap<String, String> params) {
		return mTtsAndroid.speak(sampleText, TextToSpeech.QUEUE_FLUSH, null, "999");
	}

	/**
	 * Older speak form that takes a parameter map; it flushes the queue the same way.
	 */
	private int speakOldTts(String sampleText, HashMap<String, String> params) {
		return mTtsAndroid.speak(sampleText, TextToSpeech.QUEUE_FLUSH, params);
	}
    //</editor-fold>

    //<editor-fold desc="TTS Parameter File Read,Write.">
    //////////////////////////////////////////////////////////////////////////////////////////////
	private void readParam() {
        // Reads the whole parameter file into a buffer sized by available(), removes newlines and
        // splits on commas. A missing or unreadable file leaves mEngineConfig at its previous
        // text, and the split then works on that.
        String filePath = null;
			filePath = mVoiceParamName; //$NON-NLS-1$
			try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
				byte[] indata = new byte[fileInputStream.available()];
				fileInputStream.read(indata);
				mEngineConfig = (new String(indata)).replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
			}

        String[] params = mEngineConfig.split(","); //$NON-NLS-1$
        int ixnum = params.length;
        // With fewer than nine fields nothing is parsed and every field keeps its value. Fields 9
        // to 12 are optional: a nine-field file leaves mDemo, mHighPass, mSyosaiDictNo and
        // mEmojiPrefix unchanged. Parsing stops at the first value that is not an integer, leaving
        // it and every later field as they were.
        if (ixnum > 8) {
            try {
                // Gender is read from the file only for engine 0. onResume then calls
                // getParameter, which sets mFemale from voiceParameter.
                if (mEngine == 0) {
                    mFemale = Integer.parseInt(params[0]); //KITの場合は0:Male, 1:Female
                }
                mTone = Integer.parseInt(params[1]);
                mVolume = Integer.parseInt(params[2]);
                mIntonation = Integer.parseInt(params[3]);
                mBaisoku = Integer.parseInt(params[4]);
                mKigouYomi = Integer.parseInt(params[5]);
                mNumAnalysis = Integer.parseInt(params[6]);
                mRomajiNum = Integer.parseInt(params[7]);
                mWarp = Integer.parseInt(params[8]);
                if (ixnum > 9) {
                    mDemo = Integer.parseInt(params[9]);
                }
                if (ixnum > 10) {
                    mHighPass = Integer.parseInt(params[10]);  //高域除去
                }
                if (ixnum > 11) {
                    mSyosaiDictNo = Integer.parseInt(params[11]);    //詳細読み辞書テーブルNo
                }
                if (ixnum > 12) {
                    mEmojiPrefix = Integer.parseInt(params[12]);
                }
            } catch (NumberFormatException e) {
            }
        }

        // When the keys are absent, detail reading defaults to on and space separation to off.
        SharedPreferences sharedPref = getSharedPreferences( "DTalkerTTSEngine", Context.MODE_PRIVATE );
        if ( sharedPref != null) {
            mSyosaiYomi = sharedPref.getBoolean(PREF_SYOSAIYOMI, true);
            mSpaceCut = sharedPref.getBoolean(PREF_SPACECUT, false);
        }
    }

    /**
     * Overwrites the parameter file with 13 integers in the order readParam expects,
     * comma-separated and ending in a newline. With every field at its default this gives
     * 0,3,7,1,0,0,1,4,0,0,0,0,0.
     */
    private void writeParam() {
        String filePath = mVoiceParamName;

        // The user dictionary directory is created if needed before the file is opened. Open or
        // write failures are only printed, and the preference save below still runs.
        File file = new File(mUserDictPath);
        if (!file.exists()) {
            file.mkdirs();  // make directory
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
            fileOutputStream.write(String.valueOf(mFemale).getBytes());     //0:Male, 1:Female //ENUM_VOICE
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mTone).getBytes());       //ENUM_TONE(高さ)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mVolume).getBytes());     //ENUM_VOLUME(音量)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mIntonation).getBytes()); //ENUM_INTONATION(抑揚);
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mBaisoku).getBytes());    //ENUM_BAISOKU(倍速)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mKigouYomi).getBytes());  //ENUM_KIGOU(記号読み)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mNumAnalysis).getBytes());  //ENUM_NUM
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mRomajiNum).getBytes());  //ENUM_ROMAJI(英字読み)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mWarp).getBytes());
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mDemo).getBytes());
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mHighPass).getBytes());       //ENUM_HIGHPASS(高域除去)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mSyosaiDictNo).getBytes());       //ENUM_SYOSAI_DICT_NO(詳細読み辞書No)
            fileOutputStream.write(",".getBytes()); //$NON-NLS-1$
            fileOutputStream.write(String.valueOf(mEmojiPrefix).getBytes()); //ENUM_EMOJI_PREFIX(絵文字・接頭詞処理)
            fileOutputStream.write("\n".getBytes()); //$NON-NLS-1$
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //詳細読み
        SharedPreferences sharedPref = getSharedPreferences( "DTalkerTTSEngine", Context.MODE_PRIVATE );
        if ( sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_SYOSAIYOMI, mSyosaiYomi);
            editor.putBoolean(PREF_SPACECUT, mSpaceCut);
            editor.commit();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Check Dictionay.">
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void checkDictionary() {
        // On Android 12 (API 31) and later nothing is checked. Earlier releases request
        // WRITE_EXTERNAL_STORAGE with request code 0 when it is not granted; both rationale
        // branches make the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(DBG) Log.e(TAG, "checkDictionary no check");
            return;
        }
        if(DBG) Log.e(TAG, "checkDictionary");
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // パーミッションは許可されている
            if(DBG) Log.e(TAG, "WRITE_EXTERNAL_STORAGE Granted");
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else{
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="使用状況へのアクセス">
    private static int checkOpNoThrow(final AppOpsManager appOpsManager, final String permission, final int uid, final String packageName) {
        // Thin wrappers, so the version check in isUsageStatsAllowed makes one call per API level.
        return appOpsManager.checkOpNoThrow(permission, uid, packageName);
    }
    private static int unsafeCheckOpNoThrow(final AppOpsManager appOpsManager, final String permission, final int uid, final String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow(permission, uid, packageName);
    }

    /**
     * Checks the GET_USAGE_STATS app-op for this app's uid: API 29 and later use
     * unsafeCheckOpNoThrow, earlier releases checkOpNoThrow. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT, any other mode or a missing AppOpsManager gives false.
     */
    public static boolean isUsageStatsAllowed(final Context context) {
        final AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        final int uid = android.os.Process.myUid();
        if (null == appOpsManager)
            return false;
        final int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? unsafeCheckOpNoThrow(appOpsManager, AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName()) : checkOpNoThrow(appOpsManager, AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
    //</editor-fold>

    //<editor-fold desc="User Dictionary Read / Write ">
    //////////////////////////////////////////////////////////////////////////////////////////////
    //<editor-fold desc="Read jtag">
    private void readStart() {
        // Opens the system picker for one openable file, filtered to plain-text or binary MIME
        // types; the initial-location extra is built from a path string. The result goes to
        // mReadDict.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/DTalkerDict/" +  USER_DICTIONARY_JTAG));
        String[] mimeTypes = {"text/plain", "application/octet-stream"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,  mimeTypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mReadDict.launch(intent);
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Only RESULT_OK with data reaches import_dictionary.
     */
    ActivityResultLauncher<Intent> mReadDict = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if ( result.getResultCode() == Activity.RESULT_OK )
                    {
                        if ( result != null && result.getData() != null ) {
                            import_dictionary(result.getData());
                        }
                    }
                }
            });
    //</editor-fold>

    //<editor-fold desc="Write jtag">
    private void writeStart() {
        // Asks for a folder rather than a file; export_dictionary creates the file inside it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mSaveDict.launch(intent);
    }

    /**
     * Only a RESULT_OK result that carries a tree URI reaches export_dictionary.
     */
    ActivityResultLauncher<Intent> mSaveDict = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if ( result.getResultCode() == Activity.RESULT_OK ) {
                        if ( result != null && result.getData() != null ) {
                            Uri dialogUri =  result.getData().getData();
                            if ( dialogUri != null ) {
                                export_dictionary(dialogUri);
                            }
                        }
                    }
                }
            });
    //</editor-fold>

    //<editor-fold desc="Read vc2jeita.txt">
    private void readStartJeita() {
        // The JEITA import picker is limited to text/plain, and the expected file name is passed
        // as EXTRA_TITLE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, USER_DICTIONARY_JTAG_JEITA);
        mReadDictJEITA.launch(intent);
    }

    private ActivityResultLauncher<Intent> mReadDictJEITA = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if ( result.getResultCode() == Activity.RESULT_OK ) {
                        if ( result != null && result.getData() != null ) {
                            import_jeita_dictionary(result.getData());
                        }
                    }
                }
            });
    //</editor-fold>

    //<editor-fold desc="Write vc2jeita.txt">
    private void writeStartJeita() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mSaveDictJEITA.launch(intent);
    }

    private ActivityResultLauncher<Intent> mSaveDictJEITA = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if ( result.getResultCode() == Activity.RESULT_OK ) {
                        if ( result != null && result.getData() != null ) {
                            Uri dialogUri =  result.getData().getData();
                            if ( dialogUri != null ) {
                                export_jeita_dictionary(dialogUri);
                            }
                        }
                    }
                }
            });
    //</editor-fold>

    //<editor-fold desc="Read jtag">
    private void import_dictionary(Intent data) {
        String name = null;
        Uri uri = data.getData();
        if ( uri != null ) {
            Log.e(TAG, "URI.getPath()==" + uri.getPath());
            // The display name comes from the provider's OpenableColumns. The cursor is closed in
            // finally, even when it returns no row.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Log.e(TAG, "Read Display Name: " + name);
            // 名前が不明な場合も受け付け、ファイル先頭のヘッダで判定する
            boolean ok = (name==null || name.startsWith(USER_DICTIONARY_JTAG) || name.startsWith("vc2.dicx"));
            boolean readOk = false;
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                byte dicx[] = new byte[1024];
                int sz = is.read(dicx);
                if(sz == 1024) {
                    String txt = new String(dicx, 966, 56);
                    Log.e(TAG, "ok=" + (ok ? 1 : 0) + ":" + txt);
                    if (!txt.startsWith("Copyright(C) Example Speech Works")) {
                        ok = false;
                    }
                }
                is.close();
                readOk = ok;
            } catch (Exception ex) { }
            try{
                if(is!=null) {is.close();}
            } catch (IOException ex) {
            }

            if(readOk == false) {
                Toast.makeText(getApplicationContext(), "このファイルは読み込めません。", Toast.LENGTH_LONG).show();
                return;
            }

            final Uri srcUri = uri;
            // After confirmation, the import always goes to files/DTalkerDict/vc2.dicx in internal
            // storage and replaces any existing file there.
            final String destFile = getFilesDir().getAbsolutePath() + "/DTalkerDict/vc2.dicx";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_import_user_dictionary_title)
                    .setMessage(name + " " + getString(R.string.settings_import_user_dictionary_message2))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            read_user_dictionary(srcUri, destFile);
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /**
     * Copies the picked document into dest: the first read of up to 1024 bytes is written, then
     * the rest in 4096-byte chunks until end of stream. Open and read errors are logged, each
     * stream is closed on its own afterwards, and the done toast follows.
     */
    private void read_user_dictionary(Uri src, String dest) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getContentResolver().openInputStream(src);
            byte atx[] = new byte[1024];
            int sz = is.read(atx);
            File dstFile = new File(dest);
            os = new FileOutputStream(dstFile);
            if(sz > 0) {os.write(atx,0,sz);}
            byte[] buffer = new byte[4096];
            int len;
            while (-1 != (len = is.read(buffer))) {
                os.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        try{
            if(os!=null) {os.close();}
        } catch (IOException e) {
        }
        try{
            if(is!=null) {is.close();}
        } catch (IOException e) {
        }
        Log.e(TAG, "Copy done " + src.getLastPathSegment());

        Toast.makeText(this, this.getString(R.string.settings_import_user_dictionary_done), Toast.LENGTH_SHORT).show();
    }
    //</editor-fold>

    //<editor-fold desc="Write jtag">
    private void export_dictionary(Uri uri) {
        // The chosen folder's name appears in the confirmation; on OK the dictionary is written
        // into that folder under the fixed export name.
        DocumentFile pickerDir = DocumentFile.fromTreeUri(this, uri);
        String filename = USER_DICTIONARY_JTAG;
        String name = pickerDir.getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_export_user_dictionary_title)
                .setMessage(name + " " + getString(R.string.settings_export_user_dictionary_message2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        write_user_dictionary(pickerDir, filename);
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Copies files/DTalkerDict/vc2.dicx into the chosen folder. A file of the same name is deleted
     * first, so the folder keeps a single copy. Any exception, including a missing source file,
     * shows the error toast and skips the done toast.
     */
    private void write_user_dictionary(DocumentFile pickerDir, String filename) {
        try {
            String srcFile = mContext.getFilesDir() + "/DTalkerDict/vc2.dicx" ;
            InputStream is = new FileInputStream(srcFile);

            DocumentFile newFile = pickerDir.findFile(filename);
            if(newFile!=null) {
                newFile.delete();
            }

            newFile = pickerDir.createFile("application/octet-stream", filename);
            OutputStream os = this.getContentResolver().openOutputStream(newFile.getUri());
            // Copy the content of file.
            byte[] buffer = new byte[4096];
            int len;
            while ( -1 != ( len = is.read( buffer ))) {
                os.write( buffer, 0, len );
            }
            is.close();
            os.close();
            Log.e(TAG, "Copy done " + newFile.getName());
        } catch ( Exception e ) {
            Log.e(TAG, e.toString() );
            Toast.makeText(getApplicationContext(), R.string.settings_export_user_dictionary_error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), R.string.settings_export_user_dictionary_done, Toast.LENGTH_LONG).show();
    }
    //</editor-fold>

    //<editor-fold desc="Read vc2jeita.txt">
    private void import_jeita_dictionary(Intent data) {
        // Unlike the binary import, a missing display name is rejected. The name must start with
        // vc2jeita in any letter case: VC2JEITA.TXT passes, jeita.txt fails. Parsing and storing
        // are left to DTalkerUserDictJeitaFormat after confirmation.
        String name = null;
        boolean ok = false;
        Uri uri = data.getData();
        if ( uri != null ) {
            Log.e(TAG, "URI.getPath()==" + uri.getPath());
            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Log.e(TAG, "Read Display Name: " + name);
            ok = (name!=null && name.toLowerCase(Locale.ROOT).startsWith("vc2jeita"))?true:false;
        }
        if(ok == false) {
            Toast.makeText(getApplicationContext(), "このファイルは読み込めません。", Toast.LENGTH_LONG).show();
            return;
        }
        String destPath = getFilesDir().getAbsolutePath();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_import_user_dictionary_title)
                .setMessage(name + " " + getString(R.string.settings_import_user_dictionary_message2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DTalkerUserDictJeitaFormat dictUtil = new DTalkerUserDictJeitaFormat(mContext);
                        dictUtil.setSrcUri(uri);
                        dictUtil.readStart();
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        builder.create();
        builder.show();
    }

    //</editor-fold>

    private void export_jeita_dictionary(Uri uri) {
        // On OK, any vc2jeita.txt already in the chosen folder is deleted, a new text/plain file
        // of that name is created, and its URI is handed to DTalkerUserDictJeitaFormat to fill.
        DocumentFile pickerDir = DocumentFile.fromTreeUri(this, uri);
        String name = pickerDir.getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_export_user_dictionary_title)
                .setMessage(name + " " + getString(R.string.settings_export_jeita_dictionary_message2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DocumentFile oldFile = pickerDir.findFile(USER_DICTIONARY_JTAG_JEITA);
                        if (oldFile != null) {
                            oldFile.delete();
                        }
                        DocumentFile newFile = pickerDir.createFile("text/plain", USER_DICTIONARY_JTAG_JEITA);
                        DTalkerUserDictJeitaFormat dictUtil = new DTalkerUserDictJeitaFormat(mContext);
                        dictUtil.setDstUri(newFile.getUri());
                        dictUtil.writeStart();
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        builder.create();
        builder.show();
    }
    //</editor-fold>

    //<editor-fold desc="class MenuItem">
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public class MenuItem {
        /**
         * Data holder for one row: makeMenuList fills it, clickedItem reads its id and check
         * state, and MenuItemAdapter draws it.
         */
        private ListId mId;
        private boolean mEnabled;
        private String mText1;
        private String mText2;
        private boolean mImageEnable; //ImageView visible=true invisible=false
        private int mImageOnResId; //drawable Image ResourceID for ChecBox ON
        private int mImageOffResId; //drawable Image Resource ID for ChecBox OFF
        private int mCheckSts; //1 ON, 0 OFF
        public MenuItem(ListId id){
            mId = id;
            mEnabled = true;
            mText1 = "";
            mText2 = "";
            mImageEnable = false;//ImageView Enabled false:Invisible true:Visible
            mImageOnResId = 0;
            mImageOffResId = 0;
            // -1 marks a row with no check state; the adapter then shows the off image but adds no
            // spoken on/off text.
            mCheckSts = -1;
        }

        public ListId getId(){return mId;}
        public void setId(ListId id) {mId = id;}

        public boolean getEnable(){return mEnabled;}
        public void setEnable(boolean enabled) {mEnabled = enabled;}

        public String getText1() {return mText1;}
        public void setText1(String text) {mText1 = text;}
        public String getText2() {return mText2;}
        public void setText2(String text) {mText2 = text;}
        public boolean getImageEnable() {return mImageEnable;}
        public void setImageEnable(boolean imageEnable) {mImageEnable = imageEnable;}
        public int getImageOnResID() {return mImageOnResId;}
        public void setImageOnResID(int calue) {mImageOnResId = calue;}
        public int getImageOffResID() {return mImageOffResId;}
        public void setImageOffResID(int calue) {mImageOffResId = calue;}
        public int getCheckSts() {return mCheckSts;}
        public void setCheckSts(int calue) {mCheckSts = calue;}
    }
    //</editor-fold>

    //<editor-fold desc="class Menu List Adapter">
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
        /**
         * Holds the same list passed to ArrayAdapter; getView reads rows from it by position.
         */
        private ArrayList<MenuItem> items;  //List ArrayList
        private LayoutInflater inflater;
        public MenuItemAdapter(Context context, int textViewResourceId, ArrayList<MenuItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when given. Every field is set again, so nothing from
            // a previous row remains, except when the item is null and the recycled view is
            // returned unchanged.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.settings_row, null);
            }
            MenuItem item = items.get(position);
            if (item != null) {
                TextView textView1 = view.findViewById(R.id.toptext);
                TextView textView2 = view.findViewById(R.id.bottomtext);
                ImageView imageView = view.findViewById(R.id.imageicon);
                // Builds the content description read by screen readers: the label, ",Disabled"
                // for disabled rows, a comma and the second line, then for checkbox rows a
                // localized on or off string.
                StringBuilder description = new StringBuilder();
                if (textView1 != null) {
                    textView1.setText(item.getText1());
                    if (item.getEnable()) {
                        description.append(item.getText1());
                    } else {
                        description.append(item.getText1() + ",Disabled");
                    }
                }
                if (textView2 != null) {
                    textView2.setText(item.getText2());
                    description.append("," + item.getText2());
                }
                // Rows without an icon make the ImageView INVISIBLE, so it keeps its space in the
                // row layout.
                if (item.getImageEnable()) {
                    if (item.getCheckSts() == 1) {
                        imageView.setBackgroundResource(item.getImageOnResID());
                        description.append(getString(R.string.settings_CheckOn));
                    } else if (item.getCheckSts() == 0) {
                        imageView.setBackgroundResource(item.getImageOffResID());
                        description.append(getString(R.string.settings_CheckOff));
                    } else {
                        imageView.setBackgroundResource(item.getImageOffResID());
                    }
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
                view.setContentDescription(description.toString());
                // The row view's enabled state follows the item, matching the ",Disabled" text
                // added to the description above.
                if (item.getEnable()) {
                    view.setEnabled(true);
                } else {
                    view.setEnabled(false);
                }
            }
            return view;
        }
    }
    //</editor-fold>
}
