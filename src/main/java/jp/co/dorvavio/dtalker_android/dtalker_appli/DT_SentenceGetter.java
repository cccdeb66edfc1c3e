/*
 * Cuts a text into line ranges, then splits the current line into sentence ranges and the current
 * sentence into one-character ranges. Three cursors step through these lists, and mSpeakingMode
 * picks which level getNextSpeaking and getBackSpeaking move at. When a lower list runs out, the
 * next or previous upper item is split again on the spot. The constructor opens the language
 * library, which supplies sentence lengths and per-character readings. setSpeakingText must run
 * before any navigation, and release closes the library.
 */
package jp.co.dorvavio.dtalker_android.dtalker_appli;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dorvavio.dtalkerlnglib.DTalkerLngLib;

/**
 * DT_SentenceGetterクラス<BR>
 *      朗読対象範囲を扱うロジッククラス
 */
public class DT_SentenceGetter {
    //（定数）
    private static final String TAG = "SentGetter";
    /**
     * When true, the sentence and letter stepping methods log each index, offset and text they
     * return.
     */
    private static final Boolean DBG = false;
    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    //（変数）
    private Context  mContext = null;
    /**
     * Opened in the constructor and closed in release; setSentenceData asks it for sentence
     * lengths and setLetterData asks it for readings.
     */
    private DTalkerLngLib    mDtLib = null;
    /**
     * Line ranges built by setSpeakingText; mLineCntA indexes it, and -1 means before the first
     * line so the next forward step yields index 0.
     */
    private ArrayList<SpeakRange> mLines;
    private int mLineCntA;
    /**
     * Holds sentences of the current line only and is rebuilt whenever the line changes; null
     * means not built yet, which the getNow methods treat as a cue to build it.
     */
    private ArrayList<SpeakRange> mSentences;
    private int mSentenceCntA;
    /**
     * Holds one-character ranges of the current sentence; like mSentences, null means it must be
     * rebuilt before use.
     */
    private ArrayList<SpeakRange> mLetters;
    private int mLetterCntA;
    /**
     * Read only by getLineItem in mode 0: 1 ends an item after every CR or LF, 0 ends it only when
     * the next char is blank, a digit or whitespace, any other value ignores line feeds.
     */
    private int mCrlfFlg = 0;
    /**
     * Read only by getLineItem in mode 0: 0 ignores spaces, 2 skips both the line-feed and space
     * checks, any other value ends an item after a half-width, full-width or no-break space.
     */
    private int mSpaceFlg = 0;

    /**
     * 0 steps by line, 1 by sentence, 2 by letter; any other value makes the stepping methods
     * return null.
     */
    private int mSpeakingMode = 0;

    /**
     * コンストラクタ
     */
    public DT_SentenceGetter(Context context) {
        mContext = context;
        mDtLib = new DTalkerLngLib(mContext);
        mDtLib.openDTalkerLng();

        mLines = null;
        mLineCntA = 0;
        mSentences = null;
        mSentenceCntA = 0;
        mLetters = null;
        mLetterCntA = 0;
        mSpeakingMode = 0;
    }

    /**
     * 解放処理
     */
    public void release() {
        mDtLib.closeDTalkerLng();
        if (mLines != null) {
            mLines.clear();
            mLines = null;
        }
        if (mSentences != null) {
            mSentences.clear();
            mSentences = null;
        }
        if (mLetters != null) {
            mLetters.clear();
            mLetters = null;
        }
    }

    /**
     * 現在の行カウンタを取得
     */
    public int getNowLineCnt() {
        return mLineCntA;
    }
    /**
     * 現在の段落カウンタを取得
     */
    public int getNowSentenceCnt() {
        return mSentenceCntA;
    }
    /**
     * 現在の文字カウンタを取得
     */
    public int getNowLetterCnt() {
        return mLetterCntA;
    }
    /**
     * 現在の行カウンタを設定
     */
    public void setNowLineCnt(int lc) {
        mLineCntA = lc;
    }
    /**
     * 現在の段落カウンタを設定
     */
    public void setNowSentenceCnt(int sc) {
        mSentenceCntA = sc;
    }
    /**
     * 現在の文字カウンタを設定
     */
    public void setNowLetterCnt(int lt) {
        mLetterCntA = lt;
    }
    /**
     * 改行区切りの設定を取得
     */
    public int getCrlfMode() {
        return mCrlfFlg;
    }
    /**
     * 改行区切りの設定を設定
     */
    public void setCrlfMode(int mode) {
        mCrlfFlg = mode;
    }
    /**
     * スペース区切りの設定を取得
     */
    public int getSpaceMode() {
        return mSpaceFlg;
    }
    /**
     * スペース区切りの設定を設定
     */
    public void setSpaceMode(int mode) {
        mSpaceFlg = mode;
    }
    /**
     * 読み上げモードの設定を取得
     */
    public int getSpeakingMode() {
        return mSpeakingMode;
    }
    /**
     * 現在の読み上げモードの設定
     */
    public void setSpeakingMode(int mode) {
        mSpeakingMode = mode;
        switch(mSpeakingMode) {
        case 0:
            break;
        case 1:
            // Entering sentence mode builds the sentence list from the current line if none exists
            // yet.
            if (getNowSentence() == null) {
                SpeakRange l = getNowLine();
                if (l == null) return;
                setSentenceData(l, 0);
            }
            // Reset to -1 so the next forward step returns sentence 0 of the line instead of the
            // one after it.
            mSentenceCntA = -1;
            break;
        case 2:
            // Entering letter mode needs a sentence list and then a letter list, so both are built
            // from the current line when absent.
            if (getNowLetter() == null) {
                SpeakRange s = getNowSentence();
                if (s == null) {
                    SpeakRange l = getNowLine();
                    if (l == null) return;
                    setSentenceData(l, 0);
                    s = getNowSentence();
                }
                setLetterData(s, 0);
                getNowLetter();
            }
            // Reset to -1 so the next forward step returns the first letter.
            mLetterCntA = -1;
            break;
        default:
            break;
        }
        return;
    }
    /**
     * 対象テキストのセット
     */
    public void setSpeakingText(String data, int mode) {
        int totalLen = data.length();
        ArrayList<SpeakRange> dataList = new ArrayList<SpeakRange>();
        int offset = 0;
        int line;
        // getLineItem returns null only once offset reaches the end, and every item it returns is
        // at least one char long, so the ranges tile the text with no gaps; an empty text leaves
        // the list empty.
        while(offset < totalLen) {
            line = 0;
            while(true) {
                SpeakRange item = getLineItem(data, offset,totalLen, mode);
                if(item == null) break;
                line++;
                offset = offset + item.length;
                dataList.add(item);
            }
            if (line == 0) {
                 break;
            }
        }
        // The new line list replaces the old one, and the sentence and letter lists are dropped so
        // they get rebuilt from the new lines.
        if (mLines != null) {
            mLines.clear();
            mLines = null;
        }
        mLines = dataList;
        mLineCntA = -1;
        if (mSentences != null) {
            mSentences.clear();
            mSentences = null;
        }
        mSentences = null;
        mSentenceCntA = -1;
        if (mLetters != null) {
            mLetters.clear();
            mLetters = null;
        }
        mLetters = null;
        mLetterCntA = -1;
        return;
    }
    /**
     * SpeakingList を先頭に戻す
     */
    public synchronized void setTop() {
        // Keeps the line list but drops the derived lists and sets all cursors to -1, so the next
        // forward step starts at the first line, sentence or letter.
        if (mSentences != null) {
            mSentences.clear();
            mSentences = null;
        }
        mSentences = null;
        if (mLetters != null) {
            mLetters.clear();
            mLetters = null;
        }
        mLetters = null;
        mLineCntA = -1;
        mSentenceCntA = -1;
        mLetterCntA = -1;
        return;
    }

    /**
     * 次のSPEAK文字列の取得
     */
    public synchronized SpeakRange getNextSpeaking() {
        SpeakRange obj = null;

        if (mSpeakingMode == 0) {
            //文書モード
            obj = getNextLine();
            if (obj == null) {
                return null;
            }
            // Lower lists are dropped after each line step so a later switch to sentence or letter
            // mode rebuilds them from the line now current.
            if (mSentences != null) {
                mSentences.clear();
                mSentences = null;
            }
            mSentences = null;
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;
            return obj;
        } else if (mSpeakingMode == 1) {
            //文節モード
            obj = getNextSentence();
            if (obj != null) {
                return obj;
            }
            // The current line's sentences are used up, or were never built, so the next line is
            // split forward and its first sentence returned.
            obj = getNextLine();
            if (obj == null) {
                return null;
            }
            setSentenceData(obj, 0);
            obj = getNextSentence();
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;
            return obj;
        } else if (mSpeakingMode == 2) {
            // Letters are tried first, then the rest of the current line's sentences, and only
            // then the next line; each new sentence is split into letters and its first letter
            // returned.
            obj = getNextLetter();
            if (obj != null) {
                return obj;
            }

            obj = getNextSentence();
            if (obj == null) {
                obj = getNextLine();
                if (obj == null) {
                    return null;
                }
                setSentenceData(obj, 0);
                obj = getNextSentence();
                if (obj == null) {
                    // This is reached when the new line gives no sentences; the line cursor has
                    // already moved on.
                    return null;
                }
            }
            setLetterData(obj, 0);
            obj = getNextLetter();
            return obj;
        }
        return null;
    }

    /**
     * 前のSPEAK文字列の取得
     */
    public synchronized SpeakRange getBackSpeaking() {
        SpeakRange obj = null;

        if (mSpeakingMode == 0) {
            //文書モード
            obj = getBackLine();
            if (obj == null) {
                return null;
            }
            if (mSentences != null) {
                mSentences.clear();
                mSentences = null;
            }
            mSentences = null;
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;
            return obj;
        } else if (mSpeakingMode == 1) {
            //文節モード
            obj = getBackSentence();
            if (obj != null) {
                return obj;
            }

            obj = getBackLine();
            if (obj == null) {
                return null;
            }
            // Direction 1 sets the sentence cursor to the list size, so the getBackSentence call
            // right after returns the last sentence; for 3 sentences the cursor goes 3 to 2.
            setSentenceData(obj, 1);
            obj = getBackSentence();
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;
            return obj;
        } else if (mSpeakingMode == 2) {
            // Mirrors the forward path, but lists are built with direction 1 so stepping back
            // lands on the last sentence of the previous line and its last letter.
            obj = getBackLetter();
            if (obj != null) {
                return obj;
            }

            obj = getBackSentence();
            if (obj == null) {
                obj = getBackLine();
                if (obj == null) {
                    return null;
                }
                setSentenceData(obj, 1);
                obj = getBackSentence();
                if (obj == null) {
                    return null;
                }
            }
            setLetterData(obj, 1);
            obj = getBackLetter();
            return obj;
        }
        return null;
    }

    /**
     * 現在のSPEAK文字列の取得
     */
    public SpeakRange getNowSpeaking() {
        SpeakRange obj = null;

        if (mSpeakingMode == 0) {
            //文書モード
            obj = getNowLine();
        } else if (mSpeakingMode == 1) {
            //文節モード
            obj = getNowSentence();
        } else if (mSpeakingMode == 2) {
            obj = getNowLetter();
        }
        return obj;
    }

    /**
     * ページアップ処理
     */
    public SpeakRange pageUp() {
        SpeakRange obj, cobj = null;

        if (mLines == null) {
            return null;
        }

        int total = mLines.size();
        // A page is a tenth of the line count, rounded down, e.g. 57 lines give 5; letter mode
        // always moves one line, as does sentence mode under 10 lines.
        total = total / 10;
        if (mSpeakingMode == 2 || (total == 0 && mSpeakingMode != 0 && !mLines.isEmpty())) {
            total = 1;
        }
        // Under 10 lines, in document mode, a single line is moved and the old sentence and
        // letter lists are kept.
        if (total == 0) {
            // Returns null at the first line, where getBackLine keeps the cursor at 0.
            cobj = getBackLine();
        } else {
            // cobj ends as the last line reached, or null if the top was hit before the full page
            // was moved.
            for (int i = 0; i < total; i++) {
                obj = getBackLine();
                cobj = obj;
                if (obj == null) {
                    break;
                }
            }
            if (mSentences != null) {
                mSentences.clear();
                mSentences = null;
            }
            mSentences = null;
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;

            //文書モード以外は現在行から段落・文字を再生成
            if (mSpeakingMode != 0) {
                cobj = getNowLine();
                setSentenceData(cobj, 0);
                if (mSpeakingMode == 2) {
                    cobj = getNowSentence();
                    setLetterData(cobj, 0);
                }
            }
        }
        return cobj;
    }
    /**
     * ページダウン処理
     */
    public SpeakRange pageDown() {
        SpeakRange obj, cobj = null;

        if (mLines == null) {
            return null;
        }

        // Same page size as pageUp; for example 230 lines give 23 lines per step and 12 lines give
        // 1.
        int total = mLines.size();
        total = total / 10;
        if (mSpeakingMode == 2 || (total == 0 && mSpeakingMode != 0 && !mLines.isEmpty())) {
            total = 1;
        }
        if (total == 0) {
            // In document mode with under 10 lines only one line is moved, and the sentence and
            // letter lists are left as they were.
            cobj = getNextLine();
        } else {
            // Stops early at the last line, where getNextLine returns null and leaves the cursor
            // on the last index.
            for (int i = 0; i < total; i++) {
                obj = getNextLine();
                cobj = obj;
                if (obj == null) {
                    break;
                }
            }
            if (mSentences != null) {
                mSentences.clear();
                mSentences = null;
            }
            mSentences = null;
            if (mLetters != null) {
                mLetters.clear();
                mLetters = null;
            }
            mLetters = null;

            //文書モード以外は現在行から段落・文字を再生成
            if (mSpeakingMode != 0) {
                cobj = getNowLine();
                setSentenceData(cobj, 0);
                if (mSpeakingMode == 2) {
                    cobj = getNowSentence();
                    setLetterData(cobj, 0);
                }
            }
        }
        return cobj;
    }

/**
 * 行・段落・文字データ処理　内部モジュール群
 */
    /**
     * 次の行
     */
    private SpeakRange getNextLine() {
        if (mLines == null) {
            return null;
        }
        mLineCntA ++;
        // Past the end the cursor is clamped to the last index, so a following getBackLine returns
        // the second-to-last line; with 3 lines the cursor stays at 2 and a back step gives 1.
        if (mLineCntA >= mLines.size()) {
            mLineCntA = mLines.size() - 1;
            return null;
        }
        SpeakRange obj = mLines.get(mLineCntA);
        if (obj == null) {
            return null;
        }
        return obj;
    }
    /**
     * 前の行
     */
    private SpeakRange getBackLine() {
        if (mLines == null) {
            return null;
        }
        mLineCntA --;
        // Before the start the cursor stays at 0 and null is returned, so repeated back steps at
        // the top stay at 0.
        if (mLineCntA < 0) {
            mLineCntA = 0;
            return null;
        }
        SpeakRange obj = mLines.get(mLineCntA);
        if (obj == null) {
            return null;
        }
        return obj;
    }
    /**
     * 現在行の取得
     */
    private SpeakRange getNowLine() {
        if (mLines == null || mLines.isEmpty()) {
            return null;
        }
        // Moves a -1 cursor to 0 for good, so the line shown here becomes the one the next forward
        // step moves past.
        if (mLineCntA < 0) {
            mLineCntA = 0;
        }
        return mLines.get(mLineCntA);
    }
    /**
     * 段落リストの生成
     *      direction : 0 forward / 1 reverse
     */
    private void setSentenceData(SpeakRange line, int direction) {
        //段落データのリスト作成
        //テキスト作成

        if (mSentences == null) {
            mSentences = new ArrayList<SpeakRange>();
        }
        mSentences.clear();
        String text = line.getText();
        int total = text.length();
        int offset = 0;
        int line_offset;

        int f1;
        int f2;
        boolean tagFound = false;

        // The text holds a tag when "<LINK=" or "<ALT=" appears before the first ">" anywhere in
        // it.
        f1 = text.indexOf("<LINK=");
        f2 = text.indexOf(">");
        if (f1 >= 0 && f2 > 0 && f2 > f1) {
            tagFound = true;
        }
        f1 = text.indexOf("<ALT=");
        f2 = text.indexOf(">");
        if (f1 >= 0 && f2 > 0 && f2 > f1) {
            tagFound = true;
        }

        // A tagged line is kept whole as one sentence and is not split by the library.
        if ( tagFound ) {
            //リンク解析
            SpeakRange item = new SpeakRange();
            item.offset = line.offset;
            item.length = line.length;
            item.text = line.getText();
            item.speak = null;
            item.parent = null;
            mSentences.add(item);
        } else {
            //文節解析
            while(offset < total) {
                // The library gives the length of the first sentence in the remaining text, and a
                // value of 0 or less ends the split; offsets are absolute, so a line at offset 100
                // whose lengths come back 2 then 4 yields ranges at 100 and 102.
                line_offset = mDtLib.getSentenceLength(text.substring(offset));
                 if (line_offset <= 0) {
                    break;
                }
                SpeakRange item = new SpeakRange();
                item.offset = line.offset + offset;
                item.length = line_offset;
                item.text = text.substring(offset, offset + item.length);
                item.speak = null;
                item.parent = null;
                offset = offset + item.length;
                mSentences.add(item);
            }
        }
        mSentenceCntA = -1;
        // Reverse direction puts the cursor one past the end so a back step returns the last
        // sentence, while forward direction uses -1 so a next step returns the first.
        if (direction == 1) {
            mSentenceCntA = mSentences.size();
        }
    }
    /**
     * 次の段落
     */
    private SpeakRange getNextSentence() {
        if (mSentences == null) {
            return null;
        }
        mSentenceCntA ++;
        // Unlike letters, the sentence cursor is clamped to the last index when it runs past the
        // end.
        if (mSentenceCntA >= mSentences.size()) {
            mSentenceCntA = mSentences.size() - 1;
            return null;
        }
        SpeakRange obj = mSentences.get(mSentenceCntA);
        if (DBG) {
            Log.e(TAG,"NEXT_SENT(" + mSentenceCntA + ")" + obj.offset + ":" + obj.text);
        }
        return obj;
    }
    /**
     * 前の段落
     */
    private SpeakRange getBackSentence() {
        if (mSentences == null) {
            return null;
        }
        mSentenceCntA --;
        if (mSentenceCntA < 0) {
            mSentenceCntA = 0;
            return null;
        }
        SpeakRange obj = mSentences.get(mSentenceCntA);
        if (DBG) {
            Log.e(TAG,"BACK_SENT(" + mSentenceCntA + ")" + obj.offset + ":" + obj.text);
        }
        return obj;
    }
    /**
     * 現在の段落の取得
     */
    private SpeakRange getNowSentence() {
        // Builds the list from the current line on demand; the -1 cursor is then treated as index
        // 0.
        if (mSentences == null) {
            SpeakRange lp = getNowLine();
            if (lp == null) {
                return null;
            }
            setSentenceData(lp, 0);
        }
        if (mSentences.size() == 0) {
            return null;
        }
        if (mSentenceCntA < 0) {
            mSentenceCntA = 0;
        }
        return mSentences.get(mSentenceCntA);
    }
    /**
     * 文字リストの生成
     *      direction : 0 forward / 1 reverse
     */
    private void setLetterData(SpeakRange sentence, int direction) {
        //文字データのリスト作成
        //テキスト作成
        int f1;
        int f2;

        if (mLetters == null) {
            mLetters = new ArrayList<SpeakRange>();
        }
        mLetters.clear();
        String text = sentence.getText();
        int total = text.length();
        int start_offset = 0;
        int f1_offset = 0;
        String tx;

        // Letters start just after the first ">" when the sentence holds a tag, so the tag text
        // itself is never returned as a letter.
        f1 = text.indexOf("<LINK=");
        f2 = text.indexOf(">");
        if (f1 >= 0 && f2 > 0 && f2 > f1) {
            f1_offset = f2 + 1;
        }
        f1 = text.indexOf("<ALT=");
        f2 = text.indexOf(">");
        if (f1 >= 0 && f2 > 0 && f2 > f1) {
            f1_offset = f2 + 1;
        }

        // Each letter stores the full text of the current line as its parent.
        String parent = getNowLine().getText();
        start_offset = f1_offset;
        // Each letter is one UTF-16 char with an absolute offset and its reading from the library;
        // for a sentence at offset 40 with text "<LINK=x>ab", letters sit at 48 and 49.
        while(start_offset < total) {
            tx = text.substring(start_offset, start_offset +1);
            SpeakRange item = new SpeakRange();
            item.offset = sentence.offset + start_offset;
            item.length = 1;
            item.text = text.substring(start_offset, start_offset +1);
            item.speak = mDtLib.getSyosaiYomi(item.getText());
            item.parent = parent;
            start_offset = start_offset + item.length;
            mLetters.add(item);
        }
        mLetterCntA = -1;
        if (direction == 1) {
            mLetterCntA = mLetters.size();
        }
    }

    /**
     * 次の文字
     */
    private SpeakRange getNextLetter() {
        if (mLetters == null) {
            return null;
        }
        mLetterCntA ++;
        if (mLetterCntA >= mLetters.size()) {
            // Past the end the cursor is set to the list size, not the last index, so a following
            // getBackLetter returns the last letter itself.
            mLetterCntA = mLetters.size();
            return null;
        }
        SpeakRange obj = mLetters.get(mLetterCntA);
        if (DBG) {
            Log.e(TAG,"NEXT_LETR:" + obj.offset + ":" + obj.text);
        }
        return obj;
    }
    /**
     * 前の文字
     */
    private SpeakRange getBackLetter() {
        if (mLetters == null) {
            return null;
        }
        mLetterCntA --;
        if (mLetterCntA < 0) {
            mLetterCntA = 0;
            return null;
        }
        SpeakRange obj = mLetters.get(mLetterCntA);
        if (DBG) {
            Log.e(TAG,"BACK_LETR:" + obj.offset + ":" + obj.text);
        }
        return obj;
    }
    /**
     * 現在の文字の取得
     */
    private SpeakRange getNowLetter() {
        if (mLetters == null) {
            SpeakRange sp = getNowSentence();
            if (sp == null) {
                return null;
            }
            setLetterData(sp, 0);
        }
        if (mLetterCntA < 0) {
            mLetterCntA = 0;
        }
        // Covers the cursor being at the list size after a forward step ran past the end, and
        // returns the last letter then.
        if (mLetterCntA >= mLetters.size()) {
            return mLetters.isEmpty() ? null : mLetters.get(mLetters.size() - 1);
        }
        return mLetters.get(mLetterCntA);
    }

    /**
     * 行アイテムの生成
     */
    private SpeakRange getLineItem(String text, int start, int total, int mode) {
        int end;
        SpeakRange item = null;
        if (start >= total) {
            return null;
        }
        // Mode 1 returns the rest of the text as one item when the whole text is under 250 chars;
        // otherwise it ends an item right after a half-width or ASCII delimiter, or after 250
        // chars, so "abc.def" gives "abc." first.
        if (mode == 1) {
            //最大250文字ごとに区切る
            if (total < 250) {
                item = new SpeakRange();
                item.offset = start;
                end = total;
                item.length = end - start;
                item.text = text.substring(start, start + item.length);
                item.speak = null;
                item.parent = null;
                return item;
            }
            int chkc = 0;
            end = start;
            int ch;
            while(end < total) {
                ch = text.codePointAt(end);
                end ++;
                chkc ++;
                if (ch == '｡' || ch == '､' ||
                     ch == '.' || ch == ',' ||
                     ch == ':') {
                    break;
                }
                if (chkc >= 250) {
                    break;
                }
            }
            item = new SpeakRange();
            item.offset = start;
            item.length = end - start;
            item.text = text.substring(start, end);
            item.speak = null;
            item.parent = null;
            return item;
        } else if (mode == 0) {
            //段落モード
            end = start;
            int ch;
            while(end < total) {
                ch = text.codePointAt(end);
                end ++;
                //文末チェック
                if (ch == '。' || ch == '、' ||
                     ch == '？' || ch == '！') {
                    break;
                }
                //半角スペース・改行区切り処理
                if (mSpaceFlg == 2) {
                    continue;
                }
                if (ch == '\r' || ch == '\n') {
                    if (mCrlfFlg == 1) {
                        break;
                    }
                    //余白2連続改行区切り設定
                    if (mCrlfFlg == 0) {
                        if (total > end) {
                            //改行の次文字が余白文字なら文末
                            ch = text.codePointAt(end);
                            if (ch == '\r' || ch == '\n' ||
                                ch == ' ' || ch == '　' ||
                                Character.isDigit(ch) ||
                                Character.isWhitespace(ch)) 
                            {
                                break;
                            }
                        }
                    }
                }
                //全角余白・半角余白・スペース区切り
                if (mSpaceFlg != 0) {
                    if (ch == '　' || ch == ' ' || ch == 0xA0) {
                            break;
                    }
                }
            }
            if (end < total) {
                ch = text.codePointAt(end);
                // Trailing chars in the range 0x01 to 0x20, and ideographic spaces, are pulled
                // into this item so the next one starts at visible text; for example "はい。 次" gives
                // "はい。 " as the first item.
                while (end < total && ch > 0x00 && ch <= 0x20 || ch == 0x3000) {
                    ++ end;
                    if (end < total) {
                        ch = text.codePointAt(end);
                        continue;
                    }
                    break;
                }
            }
            item = new SpeakRange();
            item.offset = start;
            item.length = end - start;
            item.text = text.substring(start, start + item.length);
            item.speak = null;
            item.parent = null;
        } else {
            //全文モード
            item = new SpeakRange();
            item.offset = start;
            item.length = total - start;
            item.text = text.substring(start, start + item.length);
            item.speak = null;
            item.parent = null;
        }
        return item;
    }

    /*
    * 定義クラス
    * SpeakRange
    */
    public class SpeakRange {
        /**
         * Offsets at every level count chars from the start of the whole text given to
         * setSpeakingText, not from the containing line.
         */
        public int offset;          //行コンテキストの開始位置
        public int length;          //行コンテキストの長さ
        /**
         * Only letters get a reading and a parent; lines and sentences leave both fields null.
         */
        public String speak;          //詳細読みの内容
        public String text;         //行データ
        public String parent;       //親の行データ

        public String getText() {
            return text;
        }
        public String getSpeak() {
            return speak;
        }
        public String getParent() {
            return parent;
        }
    }

}

//endofFile(DT_SentenceGetter.java)
