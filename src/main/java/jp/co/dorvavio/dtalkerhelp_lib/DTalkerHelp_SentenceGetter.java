/*
 * Splits a text into lines, splits the current line into sentences through the language library,
 * and splits the current sentence into single characters, each with a reading from the library. It
 * then walks one of these three levels forwards or backwards, choosing the level by the speaking
 * mode. setSpeakingText builds the line list and resets every cursor to -1. When the sentence or
 * letter list runs out, getNextSpeaking and getBackSpeaking rebuild the lower lists from the
 * neighbouring line or sentence. Those lists are dropped whenever the line changes and are rebuilt
 * lazily by the getNow methods. release closes the library that the constructor opens.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.dorvavio.dtalkerlnglib.DTalkerLngLib;

public class DTalkerHelp_SentenceGetter {

	private static final String TAG		= "SentGetter";
	/**
	 * TOP and BOTTOM have two uses. As the start side for setSentenceData and setLetterData, TOP
	 * leaves the cursor at -1 so the next forward step yields entry 0, and BOTTOM sets it to the
	 * list size so the next backward step yields the last entry. They are also the splitting
	 * method that setSpeakingText passes to getLineItem.
	 */
	private static final int TOP	= 0;	//!< 検索方向：TOP
	private static final int BOTTOM	= 1;	//!< 検索方向：BOTTOM

	private static final Boolean DBG = false;	//!< デバッグ出力フラグ


	/**
	* 発声の区切り範囲情報構造体
	*/
	public class SpeakRange{
		/**
		 * Offsets are positions in the full text given to setSpeakingText. A sentence adds its
		 * index within the line to the line's offset, and a letter adds its index within the
		 * sentence to the sentence's offset. For example, a line at offset 40 whose second
		 * sentence starts at index 6 gives that sentence offset 46.
		 */
		public int		offset;		//!< 文字列中の取り出し開始位置
		public int		length;		//!< 発声する長さ
		public String	text;		//!< 見出しテキスト
		/**
		 * speak and parent are filled only for the one-character entries built by setLetterData;
		 * line and sentence entries leave both null.
		 */
		public String	speak;		//!< 呼み上げるテキスト
		public String	parent;		//!< 文が含まれる行情報

		/**
		 * 見出しテキスト読み出し
		 * @return 見出しテキスト
		 */
		public String getText() {
			return this.text;
		}

		/**
		 * 呼び上げテキスト読み出し
		 * @return 呼び上げテキスト
		 */
		public String getSpeak() {
			return this.speak;
		}

		/**
		 * 文が含まれる行テキスト読み出し
		 * @return 行テキスト
		 */
		public String getParent() {
			return this.parent;
		}
	};

    private Context mContext = null;

	//! 言語処理ライブラリ
	private DTalkerLngLib mDtLib = null;

	//! 行の範囲
	private ArrayList<SpeakRange> mLines = null;
	/**
	 * Cursor into mLines; -1 means before the first line, so the first getNextLine increment lands
	 * on index 0. mSentenceCntA and mLetterCntA follow the same rule, and each forward or backward
	 * step clamps its cursor to the list's last index or to 0 when it runs off an end.
	 */
	private int mLineCntA = 0;

	//! 文の範囲
	private ArrayList<SpeakRange> mSentences = null;
	private int mSentenceCntA = 0;

	//! 文字の範囲
	private ArrayList<SpeakRange> mLetters = null;
	private int mLetterCntA = 0;

	//! 区切り設定
	private int mCrlfFlg = 0;		//!< 改行除外スペシャル処理フラグ（中での有効状態）
	/**
	 * getLineItem reads these flags when splitting in TOP mode. mCrlfFlg 1 splits at every CR or
	 * LF, mCrlfFlg 0 splits at a CR or LF only when the next character is a line break, space or
	 * digit, and any other value never splits at line breaks. A nonzero mSpaceFlg also splits at
	 * ASCII, full-width and no-break spaces, and 2 skips every check except the four full-width
	 * punctuation marks.
	 */
	private int mSpaceFlg = 0;		//!< スペース無し判定有効フラグ

	// 画面読み上げ設定
	private int mSpeakingMode = 0;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public DTalkerHelp_SentenceGetter(Context context){
        this.mContext = context;

        // Sentence splitting in setSentenceData and readings in setLetterData both call this
        // library, so it stays open until release closes it.
        mDtLib = new DTalkerLngLib(context);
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
     * 破棄処理
     */
	public void	release() {
	    // After this every list is null, so getLineMax returns 0 and line-mode navigation returns
	    // null until setSpeakingText builds a new line list.
	    mDtLib.closeDTalkerLng();
		if(mLines != null) {
			mLines.clear();
			mLines = null;
		}
		if(mSentences != null) {
			mSentences.clear();
			mSentences = null;
		}
		if(mLetters != null) {
			mLetters.clear();
			mLetters = null;
		}
	}

    /**
     * その画面上の最大行数取得
     * @return 最大行数
     */
	public int	getLineMax() {
	    int ret = 0;
    	if(mLines == null) { return ret; }
        ret = mLines.size();
        return ret;
    }

    /**
     * その画面上の現在行数取得
     * @return 現在行数
     */
    public int getNowLineCnt(){
        return mLineCntA;
    }

    /**
     * その行上の現在文数取得
     * @return 現在文数
     */
    public int getNowSentenceCnt(){
        return mSentenceCntA;
    }

    /**
     * その文上の現在文字数取得
     * @return 現在文字数
     */
    public int getNowLetterCnt(){
        return mLetterCntA;
    }

    /**
     * その画面上の現在行数セット
     * @param lineCnt 現在行数
     */
    public void setNowLineCnt(int lineCnt){
        // The value is stored unchecked and the getNow and getNext methods index the lists with
        // it, so it should be -1 or an index valid for the current list.
        mLineCntA = lineCnt;
    }

    /**
     * その行上の現在文数セット
     * @param sentenceCnt 現在文数
     */
    public void setNowSentenceCnt(int sentenceCnt){
        mSentenceCntA = sentenceCnt;
    }

    /**
     * その文上の現在文字数セット
     * @param letterCnt 現在文字数
     */
    public void setNowLetterCnt(int letterCnt){
        mLetterCntA = letterCnt;
    }

    /**
     * 改行除外スペキャル処理フラグ（指定無しなら、0、有効なら 1）
     *
     */
	public int	getCrlfMode() {
        return mCrlfFlg;
    }

	public void	setCrlfMode(int flg) {
	    mCrlfFlg = flg;
	}

    /**
     * スペース無し判定有効フラグ（指定無しなら 0、有効なら 1、句読点のみで区切るなら 2）
     *
     */
	public int	getSpaceMode() {
        return mSpaceFlg;
    }

	public void	setSpaceMode(int flg) {
	    mSpaceFlg = flg;
	}

	/**
	 * 読み上げモード（0:行、1:文、2:文字）
	 */
	public int	getSpeakingMode() {
    	return mSpeakingMode;
    }
	public void setSpeakingMode(int mode) {
	    mSpeakingMode = mode;
	    // getNowSentence builds the sentence list for the current line if there is none. Whether
	    // or not it had to rebuild, the cursor is then set to -1, so the next getNextSpeaking
	    // returns the first sentence of the current line rather than the one after the current
	    // sentence.
	    if(mSpeakingMode == 1) {
	        //文の読み上げ
	        if(getNowSentence() == null) {
                //見つからなかったので現在の行を取得する
                SpeakRange nowLine = getNowLine();
                if(nowLine == null) {
                    return;
                }
                setSentenceData(nowLine, 0);
	        }
	        mSentenceCntA = -1;
        }
        else if(mSpeakingMode == 2) {
            //文字の読み上げ
            SpeakRange nextspk = getNowLetter();
            // No letter list could be built, so build the sentences for the current line if
            // needed, then the letters of the first sentence. Either way the cursor ends at -1, so
            // the next step starts at the first letter.
            if(nextspk == null) {
                SpeakRange nowSentence = getNowSentence();
                if(nowSentence == null) {
                    //見つからなかったので現在の行を取得する
                    SpeakRange nowLine = getNowLine();
                    if(nowLine == null) {
                        return;
                    }
                    setSentenceData(nowLine, 0);
                    nowSentence = getNowSentence();
                    if(nowSentence == null) {
                        return;
                    }
                }
                setLetterData(nowSentence, 0);
                nowSentence = getNowLetter();
            }
            mLetterCntA = -1;
        }
    }

    /**
     * outs picks the splitting method in getLineItem (TOP or BOTTOM). The new list is filled
     * completely before it replaces mLines, and the old sentence and letter lists are dropped
     * because they belong to the previous text. An empty text gives an empty line list.
     */
    public void setSpeakingText(String text, int outs) {

        int len = text.length();
        int idx = 0;
        ArrayList<SpeakRange> mTempLines = new ArrayList<SpeakRange>();

        while(true) {
            // Every item getLineItem returns has a length of at least 1, because each of its loops
            // advances before it can break, so idx grows on each pass and the loop ends.
            if(idx >= len) { break; }

            SpeakRange item = getLineItem(text, idx, len, outs);
            if(item == null) {   break;   }

            idx += item.length;

            mTempLines.add(item);
        }

        if(mLines != null) {
            mLines.clear();
        }
        mLines = mTempLines;
        mLineCntA = -1;

        if(mSentences != null) {
            mSentences.clear();
        }
        mSentences = null;
        mSentenceCntA = -1;

        if(mLetters != null) {
            mLetters.clear();
        }
        mLetters = null;
        mLetterCntA = -1;

    }

	/**
	 * 選択範囲の最初にセット
	 */
	public synchronized void setTop() {
	    if(mSentences != null) {
	        mSentences.clear();
	    }
	    mSentences = null;
	    if(mLetters != null) {
	        mLetters.clear();
	    }
	    mLetters = null;
        mLineCntA = -1;
        mSentenceCntA = -1;
        mLetterCntA = -1;
	}

	/**
	 * 該当する文字列情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
	 */
	public synchronized SpeakRange	getNextSpeaking() {
	    // Moving by line discards the sentence and letter lists, so switching to a finer mode
	    // later rebuilds them from the new current line.
	    if(mSpeakingMode == 0) {
	        //行の読み上げ
            SpeakRange ret = getNextLine();
            if(ret == null) {
                return null;
            }
            if(mSentences != null) {
                mSentences.clear();
            }
            mSentences = null;
            if(mLetters != null) {
                mLetters.clear();
            }
            mLetters = null;
            return ret;
	    }
	    else if(mSpeakingMode == 1) {
            //文の読み上げ
            SpeakRange ret = getNextSentence();
            if(ret != null) {
                return ret;
            }
            ret = getNextLine();
            if(ret == null) {
                return null;
            }
            // The current line's sentences are used up or were never built, so split the next line
            // with its cursor at -1 and return its first sentence. At the end of the text
            // getNextLine returns null and the line cursor stays on the last line.
            setSentenceData(ret, TOP);
            ret = getNextSentence();
            if(mLetters != null) {
                mLetters.clear();
            }
            mLetters = null;
            return ret;
        }
        else if(mSpeakingMode == 2) {
            //文字の読み上げ
            SpeakRange ret = getNextLetter();
            if(ret != null) {
                return ret;
            }
            // The letters are used up, so move to the next sentence, or to the first sentence of
            // the next line when the current line has no more sentences. Then split that sentence
            // into letters from TOP and return its first letter.
            SpeakRange nowSentence = getNextSentence();
            if(nowSentence == null) {
                //見つからなかったので次の行を取得する
                SpeakRange nowLine = getNextLine();
                if(nowLine == null) {
                    return null;
                }
                setSentenceData(nowLine, TOP);
                nowSentence = getNextSentence();
                if(nowSentence == null) {
                    return null;
                }
            }
            setLetterData(nowSentence, TOP);
            ret = getNextLetter();
            return ret;
        }
        return null;
    }

    /**
     * 前に戻る
     * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
    public synchronized SpeakRange getBackSpeaking(){
        // Mirrors getNextSpeaking, but when a list runs out it splits the previous line or
        // sentence from BOTTOM, so the cursor starts at the list size and getBackSentence or
        // getBackLetter returns its last entry.
        if(mSpeakingMode == 0) {
            //行の読み上げ
            SpeakRange ret = getBackLine();
            if(ret == null) {
                return null;
            }
            if(mSentences != null) {
                mSentences.clear();
            }
            mSentences = null;
            if(mLetters != null) {
                mLetters.clear();
            }
            mLetters = null;
            return ret;
        }
        else if(mSpeakingMode == 1) {
            //文の読み上げ
            SpeakRange ret = getBackSentence();
            if(ret != null) {
                return ret;
            }
            ret = getBackLine();
            if(ret == null) {
                return null;
            }
            setSentenceData(ret, BOTTOM);
            ret = getBackSentence();
            if(mLetters != null) {
                mLetters.clear();
            }
            mLetters = null;
            return ret;
        }
        else if(mSpeakingMode == 2) {
            //文字の読み上げ
            SpeakRange ret = getBackLetter();
            if(ret != null) {
                return ret;
            }
            SpeakRange backSentence = getBackSentence();
            if(backSentence == null) {
                //見つからなかったので前の行を取得する
                SpeakRange backLine = getBackLine();
                if(backLine == null) {
                    return null;
                }
                setSentenceData(backLine, BOTTOM);
                backSentence = getBackSentence();
                if(backSentence == null) {
                    return null;
                }
            }
            setLetterData(backSentence, BOTTOM);
            ret = getBackLetter();
            return ret;
        }
        return null;
    }

    /**
     * 該当する文字列情報を渡す
     * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
    public SpeakRange getNowSpeaking(){
        // Does not move any cursor forward, but the getNow helpers turn a -1 cursor into 0 and
        // build missing sentence or letter lists from the current line or sentence.
        if(mSpeakingMode == 0) {
            //行の読み上げ
            SpeakRange ret = getNowLine();
            return ret;
        }
        else if(mSpeakingMode == 1) {
            //文の読み上げ
            SpeakRange ret = getNowSentence();
            return ret;
        }
        else if(mSpeakingMode == 2) {
            //文字の読み上げ
            SpeakRange ret = getNowLetter();
            return ret;
        }
        return null;
    }

	/**
	 * 指定モードで１ページ戻る。
	 * （全行数の約１割の行数分戻る。文字モードは１行戻る）
	 *
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
	 */
	public SpeakRange pageUp() {
	    if(mLines == null) { return null; }
        int lineall = mLines.size();
        // Page size is about a tenth of the lines, divided further for each full thousand lines,
        // and 0.9 is added before truncating. For 25 lines: offset 1, 25/10 = 2.5, 2.5 + 0.9 =
        // 3.4, so 3 lines. For 2500 lines: offset 3, 2500/30 ≈ 83.3, +0.9 gives 84 lines.
        int offset = lineall / 1000 + 1;
        int pgupCnt = (int)(lineall / (10.0f * (float)offset) + 0.9);
        if(mSpeakingMode == 2) {
        	pgupCnt = 1;	// 文字モードは１行ずつ戻る
        }
        // A count of 0 occurs only with an empty line list.
        if(pgupCnt == 0) {
        	return getBackLine();
        }
        SpeakRange ret = null;
    	// At the first line getBackLine returns null and clamps the cursor to 0, so the loop stops
    	// early and ret is null.
    	for(;pgupCnt > 0; pgupCnt--){
            ret = getBackLine();
            if(ret == null) { break; }
        }
      	if(mSentences != null) {
      		mSentences.clear();
       	}
    	mSentences = null;
        if(mLetters != null) {
            mLetters.clear();
        }
        mLetters = null;

        //ページ送りした場合、先頭に配置する
        if(mSpeakingMode == 0) {
            return ret;
        }
        // In sentence and letter modes the current line is split from TOP. In mode 1 the value
        // returned is the line range itself. In mode 2 it is the line's first sentence, with its
        // letters built so the next getNextSpeaking yields the first letter.
        SpeakRange nowLine = getNowLine();
        setSentenceData(nowLine, TOP);
        if(mSpeakingMode == 2) {
            nowLine = getNowSentence();
            if(nowLine != null) {
                setLetterData(nowLine, TOP);
            }
        }
        return nowLine;
    }

	/**
	 * 指定モードで１ページ送る。
	 * （全行数の約１割の行数分送る。文字モードは１行送る）
	 *
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
    public SpeakRange pageDown() {
        // Same page size as pageUp (25 lines gives 3). The forward loop stops at the last line,
        // where getNextLine clamps the cursor to the last index.
        if(mLines == null) { return null; }
        int lineall = mLines.size();
        int offset = lineall / 1000 + 1;
        int pgdnCnt = (int)(lineall / (10.0f * (float)offset) + 0.9);
        if(mSpeakingMode == 2) {
        	pgdnCnt = 1;	// 文字モードは１行ずつ送る
        }
        if(pgdnCnt == 0) {
        	return getNextLine();
        }
        SpeakRange ret = null;
        for(;pgdnCnt > 0; pgdnCnt--){
            ret = getNextLine();
            if(ret == null) { break; }
        }
        if(mSentences != null) {
        	mSentences.clear();
        }
        mSentences = null;
        if(mLetters != null) {
            mLetters.clear();
        }
        mLetters = null;

        //ページ送りした場合、先頭に配置する
        if(mSpeakingMode == 0) {
            return ret;
        }
        SpeakRange nowLine = getNowLine();
        setSentenceData(nowLine, TOP);
        if(mSpeakingMode == 2) {
            nowLine = getNowSentence();
            if(nowLine != null) {
                setLetterData(nowLine, TOP);
            }
        }
        return nowLine;
    }

	/**
	 * 該当する次の行情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
	private SpeakRange getNextLine() {

		// Increments the cursor before checking it. Past the end it clamps to the last index and
		// returns null, so the last line stays current and a following getBackLine returns the
		// line before it.
		if(mLines==null){return null;}

		//ひとつ進める
		mLineCntA++;

		//終端かどうか判定する
		if(mLineCntA >= mLines.size()){
			mLineCntA = mLines.size()-1;
			return null;
		}

		SpeakRange ret = mLines.get(mLineCntA);
		if(ret == null){
			return null;
		}
		return ret;

	}

	/**
	 * 該当する前の行情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
	 */
    private SpeakRange getBackLine() {

        // Below 0 the cursor clamps to 0 and null is returned, so the first line stays current.
        if(mLines==null){return null;}

        //ひとつ前に戻す
        mLineCntA--;

        //先頭かどうか判定する
        if(mLineCntA < 0){
            mLineCntA = 0;
            return null;
        }

        SpeakRange ret = mLines.get(mLineCntA);
        if(ret == null){
            return null;
        }
        return ret;

    }

    /**
     * 該当する現在の行を渡す
     * @return SpeakRange もしくは「null」(エラー時など)
     */
    private SpeakRange getNowLine(){

        if(mLines == null) {return null;}
        if(mLines.size() == 0) {
            return null;
        }
        if(mLineCntA < 0) {
            mLineCntA = 0;
        }
        return mLines.get(mLineCntA);
    }

    /**
     * 該当する行の中から文の配列を作成
     * @param range 処理する行情報
     * @param outs 解析方向
     */
    private void setSentenceData(SpeakRange range, int outs) {
        // The list object is reused and cleared, so the sentences of the previous line are lost.
        // Any outs other than BOTTOM, including 0 from setSpeakingMode, starts from the top.
        if(mSentences == null) {
            mSentences = new ArrayList<SpeakRange>();
        }
        mSentences.clear();
        String itrText = range.getText();
        int itrLen = itrText.length();
        int itrIdx = 0;

        //リンクリストか判定
        int flg = 0;
        // The line is kept whole when "<LINK=" or "<ALT=" occurs before the first '>' of the line;
        // for example "<LINK=x>abc" becomes a single sentence.
        int startindex = itrText.indexOf("<LINK=");
        int endindex = itrText.indexOf(">");
        if(startindex >= 0 && endindex > 0 && endindex > startindex) {
            //リンク文字列が含まれる
            flg = 1;
        }
        startindex = itrText.indexOf("<ALT=");
        endindex = itrText.indexOf(">");
        if(startindex >= 0 && endindex > 0 && endindex > startindex) {
            //代替文字列が含まれる
            flg++;
        }
        if(flg > 0) {
            //リンク文字列なので行全体を一文とする
            SpeakRange item = new SpeakRange();
            item.offset = range.offset;
            item.length = range.length;
            item.text = range.getText();
            item.speak = null;
            item.parent = null;
            mSentences.add(item);
        }
        else {
            while(true) {
                if(itrIdx >= itrLen) { break; }

                //文の文字数を取得する
                int letterLen = mDtLib.getSentenceLength(itrText.substring(itrIdx));
                // A length of 0 or less ends the split, and any text after that point gets no
                // sentence entry.
                if(letterLen <= 0) {
                    //見つからなかったので終了
                    break;
                }

                //オブジェクトに発声範囲を入れる
                SpeakRange item = new SpeakRange();

                item.offset = range.offset + itrIdx;
                item.length = letterLen;
                item.text = itrText.substring(itrIdx, itrIdx + letterLen);
                item.speak = null;
                item.parent = null;

                //インデックスを更新
                itrIdx += item.length;

                //リストに組み込む
                mSentences.add(item);
            }
        }
        // TOP gives -1 so getNextSentence returns entry 0; BOTTOM gives the size so
        // getBackSentence returns the last entry.
        mSentenceCntA = -1;
        if(outs == BOTTOM) {
            //最後から
            mSentenceCntA = mSentences.size();
        }
    }

	/**
	 * 該当する次の文情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
	private SpeakRange getNextSentence() {

		if(mSentences==null){return null;}

		//ひとつ進める
		mSentenceCntA++;

		//終端かどうか判定する
		if(mSentenceCntA >= mSentences.size()){
			// Clamping to size-1 keeps the last sentence current. For an empty list this sets the
			// cursor to -1.
			mSentenceCntA = mSentences.size()-1;
			return null;
		}

		SpeakRange ret = mSentences.get(mSentenceCntA);
		if(DBG) Log.e(TAG, "NEXT_SENT(" + (mSentenceCntA) + ")" + ret.offset + ":" + ret.text);
		return ret;

	}

	/**
	 * 該当する前の文情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
	 */
    private SpeakRange getBackSentence() {

        if(mSentences==null){return null;}

        //ひとつ戻す
        mSentenceCntA--;

        //先頭かどうか判定する
        if(mSentenceCntA < 0){
            mSentenceCntA = 0;
            return null;
        }
        SpeakRange ret = mSentences.get(mSentenceCntA);
        if(DBG) Log.e(TAG, "BACK_SENT(" + (mSentenceCntA) + ")" + ret.offset + ":" + ret.text);
        return ret;

    }

    /**
     * 該当する現在の文を渡す
     * @return SpeakRange もしくは「null」(エラー時など)
     */
    private SpeakRange getNowSentence(){

        // A missing list is built from the current line with the cursor at -1, which is then
        // turned into 0 so the first sentence is current.
        if(mSentences == null) {
            SpeakRange nowLine = getNowLine();
            if(nowLine == null) {
                return null;
            }
            setSentenceData(nowLine, TOP);
        }
        if(mSentences.size() == 0) {
            return null;
        }
        if(mSentenceCntA < 0) {
            mSentenceCntA = 0;
        }
        return mSentences.get(mSentenceCntA);
    }

    /**
     * 該当する文の中から文字の配列を作成
     * @param range 処理する文情報
     * @param outs 解析方向
     */
    private void setLetterData(SpeakRange range, int outs) {
        if(mLetters == null) {
            mLetters = new ArrayList<SpeakRange>();
        }
        mLetters.clear();
        String itrText = range.getText();
        int itrLen = itrText.length();
        int itrIdx = 0;

        //リンクリストか判定
        int startindex = itrText.indexOf("<LINK=");
        // For a sentence that holds a link or alternative tag, letters start after the first '>'.
        // For "<ALT=img>ab" the '>' is at index 8, so the letters are 'a' at index 9 and 'b' at
        // index 10.
        int endindex = itrText.indexOf(">");
        if(startindex >= 0 && endindex > 0 && endindex > startindex) {
            //リンク文字列なのでスキップする
            itrIdx = endindex + 1;
        }
        else {
            startindex = itrText.indexOf("<ALT=");
            endindex = itrText.indexOf(">");
            if(startindex >= 0 && endindex > 0 && endindex > startindex) {
                //代替文字列なのでスキップする
                itrIdx = endindex + 1;
            }
        }

        // Every letter records the text of the current line as its parent; getNowLine may also
        // turn a -1 line cursor into 0.
        SpeakRange nowLineRange = getNowLine();
        String nowLine = nowLineRange.getText();

        while(true) {
            if(itrIdx >= itrLen) { break; }

            //文字数を取得する
            int letterLen = 1;

            //オブジェクトに発声範囲を入れる
            String letter = itrText.substring(itrIdx, itrIdx + 1);
            SpeakRange item = new SpeakRange();

            // One entry per UTF-16 char, and its reading comes from the language library.
            item.offset = range.offset + itrIdx;
            item.length = letterLen;
            item.text = itrText.substring(itrIdx, itrIdx + letterLen);
            item.speak = mDtLib.getSyosaiYomi(item.getText());
            item.parent = nowLine;

            //インデックスを更新
            itrIdx += item.length;

            //リストに組み込む
            mLetters.add(item);
        }
        // TOP gives -1 and BOTTOM gives the size, as for sentences.
        mLetterCntA = -1;
        if(outs == BOTTOM) {
            //最後から
            mLetterCntA = mLetters.size();
        }
    }

	/**
	 * 該当する次の文字情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
     */
	private SpeakRange getNextLetter() {

		if(mLetters == null){ return null; }

		//ひとつ進める
		mLetterCntA++;

		//終端かどうか判定する
		if(mLetterCntA >= mLetters.size()){
            mLetterCntA = mLetters.size()-1;
			return null;
		}

		SpeakRange ret = mLetters.get(mLetterCntA);
		if(DBG) Log.e(TAG, "NEXT_LETR:" + ret.offset + ":" + ret.text);
		return ret;

	}

	/**
	 * 該当する前の文字情報を渡す
	 * @return 該当情報もしくは「null」(該当する情報が無い場合など)
	 */
    private SpeakRange getBackLetter() {

        if(mLetters == null) { return null; }

        //ひとつ戻す
        mLetterCntA--;

        //先頭かどうか判定する
        if(mLetterCntA < 0){
            mLetterCntA = 0;
            return null;
        }
        SpeakRange ret = mLetters.get(mLetterCntA);
        if(DBG) Log.e(TAG, "BACK_LETR:" + ret.offset + ":" + ret.text);
        return ret;

    }

    /**
     * 該当する現在の文字を渡す
     * @return SpeakRange もしくは「null」(エラー時など)
     */
    private SpeakRange getNowLetter(){

        if(mLetters == null) {
            SpeakRange nowSentence = getNowSentence();
            if(nowSentence == null) {
                return null;
            }
            setLetterData(nowSentence, TOP);
        }
        if(mLetters.size() == 0) {
            return null;
        }
        if(mLetterCntA < 0) {
            mLetterCntA = 0;
        }
        return mLetters.get(mLetterCntA);
    }

	/**
	 * 選択範囲から一区切りの文章情報を取得する
	 * @param text 元テキスト
	 * @param st 切り取る開始位置
	 * @param ed 切り取る最終位置
	 * @param outs 解析方法（TOP:句読点・改行などで区切る、BOTTOM:２５０文字以内で区切る）
	 * @return 文章情報
	 */
	private SpeakRange getLineItem(String text, int st, int ed, int outs){

		if(st>=ed){
			return null;
		}

		// ed is the length of the whole text, not of the remainder, so this shortcut applies only
		// to texts shorter than 250 chars. Longer texts are cut into pieces of at most 250 chars,
		// each ending after the first half-width ｡ or ､ or a '.', ',' or ':' it meets.
		if(outs == BOTTOM){
		    // ２５０文字区切り形式
		    SpeakRange item = new SpeakRange();
		    if(ed < 250) {
                item.offset = st;
                item.length = ed - st;
                item.text = text.substring(st, st + item.length);
                item.speak = null;
                item.parent = null;
                return item;
		    }
            //２５０文字を超える場合は、区切り文字までで一部切り出し
            int cntw = 0;
            int itr = st;
            while(true){
                if(itr >= ed) { break; }
                if(cntw >= 250) { break; }
                int c = text.codePointAt(itr);
                itr++;
                cntw++;
                if(c == '｡' || c == '､') { break; }    //半角句読点は終端に含めて区切る
                if(c == '.' || c == ',') { break; }
                if(c == ':') { break; }
            }
            item.offset = st;
            item.length = itr - st;
            item.text = text.substring(st, itr);
            item.speak = null;
            item.parent = null;
            return item;
		}
		if(outs == TOP){
			//区切り文字達
			//int(12290) = "。"
			//int(12289) = "、"
			//int(65311) = "？"
			//int(65281) = "！"
			int itr = st;	//繰り返しの開始位置

			// A delimiter is kept at the end of the item because itr has already moved past it.
			// The four full-width marks (。、？！) always split, whatever the flags.
			while(true){

				if((itr) >= ed){ break; }

				int c = text.codePointAt(itr);
				itr++;

				if(c == 12290 || c == 12289 || c == 65311 || c == 65281){
					//行区切り文
					break;
				}

				//句読点以外では区切らない
				if(mSpaceFlg == 2) { continue; }

				//改行条件
				if((c == '\r' || c == '\n') && mCrlfFlg == 1){ break; }

				//改行の次が改行・空白・数字の場合は区切る
				if((c == '\r' || c == '\n') && 0 == mCrlfFlg && ed > itr) {
					// With mCrlfFlg 0, "ab\n1x" splits after the '\n' because the next char '1' is
					// a digit, giving "ab\n". "ab\ncd" does not split there.
					int c1 = text.codePointAt(itr);
					if(c1 == '\r' || c1 == '\n' || c1 == ' ' || c1 == '　' || Character.isDigit(c1) || Character.isWhitespace(c1)){
						break;
					}
				}

                // With mSpaceFlg 1, "a b" gives "a " then "b".
                if((mSpaceFlg != 0) &&
                    (c == '　' || c == ' ' || c == '\u00a0')) {
                    break;
                }
			}

        	if(itr < ed){
        		int c2 = text.codePointAt(itr);
        		while(true){
        		    //制御文字・空白はスキップ
        		    if(itr >= ed) { break; }
        		    if(c2 > 0 && c2 <= 32) {
            		    itr++;
            		}
        		    else if(c2 == '　'){
        		        //全角空白も無視
        		        itr++;
        		    }
        		    else {
        		        //それ以外はスキップ終了
        		        break;
        		    }
        		    if(itr >= ed) { break; }
        		    c2 = text.codePointAt(itr);
        		}
        	}

            SpeakRange item = new SpeakRange();
            item.offset = st;
            item.length = itr - st;
            item.text = text.substring(st, st + item.length);
            item.speak = null;
            item.parent = null;
            return item;
		}

		// An outs value that is neither TOP nor BOTTOM takes the rest of the text as one item.
		SpeakRange item = new SpeakRange();
		item.offset = st;
		item.length = ed - st;
		item.text = text.substring(st, st + item.length);
		item.speak = null;
		item.parent = null;
		return item;
	}

}
