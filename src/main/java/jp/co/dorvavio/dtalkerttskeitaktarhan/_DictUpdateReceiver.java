/*
 * Forwards broadcasts to a Handler registered through registerHandler, as Messages whose data
 * Bundle carries "MODE" and "message". A package-replaced broadcast sends MODE 1 with a fixed
 * text. Any other broadcast with extras sends MODE 2 with its "message" extra. Nothing is sent
 * while no handler is registered.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class _DictUpdateReceiver extends BroadcastReceiver {
	private static final boolean DBG = false;
	private static final String TAG = "DictUpdtRecv";
	/**
	 * Static so that a handler registered on one instance is also seen by the instances the system
	 * creates for each broadcast.
	 */
	private static Handler mHandler = null;

	public void registerHandler(Handler handler) {
		if(DBG) {
			Log.i(TAG, "+++ Partial Dictionary Update Receiver Handler Register +++");
		}
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DBG) {
			Log.i(TAG, ">>>> onReceive, Intent action = "+intent.getAction());
		}
		/* ACTION_MY_PACKAGE_REPLACEDのインテントが来たらハンドラに通知する */
		if( intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			if (DBG) {
				Log.i(TAG, "*** Replaced Tarhan TTS Data ***");
			}
			if (mHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("message","TTSが再ローディングされました");
				data.putInt("MODE",1);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
			/* 以降の処理は行わない */
			return;
		}
		
		/* それ以外はextrasのメッセージをハンドラに通知する */
		Bundle bundle = intent.getExtras();
		if(bundle!=null) {
			// The value may be null when the extra is absent, and it is still forwarded.
			String message = bundle.getString("message");

			if(DBG) {
				Log.i(TAG, message);
			}
			if (mHandler != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("MODE",2);
				data.putString("message",message);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
		return;
	}
}
