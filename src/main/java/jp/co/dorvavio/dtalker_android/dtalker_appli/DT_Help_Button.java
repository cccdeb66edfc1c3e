package jp.co.dorvavio.dtalker_android.dtalker_appli;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Button;

/**
 * The web screen's button: DTalkerHelp_Button with a listener of its own, so that the reader
 * screen, which sets DTalkerHelp_Button's listener, does not take these buttons over.
 */
public class DT_Help_Button extends DTalkerHelp_Button {
    private static OnDt_Help_ButtonListener mButtonListener = null;
    /* ボタンイベント */
    public interface OnDt_Help_ButtonListener extends OnDtalkerHelp_ButtonListener {
    }

    public DT_Help_Button(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public static void setOnDt_Help_ButtonListener(OnDt_Help_ButtonListener listener){
        mButtonListener = listener;
    }

    @Override
    protected OnDtalkerHelp_ButtonListener getButtonListener() {
        return mButtonListener;
    }
}
