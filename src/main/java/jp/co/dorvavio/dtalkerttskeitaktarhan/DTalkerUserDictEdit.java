/*
 * Lets the user add or edit one user-dictionary entry (a word, its reading and a part-of-speech
 * choice) and returns it to the launching activity. onCreate reads the starting values from the
 * intent and sets up the native dictionary engine through DTalkerTtsCntlAndroidTts. It then wires
 * the fields and buttons so that text changes, focus changes and button presses re-evaluate
 * whether the Add button is enabled. The speak buttons normalize the text through the engine and
 * play it on an Android TextToSpeech that is created on first use and shut down in onDestroy.
 * Voice recognition fills the word and derives its reading. Add normalizes both fields, registers
 * the entry with the engine, and finishes with a result code that tells a new entry from an edited
 * one.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

//==========================================================================
//  ユーザ辞書編集アクティビティ
//--------------------------------------------------------------------------
public class DTalkerUserDictEdit extends AppCompatActivity {

    /**
     * Keys of the launching intent's extras: USER_DICT_STR1 is the word, STR2 the reading, STR3
     * the part index (default 0) and USER_DICT_NEW the list position (default -1, meaning a new
     * entry).
     */
    public static final String USER_DICT_NEW = "user_dict_new";
    public static final String USER_DICT_STR1 = "user_dict_str1";
    public static final String USER_DICT_STR2 = "user_dict_str2";
    public static final String USER_DICT_STR3 = "user_dict_str3";
    /**
     * Keys of the result extras that callFinish fills: the normalized word, the normalized
     * reading, the part index and the position that was received.
     */
    public static final String USER_DICT_RESULT1 = "user_dict_rslt1";
    public static final String USER_DICT_RESULT2 = "user_dict_rslt2";
    public static final String USER_DICT_RESULT3 = "user_dict_rslt3";
    public static final String USER_DICT_RESULT4 = "user_dict_rslt4";

    /**
     * SSML prologue declaring Japanese; speakPhoneme places the phoneme element between this and
     * SSML_END.
     */
    private static final String SSML_START = "<?xml version=\"1.0\"?>\r\n"
            + "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\"\r\n"
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n"
            + "xsi:schemaLocation=\"http://www.w3.org/2001/10/synthesis\r\n"
            + "http://www.w3.org/TR/speech-synthesis/synthesis.xsd\"\r\n"
            + "xml:lang=\"ja\">\r\n";

    /**
     * The reading is appended directly after the opening quote of the ph attribute, and
     * SSML_PHONEME_END closes the attribute and the element.
     */
    private static final String SSML_PHONEME = "<phoneme alphabet=\"ipa\" ph=\"";

    private static final String SSML_PHONEME_END = "\"></phoneme>";

    private static final String SSML_END = "</speak>\r\n";

    //	音声認識要求の識別コード
    private static final int RECOG_REQUEST_CODE = 418;

    /**
     * Engine wrapper; mId is the handle returned by ics_native_LngSetup and is passed as the first
     * argument of every ics_ call in this class.
     */
    private DTalkerTtsCntlAndroidTts mDTS = null;
    private int mId = 0;
    private String mVoicePackageName = null;
    /**
     * Stays null until speakTTS first needs it; onDestroy shuts it down.
     */
    private TextToSpeech mTtsAndroid = null;

    /**
     * Below 0 for a new entry, 0 or more when editing an existing one; it locks the word field,
     * hides the options menu and selects the result code.
     */
    private int mPosition = 0;

    private EditText mTangoEdit = null;
    private EditText mYomiEdit = null;

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * AndroidX requires. recognitionInput launches it, and the recognizer's answer arrives here.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent hon = result.getData();
                    int resultCode = result.getResultCode();

                    // Only a successful recognition changes the fields; a cancelled recognition
                    // leaves them as they were.
                    if (resultCode == RESULT_OK) {
                        ArrayList<String> strings = hon.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String str = "";
                        // The first candidate is taken; an empty list leaves str as "", so the
                        // word field is cleared.
                        if (strings.size() > 0) {
                            str = strings.get(0);
                        }
                        // Only the word loses its ASCII spaces, so a result of "東京 タワー" becomes
                        // the word "東京タワー". The reading is converted from the unstripped string,
                        // first to kana and then through the engine's reading check.
                        String str2 = str.replace(" ", "");

                        mTangoEdit.setText(str2);

                        str2 = mDTS.ics_kanjiToKanaConvert(mId, str);
                        str2 = mDTS.ics_checkUsrDictWordKana(mId, str2);
                        mYomiEdit.setText(str2);

                        contextChangedCheck();
                    }
                }
            });

    //===============================================================================
    // Activity内オーバライド用メソッド
    //===============================================================================

    //	アクティビティ生成
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

//	    コンテントビューの構成
        setContentView( R.layout.userdictedit );

        Toolbar toolbar = findViewById(R.id.dtalker_user_dict_edit_toolbar);
        setSupportActionBar(toolbar);
        // Returns the toolbar just installed, so the icon, up arrow and title apply to it.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled( true );
        bar.setIcon(R.drawable.dtalkericon72);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.userDict_Title2));

//	    インテントの受信
        Intent intent = this.getIntent();

        String tango = intent.getStringExtra(USER_DICT_STR1);
        String yomi = intent.getStringExtra(USER_DICT_STR2);
        int part = intent.getIntExtra(USER_DICT_STR3, 0);
        // A missing position gives -1, so a launch without USER_DICT_NEW opens in new-entry mode.
        mPosition = intent.getIntExtra(USER_DICT_NEW, -1);

//	    パラメータの読み込みと辞書エンジンの初期化
        _Parameter par = new _Parameter(this);

        mVoicePackageName = par.getPackageName();
        mDTS = new DTalkerTtsCntlAndroidTts( this );
        // The dictionary path, the user dictionary path and the parameter file come from
        // _Parameter; the returned id identifies this session for all later engine calls.
        mId = mDTS.ics_native_LngSetup(
                par.getDTalkerDictPath(), par.getUserDictPath(), par.getParamFileName() );

        mTtsAndroid = null;

        // A single watcher is shared by both fields, and only afterTextChanged acts, so any change
        // in either field re-evaluates the Add button.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                contextChangedCheck();
            }
        };

        mTangoEdit = (EditText)findViewById( R.id.EditTextTango );
        mTangoEdit.addTextChangedListener( watcher );
        // Rechecks on every focus change and hides the soft keyboard when the word field loses
        // focus.
        mTangoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                contextChangedCheck();
                if( !hasFocus ) {
                    InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                }
            }
        });
        // Returning false leaves the key event unconsumed, so the key still reaches the field
        // after the check.
        mTangoEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                contextChangedCheck();
                return false;
            }
        });
        // Hides the keyboard on the IME action but returns false so the editor's default action
        // still runs.
        mTangoEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                return false;
            }
        });

        mYomiEdit = (EditText)findViewById( R.id.EditTextYomi );
        mYomiEdit.addTextChangedListener( watcher );
        mYomiEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                contextChangedCheck();
                if( !hasFocus ) {
                    InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                }
            }
        });
        mYomiEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                contextChangedCheck();
                return false;
            }
        });
        mYomiEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                return false;
            }
        });

        // Prefilling fires the watcher; a null extra leaves the field empty.
        if ( tango != null ) {
            mTangoEdit.setText( tango );
        }

        if ( yomi != null ) {
            mYomiEdit.setText( yomi );
        }

        RadioGroup rg = (RadioGroup)findViewById( R.id.RadioGroup01 );

        // Part indexes 0, 1 and 2 map to the three radio buttons in order. Any other value leaves
        // none checked, and callFinish then reads the entry as part 2 because it falls into its
        // else branch.
        switch ( part ) {
            case 0:
                rg.check( R.id.RadioButton01 );
                break;
            case 1:
                rg.check( R.id.RadioButton02 );
                break;
            case 2:
                rg.check( R.id.RadioButton03 );
                break;
            default:
                break;
        }

        //  漢字をTTSで発声
        ImageButton ib = (ImageButton)findViewById( R.id.ImageButtonKanjSpeak );
        // Content descriptions give each icon button a spoken label for accessibility services.
        ib.setContentDescription( this.getText( R.string.userDict_ContentDiscMsg01 ) );
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                // speakTango may replace the word field with the engine's normalized form before
                // speaking it.
                speakTango();
                contextChangedCheck();
            }
        });

        //  読みをTTSで発声
        ib = (ImageButton)findViewById( R.id.ImageButtonKanaSpeak );
        ib.setContentDescription( this.getText( R.string.userDict_ContentDiscMsg02 ) );
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                speakYomi();
                contextChangedCheck();
            }
        });

        //  音声認識による単語の入力
        ImageButton micButton = (ImageButton)findViewById( R.id.ImageButtonKanjMic );
        micButton.setContentDescription( this.getText( R.string.userDict_ContentDiscMsg03 ) );
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                recognitionInput();
                contextChangedCheck();
            }
        });

        //  アクセント変更
        ib = (ImageButton)findViewById( R.id.ImageButtonAccent );
        ib.setContentDescription( this.getText( R.string.userDict_ContentDiscMsg04 ) );
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                // accentChange rewrites the reading field and then plays the new reading.
                accentChange();
                contextChangedCheck();
            }
        });

//	    リストへの追加
        Button btn = (Button)findViewById( R.id.ButtonAdd );
        btn.setContentDescription( this.getText( R.string.userDict_Add ) );
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Code 1 validates and registers the entry; code 0 in the Cancel handler below
                // only closes the screen.
                callFinish( 1 );
            }
        });

//	    キャンセル
        btn = (Button)findViewById( R.id.ButtonCancel );
        btn.setContentDescription( this.getText( R.string.userDict_Cancel ) );
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                callFinish( 0 );
            }
        });

        Configuration cfg = getResources().getConfiguration();

        // The radio group is looked up as a LinearLayout to change its orientation, since
        // RadioGroup extends LinearLayout.
        LinearLayout rl = (LinearLayout)findViewById( R.id.RadioGroup01 );

        //  横画面では品詞の選択肢を横に並べる
        if ( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            rl.setOrientation( LinearLayout.HORIZONTAL );
        }

        //  既存項目の編集時は単語を変更できない
        if ( mPosition < 0 ) {
            mTangoEdit.setEnabled( true );
            mTangoEdit.setFocusable( true );
            micButton.setEnabled( true );
        } else {
            mTangoEdit.setEnabled( false );
            mTangoEdit.setFocusable( false );
            micButton.setEnabled( false );
        }

        // Sets the initial state of the Add button after the fields have been prefilled.
        contextChangedCheck();
    }

    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );

        // Returning false keeps the menu hidden while editing, which matches the disabled mic
        // button; for new entries the menu offers the same recognition as the mic.
        if ( mPosition >= 0 ) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.userdicteditmenu, menu );
        return true;
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {

        int itemId = item.getItemId();
        switch ( itemId ) {
            case R.id.menu_recognition:
                recognitionInput();
                break;

            // The toolbar's up arrow behaves like Back; no result is set on this path, so the
            // caller receives the activity default of RESULT_CANCELED.
            case android.R.id.home:
                this.onBackPressed();
                break;

            default:
                break;
        }

        // Reports every item as handled, including unknown ones.
        return true;
    }

    //	アクティビティ停止時
    @Override
    protected void onStop() {

        super.onStop();
    }

    //	アクティビティ一時停止時
    @Override
    protected void onPause() {

        super.onPause();
    }

    //	アクティビティ終了時
    @Override
    protected void onDestroy() {

        // Releases the speech engine; it is only non-null if something was spoken during this
        // activity.
        if ( mTtsAndroid != null ) {
            mTtsAndroid.shutdown();
        }

        mTtsAndroid = null;

        super.onDestroy();
    }

    //	アクティビティ再開時
    @Override
    public void onRestart() {

        super.onRestart();
    }

    //	アクティビティ開始時
    @Override
    public void onStart() {

        super.onStart();
    }

    //===============================================================================
    //	Android TTSによる発声（発話ID指定版）
    //===============================================================================
    private int speakNewTts( String text, HashMap<String, String> myHashAlarm ) {
        // The map argument is ignored. QUEUE_FLUSH drops any queued speech, and every utterance
        // uses the fixed id "999".
        return mTtsAndroid.speak( text, TextToSpeech.QUEUE_FLUSH, null, "999" );
    }

    //	Android TTSによる発声（パラメータマップ版）
    private int speakOldTts( String text, HashMap<String, String> myHashAlarm ) {
        // Uses the older overload that takes parameters as a HashMap instead of a Bundle and an
        // utterance id.
        return mTtsAndroid.speak( text, TextToSpeech.QUEUE_FLUSH,
                myHashAlarm );
    }

    //	Android TTSの発声処理
    private void speakTTS( final String text ) {
        // On the first call the engine is built with mVoicePackageName as the engine package, and
        // the text is spoken from onInit only if initialization reports SUCCESS; on failure
        // nothing is spoken and no message appears. Later calls speak at once.
        if ( mTtsAndroid == null ) {
            mTtsAndroid = new TextToSpeech( DTalkerUserDictEdit.this,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit( int status ) {
                            if ( status == TextToSpeech.SUCCESS ) {
                                speakNewTts( text, null );
                            }
                        }
                    }, mVoicePackageName );

        } else {
            speakNewTts( text, null );
        }
    }

    //	特定音素列の発音
    private void speakPhoneme( String yomi ) {
        // For a reading R the result is the prologue, then <phoneme alphabet="ipa"
        // ph="R"></phoneme>, then </speak>, so the engine pronounces R as a phoneme string instead
        // of reading it as text.
        String text = SSML_START +
                SSML_PHONEME +
                yomi +
                SSML_PHONEME_END +
                SSML_END;

        speakTTS( text );
    }

    //	単語登録用TTSの停止
    private void stopTTS() {
        if ( mTtsAndroid != null ) {
            mTtsAndroid.stop();
        }
    }

    //	選択された漢字列の発話
    private void speakTango() {

        String str = mTangoEdit.getText().toString();
        // An empty word returns without touching the engine or the speech.
        if ( str.length() == 0 ) {
            return;
        }

        // The engine normalizes the word, and a null answer falls back to the typed text. The
        // field is rewritten only when the text differs, so an unchanged word does not re-fire the
        // watcher.
        String newStr = mDTS.ics_checkUsrDictWordKanj( mId, str );
        if ( newStr == null ) {
            newStr = str;
        }
        if ( !str.equals( newStr ) ) {
            mTangoEdit.setText( newStr );
        }

        // Stops any current utterance; the flush in speakNewTts also discards anything queued.
        stopTTS();

        // Speaks the word, an ideographic full stop (U+3002) and then the string
        // ics_makeSyosaiStringForIME returns for that word.
        speakTTS( newStr + "\u3002" +
                mDTS.ics_makeSyosaiStringForIME( mId, newStr ) );
    }

    //	選択された読みの発音
    private void speakYomi() {

        String str = mYomiEdit.getText().toString();
        if ( str.length() == 0 ) {
            return;
        }

        // Same normalization as in speakTango, applied to the reading with the kana check.
        String newStr = mDTS.ics_checkUsrDictWordKana( mId, str );
        if ( newStr == null ) {
            newStr = str;
        }
        if ( !str.equals( newStr ) ) {
            mYomiEdit.setText( newStr );
        }

        // The reading is played through SSML so the engine pronounces it exactly as written.
        speakPhoneme( newStr );
    }

    //	アクセント変更
    private void accentChange() {
        String str = mYomiEdit.getText().toString();
        if ( str.length() == 0 ) {
            return;
        }
        // The engine returns the reading with its accent changed. Writing it back and then calling
        // speakYomi re-normalizes and plays it, so the user hears each change.
        str = mDTS.ics_accentChange( mId, str );
        mYomiEdit.setText( str );

        speakYomi();
    }

    //	音声認識による単語のインプット
    private void recognitionInput() {

        // If no activity can handle the recognition intent, the exception is caught and reported
        // in a toast instead of crashing; results arrive in the mStartForResult callback.
        try {
//		        (1)RecognizerIntentを生成
//		        (2)インテントに「言語モデル」と「プロンプト」を設定
            Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
            intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
            // The free-form model lets any phrase be recognized; the prompt string is shown in the
            // recognizer's dialog.
            intent.putExtra( RecognizerIntent.EXTRA_PROMPT, "VoiceRecognitionTest" );//起動したダイアログに出る文字
            //		        (3)インテント発行
            mStartForResult.launch( intent );
        } catch ( ActivityNotFoundException  ex ){
            Toast.makeText( this, "ActivityNotFoundException", Toast.LENGTH_LONG ).show();
        }
    }

    //	アクティビティの終了
    private void callFinish( int rslt ) {

        // Only code 1 saves; any other code cancels without returning data.
        if ( rslt == 1 ) {
            // Both fields pass through the engine's checks, and a null or empty answer for either
            // rejects the save, even though the Add button only checked that the raw texts were
            // non-empty.
            String tango = mDTS.ics_checkUsrDictWordKanj( mId, mTangoEdit.getText().toString() );
            String yomi = mDTS.ics_checkUsrDictWordKana( mId, mYomiEdit.getText().toString() );

            if ( tango != null && yomi != null &&
                    tango.length() != 0 && yomi.length() != 0 ) {

                RadioGroup rg = (RadioGroup)findViewById( R.id.RadioGroup01 );
                int id = rg.getCheckedRadioButtonId();
                int part = 0;
                // A checked third button, or no checked button at all (id -1), both give part 2.
                if ( id == R.id.RadioButton01 ) {
                    part = 0;
                } else if ( id == R.id.RadioButton02 ) {
                    part = 1;
                } else {
                    part = 2;
                }
                int ptsb = 0;
                int ptsf = 0;
                // Each part index selects a fixed pair passed to ics_addUsrDict: 0 gives 96 and
                // 49, 1 gives 96 and 48, and 2 gives 80 and 48.
                switch ( part ) {
                    case 0:
                        ptsb = 96;
                        ptsf = 49;
                        break;
                    case 1:
                        ptsb = 96;
                        ptsf = 48;
                        break;
                    case 2:
                        ptsb = 80;
                        ptsf = 48;
                        break;
                    default:
                        break;
                }

                // The entry is registered with the engine before returning, and the caller
                // receives the same normalized strings that were registered.
                mDTS.ics_addUsrDict( mId, tango, yomi, ptsb, ptsf );

                Intent intent = new Intent();
                intent.putExtra( USER_DICT_RESULT1, tango );
                intent.putExtra( USER_DICT_RESULT2, yomi );
                intent.putExtra( USER_DICT_RESULT3, part );
                intent.putExtra( USER_DICT_RESULT4, mPosition );
                // RESULT_FIRST_USER marks a new entry and RESULT_OK an edit, so the caller can
                // insert or replace; the position is echoed back for the replace case.
                if ( mPosition < 0 ) {
                    setResult( RESULT_FIRST_USER, intent );
                } else {
                    setResult( RESULT_OK, intent );
                }
                finish();
            } else {
                // On rejection the fields show the engine's normalized values and a toast explains
                // why, and the activity stays open for correction.
                mTangoEdit.setText( tango );
                mYomiEdit.setText( yomi );
                contextChangedCheck();

                Toast toast = Toast.makeText( this, R.string.userDict_Msg7, Toast.LENGTH_SHORT );
                toast.show();
            }
        } else {
            setResult( RESULT_CANCELED );
            finish();
        }

    }

    // 表記・読の両方が入力されたら「追加」ボタンが活性化される。
    private void contextChangedCheck() {
        // Compares raw lengths only, so Add is enabled whenever both fields hold text; the engine
        // checks in callFinish can still reject the entry.
        Button btn = (Button)findViewById( R.id.ButtonAdd );
        if ( mTangoEdit.getText().length() != 0 && mYomiEdit.getText().length() != 0 ) {
            btn.setEnabled( true );
        } else {
            btn.setEnabled( false );
        }
    }
}
