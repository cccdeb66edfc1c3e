/*
 * Lets the user pick organ settings (keyboard mode, lyric entry, voice, tone and effect) and
 * returns them to the caller. The values arrive as intent extras under the KEY_ constants, and on
 * Back they go back under the same keys with RESULT_OK. Keyboard mode 0 shows a fixed list from
 * resources. Modes 1 and 2 show lists loaded from files in a "DTalkerDict" folder on external
 * storage. Those two lists are edited through DTalkerOrgan_Settings_KasiInput, and both are
 * written back to their files when Back is pressed.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DTalkerOrgan_Settings extends Activity {

	/**
	 * These keys are used both for the incoming extras and for the result intent, so the caller
	 * reads the same names it sent.
	 */
	protected static final String KEY_DTORGAN_KENBAN = "DTalkerOrgan_Settings_Kenban";
	protected static final String KEY_DTORGAN_KASI = "DTalkerOrgan_Settings_Kasi";
	protected static final String KEY_DTORGAN_VOICE = "DTalkerOrgan_Settings_Voice";
	protected static final String KEY_DTORGAN_TONE = "DTalkerOrgan_Settings_Tone";
	protected static final String KEY_DTORGAN_EFFECT = "DTalkerOrgan_Settings_Effect";

	/**
	 * onActivityResult uses this code to recognise results from the lyric input screen.
	 */
	private static final int DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE = 998;

	/**
	 * mKenban is the keyboard spinner position (0 to 2) and selects which lyric adapter is shown;
	 * mPos is a scratch index used while placing lyric entries.
	 */
	private int mKenban, mVoice, mTone, mPos;
	/**
	 * Holds the lyric text the screen last knew about; an edit looks up the entry equal to this
	 * text so it can be replaced. It may be null if the caller sent no extra.
	 */
	private String mKasi;
	private boolean mEffect;

	private Button mBtnNew,
				   mBtnEdit;
	private RadioGroup mRadioVoice;
	private CheckBox mCheckEffect;
	private Spinner mSpinner_kenban,
			        mSpinner_tone,
			        mSpinner_kasi;

	/**
	 * Indexed by mode 0, 1 and 2; only the last two are changed at runtime and saved to files.
	 */
	private ArrayAdapter<CharSequence> mAdapterForDoremi,
	                                   mAdapterForHamming,
	                                   mAdapterForKasi;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.dtalker_organ_settings);

		// 0: do-re-mi, 1: hamming, 2: lyrics
		mAdapterForDoremi = getAdapterData(0);
		mAdapterForHamming = getAdapterData(1);
		mAdapterForKasi = getAdapterData(2);

		// Missing extras default to 0, 0, 0 and false.
		mKenban = (int)getIntent().getIntExtra(KEY_DTORGAN_KENBAN, 0);
		mKasi = (String)getIntent().getStringExtra(KEY_DTORGAN_KASI);
		mVoice = (int)getIntent().getIntExtra(KEY_DTORGAN_VOICE, 0);
		mTone = (int)getIntent().getIntExtra(KEY_DTORGAN_TONE, 0);
		mEffect = getIntent().getBooleanExtra(KEY_DTORGAN_EFFECT, false);

		mBtnNew = (Button)findViewById(R.id.DTalker_Organ_Settings_button1);
		mBtnEdit = (Button)findViewById(R.id.DTalker_Organ_Settings_button2);
		mRadioVoice = (RadioGroup)findViewById(R.id.DTalker_Organ_Settings_radioGroup1);
		mCheckEffect = (CheckBox) findViewById(R.id.DTalker_Organ_Settings_checkBox1);
		mSpinner_kenban = (Spinner)findViewById(R.id.DTalker_Organ_Settings_spinner_kenban);
		mSpinner_tone = (Spinner)findViewById(R.id.DTalker_Organ_Settings_spinner_tone);
		mSpinner_kasi = (Spinner)findViewById(R.id.DTalker_Organ_Settings_spinner_kasi);

		// Any voice value other than 0 selects the second radio button.
		if (mVoice == 0) {
			mRadioVoice.check(R.id.DTalker_Organ_Settings_radio0);
		} else {
			mRadioVoice.check(R.id.DTalker_Organ_Settings_radio1);
		}

		mCheckEffect.setChecked(mEffect);

		mBtnNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it1 = new Intent(getApplicationContext(), DTalkerOrgan_Settings_KasiInput.class);

				it1.setAction(Intent.ACTION_VIEW);
				// A flag of 1 means the input screen adds a new entry, so it gets empty text.
				it1.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW, 1);
				it1.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI, "");

				startActivityForResult(it1, DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE);
			}
		});

		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it1 = new Intent(getApplicationContext(), DTalkerOrgan_Settings_KasiInput.class);

				it1.setAction(Intent.ACTION_VIEW);
				it1.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW, 0);
				// Stores the current selection so onActivityResult can find and replace that same
				// entry when the edited text comes back.
				mKasi = (String)mSpinner_kasi.getSelectedItem().toString();
				it1.putExtra(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI, mKasi);

				startActivityForResult(it1, DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE);
			}
		});

		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.dtorgan_settings_kenban_name_array, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_kenban.setAdapter(adapter1);
		// Spinner reports this initial selection to the listener after layout, and that call
		// installs the matching lyric adapter.
		mSpinner_kenban.setSelection(mKenban);
		mSpinner_kenban.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mKenban = position;
				// Modes 1 and 2 reselect the entry equal to mKasi; ArrayAdapter.getPosition
				// compares with equals and gives -1 when no entry matches.
				switch(mKenban) {
				case 0:
					mSpinner_kasi.setAdapter(mAdapterForDoremi);
					break;
				case 1:
					mSpinner_kasi.setAdapter(mAdapterForHamming);
					mPos = mAdapterForHamming.getPosition(mKasi);
					mSpinner_kasi.setSelection(mPos);
					break;
				case 2:
					mSpinner_kasi.setAdapter(mAdapterForKasi);
					mPos = mAdapterForKasi.getPosition(mKasi);
					mSpinner_kasi.setSelection(mPos);
					break;
				default :
					break;
				}
				enableButton(mKenban);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The tone spinner has no listener; its position is read only when Back is pressed.
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.dtorgan_settings_tone_array, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_tone.setAdapter(adapter2);
		mSpinner_tone.setSelection(mTone);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here; every other key goes to the default handling.
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	mVoice = (mRadioVoice.getCheckedRadioButtonId() == R.id.DTalker_Organ_Settings_radio0) ? 0 : 1;
			Intent intent = new Intent();
			intent.putExtra(KEY_DTORGAN_KENBAN, mSpinner_kenban.getSelectedItemPosition());
			// Lyric text is returned, not its index, because the list it comes from depends on the
			// mode.
			intent.putExtra(KEY_DTORGAN_KASI, mSpinner_kasi.getSelectedItem().toString());
			intent.putExtra(KEY_DTORGAN_VOICE, mVoice);
			intent.putExtra(KEY_DTORGAN_TONE, mSpinner_tone.getSelectedItemPosition());
			intent.putExtra(KEY_DTORGAN_EFFECT, mCheckEffect.isChecked());
			setResult(Activity.RESULT_OK, intent);

			// The folder is created first so that both files below can be opened for writing.
			File SDpath = Environment.getExternalStorageDirectory();
			String Filename = new StringBuilder().append(SDpath.getPath()).append("/DTalkerDict").toString();
			File file = new File(Filename);
			if (!file.exists()) {
				file.mkdirs();
			}

			// The file is overwritten (append is false), with one entry per line in the platform
			// default charset; getAdapterData reads it back by splitting on "\n".
			Filename = new StringBuilder().append(Filename).append("/DTOrganHamming.dat").toString();
			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(Filename, false);
				int cnt = mAdapterForHamming.getCount();
				for (int i = 0; i < cnt; i++) {
					fo.write(mAdapterForHamming.getItem(i).toString().getBytes());
					fo.write('\n');
				}
				fo.close();
			} catch (IOException e) {
				if (fo != null) {
					try { fo.close(); } catch (IOException e2) { }
				}
			}

			Filename = new StringBuilder().append(SDpath.getPath()).append("/DTalkerDict").toString();
			Filename = new StringBuilder().append(Filename).append("/DTOrganKasi.dat").toString();
			try {
				fo = new FileOutputStream(Filename, false);
				int cnt = mAdapterForKasi.getCount();
				for (int i = 0; i < cnt; i++) {
					fo.write(mAdapterForKasi.getItem(i).toString().getBytes());
					fo.write('\n');
				}
				fo.close();
			} catch (IOException e) {
				if (fo != null) {
					try { fo.close(); } catch (IOException e2) { }
				}
			}

			// finish() comes after setResult so the caller receives the intent built above.
			System.gc();
			finish();
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the lyric input screen is handled; mode 0 falls to the default cases
		// and nothing changes.
		if(requestCode == DTORGAN_SETTINGS_KASI_INPUT_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				String kasi = data.getExtras().getString(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_KASI);
				int newEdit = data.getExtras().getInt(DTalkerOrgan_Settings_KasiInput.KEY_DTORGAN_SETTINGS_NEW);
				// Edit replaces the old entry at the same index. Example: [a, b, c] with mKasi "b"
				// and new text "x" gives position 1, then [a, c], then [a, x, c].
				if (newEdit == 0 ) {	// Edit
					switch(mKenban) {
					case 1:
						mPos = mAdapterForHamming.getPosition(mKasi);
						mAdapterForHamming.remove(mKasi);
						mAdapterForHamming.insert(kasi, mPos);
						break;
					case 2:
						mPos = mAdapterForKasi.getPosition(mKasi);
						mAdapterForKasi.remove(mKasi);
						mAdapterForKasi.insert(kasi, mPos);
						break;
					default :
						break;
					}
				} else {	// New
					// New text is appended, and the old count is the new item's index. Example: 3
					// items means the new one is at index 3 and gets selected.
					switch(mKenban) {
					case 1:
						mPos = mAdapterForHamming.getCount();
						mAdapterForHamming.add(kasi);
						mSpinner_kasi.setSelection(mPos);
						break;
					case 2:
						mPos = mAdapterForKasi.getCount();
						mAdapterForKasi.add(kasi);
						mSpinner_kasi.setSelection(mPos);
						break;
					default :
						break;
					}
				}
			}
		}
	}

	/**
	 * Mode 0 has a fixed list, so the lyric spinner and both buttons are disabled; any value
	 * outside 0 to 2 leaves them as they are.
	 */
	private void enableButton(int kenban) {
		switch(kenban) {
		case 0:
			mBtnNew.setEnabled(false);
			mBtnEdit.setEnabled(false);
			mSpinner_kasi.setEnabled(false);
			break;
		case 1:
			mBtnNew.setEnabled(true);
			mBtnEdit.setEnabled(true);
			mSpinner_kasi.setEnabled(true);
			break;
		case 2:
			mBtnNew.setEnabled(true);
			mBtnEdit.setEnabled(true);
			mSpinner_kasi.setEnabled(true);
			break;
		default :
			break;
		}
	}

	/**
	 * Builds the adapter for mode 0 from resources; for modes 1 and 2 it reads the saved file and
	 * falls back to the built-in array on any error.
	 */
	private ArrayAdapter<CharSequence> getAdapterData(int keiban) {
		if(keiban == 0){
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.dtorgan_settings_doremi_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			return adapter;
		} else {

			boolean err = false;
			byte[] b = null;;

			File SDpath = Environment.getExternalStorageDirectory();
			String Filename;
			if (keiban == 1 ) {
				Filename = new StringBuilder().append(SDpath.getPath()).append("/DTalkerDict/DTOrganHamming.dat").toString();
			} else {
				Filename = new StringBuilder().append(SDpath.getPath()).append("/DTalkerDict/DTOrganKasi.dat").toString();
			}
			try {
				FileInputStream fi = new FileInputStream(Filename);
				// available() is taken as the full file size and read in a single call.
				b = new byte[fi.available()];
				fi.read(b);
				fi.close();
				// An empty file counts as an error, so the built-in list is used instead.
				if (b.length == 0) {
					err = true;
				}
			} catch (FileNotFoundException e1) {
				err = true;
			} catch (IOException e1) {
				err = true;
			}

			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if((err) ) {
				// Fall back to the built-in list when the saved file is missing or empty
				String str[];
				if (keiban == 1) {
					str = getResources().getStringArray(R.array.dtorgan_settings_hamming_array);
				} else {
					str = getResources().getStringArray(R.array.dtorgan_settings_kasi_array);
				}
				int len = str.length;
 				for (int i = 0; i < len; i++) {
					adapter.add(str[i]);
				}
				return adapter;
			} else {
				// Decodes with the default charset. split drops trailing empty strings, so the
				// writer's final newline adds no blank item: "a\nb\n" becomes [a, b].
				String tmp = new String(b);
				String[] data = tmp.split("\n");
				int len = data.length;
				for (int i = 0; i < len; i++) {
					adapter.add(data[i]);
				}
				return adapter;
			}
		}
	}

}
