/*
 * Runs a polling state machine on its own thread: it takes queued items from the DTalkerTtsCntl
 * controller, splits text into pieces with SentenceGetter, has the controller synthesize each
 * piece to PCM, and plays that PCM on a shared AudioTrack from a short-lived playback thread per
 * chunk. Synthesis of the rest of a piece runs while the previous chunk plays, and the next chunk
 * is fetched only after that playback ends. Stop, pause, resume and position commands are flags on
 * the controller, polled on every loop pass by both threads. The caller runs run() on a thread and
 * ends it with close(); the track is released when run() returns.
 */
package jp.co.dorvavio.dtalkerttsengine;

import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Runnable whose run() is the engine loop; SpeakFrame instances run on extra threads and share
 * mAudioTrack, mDone and strWorkB with it.
 */
public class SpeakAsyncThread implements Runnable
{
    private static final String TAG = "DTalkerTtsCntl";
    private static final boolean DBG = false;
    private static final boolean DBG1 = false;

    private DTalkerTtsCntl ttsControl;
    /**
     * Number of mode-0 pieces spoken normally when the controller's mDemoVersion is nonzero; the
     * next piece is replaced and ends the text.
     */
    private static final int MAX_DEMO_COUNT = 15;

    // 私有変数
    private String strOrg = "";
    /**
     * strWorkA is the raw piece from SentenceGetter; strWorkB is the text still to synthesize,
     * replaced by synthesizeText's return value after each call, so the loop keeps synthesizing
     * while it is non-empty.
     */
    private String strWorkA = "";
    private String strWorkB = "";
    /**
     * These four values are captured when a mode-0 piece is fetched and reported only in
     * PLAY_START, so the callbacks fire when its audio begins.
     */
    private String mNotifyString = "";
    private int    mNotifyOffset = 0;
    private int    mNotifyLength = 0;
    private int    mNotifyPos = 0;
    /**
     * Character index in strOrg of the current piece; once it reaches speakLength the current
     * queue item is treated as finished.
     */
    private int    offsetA;  // 読み上げ文字位置 A
    private int    speakLength;  // 読み上げ文字列長
    /**
     * Four times the platform minimum for the current format; also the chunk size SpeakFrame
     * passes to each write call.
     */
    private int mAudioBufSize;
    /**
     * Volatile because both the loop and playback threads read it; set by close() and reset to
     * false when run() ends.
     */
    private volatile boolean mDone = false;
    private AudioTrack mAudioTrack = null;
    private int mSampleRate = 16000;
    private int mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int mEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Thread and frame of the chunk now playing; the loop waits on the thread, and position
     * changes cancel the frame.
     */
    private Thread mPlayThread = null;
    private SpeakFrame mPlayFrame = null;
    private SentenceGetter mSentence = null;
    /**
     * 0 plays straight through; 1 holds the loop in WAIT_ALL_DONE after each piece; 2 lets it pass
     * once and is set back to 1 at the next synthesis.
     */
    private int mBlocking = 0;
    /**
     * Count of mode-0 pieces fetched and not yet finished playing; position commands 4 and 5 use
     * it to step SentenceGetter before moving.
     */
    private int mNextGetCnt = 0;
    private int mOldPosCommand = 0;

    // ステートマシン
    // スレッド処理
    private static final int TTS_SW_IDLE = 0;
    private static final int TTS_SW_LOAD = 1;
    private static final int TTS_SW_CONVERT = 2;
    private static final int TTS_SW_CONVERT_PCM = 3;
    private static final int TTS_SW_PLAY_START = 5;
    private static final int TTS_SW_WAIT_PLAY_DONE = 4;
    private static final int TTS_SW_WAIT_ALL_DONE = 98;
    private static final int TTS_SW_COMPLETE = 99;

    /**
     * The starting buffer size uses 16 kHz mono 16-bit, matching the field defaults. If the track
     * cannot be built it is null, and run() exits on its first pass.
     */
    public SpeakAsyncThread(DTalkerTtsCntl ttsCntl)
    {
        ttsControl = ttsCntl;
        mAudioBufSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 4;
        mAudioTrack = audioTrackMake();
        mSentence = new SentenceGetter(ttsCntl);
    }

    // 設定に基づいたmAudioTrack作成
    private AudioTrack newAudioTrack()
    {
        AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(mEncoding)
                            .setSampleRate(mSampleRate)
                            .setChannelMask(mChannelConfig)
                            .build())
                    .setBufferSizeInBytes(mAudioBufSize)
                    .build();
        }catch ( UnsupportedOperationException e){
            return null;
        }
        return track;
    }

    /**
     * Legacy constructor on the music stream in stream mode, reading the same fields as
     * newAudioTrack; null on UnsupportedOperationException.
     */
    private AudioTrack oldAudioTrack()
    {
        AudioTrack track;
        try {
            track  = new AudioTrack (AudioManager.STREAM_MUSIC,
                    mSampleRate,
                    mChannelConfig,
                    mEncoding,
                    mAudioBufSize,
                    AudioTrack.MODE_STREAM);
        }catch ( UnsupportedOperationException e){
            return null;
        }
        return track;
    }

    // 設定に基づいたmAudioTrack作成
    private  AudioTrack  audioTrackMake()
    {
        // The AudioTrack.Builder API used by newAudioTrack requires API level 23.
        if (Build.VERSION.SDK_INT >= 23)
            return newAudioTrack();
        else
            return oldAudioTrack();
    }

    // mAudioTrack を設定と異なる場合は再生成 (入力の仕様条件と合わせる)
    private void checkAudio(int rate, int chan, int bit)
    {
        if( mAudioTrack == null ) {
            return;
        }

        int tmpRate = mAudioTrack.getSampleRate();
        int tmpChanne = mAudioTrack.getChannelConfiguration();
        int tmpBits = mAudioTrack.getAudioFormat();

        int chanConfig = 0;
        if( chan == 1) chanConfig = AudioFormat.CHANNEL_OUT_MONO;
        if( chan == 2) chanConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = 0;
        if( bit == 8) encoding = AudioFormat.ENCODING_PCM_8BIT;
        if( bit == 16) encoding = AudioFormat.ENCODING_PCM_16BIT;

        // 異なる場合は再生成
        if( (tmpBits != encoding)
                || (tmpChanne != chanConfig)
                ||(tmpRate != rate) ) {
            // Released before the rebuild so the old native track does not stay allocated
            // alongside the new one.
            mAudioTrack.release();
            mAudioBufSize= AudioTrack.getMinBufferSize(rate, chanConfig, encoding) * 4;
            // Both builders take the buffer size and the format from the arguments.
            mSampleRate = rate;
            mChannelConfig = chanConfig;
            mEncoding = encoding;
            mAudioTrack = audioTrackMake();
        }
    }

    // スレッド停止
    public void close()
    {
        mDone = true;
    }

    // 読み上げ完了イベント
    private void completeMessage()
    {
        // ビジーフラグをクリアする
        ttsControl.setBusyFlag(0);
        ttsControl.setStopFlag(0);
        // 読み上げ停止のコールバック
        ttsControl.didFinishPlayingEx(ttsControl.mTts);
    }

    //--------------------------------------------------------------------------------
    // スレッドのメイン処理
    //--------------------------------------------------------------------------------
    @Override
    public void run()
    {
        int     sw = TTS_SW_IDLE;

        int pcmSize = 0;
        byte[] pcmData = null;
        int pcmDataBitsPerSamp = 0;
        int pcmDataChannels = 0;
        int pcmDataSampPerSec = 0;

        int oldstate = -1;
        int demoCount = 0;
        int mode = 0;
        // Taken from bit 0x80 of the queue mode in LOAD; when true, the string, range, position
        // and bookmark callbacks are skipped.
        boolean bNotCallBack = false;  // true ならコールバックしない
        // Passed to synthesizeText so the first synthesis after starting differs from later ones;
        // reset to 1 in COMPLETE.
        int firstSpeak = 1;  // 読み上げ開始後の最初の合成なら 1
        // Set by a mode-10 queue item and read by later mode-4 singing items.
        String strSongParam = "";  // 歌唱モードの指定

        try{
            // 開始要求を待つ
            offsetA = 0;
            speakLength = 0;
            mNextGetCnt = 0;

            while(mDone == false){
                try {
                    Thread.sleep(1);  // スレッド切り替え
                } catch (InterruptedException e) {
                    // Ignore
                }

                // A null track, from a failed build in the constructor or in checkAudio, ends the
                // loop.
                if(mAudioTrack == null) {
                    break;
                }

                // 読み上げを停止する
                if( ttsControl.getStopFlag() != 0 ){
                    if(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.pause();
                        mAudioTrack.flush();
                    }
                    if( mPlayThread != null && mPlayThread.isAlive() ) continue;
                    ttsControl.setStopFlag(0);
                    sw = TTS_SW_COMPLETE;
                    continue;
                }

                // 読み上げを一時停止する・読み上げ再開する
                if( ttsControl.mPauseFlag != 0) {
                    // 読み上げ中のみ一時停止する
                    if(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.pause();

                        while( mDone==false && ttsControl.mPauseFlag != 0 ) {
                            try {
                                Thread.sleep(10); // スレッド切り替え
                            } catch( InterruptedException e ) {
                                // Ignore
                            }
                        }
                        if(ttsControl.mResumeFlag == 1) {
                            mAudioTrack.play();
                            ttsControl.setBusyFlag(1);
                        }
                    }
                    continue;
                }

                // Pushed every pass, so a change of speaking mode applies to pieces fetched after
                // it.
                mSentence.setSpeakingMode(ttsControl.mSpeakingMode);

                // 読み上げ位置変更
                if( checkOffsetChange() == 2 ) {
                    if( sw == TTS_SW_WAIT_PLAY_DONE ) sw = TTS_SW_CONVERT;
                    if( sw == TTS_SW_WAIT_ALL_DONE ) sw = TTS_SW_CONVERT;
                }

                //現在の読み上げ位置を設定する
                if(speakLength != 0) {
                    ttsControl.mNowPosition = offsetA * 100 / speakLength;
                }
                ttsControl.mNowOffset = offsetA;

                if( sw != oldstate ) {
                    oldstate = sw;
                }

                switch( sw ) {
                    // Polls the queue about every 50 ms; demoCount resets only here, so the demo
                    // limit spans every item taken before the next COMPLETE.
                    case TTS_SW_IDLE : {
                        // 読み上げバッファがある場合は読み上げ開始する
                        if( ttsControl.queGetCount() != 0 ) {
                            // ビジーフラグにする
                            ttsControl.setBusyFlag(1);
                            sw = TTS_SW_LOAD;
                            demoCount = 0;
                         } else {
                            try {
                                Thread.sleep(50); // スレッド切り替え
                            } catch( InterruptedException e ) {
                                // Ignore
                            }
                        }
                        break;
                    }

                    // The low 7 bits select the mode and bit 0x80 silences callbacks; e.g. 0x85
                    // gives mode 5 with no callbacks. A null string goes to WAIT_ALL_DONE with
                    // both offset and length at 0, which then moves to LOAD or COMPLETE.
                    case TTS_SW_LOAD : {
                        // LOAD 読み上げ開始
                        int queMode = ttsControl.queGetMode();
                        bNotCallBack = (queMode & 0x80) != 0;
                        mode = queMode & 0x7f;
                        strOrg = ttsControl.queGetString();
                        if( strOrg != null ) {
                            mSentence.setSpeakingText( strOrg, mode );
                            mNextGetCnt = 0;
                            speakLength = strOrg.length();
                            offsetA = 0;
                            sw = TTS_SW_CONVERT;
                        }else{
                            offsetA = 0;
                            speakLength = 0;
                            sw = TTS_SW_WAIT_ALL_DONE;
                        }
                        break;
                    }

                    case TTS_SW_CONVERT : {
                        // 次に読み上げる文字列をモードごとに取得する
                        sw = TTS_SW_LOAD;
                        if( strOrg == null || offsetA >= speakLength ) break;
                        SentenceGetter.SpeakRange data;
                        switch( mode ) {
                            // Text mode: each piece is reworded for synthesis according to
                            // mSpeakingMode, which is 2 for detailed reading or 0/1 for
                            // replacement, and then goes to synthesis.
                            case 0:
                                data = mSentence.getNextSpeaking();
                                if( data == null ) break;
                                mNextGetCnt++;
                                strWorkA = data.text;
                                offsetA = data.offset;
                                mNotifyString = strWorkA;
                                mNotifyOffset = data.offset;
                                mNotifyLength = data.length;
                                mNotifyPos = speakLength != 0 ? offsetA * 100 / speakLength : 0;
                                // After MAX_DEMO_COUNT pieces, piece 16 is replaced by fixed text.
                                // The offset is moved to the end so the text finishes after it
                                // plays, and callbacks are switched off.
                                if( ttsControl.mDemoVersion != 0 ) {
                                    // デモ版は一定回数で読み上げを打ち切る
                                    if( ++demoCount > MAX_DEMO_COUNT ) {
                                        strWorkB = "\u30c7\u30e2\u30d0\u30fc\u30b8\u30e7\u30f3\u306f\u3053\u3053\u307e\u3067\u3067\u3059\u3002";
                                        offsetA = speakLength;
                                        bNotCallBack = true;
                                    }
                                } else {
                                    if( ttsControl.mSpeakingMode == 2 ) {
                                        // 詳細読みでは空白も読み上げる
                                        if( strWorkA.equals(" ") ) {
                                            strWorkB = "\u30b9\u30da\u30fc\u30b9";
                                        } else if( strWorkA.equals("\u3000") ) {
                                            strWorkB = "\u5168\u89d2\u306e\u30b9\u30da\u30fc\u30b9";
                                        } else {
                                            strWorkB = ttsControl._makeSyosaiString(ttsControl.mTts, strWorkA);
                                        }
                                    }
                                    if( ttsControl.mSpeakingMode == 0 || ttsControl.mSpeakingMode == 1 ) {
                                        strWorkB = ttsControl._replaceString(ttsControl.mTts, strWorkA);
                                    }
                                }
                                sw = TTS_SW_CONVERT_PCM;
                                break;
                            // Mode 1 fetches its pieces inside CONVERT_PCM and synthesizes each
                            // one as phonemes.
                            case 1:
                                sw = TTS_SW_CONVERT_PCM;
                                break;
                            // The whole item is one WAV file, so the offset jumps to the end; a
                            // zero result from waveFileRead skips playback, otherwise the loaded
                            // PCM is played through WAIT_PLAY_DONE.
                            case 2:
                                // WAV ファイルの再生
                                offsetA = speakLength;
                                if( ttsControl.waveFileRead(strOrg) == 0 ) {
                                    sw = TTS_SW_WAIT_ALL_DONE;
                                } else {
                                    sw = TTS_SW_WAIT_PLAY_DONE;
                                }
                                break;
                            // Like mode 2, but the asset is first copied to a cache file so it can
                            // be read by path; the copy is deleted after a nonzero read.
                            case 3: {
                                // assets の WAV ファイルの再生
                                offsetA = speakLength;
                                String path = copyFromAssetes(strOrg);
                                if( ttsControl.waveFileRead(path) == 0 ) {
                                    sw = TTS_SW_WAIT_ALL_DONE;
                                } else {
                                    new File(path).delete();
                                    sw = TTS_SW_WAIT_PLAY_DONE;
                                }
                                break;
                            }
                            case 4: {
                                // 歌唱
                                offsetA = speakLength;
                                // Vibrato is on only when the last mode-10 item was exactly "Vib".
                                int vib = strSongParam.equals("Vib") ? 1 : 0;
                                ttsControl._makePcmFor_SongEx(ttsControl.mTts, strOrg, 0, vib);
                                sw = TTS_SW_WAIT_PLAY_DONE;
                                break;
                            }
                            // Modes 5 and 6 send the string callback when the piece is fetched,
                            // not when it starts playing, and do not count it in mNextGetCnt.
                            case 5:
                                data = mSentence.getNextSpeaking();
                                if( data == null ) break;
                                mNotifyString = strWorkA = data.text;
                                offsetA = data.offset;
                                strWorkB = ttsControl._makeSyosaiString(ttsControl.mTts, strWorkA);
                                if( !bNotCallBack ) ttsControl.didGotStringEx( mNotifyString );
                                sw = TTS_SW_CONVERT_PCM;
                                break;
                            case 6:
                                data = mSentence.getNextSpeaking();
                                if( data == null ) break;
                                mNotifyString = strWorkA = data.text;
                                offsetA = data.offset;
                                strWorkB = ttsControl._makeSyosaiStringForIME(ttsControl.mTts, strWorkA);
                                if( !bNotCallBack ) ttsControl.didGotStringEx( mNotifyString );
                                sw = TTS_SW_CONVERT_PCM;
                                break;
                            // A bookmark makes no sound; only the callback fires, and the state
                            // stays LOAD.
                            case 7:
                                if( !bNotCallBack ) ttsControl.didGotBookMarkEx( strOrg );
                                break;
                            // Parameter item of the form Name=value; e.g. "Speed=120" takes
                            // substring(6) = "120" and calls setSpeechRateEx(120). A malformed
                            // number is ignored. A rejected voice, shown by a negative result, is
                            // reverted to the previous one.
                            case 8:
                                try {
                                    if( strOrg.startsWith("Voice=") ) {
                                        Integer work = Integer.valueOf(strOrg.substring(6));
                                        int orgval = ttsControl.getVoice();
                                        int now = ttsControl.setVoiceExEx(work);
                                        if( now < 0 ) ttsControl.setVoiceExEx(orgval);
                                    }
                                    if( strOrg.startsWith("Speed=") ){
                                        Integer work = Integer.valueOf(strOrg.substring(6));
                                        ttsControl.setSpeechRateEx(work);
                                    }
                                    if( strOrg.startsWith("Tone=") ){
                                        Integer work = Integer.valueOf(strOrg.substring(5));
                                        ttsControl.setToneEx(work);
                                    }
                                    if( strOrg.startsWith("Volume=") ){
                                        Integer work = Integer.valueOf(strOrg.substring(7));
                                        ttsControl.setVolumeEx(work);
                                    }
                                    if( strOrg.startsWith("High=") ){
                                        Integer work = Integer.valueOf(strOrg.substring(5));
                                        ttsControl.setHightoneEx(work);
                                    }
                                    if( strOrg.startsWith("Into=") ){
                                        Integer work = Integer.valueOf(strOrg.substring(5));
                                        ttsControl.setIntonationEx(work);
                                    }
                                } catch(NumberFormatException e) {
                                    // Ignore
                                }
                                break;
                            case 10:
                                strSongParam = strOrg;
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // Defaults to WAIT_ALL_DONE, so a stop or an empty strWorkB ends the piece and
                    // WAIT_ALL_DONE then fetches the next one. The track is checked against 16 kHz
                    // mono 16-bit before synthesis.
                    case TTS_SW_CONVERT_PCM : {
                        // CONV 音声変換(分析)
                        sw = TTS_SW_WAIT_ALL_DONE;
                        if( ttsControl.getStopFlag() != 0 ) {
                            break; // 停止された場合
                        }
                        pcmDataBitsPerSamp = 16;
                        pcmDataChannels = 1;
                        pcmDataSampPerSec = 16000;
                        checkAudio( pcmDataSampPerSec, pcmDataChannels, pcmDataBitsPerSamp );

                        // 読み上げ
                        if( mode == 0 || mode == 5 || mode == 6 ) {
                            if( strWorkB == null || strWorkB.length() == 0 ) {
                                break;
                            }
                            // A sync-mode release (2) is used up here, so the loop holds again
                            // after this piece.
                            if( mBlocking == 2 ) mBlocking = 1;
                            strWorkB = ttsControl.synthesizeText(strWorkB, firstSpeak);
                            firstSpeak = 0;
                        }

                        // Phoneme mode synthesizes one piece per pass; no more pieces sends the
                        // loop to LOAD.
                        if( mode == 1 ) {
                            if( offsetA >= speakLength ) break;
                            SentenceGetter.SpeakRange data = mSentence.getNextSpeaking();
                            if( data == null ){
                                sw = TTS_SW_LOAD;
                                break;
                            }
                            offsetA = data.offset;
                            ttsControl.synthesizePhoneme(data.text);
                        }

                        // Synthesized PCM now sits in the controller until the previous chunk
                        // finishes playing.
                        sw = TTS_SW_WAIT_PLAY_DONE;
                        break;
                    }

                    // Takes the PCM from the controller and frees it there, matches the track to
                    // its format, and starts a playback thread. Text modes then go back to
                    // CONVERT_PCM so the remainder is synthesized while this chunk plays.
                    case TTS_SW_PLAY_START : {
                        // 読み上げ中の文字列・範囲・位置をコールバックする
                        if( !bNotCallBack ) {
                            ttsControl.didGotStringEx( mNotifyString );
                            ttsControl.didGotRangeEx( mNotifyOffset, mNotifyLength );
                            ttsControl.nowPositionEx( mNotifyPos );
                        }
                        if( mode == 0 || mode == 5 || mode == 6 ) {
                            // When nothing remains of the piece, it counts as played and
                            // mNextGetCnt drops by one, but never below 0.
                            if( (strWorkB == null || strWorkB.length() == 0)
                                    && --mNextGetCnt < 0 ) {
                                mNextGetCnt = 0;
                            }
                        }
                        pcmSize = ttsControl.getPcmSize();
                        pcmData = ttsControl.getPcmData();
                        pcmDataBitsPerSamp = ttsControl.getPcmDataBitsPerSamp();
                        pcmDataChannels = ttsControl.getPcmDataChannels();
                        pcmDataSampPerSec = ttsControl.getPcmDataSampPerSec();
                        ttsControl.freePcm();
                        checkAudio( pcmDataSampPerSec, pcmDataChannels, pcmDataBitsPerSamp );
                        playStart( pcmData, pcmSize );

                        // mode=0, 5, 6 は残りの文字列の合成を続ける
                        if( mode == 0 || mode == 5 || mode == 6 ) {
                            sw = TTS_SW_CONVERT_PCM;
                        } else {
                            sw = TTS_SW_WAIT_ALL_DONE;
                        }
                        break;
                    }

                    // Both checks are needed because the track may have stopped before its
                    // playback thread has returned.
                    case TTS_SW_WAIT_PLAY_DONE : {
                        // 再生完了待ち
                        if( mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                                && (mPlayThread == null || !mPlayThread.isAlive()) ) {
                           sw = TTS_SW_PLAY_START;
                        }
                        break;
                    }
                    // Waits for playback to end; in sync mode (mBlocking 1) it holds here until a
                    // position command changes mBlocking. If the text is finished it reports 100%
                    // for mode 0. It then completes only if the queue is empty, otherwise loads
                    // the next item; with text left it goes to CONVERT.
                    case TTS_SW_WAIT_ALL_DONE : {
                        // 再生完了待ち
                        if( mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                                || (mPlayThread != null && mPlayThread.isAlive()) ) {
                            break; // 再生中は次へ待避
                        }
                        if( mBlocking == 1 ) break; // 同期型なら待つ
                        if( offsetA >= speakLength ) {
                            // 読み上げ位置定期コールバック
                            if( mode == 0 && !bNotCallBack )
                                ttsControl.nowPositionEx(100);

                            if( mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                                    && ttsControl.queGetCount() == 0 ) {
                                sw = TTS_SW_COMPLETE;
                            } else {
                                sw = TTS_SW_LOAD;
                            }
                        }  else {
                            sw = TTS_SW_CONVERT;
                        }
                        break;
                    }

                    // Resets for the next session and fires the finish callback; firstSpeak goes
                    // back to 1 for the next synthesis.
                    case TTS_SW_COMPLETE : {
                        // 完了処理
                        speakLength = 0;
                        // 読み上げ完了イベント開始のデリゲートを呼び出す
                        completeMessage();
                        sw = TTS_SW_IDLE;
                        firstSpeak = 1;
                        break;
                    }
                    default : {
                        break;
                    }
                }
            }

        }catch(IllegalArgumentException e){
            Log.e(TAG,e.toString() + ", sw="+sw);
            completeMessage();
        }catch(IllegalStateException e){
            Log.e(TAG,e.toString());
            completeMessage();
        }
        // Release happens here, after the loop, so the playback thread's track is not released by
        // close() itself.
        if( mAudioTrack != null ) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mSentence.release();
        mDone = false;
    }

    // 読み上げ位置変更チェック
    private int checkOffsetChange()
    {
        int value = 0;

        if( ttsControl.mSetPosCommand == 0 ) return value;
        if( mPlayFrame != null ) mPlayFrame.mCancel = true;
        if( mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
            mAudioTrack.pause();
            mAudioTrack.flush();
            strWorkB = null;
        }
        value = 3;

        if( ttsControl.mSetPosCommand == 1 ) {
            if( ttsControl.mSetPosition == 0 ) offsetA = 0;
            else offsetA = speakLength * ttsControl.mSetPosition / 100;
        }
        if( ttsControl.mSetPosCommand ==2 ) {
            if( speakLength > ttsControl.mNextOffset )
                offsetA = ttsControl.mNextOffset;
            else
                offsetA = speakLength;
        }
        if( ttsControl.mSetPosCommand ==3
                && mBlocking == 1 ) mBlocking = 2;

        if( ttsControl.mSetPosCommand ==4 ) {
            // 前に戻る
            while( mNextGetCnt > 0 ) {
                mNextGetCnt--;
                mSentence.getBackSpeaking();
                mSentence.getNextSpeaking();
            }

            SentenceGetter.SpeakRange speak = mSentence.getBackSpeaking();
            if( speak == null ) offsetA = 0;
            else offsetA = speak.offset;
            value = 2;
            if( mBlocking == 1 ) mBlocking = 2;
        }
        if( ttsControl.mSetPosCommand ==5 ) {
            // 現在位置
            while( mNextGetCnt > 0 ) {
                mNextGetCnt--;
                mSentence.getBackSpeaking();
                mSentence.getNextSpeaking();
            }
            SentenceGetter.SpeakRange speak = mSentence.getNowSpeaking();
            if( speak == null ) offsetA = 0;
            else offsetA = speak.offset;
            value = 2;
            if( mBlocking == 1 ) mBlocking = 2;
        }
        if( ttsControl.mSetPosCommand == 6 )
            mBlocking = 0;
        if( ttsControl.mSetPosCommand == 7 )
            mBlocking = 1;

        ttsControl.mSetPosCommand = 0;
        return value;
    }

    // WAV ファイルを assets からコピーする関数
    private String copyFromAssetes( String wavfeilname )
    {
        String path1 = null;
        AssetManager assets = ttsControl.mContext.getResources().getAssets();
        File dir = ttsControl.mContext.getExternalCacheDir();
        File file = new File(dir,"work.wav");
        try (InputStream open = assets.open(strOrg);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = open.read(buff)) != -1) {
                out.write(buff, 0, read);
            }

            open.close();
            out.flush();
            out.close();
            path1 = file.getPath();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return path1;
    }

    /**
     * A new thread per chunk; recording both lets the loop wait for the thread and lets a position
     * change cancel the frame.
     */
    private  void playStart(byte[] data, int sizea)
    {
        SpeakFrame frame = new SpeakFrame( data, sizea);
        // 非同期再生への呼び出し
        Thread syncSpeak = new Thread(frame);
        mPlayFrame = frame;
        mPlayThread = syncSpeak;
        syncSpeak.start();
    }

    // 読み上げ処理メインフレーム
    private class SpeakFrame implements Runnable
    {
        byte[]  mPcmData;
        int     mPcmSize;
        volatile boolean mCancel = false;
        private SpeakFrame(byte[] data, int size) {
            mPcmData = data;
            mPcmSize = size;
            }
        @Override
        public void run() {
            if( mPcmSize > 0 ) {
                int offset = 0;
                mAudioTrack.play();
                while (offset < mPcmSize) {
                    // Stop and cancel are checked before each write, so at most one buffer is
                    // written after either is set.
                    if( ttsControl.getStopFlag() != 0 || mCancel ) {
                        break;
                    }
                    int count = Math.min(mAudioBufSize, mPcmSize - offset);
                    mAudioTrack.write(mPcmData, offset, count);
                    offset += count ;

                    // Pause is checked after each write; when the pause ends without mResumeFlag
                    // 1, the rest of the chunk is dropped.
                    if( ttsControl.mPauseFlag != 0) {
                        mAudioTrack.pause();

                        while (mDone == false && ttsControl.mPauseFlag != 0) {
                            try {
                                Thread.sleep(10); // スレッド切り替え
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }
                        if (ttsControl.mResumeFlag == 1) {
                            mAudioTrack.play();
                            ttsControl.setBusyFlag(1);
                        } else {
                            break;
                        }
                    }
                }

                // On a normal end, stop() lets the queued audio finish. When stopped by request or
                // by a position change, pause and flush drop it.
                if( ttsControl.getStopFlag() == 0 && !mCancel ) {
                    mAudioTrack.stop();
                } else {
                    mAudioTrack.stop();
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                }

                if(strWorkB != null ) {
                    strWorkB.length();
                }
            }
        }
    }
}
