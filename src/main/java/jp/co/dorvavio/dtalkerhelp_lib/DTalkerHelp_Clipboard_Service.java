package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class DTalkerHelp_Clipboard_Service extends Service{
    private ClipboardManager cm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startid){

        // Every start adds one more listener and never removes earlier ones, so starting the
        // service twice shows two toasts per copy.
        cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {

                    if (cm != null) {
                        ClipData clip = cm.getPrimaryClip();
                        if (clip != null) {
                            // Only the first item's text is shown; items without text show
                            // nothing.
                            CharSequence text = clip.getItemAt(0).getText();
                            if (text != null) {
                                String copyItem = text.toString();
                                Toast.makeText(DTalkerHelp_Clipboard_Service.this,"コピー" + " : " + copyItem,Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
        // Uses the default start mode from Service.
        return super.onStartCommand(intent,flags,startid);
    }
}
