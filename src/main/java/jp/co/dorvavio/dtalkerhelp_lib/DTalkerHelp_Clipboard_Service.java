/*
 * A started (not bound) service that, while it runs, shows a toast with the text of the first
 * clipboard item each time the primary clip changes. onStartCommand registers the listener at most
 * once, and onDestroy removes it.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class DTalkerHelp_Clipboard_Service extends Service{
    private ClipboardManager cm;
    private ClipboardManager.OnPrimaryClipChangedListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startid){

        // The listener is added once per service instance and removed in onDestroy.
        cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Repeated start requests find listener non-null and do not stack up duplicate callbacks;
        // cm is still fetched again on each start.
        if (cm != null && listener == null) {
            listener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {

                    if (cm != null) {
                        ClipData clip = cm.getPrimaryClip();
                        if (clip != null) {
                            // Only the first item is read; an item without text gives null and
                            // shows no toast.
                            CharSequence text = clip.getItemAt(0).getText();
                            if (text != null) {
                                String copyItem = text.toString();
                                Toast.makeText(DTalkerHelp_Clipboard_Service.this,"コピー" + " : " + copyItem,Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            };
            cm.addPrimaryClipChangedListener(listener);
        }
        // Returns the default Service start mode.
        return super.onStartCommand(intent,flags,startid);
    }

    @Override
    public void onDestroy() {
        if (cm != null && listener != null) {
            cm.removePrimaryClipChangedListener(listener);
            listener = null;
        }
        super.onDestroy();
    }
}
