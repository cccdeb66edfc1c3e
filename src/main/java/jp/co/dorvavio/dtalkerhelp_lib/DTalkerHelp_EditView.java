/*
 * An EditText that sorts finished touches into taps and horizontal flicks and reports them to a
 * static listener shared by all instances. Taps are counted: the first schedules a delayed
 * single-tap message on the main-thread handler, and a second within the window cancels it and
 * sends a double tap. Which branches run depends on mTalkback, set once from the accessibility
 * state at construction: ACTION_DOWN/UP when touch exploration is on, POINTER_DOWN/UP when it is
 * off. Every event is still passed to super.onTouchEvent, so normal editing continues.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatEditText;

public class DTalkerHelp_EditView extends AppCompatEditText {
    private static final String TAG = "DTHELP_EDT";

    private static final boolean DBG = false;
    private static final boolean DBG1 = false;

    /**
     * A tap must move under 50 px on each axis and last under 100 ms; a second tap within 500 ms
     * makes a double tap; a flick needs more than 100 px horizontally.
     */
    private static final int DELTA_X = 50;
    private static final int DELTA_Y = 50;
    private static final long SINGLETAP_TIME = 100L;
    private static final int SINGLE_TAP = 1;
    private static final int DOUBLE_TAP = 2;
    private static final long DOUBLETAP_TIME = 500L;
    private static final int FLICK_DELTA_X = 100;

    private Context mContext;
    /**
     * Set only in the constructor; a later change to accessibility settings has no effect on this
     * view.
     */
    private boolean mTalkback;

    /**
     * Static, so the last listener set receives events from every instance.
     */
    private static OnDtalkerHelp_EditViewListener mEditViewListener = null;

    /* タッチ・フリックの処理 */
    public interface OnDtalkerHelp_EditViewListener {
        void onFlick(int cordinate);
        void onSingleTap();
        void onDoubleTap();
    }

    private float mX = 0;
    private float mY = 0;
    /**
     * Counts taps in the current window (0 to 2); the handler resets it when it reports.
     */
    private int mTapCount = 0;

    /* シングルタップとダブルタップ間の処理 */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg)
        {
        // SINGLE_TAP arrives 500 ms after the first tap unless a second tap removed it; DOUBLE_TAP
        // is posted immediately.
        switch(msg.what){
            case SINGLE_TAP:
                mTapCount = 0;
                if (mEditViewListener != null) {
                    mEditViewListener.onSingleTap();
                }
            	break;
            case DOUBLE_TAP:
                mTapCount = 0;
                if (mEditViewListener != null) {
                    mEditViewListener.onDoubleTap();
                }
        	}
        	// Returning false lets Handler.handleMessage run too; its default does nothing.
        	return false;
        }
    });

    public DTalkerHelp_EditView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;

        mTalkback = false;

        AccessibilityManager mAccess = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = mAccess.isEnabled();
        boolean touchEnabled = mAccess.isTouchExplorationEnabled();
        // Both general accessibility and touch exploration must be on.
        if (enabled && touchEnabled) {
            mTalkback = true;
        }
    }

    public static void setOnDtalkerHelp_EditViewListener(OnDtalkerHelp_EditViewListener listener) {
        mEditViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx;
        float dy;
        long dis;
        int direction;

        int count = event.getPointerCount();
        int action = event.getActionMasked();

        /*
        タッチ状態設定
        シングルダブルタップ
        フリック
        */
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                if (!mTalkback) {
                    break;
                }
                mX = event.getX();
                mY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // With touch exploration off, only a secondary pointer's down records the start
                // point; getX/getY give the first pointer's position.
                if (mTalkback) {
                    break;
                }
                mX = event.getX();
                mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:	/* タッチアップ */
                if (!mTalkback) {
                    break;
                }
                Log.e(TAG,"ACTION_UP:count=" + count);
                dy = event.getY() - mY;
                if (dy < 0) {
                    dy = -dy;
                }
                dx = event.getX() - mX;
                if (dx < 0) {
                    dx = -dx;
                }

                // Press length from the gesture's first down to this up.
                dis = event.getEventTime() - event.getDownTime();

                /* 条件を満たしたらカウントアップ　シングルかダブルかはHandlerで判定 */
                if (dy < DELTA_Y && dx < DELTA_X && dis < SINGLETAP_TIME) {
                    // Example: taps 300 ms apart make the count 2, cancel the pending single and
                    // send a double. Taps 600 ms apart let the single fire and reset the count, so
                    // the second tap starts a new single.
                    if (++mTapCount == SINGLE_TAP) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(SINGLE_TAP),DOUBLETAP_TIME);
                    }
                    if (mTapCount == DOUBLE_TAP) {
                        mHandler.removeMessages(SINGLE_TAP);
                        mHandler.sendMessage(mHandler.obtainMessage(DOUBLE_TAP));
                    }
                    // Tap handling ends here, so a tap never also tests as a flick.
                    return super.onTouchEvent(event);
                }
                /* フリックで、距離条件を満たしたか・・条件＝タップ中でなく、差が一定以上 */
                if (dy < dx && dx > FLICK_DELTA_X) {
                    direction = 0;	/*０右 */
                    // 0 means rightward movement and 1 means leftward.
                    if (event.getX() - mX > 0) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }
                    if (mEditViewListener != null) {
                        mEditViewListener.onFlick(direction);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Mirrors ACTION_UP but only when touch exploration is off, with the same
                // thresholds.
                if (mTalkback) {
                    break;
                }
                dy = event.getY() - mY;
                if (dy < 0) {
                    dy = -dy;
                }
                dx = event.getX() - mX;
                if (dx < 0) {
                    dx = -dx;
                }

                dis = event.getEventTime() - event.getDownTime();

                /* 条件を満たしたらカウントアップ　シングルかダブルかはHandlerで判定 */
                if (dy < DELTA_Y && dx < DELTA_X && dis < SINGLETAP_TIME) {
                    if (++mTapCount == SINGLE_TAP) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(SINGLE_TAP),DOUBLETAP_TIME);
                    }
                    if (mTapCount == DOUBLE_TAP) {
                        mHandler.removeMessages(SINGLE_TAP);
                        mHandler.sendMessage(mHandler.obtainMessage(DOUBLE_TAP));
                    }
                    return super.onTouchEvent(event);
                }
                /* フリックで、距離条件を満たしたか・・条件＝タップ中でなく、差が一定以上 */
                if (dy < dx && dx > FLICK_DELTA_X) {
                    direction = 0;	/*０右 */
                    if (event.getX() - mX > 0) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }
                    if (mEditViewListener != null) {
                        mEditViewListener.onFlick(direction);
                    }
                }
                break;
        }

        // All other actions, including a cancel, go straight to the superclass.
        return super.onTouchEvent(event);
    }

}
