package jp.co.dorvavio.dtalker_android.dtalker_appli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.dorvavio.DTalkerTtsDemo.R;

/**
 * Starts the app as Android does, through its launcher intent, and prints what the main screen
 * shows: the README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsDemoTitleAndRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends AppCompatActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity main = Robolectric.buildActivity(launcher, launch).setup().get();

        String title = main.getSupportActionBar().getTitle().toString();
        System.out.println("Title: " + title);
        assertEquals(context.getString(R.string.app_name_main_free), title);

        ListView list = main.findViewById(R.id.dtalker_main_ListView01);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            String line = ((TextView) row.findViewById(R.id.toptext)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.middletext)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.bottomtext)).getText();
            System.out.println("Row " + i + ": " + line);
            rows.append(line).append('\n');
        }
        // Clipboard, Document file, Web browser, Sing a song, Voice organ, Camera (navi and NFC
        // are shown on older Android only)
        assertEquals(6, adapter.getCount());
        assertTrue(rows.toString().contains("Clipboard"));
        assertTrue(rows.toString().contains("Voice organ"));
        // the first resume opened the engine, which deployed its voice dictionary
        assertTrue(new File(context.getFilesDir(), "DTalkerDict/High16.vsd").exists());
    }
}
