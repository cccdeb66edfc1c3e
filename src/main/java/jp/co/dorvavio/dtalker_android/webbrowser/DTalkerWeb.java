/*
 * Runs an in-app web browser that reads page text aloud through a text-to-speech wrapper, one
 * sentence at a time, and searches the page for each spoken sentence so it is highlighted. Page
 * loads pass through MyWebViewClient, which injects an asset script. That script calls back into
 * the activity's speak, stop and viewSource bridge methods, and these post messages to
 * mTtsHandler, so UI and speech changes run on the main thread. The Play, Next, Back and Again
 * buttons move a DT_SentenceGetter cursor over the current text, and onTtsDone chains utterances
 * by their id strings. Favorites go to an append-only comma-separated file; voice, speed and home
 * URL are saved through DT_Param and private preferences.
 */
package jp.co.dorvavio.dtalker_android.webbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Help_Button;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Param;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_SentenceGetter;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_DTalker_Tts;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_SslAlertDialog;

/**
 * Implements OnTouchListener so WebView touches reach the double-tap detector. Implements the
 * help-button listener so hover, tap and flick events from the playback buttons arrive in this
 * activity.
 */
public class DTalkerWeb
        extends AppCompatActivity
        implements View.OnTouchListener,
        DT_Help_Button.OnDt_Help_ButtonListener {

    /**
     * Tag used by the Log.e calls in the WebView client's error callbacks.
     */
    private static final String TAG = "DT-WEB";
    private static final boolean DBG = false;  //低レイテンシ用のログ
    private static final boolean DBG2 = false;  //音声合成のログ

    /**
     * Start page used when no home URL preference is stored. It is also one of the preset
     * favorites.
     */
    private static final String HOME_URL_DEFAULT = "https://m.yahoo.co.jp/";

    private ActionBar mActionBar;
    private Context mContext;
    private Activity mActivity;
    private String mTTSName;
    private DTalkerHelp_DTalker_Tts mTts = null;
    private DT_Param mDp = null;
    private GestureDetector mGestureDetector;
    private WebView mWebView;
    private LinearLayout mWebLayout;
    private LinearLayout mWebLayout2;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBar2;
    private DT_SentenceGetter mSentence;
    private DT_SentenceGetter mSentence2;
    private EditText mUrl;
    private Button mBackBtn;
    private Button mFrwdBtn;
    private DT_Help_Button mPlayBtn;
    private DT_Help_Button mPlayNextBtn;
    private DT_Help_Button mPlayBackBtn;
    private DT_Help_Button mPlayAgainBtn;
    private String mPlayBtnPlayTitle;
    private String mPlayBtnPauseTitle;
    private String mPlayBtnResumeTitle;
    private boolean mTtsReady;
    private String mEnginePkgName;
    private boolean mEngineChanged;
    private int mSoundPoolId1;
    private TextView mProgressTxt;
    /**
     * Recomputed in each onResume. It is true only when accessibility and touch exploration are
     * both on. It decides whether the second progress/layout pair is toggled and which mode
     * again_btn uses.
     */
    private boolean mTalkback = true;
    private int mSpeed;
    private int mTone;
    private static final int REQ_CODE = 1001;
    /**
     * Set by the screen-off receiver and cleared by the screen-on receiver. While it is true,
     * onPageFinished and viewSource return early.
     */
    private boolean mSleeping = false;
    private SoundPool mSoundPool1 = null;
    private int mSndPoolId;
    private String mCalledUrl = "";
    private String mExtUrl = "";
    private boolean mDemoVersion = true;
    /**
     * True whenever no chained reading is running. onTtsDone reads it to decide whether to
     * continue with the next sentence.
     */
    private boolean mPaused = true;
    private float mPitchDef = 1.0f;
    /**
     * Pitch used only for the spoken labels of buttons in onHoverEnter, in place of the saved
     * tone.
     */
    private float mPitchEx = 0.8f;
    /**
     * Replaced in getParameter by the stored preference, which defaults to false.
     */
    private boolean mWebBrowserUsing = true;
    /**
     * Full text being read. Its length is the denominator of the progress percentage. When it is
     * empty, the standing-reading menu item is disabled and play_btn does nothing.
     */
    private String mSpeakingStr = "";
    /**
     * onSaveInstanceState and onRestoreInstanceState set it to 1. onRestart and speak() reset it
     * to 0. onResume reloads the URL only at 0 and restarts reading only at 1.
     */
    private int mRotationStart = 0;  //0:起動時、1:回転時

    private Boolean mUnReverse = true;
    private String mHomeUrl;
    private boolean mCallback_Skipped = false;
    /**
     * Counts double taps on the WebView. The next speak() call from the page is dropped while it
     * is above zero.
     */
    private int mStopCnt = 0;
    /**
     * Both receivers are registered on the application context in onCreate and unregistered from
     * the same context in onDestroy.
     */
    private BroadcastReceiver mScreenOnReceiver;
    private BroadcastReceiver mScreenOffReceiver;

    // UIスレッドでのhandlerを取得
    private Handler mTtsHandler = null;
    // handlerのwhat値
    private static final int TTS_PLAY_STOP = 1;
    private static final int TTS_PLAY_NEXT = 2;
    private static final int TTS_AGAIN_NEXT = 3;
    private static final int TTS_READY_MESSAGE = 4;
    private static final int TTS_CHANGE = 5;
    private static final int RESTART_TTS = 6;
    private static final int BUTTON_UP = 7;
    /**
     * Values 10 to 12 are posted by the JavaScript bridge methods, which run off the main thread.
     */
    private static final int WEB_CONTENT_SPEAK_START = 10;
    private static final int WEB_CONTENT_SPEAK_STOP  = 11;
    private static final int WEB_CONTENT_LOAD_DONE   = 12;

    // TTSのモード
    private static final String TTS_ID_PLAY = "id_play";
    /**
     * onTtsDone chooses what to do next from these ids. Announcements spoken with an empty id, and
     * button labels spoken with TTS_ID_BUTTON, fall through to its last branch.
     */
    private static final String TTS_ID_NEXT = "id_next";
    private static final String TTS_ID_BACK = "id_back";
    private static final String TTS_ID_AGAIN = "id_again";
    private static final String TTS_ID_BUTTON = "id_button";

    /**
     * Extra keys used both for the result this activity returns in onBackPressed and for the
     * results it reads back from screens it starts.
     */
    private static final String PARAM_CHANGE_ENGINE = "ChangedTtsEngine";
    private static final String PARAM_CHANGE_SPEED = "ChangedTtsSpeed";

    protected static final String PREF_MHOMEURL = "dtalker_web_mHomeUrl";
    protected static final String PREF_MWEBBROWSERUSING = "dtalker_web_mWebBrowserUsing";
    /**
     * Intent extra holding a start URL. When it is present and non-empty, it overrides both the
     * home URL and an ACTION_VIEW URI.
     */
    protected static final String WEB_BROWSER_FILENAME = "dtalker_web_browser_filename";

    /**
     * Preset favorites. LinkedHashMap keeps insertion order, so firstCheck_Favorite writes them in
     * the order they were put.
     */
    private static Map<String, String> map = new LinkedHashMap<String, String>();

//いわゆる間を開けるためのSSMLのもと
    private static final String SSML_BREAK = "<break strength=\"medium\"/>";
//  いわゆる一文字読みのSSMLもと
    private static final String SSML_START =
        "<?xml version=\"1.0\"?>\r\n" +
        "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\r\n" +
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
        "xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\r\n" +
        "http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\r\n" +
        "xml:lang=\"ja\">\r\n";
    /**
     * Wraps text so the engine reads it character by character. againSpeak and againSpeak_next
     * place it after the normal reading.
     */
    private static final String SSML_SAY_AS_S1 = "<say-as interpret-as=\"characters\" format=\"characters\">";
    private static final String SSML_SAY_AS_S2 = "<say-as interpret-as=\"characters\" format=\"glyphs\">";
    private static final String SSML_SAY_AS_E = "</say-as>";
    private static final String SSML_END = "</speak>\r\n";

    static {
        // Filled once when the class loads, before any instance seeds the favorites file.
        map.put("ドキュメントトーカ日本語音声合成エンジン", "https://www.vendor.example/main/dtalkerAndroidSDK.html");

        map.put("サンプル開発株式会社", "https://www.vendor.example/");

        map.put("Yahoo! JAPAN", HOME_URL_DEFAULT);

        map.put("Google", "https://www.google.co.jp/");
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started. A null engine extra means nothing changed. Otherwise the engine and
     * speed (default 3) go to the handler as TTS_CHANGE.
     */
    ActivityResultLauncher<Intent> mREQ_CODE =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent intent = result.getData();
                            if (result.getResultCode() == RESULT_OK) {
                                String engine = "";
                                int speed = 3;
                                engine = intent.getStringExtra(PARAM_CHANGE_ENGINE);
                                speed = intent.getIntExtra(PARAM_CHANGE_SPEED, 3);

                                if (engine == null) {  //no changes
                                    return;
                                }

                                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_CHANGE, speed, 0, engine));
                            }
                        }
                    }
            );

    /**
     * Handles the favorites list. The chosen address only replaces the URL box text, and it is
     * loaded when onResume next finds mRotationStart at 0.
     */
    ActivityResultLauncher<Intent> mDTALKERWEB_FAVARITE_REQUEST_CODE =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent intent = result.getData();
                            if (result.getResultCode() == RESULT_OK) {
                                String addr = "";
                                Bundle bundle = intent.getExtras();
                                addr = bundle.getString("DTW_Favarite_Addr");
                                mUrl.setText(addr);
                            }
                        }
                    }
            );

    private static final int DTALKERWEB_FAVARITE_REQUEST_CODE =  990;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dtalker_web);

        mContext = this;
        mActivity = this;

        // Handler on the main looper. It is created before anything that posts to it: TTS
        // callbacks, bridge methods and button taps. Every case below touches views, so this
        // handler is the single point where those callbacks reach the UI.
        mTtsHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // handlerに渡ってきたメッセージに応じた処理を実行
                switch (msg.what) {

                    case TTS_PLAY_STOP:
                        // An arg1 of 0 means reading ran past the last sentence, so Next is
                        // disabled and Back stays on. Any other value means Back reached the first
                        // sentence, so Back is disabled and Next stays on.
                        if (msg.arg1 == 0) {
                            mPlayBtn.setText(mPlayBtnPlayTitle);
                            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            mPlayBtn.setEnabled(true);
                            mPlayBackBtn.setEnabled(true);
                            mPlayNextBtn.setEnabled(false);
                            mPlayAgainBtn.setEnabled(true);
                        } else {
                            mPlayBtn.setText(mPlayBtnPlayTitle);
                            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                            mPlayBtn.setEnabled(true);
                            mPlayBackBtn.setEnabled(false);

                            mPlayNextBtn.setEnabled(true);
                            mPlayAgainBtn.setEnabled(true);
                        }

                        // Marking the state paused stops onTtsDone from chaining further
                        // sentences. The end chime then plays; it stays silent if the chime failed
                        // to load.
                        mPaused = true;
                        endSound();

                        break;

                    case TTS_PLAY_NEXT:

                        // An arg1 of 0 advances to the next sentence. An arg1 of 1 re-reads the
                        // current sentence from its start, which onTtsDone uses after an
                        // interrupting utterance.
                        next_btn(msg.arg1);

                        break;

                    case TTS_AGAIN_NEXT:
                        againSpeak_next();
                        break;

                    case TTS_READY_MESSAGE:
                        mTts.speak("ready", "");
                        break;

                    case TTS_CHANGE:
                        // Stops any speech before switching engines. mEngineChanged makes
                        // onBackPressed return RESULT_OK, and saveParameter stores the new engine
                        // and speed at once.
                        mTts.stop();

                        mEnginePkgName = (String) msg.obj;
                        mSpeed = msg.arg1;

                        // The name returned here is stored in mTTSName. voiceSelect later compares
                        // it with engine labels to preselect the current engine.
                        mTTSName = mDp.setPackageName(mEnginePkgName);
                        mTts.setEngine(mEnginePkgName);
                        mTts.setPitch(mDp.getPitch(mTone));
                        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));

                        mEngineChanged = true;

                        saveParameter();
                        break;

                    case RESTART_TTS:
                        // Polls every 100 ms until onInitDone has run. For example, if
                        // initialisation finishes 250 ms after rotation, the checks at 0, 100 and
                        // 200 ms re-post, and the check at 300 ms calls play_btn.
                        if (!mTtsReady) {
                            // TTS初期化完了を待つ
                            mTtsHandler.sendMessageDelayed(mTtsHandler.obtainMessage(RESTART_TTS), 100);
                            return true;
                        }
                        play_btn();
                        break;


                    case BUTTON_UP:
                        // obj carries the boxed view id posted by onSingleTap. Each of the four
                        // playback ids maps to the same method its click listener uses.
                        int view_id = (int) msg.obj;

                        if (view_id == R.id.WebView_Button_play_stop) {
                            play_btn();
                        }

                        if (view_id == R.id.Web_Button_play_next) {
                            next_btn(0);
                        }

                        if (view_id == R.id.Web_Button_play_back) {
                            back_btn();
                        }

                        if (view_id == R.id.Web_Button_play_again) {
                            again_btn();
                        }

                        break;

                    case WEB_CONTENT_SPEAK_START:  //from speak()
                        // Re-attaches the WebView touch listener so double-tap stop keeps working
                        // after page interaction.
                        setOnTouchListenerForZoomControl();
                        if (mTts == null) return true;

                        String sentence = (String) msg.obj;
                        if (sentence == null || sentence.length() == 0) return true;

                        // 同一ページ内リンク：読み上げ権利変更防止
                        if (mSpeakingStr.equals(sentence) && mTts.isBusy()) return true;
                        if (mTts.isBusy()) mUnReverse = false;

                        mTts.stop();
                        mActionBar.setTitle(mWebView.getTitle());
                        mPlayBtn .setText(mPlayBtnPlayTitle);
                        mPlayBtn.setEnabled(true);
                        mPlayNextBtn.setEnabled(true);
                        mPlayBackBtn.setEnabled(true);
                        mPlayAgainBtn.setEnabled(true);
                        mProgressTxt.setText("0%");

                        // mSpeakingStr keeps the original spaces, while the getter receives the
                        // text with ASCII spaces removed. The percentage therefore divides a
                        // getter offset by the unstripped length.
                        mSpeakingStr = sentence;
                        sentence = mSpeakingStr.replaceAll(" ", "");

                        mSentence.setSpeakingText(sentence, 0);
                        // The button was just reset to the Play title, so play_btn takes its start
                        // branch and reads from the top.
                        play_btn();
                        break;

                    case WEB_CONTENT_SPEAK_STOP:  //from stop()
                        // Calls the page-side reverseCancel function to clear the selection
                        // inversion. This runs on the main thread, where evaluateJavascript may be
                        // called.
                        loadUrlForScript(mWebView, "javascript:reverseCancel();");
                        if (mTts != null) mTts.stop();

                        mPlayBtn.setText(mPlayBtnPlayTitle);
                        mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mProgressTxt.setText("0%");
                        mPlayBtn.setEnabled(true);
                        // With nothing being read, only Play remains enabled.
                        mPlayNextBtn.setEnabled(false);
                        mPlayBackBtn.setEnabled(false);
                        mPlayAgainBtn.setEnabled(false);
                        break;

                    case WEB_CONTENT_LOAD_DONE:  //from Android_Bridge="viewSource"
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mWebLayout.setVisibility(View.VISIBLE);
                        if (mTalkback) {
                            mProgressBar2.setVisibility(View.INVISIBLE);
                            mWebLayout2.setVisibility(View.VISIBLE);
                        }

                        // Text gathered by the injected script becomes the reading text. The
                        // cursor is reset, but nothing is spoken until Play is pressed; Back and
                        // Again stay disabled.
                        mSpeakingStr = (String) msg.obj;

                        mSentence.setSpeakingText(mSpeakingStr, 0);

                        mPlayBtn.setText(mPlayBtnPlayTitle);
                        mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                        mProgressTxt.setText("0%");
                        mPlayBtn.setEnabled(true);
                        mPlayNextBtn.setEnabled(true);
                        mPlayBackBtn.setEnabled(false);
                        mPlayAgainBtn.setEnabled(false);

                        break;

                    default:
                        break;

                }
                return true;
            }
        });

        Toolbar toolBar = findViewById(R.id.dtalker_web_toolbar);
        setSupportActionBar(toolBar);

        // タイトルと戻るボタンを表示する
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(getString(R.string.title_activity_dtalker_web));

        // Must run before the URL box is filled with mHomeUrl below, and before onInitDone applies
        // mSpeed and mTone.
        getParameter();

        Intent intent = getIntent();
        // May be null. It replaces the start URL further down only when it is non-empty.
        mExtUrl = intent.getStringExtra(WEB_BROWSER_FILENAME);

        mSentence = new DT_SentenceGetter(this);
        mSentence.setCrlfMode(1);

        mSentence2 = new DT_SentenceGetter(this);
        mSentence2.setCrlfMode(1);

        mEngineChanged = false;

        if (mDp == null) {
            mDp = new DT_Param(mContext);
        }

        String engineName = mDp.getPackageName();

        // Stays false until onInitDone. RESTART_TTS waits on this flag.
        mTtsReady = false;
        mTts = new DTalkerHelp_DTalker_Tts(this);
        mTts.setOnDT_DTalker_Tts_Listener(new DTalkerHelp_DTalker_Tts.DTalkerHelp_DTalker_Tts_Listener() {
            // TTS準備完了
            @Override
            public void onInitDone(int status) {
                // TTS初期化完了
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                mTts.setPitch(mDp.getPitch(mTone));

                // Raised only after rate and pitch are applied, so RESTART_TTS starts playback
                // with the saved voice settings.
                mTtsReady = true;
            }

            // TTS読み上げ完了コールバック
            @Override
            public void onTtsDone(String id) {
                // While reading is active, ids play, next and back advance one sentence. Again
                // continues spelled chunks whether or not reading is paused. When paused, any
                // other id stops here. When active, any other id (an announcement or a button
                // label) restores rate and pitch and re-reads the current sentence 200 ms later.
                if (!mPaused && (id.equals(TTS_ID_PLAY) || id.equals(TTS_ID_NEXT) || id.equals(TTS_ID_BACK))) {
                    mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0));
                } else if (id.equals(TTS_ID_AGAIN)) {
                    mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_AGAIN_NEXT));
                } else if (mPaused) {
                    return;  //skip
                } else {
                    mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                    mTts.setPitch(mDp.getPitch(mTone));
                    mTtsHandler.sendMessageDelayed(mTtsHandler.obtainMessage(TTS_PLAY_NEXT, 1, 0), 200);
                }
            }
        });
        // Engine package taken from the stored parameters before the listener can fire.
        mTts.setEngine(engineName);

        mProgressBar = findViewById(R.id.web_progressBar);
        mProgressBar.setContentDescription(getString(R.string.web_loading));

        mWebLayout = findViewById(R.id.web_layout);

        mProgressBar2 = findViewById(R.id.web_progressBar2);
        mProgressBar2.setContentDescription(getString(R.string.web_loading));

        mWebLayout2 = findViewById(R.id.web_layout2);

        // If the chime asset cannot be opened, the pool is null and endSound stays silent.
        mSoundPool1 = openSoundPool("MenuRotation.ogg");
        mSoundPoolId1 = getSoundPoolId();

        mCalledUrl = "";
        Intent it = getIntent();
        int startType = 0;
        // For a VIEW intent, the data URI becomes the start URL and startType selects it over the
        // home URL.
        if (Intent.ACTION_VIEW.equals(it.getAction())) {
            Uri uri = it.getData();
            mCalledUrl = uri.toString();

            startType = 1;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        getApplicationContext().registerReceiver(mScreenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                mSleeping = false;
            }
        }, filter);

        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getApplicationContext().registerReceiver(mScreenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                mSleeping = true;
            }
        }, filter);

        mGestureDetector = new GestureDetector(this, simpleOnGestureListener);

        mBackBtn = findViewById(R.id.Button_back);
        mBackBtn.setEnabled(false);
        mBackBtn.setContentDescription("戻る");
        // Speech is stopped before navigating so the old page's text is not read over the new
        // load.
        mBackBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if(mTts != null) mTts.stop();
                mWebView.goBack();
            }
        });

        mFrwdBtn = findViewById(R.id.Button_forward);
        mFrwdBtn.setEnabled(false);
        mFrwdBtn.setContentDescription("進む");
        mFrwdBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mTts != null) mTts.stop();
                mWebView.goForward();
            }
        });

        mUrl = findViewById(R.id.EditText_address);
        mUrl.setText((startType == 0) ? mHomeUrl : mCalledUrl);
        mUrl.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both key down and key up, but only key down loads, so each
                // press loads once. Other keys return false and reach the EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) mWebView.loadUrl(mUrl.getText().toString());
                    return true;
                }

                return false;
            }
        });
        mUrl.setContentDescription("URLの入力");

        mWebView = (WebView) findViewById(R.id.WebView01);
        mWebView.setWebViewClient(new MyWebViewClient());
        // JavaScript must be on for the injected script, and "dtalker" is the name under which
        // that script reaches speak, stop and viewSource.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.addJavascriptInterface(this, "dtalker");

        mWebView.requestFocus();
        mWebView.setOnTouchListener(this);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Web content stays hidden from accessibility services while reading runs. The play button
        // states switch it back on when reading stops or pauses.
        mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // A non-empty extra URL takes precedence over the value set just above.
        if (mExtUrl != null && mExtUrl.length() != 0) {
            mUrl.setText(mExtUrl);
        }

        // Registered through a static setter on DT_Help_Button rather than per button. Hover and
        // tap events then come back through onHoverEnter and onSingleTap.
        DT_Help_Button.setOnDt_Help_ButtonListener(this);

        //再生ボタン
        mPlayBtnPlayTitle = getString(R.string.web_btn_play_title);
        // The three titles double as the play state: play_btn compares the button text with them
        // to decide what to do.
        mPlayBtnPauseTitle = getString(R.string.web_btn_pause_title);
        mPlayBtnResumeTitle = getString(R.string.web_btn_resume_title);
        mPlayBtn = findViewById(R.id.WebView_Button_play_stop);
        mPlayBtn.setContentDescription(getString(R.string.web_play_stop_content));
        mPlayBtn.setText(mPlayBtnPlayTitle);
        // Play stays disabled until page text arrives through the bridge.
        mPlayBtn.setEnabled(false);
        mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mPlayBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Pitch and rate are re-applied before each action, because hover announcements
                // change the pitch.
                mTts.setPitch(mDp.getPitch(mTone));
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                play_btn();
            }
        });

        mProgressTxt = (TextView) findViewById(R.id.Web_Textview_progress);

        //次ボタン
        mPlayNextBtn = findViewById(R.id.Web_Button_play_next);
        mPlayNextBtn.setContentDescription(getString(R.string.web_play_next_content));
        mPlayNextBtn.setEnabled(false);
        mPlayNextBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mTts.setPitch(mDp.getPitch(mTone));
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                next_btn(0);
            }
        });

        mPlayBackBtn = findViewById(R.id.Web_Button_play_back);
        mPlayBackBtn.setContentDescription(getString(R.string.web_play_back_content));
        mPlayBackBtn.setEnabled(false);
        mPlayBackBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mTts.setPitch(mDp.getPitch(mTone));
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                back_btn();
            }
        });

        //読み上げボタン
        mPlayAgainBtn = findViewById(R.id.Web_Button_play_again);
        mPlayAgainBtn.setContentDescription(getString(R.string.web_play_again_content));
        mPlayAgainBtn.setEnabled(false);
        mPlayAgainBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Again uses the slower rate from getSpeechRateDown instead of the normal rate.
                mTts.setSpeechRate(mDp.getSpeechRateDown(mSpeed));
                again_btn();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Only WebView touches go to the gesture detector, and its result decides whether the
        // touch is consumed. Other views return false.
        if (v == mWebView) {
            return mGestureDetector.onTouchEvent(e);
        }
        return false;
    }

    private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // ダブルタップ
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The counter is raised before stop(), so a speak() call that follows the double tap
            // is dropped rather than starting new reading.
            mStopCnt++;
            stop();
            return super.onDoubleTap(e);
        }
    };

    /**
     * Index chosen in the voice dialog, or -1 when none matches or none is picked.
     */
    private int mWhich = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    protected void onDestroy() {
        // Saved first, while mDp still exists; it is released further down.
        saveParameter();

        if (mWebView != null) {
            mWebView.getSettings().setDisplayZoomControls(false);

            // Waits the zoom-controls timeout plus 500 ms on the calling thread before destroying
            // the WebView. For example, a timeout t of 3000 ms gives a 3500 ms wait.
            long t = ViewConfiguration.getZoomControlsTimeout() + 500;
            try {
                Thread.sleep(t);
            } catch (InterruptedException ignore) {
            }

            mWebView.destroy();
        }

        if (mTts != null) {
            mTts.stop();            // TTS停止
            mTts.release();         // TTS解放
            mTts = null;
        }

        if (mDp != null){
            mDp.release();
            mDp = null;
        }

        if (mSentence != null) mSentence.release();
        mSentence = null;

        if (mSentence2 != null) mSentence2.release();
        mSentence2 = null;

        if (mScreenOnReceiver != null) getApplicationContext().unregisterReceiver(mScreenOnReceiver);
        mScreenOnReceiver = null;
        if (mScreenOffReceiver != null) getApplicationContext().unregisterReceiver(mScreenOffReceiver);
        mScreenOffReceiver = null;

        if (mSoundPool1 != null) mSoundPool1.release();
        mSoundPool1 = null;

        super.onDestroy();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onRestart() {
        super.onRestart();
        // Returning from another activity after onStop lets onResume reload the URL box, because
        // onSaveInstanceState had set the flag to 1.
        mRotationStart = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both checks run on every resume. The favorites file is seeded only while it is missing
        // or empty.
        checkAudioPermission();
        firstCheck_Favorite();

        mTalkback = false;
        // TalkBack mode needs both settings. Accessibility on but touch exploration off leaves
        // mTalkback false.
        if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 0) {
            mTalkback = true;
        }
        if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) == 0) {
            mTalkback = false;
        }
        // Content is hidden behind the progress bar until onPageFinished or WEB_CONTENT_LOAD_DONE
        // reveals it.
        mProgressBar.setVisibility(View.VISIBLE);
        mWebLayout.setVisibility(View.INVISIBLE);

        if (mTalkback) {
            mProgressBar2.setVisibility(View.VISIBLE);
            mWebLayout2.setVisibility(View.INVISIBLE);
        }

        // Fresh start or return from another screen: the URL box text is loaded and the bridge is
        // added again.
        if (mRotationStart == 0) {
            mWebView.loadUrl(mUrl.getText().toString());
            mWebView.addJavascriptInterface(this, "dtalker");
        }

        // After rotation the page comes from WebView.restoreState instead of a reload, so only the
        // reading is restarted.
        if (mRotationStart != 0) {   //回転時のみ実行する
            mPlayBtn.setText(mPlayBtnPlayTitle);
            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // Removing pending messages avoids a second polling chain when an earlier RESTART_TTS
            // is still waiting for initialisation.
            mTtsHandler.removeMessages(RESTART_TTS);
            mTtsHandler.sendMessage(mTtsHandler.obtainMessage(RESTART_TTS));
        }
    }

    public void onBackPressed() {
        // Each back step stops speech. The activity finishes only when the WebView has no history
        // left.
        if (mTts != null) mTts.stop(); // goBack()でも音声停止は必要
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            Intent intent = new Intent();
            intent.putExtra(PARAM_CHANGE_ENGINE, mEnginePkgName);
            intent.putExtra(PARAM_CHANGE_SPEED, mSpeed);
            // Engine and speed extras are attached in both cases, but RESULT_OK is returned only
            // when the engine or speed changed in this session.
            if (mEngineChanged == true) {
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, intent);
            }

            finish();
        }
    }

    /**
     * 呼び出したアクティビティからの結果を受け取る。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles results for requests made with REQ_CODE, such as the help screens built with
        // req(REQ_CODE). The handling is the same TTS_CHANGE as the mREQ_CODE launcher.
        if (requestCode == REQ_CODE) {
            if (resultCode == RESULT_OK) {
                String engine = "";
                int speed = 3;
                engine = intent.getStringExtra(PARAM_CHANGE_ENGINE);
                speed = intent.getIntExtra(PARAM_CHANGE_SPEED, 3);

                if (engine == null) {  //no changes
                    return;
                }

                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_CHANGE, speed, 0, engine));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the URL, the reading text, the three cursor counters, the play button state, the
        // paused flag and the WebView history, so rotation resumes at the same sentence.
        savedInstanceState.putString("URL_ADDRESS", mUrl.getText().toString());
        savedInstanceState.putString("SPEAKING_STRING", mSpeakingStr);
        savedInstanceState.putInt   ("LINE",     mSentence.getNowLineCnt());
        savedInstanceState.putInt   ("SENTENCE", mSentence.getNowSentenceCnt());
        savedInstanceState.putInt   ("LETTER",   mSentence.getNowLetterCnt());

        savedInstanceState.putBoolean("PLAYBTN_ENABLE", mPlayBtn.isEnabled());
        savedInstanceState.putString ("PLAYBTN_TEXT"  , (String) mPlayBtn.getText());

        savedInstanceState.putBoolean("ONPAUSED"  , mPaused);

        mWebView.saveState(savedInstanceState);

        // Marks the restart as a rotation so onResume does not reload the page.
        mRotationStart = 1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mUrl.setText(savedInstanceState.getString("URL_ADDRESS"));
        mSpeakingStr = savedInstanceState.getString("SPEAKING_STRING");
        // Runs after onCreate has built a fresh getter, so the counters are restored into the new
        // mSentence.
        mSentence.setNowLineCnt(savedInstanceState.getInt("LINE"));
        mSentence.setNowSentenceCnt(savedInstanceState.getInt("SENTENCE"));
        mSentence.setNowLetterCnt(savedInstanceState.getInt("LETTER"));

        mPlayBtn.setEnabled(savedInstanceState.getBoolean("PLAYBTN_ENABLE"));
        mPlayBtn.setText(savedInstanceState.getString("PLAYBTN_TEXT"));

        mPaused = savedInstanceState.getBoolean("ONPAUSED");

        mWebView.restoreState(savedInstanceState);

        mRotationStart = 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_web, menu);

        return (true);
    }

    /** ポップアップウインドウが表示される前にコールされる処理 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.web_menu_help_style_reading);
        item.setEnabled(true);
        // Standing reading needs text, so the item is disabled while mSpeakingStr is null or
        // empty.
        if(mSpeakingStr == null || mSpeakingStr.length() == 0) {
            item.setEnabled(false);
        }

        // 変更を反映
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: // 戻る
                if (mTts != null) mTts.stop();
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                onBackPressed();
                break;

            case R.id.web_menu_speedup: // 話速 up
                mSpeed++;
                // Clamps to the last index. For example, with 7 rates and mSpeed at 6, the
                // increment gives 7, which is set back to 6.
                if (mSpeed >= mDp.getSpeechRateSize()) {
                    mSpeed = mDp.getSpeechRateSize() - 1;
                }
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                // Flags the change so the caller receives RESULT_OK. The index is stored at the
                // next saveParameter.
                mEngineChanged = true;
                break;

            case R.id.web_menu_speeddown:  // 話速 down
                mSpeed--;
                // Clamped at 0, the slowest index.
                if (mSpeed < 0) {
                    mSpeed = 0;
                }
                mEngineChanged = true;
                mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
                break;

            case R.id.web_menu_Favarite_Add:
                // The add dialog is prefilled with the current page title and URL, and either
                // field can be edited before OK.
                AlertDialog.Builder FavariteBuilder = new AlertDialog.Builder(this);
                FavariteBuilder.setTitle(getString(R.string.web_menu_Favarite_Add));

                View inputView = LayoutInflater.from(this).inflate(R.layout.dtalker_web_favarite_add, null);
                FavariteBuilder.setView(inputView);

                EditText EditText1 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText1);
                EditText EditText2 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText2);

                String TitleData = mWebView.getTitle();
                String UrlData = mWebView.getUrl();

                EditText1.setText(TitleData);
                EditText2.setText(UrlData);

                FavariteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inputView != null) {
                            // Fields are read from the inflated view when OK is pressed, not from
                            // the values prefilled above.
                            EditText EditText1 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText1);
                            EditText EditText2 = (EditText) inputView.findViewById(R.id.dtalker_web_favarite_add_editText2);

                            String TitleStr = EditText1.getText().toString();
                            String UrlStr = EditText2.getText().toString();

                            // "," 対策
                            TitleStr = TitleStr.replaceAll(",", "");

                            // Appends a single title,URL line. For example, a title "A,B" is
                            // stored as "AB" followed by a comma and the URL; the URL itself is
                            // not altered.
                            add_Favorite(TitleStr, UrlStr);
                        }
                    }
                });
                FavariteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                FavariteBuilder.show();
                break;

            case R.id.web_menu_Favarite_List:
                Intent intent = new Intent(getApplicationContext(), DTalkerWeb_Favarite.class);
                intent.setAction(Intent.ACTION_VIEW);
                // Opens the favorites list; the address it returns is handled by the favorites
                // launcher callback.
                mDTALKERWEB_FAVARITE_REQUEST_CODE.launch(intent);
                break;

            case R.id.web_menu_voice_select: // 音声選択
                voiceSelect();
                break;

            case R.id.web_menu_help_style_reading: // 立ち読み
                // Passes the whole reading text as inline content. Speech stops first so the help
                // screen does not talk over the page.
                if (mSpeakingStr != null && mSpeakingStr.length() != 0) {
                    if (mTts != null) mTts.stop();
                    new DTalkerHelp_Lib.Builder()
                            .activity(this)
                            .engine(mEnginePkgName)
                            .title("Help")
                            .content(mSpeakingStr)
                            .isFile(false)
                            .isWeb(false)
                            .isVertical(false)
                            .req(REQ_CODE)
                            .build()
                            .startHelp_ActivityForResult();
                }
                break;

            case R.id.web_menu_Help: // Help
                if (mTts != null) mTts.stop();
                // Opens the bundled help page from the assets as a file in web mode.
                new DTalkerHelp_Lib.Builder()
                        .activity(mActivity)
                        .engine(mEnginePkgName)
                        .title("Help")
                        .content("file:///android_asset/HelpMsg_web.html")
                        .isFile(true)
                        .isWeb(true)
                        .isVertical(false)
                        .req(REQ_CODE)
                        .build()
                        .startHelp_ActivityForResult();

                break;

            case R.id.web_menu_Settings: // Settings
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getString(R.string.web_menu_settings));
                String[] list = getResources().getStringArray(R.array.Web_Menu_Setting_list);
                if (!mWebBrowserUsing) {
                    // The third settings entry is relabelled when use as a browser is off.
                    list[2] = getResources().getString(R.string.web_browser_use_no);
                }

                dialogBuilder.setItems(list,
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                        if (which == 0) {  // Input HOME address
                            AlertDialog.Builder inputDialog = new AlertDialog.Builder(mContext);
                            inputDialog.setTitle("Home Address");

                            final EditText edtInput = new EditText(mContext);
                            edtInput.setText(mHomeUrl);
                            inputDialog.setView(edtInput);
                            inputDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Kept only in the field until saveParameter writes it to
                                        // preferences.
                                        mHomeUrl = edtInput.getText().toString();
                                    }
                                }
                            );
                            inputDialog.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                }
                            );

                            inputDialog.create().show();
                        } else if (which == 1) {  // Set This URL as Home
                            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                            adb.setTitle("このページを Home とする");
                            adb.setMessage(mWebView.getUrl());
                            adb.setPositiveButton(getString(R.string.web_settings_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the page currently shown, which is null if nothing
                                        // has loaded.
                                        mHomeUrl = mWebView.getUrl();
                                    }
                                }
                            );
                            adb.setNegativeButton(getString(R.string.web_settings_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                }
                            );
                            adb.show();
                        } else if (which == 2) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                            adb.setTitle("");
                            adb.setMessage(R.string.web_browser_use);
                            adb.setPositiveButton(getString(R.string.web_settings_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mWebBrowserUsing = true;
                                        ComponentName componentName = new ComponentName(mContext, DTalkerWeb_Browser.class);
                                        PackageManager packageManager = mContext.getPackageManager();
                                        // Enables or disables the DTalkerWeb_Browser component of
                                        // this package. DONT_KILL_APP keeps the process running
                                        // through the change.
                                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                    }
                                }
                            );
                            adb.setNegativeButton(getString(R.string.web_settings_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mWebBrowserUsing = false;
                                        ComponentName componentName = new ComponentName(mContext, DTalkerWeb_Browser.class);
                                        PackageManager packageManager = mContext.getPackageManager();
                                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                    }
                                }
                            );
                            adb.show();

                        }

                        // Cancels the dialog.
                        dialog.cancel();
                    }
                });

                dialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                        }
                    }
                );

                dialogBuilder.show();
                break;
        }

        return true;
    }

    /**
     * Three-state control driven by the button label. Play starts from the top, Pause stops and
     * shows Resume, and Resume re-reads the interrupted sentence. Rate and pitch are re-applied
     * first in every case.
     */
    private void play_btn() {
        mTts.setPitch(mDp.getPitch(mTone));
        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));

        if (mPlayBtn.getText().equals(mPlayBtnPlayTitle)) {

            // Without text the Play label stays and nothing happens.
            if (mSpeakingStr == null) return;
            if (mSpeakingStr.length() == 0) return;

            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // Starting always rewinds the cursor to the first sentence before reading.
            mSentence.setTop();
            mPlayBtn.setText(mPlayBtnPauseTitle);
            mPlayNextBtn.setEnabled(true);
            mPlayBackBtn.setEnabled(true);
            mPlayAgainBtn.setEnabled(true);

            mPaused = false;

            playStart(0);

        } else if (mPlayBtn.getText().equals(mPlayBtnResumeTitle)) {


            mPlayBtn.setText(mPlayBtnPauseTitle);
            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            mPaused = false;

            // Resume restarts the sentence that was cut off from its beginning instead of skipping
            // it.
            next_btn(1);

        } else if (mPlayBtn.getText().equals(mPlayBtnPauseTitle)) {

            mPlayBtn.setText(mPlayBtnResumeTitle);
            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            mPaused = true;
            // Stop comes after mPaused is set, so the completion callback for the cut utterance
            // does not chain.
            mTts.stop();
        }
    }

    /**
     * A mode of 0 advances the cursor; any other mode re-reads the current sentence. The utterance
     * id depends on mPaused: paused Next reads one sentence, and active reading chains through
     * onTtsDone.
     */
    private void next_btn (int mode) {

        mTts.stop();
        mTts.setPitch(mDp.getPitch(mTone));
        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));

        mPlayBackBtn.setEnabled(true);
        mPlayAgainBtn.setEnabled(true);

        DT_SentenceGetter.SpeakRange range = null;

        if (mode == 0) {
            range = mSentence.getNextSpeaking();  //next sentence
        } else {
            range = mSentence.getNowSpeaking();   //retry same sentence
        }

        // When reading is active and the end is reached, playback stops. When paused, the cursor
        // wraps to the top. For example, pressing Next on the last sentence while paused reads the
        // first sentence and shows 0% before that percentage is recomputed.
        if (range == null) {
            if (!mPaused) {
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP, 0, 0));
                return;
            }
            mSentence.setTop();
            mProgressTxt.setText("0%");
            range = mSentence.getNowSpeaking();
            if (range == null) {
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP, 0, 0));
                return;
            }
        }

        displayPercent(range);
        String txt = range.getText();
        inverse(txt, true);
        // A paused step uses id_next, which onTtsDone ignores while paused. Active reading uses
        // id_play, which triggers the next sentence.
        String mode_check = mPaused ? TTS_ID_NEXT : TTS_ID_PLAY;
        mTts.speak(txt, mode_check);

    }

    /**
     * Steps the cursor back one sentence and reads it at the slower rate. At the first sentence,
     * TTS_PLAY_STOP with arg1 1 disables Back.
     */
    private void back_btn () {

        mTts.stop();
        mPlayNextBtn.setEnabled(true);
        mPlayAgainBtn.setEnabled(true);

        DT_SentenceGetter.SpeakRange range = mSentence.getBackSpeaking();

        if (range == null) {
            mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP, 1, 0));
            return;
        }

        displayPercent(range);
        String txt = range.getText();
        inverse(txt, true);

        mTts.setPitch(mDp.getPitch(mTone));
        // The slower rate is set for this speak call and the normal rate is set again right after.
        mTts.setSpeechRate(mDp.getSpeechRateDown(mSpeed));

        String mode_check = mPaused ? TTS_ID_BACK : TTS_ID_PLAY;

        mTts.speak(txt, mode_check);

        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
    }

    /**
     * With TalkBack on, the current sentence goes through the spelled again path. Otherwise it is
     * simply read again with the normal ids.
     */
    private void again_btn () {

        mTts.stop();

        if (mTalkback) {
            playStart(1);
        } else{
            playStart(0);
        }
    }

    /**
     * Reads the sentence under the cursor without moving it. An empty result stops reading or
     * wraps to the top, as in next_btn.
     */
    private void playStart(int mode) {  // mode 0:初回 (1:Again)
        DT_SentenceGetter.SpeakRange range = mSentence.getNowSpeaking();

        if (range == null) {
            if (!mPaused) {
                // No arg1 is given, so it arrives as 0, the end-of-text variant.
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP));
                return;
            }
            mSentence.setTop();
            mProgressTxt.setText("0%");
            range = mSentence.getNowSpeaking();
            if (range == null) {
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP, 0, 0));
                return;
            }
        }

        displayPercent(range);
        String txt = range.getText();
        inverse(txt, true);
        if (mode == 0) {
            String mode_check = mPaused ? TTS_ID_NEXT : TTS_ID_PLAY;
            mTts.speak(txt, mode_check);
        } else {
            againSpeak(range.getText());
        }
    }

    /**
     * Reads text slowly. When reading is active, it is read plainly and chaining continues. When
     * paused, it is split by mSentence2 into chunks that are each read normally and then spelled
     * out through SSML.
     */
    private void againSpeak(final String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        mTts.setPitch(mDp.getPitch(mTone));
        mTts.setSpeechRate(mDp.getSpeechRateDown(mSpeed));

        if (!mPaused) {
            // id_play makes onTtsDone advance to the next sentence after this slower reading.
            mTts.speak(text, TTS_ID_PLAY);
            mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
            return;
        }

        // Loads the text into the second getter in mode 1 and takes its first chunk. Later chunks
        // are fetched by againSpeak_next.
        mSentence2.setSpeakingText(text, 0);
        mSentence2.setSpeakingMode(1);
        DT_SentenceGetter.SpeakRange range = mSentence2.getNowSpeaking();
        String s = range.getText();

        // 通常読みの後に一文字読みを続ける
        String ssml = SSML_START + s;
        // Adds a 、 pause between the normal reading and the spelled reading unless the chunk
        // already ends with 、 or 。. For example, the chunk 東京 becomes SSML_START, 東京, 、, the
        // spelled 東京, then SSML_END.
        if (!(s.endsWith("、") || s.endsWith("。"))) {
            ssml += "、";
        }
        ssml += SSML_SAY_AS_S1 + s + SSML_SAY_AS_E;
        ssml += SSML_END;

        mTts.setSpeechRate(mDp.getSpeechRateDown(mSpeed));
        // The id_again completion makes onTtsDone post TTS_AGAIN_NEXT, which continues with the
        // next chunk.
        mTts.speak(ssml, TTS_ID_AGAIN);

        mTts.setPitch(mDp.getPitch(mTone));
        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
    }

    /**
     * Continues the spelled chunks. When none remain and reading is active, the main cursor
     * advances; when paused, it stops.
     */
    private void againSpeak_next() {
        DT_SentenceGetter.SpeakRange range = mSentence2.getNextSpeaking();
        if (range == null) {
            if (!mPaused) {
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0));
            }
            return;
        }

        String s = range.getText();
        // 通常読みと一文字読みをSSMLでまとめて送る
        String ssml = SSML_START + s;
        if (!(s.endsWith("、") || s.endsWith("。"))) {
            ssml += "、";
        }
        ssml += SSML_SAY_AS_S1 + s + SSML_SAY_AS_E;
        ssml += SSML_END;

        mTts.setSpeechRate(mDp.getSpeechRateDown(mSpeed));
        mTts.speak(ssml, TTS_ID_AGAIN);
        mTts.setPitch(mDp.getPitch(mTone));
        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
    }

    /**
     * Shows the cursor position as a truncated percentage of the reading text. For example, offset
     * 150 in a 600-character text shows 25%, and an empty text shows 0%.
     */
    private void displayPercent(DT_SentenceGetter.SpeakRange range_) {
        float percent;
        if (mSpeakingStr == null) {
            mSpeakingStr = "";
        }
        int num = mSpeakingStr.length();
        percent = (num == 0) ? 0 : range_.offset * 100.0f / num;
        mProgressTxt.setText((int) percent + "%");
    }


    /**
     * Creates the folder if needed and appends one line in the platform default charset. On an I/O
     * failure the stack trace is printed and the entry is not written.
     */
    private void add_Favorite (String Title, String Url) {
        File FavoriteFile;
        String mFileDir = mContext.getFilesDir().getPath() + "/DTalkerDict";
        FavoriteFile = new File(mFileDir);
        if (!FavoriteFile.exists()) {
            FavoriteFile.mkdirs();
        }

        String mFileName = mFileDir + "/FavariteList.txt";

        try {
            FileOutputStream FileOutput = new FileOutputStream(mFileName, true);  // 追記

            FileOutput.write(Title.getBytes());
            FileOutput.write(',');
            FileOutput.write(Url.getBytes());
            FileOutput.write('\n');

            FileOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void firstCheck_Favorite () {
        File FavoriteFile;
        String mFileDir = mContext.getFilesDir().getPath() + "/DTalkerDict";
        FavoriteFile = new File(mFileDir);
        if (!FavoriteFile.exists()) {
            FavoriteFile.mkdirs();
        }

        String mFileName = mFileDir + "/FavariteList.txt";

        FavoriteFile = new File(mFileName);
        // A file that exists and has content is left alone. Seeding happens only the first time or
        // after the file was emptied.
        if (FavoriteFile.exists() && FavoriteFile.length() > 0) {  //ファイルが存在しサイズを持つ
            return;
        }

        try {
            FileOutputStream FileOutput = new FileOutputStream(mFileName, true);  // 追記
            // Writes each preset as title,URL in the map's insertion order.
            for (Map.Entry<String, String> e : map.entrySet()) {
                String Title = e.getKey();
                String Url   = e.getValue();

                FileOutput.write(Title.getBytes());
                FileOutput.write(',');
                FileOutput.write(Url.getBytes());
                FileOutput.write('\n');
            }

            FileOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHoverEnter(View view, String text) {

        String s;
        // ボタンの読み上げ文言を作成
        if (view.isEnabled()) {
            // The spoken label gets a suffix saying whether the button is enabled or disabled.
            s = text + "、シングルタップボタン";
        } else {
            s = text + "、無効なシングルタップボタン";
        }

        mTts.stop();
        mTts.setSpeechRate(mDp.getSpeechRate(mSpeed));
        // The fixed mPitchEx replaces the tone setting for labels. When the label finishes,
        // onTtsDone's last branch restores rate and pitch and, if reading was active, re-reads the
        // current sentence after 200 ms.
        mTts.setPitch(mPitchEx);

        String mode_check = TTS_ID_BUTTON;

        mTts.speak(s, mode_check);
    }

    @Override
    public void onHoverExit(View view) {

    }

    /**
     * 画面のボタンがタッチされたときにコールされるメソッドです。
     * @param view ボタンのビュー
     */
    @Override
    public void onSingleTap(View view) {
        // Disabled buttons are ignored. Enabled ones post BUTTON_UP with their view id so the
        // action runs through the handler.
        if (!view.isEnabled()) {
            return;
        }

        // PLAY_STOPBTN_ID_UP時の処理
        mTtsHandler.sendMessage(mTtsHandler.obtainMessage(BUTTON_UP, 0, 0, view.getId()));
    }

    /**
     * 画面のボタンがスワイプされたときにコールされるメソッドです。
     * @param view ボタンのビュー
     * @param direction スワイプの方向
     */
    @Override
    public void onFlick(View view, int direction) {
    }

    private void setOnTouchListenerForZoomControl() {
        // Sets the same listener installed in onCreate, so the double-tap detector keeps receiving
        // WebView touches.
        mWebView.setOnTouchListener(this);
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Updated on every history change so the back and forward buttons follow the WebView
            // history.
            boolean backFlag = mWebView.canGoBack();
            mBackBtn.setEnabled(backFlag);

            boolean frwdFlag = mWebView.canGoForward();
            mFrwdBtn.setEnabled(frwdFlag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);  // ページのロード完了後呼ばれる

            mProgressBar.setVisibility(View.INVISIBLE);
            mWebLayout.setVisibility(View.VISIBLE);

            if (mTalkback) {
                mProgressBar2.setVisibility(View.INVISIBLE);
                mWebLayout2.setVisibility(View.VISIBLE);
            }

            String s = mWebView.getTitle();
            if (s != null) {
                mActionBar.setTitle(s);
            }

            // Uses the WebView's own URL so the address box shows where redirects ended.
            String url_new = mWebView.getUrl();   // リダイレクトされた場合を考慮する
            if (url_new != null) {
                mUrl.setText(url_new);
            }

            if (mTts == null) {
                return;
            }

            // With the screen off, there is no ready announcement and no script injection, so no
            // page text is gathered.
            if (mSleeping) {
                return;
            }

            //読み上げチェック
            if (mTts.isBusy()) {
                mTts.stop();
            }

            // The ready announcement has an empty id, then the page script is injected. The page
            // text comes back later through viewSource.
            mCallback_Skipped = true;
            mTts.speak(getString(R.string.web_ready), "");    // TTS音声をだす
            setupJscript(mWebView);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);  // ページのロード開始時に呼ばれる
            mTts.stop();
            // Besides resetting the buttons, this message sets mPaused and plays the end chime.
            mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_PLAY_STOP, 0, 0));
            mActionBar.setTitle("Loading..." + url);
            mProgressBar.setVisibility(View.VISIBLE);
            mWebLayout.setVisibility(View.INVISIBLE);

            if (mTalkback) {
                mProgressBar2.setVisibility(View.VISIBLE);
                mWebLayout2.setVisibility(View.INVISIBLE);
            }

            mPlayBtn.setText(mPlayBtnPlayTitle);
            mPlayBtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mPlayNextBtn.setEnabled(false);
            mPlayBackBtn.setEnabled(false);
            mPlayAgainBtn.setEnabled(false);
            // All playback buttons stay disabled while the page loads.
            mPlayBtn.setEnabled(false);

            mBackBtn.setEnabled(mWebView.canGoBack());
            mFrwdBtn.setEnabled(mWebView.canGoForward());

            if (mTts.isBusy()) {
                mTts.stop();
            }
            mCallback_Skipped = true;
            mTts.speak(getString(R.string.web_loading), "");

            // Clearing the text keeps Play and the standing-reading menu inactive until the new
            // page reports its text.
            mSpeakingStr = "";
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL に関するエラー発生時の処理
            Log.e(TAG, "SSL error");
            // The SSL error handler is given to the dialog, which receives the activity as its
            // context.
            DTalkerHelp_SslAlertDialog myAlertDialog = new DTalkerHelp_SslAlertDialog(handler, mActivity);
            myAlertDialog.show();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 接続失敗時の処理
            Log.e(TAG, "onReceivedError:" + error);

        }

        /**
         * Dispatch event to JavaScript
         **/
        void setupJscript(WebView webview) {
            // Reads webscript.js from the assets line by line, adding a newline after each. If the
            // asset cannot be read, the builder keeps whatever was read so far, possibly nothing.
            AssetManager as = getResources().getAssets();
            StringBuilder builder = new StringBuilder();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(as.open("webscript.js")));
                String temp = "";
                while ((temp = in.readLine()) != null) {
                    builder.append(temp + "\n");
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }

            }
            // In JavaScript the leading "javascript:" parses as a statement label, so the script
            // body still runs through evaluateJavascript.
            loadUrlForScript(webview, "javascript:" + builder.toString());
        }
    }

    public void loadUrlForScript(WebView view, String url) {
        // The result is ignored. Callers must be on the main thread, which is why speak() posts
        // its call through mWebView.post.
        view.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) { }

        });
    }

    private void inverse(String data, final  boolean retry ) {
        // Trims the text and drops trailing full-width spaces, then searches the page for what
        // remains. Empty text does nothing.
        String searchStr = data.trim();

        if (searchStr.length() == 0) {
            return;
        }

        // 末尾の全角スペースを除去
        String kuuhaku = "　";
        String check;
        for (;;) {
            if (searchStr.length() == 0) {
                return;
            }
            int i = searchStr.length()-1;
            check = searchStr.substring(i);
            if (!kuuhaku.contains(check)) {
                break;
            }
            searchStr = searchStr.substring(0, i).trim();

        }

        mWebViewFindAllAsync(searchStr, retry);

    }

    /**
     * mWebView 専用の 検索メソッド
     * @param str
     * @param retry
     */
    private void mWebViewFindAllAsync(String str, boolean retry) {
        /*
         * 検索文字列整形
         */
        String trim= str.trim();

        // Search strings shorter than four characters are skipped, since they would match too
        // widely.
        int MIN_SEARCH_LONG = 4;  //4文字以上

        //句点が途中にある場合は句点までで探索する
        String kutenStr = "。";
        // Searches only up to the first 。 when one appears before the end. For example, 今日は晴れ。明日は雨
        // becomes 今日は晴れ。.
        if(trim.contains(kutenStr) && !trim.endsWith(kutenStr)) {
            //最初に句点が現れる迄とする
            trim= trim.substring(0, trim.indexOf(kutenStr)+1);
        }

        int length = trim .length();

        // For example, はい。 has three characters, so no search runs.
        if(length < MIN_SEARCH_LONG) {
            return;
        }
        // Each find result triggers a redraw so the highlight appears.
        mWebView.setFindListener(new WebView.FindListener() {
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean viewportChanged) {
                mWebView.postInvalidate();
            }
        });
        mWebView.findAllAsync(trim);

        // A retry value of false also steps backward to a match with findNext(false). The callers
        // here pass true.
        if(!retry){
            mWebView.findNext(false);
        }
    }

    @JavascriptInterface
    public int speak(String url) {

        if(url == null) return 0;

        // After a double tap, this call is dropped: the counter resets and the page selection is
        // cancelled on the UI thread.
        if (mStopCnt > 0) {
            mStopCnt = 0;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadUrlForScript(mWebView, "javascript:reverseCancel();");
                }
            });
            return 0;
        }
        mStopCnt = 0;

        // A new speak request counts as a fresh start for onResume.
        mRotationStart = 0;

        mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START, url));
        return 0;
    }

    // 読み上げを停止し、WebViewの選択反転を解除する
    @JavascriptInterface
    public int stop() {
        // Bridge method. It only posts WEB_CONTENT_SPEAK_STOP so the stop work runs on the main
        // thread.
        mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_STOP));
        return 0;
    }

    @JavascriptInterface
    public void viewSource(final String source) {
        if (mSleeping) return;

        KeyguardManager m = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is used below API 28, and isKeyguardLocked from API 28 on.
        if (Build.VERSION.SDK_INT < 28) {
            if (m.inKeyguardRestrictedInputMode()) {
                return;
            }
        } else {
            if (m.isKeyguardLocked()) {
                return;
            }
        }

        mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_LOAD_DONE, source));
    }

    /**
     * アプリケーションの実行時権限を要求します
     */
    private void checkAudioPermission() {
        // From API 31 on, nothing is requested. Below that, WRITE_EXTERNAL_STORAGE is requested
        // with request code 0 when it is not granted.
        if(Build.VERSION.SDK_INT >= 31) return;

        // すでに許可されているかを確認
        int permissionWriteExternal = ContextCompat
                .checkSelfPermission((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 許可されている
        if (permissionWriteExternal == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        else {
            // まだ許可されていない、もしくは、許可を求めるダイアログで
            // ユーザーが「今後、このダイアログを表示しない」を
            // 選択しなかった場合
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    ((Activity)mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 許可を求めるダイアログの表示
                ActivityCompat.requestPermissions(((Activity)mContext),
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }

            // 許可を求めるダイアログで「今後、このダイアログを表示しない」が選択された
            else {
                // 許可を求めるダイアログの表示
                ActivityCompat.requestPermissions(((Activity)mContext),
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
        }
    }

    /**
     * Lists installed engines by label and preselects the one matching mTTSName. OK sends
     * TTS_CHANGE with the chosen package and the current speed. If no engine is found, no dialog
     * opens.
     */
    private void voiceSelect() {
        if (mDp == null) {
            mDp = new DT_Param(mContext);
        }

        final ArrayList<TextToSpeech.EngineInfo> mVoiceList = mDp.getTTSList(mContext);
        if (mVoiceList.size() == 0) {
            return;
        }

        String ttsName = mTTSName;
        if (ttsName == null) {
            ttsName = "";
        }

        StringBuilder buff = new StringBuilder();

        mWhich = -1;
        for (int i = 0; i < mVoiceList.size(); ++i) {
            TextToSpeech.EngineInfo info = mVoiceList.get(i);
            if (ttsName.equals(info.label)) {
                mWhich = i;
            }
            buff.append(info.label + ",");
        }

        // Labels are joined with commas and split back into the dialog's array.
        String[] list = buff.toString().split(",");

        AlertDialog.Builder buidier = new AlertDialog.Builder(mContext);
        buidier.setTitle(getString(R.string.web_menu_voice_select));

        buidier.setSingleChoiceItems(list, mWhich,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWhich = which;
                    }
                });

        buidier.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no match and no selection, mWhich stays -1 and OK changes nothing.
                        if (mWhich >= 0) {
                            mTTSName = mVoiceList.get(mWhich).label;
                            mDp.setName(mTTSName);
                            String engine = mDp.getPackageName();

                            mTtsHandler.sendMessage(mTtsHandler.obtainMessage(TTS_CHANGE, mSpeed, 0, engine));
                        }
                    }
                });

        buidier.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                return;
            }
        });

        buidier.show();
    }

    //--------------------------------------------------------------------------
    //	サウンド関係
    //--------------------------------------------------------------------------
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private SoundPool soundPoolApi21(){
        // Builds a media-usage pool limited to one stream at a time.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }

    @SuppressWarnings("deprecation")
    private SoundPool soundPoolOldApi(){
        return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Loads the asset into a new pool and stores the load id in mSndPoolId, which getSoundPoolId
     * returns. SoundPool loads asynchronously. If the asset cannot be opened, the pool is returned
     * as null.
     */
    private SoundPool openSoundPool(String filename) {
        SoundPool pool = null;

        pool = soundPoolApi21();

        try (AssetFileDescriptor fd = getAssets().openFd(filename)) {
            mSndPoolId = pool.load(fd,1);
        } catch (IOException e) {
            pool = null;
        }

        return pool;
    }

    private int getSoundPoolId() {
        return mSndPoolId;
    }

    private void endSound() {
        if (mSoundPool1 != null) {
            // Plays once at half volume on both channels, with priority 0, no loop and normal
            // rate.
            mSoundPool1.play(mSoundPoolId1, 0.5f, 0.5f, 0, 0, 1.0f);
        }
    }

    //parameter
    private void getParameter() {
        // Reads the voice settings from DT_Param and the home URL and browser flag from this
        // activity's private preferences. The defaults are HOME_URL_DEFAULT and false.
        if (mDp == null) {
            mDp = new DT_Param(mContext);
        }

        mTTSName = mDp.getName();
        mSpeed = mDp.getSpeedIndx();
        mTone = mDp.getToneIndx();
        mEnginePkgName = mDp.getPackageName();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE) ;

        if (preferences != null) {
            mHomeUrl = preferences.getString(PREF_MHOMEURL, HOME_URL_DEFAULT);
            mWebBrowserUsing = preferences.getBoolean(PREF_MWEBBROWSERUSING, false);
        }
    }

    /**
     * Writes the voice settings back through DT_Param, then the home URL and browser flag to
     * preferences.
     */
    private void saveParameter() {
        if (mDp == null) {
            mDp = new DT_Param(mContext);
        }

        mDp.setName(mTTSName);
        mDp.setSpeedIndx(mSpeed);
        mDp.setToneIndx(mTone);
        mDp.saveVoiceParameter();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE) ;

        if (preferences == null) return;
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_MHOMEURL, mHomeUrl);
        editor.putBoolean(PREF_MWEBBROWSERUSING, mWebBrowserUsing);

        // commit writes synchronously, so the values are stored before onDestroy continues.
        editor.commit();
    }
}
