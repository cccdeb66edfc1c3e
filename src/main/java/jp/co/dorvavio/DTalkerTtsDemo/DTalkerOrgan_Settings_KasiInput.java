/*
 * Edits one lyric line for the settings screen. It receives the text and a new-or-edit flag, and
 * it starts with empty text when adding. A button normalises the spacing, and Back returns the
 * text and the unchanged flag with RESULT_OK.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DTalkerOrgan_Settings_KasiInput extends Activity{

	protected static final String KEY_DTORGAN_SETTINGS_KASI = "DTalkerOrgan_Settings_Kasi_input_Kasi";
	protected static final String KEY_DTORGAN_SETTINGS_NEW = "DTalkerOrgan_Settings_Kasi_input_new";

	private EditText mEditText;
	private Button mButton1;
	private String mKasi;
	private int mNew;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.dtalker_organ_settings_kasi_input);

		mKasi = (String)getIntent().getStringExtra(KEY_DTORGAN_SETTINGS_KASI);
		// A missing flag defaults to 1, and any nonzero value counts as new.
		mNew = (int)getIntent().getIntExtra(KEY_DTORGAN_SETTINGS_NEW, 1);

		if (mNew != 0) {
			mKasi="";
		}

		mEditText = (EditText) findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_editText1);
		mEditText.setText(mKasi);

		mButton1 = (Button)findViewById(R.id.DTalker_Organ_Settings_Kasi_Input_button1);

		// Normalize full-width spaces and collapse runs of spaces
		mButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String kasi = mEditText.getText().toString();
				kasi = kasi.replace("\u3000"," ");
				while (kasi.contains("  ")) {
					kasi = kasi.replace("  "," ");
				}
				mEditText.setText(kasi);
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	Intent intent = new Intent();
			// The text is returned as shown, so it is normalised only if the button was pressed.
			// The flag tells the caller whether to replace or append.
			intent.putExtra(KEY_DTORGAN_SETTINGS_KASI, mEditText.getText().toString());
			intent.putExtra(KEY_DTORGAN_SETTINGS_NEW, mNew);
			setResult(Activity.RESULT_OK, intent);
			finish();
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }
}
