/*
 * Activity with no screen that returns _Parameter's sample text to its caller as the extra
 * "sampleText", with result code 0, and finishes at once.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class _GetSampleText extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		_Parameter param =new _Parameter(this);
		String sampleText = param.getSampleText();
		//	パッケージ名を表示
		Log.e("_GetSampleText", "Package=" + param.getPackageName());
		final Intent data = new Intent();
		data.putExtra("sampleText", sampleText );
		this.setResult(0,data);
		finish();
	}
}
