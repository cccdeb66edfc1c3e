/*
 * Lets the user type or edit a single lyric entry and returns it to the settings screen. The
 * launching intent supplies a new-or-edit flag (default 1, new) and the current text, and new
 * starts with an empty field. A button normalises spaces in the field. Leaving by Back or the
 * toolbar home button always returns RESULT_OK with the field's text and the flag unchanged.
 */
package jp.co.dorvavio.dtalker_android.organ;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.co.dorvavio.DTalkerTtsDemo.R;

//
// DTalker-Organ 歌詞入力 Activity
//
public class DTalkerOrgan_Settings_KasiInput extends AppCompatActivity{

    //
    // インテントのキー
    //
    protected static final String KEY_DTORGAN_SETTINGS_NEW = "DTalkerOrgan_Settings_Kasi_input_new";
    protected static final String KEY_DTORGAN_SETTINGS_KASI = "DTalkerOrgan_Settings_Kasi_input_Kasi";

    //
    // ボタン
    //
    private Button mButton1;

    //
    // エディットテキスト
    //
    private EditText mEditText;

    //
    // 編集か新規か
    //
    private int mNew;

    //
    // 現在の歌詞
    //
    private String mKasi;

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
        setContentView(R.layout.dtalker_organ_settings_kasi_input);

        //
        // ツールバー
        Toolbar toolbar = findViewById(R.id.dtalker_organ_settings_kasi_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.dtalkericon72);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        //
        // 歌詞概要を取得
        //
        Intent intent = this.getIntent();
        mKasi = intent.getStringExtra(KEY_DTORGAN_SETTINGS_KASI);
        //
        // 新規
        //
        mNew = intent.getIntExtra(KEY_DTORGAN_SETTINGS_NEW, 1);
        // Any non-zero flag counts as new and discards whatever text was passed.
        if(mNew!=0){

            mKasi="";
        }

        //
        // Edittext取得
        //
        mEditText = findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_editText1);
        mEditText.setText(mKasi);

        // ボタンのクリックリスナー
        //
        mButton1 = findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_button1);
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //
                // 全角空白を半角にし、連続する空白を一つにまとめる
                //
                String s = mEditText.getText().toString().replace('\u3000', ' ');
                while(s.contains("  ")){

                    s = s.replace("  ", " ");
                }
                // The cleaned text only replaces the field's contents; it is sent back only when
                // the screen is left.
                mEditText.setText(s);
            }
        });
    }

    //
    // 戻るボタン制御
    //
    @Override
    public void onBackPressed() {

        //
        //  データを保存
        //
        Intent intent = new Intent();
        // The field is returned as it stands, so text is not normalised unless the button was
        // pressed.
        intent.putExtra(KEY_DTORGAN_SETTINGS_KASI, mEditText.getText().toString());
        // The flag is echoed back so that the caller can choose between appending and replacing.
        intent.putExtra(KEY_DTORGAN_SETTINGS_NEW, mNew);
        setResult(RESULT_OK, intent);

        // アクティビティを終了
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

        // Every item reports as handled, but only home saves and finishes.
        return true;
    }
}
