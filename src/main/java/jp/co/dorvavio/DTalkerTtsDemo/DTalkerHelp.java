/*
 * Shows a help page in a JavaScript-enabled WebView; the page URL comes from the intent, and the
 * activity is exposed to the page as "dtalker". After each page load, MyWebViewClient injects the
 * asset webscript.js. The page then calls speak, speak1, stop and viewSource, which hand their
 * work to mTtsHandler as messages. Text to read is sent as an accessibility event, and stopping
 * calls the page's reverseCancel. A double tap requests a stop and marks the next speak call for
 * cancellation. Screen receivers track sleep, and mRotationStart decides whether onResume reloads
 * the page.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DTalkerHelp extends Activity implements OnTouchListener  {
	/**
	 * 呼び出し元から受け取るIntentのキー
	 */
	protected static final String SPEAKABLE = "dtalker_web_help_speakable";
	protected static final String WEB_HELP_FILE_NAME = "dtalker_web_help_filename";
	
	/**
	 * Message codes for mTtsHandler: start carries the text in obj, stop carries nothing, and
	 * load-done carries text that is then re-sent as a start.
	 */
	protected static final int WEB_CONTENT_SPEAK_START = 10;
	protected static final int WEB_CONTENT_SPEAK_STOP  = 11;
	protected static final int WEB_CONTENT_LOAD_DONE   = 12;

    private AccessibilityManager mAccessibilityManager;

    /**
     * 画面回転検知用
     */
    private int mRotationStart = 0;

    /**
     * コンテントURL
     */
    private String mExtUrl;
    
    /**
     * Stop機能
     */
    private int mStopCnt = 0;
    private GestureDetector mGestureDetector;
    private BroadcastReceiver mScreenOnReceiver, mScreenOffReceiver;
    // The page calls speak on its own thread; the WebView is touched on the UI thread.
    private final Runnable mReverseCancel = new Runnable() {
        public void run() {
            mWebView.loadUrl("javascript:reverseCancel();");
        }
    };

    /**
     * スリープ中フラグ
     */
    private boolean mSleeping = false;
    
    /**
     * 表示用コンテントView
     */
    private	WebView	mWebView;

	private final SimpleOnGestureListener simpleOnGestureListener
		= new SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Each double tap raises mStopCnt and requests a stop; on API level 14 or later, the
			// next speak call sees the count and cancels instead of reading.
			mStopCnt++;
			stop();
			return super.onDoubleTap(e);
		}
	};

    /**
     * WebViewへのタッチをジェスチャー検出に渡す
     */
    public boolean onTouch(View v, MotionEvent event) {
    	// Only touches on the WebView reach the detector, and its result is returned, so a gesture
    	// it handles is consumed.
    	if(v == mWebView) {
        	return mGestureDetector.onTouchEvent(event);
        }
    	return false;
    }
    /**
     * 構成変更時は何もしない
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * スレッドからのメッセージを受け取って処理する。
     */
    private String mSpeakingStr = "";
    /**
     * The handler is created while the activity is constructed on the main thread, so its messages
     * run on the UI thread, where the WebView and accessibility calls are made.
     */
    private Handler mTtsHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		if (msg.what==WEB_CONTENT_SPEAK_START) {
    	        setOnTouchListenerForZoomControl();
	    		// 音読お願い
    	        mSpeakingStr = (String)msg.obj;
    	        // Spaces are removed only for the emptiness test, so a string made only of spaces
    	        // is not announced; mSpeakingStr still keeps the original text.
    	        String s = mSpeakingStr.replaceAll(" " , "");
    	        if (null != s && s.length() > 0) {
    	            sendAccessibilityEventForSpeakString(s);
    	        }
    		} else if (msg.what==WEB_CONTENT_SPEAK_STOP) {
	    		// 停止お願い
    			// 音読停止処理
    			mWebView.loadUrl("javascript:reverseCancel();");
    			// Clearing the text means a later state save stores an empty string.
    			mSpeakingStr = "";
    		} else if (msg.what==WEB_CONTENT_LOAD_DONE) {
    			// Load-done text is re-queued as a start message, so it follows the same path as
    			// text from speak.
    			mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START, msg.obj));
	    	} else {
	    		super.dispatchMessage(msg);
	    	}
    	}
    };
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.dtalker_help);

        // 表示するURLを受け取る
        mExtUrl	= getIntent().getStringExtra(WEB_HELP_FILE_NAME);

        // Without a usable URL nothing else is set up; this is why onDestroy checks the receivers
        // for null.
        if (null==mExtUrl) { //URLが無い場合は終了する
            finish();
        } else if (mExtUrl.length()==0) { //URLが空文字の場合は終了する
        	finish();
        } else {
            mAccessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
			
			// スリープ状態をチェックするBroadcastReceiver
			IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
			// The receivers are registered on the application context and are unregistered on it
			// as well; they only flip mSleeping, which viewSource reads.
			getApplicationContext().registerReceiver(mScreenOnReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							mSleeping = false;
						}
					}, filter1);
			IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			getApplicationContext().registerReceiver(mScreenOffReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							mSleeping = true;
						}
					}, filter2);

        	mWebView = (WebView)findViewById(R.id.DTalker_Help_WebView01);
			mWebView.setWebViewClient(new MyWebViewClient());
			WebSettings ws = mWebView.getSettings();
			ws.setJavaScriptEnabled(true);
			// The page reaches speak, speak1, stop and viewSource through the name "dtalker";
			// onResume registers it again each time.
			mWebView.addJavascriptInterface(this, "dtalker");
			mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.requestFocus();
		
	        mWebView.setOnTouchListener(this);
			mWebView.loadUrl(mExtUrl);

            mGestureDetector=new GestureDetector(this, simpleOnGestureListener);
        }
    }

    /**
     * WebViewにタッチリスナーを設定し直す
     */
    private void setOnTouchListenerForZoomControl() {
        mWebView.setOnTouchListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mScreenOnReceiver != null) getApplicationContext().unregisterReceiver(mScreenOnReceiver);
        if (mScreenOffReceiver != null) getApplicationContext().unregisterReceiver(mScreenOffReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 再開時は次のonResumeでWebを再読込させる
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		// Web更新を行う.
        mRotationStart = 0; 
    }

	@Override
    protected void onResume() {
		super.onResume();

        // The page is reloaded unless a save or restore has just set the flag to 1, in which case
        // the WebView keeps its restored page.
        if (mRotationStart==0) {
	        	mWebView.loadUrl(mExtUrl);
        }

		// javascriptから呼ぶクラスの登録
		mWebView.addJavascriptInterface(this, "dtalker");
	}

    @Override
    protected void onPause() {
        super.onPause();
    	return;
    }

    /**
     * 回転時のURLアドレス情報の保持を行う。
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("URL_ADDRESS", mExtUrl);
        outState.putString("SPEAKING_STRING", mSpeakingStr);
        // The WebView's own history and state are stored next to the URL and the text being read,
        // for restoring after recreation.
        mWebView.saveState(outState);
        // 復元時にはWebを再読込しない
        mRotationStart = 1;
    }

	/**
	 * restore web address if a screen is rotated.
	 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        mExtUrl = savedInstanceState.getString("URL_ADDRESS");
        mSpeakingStr = savedInstanceState.getString("SPEAKING_STRING");
        mWebView.restoreState(savedInstanceState);
        // The restored URL replaces the one from the intent, and the flag stops onResume from
        // replacing the restored WebView state with a fresh load.
        mRotationStart = 1;
    }

    /**
     * 音読依頼用コールバックメソッド
     * @param str
     */
    @JavascriptInterface
    public int speak(String str){
    	// Always returns 0 and ignores null text. Below API level 14, every text is queued for
    	// reading. From level 14 on, a pending double-tap stop cancels this one call through
    	// reverseCancel on the UI thread, and the count is cleared either way.
    	int ret = 0;
        if(null != str){
			if(Build.VERSION.SDK_INT < 14) {
        		mStopCnt = 0;
        		mRotationStart = 0;
	    		mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START,str));
			} else {
		        if (mStopCnt>0) {
		            // 停止要求があった場合は音読せずにキャンセルする
		            mWebView.post(mReverseCancel);
		            mStopCnt = 0;
		        } else {
		    		mStopCnt = 0;
		    		// Resetting the flag here means the next onResume after reading has started
		    		// reloads the page.
		    		mRotationStart = 0;
		    		mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START,str));
		        }
			}
        }
        return ret;
    }

    /**
     * 音読依頼用コールバックメソッド
     * @param str
     */
    @JavascriptInterface
    public int speak1(String str) {
    	// Behaves exactly like speak; the page may call either name.
    	int ret = 0;
        if(null != str){
			if(Build.VERSION.SDK_INT < 14) {
        		mStopCnt = 0;
        		mRotationStart = 0;
	    		mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START,str));
			} else {
		        if (mStopCnt>0) {
		            // 停止要求があった場合は音読せずにキャンセルする
		            mWebView.post(mReverseCancel);
		            mStopCnt = 0;
		        } else {
		    		mStopCnt = 0;
		    		mRotationStart = 0;
		    		mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_START,str));
		        }
			}
        }

        return ret;
    }

    /**
     * 停止依頼用コールバックメソッド
     */
    @JavascriptInterface
    public int stop(){
    	// Like speak, this is called from the page rather than the UI thread, so the stop is
    	// queued for the handler instead of touching the WebView here.
    	mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_SPEAK_STOP));
    	return 0;
    }

    /**
     * Webから呼ばれてローディングが終わったことを通知する
     */
    @JavascriptInterface
    public void viewSource(String str){
    	// Text is forwarded only while the screen is on and the keyguard is not restricting input;
    	// otherwise the call is dropped.
    	if (mSleeping==false) {
	        // スクリーンロックが解除されている場合のみ音読を行う
		    KeyguardManager km = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE));
			if (!km.inKeyguardRestrictedInputMode()) {
	            // WebでviewSourceが呼ばれてloadingが完了されているときは音読する
	            mTtsHandler.sendMessage(mTtsHandler.obtainMessage(WEB_CONTENT_LOAD_DONE,str));
			}
        }
    }

    /**
     * 読み上げ文字列をアクセシビリティイベントとして送る
     */
    private void sendAccessibilityEventForSpeakString(String string) {
        // Nothing is sent while accessibility is off; otherwise the text travels in the text list
        // of a hover-enter event.
        if (mAccessibilityManager.isEnabled()) {
	        AccessibilityEvent acc_event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
	        acc_event.getText().add(string);
	        mAccessibilityManager.sendAccessibilityEvent(acc_event);
        }
    }

    class MyWebViewClient extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// This runs after every finished load, so the script is injected again for each page,
			// including reloads from onResume.
			setupJscript(view);
		}
		void setupJscript(WebView view) {
			AssetManager assetMgr = getResources().getAssets();
			BufferedReader reader = null;
			StringBuilder buf = new StringBuilder();
			try {
				InputStream is;
				is = assetMgr.open("webscript.js");
				reader = new BufferedReader(new InputStreamReader(is));
				String str;
				while ((str = reader.readLine()) != null) {
					buf.append(str + "\n");
				}
			} catch (IOException e1) {
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
				}
			}
			// Loading a javascript: URL runs the collected script inside the current page.
			view.loadUrl("javascript:" + buf.toString());
		}
	}
	
}
