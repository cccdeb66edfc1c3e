/*
 * Runs a polling state machine on its own thread that takes queued entries from a DTalkerTtsCntl.
 * It splits each text into phrases, renders each phrase to a WAV work file, applies effects and
 * plays the result with a MediaPlayer. Two work files alternate, so the next phrase is rendered
 * while the previous one is still playing; the loop starts it only once isPlaying reports false.
 * Each iteration first checks the controller's stop, pause and seek fields, then runs one state
 * step. Progress and text callbacks go back through the controller, and close() ends the loop,
 * after which the player is released.
 */
package jp.co.dorvavio;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SpeakAsyncThread implements Runnable, MediaPlayer.OnCompletionListener  {
	/**
	 * These are the values of the state variable in run(). The order of steps comes from the
	 * assignments there, not from these numbers.
	 */
	private static final int TTS_SW_IDLE = 0;
	private static final int TTS_SW_LOAD = 1;
	private static final int TTS_SW_CONVERT = 2;
	private static final int TTS_SW_WAIT_ANDROID_DONE = 3;
	private static final int TTS_SW_EFFECT = 4;
	private static final int TTS_SW_WAIT_PLAY_DONE = 5;
	private static final int TTS_SW_PLAY_START = 6;
	private static final int TTS_SW_WAIT_ALL_DONE = 98;
	private static final int TTS_SW_COMPLETE = 99;

	private static final int  MAX_DEMO_COUNT = 15;
	private DTalkerTtsCntl thh;
	/**
	 * Holds the paths of the two work files. wave_make_sw and wave_play_sw in run() each index one
	 * of them and flip between 0 and 1.
	 */
	private String[] wFileName = new String[2];
	private MediaPlayer mp;
	/**
	 * Text, start offset in strOrg and length of the current phrase, captured at conversion and
	 * reported when the phrase starts playing.
	 */
	private String strNotify = "";
	private int strLength = 0;
	private int strOffset = 0;
	/**
	 * Scan position in strOrg. getTextDataEx sets offsetA to the phrase start and offsetB to its
	 * end, and run() then copies offsetB into offsetA so the next phrase starts after the previous
	 * one.
	 */
	private int offsetA;
	private int offsetB;
	/**
	 * Length of strOrg and the denominator for percentage positions; zero disables position
	 * reporting and seeking.
	 */
	private int speakLength;
	private String strOrg;
	/**
	 * Volatile so that a close() called from another thread is seen by the loop in run().
	 */
	private volatile boolean done = false;

	public SpeakAsyncThread(DTalkerTtsCntl th) {
		thh = th;
		mp = new MediaPlayer();
		// End of playback is detected by polling isPlaying in run(), not through this listener.
		mp.setOnCompletionListener( this);
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
	}
	
	public void close() {
		done = true;
	}

	private void setWorkFileName()
	{
		String path;
		String dirname;

		path = "/data/data/" + thh.mContext.getPackageName() + File.separator;

		// Both work files sit in a DTalkerDict folder on external storage and include thh.mTts in
		// their names, so instances with different mTts values use different files.
		File rootdir = Environment.getExternalStorageDirectory();
		dirname = rootdir.getPath() + "/DTalkerDict/";

		wFileName[0] = dirname + "work1_" + thh.mTts + ".wav";
		wFileName[1] = dirname + "work2_" + thh.mTts + ".wav";
	}

	/**
	 * Shared end-of-work step, used by the COMPLETE state and by the exception handlers in run().
	 * It deletes both work files, clears the busy and stop flags and reports finish with thh.mTts.
	 */
	private void completeMessage() {
		File xfile;
		xfile = new File(wFileName[0]);
		xfile.delete();
		xfile = new File(wFileName[1]);
		xfile.delete();
		thh.setBusyFlag(0);
		thh.setStopFlag(0);
		thh.didFinishPlayingEx(thh.mTts);
	}
	
	public void run(){
		int sw;
		int old_sw;
		int mode = 0;
		int no_broadcast = 0;
		// Counts rendered phrases while a demo version is active; it is reset each time the IDLE
		// state picks up new work.
		int demo_phrase_count = 0;
		int wave_make_sw = 0;
		int wave_play_sw = 0;
		// Set by mode 10 entries to their string. A mode 3 entry passes 1 as the last argument of
		// makePcmFile_SongEx only when this equals "Vib".
		String nowParam = "";

		String str = "";
		Integer num;

		try{
			setWorkFileName();

			offsetA = 0;
			offsetB = 0;
			speakLength = 0;
			sw = TTS_SW_IDLE;
			old_sw = -1;
			
			while (done == false) {
				try	{
					Thread.sleep(1);
				}catch(InterruptedException e){
				}

				// stop request
				if (thh.getStopFlag() != 0) {
					// A stop request halts the player and Android speech, then goes through
					// COMPLETE, which deletes the work files and sends the finish callback.
					if (mp.isPlaying()){
						mp.stop();
						mp.reset();
					}
					if (thh.mTtsAndroid != null) {
						thh.mTtsAndroid.stop();
					}
					thh.setStopFlag(0);
					sw = TTS_SW_COMPLETE;
					continue;
				}

				// pause / resume
					if (thh.mPauseFlag != 0) {
						boolean wasPlaying = mp.isPlaying();
						if (wasPlaying) {
							mp.pause();
						}
						while ((done==false) && (thh.mPauseFlag != 0)){
							try	{
								Thread.sleep(1);
							}catch(InterruptedException e){
								e.printStackTrace();
							}
						}
						if (thh.mResumeFlag == 1){
							if (wasPlaying) {
								mp.start();
							}
							thh.setBusyFlag(1);
						}else if (wasPlaying) {
							mp.stop();
							mp.reset();
						}

						continue;
					}
				// current position and position change requests
				if (speakLength != 0) {
					// Position is the percentage of the text already passed, e.g. offsetA 30 of
					// 120 gives 25. Seek command 1 maps a percentage back to an offset (50 of 120
					// gives 60), and command 2 takes mNextOffset directly. Both discard the
					// current sound, reset the file indices and restart conversion there.
					thh.mNowPosition = offsetA * 100 / speakLength;
					if (thh.mSetPosCommand != 0) {
						if (mp.isPlaying()){
							mp.stop();
							mp.reset();
						}
						if (thh.mSetPosCommand == 1) {  /* Setting */
							if (thh.mSetPosition == 0) {
								offsetA = 0;
							}
							else{
								offsetA = speakLength * thh.mSetPosition / 100;
							}
						}
						if (thh.mSetPosCommand == 2) {  /* Setting */
							offsetA = thh.mNextOffset;
						}
						wave_make_sw = 0;
						wave_play_sw = 0;
						thh.mSetPosCommand = 0;
						sw = TTS_SW_CONVERT;
						thh.setBusyFlag(1);
					}
				}
				thh.mNowOffset = offsetA;
				if (sw != old_sw) {
					old_sw = sw;
				}
				switch (sw) {
				case TTS_SW_IDLE: {
					// With work queued, the controller is marked busy. Otherwise the 50 ms sleep
					// keeps the idle loop from polling every millisecond.
					if (thh.queGetCount() != 0) {
							thh.setBusyFlag(1);
						sw = TTS_SW_LOAD;
						demo_phrase_count = 0;
					}
					else {  /* sleep */
						try	{
							Thread.sleep(50);
						}catch(InterruptedException e)	{
						}
					}
				}
				break;
				
				case TTS_SW_LOAD: {
					mode = thh.queGetMode();

					// Bit 0x80 of the queue mode sets no_broadcast, which suppresses text, offset,
					// position and duration callbacks. The low seven bits select the conversion
					// branch, e.g. 0x84 gives no_broadcast 1 and mode 4.
					if ((mode & 0x80) != 0) {
						no_broadcast = 1;
					}
					else {
						no_broadcast = 0;
					}
					mode = mode & 0x7f;
					strOrg = thh.queGetString();

					// A null string means the queue is drained; WAIT_ALL_DONE then decides whether
					// to finish.
					if (strOrg == null) { /* que is empty */
						sw = TTS_SW_WAIT_ALL_DONE;
					}
					else {
						speakLength = strOrg.length();
						offsetA = 0;
						offsetB = 0;
						sw = TTS_SW_CONVERT;
					}
				}
				break;
				
				case TTS_SW_CONVERT: {
					// Once the scan position reaches the end of the text, the next queue entry is
					// loaded.
					if (offsetA >= speakLength) {
						sw = TTS_SW_LOAD;
					}
					else if (strOrg == null) {
						sw = TTS_SW_LOAD;
					}
					else {
						switch(mode) {
							case 0:
								str = getTextDataEx(this, 0);
								strNotify = str;
								strLength = str.length();
								strOffset = offsetA;
								// Forcing offsetB past offsetA ensures progress, so a position
								// that yields no phrase is stepped over instead of being rescanned
								// forever.
								if (offsetA == offsetB) {
									offsetB++;
								}
								offsetA = offsetB;
								// An empty phrase stays in CONVERT, which scans again from the new
								// offset on the next iteration.
								if (str.length() == 0) {
									sw = TTS_SW_CONVERT;
								}
								else{
									// With a demo version active, the sixteenth non-empty phrase
									// is replaced by a fixed message. The text is then ended by
									// moving offsetA to its end, and callbacks are suppressed.
									if (thh.mDemoVersion != 0) {
										demo_phrase_count++;
										if (demo_phrase_count > MAX_DEMO_COUNT) {
											String demo_msg = "デモバージョンはここまでです。";
											str = demo_msg;
											strNotify = str;
											strLength = str.length();
											offsetA = speakLength;
											no_broadcast = 1;
										}
									}
									// A positive result from rendering leads to EFFECT; otherwise
									// the phrase is skipped and conversion continues.
									int ret = thh.makePcmFile(thh.mTts, str, wFileName[wave_make_sw]);
									if (ret > 0) {
										sw = TTS_SW_EFFECT;
									}
									else{
										sw = TTS_SW_CONVERT;
									}
								}
							break;
							
							case 1:
								// Mode 1 cuts phrases with getTextDataEx mode 3 and renders them
								// through makePcmFile_Phoneme.
								str = getTextDataEx(this, 3);
								strNotify = str;
								strLength = str.length();
								strOffset = offsetA;
								if (offsetA == offsetB) {
									offsetB++;
								}
								offsetA = offsetB;
								if (str.length() == 0) {
									sw = TTS_SW_CONVERT;
								}
								else{
									int ret = thh.makePcmFile_Phoneme(thh.mTts, str, wFileName[wave_make_sw]);
									if (ret > 0) {
										sw = TTS_SW_EFFECT;
									}
									else{
										sw = TTS_SW_CONVERT;
									}
								}
							break;
							
							case 2:
								// Mode 2 renders nothing: strOrg is a file path that PLAY_START
								// plays directly, and the whole entry counts as consumed.
								sw = TTS_SW_EFFECT;
								offsetA = speakLength;
							break;
							
							case 3: {
								int mIsvib = 0;
								int ret;
								if (nowParam.equals("Vib")) {
									mIsvib = 1;
								}
								// Mode 3 renders the whole entry in one call and marks it consumed
								// whether or not rendering succeeded.
								ret = thh.makePcmFile_SongEx(thh.mTts, strOrg, wFileName[wave_make_sw], 0, mIsvib);
								offsetA = speakLength;
								if (ret > 0) {
									sw = TTS_SW_EFFECT;
								}
								else{
									sw = TTS_SW_CONVERT;
								}
							}
							break;
							
							case 7:
								// Modes 7 and 8 make no sound. They wait in WAIT_PLAY_DONE until
								// the current playback ends, so their action happens in order with
								// the audio.
								sw = TTS_SW_WAIT_PLAY_DONE;
								offsetA = speakLength;
							break;
							
							case 8:
								sw = TTS_SW_WAIT_PLAY_DONE;
								offsetA = speakLength;
							break;
							
							case 4:
								// Mode 4 uses the mode 1 splitting rules, which also stop at
								// periods, question marks and exclamation marks.
								str = getTextDataEx(this, 1);
								strNotify = str;
								strLength = str.length();
								strOffset = offsetA;
								offsetA = offsetB;
								if (str.length() == 0) {
									sw = TTS_SW_CONVERT;
								}
								else{
									// A phrase with any character beyond Latin-1, U+2010 to U+205F
									// and the ideographic space goes to thh's engine. The rest go
									// to Android TextToSpeech, which writes the same work file and
									// is awaited in WAIT_ANDROID_DONE.
									if (isKanji(str) == true){
										if (thh.mDemoVersion != 0) {
											demo_phrase_count++;
											if (demo_phrase_count > MAX_DEMO_COUNT) {
												String demo_msg = "デモバージョンはここまでです。";
												str = demo_msg;
												strNotify = str;
												strLength = str.length();
												offsetA = speakLength;
											}
										}

										int ret = thh.makePcmFile(thh.mTts, str, wFileName[wave_make_sw]);
										if (ret > 0) {
											sw = TTS_SW_EFFECT;
										}
										else{
											sw = TTS_SW_CONVERT;
										}
									}
									else{  /* require Android TTS */
										if (thh.mTtsAndroid != null) {
											thh.mTtsAndroid.setLanguage(thh.mTtslocale);
											// A result of 0 equals TextToSpeech.SUCCESS; any other
											// value skips the phrase.
											int ret = thh.mTtsAndroid.synthesizeToFile(str, null, wFileName[wave_make_sw]);
											if (ret == 0) {
												sw = TTS_SW_WAIT_ANDROID_DONE;
											}
											else{
												sw = TTS_SW_CONVERT;
											}
										}
										else{
											sw = TTS_SW_CONVERT;
										}
									}
								}
							break;
							
							case 5: {
								// Modes 5 and 6 take one character at a time and pass it through
								// makeSyosaiString or makeSyosaiStringForIME before rendering.
								str = getTextDataEx(this, 2);
								strNotify = str;
								strLength = str.length();
								strOffset = offsetA;
								offsetA = offsetB;
								str = thh.makeSyosaiString(thh.mTts, str);
								if (str.length() == 0) {
									sw = TTS_SW_CONVERT;
								}
								else{
									int ret = thh.makePcmFile(thh.mTts, str, wFileName[wave_make_sw]);
									if (ret > 0) {
										sw = TTS_SW_EFFECT;
									}
								else{
									sw = TTS_SW_CONVERT;
									}
								}
							}
							break;
							
							case 6: {
								str = getTextDataEx(this, 2);
								strNotify = str;
								strLength = str.length();
								strOffset = offsetA;
								offsetA = offsetB;
								str = thh.makeSyosaiStringForIME(thh.mTts, str);
								if (str.length() == 0) {
									sw = TTS_SW_CONVERT;
								}
								else{
									int ret = thh.makePcmFile(thh.mTts, str, wFileName[wave_make_sw]);
									if (ret > 0) {
										sw = TTS_SW_EFFECT;
									}
								else{
									sw = TTS_SW_CONVERT;
									}
								}
							}
							break;
							
							case 10:
								// Mode 10 entries only store their string for later mode 3 entries
								// and produce no sound.
								nowParam = strOrg;
								sw = TTS_SW_LOAD;
							break;
						}
					}
				}
				break;
				
				case TTS_SW_EFFECT: {
					// Effects run in place on the file just rendered, in the order echo, warp,
					// tempo. A rate of exactly 1.0 skips that step.
					if (thh.mEcho != 0) {
						thh.makeEffectEcho(thh.mTts, wFileName[wave_make_sw]);
					}

					if (thh.mWarpRate != 1.0) {
						thh.makeEffectWarp(thh.mTts, wFileName[wave_make_sw], thh.mWarpRate);
					}

					if (thh.mTempoRate != 1.0) {
						thh.makeEffectTempo(thh.mTts, wFileName[wave_make_sw], thh.mTempoRate);
					}

					// The rendered file becomes the one to play, and the next phrase goes to the
					// other file; the &1 turns 2 back into 0.
					wave_play_sw = wave_make_sw;
					wave_make_sw++;
					wave_make_sw &=  1;

					sw = TTS_SW_WAIT_PLAY_DONE;

				}
				break;

				case TTS_SW_WAIT_PLAY_DONE:
					// Waits until the previous phrase has finished before starting the next one or
					// running a bookmark or setting.
					if (mp.isPlaying() == false) {
						sw = TTS_SW_PLAY_START;
						if (mode == 7) {
							thh.didGotBookMarkEx(strOrg);
							sw = TTS_SW_CONVERT;
						}
						// A setting entry has the form Key=number; for example, Speed=120 calls
						// setSpeedEx(120), with the substring index skipping the key and '='. A
						// non-numeric value is ignored.
						if (mode == 8) {
								try {
									if (strOrg.startsWith("Voice=")){
										num = Integer.valueOf(strOrg.substring(6));
										thh.setVoiceEx(num);
									}
									if (strOrg.startsWith("Speed=")){
										num = Integer.valueOf(strOrg.substring(6));
										thh.setSpeedEx(num);
									}
									if (strOrg.startsWith("Tone=")){
										num = Integer.valueOf(strOrg.substring(5));
										thh.setToneEx(num);
									}
									if (strOrg.startsWith("Volume=")){
										num = Integer.valueOf(strOrg.substring(7));
										thh.setVolumeEx(num);
									}
									if (strOrg.startsWith("High=")){
										num = Integer.valueOf(strOrg.substring(5));
										thh.setHightoneEx(num);
									}
									if (strOrg.startsWith("Into=")){
										num = Integer.valueOf(strOrg.substring(5));
										thh.setIntonationEx(num);
									}
								} catch (NumberFormatException e){
								}
							sw = TTS_SW_CONVERT;
						}
					}
				break;

				case TTS_SW_WAIT_ANDROID_DONE:
					// Waits for Android speech to finish before effects are applied to the file it
					// wrote.
					if (thh.mTtsAndroid.isSpeaking() == false){
						sw = TTS_SW_EFFECT;
					}
				break;

				case TTS_SW_PLAY_START :
					// Text notifications go out only for the text modes, and only when the entry's
					// 0x80 bit was clear. offsetA already points past the phrase, so the reported
					// position is where the phrase ends, e.g. 60 of 120 gives 50.
					if ((mode == 0) ||
						(mode == 4) ||
						(mode == 5) ||
						(mode == 6) ){
						if (no_broadcast == 0) {
							thh.didGotStringEx(strNotify);
							thh.didGotStringOffsetEx(strOffset, strLength);
							int pos = 0;
							if (speakLength != 0) {
								pos = (offsetA * 100) / speakLength;
							}
							thh.nowPositionEx(pos);
						}
					}


					// fast-forward effect
					if (thh.mFF != 0) {
						// The fast-forward effect is applied to the file about to be played, after
						// the earlier effects.
						thh.makeEffectFF(thh.mTts, wFileName[wave_play_sw]);
					}

					// reset returns the player to its idle state, which setDataSource requires
					// after a previous playback.
					mp.reset();
					int duration = 0;
					File dfile;
					if (mode == 2) {
						dfile = new File(strOrg);
					}
					else{
						dfile = new File(wFileName[wave_play_sw]);
					}
					// Errors from setDataSource, prepare or start are swallowed and the phrase is
					// skipped. A failure before getDuration leaves duration at 0, which is still
					// reported.
					if (dfile.exists()== true){
						try {
							if (mode == 2){
								mp.setDataSource(strOrg);
							}
							else{
								mp.setDataSource(wFileName[wave_play_sw]);
							}
							mp.prepare();
							duration = mp.getDuration();
							mp.start();
						} catch (IllegalArgumentException e) {
						} catch (IllegalStateException e) {
						} catch (IOException e) {
						}

						sw = TTS_SW_CONVERT;
					}
					else {
						sw = TTS_SW_CONVERT;
					}

					// no duration notification for bookmarks
					if (mode != 7) {
						if (no_broadcast == 0) {
							thh.durationEx(duration);
						}
					}
				break;
				
				case TTS_SW_WAIT_ALL_DONE:
					// Finishes only when the player is idle and nothing is queued. While a phrase
					// is still playing, the state cycles through LOAD, so entries queued meanwhile
					// are picked up.
					if (mp.isPlaying() == false) {
						if (thh.queGetCount() == 0) {
							sw = TTS_SW_COMPLETE;
						}
						else {
							sw = TTS_SW_LOAD;
						}
					}
					else {
						sw = TTS_SW_LOAD;
					}
				break;

				case TTS_SW_COMPLETE:
					// Clearing speakLength stops position reporting and seek handling until the
					// next entry loads.
					speakLength = 0;
					completeMessage();
					sw = TTS_SW_IDLE;
				break;
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			// These exceptions end the thread after the finish callback; the player is released
			// only once the loop has exited.
			completeMessage();
		}
		catch(IllegalStateException e)
		{
			completeMessage();
		}

		mp.release();
	}

	/**
	 * Cuts the next phrase from strOrg starting at offsetA, stores its bounds in offsetA and
	 * offsetB, and returns it. Mode 2 returns one character, and mode 3 cuts at punctuation only
	 * for long texts. Modes 0 and 1 skip leading blanks and end the phrase at Japanese
	 * punctuation, line breaks or opening brackets, with extra rules per mode.
	 */
	private String getTextDataEx(SpeakAsyncThread th, int mode){
		int pos;
		int wc;
		int bc;
		String work;
		int core = 0;
		int length = 0;
		int crlf_mode = thh.mCrlfFlag;

		if (th.strOrg == null) {
			return "";
		}
		length = th.strOrg.length();
		bc = th.offsetA;  /* start position */
		pos = bc;

		if (mode == 2) {
			th.offsetA = bc;
			th.offsetB = bc + 1;
			work = th.strOrg.substring(bc, bc + 1);
			return work;
		}
		if (mode == 3) {
			// Texts of 250 or more characters are cut just after the first U+FF61 or U+FF64, '.',
			// ',' or ':'; for example, a long text starting "abc.def" gives "abc." with offsetB 4.
			// Shorter texts are taken whole from offsetA.
			if (length >= 250) {
				while (pos < length) {
					wc = th.strOrg.codePointAt(pos);
					pos++;
					if ((wc == 0xFF61) || (wc == 0xFF64) || (wc == '.') || (wc == ',') || (wc == ':')) {
						break;
					}
				}
				th.offsetA = bc;
				th.offsetB = pos;
				work = th.strOrg.substring(bc, pos);
				return work;
			}
			else{
				th.offsetA = bc;
				th.offsetB = length;
				work = th.strOrg.substring(bc, length);
				return work;
			}
		}

		// Leading control characters, ASCII spaces and ideographic spaces are skipped; core marks
		// the first character of the phrase.
		for (; pos < length; pos++) {
			wc = th.strOrg.codePointAt(pos);
			if (!((wc == 0x3000) || (wc <= 0x20))) {
				break;
			}
		}
		core = pos;

		while (pos < length) {
			wc = th.strOrg.codePointAt(pos);
			pos++;

			// Each terminator is included in the phrase, because pos has already moved past it.
			if (wc == 0x3002) { /* 。 */
				break;
			}
			if (wc == 0x3001) { /* 、 */
				break;
			}
			if (wc == 0xFF1F) { /* ？ */
				break;
			}
			if (wc == 0xFF01) { /* ！ */
				break;
			}
			// With crlf_mode 1, a line break ends the phrase. With crlf_mode 0, a line break
			// followed by ordinary text is kept inside the phrase, joining wrapped lines, while
			// one followed by another break, a space or a digit ends it.
			if ((wc == 13) || (wc == 10)) {
				if (crlf_mode == 1) {
					break;
				}
			}

			if ((wc == 10) || (wc == 13)) {  /* cr lf? */
				if (crlf_mode == 0) {
					if (length > pos) {
						wc = th.strOrg.codePointAt(pos);
						if ((wc != 13) && (wc != 10) && (wc != 0x20) && (wc != 0x3000) &&
						!(Character.isDigit(wc)) && !(Character.isWhitespace(wc))) {
							continue;
						}
						break;
					}
				}
			}

			if (mode == 0) {
				if (thh.mSpaceFlag != 0) {
					if ((wc == 0x3000) || (wc == 0x0020) || (wc == 0x00a0)) {
						break;
					}
				}
			}

			// An opening bracket starts a new phrase when at least one character precedes it: pos
			// steps back so the bracket is left for the next call. For example, with core 0 and
			// the bracket third, pos becomes 3 and is set back to 2, giving a two-character
			// phrase.
			if ((wc == 0xFF08) || (wc == 0x3008) || (wc == 0xFF3B) || (wc == 0xFF5B) || (wc == 0x3014) || (wc == 0x300C)
				|| (wc == 0x300E) || (wc == 0x3010) || (wc == 0xFF1C)) {
				if (pos - core > 1) {
					pos--;
					break;
				}
			}

			if (mode == 1) {
				// In mode 1, a period ends the phrase when it is the phrase's first character or
				// when the next character is an uppercase ASCII letter or at most 0x2F, such as a
				// space. A period followed by a digit, as in 3.14, stays inside the phrase.
				if (wc == '.') {
					if (pos < length) {
						if (pos - core > 1) {
							wc = th.strOrg.codePointAt(pos);
							if ((wc >= 0x41 && wc <= 0x5A) || wc <= 0x2F) {
								break;
							}
							continue;
						}
						else{
							break;
						}
					}
				}
				if ((wc == '?') || (wc == '!')) {
					break;
				}
			}
		}
		th.offsetA = core;
		th.offsetB = pos;

		work = th.strOrg.substring(core, pos);
		return work;
	}

	/**
	 * Returns true as soon as any character lies outside Latin-1, U+2010 to U+205F and the
	 * ideographic space. For example, "Hello, world" gives false, and a string containing kana
	 * gives true; an empty string gives false.
	 */
	private boolean isKanji(String str){
		boolean ret = false;
		int length = 0;
		int pos;
		int wc;

		length = str.length();

		for (pos = 0; pos < length; pos++) {
			wc = str.codePointAt(pos);
			if ((wc >= 0x2010) && (wc <= 0x205F)) {
				continue;
			}
			else if (wc == 0x3000) {
				continue;
			}
			else if (wc <= 0xFF) {
				continue;
			}
			else {
				ret = true;
				break;
			}
		}

		return ret;
	}
}
