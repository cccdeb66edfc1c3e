/*
 * Turns hover events on a button into listener callbacks: hovering longer than SINGLETAP_TIME
 * sends the label text once, a short hover with little movement is reported as a single tap, and a
 * short hover with enough horizontal movement is reported as a flick. The listener is static, so
 * all instances share it; each event reads it through getButtonListener. Per-instance fields keep
 * the enter time and position from HOVER_ENTER, which must come first because HOVER_MOVE and
 * HOVER_EXIT measure from it.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class DTalkerHelp_Button extends AppCompatButton {
    private static final String TAG = "DTHELP_BTN";

    private static final boolean DBG = false;

    /**
     * Pixel limits. Movement under DELTA_X and DELTA_Y between enter and exit counts as a tap, and
     * DELTA_X is also the lowest flick distance.
     */
    private static final int DELTA_X = 50;
    private static final int DELTA_Y = 50;
    /**
     * The flick threshold is width/3, raised to at least DELTA_X and capped at DELTA_XMAX.
     */
    private static final int DELTA_XMAX = 100;	/* フリックとみなす距離の上限 */
    /**
     * In milliseconds. A hover longer than this triggers the announcement; an enter-to-exit span
     * shorter than this can be a tap or a flick.
     */
    private static final long SINGLETAP_TIME = 300L;

    /**
     * Static, so the last listener set applies to every button.
     */
    private static OnDtalkerHelp_ButtonListener mButtonListener = null;
    /* ボタンイベント */
    public interface OnDtalkerHelp_ButtonListener {
        void onHoverEnter(View v,String text);
        void onFlick(View v,int cordinate);
        void onSingleTap(View v);
        void onHoverExit(View v);
    }

    /**
     * Zero means no announcement is pending; it is cleared after an announcement or a tap.
     */
    private long mEnterTime = 0;
    private long mExitTime = 0;

    private float mX = 0;
    private float mY = 0;

    public DTalkerHelp_Button(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public static void setOnDtalkerHelp_ButtonListener(OnDtalkerHelp_ButtonListener listener){
        mButtonListener = listener;
    }

    /* 通知先のリスナー */
    protected OnDtalkerHelp_ButtonListener getButtonListener() {
        return mButtonListener;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Read through the overridable getter, so a subclass can redirect events; this local hides
        // the static field.
        OnDtalkerHelp_ButtonListener mButtonListener = getButtonListener();

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:	/* 小休止中の通過中 */
                if (mButtonListener != null && mEnterTime > 0) {
                    long dis;
                    dis = event.getEventTime() - mEnterTime ;
                    // Example: enter at 1000 and a move at 1350 gives 350 > 300, so the label is
                    // sent once, and the zeroed mEnterTime stops later moves.
                    if (dis > SINGLETAP_TIME && mEnterTime > 0) {
                        String text;
                        // The content description is preferred; when it is null or empty the
                        // visible text is used, with line breaks removed.
                        if (getContentDescription()!= null) {
                            text = getContentDescription().toString();
                        } else {
                            text = "";
                        }
                        if (text.length() == 0) {
                            text = getText().toString();
                        }
                        text = text.replaceAll("\n","");
                        mButtonListener.onHoverEnter(this,text);
                        mEnterTime = 0;
                    }
                }
                break;
            case MotionEvent.ACTION_HOVER_ENTER: /* スクリーンＳＴタッチ中 */
                mEnterTime = event.getEventTime();
                mX = event.getX();
                mY = event.getY();
                break;
            case MotionEvent.ACTION_HOVER_EXIT:	/* タッチ後 */
                if (mButtonListener != null) {
                    // Exit is reported before the tap or flick check, whenever a listener is set.
                    mButtonListener.onHoverExit(this);
                    mExitTime = event.getEventTime();
                    float dx;
                    float dy;
                    long dis;

                    dy = event.getY() - mY;
                    if (dy < 0) {
                        dy = - dy;
                    }
                    dx = event.getX() - mX;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    // If an announcement already zeroed mEnterTime, dis becomes the whole event
                    // time, far above 300, so neither a tap nor a flick follows a long hover.
                    dis = mExitTime - mEnterTime;
                    if (dy < DELTA_Y && dx < DELTA_X && dis < SINGLETAP_TIME) {
                        mButtonListener.onSingleTap(this);

                        mEnterTime = 0;
                        return true;
                    }
                    int delta;
                    // Examples: width 240 gives 80; width 90 gives 30, raised to 50; width 600
                    // gives 200, capped to 100 in the next test.
                    delta = getWidth() / 3;
                    if (delta < DELTA_X) {
                        delta = DELTA_X;
                    }
                    if (dy < DELTA_Y && dx > (delta > DELTA_XMAX ? DELTA_XMAX : delta) && dis < SINGLETAP_TIME) {
                        // 0 means the pointer moved right and 1 means it moved left.
                        if (event.getX() - mX > 0) {
                            mButtonListener.onFlick(this, 0);
                        } else {
                            mButtonListener.onFlick(this, 1);
                        }
                    }
                }
                break;
        }
        // Every hover event is consumed and the superclass hover dispatch is never called.
        return true;
    }
}
