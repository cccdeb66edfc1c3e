/*
 * Exercises DTalkerTtsCntl and DTalkerTtsCntlAndroidTts under Robolectric. The tests open the
 * engine and get its id, sing a score between two bookmarks while counting audio bytes through the
 * AudioTrack shadow, and write a song to a WAV file whose header is checked. They also check that
 * user dictionary entries survive a finalize followed by a fresh setup. Each test opens the engine
 * itself, and the shared instance is released after every test.
 */
package jp.co.dorvavio.dtalkerttsengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.dorvavio.dtalkerttskeitaktarhan.DTalkerTtsCntlAndroidTts;

/** The speech engine as the song and dictionary screens use it (native stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DTalkerTtsCntlTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DTalkerTtsCntl mTts = new DTalkerTtsCntl(mContext);

    @After
    public void tearDown() {
        mTts.release();
    }

    @Test
    public void singsAndReportsEachBookmarkAndTheEnd() throws Exception {
        // Events may arrive off the test thread, so the list is synchronized and the end is
        // awaited on a latch.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch finished = new CountDownLatch(1);
        AtomicInteger played = new AtomicInteger();
        // Counts every byte written to any AudioTrack, to show that the song actually produced
        // sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        mTts.setOnDtalkerTtsCntlListener(new DTalkerTtsCntl.DTalkerTtsCntlListener() {
            @Override public void didFinishPlaying(int id) { events.add("finish"); finished.countDown(); }
            @Override public void nowPosition(int pos) { }
            @Override public void didGotString(String s) { }
            @Override public void didGotRange(int offset, int length) { }
            @Override public void didGotBookMark(String mark) { events.add(mark); }
        });
        int[] opened = {0};
        mTts.setOnDtalkerTtsCntlOpenDoneListener(id -> opened[0] = id);
        // The id is at least 1, and the open-done listener receives the same id before openDTalker
        // returns.
        int id = mTts.openDTalker(0);
        assertTrue(id >= 1);
        assertEquals(id, opened[0]);

        // Bookmarks queued before and after the song must be reported in queue order, followed by
        // the end of playback.
        mTts.speakBookMark("00");
        mTts.sing("T110,O4,D4 ハッピ,E4 バース,D4 デー", 0);
        mTts.speakBookMark("01");
        // Waits up to 20 seconds for the finish callback.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertEquals(List.of("00", "01", "finish"), events);
        assertTrue(played.get() > 16000);
    }

    @Test
    public void writesTheSongFileAsWave() throws Exception {
        assertTrue(mTts.openDTalker(1) >= 1);
        File wav = new File(mContext.getFilesDir(), "DTalkerDict/song.wav");
        mTts.makePcmFile_Song("T120,O4,C4 ド,E4 ミ", wav.getPath(), 0, 0);
        // WAV header fields are little-endian at fixed offsets of the 44-byte header: channels at
        // 22, sample rate at 24, bits per sample at 34 and data size at 40.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] riff = new byte[4];
        b.get(riff);
        assertArrayEquals("RIFF".getBytes(), riff);
        assertEquals(1, b.getShort(22));        // mono
        assertEquals(16000, b.getInt(24));
        assertEquals(16, b.getShort(34));
        int data = b.getInt(40);
        // The data size must equal the file length minus the 44-byte header, so nothing follows
        // the samples.
        assertEquals(wav.length() - 44, data);
        // At 16000 samples per second and 2 bytes per mono sample, 16000 bytes is half a second of
        // audio.
        assertTrue(data > 16000);               // two half-second notes
    }

    @Test
    public void userDictionaryEntryIsListedUntilDeleted() {
        DTalkerTtsCntlAndroidTts dict = new DTalkerTtsCntlAndroidTts(mContext);
        String dir = mContext.getFilesDir() + "/DTalkerDict";
        // Setup with the dictionary directory returns the handle used by every later call.
        int id = dict.ics_native_LngSetup(dir, dir, dir + "/param.dat");
        assertEquals(0, dict.ics_addUsrDict(id, "東京", "トーキョー", 96, 49));
        assertEquals(0, dict.ics_addUsrDict(id, "大阪", "オーサカ", 80, 48));
        // Finalizing and setting up again shows that the entries were stored, not only held by the
        // first handle.
        dict.ics_native_finalize(id);

        id = dict.ics_native_LngSetup(dir, dir, dir + "/param.dat");
        // getUsrDictContents selects the entry at an index, or returns false past the last one,
        // and the getters then read the selected entry. Index 1 is the second entry added.
        assertTrue(dict.ics_getUsrDictContents(id, 1));
        assertEquals("大阪", dict.ics_getUsrDictContentsKanj(id));
        assertEquals("オーサカ", dict.ics_getUsrDictContentsKana(id));
        // The two numbers given when adding come back unchanged.
        assertEquals(80, dict.ics_getUsrDictContentsHins(id));
        assertEquals(48, dict.ics_getUsrDictContentsKatu(id));
        assertFalse(dict.ics_getUsrDictContents(id, 2));

        assertEquals(0, dict.ics_deleteUsrDict(id, "東京", "トーキョー"));
        // Deleting an entry that no longer exists returns a nonzero code.
        assertTrue(dict.ics_deleteUsrDict(id, "東京", "トーキョー") != 0);
        // After the first entry is deleted, the remaining one moves to index 0 and index 1 is past
        // the end.
        assertTrue(dict.ics_getUsrDictContents(id, 0));
        assertEquals("大阪", dict.ics_getUsrDictContentsKanj(id));
        assertFalse(dict.ics_getUsrDictContents(id, 1));
        dict.ics_native_finalize(id);
    }
}
