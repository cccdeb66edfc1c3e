/*
 * Sings a four-line birthday song with the DTalker TTS engine, showing each line as it is sung,
 * and lets the user edit the lyrics on another screen or share them as a rendered WAV file. The
 * lyric fields are kept as twenty slots, five per line, in mOnpuKasi. They are loaded from and
 * saved to SharedPreferences and turned into display text and song strings by DTalker_SongMake.
 * Playback is a chain: each engine bookmark is forwarded to mTtsHandler on the main thread, which
 * shows one line, sings it and requests the next bookmark, until bookmark 4 resets the controls.
 * DTalker_SongMake exists only after the engine reports that opening is done, so Play and both
 * menu actions return early before that.
 */
package jp.co.dorvavio.dtalker_android.happybirthday;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

public class DTalkerHappyBirthday extends AppCompatActivity {
    private static final String TAG = "DTHAPPY";
    private static final boolean DBG = false;        //for Debug

    /**
     * Shorthand used when adding each KasiView so it fills its frame in both directions.
     */
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * The four DATA keys each hold one song line as colon-separated fields. They serve as
     * SharedPreferences keys and also as Intent extra keys, both when launching the lyrics editor
     * and when reading its result.
     */
    protected static final String PREF_HAPPY_DATA1 = "dtalker_happybirthday_data1";
    protected static final String PREF_HAPPY_DATA2 = "dtalker_happybirthday_data2";
    protected static final String PREF_HAPPY_DATA3 = "dtalker_happybirthday_data3";
    protected static final String PREF_HAPPY_DATA4 = "dtalker_happybirthday_data4";
    protected static final String PREF_HAPPY_NAME = "dtalker_happybirthday_name";
    protected static final String PREF_MAN_WOMAN = "dtalker_happybirthday_man_woman";
    protected static final String PREF_VOICE = "dtalker_filespeak_voice";        //話者設定

    /**
     * Used as the Message.what for bookmark strings sent to mTtsHandler; the handler ignores every
     * other what.
     */
    protected static final int CALLBACK_DTS_BOOKMARK = 97;    //ブックマークコールバック
    /**
     * This and CALLBACK_HAPPY_KASI are request codes passed to onActivityResultNew by the two
     * result launchers.
     */
    protected static final int CALLBACK_HAPPY_SEND = 98;    //End of share send
    protected static final int CALLBACK_HAPPY_KASI = 99;    //End of HappyKaeuta

    private Context mContext;                    //コンテキストの退避
    private DTalkerTtsCntl mDTSS = null;
    /**
     * Stays null until onDtalkerOpenDone fires; every caller checks it or runs only after that
     * point.
     */
    private DTalker_SongMake mSongMake = null;

    // UI関係
    private EditText mEdit;
    private Button mBtnPlay;
    private ImageView mImageV;
    private RadioGroup mRadioG;
    private RadioButton mRadioM,mRadioW;
    private SeekBar mSeekBar;
    private FrameLayout[] mFrameV;
    /**
     * Seven views matching mFrameV one to one; the handler writes only indices 0 to 4, and the
     * third song line is split across views 2 and 3.
     */
    private KasiView[] mKasiView;
    private AnimationDrawable mAnimation;
    /**
     * Display text for each of the four lines, rebuilt from mOnpuKasi with spaces between fields;
     * the handler reads it back when showing a line.
     */
    private String[] mKasi;
    private String[] mOnpuKasi;

    //設定値の類をここに保持する
    private int mManOrWoman = 0;        //男声/女声 0=男声、1=女声
    /**
     * Stored voice number; its lowest bit is replaced by mManOrWoman whenever a voice is passed to
     * the engine.
     */
    private int mVoice;                    //DTalker Ttsで使う話者

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires. Results come back through onActivityResultNew with the
     * HAPPY_KASI code.
     */
    ActivityResultLauncher<Intent> mCALLBACK_HAPPY_KASI = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onActivityResultNew(DTalkerHappyBirthday.CALLBACK_HAPPY_KASI, result.getResultCode(), result.getData());
                }
            });

    /**
     * Result of the share chooser; it lands in onActivityResultNew, which reposts bookmark 5 to
     * refresh the lyric views.
     */
    ActivityResultLauncher<Intent> mCALLBACK_HAPPY_SEND = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onActivityResultNew(DTalkerHappyBirthday.CALLBACK_HAPPY_SEND, result.getResultCode(), result.getData());
                }
            });

    /**
     * Builds the UI and starts opening the engine. getParameter must run after mKasi, mOnpuKasi
     * and mEdit exist, and before openDTalker, because the voice passed there is built from the
     * loaded mVoice and mManOrWoman.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int ii;
        super.onCreate(savedInstanceState);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトファイルを読み込む
        setContentView(R.layout.dtalker_happybirthday);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.dtalker_happybirthday_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.dtalkericon72);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);    //戻るボタンの設定

        // Opening is asynchronous. When it completes, the song maker is created and bookmark 05 is
        // requested, so the handler fills the lyric views in grey and resets the controls.
        mDTSS = new DTalkerTtsCntl(this);
        mDTSS.setOnDtalkerTtsCntlOpenDoneListener(new DTalkerTtsCntl.DTalkerTtsCntlOpenDoneListener() {
            @Override
            public void onDtalkerOpenDone(int result) {
                mSongMake = new DTalker_SongMake(mDTSS);
                mDTSS.speakBookMark("05");
            }
        });
        // Only bookmarks matter here. Posting them through a main-looper Handler keeps all view
        // updates on the main thread, whichever thread delivers the callback.
        mDTSS.setOnDtalkerTtsCntlListener(new DTalkerTtsCntl.DTalkerTtsCntlListener() {
            @Override
            public void didFinishPlaying(int err) {}
            @Override
            public void nowPosition(int posi) {}
            @Override
            public void didGotRange(int posi, int len) {}
            @Override
            public void didGotString(String string){}
            @Override
            public void didGotBookMark(String string) {
                mTtsHandler.sendMessage(mTtsHandler.obtainMessage(CALLBACK_DTS_BOOKMARK, string));
            }
        });

        // 作りだした歌詞を保持する場所
        mKasi = new String[4];
        mKasi[0] = "";
        mKasi[1] = "";
        mKasi[2] = "";
        mKasi[3] = "";
        // 設定から読み込んだ歌詞を保持する場所
        mOnpuKasi = new String[20];

        //名前の入力エディット
        mEdit = findViewById(R.id.Happy_EditText01);
        mEdit.setText(getString(R.string.happy_name));
        mEdit.setContentDescription("名前の入力エリアです");
        // On the keyboard action the typed name is copied straight into view 3 and the keyboard is
        // hidden. Returning false leaves the default action handling in place.
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mKasiView[3].setKasi(mEdit.getText().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                return false;
            }
        });

        //パラメータの取り出し
        getParameter();

        //DTalkerのオープン
        mDTSS.openDTalker((mVoice & 0xfffe) + mManOrWoman);

        // 歌詞表示のフレーム群
        mFrameV = new FrameLayout[7];
        mKasiView = new KasiView[7];
        mFrameV[5] = findViewById(R.id.Happy_KasiFrame_Dummy1);
        mFrameV[0] = findViewById(R.id.Happy_KasiFrame_1);
        mFrameV[1] = findViewById(R.id.Happy_KasiFrame_2);
        mFrameV[2] = findViewById(R.id.Happy_KasiFrame_31);
        mFrameV[3] = findViewById(R.id.Happy_KasiFrame_32);
        mFrameV[4] = findViewById(R.id.Happy_KasiFrame_4);
        mFrameV[6] = findViewById(R.id.Happy_KasiFrame_Dummy2);
        for (ii = 0; ii < mFrameV.length; ++ii) {
            mKasiView[ii] = new KasiView(this);
            mFrameV[ii].addView(mKasiView[ii], new ViewGroup.LayoutParams(MP, MP));
        }

        // SeekBarの設定
        mSeekBar = findViewById(R.id.Happy_SeekBar01);
        // Progress runs from 0 to 190 and is later offset by 60, so the value sent to the engine
        // ranges from 60 to 250 and defaults to 110.
        mSeekBar.setMax(190);
        mSeekBar.setProgress(50);
        mSeekBar.setSecondaryProgress(50);

        // 表示イメージパターン
        mImageV = findViewById(R.id.Happy_ImageView01);
        mImageV.setBackgroundResource(R.drawable.anime1);
        mAnimation = (AnimationDrawable) mImageV.getBackground();

        //男声、女声のラジオボタン
        mRadioG = findViewById(R.id.Happy_RadioGroup01);
        mRadioM = findViewById(R.id.Happy_RadioButton01);
        mRadioM.setChecked(true);
        mRadioW = findViewById(R.id.Happy_RadioButton02);
        // Makes the radio state match the gender loaded by getParameter, overriding the
        // unconditional check just above.
        if (mManOrWoman == 0) {
            mRadioM.setChecked(true);
        } else {
            mRadioW.setChecked(true);
        }
        // Changing gender updates the idle image and switches the engine voice at once, keeping
        // the voice's upper bits.
        mRadioG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (mRadioM.isChecked()) {
                    mManOrWoman = 0;
                    mImageV.setBackgroundResource(R.drawable.mansl1);
                } else {
                    mManOrWoman = 1;
                    mImageV.setBackgroundResource(R.drawable.womansl1);
                }
                mDTSS.setVoice((mVoice & 0xfffe) + mManOrWoman);
            }
        });

        //playボタン
        mBtnPlay = findViewById(R.id.Happy_ButtonPlay);
        mBtnPlay.setText("Play");
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int ii;
                // This branch starts singing and the other one stops it; the button label is the
                // only state that tells them apart.
                if (mBtnPlay.getText() == "Play") {
                    if (mDTSS == null || mSongMake == null)
                        return;

                    //ボタン表示の切替とラジオボタンの無効化
                    mBtnPlay.setText("Stop");
                    mRadioM.setEnabled(false);
                    mRadioW.setEnabled(false);

                    //アニメーションの開始
                    if (mManOrWoman == 0) {
                        mImageV.setBackgroundResource(R.drawable.anime1);
                    } else {
                        mImageV.setBackgroundResource(R.drawable.anime2);
                    }
                    mAnimation = (AnimationDrawable) mImageV.getBackground();
                    mAnimation.start();
                    mImageV.invalidate();

                    // 歌詞表示のクリア
                    for (ii = 0; ii < mKasiView.length; ++ii) {
                        mKasiView[ii].setKasi("");
                        mKasiView[ii].setTextColor(Color.BLACK);
                        mKasiView[ii].invalidate();
                    }
                    // 歌詞の展開
                    for (ii = 0; ii < 4; ++ii) {
                        mKasi[ii] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString().trim(), " ", ii);
                    }
                    mDTSS.speakBookMark("00");
                } else {
                    // stop any TTS
                    if (mDTSS != null) {
                        // After stopping, bookmark 04 is requested so the handler takes its end
                        // path, which stops the animation, re-enables the radio buttons and resets
                        // the label.
                        mDTSS.stop();
                        mDTSS.speakBookMark("04");
                    }
                    mRadioM.setEnabled(false);
                    mRadioW.setEnabled(false);
                    mBtnPlay.setText("Play");
                }
            }
        });
    }

    //
    //  画面が再開された時
    //
    @Override
    protected void onResume() {
        super.onResume();
    }

    //
    //  アプリが消された時
    //
    @Override
    protected void onDestroy() {
        //
        //	設定値の保存
        //
        putParameter();

        // DTTSの後始末
        if (mDTSS != null) {
            mDTSS.stop();
            mDTSS.release();
        }

        super.onDestroy();
    }

    //
    //  オプションメニューの用意
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_happy, menu);
        return true;
    }

    //
    // オプションメニューが選択された場合の処理
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both lyric actions first stop any song in progress and restore the idle controls, so the
        // handler chain does not keep running while another screen or the chooser is open.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            //    カエウタ・コラボ
            case R.id.menu_happy_lyrics: {
                if (mDTSS == null || mSongMake == null)
                    break;

                // Stop any TTS
                if (mDTSS.busy()) {
                    mDTSS.stop();
                    mDTSS.speakBookMark("04");
                }
                mRadioM.setEnabled(true);
                mRadioW.setEnabled(true);
                mBtnPlay.setText("Play");

                String sentence = mEdit.getText().toString();

                //  Launch HappyKaeuta
                Intent intent = new Intent(getApplicationContext(), jp.co.dorvavio.dtalker_android.happybirthday.DTalkerHappyKaeuta.class);
                intent.setAction(Intent.ACTION_VIEW);

                // 各設定の退避
                mManOrWoman = 1;
                if (mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01) {
                    mManOrWoman = 0;
                }
                int voice = (mVoice & 0xfffe);
                voice = voice + mManOrWoman;

                intent.putExtra("dtalker_happybirthday_voice", voice);
                intent.putExtra(PREF_HAPPY_DATA1, mSongMake.getKasiData(mOnpuKasi, "", ":", 0));
                intent.putExtra(PREF_HAPPY_DATA2, mSongMake.getKasiData(mOnpuKasi, "", ":", 1));
                intent.putExtra(PREF_HAPPY_DATA3, mSongMake.getKasiData(mOnpuKasi, "", ":", 2));
                intent.putExtra(PREF_HAPPY_DATA4, mSongMake.getKasiData(mOnpuKasi, "", ":", 3));
                intent.putExtra("dtalker_happybirthday_name", sentence);
                mCALLBACK_HAPPY_KASI.launch(intent);
                break;
            }

            //    Share
            case R.id.menu_happy_share: {
                if (mDTSS == null || mSongMake == null)
                    break;

                // stop any TTS
                if (mDTSS.busy()) {
                    mDTSS.stop();
                    mDTSS.speakBookMark("04");
                }
                mRadioM.setEnabled(true);
                mRadioW.setEnabled(true);
                mBtnPlay.setText("Play");

                // Create lyrics
                StringBuffer buf = new StringBuffer();
                for (int ii = 0; ii < 4; ++ii) {
                    buf.append(mSongMake.makeHappyBirthday(mOnpuKasi, mEdit.getText().toString(), ii));
                    mKasi[ii] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), " ", ii);
                }

                // 話者
                mManOrWoman = 1;
                if (mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01) {
                    mManOrWoman = 0;
                }
                int voice = (mVoice & 0xfffe);
                voice = voice + mManOrWoman;
                mDTSS.setVoice(voice);

                //音程の相対値
                int relative = mSeekBar.getProgress() + 60;
                String song = "T" + relative + "," + buf.toString();

                // 出力先の用意
                String dir = mContext.getFilesDir().getPath() + "/DTalkerDict";
                File tmpDirFile = new File(dir);
                if (!tmpDirFile.exists()) {
                    tmpDirFile.mkdirs();
                }
                String wavLpcFile = dir + "/HappyBirthday.wav";
                mDTSS.makePcmFile_Song(song, wavLpcFile, 0, 0);

                //Share送信(wavファイル)
                Intent tts_intent = new Intent(Intent.ACTION_SEND);
                tts_intent.setType("audio/x-wav");

                File file = new File(wavLpcFile);
                Uri uri = null;
                // The file is exposed through the package's FileProvider authority. If that fails,
                // only a log line is written and no chooser appears.
                try {
                    uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
                } catch (Exception e) {
                    Log.e("DTHAPPY", "FileProvider() error : " + e.toString());
                }
                if (uri != null) {
                    tts_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    tts_intent.putExtra(Intent.EXTRA_STREAM, uri);
                    tts_intent.putExtra(Intent.EXTRA_SUBJECT, "Happy Birthday");
                    // The share text is whatever views 2 and 3 currently show, which are the two
                    // parts of the third line.
                    tts_intent.putExtra(Intent.EXTRA_TEXT, mKasiView[2].getKasi() + "\n" + mKasiView[3].getKasi() + "\n");
                    mCALLBACK_HAPPY_SEND.launch(Intent.createChooser(
                            tts_intent, getString(R.string.happy_send_to)));
                }
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Handles both launcher results. On success from the editor, the four colon strings are
     * unpacked into the same slot layout that getParameter uses, and the name is restored. The
     * code in every case then posts bookmark 5 straight to the handler, which redraws the lyrics
     * in grey and resets the controls.
     */
    private void onActivityResultNew(int requestCode, int resultCode, Intent data) {
        if (requestCode == CALLBACK_HAPPY_KASI) {
            if (resultCode == RESULT_OK) {
                String btDtaStr;
                String dta1 = data.getExtras().getString(PREF_HAPPY_DATA1);
                // A limit of -1 keeps trailing empty fields, so "a:b:c:d:" yields five entries and
                // fills the fifth slot with an empty string. Each line must hold at most five
                // fields; more would overwrite the next line's slots.
                String[] dta2 = dta1.split(":", -1);
                for (int ii = 0; ii < dta2.length; ++ii)
                    mOnpuKasi[ii] = dta2[ii];
                dta1 = data.getExtras().getString(PREF_HAPPY_DATA2);
                dta2 = dta1.split(":", -1);
                for (int ii = 0; ii < dta2.length; ++ii)
                    mOnpuKasi[ii + 5] = dta2[ii];
                dta1 = data.getExtras().getString(PREF_HAPPY_DATA3);
                dta2 = dta1.split(":", -1);
                for (int ii = 0; ii < dta2.length; ++ii)
                    mOnpuKasi[ii + 10] = dta2[ii];
                dta1 = data.getExtras().getString(PREF_HAPPY_DATA4);
                dta2 = dta1.split(":", -1);
                for (int ii = 0; ii < dta2.length; ++ii)
                    mOnpuKasi[ii + 15] = dta2[ii];
                btDtaStr = data.getExtras().getString(PREF_HAPPY_NAME);
                mEdit.setText(btDtaStr);
            }
        }
        mTtsHandler.sendMessage(mTtsHandler.obtainMessage(CALLBACK_DTS_BOOKMARK, "05"));
    }

    // 設定を内部から読み込む
    private void getParameter() {
        // Defaults give four lines of five fields each, the third ending in an empty field. mKasi
        // receives each line with colons turned into spaces.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            String kasi;
            String[] dt;

            kasi = pref.getString(PREF_HAPPY_DATA1, "ハッピ:バース:デー:トゥ:ユ");
            mKasi[0] = kasi.replaceAll(":", " ");
            dt = kasi.split(":", -1);
            for (int ii = 0; ii < dt.length; ++ii)
                mOnpuKasi[ii] = dt[ii];

            kasi = pref.getString(PREF_HAPPY_DATA2, "ハッピ:バース:デー:トゥ:ユ");
            mKasi[1] = kasi.replaceAll(":", " ");
            dt = kasi.split(":", -1);
            for (int ii = 0; ii < dt.length; ++ii)
                mOnpuKasi[ii + 5] = dt[ii];

            kasi = pref.getString(PREF_HAPPY_DATA3, "ハッピ:バース:デー:ディア:");
            mKasi[2] = kasi.replaceAll(":", " ");
            dt = kasi.split(":", -1);
            for (int ii = 0; ii < dt.length; ++ii)
                mOnpuKasi[ii + 10] = dt[ii];

            kasi = pref.getString(PREF_HAPPY_DATA4, "ハッピ:バース:デー:トゥ:ユ");
            mKasi[3] = kasi.replaceAll(":", " ");
            dt = kasi.split(":", -1);
            for (int ii = 0; ii < dt.length; ++ii)
                mOnpuKasi[ii + 15] = dt[ii];

            kasi = pref.getString(PREF_HAPPY_NAME, getString(R.string.happy_name));
            mEdit.setText(kasi);

            // The voice and gender default to 0, meaning the male radio button and a voice whose
            // low bit is cleared.
            mVoice = pref.getInt(PREF_VOICE, 0);
            mManOrWoman = pref.getInt(PREF_MAN_WOMAN, 0);
        }
    }

    //
    //	設定値の保存
    //
    private void putParameter() {
        // The lyric lines, voice and gender are saved only once the song maker exists, while the
        // name is saved every time. commit writes synchronously, which suits a call made during
        // onDestroy.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        // Slot 14 is the fifth field of the third line; it is emptied before the lines are
        // rebuilt, matching the default third line whose last field is empty.
        mOnpuKasi[14] = "";
        if (mSongMake != null) {
            editor.putString(PREF_HAPPY_DATA1, mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), ":", 0));
            editor.putString(PREF_HAPPY_DATA2, mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), ":", 1));
            // The third line can contain a newline (the handler splits it across two views), and
            // it is removed so the stored string is one colon-separated line.
            editor.putString(PREF_HAPPY_DATA3, mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), ":", 2).replace("\n", ""));
            editor.putString(PREF_HAPPY_DATA4, mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), ":", 3));
            editor.putString(PREF_HAPPY_NAME, mEdit.getText().toString());
            editor.putInt(PREF_VOICE, mVoice);
            editor.putInt(PREF_MAN_WOMAN, mManOrWoman);
        }
        editor.putString(PREF_HAPPY_NAME, mEdit.getText().toString());

        editor.commit();
    }

    //
    //	歌詞表示ビュー
    //
    private class KasiView extends View {

        private String mKasi = "";
        private int mDisplayHeight, mDisplayWidth;
        private int mAlpha = 255;
        private int mTextColor = Color.BLACK;

        public KasiView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The size is cached here because onDraw lays text out from these values rather than
            // from the canvas.
            mDisplayWidth = w;
            mDisplayHeight = h;
        }

        public void setKasi(String k) {
            mKasi = k;
        }

        public String getKasi() {
            return mKasi;
        }

        public void setTextColor(int color) {
            mTextColor = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int height = mDisplayHeight;
            int width = mDisplayWidth;

            // An empty string draws nothing, which is how the views are blanked.
            if (mKasi.length() == 0)
                return;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            String[] kasi = mKasi.split("\n");
            int kasiLength = kasi.length;
            for (int ii = 0; ii < kasiLength; ++ii) {
                // Two spaces on each side keep the text away from the edges when it is centred or
                // squeezed.
                kasi[ii] = "  " + kasi[ii] + "  ";
            }

            // Each line gets an equal band, and the text size is half the band, capped at 72. A
            // height of 200 with one line gives a band of 200 and a size of 100, capped to 72; a
            // height of 100 with two lines gives a band of 50 and a size of 25.
            int lineSpace = height / kasiLength;
            int size = lineSpace - (int) (lineSpace * 0.5);
            if (size > 72)
                size = 72;

            paint.setTextSize(size);
            // 行の間隔と1行目のベースライン位置
            float lineHeight = lineSpace;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down far enough to centre the glyphs vertically in the first band.
            float drawPosY = (lineSpace / 2) - ((fontMetrics.ascent + fontMetrics.descent) / 2);
            // With two lines the spacing is recomputed from the text height, so the lines are not
            // simply one band apart.
            if (kasiLength == 2) {
                lineHeight = ((lineSpace - (fontMetrics.ascent + fontMetrics.descent)) * 2 / 3) + ((fontMetrics.ascent + fontMetrics.descent) / 2);
                drawPosY = lineHeight - ((fontMetrics.ascent + fontMetrics.descent) / 2);
            }

            paint.setAlpha(mAlpha);
            paint.setColor(mTextColor);
            paint.setFakeBoldText(true);
            for (int ii = 0; ii < kasiLength; ++ii) {
                float textWidth = paint.measureText(kasi[ii]);
                float fontScale = 1;
                // Text wider than the view is squeezed horizontally by width over textWidth: 400
                // pixels of text in a 300-pixel view gets a scale of 0.75 and a drawn width of
                // 300.
                if (textWidth > width) {
                    fontScale = width / textWidth;
                    paint.setTextScaleX(fontScale);
                    textWidth = textWidth * fontScale;
                }
                // Centres each line horizontally using the scaled width.
                float positionX = (width - textWidth) / 2;
                canvas.drawText(kasi[ii], positionX, (lineHeight * ii + drawPosY), paint);
            }
        }
    }

    //
    //	DTalker TTS からの割り込み処理
    //
    private final Handler mTtsHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int ii;

            if (msg.what != CALLBACK_DTS_BOOKMARK) {
                return true;
            }

            int result = Integer.parseInt((String) msg.obj);
            // Bookmark 5 rebuilds all four lines and fills views 0 to 4, splitting the third line
            // across views 2 and 3, and greys them as an idle preview.
            if (result == 5) {
                mKasi[0] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), " ", 0);
                mKasiView[0].setKasi(mKasi[0]);
                mKasi[1] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), " ", 1);
                mKasiView[1].setKasi(mKasi[1]);
                mKasi[2] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), " ", 2);
                String[] dt = mKasi[2].split("\n");
                if (dt.length > 0) {
                    mKasiView[2].setKasi(dt[0]);
                }
                if (dt.length > 1) {
                    mKasiView[3].setKasi(dt[1]);
                }
                mKasi[3] = mSongMake.getKasiData(mOnpuKasi, mEdit.getText().toString(), " ", 3);
                mKasiView[4].setKasi(mKasi[3]);
                //色を灰色にする
                for (ii = 0; ii < 5; ii++) {
                    mKasiView[ii].setTextColor(0xFFCCCCCC);
                    mKasiView[ii].invalidate();
                }
            }
            // Both 4 and 5 land here: the animation stops, controls return to idle, and the still
            // image for the chosen gender is shown. No further bookmark is requested, so the chain
            // ends.
            if (result > 3) {
                // アニメーションの停止
                mAnimation.stop();
                mRadioM.setEnabled(true);
                mRadioW.setEnabled(true);
                mBtnPlay.setText("Play");
                if (mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01) {
                    mImageV.setBackgroundResource(R.drawable.mansl1);
                } else {
                    mImageV.setBackgroundResource(R.drawable.womansl1);
                }
                return true;
            }
            // 歌詞の表示
            if (result == 2) {
                String[] kasi = mKasi[result].split("\n");
                if (kasi.length > 0) {
                    mKasiView[2].setKasi(kasi[0]);
                    mKasiView[2].invalidate();
                }
                if (kasi.length > 1) {
                    mKasiView[3].setTextColor(Color.RED);
                    mKasiView[3].setKasi(kasi[1]);
                    mKasiView[3].invalidate();
                }
            } else if (result == 3) {
                mKasiView[4].setKasi(mKasi[3]);
                mKasiView[4].invalidate();
            } else {
                mKasiView[result].setKasi(mKasi[result]);
                mKasiView[result].invalidate();
            }

            // 歌唱の実行
            String istr = mSongMake.makeHappyBirthday(mOnpuKasi, mEdit.getText().toString(), result);
            mManOrWoman = 1;
            if (mRadioG.getCheckedRadioButtonId() == R.id.Happy_RadioButton01) {
                mManOrWoman = 0;
            }
            if (mDTSS != null) {
                int voice = (mVoice & 0xfffe);
                voice = voice + mManOrWoman;
                mDTSS.setVoice(voice);
                //音程の相対値
                int relative = mSeekBar.getProgress() + 60;
                String song = "T" + relative + "," + istr;
                mDTSS.sing(song, 0);

                // The next bookmark is requested after this line's sing call, so 3 requests "04"
                // and the chain ends on its next pass.
                result++;
                mDTSS.speakBookMark("0" + result);
            }
            return true;
        }
    });

}
