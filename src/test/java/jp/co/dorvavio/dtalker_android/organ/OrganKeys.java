package jp.co.dorvavio.dtalker_android.organ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

/** Starts the organ as the main screen does and plays its keys with touches, as a user would. */
final class OrganKeys {

    private OrganKeys() {
    }

    /** The organ's saved settings (its activity preferences), as a previous run left them. */
    static void savedSettings(int mode, String kasi) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(DTalkerOrgan.class.getName(), Context.MODE_PRIVATE).edit()
                .putInt(DTalkerOrgan.PREF_DTORGAN_MODE, mode)
                .putString(DTalkerOrgan.PREF_DTORGAN_KASI, kasi).commit();
    }

    static ActivityController<DTalkerOrgan> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DTalkerOrgan.class);
        intent.setAction(Intent.ACTION_MAIN);
        ActivityController<DTalkerOrgan> controller = Robolectric.buildActivity(DTalkerOrgan.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** White keys 0..13 (F3..E5), black keys 14..27. */
    static View key(DTalkerOrgan organ, int ki) {
        return ki < 14 ? row(organ, R.id.DTalker_Organ_Main_LinearLayout_SiroKenban2).getChildAt(ki)
                : row(organ, R.id.DTalker_Organ_Main_LinearLayout_KuroKenban).getChildAt(ki - 13);
    }

    static int scrollX(DTalkerOrgan organ) {
        return row(organ, R.id.DTalker_Organ_Main_LinearLayout_SiroKenban2).getScrollX();
    }

    private static LinearLayout row(DTalkerOrgan organ, int id) {
        return organ.findViewById(id);
    }

    /** Where a finger touches the key on the keyboard. */
    private static MotionEvent.PointerCoords spot(DTalkerOrgan organ, int ki) {
        Rect rect = new Rect();
        key(organ, ki).getGlobalVisibleRect(rect);
        MotionEvent.PointerCoords spot = new MotionEvent.PointerCoords();
        spot.x = rect.centerX();
        spot.y = ki < 14 ? rect.height() * 7 / 8f : rect.height() / 4f;
        return spot;
    }

    private static View keyboard(DTalkerOrgan organ) {
        return row(organ, R.id.DTalker_Organ_Main_LinearLayout_SiroKenban1).getChildAt(0);
    }

    private static void awaitSongs() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("$PlayOrgan"))
                thread.join(10000);
    }

    /** Touches the key, optionally drags by dx, lifts, and waits for the key's song to be made. */
    static void touch(DTalkerOrgan organ, int ki, int dx) throws InterruptedException {
        MotionEvent.PointerCoords spot = spot(organ, ki);
        float x = spot.x, y = spot.y;
        View keyboard = keyboard(organ);
        long t = SystemClock.uptimeMillis();
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0)
            keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
        awaitSongs();
    }

    /**
     * One touch event with a finger on each key (pointer ids 0, 1, ...); a pointer down or up is
     * the last finger's. Waits for the songs it makes.
     */
    static void fingers(DTalkerOrgan organ, int action, int... keys) throws InterruptedException {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[keys.length];
        MotionEvent.PointerCoords[] spots = new MotionEvent.PointerCoords[keys.length];
        for (int i = 0; i < keys.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            spots[i] = spot(organ, keys[i]);
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (keys.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        keyboard(organ).dispatchTouchEvent(MotionEvent.obtain(t, t, action, keys.length, ids, spots, 0, 0, 1, 1, 0, 0, 0, 0));
        awaitSongs();
    }

    /**
     * Presses the key and returns the song file it made, checked before its load completes; then
     * completes the load and checks that the sample was played and its file deleted.
     */
    static byte[] press(DTalkerOrgan organ, int ki) throws Exception {
        touch(organ, ki, 0);
        File[] songs = new File(organ.getFilesDir(), "DTalkerDict").listFiles((d, n) -> n.matches("DTOrgan.*\\.wav"));
        assertEquals(1, songs.length);
        byte[] wav = Files.readAllBytes(songs[0].toPath());
        SoundPool pool = ReflectionHelpers.getField(organ, "mSP");
        shadowOf(pool).notifyPathLoaded(songs[0].getPath(), true);
        assertTrue(shadowOf(pool).wasPathPlayed(songs[0].getPath()));
        assertFalse(songs[0].exists());
        return wav;
    }

    /** The file the organ's engine writes for the song text. */
    static byte[] song(DTalkerOrgan organ, String text) throws Exception {
        File file = File.createTempFile("expected", ".wav");
        DTalkerTtsCntl tts = ReflectionHelpers.getField(organ, "mTTS");
        tts.makePcmFile_Song(text, file.getPath(), 0, 0);
        byte[] wav = Files.readAllBytes(file.toPath());
        file.delete();
        return wav;
    }

    /** Fundamental frequency of a 16 kHz mono WAV, from the autocorrelation of its middle. */
    static double pitch(byte[] wav) {
        ShortBuffer s = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int mid = s.limit() / 2;
        double[] r = new double[401];
        for (int lag = 0; lag <= 400; lag++)
            for (int i = 0; i < 2048; i++)
                r[lag] += (double) s.get(mid + i) * s.get(mid + i + lag);
        int lag = 20;
        while (r[lag] < 0.9 * r[0] || r[lag + 1] > r[lag])
            lag++;
        return 16000.0 / lag;
    }

    /** Lets the engine's speak thread apply queued settings, then runs what it posted. */
    static void settle(DTalkerOrgan organ) throws InterruptedException {
        DTalkerTtsCntl tts = ReflectionHelpers.getField(organ, "mTTS");
        for (int i = 0; i < 500 && tts.busy(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
