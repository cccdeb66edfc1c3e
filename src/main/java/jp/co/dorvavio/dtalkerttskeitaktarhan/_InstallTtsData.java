/*
 * Activity that, below Android 12, asks once for WRITE_EXTERNAL_STORAGE and then finishes. On
 * Android 12 and above it finishes without asking. onCreate reads the voice, dictionary and zip
 * names from _Parameter, and they are only logged here. onResume drives the flow: the first pass
 * may show the permission dialog, and the pass after it closes finishes the activity.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.dorvavio.dtalkerttsengine.UpdateDTalkerDict;

public class _InstallTtsData extends Activity {
	private static final boolean DBG = false;
	private static final String	 TAG = "DTalker_Install";
	private static final String DTALKER_DATA_PATH = "DTalkerDict";
	private Context mContext;
	private UpdateDTalkerDict mUpdate = null;
	private int mVoice;
	private String mVoiceDictName = null;
	private String mAssetsZipFile1Name = null;
	private String mAssetsZipFile2Name = null;
	/**
	 * Set when the request is made, so the next onResume skips asking and reaches finish().
	 */
	private boolean mAsked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		mContext = this;
		_Parameter param = new _Parameter(mContext);
		mVoice = param.getVoice();
		mVoiceDictName = param.getHakeiDicName();
		mAssetsZipFile1Name = param.getHakeiZipName();
		mAssetsZipFile2Name = param.getGengoZipName();
		Log.i(TAG, "onCreate(),mVoice=" + mVoice + "," + mVoiceDictName +"\n"+mAssetsZipFile1Name + "\n" + mAssetsZipFile2Name);
	}

	@Override
	public void onResume() {
		// Runs on every resume. After the permission dialog closes, the check repeats, and the
		// activity finishes whether permission was granted or refused.
		super.onResume();
		//	ストレージ書き込み権限の確認
		checkDictionary();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Finishes immediately unless a permission request was just made. Build.VERSION_CODES.S is API
	 * level 31.
	 */
	private void checkDictionary() {
		if(DBG) {
			Log.i(TAG, "checkDictionary(), device sdk_int="+ Build.VERSION.SDK_INT);
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {	//	Android12未満は許可を求める
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !mAsked) {
				mAsked = true;
				if (DBG) {
					Log.i(TAG, "checkDictionary(), permission not granted");
				}
				// Both branches make the same request with code 0, so the rationale answer does
				// not change the flow.
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
				} else {
					ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
				}
				// Returns without finishing so the activity stays open until the permission dialog
				// returns and onResume checks again; it asks once.
				return;
			}
		}else {	//	Android12以上の処理(Scoped Storage運用)
			if(DBG) {
				Log.i(TAG, "checkDictionary(), Android12 or above do not nead permissin");
			}
		}
		//	アプリを終了
		finish();
	}
}
