/*
 * Cuts a text into speakable ranges and steps through them forward, backward or in place.
 * setSpeakingText splits the text into line items with getLineItem, using the rule chosen by
 * separatingNumber. The speaking mode sets the step unit: 0 steps lines, 1 splits the current line
 * into sentences using the controller's getSentenceLength, and 2 further splits the current
 * sentence into single characters. Each level keeps its own list and cursor, and a finer list is
 * rebuilt from the next coarser item when it runs out. Every range carries its offset into the
 * original text.
 */
package jp.co.dorvavio.dtalkerttsengine;

import android.util.Log;

import java.util.ArrayList;

public class SentenceGetter {

    private static final String TAG = "SentGetter";
    private static final Boolean DBG = false;


    /**
     * Passed to setSentenceData and setLetterData: TOP puts the new list's cursor on its first
     * item, while BOTTOM sets it to -1 so the next step in either direction returns the last item.
     */
    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    /**
     * Used only to get sentence lengths in setSentenceData.
     */
    private DTalkerTtsCntl mDtTtsCntl;

    /**
     * Cursor rule shared by all three levels: after a forward step the counter points one past the
     * item just returned, so a back step subtracts two and a "now" lookup subtracts one.
     */
    private ArrayList<SpeakRange> mLines	;
    private int mLineCntA;

    private ArrayList<SpeakRange> mSentences;
    private int mSentenceCntA;

    private ArrayList<SpeakRange> mLetters;
    private int mLetterCntA;

    /**
     * 0 selects lines, 1 sentences, 2 letters; any other value makes the three getters return
     * null.
     */
    private int mSpeakingMode;

    private int mLineCntB;
    private int mSentenceCntB;
    private int mLetterCntB;

    /**
     * Read only by getLineItem's sentence branch. With mCrlfFlg at 0 (its default), a line break
     * ends an item only before another break, a blank or a digit; with 1, every break ends it. A
     * non-zero mSpaceFlg also ends an item at a space.
     */
    private int mCrlfFlg;
    private int mSpaceFlg;



    public SentenceGetter(DTalkerTtsCntl dTalkerTtsCntl) {

        mDtTtsCntl = dTalkerTtsCntl;
        mLines    = null;
        mLineCntA = 0;
        mSentences = null;
        mSentenceCntA = 0;
        mLetters = null;
        mLetterCntA = 0;
        mSpeakingMode = 0;
    }
    //----
    public void release(){
        // After this, the step methods return null until setSpeakingText builds new lists.
        if( mLines != null ){
            mLines.clear();
            mLines = null;
        }
        if( mSentences != null ){
            mSentences.clear();
            mSentences = null;
        }
        if( mLetters != null ){
            mLetters.clear();
            mLetters = null;
        }

    }
    //----
    public void setSpeakingMode( int mode ){
        mSpeakingMode = mode;
    }
    //----
    public int setSpeakingText(String text, int separatingNumber ) {

        int lineCnt = 0;

        int nTextLen;
        int startpos;
        SpeakRange item;
        ArrayList<SpeakRange> lines;
        //--------
        nTextLen = text.length();
        startpos = 0;
        lines = new ArrayList<SpeakRange>();
        //---
        while( startpos < nTextLen ) {
            item = getLineItem( text, startpos, nTextLen, separatingNumber );
            if( item == null){
                break;
            }
            startpos += item.length;
            // データをセットする
            lines.add( item );
        }

        // セットされたデータは一度クリアし、新しくセットし直す。
        if( mLines != null ){
            mLines.clear();
        }

        mLines = lines;
        mLineCntA 	= 0;

        // The sentence and letter lists belong to the previous text, so they are dropped; the next
        // sentence or letter step finds them empty and rebuilds from the first line.
        if( mSentences != null )
            mSentences.clear();
        mSentences = null;
        if( mLetters != null )
            mLetters.clear();
        mLetters = null;

        lineCnt	= mLines.size();
        //--------
        return lineCnt;

    }
    //----
    public synchronized SpeakRange getNextSpeaking(){

        if( mSpeakingMode == 0 ){
            SpeakRange pSpeakRange = getNextLine();
            if( pSpeakRange == null )
                return null;
            return pSpeakRange;
        }else if( mSpeakingMode == 1 ){
            // Once the current line's sentences are used up, the next line is fetched, split with
            // TOP and its first sentence returned.
            SpeakRange pSpeakRange = getNextSentence();
            if( pSpeakRange != null )
                return pSpeakRange;
            pSpeakRange = getNextLine();
            if( pSpeakRange == null )
                return null;
            setSentenceData( pSpeakRange, TOP );
            return getNextSentence();
        }else if( mSpeakingMode == 2) {
            // Letter mode cascades one level further: an exhausted letter list refills from the
            // next sentence, and an exhausted sentence list refills from the next line.
            SpeakRange pSpeakRange = getNextLetter();
            if (pSpeakRange != null)
                return pSpeakRange;
            pSpeakRange = getNextSentence();
            if (pSpeakRange == null){
                pSpeakRange = getNextLine();
                if (pSpeakRange == null)
                    return null;
                setSentenceData(pSpeakRange, TOP);
                pSpeakRange = getNextSentence();
            }
            setLetterData(pSpeakRange, TOP);
            return getNextLetter();
        }else {
            return null;
        }
    }
    //----
    public synchronized SpeakRange getBackSpeaking(){

        if( mSpeakingMode == 0 ){
            SpeakRange pSpeakRange = getBackLine();
            if( pSpeakRange == null )
                return null;
            return pSpeakRange;
        }else if( mSpeakingMode == 1 ){
            SpeakRange pSpeakRange = getBackSentence();
            if( pSpeakRange != null )
                return pSpeakRange;
            pSpeakRange = getBackLine();
            if( pSpeakRange == null )
                return null;
            // The previous line is split with BOTTOM so the step lands on its last sentence. The
            // increment after it restores the one-past rule. Trace: lines L0 to L2 with L1 current
            // (cursor 2): getBackLine returns L0 and sets 0, the increment gives 1, and the next
            // line back step reaches nothing before L0.
            setSentenceData( pSpeakRange, BOTTOM );
            //---
            mLineCntA++;
            return getBackSentence();
        }else if( mSpeakingMode == 2){
            SpeakRange pSpeakRange = getBackLetter();
            if( pSpeakRange != null )
                return pSpeakRange;
            pSpeakRange = getBackSentence();
            if( pSpeakRange == null){
                pSpeakRange = getBackLine();
                if( pSpeakRange == null)
                    return null;
                setSentenceData( pSpeakRange, BOTTOM );
                //---
                mLineCntA++;
                pSpeakRange = getBackSentence();
            }
            // The new letter list starts at its last character, and the increment that follows
            // puts the sentence cursor one past the sentence just split, as the line increment
            // does for lines.
            setLetterData( pSpeakRange, BOTTOM );
            //---
            mSentenceCntA++;
            return getBackLetter();
        }else {
            return null;
        }
    }
    //----
    public SpeakRange getNowSpeaking(){

        // No list is filled here, so in sentence or letter mode this returns null until a step has
        // built that list.
        if( mSpeakingMode == 0 ){
            return getNowLine();
        }else if( mSpeakingMode == 1 ){
            return getNowSentence();
        }else if( mSpeakingMode == 2){
            return getNowLetter();
        }else {
            return null;
        }
    }
    //----

    //-------------------------------------------------------------------------
    // 内部関数 : 行単位での読上げ（次内部関数）
    //-------------------------------------------------------------------------
    private SpeakRange getNextLine( ){
        SpeakRange pos = null;
        if( mLines == null )
            return null;
        if( mLineCntA < 0 )
            return null;
        if( mLineCntA >= mLines.size() )
            return null;
        // The post-increment leaves the cursor one past the returned line.
        pos = mLines.get( mLineCntA++ );

        if( DBG )
            Log.e( TAG, "NEXT_LINE("+(mLineCntA-1)+")"+pos.offset+":"+pos.text );
        return pos;
    }

    private SpeakRange getBackLine(){
        SpeakRange pos = null;
        if( mLines == null )
            return null;
        mLineCntA--;
        mLineCntA--;
        if( mLineCntA < 0 ){
            mLineCntA = 0;
            return null;
        }
        pos = mLines.get( mLineCntA );

        if( DBG )
            Log.e( TAG, "BACK_LINE("+mLineCntA+")"+pos.offset+":"+pos.text );
        return pos;
    }
    private SpeakRange getNowLine( ){
        SpeakRange pos = null;
        if( mLines == null )
            return null;
        // The cursor moves back onto the last returned line and stays there, so a following
        // getNextLine returns that same line again. Before any step it clamps to 0 and gives the
        // first line, or null if the list is empty.
        mLineCntA--;
        if( mLineCntA < 0 )
            mLineCntA = 0;
        if( mLineCntA >= mLines.size() )
            return null;
        pos = mLines.get( mLineCntA );
        return pos;
    }

    //-------------------------------------------------------------------------
    // 内部関数 : 行をセンテンス単位に分割する
    //-------------------------------------------------------------------------
    private void setSentenceData( SpeakRange pSpeakRange, int mode ){

        int eidx;
        String speakingText;
        int ncnt;
        int nTextLen;
        SpeakRange pos;

        //---
        if( mSentences == null )
            mSentences = new ArrayList<SpeakRange>();

        mSentences.clear();

        // 発音するテキストを確保する

        speakingText = pSpeakRange.text;
        // 全体のテキストの長さを取得する

        nTextLen =  speakingText.length();
        //Sentenceの分割対策
        for( eidx = 0; eidx < nTextLen; ){
            // The controller gives the length of the sentence at the start of the remaining text;
            // a result of 0 or less stops the split, and text after that point gets no sentence
            // item.
            ncnt = mDtTtsCntl.getSentenceLength( speakingText.substring( eidx ) );
            if( ncnt <= 0 ){
                break;
            }

            pos = new SpeakRange();

            // Offsets stay relative to the whole text. For example, a line at offset 10 with text
            // "ABCDE" and lengths 2 then 3 yields (10,2,"AB") and (12,3,"CDE").
            pos.offset = pSpeakRange.offset + (eidx);
            pos.length = ncnt;
            pos.text = speakingText.substring( eidx, eidx + ncnt );

            eidx += pos.length;
            mSentences.add( pos );
        }
        mSentenceCntA = 0;
        if( mode == BOTTOM )
            mSentenceCntA = -1;

    }
    //----
    private SpeakRange getNextSentence( ){
        SpeakRange pos;
        if( mSentences == null )
            return null;
        if( mSentenceCntA >= mSentences.size() )
            return null;
        // The -1 set by BOTTOM makes a forward step start at the last sentence; the size test
        // above lets -1 through.
        if( mSentenceCntA < 0 )
            mSentenceCntA = mSentences.size()-1;
        pos = mSentences.get( mSentenceCntA++ );

        if( DBG )
            Log.e( TAG, "NEXT_SENT("+(mSentenceCntA-1)+")"+pos.offset+":"+pos.text );
        return pos;
    }
    //----
    private SpeakRange getBackSentence( ){
        SpeakRange pos;
        if( mSentences == null )
            return null;

        // -1 becomes size+1, so the two decrements land on size-1, the last sentence.
        if( mSentenceCntA < 0 )
            mSentenceCntA = mSentences.size()+1;

        mSentenceCntA--;
        mSentenceCntA--;
        if( mSentenceCntA < 0 ){
            mSentenceCntA = 0;
            return null;
        }
        pos = mSentences.get( mSentenceCntA );

        if( DBG )
            Log.e( TAG, "BACK_SENT("+mSentenceCntA+")"+pos.offset+":"+pos.text );
        return pos;
    }
    //----
    private SpeakRange getNowSentence( ){
        SpeakRange pos = null;
        if( mSentences == null )
            return null;
        // -1 becomes size, so the single decrement lands on the last sentence.
        if( mSentenceCntA < 0 )
            mSentenceCntA = mSentences.size();
        mSentenceCntA--;
        if( mSentenceCntA < 0 )
            mSentenceCntA = 0;
        pos = mSentences.get( mSentenceCntA );
        return pos;
    }
    //----
    private void setLetterData( SpeakRange pSpeakRange, int mode ){

        int eidx;
        int nTextLen;
        SpeakRange pos;
        //---
        if( mLetters == null )
            mLetters = new ArrayList<SpeakRange>();

        mLetters.clear();

        // 発音するテキストを確保する
        String speakingText = pSpeakRange.text;
        // 全体のテキストの長さを取得する
        nTextLen =  speakingText.length();

        // Each item holds one UTF-16 char, so a character outside the BMP is split across two
        // items; offsets build on the sentence's offset as in setSentenceData.
        for( eidx = 0; eidx < nTextLen; ){

            // 一文字づつ表出する
            String char1 = speakingText.substring( eidx, eidx+1 );

            pos = new SpeakRange();

            pos.offset = pSpeakRange.offset + (eidx);
            pos.length = 1;
            pos.text = speakingText.substring( eidx, eidx + pos.length );

            eidx += pos.length;
            mLetters.add( pos );
        }
        mLetterCntA = 0;
        if( mode == BOTTOM )
            mLetterCntA = -1;
    }
    //----
    private SpeakRange getNextLetter( ){
        SpeakRange pos;
        if( mLetters == null )
            return null;
        if( mLetterCntA >= mLetters.size() )
            return null;
        if( mLetterCntA < 0 ) {
            // As for sentences, -1 from BOTTOM starts a forward step at the last letter.
            mLetterCntA = mLetters.size() - 1;
        }
        pos = mLetters.get( mLetterCntA++ );

        if( DBG )
            Log.e( TAG, "NEXT_LETR:"+pos.offset+":"+pos.text );
        return pos;
    }
    //----
    private SpeakRange getBackLetter( ){
        SpeakRange pos;
        if( mLetters == null )
            return null;
        if( mLetterCntA < 0 ){
            // -1 becomes size+1, so the two decrements land on the last letter.
            mLetterCntA = mLetters.size()+1;
        }
        mLetterCntA--;
        mLetterCntA--;
        if( mLetterCntA < 0 ){
            mLetterCntA = 0;
            return null;
        }
        pos = mLetters.get( mLetterCntA );

        if( DBG )
            Log.e( TAG, "BACK_LETR:"+pos.offset+":"+pos.text );
        return pos;
    }
    //----
    private SpeakRange getNowLetter( ){
        SpeakRange pos = null;
        if( mLetters == null )
            return null;
        if( mLetterCntA < 0 ){
            mLetterCntA = mLetters.size()+1;
        }
        mLetterCntA--;
        if( mLetterCntA < 0 )
            mLetterCntA = 0;
        pos = mLetters.get( mLetterCntA );
        return pos;
    }

    //----
    private SpeakRange getLineItem( String text,
                                    int startpos,
                                    int nIdx,
                                    int separatingNumber ){

        SpeakRange range;

        int     idx, nTextLen;
        int     c2;
        int     nCodePoint;
        //---
        idx   	 = startpos;
        // The nIdx argument is overwritten; from here on it only counts characters in the
        // fixed-size branch.
        nIdx  	 = 0;
        nTextLen = text.length( );

        // Returns null once startpos reaches the end, which ends setSpeakingText's loop.
        if( startpos < nTextLen ){

            // 行単位
            if( separatingNumber == 1 ){
                nIdx = 0;


                // This test uses the whole text's length, not the remainder: text under 250 chars
                // comes back from startpos to the end as one item.
                if( nTextLen < 250 ){
                    range = new SpeakRange();
                    range.offset = startpos;
                    range.length = nTextLen - startpos;
                    range.text = text.substring( startpos, startpos + range.length );
                    return range;
                }
                else
                    for( idx = startpos; (idx < nTextLen) && (nIdx < 250);) {

                        // Otherwise at most 250 chars are taken, and an item also ends right after
                        // one of the marks below, which stays in it. For example, with startpos 0
                        // and a '.' at index 99 the item is 100 chars long.
                        nCodePoint = text.codePointAt(idx);

                        //--------
                        idx++;
                        nIdx++;

                        if( nCodePoint == 0xFF61 ) // ｡
                            break;

                        if( nCodePoint == 0xFF64 ) // ､
                            break;

                        if( nCodePoint == '.' )
                            break;
                        if( nCodePoint == ',' )
                            break;
                        if( nCodePoint == ':' )
                            break;
                    }

                range = new SpeakRange();
                range.offset = startpos;
                range.length = idx - startpos;
                range.text = text.substring( startpos, idx );

                return range;
            }
            //---------------
            // センテンス単位
            else if( separatingNumber == 0 ){	// センテンス単位の読み上げ

                for( idx = startpos; idx < nTextLen;){
                    nCodePoint = text.codePointAt(idx);
                    // idx advances before the tests, so a terminating mark is kept at the end of
                    // the item.
                    idx++;
                    //--
                    if( nCodePoint == 0x3002 ) // 。
                        break;
                    if( nCodePoint == 0x3001 ) // 、
                        break;
                    if( nCodePoint == 0xFF1F ) // ？
                        break;
                    if( nCodePoint == 0xFF01 ) // ！
                        break;

                    // 改行での区切り
                    if( (nCodePoint == 0x0D) || (nCodePoint == 0x0A)){
                        if( mCrlfFlg == 1 )
                            break;
                    }

                    // 改行の後に空白・数字が続く場合の区切り
                    if( (nCodePoint == 0x0D) || (nCodePoint == 0x0A )){
                        // In "a\n1" the item ends after the '\n' because a digit follows it, while
                        // in "a\nb" it runs on across the break.
                        if( mCrlfFlg == 0 ){
                            if( idx < nTextLen ){

                                c2 = text.codePointAt(idx);

                                if ( c2 == 0x0D ||
                                        c2 == 0x0A ||
                                        c2 == 0x20 ||
                                        c2 == 0x3000 ||
                                        Character.isDigit(c2) ||
                                        Character.isWhitespace(c2) ) {
                                    break;
                                }
                            }
                        }
                    }

                    if( mSpaceFlg != 0 ){
                        if( nCodePoint == 0x3000 )
                            break;
                        if( nCodePoint == 0x20 )
                            break;
                        if( nCodePoint == 0xa0 ) // nbsp
                            break;
                    }

                    // An opening bracket ends the item just before itself, backing idx up so the
                    // bracket begins the next item, but only if a character precedes it in this
                    // item. For example, "ab「c" from 0 gives "ab", then "「c".
                    if( nCodePoint == 0xFF08 ) // （
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0x3014 ) // 〔
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0xFF3B ) // ［
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0xFF5B ) // ｛
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0x3008 ) // 〈
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0x300C ) // 「
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0x300E ) // 『
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0x3010 ) // 【
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                    if( nCodePoint == 0xFF1C ) // ＜
                        if( ((idx - startpos) > 1) ){
                            idx--;
                            break;
                        }
                }
                //--------
                if( idx < nTextLen ){
                    nCodePoint = text.codePointAt(idx);
                    // Trailing blanks, line breaks included, are absorbed into the item. Since &&
                    // binds tighter than ||, this reads (control or space) or ideographic space.
                    // For example, "あ。  い" gives "あ。  " and then "い".
                    while( nCodePoint > 0 && 	nCodePoint <= ' ' || nCodePoint == 0x3000 ){
                        idx++;
                        if( idx >= nTextLen   )
                            break;
                        nCodePoint = text.codePointAt(idx);
                    }

                }

                range = new SpeakRange();
                range.offset = startpos;
                range.length = idx - startpos;
                range.text = text.substring( startpos, startpos + range.length );
                return range;
            }
            //---------------
            // 連文節単位の読み上げ
            else {
                // Any other separatingNumber returns the whole remainder as one item.
                range = new SpeakRange();
                range.offset = startpos;
                range.length = nTextLen - startpos;
                range.text = text.substring( startpos, startpos + range.length );
                return range;
            }

        }else{
            return null;
        }
    }
    //----

    // 発音範囲をあらわすクラス

    public class SpeakRange{
        /**
         * offset indexes the whole text given to setSpeakingText, length counts UTF-16 chars, and
         * text is the substring at that offset and length. As an inner class, each instance holds
         * a reference to its SentenceGetter.
         */
        int 	offset;
        int 	length;
        String	text;
    }

}
