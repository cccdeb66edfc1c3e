/*
 * Shows help content from a web page, a local text file, plain text or the clipboard, and reads it
 * aloud one unit at a time through a TTS wrapper while keeping the on-screen selection or WebView
 * highlight in step. Intent extras choose the source and start line in onCreate, and onResume
 * loads the content. For web pages, a script injected after page load calls viewSource; the text
 * is parsed on a worker thread and handed back to the main-thread Handler as REFORM_TEXT_DONE.
 * Playback is a loop: each finished utterance id is routed to the Handler, which calls next_btn
 * until the reader returns null and PLAY_STOP resets the buttons. Rate index, engine name and the
 * screen-reader option persist in shared preferences, and on back the engine, rate index and
 * current line go back to the caller.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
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
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * D-Talkerヘルプを表示して読み上げる
 * <p>
 * Web(html)、テキストファイル、クリップボードの内容を表示し、TTSで読み上げる。
 * Webの場合は、JavaScriptでHtml、もしくはInnerTextを取得して、それを解析して読み上げる。
 * テキストについては、Shift-JIS or UTF-8コードを自動判定する。
 * 青空文庫については、《》の間のルビ指定と、［＃...］の間の制御は取り除かれる。
 * <p>
 * 終了時に返す値
 * PARAM_CHANGE_ENGINE = "ChangedTtsEngine"; Tts engine name
 * PARAM_CHANGE_SPEED = "ChangedTtsSpeed"; Current Tts Speed
 * PARAM_NOW_LINE_COUNT = "NowLineCount"; Stopping position
 */
public class DTalkerHelp_MainActivity extends AppCompatActivity implements DTalkerHelp_Button.OnDtalkerHelp_ButtonListener {
    /**
     * Tag for the Log.e calls in this class.
     */
    private static final String TAG = "DTHELP";
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;
    private static final boolean DBG2 = false;
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private static final int REQUEST_SAVE_DICT = 1002;

    /**
     * The link button's label is the only record of the reading unit: link_btn and
     * setLnkBtnDescription compare its text with these strings, so editing one string changes how
     * the mode is detected.
     */
    private static final String LINE = "句読点";
    private static final String BUNSETU = "文節";
    private static final String CHAR = "１文字";
    /**
     * play_btn decides whether to start or stop by comparing the play button's text with these two
     * strings, so the button label holds the play state and must be set to exactly one of them.
     */
    private static final String STOP = "読上げ\n停止";
    private static final String PLAY = "読上げ\n開始";
    private static final String LINK = "リンク";
    private static final String LINEHELP = "現在句読点読みです";
    private static final String BUNSHELP = "現在文節読みです";
    private static final String CHARHELP = "現在１文字読みです";
    private static final String LINKHELP = "リンクボタン";

    private static final String PREF_TALKBACK_USING = "pref_talkback_using";

    /**
     * Intent extra keys read in onCreate; HELP_START_OF is the line to start from and
     * HELP_ROTATION locks the screen to portrait.
     */
    public static final String HELP_START_OF = "_dtalker_help_start_of_";
    public static final String HELP_ROTATION = "_dtalker_help_rotation_";

    public static final String HELP_TITLE = "_dtalker_help_title_";
    public static final String HELP_ISFILE = "_dtalker_help_url_is_file_";
    public static final String HELP_ISWEB = "_dtalker_help_is_web_";
    public static final String HELP_ISCLIPBOARD = "_dtalker_help_is_clipboard_";
    public static final String HELP_ISFILESAVE = "_dtalker_help_isfilesave_";
    public static final String HELP_FILE = "_dtalker_help_content_";
    public static final String HELP_ENC = "_dtalker_help_url_content_enc_";

    public static final String HELP_IS_DEF_TTS_AVAIL = "_dtalker_help_defttsavailable_";
    public static final String HELP_ENGINE_NAME = "_dtalker_help_engine_name_";

    /**
     * Extra keys written into the result intent by onBackPressed.
     */
    private static final String PARAM_CHANGE_ENGINE = "ChangedTtsEngine";
    private static final String PARAM_CHANGE_SPEED = "ChangedTtsSpeed";
    private static final String PARAM_NOW_LINE_COUNT = "NowLineCount";

    private static final String PREF_TTS_SPEECH_RATE = "pref_tts_speech_rate";
    private static final String PREF_TTS_ENGINE_NAME = "pref_tts_engine_name";


    /**
     * Direction flags for playStartB and inverse; BACK is also passed straight to
     * WebView.findNext, where false means search toward the previous match.
     */
    private static final boolean BACK = false;
    private static final boolean FORWARD = true;
    /**
     * Message codes handled by mHandler; each must be distinct because the switch dispatches on
     * msg.what alone.
     */
    private static final int PLAY_STOP = 1;
    private static final int TTS_PLAY_NEXT = 6;
    private final static int TTS_READY_MESSAGE = 7;
    private final static int TTS_CHANGE = 8;
    private static final int MARKET = 9;
    private final static int REFORM_TEXT_DONE = 2;
    private static final int TTS_AGAIN_NEXT = 12;
    private static final int BUTTON_DOWN = 10;
    private static final int BUTTON_UP = 11;
    private static final int RESTART_TTS = 23;
    /**
     * SSML pieces used by againSpeak and againSpeak_next, which wrap a phrase so the engine says
     * it once normally and once character by character via say-as.
     */
    private static final String SSML_BREAK = "<break strength=\"medium\"/>";
    private static final String SSML_START = "<?xml version=\"1.0\"?>\r\n" +
            "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\r\n" +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
            "xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\r\n" +
            "http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\r\n" +
            "xml:lang=\"ja\">\r\n";
    private static final String SSML_END = "</speak>\r\n";
    private static final String SSML_SAY_AS_S1 = "<say-as interpret-as=\"characters\" format=\"characters\">";
    private static final String SSML_SAY_AS_S2 = "<say-as interpret-as=\"characters\" format=\"glyphs\">";
    private static final String SSML_SAY_AS_E = "</say-as>";
    /**
     * Clipboard polling messages: TIMER starts the periodic timer, CHECK compares the clipboard
     * with the last text seen, and SPEAK toggles playback through play_btn.
     */
    private static final int CLIPBOARD_TIMER = 20;
    private static final int CLIPBOARD_CHECK = 21;
    private static final int CLIPBOARD_SPEAK = 22;
    /**
     * Speech rates selected by mRateIndx; the default index 3 gives 1.0, and the menu keeps the
     * index within 0..9.
     */
    private static final float[] mRateTbl = {0.2f, 0.5f, 0.8f, 1.0f, 1.4f, 1.7f, 2.0f, 3.5f, 4.5f, 5.5f};
    private DTalkerHelp_Button mBtnPlay, mBtnNext, mBtnBack, mBtnLink, mBtnJumpUp, mBtnJumpDown, mBtnAgain;
    private TextView mTxtViewPrgrs;
    private TextView mTextViewBrl;
    private ProgressBar mProgressBar;

    private DTalkerHelp_EditView mEditText;
    public WebView mWebView;
    private LinearLayout mllEditText;
    private LinearLayout mllWebView;
    private FrameLayout mWebContainer;

    /**
     * mSentence splits text-file, clipboard and screen-reader web text; mSentence2 is a scratch
     * splitter that againSpeak fills with one sentence to spell it phrase by phrase.
     */
    private DTalkerHelp_SentenceGetter mSentence, mSentence2;
    /**
     * Splits web page text into lines, sentences and letters and is the reader whenever a web page
     * is shown without a screen reader.
     */
    private DTalkerHelp_ParseHtml mParser;
    private Context mContext;

    /**
     * Text taken from the web page after htmlToTextConvert; saved across state restore and shown
     * in the edit view when a screen reader is on.
     */
    private String mWebInnerTextParsed = "";
    private String mWebUrl;
    private String mHelpContent;

    private String mTitle;
    private String mHelpFile;
    private String mHelpEnc;
    private boolean mIsFile;
    private boolean mIsWeb;
    private boolean mIsTate;
    private boolean mIsClipboard;
    private boolean mIsFileSave;
    private boolean mIsDefTtsAvail = true;
    /**
     * Line index from HELP_START_OF that setStartOffset and the braille list begin at.
     */
    private int mStartOf;

    private String mDefaultEngine;
    /**
     * Passed as CRLF mode 1 to the parser and both sentence getters.
     */
    private boolean mCRLFDelimiter = true;
    private SoundPool mSoundPool1 = null;
    private int mSndPoolId, mSoundPoolId1;
    /**
     * Index into mRateTbl; loaded by getParameter, changed by the rate menu items and returned to
     * the caller.
     */
    private int mRateIndx = 3;
    /**
     * Set by an engine switch or rate change; decides whether onBackPressed returns RESULT_OK or
     * RESULT_CANCELED.
     */
    private boolean mEngineChanged;
    //  true: 本文をTalkBackからも読めるようにする。
    private boolean mTalkbackUsing = false;
    //  true: html parser を使う。
    //  false: AozoraText parser を使う。
    private boolean mIsHtml = true;
    /**
     * When true, text files pass through aozoraExecute and local HTML files through removeRubi
     * before display.
     */
    private boolean mAozoraBunko = true;
    //  true: action stopping.
    private boolean mPaused = true;
    //  Tts Speaking
    private float mPitchDef = 1.0f;
    private float mPitchEx = 0.8f;
    private float mSpeedEx = 1.0f;

    /**
     * Toggled by the screen on/off receivers; viewSource ignores page text while the screen is
     * off.
     */
    private boolean mSleeping = false;
    private BroadcastReceiver mScreenOnReceiver, mScreenOffReceiver;

    /**
     * Set in onResume when accessibility and touch exploration are both on; web pages are then
     * read through mSentence and the edit view instead of the parser.
     */
    private boolean mTalkback;
    /**
     * Set when an enabled generic-feedback service has the settings activity name checked in
     * onResume; switches the screen to the braille list layout.
     */
    private boolean mBrailleback;

    private ActionBar mActionBar;
    private ListView mListView;
    private Button mBtnBrlBck, mBtnBrlNxt;
    private Button mBtnBrlSeekBck, mBtnBrlSeekNxt;

    private boolean mSingleTapMode = true;

    /**
     * Rows of the braille list, one speakable unit per row, rebuilt by the reMakeStringArray
     * methods.
     */
    private ArrayList<String> mArrayList;
    private ArrayAdapter<String> mAdapter;

    /**
     * Last clipboard text seen; CLIPBOARD_CHECK reloads and speaks only when the clipboard text
     * differs from it.
     */
    private String mClipBoardData = "";
    private Timer mClipBoardTimer;

    //  0: 通常起動、1: 状態復元後、2: 再起動後
    private int mRotationStart = 0;
    /**
     * Reading-unit label in force before a link was reached, so the link button can return to it
     * once the reader leaves the link.
     */
    private String mLinkBtnPrevTxt;
    private DTalkerHelp_DTalker_Tts mTts;
    /**
     * Becomes true in onInitDone; RESTART_TTS keeps polling until it is set.
     */
    private boolean mTtsReady;
    private Vibrator mVibrator;
    ///				画面操作と読み上げのメッセージを処理するHandler
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 0 means the end was reached going forward, so jump-down is disabled; arg1 1
                // comes from back_btn at the start, so back and jump-up are disabled instead.
                case PLAY_STOP:
                    if (msg.arg1 == 0) {
                        mBtnPlay.setText(PLAY);
                        mBtnPlay.setEnabled(true);
                        mBtnLink.setEnabled(true);
                        mBtnBack.setEnabled(true);
                        mBtnNext.setEnabled(true);
                        mBtnJumpUp.setEnabled(true);
                        mBtnJumpDown.setEnabled(false);
                        mBtnAgain.setEnabled(true);
                    } else {
                        mBtnPlay.setText(PLAY);
                        mBtnPlay.setEnabled(true);
                        mBtnLink.setEnabled(true);
                        mBtnBack.setEnabled(false);
                        mBtnNext.setEnabled(true);
                        mBtnJumpUp.setEnabled(false);
                        mBtnJumpDown.setEnabled(true);
                        mBtnAgain.setEnabled(true);
                    }
                    mPaused = true;
                    endSound();
                    break;
                // The rate is applied again after setEngine so the new engine speaks at the chosen
                // speed, and the change is flagged for the result.
                case TTS_CHANGE:
                    mTts.stop();
                    mDefaultEngine = (String) msg.obj;
                    mTts.setEngine(mDefaultEngine);
                    mTts.setSpeechRate(mRateTbl[mRateIndx]);
                    mEngineChanged = true;
                    break;
                // Opens a market link from the WebView through an ACTION_VIEW intent.
                case MARKET:
                    String url = (String) msg.obj;
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent iii = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(iii);
                    }
                    break;
                // Cancels any earlier timer before creating a new daemon timer, so repeated
                // onResume calls never leave two timers polling; the clipboard is checked after
                // 100 ms, then every 200 ms.
                case CLIPBOARD_TIMER:
                    if (mClipBoardTimer != null) {
                        mClipBoardTimer.cancel();
                    }
                    mClipBoardTimer = new Timer(true);
                    mClipBoardTimer.schedule(
                            new TimerTask() {
                                public void run() {
                                    mHandler.sendMessage(mHandler.obtainMessage(CLIPBOARD_CHECK));
                                }
                            }, 100, 200);
                    break;
                // Only the first clip item's text is used; with no text, every button that would
                // read is disabled and nothing else happens.
                case CLIPBOARD_CHECK:
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    boolean bl = true;
                    String sd = "";
                    if (cm != null) {
                        ClipData clip = (ClipData) cm.getPrimaryClip();
                        if (clip != null) {
                            ClipData.Item item = clip.getItemAt(0);
                            if (item != null && item.getText() != null) {
                                mBtnPlay.setEnabled(true);
                                mBtnNext.setEnabled(true);
                                mBtnJumpDown.setEnabled(true);
                                CharSequence charSeq = item.getText();
                                sd = charSeq.toString();
                                bl = false;
                            }
                        }
                    }
                    if (bl) {
                        mBtnLink.setEnabled(false);
                        mBtnPlay.setEnabled(false);
                        mBtnNext.setEnabled(false);
                        mBtnJumpDown.setEnabled(false);
                        return true;
                    }
                    // Unchanged text is normally ignored; right after a state restore
                    // (mRotationStart 1) it is replayed once and the flag is cleared.
                    if (mClipBoardData.equals(sd)) {
                        if (mRotationStart == 1) {
                            mRotationStart = 0;
                            Message m2 = mHandler.obtainMessage(CLIPBOARD_SPEAK);
                            mHandler.sendMessage(m2);
                        }
                        break;
                    } else {
                        mClipBoardData = sd;
                    }
                    // An empty clipboard string is stored but never read aloud.
                    if (mClipBoardData.length() == 0) {
                        break;
                    }
                    // PLAY_STOP is queued before CLIPBOARD_SPEAK, so the play button already shows
                    // PLAY when play_btn runs and the toggle starts reading instead of stopping
                    // it.
                    Message mm = mHandler.obtainMessage(PLAY_STOP);
                    mHandler.sendMessage(mm);
                    mHelpContent = mClipBoardData;
                    mEditText.setText(mHelpContent);
                    mSentence.setSpeakingText(mHelpContent, 0);
                    mm = mHandler.obtainMessage(CLIPBOARD_SPEAK);
                    mHandler.sendMessage(mm);
                    break;
                case CLIPBOARD_SPEAK:
                    play_btn();
                    break;
                // Re-posts itself every 100 ms until the engine has finished initialising, then
                // toggles playback on.
                case RESTART_TTS:
                    //  TTSの準備ができるまで待つ
                    if (!mTtsReady) {
                        Message m = mHandler.obtainMessage(RESTART_TTS);
                        mHandler.sendMessageDelayed(m, 100);
                        break;
                    }
                    play_btn();
                    break;
                // A finished spelled phrase moves on to the next phrase of the same sentence.
                case TTS_AGAIN_NEXT:
                    againSpeak_next();
                    break;
                // msg.obj carries the view id posted by onSingleTap; the id picks the same action
                // as a click on that button.
                case BUTTON_UP:
                    int val = (int) msg.obj;
                    if (val == R.id.btnPlay_dt_help)
                        play_btn();
                    if (val == R.id.btnNext_dt_help)
                        next_btn(0);
                    if (val == R.id.btnBack_dt_help)
                        back_btn();
                    if (val == R.id.btnLink_dt_help)
                        link_btn();
                    if (val == R.id.btnAgain_dt_help)
                        again_btn();
                    if (val == R.id.btnUp_dt_help) {
                        up_btn();
                    }
                    if (val == R.id.btnDown_dt_help) {
                        down_btn();
                    }
                    break;
                // Speaks a short cue once the web text is ready; its empty utterance id makes
                // onTtsDone go to its last branch.
                case TTS_READY_MESSAGE:
                    mTts.speak("ready", "");
                    break;
                // arg1 0 advances to the next unit; arg1 1 re-reads the current unit in the text
                // path, resuming after an interruption.
                case TTS_PLAY_NEXT:
                    next_btn(msg.arg1);
                    break;
                // msg.obj is the converted page text from the worker thread; null is treated as an
                // empty string, and a parser released in onDestroy makes the message a no-op.
                case REFORM_TEXT_DONE:
                    if (mParser == null)
                        break;
                    String data = "";
                    String dd = (String) msg.obj;
                    if (dd != null) {
                        data = dd;
                    }
                    mParser.setInnerText(data);
                    mWebInnerTextParsed = data;
                    mParser.setTop();
                    // In braille mode the list is rebuilt from the parser and the start line
                    // selected; no speech is started.
                    if (mBrailleback) {
                        reMakeStringArrayFromWeb(mArrayList);
                        BaseAdapter ba = (BaseAdapter) mListView.getAdapter();
                        ba.notifyDataSetChanged();
                        mNowPos = mStartOf;
                        mListView.setSelection(mNowPos);
                        mListView.postInvalidate();
                        lineNoDisplay(mNowPos + 1);
                        break;
                    }
                    // With a screen reader on, the parsed text goes into the edit view and
                    // mSentence so it can be read and selected there; otherwise the WebView stays
                    // visible and the parser reads it.
                    if (mIsWeb && mTalkback) {
                        mEditText.setText(mWebInnerTextParsed);
                        mSentence.setSpeakingText(mWebInnerTextParsed, 0);
                        mProgressBar.setVisibility(View.GONE);
                        mllWebView.removeAllViews();
                        mllEditText.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        mllEditText.removeAllViews();
                        mllWebView.setVisibility(View.VISIBLE);
                    }
                    // playStartA(-1) positions the reader and updates the percentage and highlight
                    // without speaking, because -1 matches none of the speaking actions.
                    setStartOffset(mStartOf);
                    playStartA(-1);
                    Message mr = mHandler.obtainMessage(TTS_READY_MESSAGE);
                    mHandler.sendMessage(mr);
                    mBtnPlay.setEnabled(true);
                    mBtnLink.setEnabled(true);
                    mBtnNext.setEnabled(true);
                    mBtnJumpUp.setEnabled(true);
                    mBtnJumpDown.setEnabled(true);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Row chosen in the engine dialog; -1 when the current engine is not listed and nothing has
     * been picked.
     */
    private int mWhich = -1;

    /**
     * Last page source received from the script; an identical source is not converted again.
     */
    private String mViewSourceData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden, since the edit view is only a read-only display.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout._activity_dtalker_help_main_);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.dtalker_main_toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        // Both receivers are registered on the application context and unregistered in onDestroy;
        // they only track whether the screen is on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(mScreenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSleeping = false;
            }
        }, filter);
        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getApplicationContext().registerReceiver(mScreenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSleeping = true;
            }
        }, filter);

        mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mTitle = getIntent().getStringExtra(HELP_TITLE);
        if (mTitle == null)
            mTitle = "Help";
        mActionBar.setTitle(mTitle);
        mHelpFile = getIntent().getStringExtra(HELP_FILE);
        mHelpEnc = getIntent().getStringExtra(HELP_ENC);
        mIsFile = getIntent().getBooleanExtra(HELP_ISFILE, false);
        mIsWeb = getIntent().getBooleanExtra(HELP_ISWEB, false);
        mIsClipboard = getIntent().getBooleanExtra(HELP_ISCLIPBOARD, false);
        mIsTate = getIntent().getBooleanExtra(HELP_ROTATION, false);
        if (mIsTate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mIsFileSave = getIntent().getBooleanExtra(HELP_ISFILESAVE, false);
        // Saving is never offered for web content, whatever the extra says.
        if (mIsWeb) {
            mIsFileSave = false;
        }
        mIsDefTtsAvail = getIntent().getBooleanExtra(HELP_IS_DEF_TTS_AVAIL, true);
        mStartOf = getIntent().getIntExtra(HELP_START_OF, 0);
        // Saved settings are loaded first, so a non-empty HELP_ENGINE_NAME extra then overrides
        // the saved engine.
        getParameter();
        String engname = getIntent().getStringExtra(HELP_ENGINE_NAME);
        if (engname != null) {
            if (engname.length() > 0) {
                mDefaultEngine = engname;
            }
        }


        mRotationStart = 0;
        mEngineChanged = false;

        mllEditText = findViewById(R.id.linearLayout_dt_help00);
        mllWebView = findViewById(R.id.linearLayout_dt_help01);
        mProgressBar = (ProgressBar) findViewById(R.id.dt_help_progressBar);
        mEditText = findViewById(R.id.edittext_dt_help);
        mEditText.setMovementMethod(new ScrollingMovementMethod());
        mEditText.setText("");
        mEditText.setFocusableInTouchMode(true);
        mEditText.setFocusable(true);
        // Removing the key listener keeps the text uneditable while still allowing the selection
        // that marks the sentence being read.
        mEditText.setKeyListener(null);
        mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mEditText.requestFocus();

        mWebContainer = findViewById(R.id.web_container);
        // The WebView is built on the application context and added to a container so onDestroy
        // can detach and destroy it.
        mWebView = new WebView(getApplicationContext());
        mWebContainer.addView(mWebView);

        mWebView.setWebViewClient(new MyWebViewClient());
        //最低限、JavaScriptを使えるようにしておく
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setContentDescription("Helpを表示している画面");
        // Exposes this activity to page scripts as "dtalker"; the injected script reports the page
        // text through viewSource.
        mWebView.addJavascriptInterface(this, "dtalker");
        mWebView.setFocusableInTouchMode(false);
        mWebView.setFocusable(false);
        // Disabled and not focusable, so touches and focus stay on the reading controls unless the
        // screen-reader option enables focus in onResume.
        mWebView.setEnabled(false);
        mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mParser = new DTalkerHelp_ParseHtml(this);
        mParser.setCrlfMode((mCRLFDelimiter) ? 1 : 0);
        mSentence = new DTalkerHelp_SentenceGetter(this);
        mSentence.setCrlfMode((mCRLFDelimiter) ? 1 : 0);
        // Must come after both mParser and mSentence exist, because setSpeakingMode sets the mode
        // on both.
        setSpeakingMode(0);
        mSentence2 = new DTalkerHelp_SentenceGetter(this);
        mSentence2.setCrlfMode((mCRLFDelimiter) ? 1 : 0);
        // The listener is set on the button class itself, so hover, tap and flick callbacks from
        // every such button reach this activity.
        DTalkerHelp_Button.setOnDtalkerHelp_ButtonListener(this);
        mBtnPlay = (DTalkerHelp_Button) findViewById(R.id.btnPlay_dt_help);
        mBtnNext = (DTalkerHelp_Button) findViewById(R.id.btnNext_dt_help);
        mBtnBack = (DTalkerHelp_Button) findViewById(R.id.btnBack_dt_help);
        mBtnJumpUp = (DTalkerHelp_Button) findViewById(R.id.btnUp_dt_help);
        mBtnLink = (DTalkerHelp_Button) findViewById(R.id.btnLink_dt_help);
        mBtnAgain = (DTalkerHelp_Button) findViewById(R.id.btnAgain_dt_help);
        mBtnJumpDown = (DTalkerHelp_Button) findViewById(R.id.btnDown_dt_help);
        mTxtViewPrgrs = findViewById(R.id.textview01_dt_help);
        mBtnPlay.setText(PLAY);
        mBtnLink.setText(LINE);
        setLnkBtnDescription();
        // Reading buttons stay disabled until content has loaded and onResume or REFORM_TEXT_DONE
        // enables them.
        mBtnPlay.setEnabled(false);
        mBtnNext.setEnabled(false);
        mBtnBack.setEnabled(false);
        mBtnLink.setEnabled(false);
        mBtnAgain.setEnabled(false);

        mBtnJumpUp.setEnabled(false);
        mBtnJumpDown.setEnabled(false);

        mBtnNext.setContentDescription("次の文に進む");
        mBtnBack.setContentDescription("前の文に戻る");
        mPaused = true;
        // Gestures on the text: double tap toggles playback, single tap repeats the current unit,
        // flick 0 moves forward and any other flick moves back.
        mEditText.setOnDtalkerHelp_EditViewListener(new DTalkerHelp_EditView.OnDtalkerHelp_EditViewListener() {
            @Override
            public void onDoubleTap() {
                play_btn();
            }

            @Override
            public void onSingleTap() {
                again_btn();
            }

            @Override
            public void onFlick(int f) {
                if (f == 0)
                    next_btn(0);
                else
                    back_btn();
            }
        });
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_btn();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back_btn();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_btn(0);
            }
        });

        mBtnJumpUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                up_btn();
            }
        });

        mBtnJumpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                down_btn();
            }
        });

        mBtnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link_btn();
            }
        });
        mBtnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                again_btn();
            }
        });
        mVibrator = getVibrator();
        mTtsReady = false;
        // Releases any earlier wrapper before creating a new one, so only one engine connection is
        // held.
        if (mTts != null)
            mTts.release();
        mTts = new DTalkerHelp_DTalker_Tts(this);
        mTts.setEngine(mDefaultEngine);
        // Callbacks from the TTS wrapper drive the reading loop; each decision is posted to
        // mHandler instead of touching views here.
        mTts.setOnDT_DTalker_Tts_Listener(new DTalkerHelp_DTalker_Tts.DTalkerHelp_DTalker_Tts_Listener() {
            // Applies the saved rate and default pitch once the engine is up, then marks it ready
            // for RESTART_TTS.
            public void onInitDone(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    if (mTts == null)
                        return;
                    mTts.setSpeechRate(mRateTbl[mRateIndx]);
                    mTts.setPitch(mPitchDef);
                    mTtsReady = true;
                }
            }

            public void onTtsDone(String uttid) {
                // A content utterance that ends while playing continues with the next unit;
                // id_again moves on to the next spelled phrase.
                if (mPaused == false && (uttid.equals("id_play") || uttid.equals("id_next") || uttid.equals("id_back"))) {
                    Message m = mHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0);
                    mHandler.sendMessage(m);
                } else if (uttid.equals("id_again")) {
                    Message m = mHandler.obtainMessage(TTS_AGAIN_NEXT);
                    mHandler.sendMessage(m);
                } else {
                    // Any other utterance, such as a button name or mode hint, that interrupted
                    // playback resumes the current unit after 200 ms, with arg1 1 so it is re-read
                    // instead of skipped.
                    if (mPaused) return;

                    if (mTts == null)
                        return;
                    mTts.setSpeechRate(mRateTbl[mRateIndx]);
                    mTts.setPitch(1.0f);
                    Message m = mHandler.obtainMessage(TTS_PLAY_NEXT, 1, 0);
                    mHandler.sendMessageDelayed(m, 200);
                }
            }
        });
        // Loads the end-of-reading sound; when the asset cannot be opened the pool is null and
        // endSound plays nothing.
        mSoundPool1 = openSoundPool("MenuRotation.ogg");
        mSoundPoolId1 = getSoundPoolId();
        mEditText.setSelection(0);
        setProgressValue(0);
        mClipBoardTimer = null;
        // HELP_FILE serves as a URL or path when mIsFile is set and as the literal help text
        // otherwise; onResume reads whichever field matches the mode.
        mWebUrl = mHelpContent = mHelpFile;
        if (mIsFile) {
            mWebUrl = mHelpFile;
        } else {
            mHelpContent = mHelpFile;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mRotationStart = 2;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mIsWeb) {
            mWebInnerTextParsed = savedInstanceState.getString("CONTENT");
            mParser.setInnerText(mWebInnerTextParsed);
            mParser.setNowLineCnt(savedInstanceState.getInt("LINE"));
            mParser.setNowSentenceCnt(savedInstanceState.getInt("SENTENCE"));
            mParser.setNowLetterCnt(savedInstanceState.getInt("LETTER"));
        } else {
            if (mIsClipboard) {
                mClipBoardData = savedInstanceState.getString("CLIPDATA");
                mSentence.setSpeakingText(mClipBoardData, 0);
            } else {
                mHelpContent = savedInstanceState.getString("CONTENT");
                mSentence.setSpeakingText(mHelpContent, 0);
            }
            mSentence.setNowLineCnt(savedInstanceState.getInt("LINE"));
            mSentence.setNowSentenceCnt(savedInstanceState.getInt("SENTENCE"));
            mSentence.setNowLetterCnt(savedInstanceState.getInt("LETTER"));
        }
        mPaused = savedInstanceState.getBoolean("ONPAUSED");
        mBtnPlay.setEnabled(savedInstanceState.getBoolean("BTN_PLAY"));
        mBtnLink.setEnabled(savedInstanceState.getBoolean("BTN_LINK"));
        mBtnBack.setEnabled(savedInstanceState.getBoolean("BTN_BACK"));
        mBtnNext.setEnabled(savedInstanceState.getBoolean("BTN_NEXT"));
        mBtnAgain.setEnabled(savedInstanceState.getBoolean("BTN_AGAIN"));
        mBtnPlay.setText(savedInstanceState.getString("BTN_PLAY_TEXT"));
        mWebView.restoreState(savedInstanceState);
        mRotationStart = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkReadPermission();
        if (mIsFileSave) {
            checkWritePermission();
        }
        mTalkback = false;
        mBrailleback = false;
        boolean bEnb = mAccessibilityManager.isEnabled();
        boolean bTch = mAccessibilityManager.isTouchExplorationEnabled();
        // Touch exploration together with accessibility is taken as a screen reader being active;
        // only then are generic-feedback services scanned for the braille settings activity.
        if (bEnb && bTch) {
            mTalkback = true;
            List<AccessibilityServiceInfo> list = mAccessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            if (!list.isEmpty()) {
                for (AccessibilityServiceInfo info : list) {
                    String actv = info.getSettingsActivityName();
                    if (actv != null) {
                        String sKey = "jp.co.dorvavio.com.googlecode.eyesfree.brailleback.BrailleBackPreferencesActivity";
                        if (actv.equals(sKey))
                            mBrailleback = true;
                    }
                }
            }
        }
        // For clipboard mode the content is the last clipboard text seen, or empty on first start.
        if (mIsClipboard) {
            mHelpContent = "";
            if (mClipBoardData != null) {
                mHelpContent = mClipBoardData;
            }
        }
        // Braille mode replaces the whole content area with the list layout and its four
        // navigation buttons.
        if (mBrailleback) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.dtalker_help_contents);
            ll.removeAllViews();
            getLayoutInflater().inflate(R.layout.braille_contents, ll);
            mTextViewBrl = (TextView) findViewById(R.id.braille_textview);
            mBtnBrlNxt = (Button) findViewById(R.id.braille_button_next);
            mBtnBrlBck = (Button) findViewById(R.id.braille_button_back);
            mBtnBrlSeekNxt = (Button) findViewById(R.id.braille_button_seek_next);
            mBtnBrlSeekBck = (Button) findViewById(R.id.braille_button_seek_back);
            mListView = (ListView) findViewById(R.id.braille_listview);
            mArrayList = new ArrayList<String>();
            // A placeholder row; the reMakeStringArray methods clear the list before filling it.
            mArrayList.add("test");
            mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mArrayList);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mBtnBrlBck.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });

            mListView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        int pos;
                        for (pos = 0; pos < host.getChildCount(); pos++) {
                            View view = host.getChildAt(pos);
                            if (view == child) {
                                break;
                            }
                        }
                        if (pos >= host.getChildCount())
                            pos = -1;
                        int v = mListView.getFirstVisiblePosition();
                        int r = mArrayList.size();
                        mNowPos = v + pos;
                        lineNoDisplay(mNowPos + 1);
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });

            // Moves one row down, clamped to the last row, and announces the 1-based row number.
            mBtnBrlNxt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mNowPos++;
                    if (mArrayList.size() <= mNowPos)
                        mNowPos = mArrayList.size() - 1;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    v.announceForAccessibility(mNowPos + 1 + "行目");
                }
            });

            // Moves one row up, clamped at row 0.
            mBtnBrlBck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mNowPos--;
                    if (mNowPos < 0)
                        mNowPos = 0;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    v.announceForAccessibility(mNowPos + 1 + "行目");
                }
            });

            // Jumps a tenth of the list; with 250 rows the step is 25, and with fewer than 10 rows
            // the step is 0, so the button does not move.
            mBtnBrlSeekNxt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int slen = mArrayList.size() / 10;
                    mNowPos += slen;
                    if (mArrayList.size() <= mNowPos) {
                        mNowPos = mArrayList.size() - 1;
                    }
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    v.announceForAccessibility(mNowPos + 1 + "行目");
                }
            });

            mBtnBrlSeekBck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int slen = mArrayList.size() / 10;
                    mNowPos -= slen;
                    if (mNowPos < 0)
                        mNowPos = 0;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                    v.announceForAccessibility(mNowPos + 1 + "行目");
                }
            });
            if (mIsWeb) {
                if (mIsFile) {
                    if (!mWebUrl.startsWith("file://")) {
                        mWebUrl = "file://" + mWebUrl;
                    }
                }
                if (mRotationStart == 0) {
                    mWebView.loadUrl(mWebUrl);
                    mWebView.addJavascriptInterface(this, "dtalker");
                }

            } else {
                // Text files are read and stripped of ruby and annotations only on a fresh start;
                // the list is then built from mSentence and the start line selected.
                if (mIsFile) {
                    if (mRotationStart == 0) {
                        String src = readFile(mHelpFile, mHelpEnc);
                        mHelpContent = src;
                        if (mAozoraBunko) {
                            src = aozoraExecute(mHelpContent);
                            mHelpContent = src;
                        }
                    }
                }
                if (mRotationStart == 0) {
                    mSentence.setSpeakingText(mHelpContent, 0);
                    reMakeStringArrayFromFile(mArrayList);
                    BaseAdapter ba = (BaseAdapter) mListView.getAdapter();
                    ba.notifyDataSetChanged();
                    mNowPos = mStartOf;
                    mListView.setSelection(mNowPos);
                    mListView.postInvalidate();
                    lineNoDisplay(mNowPos + 1);
                }
            }
        } else {
            // Both panels start invisible; REFORM_TEXT_DONE or the text branch below shows the one
            // that holds the content.
            mllEditText = findViewById(R.id.linearLayout_dt_help00);
            mllWebView = findViewById(R.id.linearLayout_dt_help01);
            mllEditText.setVisibility(View.INVISIBLE);
            mllWebView.setVisibility(View.INVISIBLE);
            // The screen-reader option makes the text and WebView accessible and focusable so the
            // screen reader can read the body itself.
            if (mTalkbackUsing && mTalkback) {
                mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mWebView.setFocusableInTouchMode(true);
                mWebView.setFocusable(true);
            } else {
                mWebView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                mEditText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            if (mIsWeb) {
                if (mIsFile) {
                    if (!mWebUrl.startsWith("file://")) {
                        mWebUrl = "file://" + mWebUrl;
                    }
                }
                if (mRotationStart == 0) {
                    // Plain text pages get a wide viewport only when no screen reader is on.
                    if (mWebUrl.endsWith(".txt")) {
                        if (!mTalkback){
                            mWebView.getSettings().setUseWideViewPort(true);
                        }
                    }
                    // Local HTML outside the assets is read and stripped of ruby, then loaded with
                    // its own URL as base so relative links and resources still resolve; other
                    // URLs load directly.
                    if (mAozoraBunko) {
                        if (!mWebUrl.startsWith("file:///android_asset") &&
                                mWebUrl.startsWith("file://") && mWebUrl.endsWith(".html")) {
                            String s = readFile(mWebUrl, mHelpEnc);
                            s = mParser.removeRubi(s);
                            mWebView.loadDataWithBaseURL(mWebUrl, s, "text/html", "UTF8", mWebUrl);
                        } else {
                            mWebView.loadUrl(mWebUrl);
                        }
                    } else {
                        mWebView.loadUrl(mWebUrl);
                    }
                    mWebView.addJavascriptInterface(this, "dtalker");
                }
            } else {
                // Text content is shown in the edit view and the reader is positioned at the start
                // line without speaking; reading buttons are enabled at the end of this branch.
                if (mIsFile) {
                    if (mRotationStart == 0) {
                        String src = readFile(mHelpFile, mHelpEnc);
                        mHelpContent = src;
                        if (mAozoraBunko) {
                            src = aozoraExecute(mHelpContent);
                            mHelpContent = src;
                        }
                        mEditText.setText(mHelpContent);
                        if (mRotationStart == 0) {
                            mSentence.setSpeakingText(mHelpContent, 0);
                            setStartOffset(mStartOf);
                            playStartA(-1);
                        }
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mllWebView.removeAllViews();
                    mllEditText.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mllWebView.removeAllViews();
                    mllEditText.setVisibility(View.VISIBLE);
                    mEditText.setText(mHelpContent);
                    if (mRotationStart == 0) {
                        mSentence.setSpeakingText(mHelpContent, 0);
                        setStartOffset(mStartOf);
                        playStartA(-1);
                    }
                }
                mBtnPlay.setEnabled(true);
                mBtnLink.setEnabled(true);
                mBtnNext.setEnabled(true);
                mBtnJumpUp.setEnabled(true);
                mBtnJumpDown.setEnabled(true);
            }
        }
        // Clipboard mode always restarts polling on resume; earlier queued timer requests are
        // removed first.
        if (mIsClipboard) {
            mBtnPlay.setText(PLAY);
            mHandler.removeMessages(CLIPBOARD_TIMER);
            Message m = mHandler.obtainMessage(CLIPBOARD_TIMER);
            mHandler.sendMessage(m);
        }

        // After a restore or restart with reading in progress, the button is reset to PLAY and
        // RESTART_TTS is posted, so play_btn toggles reading back on once the engine is ready.
        if (mRotationStart != 0) {
            if (!mPaused) {
                if (!mIsWeb) {
                    mBtnPlay.setText(PLAY);
                    mHandler.removeMessages(RESTART_TTS);
                    Message m = mHandler.obtainMessage(RESTART_TTS);
                    mHandler.sendMessage(m);
                } else {
                    mBtnPlay.setText(PLAY);
                    mHandler.removeMessages(RESTART_TTS);
                    Message m = mHandler.obtainMessage(RESTART_TTS);
                    mHandler.sendMessage(m);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mIsClipboard) {
            savedInstanceState.putString("CLIPDATA", mClipBoardData);
        } else if (mIsWeb) {
            savedInstanceState.putString("CLIPDATA", mHelpContent);
        }
        if (mIsWeb) {
            savedInstanceState.putString("CONTENT", mWebInnerTextParsed);
            savedInstanceState.putInt("LINE", mParser.getNowLineCnt());
            savedInstanceState.putInt("SENTENCE", mParser.getNowSentenceCnt());
            savedInstanceState.putInt("LETTER", mParser.getNowLetterCnt());

        } else {
            savedInstanceState.putString("CONTENT", mHelpContent);
            savedInstanceState.putInt("LINE", mSentence.getNowLineCnt());
            savedInstanceState.putInt("SENTENCE", mSentence.getNowSentenceCnt());
            savedInstanceState.putInt("LETTER", mSentence.getNowLetterCnt());
        }
        savedInstanceState.putBoolean("BTN_PLAY", mBtnPlay.isEnabled());
        savedInstanceState.putBoolean("BTN_LINK", mBtnLink.isEnabled());
        savedInstanceState.putBoolean("BTN_BACK", mBtnBack.isEnabled());
        savedInstanceState.putBoolean("BTN_NEXT", mBtnNext.isEnabled());
        savedInstanceState.putBoolean("BTN_AGAIN", mBtnAgain.isEnabled());
        savedInstanceState.putString("BTN_PLAY_TEXT", mBtnPlay.getText().toString());
        savedInstanceState.putBoolean("ONPAUSED", mPaused);
        mWebView.saveState(savedInstanceState);
        mRotationStart = 0;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mClipBoardTimer != null) {
            mClipBoardTimer.cancel();
            mClipBoardTimer.purge();
        }
        mClipBoardTimer = null;
        mHandler.removeCallbacksAndMessages(null);
        // Persists rate index, engine and screen-reader option for the next start.
        putParameter();
        getApplicationContext().unregisterReceiver(mScreenOnReceiver);
        getApplicationContext().unregisterReceiver(mScreenOffReceiver);
        if (mTts != null) {
            mTts.stop();
            mTts.release();
            mTts = null;
        }
        if (mSentence != null)
            mSentence.release();
        mSentence = null;
        if (mSentence2 != null)
            mSentence2.release();
        mSentence2 = null;
        if (mParser != null)
            mParser.release();
        mParser = null;
        if (mSoundPool1 != null)
            mSoundPool1.release();
        mSoundPool1 = null;
        if (mWebContainer != null) {
            mWebContainer.removeAllViews();
            mWebView.destroy();
        }
        mWebContainer = null;
        super.onDestroy();
    }

    ///
    /// 戻るボタンで、読み上げ位置などを呼び出し元へ返して終了する
    ///
    @Override
    public void onBackPressed() {
        mTts.stop();
        if (mIsWeb) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
        }
        int lineno = 0;
        if (mBrailleback) {
            lineno = mNowPos;
        } else {
            if (mIsWeb && !mTalkback) {
                if (mParser != null)
                    lineno = mParser.getNowLineCnt();
            } else {
                if (mSentence != null)
                    lineno = mSentence.getNowLineCnt();
            }
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PARAM_CHANGE_ENGINE, mDefaultEngine);
        returnIntent.putExtra(PARAM_CHANGE_SPEED, mRateIndx);
        returnIntent.putExtra(PARAM_NOW_LINE_COUNT, lineno);
        if (mEngineChanged) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu._menu_dtalkerhelp_activity_, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu me) {
        MenuItem mi = me.findItem(R.id.menu_dthelp_speak_rate_up);
        if (mRateIndx >= mRateTbl.length - 1)
            mi.setEnabled(false);
        else
            mi.setEnabled(true);
        mi = me.findItem(R.id.menu_dthelp_speak_rate_down);
        if (mRateIndx == 0)
            mi.setEnabled(false);
        else
            mi.setEnabled(true);
        mi = me.findItem(R.id.menu_dthelp_talkback_using);
        // Evaluated as (not option and not braille) or no screen reader; otherwise the screen
        // reader reads the body, so engine and rate items are disabled and the option shows its
        // alternate title.
        if (!mTalkbackUsing && !mBrailleback || !mTalkback) {
            String s = getString(R.string.menu_dthelp_talkback_using);
            mi.setTitle(s);
        } else {
            mi = me.findItem(R.id.menu_dthelp_select_tts);
            mi.setEnabled(false);
            mi = me.findItem(R.id.menu_dthelp_speak_rate_up);
            mi.setEnabled(false);
            mi = me.findItem(R.id.menu_dthelp_speak_rate_down);
            mi.setEnabled(false);
            mi = me.findItem(R.id.menu_dthelp_talkback_using);
            if (mBrailleback)
                mi.setEnabled(false);
            String s = getString(R.string.menu_dthelp_talkback_using2);
            mi.setTitle(s);
        }
        if (!mTalkback){
            mi = me.findItem(R.id.menu_dthelp_talkback_using);
            mi.setVisible(false);
        }
        // The save item is shown only when saving was requested, and enabled only when there is
        // content to write.
        mi = me.findItem(R.id.menu_dthelp_file_save);
        if (!mIsFileSave){
            mi.setVisible(false);
        } else {
            mi.setVisible(true);
            if (mHelpContent == null || mHelpContent.length() == 0) {
                mi.setEnabled(false);
            } else {
                mi.setEnabled(true);
            }
        }
        return super.onPrepareOptionsMenu(me);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_dthelp_talkback_using) {
            talkbackUsingOkDialog();
            return true;
        }
        if (item.getItemId() == R.id.menu_dthelp_select_tts) {
            selectTts();
            return true;
        }
        // Steps the rate one table entry, clamped to the table, applies it at once and marks it
        // for the result.
        if (item.getItemId() == R.id.menu_dthelp_speak_rate_up) {
            mRateIndx++;
            if (mRateIndx >= mRateTbl.length) {
                mRateIndx = mRateTbl.length - 1;
            }
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            mEngineChanged = true;
            return true;
        }
        if (item.getItemId() == R.id.menu_dthelp_speak_rate_down) {
            mRateIndx--;
            if (mRateIndx < 0) {
                mRateIndx = 0;
            }
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            mEngineChanged = true;
            return true;
        }
        if (item.getItemId() == R.id.menu_dthelp_file_save){
            saveFileDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHoverEnter(View v, String name) {
        if (!mSingleTapMode)
            return;
        String ed = "、シングルタップボタン";
        if (!v.isEnabled()) {
            ed = "、無効なシングルタップボタン";
        } else {
            vibrate();
        }
        String talk = name + ed;
        mTts.stop();
        mTts.setSpeechRate(mSpeedEx);
        mTts.setPitch(mPitchEx);
        mTts.speak(talk, "id_button");
    }

    @Override
    public void onHoverExit(View v) {
    }

    @Override
    public void onSingleTap(View v) {
        if (!mSingleTapMode)
            return;
        if (!v.isEnabled())
            return;
        Message m = mHandler.obtainMessage(BUTTON_UP, 0, 0, v.getId());
        mHandler.sendMessage(m);
    }

    @Override
    public void onFlick(View v, int f) {
        if (!mSingleTapMode)
            return;
        if (!v.isEnabled())
            return;
    }

    ///
    /// SoundPool
    ///
    private SoundPool soundPoolApi21() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }

    private SoundPool soundPoolOldApi() {
        return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Keeps the loaded sound id in mSndPoolId; a missing asset makes the method return null.
     */
    private SoundPool openSoundPool(String filename) {
        SoundPool sp = null;
        sp = soundPoolApi21();
        try {
            AssetFileDescriptor afd = getAssets().openFd(filename);
            mSndPoolId = sp.load(afd, 1);
        } catch (IOException e2) {
            sp = null;
        }
        return sp;
    }

    private int getSoundPoolId() {
        return mSndPoolId;
    }

    /**
     * Plays the loaded sound at half volume once, when PLAY_STOP ends reading.
     */
    private void endSound() {
        if (mSoundPool1 != null)
            mSoundPool1.play(mSoundPoolId1, 0.5f, 0.5f, 0, 0, 1.0f);
    }

    /**
     * 0 reads by punctuation, 1 by phrase and 2 by character, matching the link button labels;
     * both readers are kept in the same mode.
     */
    private void setSpeakingMode(int spk) {
        mSentence.setSpeakingMode(spk);
        mParser.setSpeakingMode(spk);
    }

    /**
     * Shrinks the range to its text without trailing control characters, ASCII spaces and
     * full-width spaces, selects it in the edit view and updates the percentage; a range "本文。 \n"
     * of 5 characters becomes length 3.
     */
    private DTalkerHelp_SentenceGetter.SpeakRange selectionOfEditText(DTalkerHelp_SentenceGetter.SpeakRange range) {
        if (range.offset < 0)
            return range;
        if (range.length <= 0)
            return range;
        //  末尾の空白を選択範囲から外す
        int len = range.text.length();
        while (len > 0) {
            if (range.text.charAt(len - 1) <= 0x20 || range.text.charAt(len - 1) == '　') {
                len--;
            } else
                break;
        }
        range.length = len;
        mEditText.setSelection(range.offset, range.offset + range.length);
        mEditText.requestFocus();
        displayPercent(range);
        return range;
    }

    /**
     * Percentage of the text before the range start; an offset of 250 in 1000 characters shows 25,
     * and empty content shows 0.
     */
    private void displayPercent(DTalkerHelp_SentenceGetter.SpeakRange range) {
        int leng;
        float per;
        if (mIsWeb) {
            leng = mParser.getInnerTextSize();
        } else {
            leng = mHelpContent.length();
        }
        per = (leng == 0) ? 0 : (float) range.offset * 100.0f / (float) leng;
        int val = (int) per;
        setProgressValue(val);
    }

    /**
     * Starting resets the reading unit to punctuation, hides the play button from accessibility
     * and speaks the current unit with id_play so the loop continues; stopping sets mPaused before
     * stopping speech, so onTtsDone does not chain the next unit.
     */
    private void play_btn() {
        mActionBar.setDisplayHomeAsUpEnabled(true);
        if (mBtnPlay.getText().toString().equals(PLAY)) {
            mBtnPlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnLink.setText(LINE);
            setLnkBtnDescription();
            setSpeakingMode(0);
            mBtnLink.setEnabled(false);
            mBtnBack.setEnabled(true);
            mBtnNext.setEnabled(true);
            mBtnAgain.setEnabled(true);
            mBtnPlay.setText(STOP);
            mBtnJumpUp.setEnabled(true);
            mBtnJumpDown.setEnabled(true);
            mPaused = false;
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            playStartA(0);
        } else {
            if (mBtnPlay.getText().toString().equals(STOP)) {
                mBtnPlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                mBtnPlay.setText(PLAY);
                mBtnLink.setText(LINE);
                setLnkBtnDescription();
                setSpeakingMode(0);
                mBtnLink.setEnabled(true);
                mBtnBack.setEnabled(true);
                mBtnNext.setEnabled(true);
                mBtnAgain.setEnabled(true);
                mPaused = true;
                mTts.stop();
            }
        }
    }

    private void playStartA(int action) {
        playStartB(action, FORWARD);
    }

    ///
    /// action 0: 読み上げ、1～3: againSpeak
    ///
    private void playStartB(int action, boolean dir) {
        if (mIsWeb && !mTalkback) {
            String str = mParser.getNowString();
            if (str == null) {
                if (mPaused == false) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
                mSentence.setTop();
                mParser.setTop();
                setProgressValue(0);
                str = mParser.getNowString();
                if (str == null) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
            }
            // Reaching a link switches the link button to LINK, remembering the previous label;
            // leaving it restores that label.
            String href = mParser.getHref();
            if (href != null && href.length() > 0) {
                String test = mBtnLink.getText().toString();
                if (!test.equals(LINK)) {
                    mLinkBtnPrevTxt = test;
                }
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            } else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if (mPaused == false)
                    mBtnLink.setEnabled(false);
            }
            String txt = mParser.getSpeakable();
            // Action 0 speaks normally, 1 to 3 call againSpeak with rate 0 to 2, and any other
            // value only updates percentage and highlight.
            if (action == 0)
                mTts.speak(txt, (mPaused == false) ? "id_play" : "id_next");
            else if (action == 1)
                againSpeak(txt, 0);
            else if (action == 2)
                againSpeak(txt, 1);
            else if (action == 3)
                againSpeak(txt, 2);
            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);
            inverse(str, dir);
        } else {

            // The text path uses mSentence and the edit view selection instead of the parser and
            // WebView highlight.
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getNowSpeaking();
            if (range == null) {
                if (mPaused == false) {
                    Message m = mHandler.obtainMessage(PLAY_STOP);
                    mHandler.sendMessage(m);
                    return;
                }
                mSentence.setTop();
                mEditText.setSelection(0);
                setProgressValue(0);
                range = mSentence.getNowSpeaking();
                if (range == null) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
            }
            range = selectionOfEditText(range);
            if (action == 0)
                mTts.speak(range.getText(), (mPaused == false) ? "id_play" : "id_next");
            else if (action == 1)
                againSpeak(range.getText(), 0);
            else if (action == 2)
                againSpeak(range.getText(), 1);
            else if (action == 3)
                againSpeak(range.getText(), 2);

        }
    }

    /**
     * next is 0 for a real step forward; a non-zero value re-reads the current unit in the text
     * path, while the web path always advances.
     */
    private void next_btn(int next) {
        mTts.stop();
        if (mPaused)
            mBtnLink.setEnabled(true);
        else
            mBtnLink.setEnabled(false);
        mBtnNext.setEnabled(true);
        mBtnBack.setEnabled(true);
        mBtnAgain.setEnabled(true);
        mBtnJumpUp.setEnabled(true);
        mBtnJumpDown.setEnabled(true);
        if (mIsWeb && !mTalkback) {
            String str = mParser.getNextString();
            if (str == null) {
                if (mPaused == false) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
                mSentence.setTop();
                mParser.setTop();
                setProgressValue(0);
                str = mParser.getNowString();
                if (str == null) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
            }
            String href = mParser.getHref();
            if (href != null && href.length() > 0) {
                String test = mBtnLink.getText().toString();
                if (!test.equals(LINK)) {
                    mLinkBtnPrevTxt = test;
                }
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            } else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if (mPaused == false)
                    mBtnLink.setEnabled(false);
            }
            String txt = mParser.getSpeakable();
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            // id_play while playing keeps the loop going; id_next while paused makes onTtsDone
            // return without continuing.
            mTts.speak(txt, (mPaused == false) ? "id_play" : "id_next");
            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);
            inverse(str, FORWARD);
        } else {
            DTalkerHelp_SentenceGetter.SpeakRange range;
            if (next == 0)
                range = mSentence.getNextSpeaking();
            else
                range = mSentence.getNowSpeaking();
            if (range == null) {
                if (mPaused == false) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
                mSentence.setTop();
                mEditText.setSelection(0);
                setProgressValue(0);
                range = mSentence.getNowSpeaking();
                if (range == null) {
                    Message m = mHandler.obtainMessage(PLAY_STOP, 0, 0);
                    mHandler.sendMessage(m);
                    return;
                }
            }
            range = selectionOfEditText(range);
            String txt = range.getText();
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            mTts.speak(txt, (mPaused == false) ? "id_play" : "id_next");
        }
    }

    /**
     * At the first unit it posts PLAY_STOP with arg1 1; otherwise it speaks the previous unit one
     * rate step slower, capped at 1.0, and puts the normal rate back right after.
     */
    private void back_btn() {
        mTts.stop();
        if (mPaused)
            mBtnLink.setEnabled(true);
        else
            mBtnLink.setEnabled(false);
        mBtnNext.setEnabled(true);
        mBtnBack.setEnabled(true);
        mBtnAgain.setEnabled(true);
        mBtnJumpUp.setEnabled(true);
        mBtnJumpDown.setEnabled(true);
        if (mIsWeb && !mTalkback) {
            String str = mParser.getBackString();
            if (str == null) {
                Message m = mHandler.obtainMessage(PLAY_STOP, 1, 0);
                mHandler.sendMessage(m);
                return;
            }
            String href = mParser.getHref();
            if (href != null && href.length() > 0) {
                String test = mBtnLink.getText().toString();
                if (!test.equals(LINK)) {
                    mLinkBtnPrevTxt = test;
                }
                mBtnLink.setText(LINK);
                setLnkBtnDescription();
                mBtnLink.setEnabled(true);
            } else {
                mBtnLink.setText(mLinkBtnPrevTxt);
                setLnkBtnDescription();
                if (mPaused == false)
                    mBtnLink.setEnabled(false);
            }
            String txt = mParser.getSpeakable();
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(getDownSpeed());
            mTts.speak(txt, (mPaused == false) ? "id_play" : "id_back");
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            DTalkerHelp_SentenceGetter.SpeakRange range = mParser.getNowRange();
            displayPercent(range);
            inverse(str, BACK);
        } else {
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getBackSpeaking();
            if (range == null) {
                Message m = mHandler.obtainMessage(PLAY_STOP, 1, 0);
                mHandler.sendMessage(m);
                return;
            }
            range = selectionOfEditText(range);
            String txt = range.getText();
            mTts.setPitch(mPitchDef);
            mTts.setSpeechRate(getDownSpeed());
            mTts.speak(txt, (mPaused == false) ? "id_play" : "id_back");
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
        }
    }

    /**
     * Moves the reader a page back; with a screen reader the new percentage is announced first,
     * and the highlight search runs backward.
     */
    private void up_btn() {
        mTts.stop();
        if (mIsWeb && !mTalkback) {
            mParser.pageUp();
        } else {
            mSentence.pageUp();
        }
        mBtnNext.setEnabled(true);
        mBtnJumpDown.setEnabled(true);
        if (mTalkback) {
            String msg = mTxtViewPrgrs.getText().toString() + "の位置";
            mTts.speak(msg, (mPaused) ? "id_next" : "id_play");
        }
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
        playStartB(0, BACK);
    }

    /**
     * Moves a page forward and reads from there, announcing the percentage first when a screen
     * reader is on.
     */
    private void down_btn() {
        mTts.stop();
        if (mIsWeb && !mTalkback) {
            mParser.pageDown();
        } else {
            mSentence.pageDown();
        }
        mBtnBack.setEnabled(true);
        mBtnJumpUp.setEnabled(true);
        if (mTalkback) {
            String msg = mTxtViewPrgrs.getText().toString() + "の位置";
            mTts.speak(msg, (mPaused) ? "id_next" : "id_play");
        }
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
        playStartA(0);
    }

    /**
     * With a screen reader and reading paused, the unit is spelled phrase by phrase (action 3);
     * otherwise it is re-read at the slower rate (action 2).
     */
    private void again_btn() {
        mTts.stop();
        if (mTalkback) {
            if (mPaused) {
                playStartA(3);
            } else {
                playStartA(2);
            }
        } else {
            playStartA(2);
        }
    }

    /**
     * Cycles punctuation to phrase to character to punctuation, updating descriptions and speaking
     * the mode hint under a screen reader; in LINK mode it follows the current link instead.
     */
    private void link_btn() {
        if (mBtnLink.getText().equals(LINE)) {
            mBtnLink.setText(BUNSETU);
            setSpeakingMode(1);
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文節に進む");
            mBtnBack.setContentDescription("前の文節に戻る");
            if (mTalkback) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(BUNSHELP, "id_button");
            }
        } else if (mBtnLink.getText().equals(BUNSETU)) {
            mBtnLink.setText(CHAR);
            setSpeakingMode(2);
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文字に進む");
            mBtnBack.setContentDescription("前の文字に戻る");
            if (mTalkback) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(CHARHELP, "id_button");
            }
        } else if (mBtnLink.getText().equals(CHAR)) {
            mBtnLink.setText(LINE);
            setSpeakingMode(0);
            setLnkBtnDescription();
            mBtnNext.setContentDescription("次の文に進む");
            mBtnBack.setContentDescription("前の文に戻る");
            if (mTalkback) {
                mTts.stop();
                mTts.setSpeechRate(mSpeedEx);
                mTts.setPitch(mPitchEx);
                mTts.speak(LINEHELP, "id_button");
            }
        } else if (mBtnLink.getText().equals(LINK)) {
            String href = mParser.getHref();
            if (href != null) {
                if (href.length() > 0) {
                    mBtnPlay.setText(PLAY);
                    mPaused = true;
                    mTts.stop();
                    String orgUrl = mWebView.getOriginalUrl();
                    String url = mWebView.getUrl();
                    // "#Return" goes back in history or closes the screen when there is none.
                    if (href.startsWith("#Return")) {
                        if (mWebView.canGoBack())
                            mWebView.goBack();
                        else
                            finish();
                        return;
                    }
                    // Absolute links are used as they are; other fragment links are ignored.
                    if (href.startsWith("http") || href.startsWith("https") || href.startsWith("file") || href.startsWith("market")) {
                        url = href;
                    } else {
                        if (href.startsWith("#")) {
                            return;
                        }
                        //  相対リンクは現在のページのディレクトリを基準にする
                        int off = orgUrl.lastIndexOf("/");
                        if (off >= 0) {
                            url = orgUrl.substring(0, off);
                        } else {
                            url = orgUrl;
                        }
                        url += "/" + href;
                    }
                    // Market links open through an intent instead of loading in the WebView.
                    if (href.startsWith("market")) {
                        Uri uri = Uri.parse(href);
                        Intent iii = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(iii);
                        return;
                    }
                    mWebView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Remembers the label unless it is LINK, then sets the matching spoken description.
     */
    private void setLnkBtnDescription() {
        String test = mBtnLink.getText().toString();
        if (!test.equals(LINK)) {
            mLinkBtnPrevTxt = test;
        }
        if (test.equals(LINE)) {
            mBtnLink.setContentDescription(LINEHELP);
        }
        if (test.equals(BUNSETU)) {
            mBtnLink.setContentDescription(BUNSHELP);
        }
        if (test.equals(CHAR)) {
            mBtnLink.setContentDescription(CHARHELP);
        }
        if (test.equals(LINK)) {
            mBtnLink.setContentDescription(LINKHELP);
        }
    }

    /**
     * Rewinds mSentence and collects every non-empty unit until the getter returns null, leaving
     * mSentence at its end.
     */
    private void reMakeStringArrayFromFile(ArrayList<String> list) {
        list.clear();
        mSentence.setTop();
        String sc = "";
        while (sc != null) {
            DTalkerHelp_SentenceGetter.SpeakRange range = mSentence.getNextSpeaking();
            if (range != null) {
                sc = range.getText();
                if (sc != null) {
                    if (sc.length() > 0)
                        list.add(sc);
                }
            } else {
                sc = null;
            }
        }
    }

    /**
     * Rewinds the parser and collects every non-empty string it returns, leaving the parser at its
     * end.
     */
    private void reMakeStringArrayFromWeb(ArrayList<String> list) {
        list.clear();
        mParser.setTop();
        String sc = "";
        while (sc != null) {
            sc = mParser.getNextString();
            if (sc != null) {
                if (sc.length() > 0)
                    list.add(sc);
                String sss = mParser.getHref();
                if (sss != null) {
                    if (sss.length() > 0) {
                    }
                }
            }
        }
    }

    private void lineNoDisplay(int pos) {
        int r = mArrayList.size();
        String msg = "Line " + pos + " / " + r;
        mTextViewBrl.setText(msg);
    }

    /**
     * Updates the percentage label and the jump buttons' descriptions, so a screen reader hears
     * the current position on those buttons.
     */
    private void setProgressValue(int value) {
        mTxtViewPrgrs.setText(value + "%");
        String msg = "カーソルを進める、現在、" + value + "%の位置";
        mBtnJumpDown.setContentDescription(msg);
        msg = "カーソルを戻す、現在、" + value + "%の位置";
        mBtnJumpUp.setContentDescription(msg);
    }

    private AccessibilityManager mAccessibilityManager;

    /**
     * A 10 ms pulse, using VibrationEffect above API 25.
     */
    private void vibrate() {
        boolean b = mVibrator.hasVibrator();
        if (b) {
            if (Build.VERSION.SDK_INT > 25) {
                VibrationEffect ve = VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE);
                mVibrator.vibrate(ve);
            } else {
                mVibrator.vibrate(10);
            }
        }
    }

    /**
     * Yes flips the option, saves it, and restarts this screen with the same intent and no
     * animation, so onCreate and onResume apply the new accessibility setup.
     */
    private void talkbackUsingOkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String msg;
        if (mTalkbackUsing)
            msg = getString(R.string.talkback_using_msg1);
        else
            msg = getString(R.string.talkback_using_msg2);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mTalkbackUsing = !mTalkbackUsing;
                putParameter();
                //  設定を反映するため画面を作り直す
                final Intent intent = getIntent();
                DTalkerHelp_MainActivity.this.overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                DTalkerHelp_MainActivity.this.overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertDialog.show();
    }

    /**
     * A temporary engine connection lists installed engines and the system default, then is shut
     * down. Engines whose package starts with the fixed prefix are listed, plus, when allowed,
     * engines whose name starts with the default, and the current engine is preselected.
     */
    private void selectTts() {
        TextToSpeech tts = new TextToSpeech(this, null);
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        String def = tts.getDefaultEngine();
        tts.shutdown();
        tts = null;
        final List<TextToSpeech.EngineInfo> EngineList = new ArrayList<TextToSpeech.EngineInfo>();
        for (TextToSpeech.EngineInfo ei : engines) {
            if (ei.name.startsWith("jp.co.dorvavio")) {
                EngineList.add(ei);
            }
        }
        if (mIsDefTtsAvail) {
            for (TextToSpeech.EngineInfo ei : engines) {
                if (!ei.name.startsWith("jp.co.dorvavio")) {
                    if (ei.name.startsWith(def)) {
                        EngineList.add(ei);
                    }
                }
            }
        }
        if (EngineList.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        TextToSpeech.EngineInfo ei;
        mWhich = -1;
        for (int i = 0; i < EngineList.size(); i++) {
            ei = EngineList.get(i);
            if (mDefaultEngine.equals(ei.name)) {
                mWhich = i;
            }
            sb.append(ei.label + ",");
        }
        String cs[] = null;
        cs = sb.toString().split(",");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.menu_dthelp_select_tts));
        alertDialog.setSingleChoiceItems(cs, mWhich, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWhich = which;
            }
        });
        // OK posts TTS_CHANGE with the chosen engine's package name; with nothing chosen it does
        // nothing.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mWhich < 0)
                    return;
                TextToSpeech.EngineInfo ei = EngineList.get(mWhich);
                String name = ei.name;
                Message msgR = mHandler.obtainMessage(TTS_CHANGE, name);
                mHandler.sendMessage(msgR);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        alertDialog.show();
    }

    ///
    /// 一段階遅い速度（1.0を上限）
    ///
    private float getDownSpeed() {
        int rateIndx = mRateIndx - 1;
        if (rateIndx < 0)
            rateIndx = 0;
        float rate = mRateTbl[rateIndx];
        return (rate > 1.0f) ? 1.0f : rate;
    }

    ///
    /// rate 0: 通常速度、1: 遅い速度、2: 文節ごとに文字の読みを付けて読む
    ///
    private void againSpeak(String text, int rate) {
        if (text == null)
            return;
        if (text != null) {
            if (text.length() == 0)
                return;
        }
        mTts.setPitch(mPitchDef);
        if (rate == 0) {
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
        } else {
            mTts.setSpeechRate(getDownSpeed());
        }
        if (rate != 2) {
            mTts.speak(text, "id_play");
            mTts.setSpeechRate(mRateTbl[mRateIndx]);
            return;
        }
        mSentence2.setSpeakingText(text, 0);
        mSentence2.setSpeakingMode(1);
        DTalkerHelp_SentenceGetter.SpeakRange range = mSentence2.getNowSpeaking();
        if (range == null)
            return;
        String str = range.getText();
        text = SSML_START + str;
        if (!str.endsWith("、") && !str.endsWith("。")) {
            text += "、";
        }
        text += SSML_SAY_AS_S1 + str + SSML_SAY_AS_E;
        text += SSML_END;
        mTts.setSpeechRate(getDownSpeed());
        mTts.speak(text, "id_again");
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
    }

    /**
     * Speaks the next phrase in the same SSML form; after the last phrase, reading advances
     * through TTS_PLAY_NEXT only if it is playing.
     */
    private void againSpeak_next() {
        DTalkerHelp_SentenceGetter.SpeakRange range = mSentence2.getNextSpeaking();
        if (range == null) {
            if (mPaused == false) {
                Message m = mHandler.obtainMessage(TTS_PLAY_NEXT, 0, 0);
                mHandler.sendMessage(m);
            }
            return;
        }
        String str = range.getText();
        String text = SSML_START + str;
        if (!str.endsWith("、") && !str.endsWith("。")) {
            text += "、";
        }
        text += SSML_SAY_AS_S1 + str + SSML_SAY_AS_E;
        text += SSML_END;
        mTts.setSpeechRate(getDownSpeed());
        mTts.speak(text, "id_again");
        mTts.setPitch(mPitchDef);
        mTts.setSpeechRate(mRateTbl[mRateIndx]);
    }

    /**
     * Converts the page source on a new thread, through the HTML parser or aozoraExecute depending
     * on mIsHtml, and posts the text to the Handler with the given message code.
     */
    private void htmlToTextConvert(String src, int msg) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String str = "";
                if (mIsHtml) {
                    if (mParser != null) {
                        mSentence.setCrlfMode(1);
                        str = mParser.htmlToText(src);
                    }
                } else {
                    str = aozoraExecute(src);
                }
                Message m = mHandler.obtainMessage(msg, 0, 0, str);
                mHandler.sendMessage(m);
            }
        });
        thread.start();
    }

    /**
     * Selected row of the braille list, set by the navigation buttons and accessibility focus.
     */
    private int mNowPos = 1;

    ///
    /// 読み上げ中の文字列をWebView上で検索して強調する
    ///
    private void inverse(String str, boolean dir) {
        String work = str.trim();
        if (work.length() == 0)
            return;
        //  右側の空白を取り去る
        int right;
        while (work.length() > 0) {
            right = work.length() - 1;
            if (!"　".contains(work.substring(right))) {
                break;
            }
            work = work.substring(0, right);
            work = work.trim();
        }
        mWebViewFindAllAsync(work.trim(), dir);
    }

    /**
     * Searches only up to the first 。 when the sentence continues past it; strings under 5
     * characters are not highlighted. When going back, findNext(false) moves to the previous
     * match.
     */
    private void mWebViewFindAllAsync(String v, boolean d) {
        String inv = v.trim();
        if (inv.contains("。")) {
            if (!inv.endsWith("。")) {
                int off = inv.indexOf("。") + 1;
                inv = inv.substring(0, off);
            }
        }
        if (inv.length() < 5)
            return;
        mStrWork = v;
        mWebView.setFindListener(new WebView.FindListener() {
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean idDoneCounting) {
            }
        });
        mWebView.findAllAsync(inv);
        if (!d) {
            mWebView.findNext(BACK);
        }
    }

    private String mStrWork;

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            int r = url.lastIndexOf("#Return");
            if (r > 0) {
                finish();
                return;
            }
            setupJscript(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("market")) {
                Message m = mHandler.obtainMessage(MARKET, 0, 0, url);
                mHandler.sendMessage(m);
                return true;
            }
            if (url.startsWith("#Return")) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                return true;
            }
            return false;
        }

        /**
         * Older overload with the same handling for platforms that call the string form.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("market")) {
                Message m = mHandler.obtainMessage(MARKET, 0, 0, url);
                mHandler.sendMessage(m);
                return true;
            }
            if (url.startsWith("#Return")) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(TAG, "SSL error");
            DTalkerHelp_SslAlertDialog errdlg = new DTalkerHelp_SslAlertDialog(handler, DTalkerHelp_MainActivity.this);
            errdlg.show();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "onReceivedError:" + error.toString());
        }

        ///
        /// 本文を取得するスクリプトを読み込んで実行する
        ///
        void setupJscript(WebView v) {
            AssetManager am = getResources().getAssets();
            InputStream is = null;
            BufferedReader bufferReader = null;
            StringBuilder stringBuilder = new StringBuilder();
            String stringData = "";
            try {
                if (mIsHtml) {
                    is = am.open("webscriptInnerHtmlForHelpLib.js");
                } else {
                    is = am.open("webscriptInnerTextForHelpLib.js");
                }
                bufferReader = new BufferedReader(new InputStreamReader(is));
                while ((stringData = bufferReader.readLine()) != null) {
                    stringBuilder.append(stringData + "\n");
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (bufferReader != null) {
                        bufferReader.close();
                    }
                } catch (IOException e) {
                }
            }
            final String script = stringBuilder.toString();
            String str = "javascript:" + script;
            v.loadUrl(str);
        }
    }

    private boolean inKeyguardRestrictedInputMode_OldApi(KeyguardManager k) {
        return k.inKeyguardRestrictedInputMode();
    }

    ///
    /// JavaScriptから本文を受け取る
    ///
    @JavascriptInterface
    public void viewSource(String src) {
        if (mSleeping) return;
        KeyguardManager k = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (inKeyguardRestrictedInputMode_OldApi(k)) return;
        } else {
            if (k.isKeyguardLocked()) return;
        }
        if (!mViewSourceData.equals(src) && mRotationStart == 0) {
            htmlToTextConvert(src, REFORM_TEXT_DONE);
        }
        mViewSourceData = src;
    }

    ///
    /// Shift-JIS or Utf-8
    ///
    private int sjis, utf8;

    ///
    /// 文字コード判定関数
    /// 0: 不明、1: UTF-8、2: Shift-JIS
    ///
    private int encodingDetect(byte[] data) {
        final int CODE_UNKNOWN = 0;
        final int CODE_UTF8 = 1;
        final int CODE_SJIS = 2;

        int codeIndex = CODE_UNKNOWN;
        boolean bl, bs;
        bl = isUTF8(data);
        bs = isShiftJis(data);
        if (bl == true && bs == false) {
            codeIndex = CODE_UTF8;
        } else if (bl == false && bs == true) {
            codeIndex = CODE_SJIS;
        } else if (bl == true && bs == true) {
            if (sjis < utf8) {
                codeIndex = CODE_UTF8;
            } else {
                codeIndex = CODE_SJIS;
            }
        } else {
            codeIndex = CODE_UNKNOWN;
        }
        return codeIndex;
    }

    /**
     * Walks the bytes; half-width kana 0xA1 to 0xDF count as single bytes, and any other byte
     * above 0x7F must start a valid two-byte pair. For example 0x82 0xA0 is a valid pair and adds
     * 2 to sjis, while 0xA0 0x41 fails at once.
     */
    private boolean isShiftJis(byte[] b) {
        int dataLength = 0;
        int i = 0;
        int c = 0, d = 0;
        boolean flag = true;

        dataLength = b.length;

        sjis = 0;
        for (i = 0; i < dataLength; i++) {
            c = b[i];
            c = c & 0x00FF;

            //  半角カナ(0xA1～0xDF)以外の0x80以上は2バイト文字の第1バイトとみなす
            if ((c > 0x7F) && ((c < 0xA1) || (c > 0xDF)) && (i < dataLength - 1)) {
                i++;
                d = b[i];
                d = d & 0x00FF;
                // shift_jisの第1バイトは0x81～0x9F、0xE0～0xFC
                if (!((c >= 0x81) && (c <= 0x9F)) && !((c >= 0xE0) && (c <= 0xFC))) {
                    flag = false;
                    break;
                }
                // shift_jisの第2バイトは0x40～0x7E、0x80～0xFC
                if (!((d >= 0x40) && (d <= 0x7E)) && !((d >= 0x80) && (d <= 0xFC))) {
                    flag = false;
                    break;
                }
                sjis += 2;
            }
        }
        return flag;
    }

    /**
     * Counts bytes in valid two-byte, three-byte, BOM and four-byte sequences into utf8 and skips
     * past each match; for example E3 81 82 adds 3. Sequences that match no form are passed over,
     * and false is returned only when such a byte sits three from the end.
     */
    private boolean isUTF8(byte[] b) {
        int dataLength = 0;
        int i = 0, next = 0;
        int c1 = 0, c2 = 0, c3 = 0, c4 = 0;
        boolean flag = true;

        dataLength = b.length;

        utf8 = 0;
        for (i = 0; i < dataLength; i++) {
            c1 = b[i];
            c1 = c1 & 0x00FF;

            if ((c1 > 0x7F) && (i < dataLength - 1)) {
                next = i + 1;
                c2 = b[next] & 0x00FF;

                //UTF-8は第1バイトが0xC0~0xDFなら2バイトで構成される
                //UTF-8は第2バイト以降は0x80~0xBFの範囲を使用する(64文字)
                if ((c1 >= 0xC0) && (c1 <= 0xDF) && (c2 >= 0x80) && (c2 <= 0xBF)) {
                    utf8 += 2;
                } else {
                    if (i >= dataLength - 2)
                        continue;
                    next = i + 2;
                    c3 = b[next] & 0x00FF;

                    // BOM
                    if (c1 == 0xEF && c2 == 0xBB && c3 == 0xBF) {
                        utf8 += 3;

                        //UTF-8は第1バイトが0xE0～0xEFなら3バイトで構成される
                    } else if ((c1 >= 0xE0) && (c1 <= 0xEF) && (c2 >= 0x80) && (c2 <= 0xBF)
                            && (c3 >= 0x80) && (c3 <= 0xBF)) {
                        utf8 += 3;
                    } else {
                        if (i >= dataLength - 3) {
                            flag = false;
                            break;
                        }
                        next = i + 3;
                        c4 = b[next] & 0x00FF;

                        //UTF-8は第1バイトが0xF0～0xF7なら4バイトで構成される
                        if ((c1 < 0xF0) || (c1 > 0xF7) || (c2 < 0x80) || (c2 > 0xBF)
                                || (c3 < 0x80) || (c3 > 0xBF) || (c4 < 0x80) || (c4 > 0xBF)) {
                            continue;
                        }
                        utf8 += 4;
                    }
                }
                //  読んだバイトを飛ばす
                i = next;
            }
        }
        return flag;
    }

    ///
    /// read from File
    ///
    private String readFile(String name, String enc) {
        String dd = name;
        String data = null;
        if (dd.startsWith("file://")) {
            if (!dd.startsWith("file:///android_asset/"))
                dd = dd.substring(7);
        }
        try {
            FileInputStream fis = null;
            File ff = new File(dd);
            fis = new FileInputStream(ff);
            byte bytes[];
            int byteLength = fis.available();
            bytes = new byte[byteLength];
            fis.read(bytes);
            fis.close();
            int code = 0;
            if (enc != null) {
                if (enc.length() != 0) {
                    if (!enc.equals("Auto")) {
                        if (enc.equalsIgnoreCase("UTF-8")) {
                            code = 1;
                        }
                        if (enc.equalsIgnoreCase("SJIS")) {
                            code = 2;
                        }
                    } else {
                        code = encodingDetect(bytes);
                    }
                } else {
                    code = encodingDetect(bytes);
                }
            } else {
                code = encodingDetect(bytes);
            }
            switch (code) {
                case 0:
                    data = new String(bytes);
                    break;
                case 1:
                    data = new String(bytes, "UTF-8");
                    break;
                case 2:
                    data = new String(bytes, "SJIS");
                    break;
                default:
                    data = "";
                    break;
            }
        } catch (FileNotFoundException ex) {
            data = ex.getMessage();
        } catch (IOException ex) {
            data = ex.getMessage();
        }
        return data;
    }

    ///
    /// 青空文庫のルビ《》と注記［＃］を取り除く
    ///
    private String aozoraExecute(String str) {
        StringBuilder sb = new StringBuilder("");
        String txt = str;
        int al = txt.length();
        int ps1 = 0;
        for (int i = 0; i < al; i++) {
            ps1 = txt.indexOf("《", i);
            if (ps1 < 0) {
                sb.append(txt.substring(i));
                break;
            }
            sb.append(txt.substring(i, ps1));         //  《の手前（含まず）
            i = txt.indexOf("》", ps1 + 1);             //  》の位置（次は》の後から）
            if (i < 0) {
                sb.append(txt.substring(ps1));  //  閉じていない場合は《から後を残す
                break;
            }
        }
        StringBuilder dst2 = new StringBuilder("");
        txt = sb.toString();
        sb = null;
        ps1 = 0;
        al = txt.length();
        for (int i = 0; i < al; i++) {
            ps1 = txt.indexOf("［＃", i);
            if (ps1 < 0) {
                dst2.append(txt.substring(i));
                break;
            }
            dst2.append(txt.substring(i, ps1));         //  ［＃の手前（含まず）
            i = txt.indexOf("］", ps1 + 1);             //  ］の位置（次は］の後から）
            if (i < 0) {
                dst2.append(txt.substring(ps1));  //  閉じていない場合は［＃から後を残す
                break;
            }
        }
        return dst2.toString().replace("｜", "");
    }

    private String readAssetsFile(String filePath) {
        String data = "";
        if (filePath.startsWith("file:///android_asset/"))
            filePath = filePath.replaceFirst("file:///android_asset/", "");
        BufferedReader bufferReader = null;
        InputStream is = null;
        StringBuilder stringBuilder = new StringBuilder();
        String stringData = "";
        try {
            is = mContext.getAssets().open(filePath);
            bufferReader = new BufferedReader(new InputStreamReader(is));
            while ((stringData = bufferReader.readLine()) != null) {
                stringBuilder.append(stringData + "\n");
            }
        } catch (IOException e) {
            Log.e("ERROR", e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (Exception ex) {
            }
        }
        data = stringBuilder.toString();
        return data;
    }

    /**
     * Yes starts the document-creation flow in fileSave; No and cancel do nothing.
     */
    private void saveFileDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String msg = getString(R.string.menu_dthelp_file_save_msg);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fileSave();
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertDialog.show();
    }

    /**
     * Suggests the title without a ".txt" ending as the file name and asks the system document
     * picker for a new text file; the result arrives in mStartForResult.
     */
    private void fileSave() {
        CharSequence s = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance());
        String fn = mTitle;
        if (fn.endsWith(".txt")) {
            fn = fn.substring(0, fn.length() - 4);
        }
        Objects.toString(s);
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, fn);
        mStartForResult.launch(i);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. On OK it looks up the display name for the toast and writes mHelpContent in the
     * platform default charset; write errors are only logged.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent i = result.getData();
                        if (i.getData() != null) {
                            Uri uria = i.getData();
                            String strName = null;
                            Cursor cursor = getContentResolver().query(uria, null, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                        if (nameIndex >= 0) {
                                            strName = cursor.getString(nameIndex);
                                        }
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            try {
                                OutputStream oss = getContentResolver().openOutputStream(uria);
                                oss.write(mHelpContent.getBytes());
                                oss.close();
                                Toast.makeText(mContext, strName + " として保存しました。", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                }
            });

    ///
    /// 読み上げ開始行を設定する（0は先頭から）
    ///
    private void setStartOffset(int lno) {
        if (mIsWeb && !mTalkback) {
            if (lno >= mParser.getLineMax()) {
                lno = mParser.getLineMax() - 1;
            }
            if (lno == 0) lno = -1;
            mParser.setNowLineCnt(lno);
            mParser.setNowSentenceCnt(-1);
            mParser.setNowLetterCnt(-1);
        } else {
            if (lno >= mSentence.getLineMax()) {
                lno = mSentence.getLineMax() - 1;
            }
            if (lno == 0) lno = -1;
            mSentence.setNowLineCnt(lno);
            mSentence.setNowSentenceCnt(-1);
            mSentence.setNowLetterCnt(-1);
        }
    }

    /**
     * Defaults are rate index 3, an empty engine name and the option off.
     */
    private void getParameter() {
        SharedPreferences prefs = this.getSharedPreferences("_DTalkerHelp_", MODE_PRIVATE);
        if (prefs != null) {
            try {
                mRateIndx = prefs.getInt(PREF_TTS_SPEECH_RATE, 3);
                mDefaultEngine = prefs.getString(PREF_TTS_ENGINE_NAME, "");
                mTalkbackUsing = prefs.getBoolean(PREF_TALKBACK_USING, false);
            } catch (Exception e) {
                Log.e(TAG, "getParameter() error");
            }
        }
    }

    /**
     * commit writes synchronously, so the values are stored before onDestroy continues or the
     * screen restarts.
     */
    private void putParameter() {
        SharedPreferences prefs = this.getSharedPreferences("_DTalkerHelp_", MODE_PRIVATE);
        SharedPreferences.Editor l = prefs.edit();
        l.putInt(PREF_TTS_SPEECH_RATE, mRateIndx);
        l.putString(PREF_TTS_ENGINE_NAME, mDefaultEngine);
        l.putBoolean(PREF_TALKBACK_USING, mTalkbackUsing);
        l.commit();
    }

    /**
     * Only below API 31 is the read permission checked, and it is requested whenever not yet
     * granted.
     */
    private void checkReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return;
        int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Same as the read check, for write permission, and only when saving is enabled.
     */
    private void checkWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return;
        int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * From API 31 the default vibrator comes from VibratorManager; earlier versions use the
     * vibrator service directly.
     */
    private Vibrator getVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) mContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm.getDefaultVibrator();
        }
        return (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

}
