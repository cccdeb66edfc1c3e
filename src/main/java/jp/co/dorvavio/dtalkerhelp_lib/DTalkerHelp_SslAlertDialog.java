/*
 * Builds an AlertDialog that asks whether to open a page despite an SSL certificate error, and
 * passes the answer to the SslErrorHandler. "yes" calls proceed, while "no" or cancelling the
 * dialog (for example with back) calls cancel.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * SSLアラートダイアログ表示用
 * @detail
 * Webview上で生じたSSLエラーに対し、ダイアログを表示し SslErrorHandler に通知を入れる
 */
public class DTalkerHelp_SslAlertDialog {

    private SslErrorHandler handler;
    private AlertDialog dialog;

    /**
     * コンストラクタ
     * @param aHandler SslErrorHandler
     * @param activity ダイアログを表示するアクティビティ
     */
    public DTalkerHelp_SslAlertDialog(SslErrorHandler aHandler,Activity activity) {
        handler = null;
        dialog = null;
        // With a null handler or activity nothing is built and dialog stays null, so show must
        // only be used when both were given.
        if ((aHandler == null) || (activity == null))
            return;

        handler = aHandler;
        //メッセージ
        String message = "ssl証明書が正しくありません。ページを開きますか？";

        //ダイアログ組み立て
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        //OKボタン処理
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                handler.proceed();
            }
        });
        //キャンセルボタン処理
        builder.setNegativeButton("no", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                handler.cancel();
            }
        });
        //キャンセル時処理
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            // Without this, a dismissed dialog would leave the handler with neither proceed nor
            // cancel.
            @Override
            public void onCancel(DialogInterface dialog){
                handler.cancel();
            }
        });

        //ダイアログ作成
        dialog = builder.create();
    }

    /**
     * Displays the dialog built by the constructor; the handler is answered from the button or
     * cancel listeners.
     */
    public void show() {
        dialog.show();
    }

}
