/*
 * Lets the user choose organ settings (keyboard preset, lyric entry, voice, tone, effect),
 * starting from the extras of the launching intent and returning them in a RESULT_OK intent when
 * the screen is left by Back or the toolbar home button. The lyric spinner is backed by one of
 * three lists: a fixed do-re-mi list from resources, and a hamming list and a lyric list that are
 * read from files under the app's files directory, with resource arrays as a fallback. The
 * keyboard spinner decides which list the lyric spinner shows and whether the new and edit buttons
 * are enabled. New and edit open the lyric input screen through one activity-result launcher. The
 * returned text is appended to the current list or replaces an entry in it, and both editable
 * lists are written back to their files on leaving.
 */
package jp.co.dorvavio.dtalker_android.organ;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dorvavio.DTalkerTtsDemo.R;

//
// DTalker-Organ Settings Activity
//
public class DTalkerOrgan_Settings extends AppCompatActivity{

    //
    // インテントのキー
    //
    protected static final String KEY_DTORGAN_KENBAN = "DTalkerOrgan_Settings_Kenban";
    /**
     * The same five keys are read from the launching intent in onCreate and written to the result
     * intent in saveData, so a caller uses one set of names in both directions.
     */
    protected static final String KEY_DTORGAN_KASI = "DTalkerOrgan_Settings_Kasi";
    protected static final String KEY_DTORGAN_VOICE = "DTalkerOrgan_Settings_Voice";
    protected static final String KEY_DTORGAN_TONE = "DTalkerOrgan_Settings_Tone";
    protected static final String KEY_DTORGAN_EFFECT = "DTalkerOrgan_Settings_Effect";

    //
    // 歌詞入力ダイアログからの戻りコード
    //
    private final static int DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE = 998;

    //
    // 歌詞入力ダイアログのボタン
    //
    private Button mBtnNew, mBtnEdit;

    //
    // 現在の位置
    //
    private int mPos;

    //
    // ボイス、音色、エフェクト
    //
    private boolean mEffect;
    private RadioGroup mRadioVoice;
    private CheckBox mCheckEffect;
    /**
     * mVoice is 0 for the first radio button and 1 for the other; mTone is a position in the tone
     * spinner.
     */
    private int mVoice, mTone;

    //
    // プリセットアダプタ
    //
    private ArrayAdapter<CharSequence> mAdapterForDoremi;
    /**
     * Only the hamming and lyric adapters can be edited; saveData writes each of their items as
     * one line of its file.
     */
    private ArrayAdapter<CharSequence> mAdapterForHamming;
    private ArrayAdapter<CharSequence> mAdapterForKasi;

    //
    // 現在の鍵盤プリセットと歌詞
    //
    private int mKenban;
    /**
     * Text of the lyric entry last passed in or chosen for editing. It is matched by text against
     * the lists, both to restore the selection and to find the entry to replace, and it is null
     * when the caller passed no extra.
     */
    private String mKasi;
    private Spinner mSpinner_kenban, mSpinner_kasi, mSpinner_tone;

    //
    // onCreate
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //
        // 横持ち
        //
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //
        // レイアウトセットアップ
        //
        setContentView(R.layout.dtalker_organ_settings);

        // ツールバー
        Toolbar toolbar = findViewById(R.id.dtalker_organ_settings_toolbar);
        // The home-as-up arrow enabled here arrives in onOptionsItemSelected and takes the same
        // save-and-finish path as Back.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.dtalkericon72);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        //
        // プリセット作成
        //
        mAdapterForDoremi = getAdapterData(0);
        // Index 0 gives the do-re-mi array from resources. 1 and 2 load the hamming and lyric
        // sets from files, falling back to resources.
        mAdapterForHamming = getAdapterData(1);
        // All three adapters must exist before the keyboard spinner gets its listener, because its
        // selection callback swaps one of them into the lyric spinner.
        mAdapterForKasi = getAdapterData(2);

        //
        // 呼び出し元から設定値を取得
        //
        mKenban = getIntent().getIntExtra(KEY_DTORGAN_KENBAN, 0);
        // A missing extra leaves mKasi null; getPosition then finds no row and the lyric selection
        // falls back to 0.
        mKasi=getIntent().getStringExtra(KEY_DTORGAN_KASI);
        // Missing extras default to voice 0, tone 0 and effect off.
        mVoice = getIntent().getIntExtra(KEY_DTORGAN_VOICE, 0);
        mTone = getIntent().getIntExtra(KEY_DTORGAN_TONE, 0);
        mEffect = getIntent().getBooleanExtra(KEY_DTORGAN_EFFECT, false);

        //
        // レイアウトから鍵盤プリセットとか取得
        //
        mBtnNew = findViewById(R.id.DTalker_Organ_Settings_button1);
        mBtnEdit = findViewById(R.id.DTalker_Organ_Settings_button2);
        mRadioVoice = findViewById(R.id.DTalker_Organ_Settings_radioGroup1);
        mCheckEffect = findViewById(R.id.DTalker_Organ_Settings_checkBox1);
        mSpinner_kenban = findViewById(R.id.DTalker_Organ_Settings_spinner_kenban);
        mSpinner_tone = findViewById(R.id.DTalker_Organ_Settings_spinner_tone);
        mSpinner_kasi = findViewById(R.id.DTalker_Organ_Settings_spinner_kasi);

        //
        // ボイス
        //
        if(mVoice==0){

            mRadioVoice.check(R.id.DTalker_Organ_Settings_radio0);
        }
        else{

            mRadioVoice.check(R.id.DTalker_Organ_Settings_radio1);
        }

        //
        // エフェクト
        //
        mCheckEffect.setChecked(mEffect);

        //
        // 歌詞入力ボタン
        //
        mBtnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //
                // 歌詞概要入力画面へ
                //
                Intent intent = new Intent(getApplicationContext(), DTalkerOrgan_Settings_KasiInput.class);
                intent.setAction(Intent.ACTION_VIEW);
                // A flag of 1 with empty text makes the input screen start blank; the flag comes
                // back in its result and chooses append over replace in onActivityResultNew.
                intent.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW, 1);
                intent.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI, "");
                // The launcher is a field initializer, so it is registered before the activity
                // starts, as registerForActivityResult requires.
                mDTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE.launch(intent);
            }
        });

        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //
                // 歌詞概要入力画面へ
                //
                Intent intent = new Intent(getApplicationContext(), DTalkerOrgan_Settings_KasiInput.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW, 0);

                // The edit button stores the currently selected lyric in mKasi;
                // onActivityResultNew later uses that text to find and replace the row.
                mKasi = mSpinner_kasi.getSelectedItem().toString();
                intent.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI, mKasi);

                mDTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE.launch(intent);
            }
        });

        //
        // スピナー
        //
        //
        // 鍵盤プリセットアダプタ作成
        //
        ArrayAdapter<CharSequence> adapterKenban = ArrayAdapter.createFromResource(this,
                R.array.dtorgan_settings_kenban_name_array, R.layout.dtalker_organ_spinner_item);
        adapterKenban.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_kenban.setAdapter(adapterKenban);
        // The preset selection is set before the listener exists. The lyric spinner gets its
        // adapter and the buttons their state only from the listener, which Android's spinner also
        // calls for the initial selection after layout.
        mSpinner_kenban.setSelection(mKenban);
        mSpinner_kenban.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //
                // 現在の鍵盤プリセットを設定
                //
                mKenban = position;

                //
                // 歌詞セットスピナーをセット
                //
                switch(mKenban) {

                    // For the editable lists, the current lyric is reselected if it is present,
                    // otherwise the first row. For example, switching to preset 1 with a lyric
                    // that exists only in the lyric list gives getPosition -1, so selection 0. A
                    // preset outside 0 to 2 matches no case and leaves the lyric spinner as it
                    // was.
                    case 2: {

                        mSpinner_kasi.setAdapter(mAdapterForKasi);
                        mPos = mAdapterForKasi.getPosition(mKasi);
                        if(mPos<0){

                            mPos = 0;
                        }
                        mSpinner_kasi.setSelection(mPos);
                        break;
                    }
                    case 1: {

                        mSpinner_kasi.setAdapter(mAdapterForHamming);
                        mPos = mAdapterForHamming.getPosition(mKasi);
                        if(mPos<0){

                            mPos = 0;
                        }
                        mSpinner_kasi.setSelection(mPos);
                        break;
                    }
                    // No selection is restored for do-re-mi; enableButton disables the lyric
                    // spinner for this preset.
                    case 0: {

                        mSpinner_kasi.setAdapter(mAdapterForDoremi);
                        break;
                    }
                }

                //
                // ボタンを制御する
                //
                enableButton(mKenban);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The tone spinner has no listener; saveData reads its position directly.
        ArrayAdapter<CharSequence> adapterTone = ArrayAdapter.createFromResource(this,
                R.array.dtorgan_settings_tone_array, R.layout.dtalker_organ_spinner_item);
        adapterTone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_tone.setAdapter(adapterTone);
        mSpinner_tone.setSelection(mTone);
    }

    //
    // ActivityStart
    //
    @Override
    public void onStart()
    {
        super.onStart();
    }

    //
    // ActivityResume
    //
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //
    // Activity
    //
    @Override
    public void onPause()
    {
        super.onPause();
    }

    //
    // Activity
    //
    @Override
    public void onStop()
    {
        super.onStop();
    }

    //
    // Activity
    //
    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
    }

    //
    // ActivityDestroy
    //
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    //
    // 戻るボタン制御
    //
    @Override
    public void onBackPressed() {

        //
        // データを保存
        //
        saveData();

        //
        // アクティビティを終了
        //
        finish();
    }

    //
    // 選択時
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            onBackPressed();
        }

        // True is returned for every item, but only home leads to save and finish.
        return true;
    }

    //
    // データ保存
    //
    private void saveData() {

        //
        // ラジオボタンを識別
        //
        int nId = mRadioVoice.getCheckedRadioButtonId();
        // The checked id maps to 0 for the first button and to 1 for any other id, including -1
        // when nothing is checked.
        mVoice = (nId == R.id.DTalker_Organ_Settings_radio0) ? 0 : 1;

        //
        // Intentを設定
        //
        Intent intent = new Intent();
        // Values are read from the widgets, so the caller receives the positions currently shown
        // and not the fields set in onCreate.
        intent.putExtra(KEY_DTORGAN_KENBAN, mSpinner_kenban.getSelectedItemPosition());
        // The lyric goes back as text, and for preset 0 it is a do-re-mi entry.
        intent.putExtra(KEY_DTORGAN_KASI, mSpinner_kasi.getSelectedItem().toString());
        intent.putExtra(KEY_DTORGAN_VOICE, mVoice);
        intent.putExtra(KEY_DTORGAN_TONE, mSpinner_tone.getSelectedItemPosition());
        intent.putExtra(KEY_DTORGAN_EFFECT, mCheckEffect.isChecked());
        // The result must be set here, before onBackPressed calls finish, for the caller to
        // receive it.
        setResult(RESULT_OK, intent);

        //
        // 歌詞セットをファイルに保存
        //
        String dictPath = this.getFilesDir().getPath();
        // The directory is created when absent so that the output streams below can open their
        // files.
        String dicPath = dictPath + "/DTalkerDict";
        File dicFile = new File(dicPath);
        if(!dicFile.exists()){
            dicFile.mkdirs();
        }
        //
        // ハミング歌詞集
        //
        String dicFileName1 = dicPath + "/DTOrganHamming.dat";
        // The file is overwritten (append false) with one item per line, encoded in the platform
        // default charset. getAdapterData splits on newline to read it back, so an item that
        // contains a newline would reload as several entries.
        try(FileOutputStream outputStream = new FileOutputStream(dicFileName1, false);) {
            for( int  i=0,count=mAdapterForHamming.getCount(); i<count; i++ ) {
                outputStream.write(mAdapterForHamming.getItem(i).toString().getBytes());
                outputStream.write('\n');
            }
            outputStream.close();
        }
        catch (IOException e) {
        }
        //
        // 歌
        //
        String dicFileName2 = dicPath + "/DTOrganKasi.dat";
        // Same format as the hamming file; any IOException is dropped and the screen still closes.
        try(FileOutputStream outputStream = new FileOutputStream(dicFileName2, false);) {
            for( int  i=0,count=mAdapterForKasi.getCount(); i<count; i++ ) {
                outputStream.write(mAdapterForKasi.getItem(i).toString().getBytes());
                outputStream.write('\n');
            }
            outputStream.close();
        }
        catch (IOException e) {
        }
    }

    //
    // 子アクティビティからの戻りを処理
    //
    protected void onActivityResultNew(int requestCode, int resultCode, Intent data){

        //
        // 歌詞入力ダイアログから戻ってきた場合の処理
        //
        if (requestCode == DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE) {

            // Only RESULT_OK is handled; any other result code leaves the lists unchanged.
            if (resultCode == RESULT_OK) {

                //
                // 歌詞テキストを取得
                //
                Bundle bundle = data.getExtras();
                String s = bundle.getString(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI);

                //
                // 編集か新規かで処理を分ける
                // 編集:現在の場所を取得して、削除して挿入、新規:最後に追加し、その場所を設定
                //
                if(bundle.getInt(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW)==0){

                    // Edit replaces the matching row in place. For example, [a, b, c] with mKasi b
                    // and returned text B gives position 1, then [a, c] after remove, then [a, B,
                    // c]. Preset 0 has no case because its buttons are disabled.
                    switch(mKenban){

                        case 2: {

                            //
                            // 現在の場所を取得して、削除して挿入
                            //
                            mPos = mAdapterForKasi.getPosition(mKasi);
                            mAdapterForKasi.remove(mKasi);
                            mAdapterForKasi.insert(s, mPos);
                            break;
                        }
                        case 1: {

                            //
                            // 現在の場所を取得して、削除して挿入
                            //
                            mPos = mAdapterForHamming.getPosition(mKasi);
                            mAdapterForHamming.remove(mKasi);
                            mAdapterForHamming.insert(s, mPos);
                            break;
                        }
                    }
                }
                else{

                    // New uses the count before adding as the new item's index: with 5 items, add
                    // places s at index 5 and setSelection(5) selects it.
                    switch(mKenban){

                        case 2: {

                            //
                            // 追加して一番最後をセット
                            //
                            mPos = mAdapterForKasi.getCount();
                            mAdapterForKasi.add(s);
                            mSpinner_kasi.setSelection(mPos);
                            break;
                        }
                        case 1: {

                            //
                            // 追加して一番最後をセット
                            //
                            mPos = mAdapterForHamming.getCount();
                            mAdapterForHamming.add(s);
                            mSpinner_kasi.setSelection(mPos);
                            break;
                        }
                    }
                }
            }
        }
    }
    //
    // 子アクティビティ戻りの登録処理
    //
    ActivityResultLauncher<Intent> mDTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Both buttons share this one launcher, so passing the fixed code always
                    // satisfies the check in onActivityResultNew.
                    onActivityResultNew(DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE, result.getResultCode(), result.getData());
                }
            });

    //
    // 編集ボタン制御
    //
    private void enableButton(int n){

        // Preset 0 disables both buttons and the lyric spinner, 1 and 2 enable them, and any other
        // value leaves them unchanged.
        switch(n){

            case 0: {

                mBtnNew.setEnabled(false);
                mBtnEdit.setEnabled(false);
                mSpinner_kasi.setEnabled(false);
                break;
            }
            case 1: {

                mBtnNew.setEnabled(true);
                mBtnEdit.setEnabled(true);
                mSpinner_kasi.setEnabled(true);
                break;
            }
            case 2: {

                mBtnNew.setEnabled(true);
                mBtnEdit.setEnabled(true);
                mSpinner_kasi.setEnabled(true);
                break;
            }

        }
    }

    //
    // プリセットアダプタを作成
    //
    private ArrayAdapter<CharSequence> getAdapterData(int n){

        byte[] readBytes=null;
        boolean bReadError=false;

        if(n==0) {

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.dtorgan_settings_doremi_array, R.layout.dtalker_organ_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return (adapter);
        }

        //
        // ファイル読み込み
        //
        File dicFileDir = getFilesDir();
        String dicFilePath = (n == 1) ?
                dicFileDir.getPath() + "/DTalkerDict/DTOrganHamming.dat" :
                dicFileDir.getPath() + "/DTalkerDict/DTOrganKasi.dat";
        // For a local file stream, available() is used as the file size, and one read is expected
        // to fill the buffer.
        try (FileInputStream inputStream = new FileInputStream(dicFilePath)) {
            int iCount = inputStream.available();
            readBytes = new byte[iCount];
            inputStream.read(readBytes);
            inputStream.close();
            // An empty file counts as a read error, so the resource defaults are used instead of
            // an empty list.
            bReadError = (iCount != 0) ? false : true;
        }
        catch (IOException e) {

            // A file that saveData has not yet written is missing, so that case also falls back to
            // the resource array.
            bReadError = true;
        }

        //
        // 歌詞セットがなければリソースから作成
        //
        ArrayAdapter<CharSequence> adapterData = new ArrayAdapter<CharSequence>(
                this, R.layout.dtalker_organ_spinner_item);
        adapterData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if(bReadError){

            String[] stringArray = null;

            // Any n other than 1 is treated as the lyric set here, because 0 has already returned.
            if(n==1){

                stringArray = getResources().getStringArray(R.array.dtorgan_settings_hamming_array);
            }
            else{
                stringArray = getResources().getStringArray(R.array.dtorgan_settings_kasi_array);
            }

            for(String item:stringArray){

                adapterData.add(item);
            }

            return(adapterData);
        }

        // Decoding uses the platform default charset, the same one getBytes used when saving.
        String str = new String(readBytes);

        String[] stringArray = null;

        // split drops trailing empty strings, so "a\nb\n" gives [a, b] and the newline after the
        // last item adds no blank entry; blank lines in the middle stay as empty items.
        stringArray = str.split("\n");

        for(String item:stringArray){

            adapterData.add(item);
        }

        return(adapterData);
    }
}
