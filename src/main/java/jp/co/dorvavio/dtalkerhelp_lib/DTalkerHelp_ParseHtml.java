/*
 * Converts HTML into line-oriented plain text for reading aloud, and steps through that text one
 * range at a time using a DTalkerHelp_SentenceGetter. htmlToText drops script, style, caption,
 * select and comment content and records the page title. It also rewrites links as
 * "<LINK=href>text" lines and images as "<ALT=text>" lines, and adds spoken labels for form
 * controls. removeRubi only replaces ruby markup with its base text and leaves every other tag in
 * place. After setInnerText, getNowString, getNextString and getBackString return the display and
 * search text for a range. As a side effect they refresh the spoken form and link target, which
 * getSpeakable and getHref then report.
 */
package jp.co.dorvavio.dtalkerhelp_lib;

import android.content.Context;

import java.util.Locale;

/**
 * DTalkerHelp_ParseHtmlクラス
 * HTML解釈クラス
 */
public class DTalkerHelp_ParseHtml {
    /**
     * Created in the constructor and set to null by release; every delegating method dereferences
     * it, so any call after release throws NullPointerException.
     */
    private DTalkerHelp_SentenceGetter mSentence;
    /**
     * True only after setCrlfMode(1). The constructor puts the getter into crlf mode 1 but leaves
     * this false, so htmlToText drops newlines until setCrlfMode is called.
     */
    private boolean mTextViewMode = false;
    private static final String TAG = "PARSEHTML";
    private static final boolean DBG = false; //!< デバグ出力
    private static final boolean DBG1 = false; //!< デバグ出力
    /**
     * Null until setInnerText is called, so getInnerTextSize throws before then.
     */
    private String mEntireString = null;
    private String mSpeakableStr = "";
    /**
     * Refreshed on every range step; it is set to null, not "", when the decoded range holds no
     * link marker.
     */
    private String mHref = "";
    /**
     * Set only when htmlToText meets a TITLE tag and kept across later conversions that have no
     * title.
     */
    private String mTitleStr = "";

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public DTalkerHelp_ParseHtml(Context context) {
        mSentence = new DTalkerHelp_SentenceGetter(context);
        mSentence.setCrlfMode(1);
        mSentence.setSpaceMode(0);
    }

    /**
     * リリース
     */
    public void release() {
        if (mSentence != null) {
            mSentence.release();
        }
        mSentence = null;
    }

    /**
     * 改行モード
     *
     * @param mode モード
     */
    public void setCrlfMode(int mode) {
        // Any mode other than 1 turns text view mode off, and the getter receives the same mode
        // value either way.
        if (mode == 1) {
            mTextViewMode = true;
        } else {
            mTextViewMode = false;
        }
        mSentence.setCrlfMode(mode);
    }

    /**
     * スペースモード
     *
     * @param mode モード
     */
    public void setSpaceMode(int mode) {
        mSentence.setSpaceMode(mode);
    }

    /**
     * 文読みモード
     *
     * @param mode モード
     */
    public void setSpeakingMode(int mode) {
        mSentence.setSpeakingMode(mode);
    }

    /**
     * HTML文字列をセット
     *
     * @param html HTML文字列
     */
    public void setInnerText(String html) {
        // Keeps the raw string only so getInnerTextSize can report its length; sentence splitting
        // is left to the getter.
        mEntireString = html;
        mSentence.setSpeakingText(html, 0);
    }

    /**
     * 取得文字列数
     *
     * @return 文字数
     */
    public int getInnerTextSize() {
        return mEntireString.length();
    }

    /**
     * 読み上げ文字列を取得
     *
     * @return 読み上げ文字列
     */
    public String getSpeakable() {
        return mSpeakableStr;
    }

    /**
     * HREF文字列を取得
     *
     * @return HREF文字列
     */
    public String getHref() {
        return mHref;
    }

    /**
     * タイトルを取得
     *
     * @return タイトル
     */
    public String getTitle() {
        return mTitleStr;
    }

    /**
     * 現在の行数を取得
     *
     * @return 行数
     */
    public int getNowLineCnt() {
        return mSentence.getNowLineCnt();
    }

    /**
     * 現在の文字カウンタを取得
     *
     * @return 文字カウンタ
     */
    public int getNowSentenceCnt() {
        return mSentence.getNowSentenceCnt();
    }

    /**
     * 現在の文字文字カウンタを取得
     *
     * @return 文字カウンタ
     */
    public int getNowLetterCnt() {
        return mSentence.getNowLetterCnt();
    }

    /**
     * 現在の行数をセット
     *
     * @param line 行数
     */
    public void setNowLineCnt(int line) {
        mSentence.setNowLineCnt(line);
    }

    /**
     * 現在の文字カウンタをセット
     *
     * @param speaking 文字カウンタ
     */
    public void setNowSentenceCnt(int speaking) {
        mSentence.setNowSentenceCnt(speaking);
    }

    /**
     * 現在の文字文字カウンタをセット
     *
     * @param letter 文字カウンタ
     */
    public void setNowLetterCnt(int letter) {
        mSentence.setNowLetterCnt(letter);
    }

    /**
     * 行最大数を取得
     *
     * @return 行最大数
     */
    public int getLineMax() {
        return mSentence.getLineMax();
    }

    /**
     * 現在の文範囲データを取得
     *
     * @return 文範囲データ
     */
    public DTalkerHelp_SentenceGetter.SpeakRange getNowRange() {
        return mSentence.getNowSpeaking();
    }

    /**
     * 現在の文字列を取得（リンク・イメージ解釈した読み上げ・検索用データをセット）
     *
     * @return 文字列
     */
    public String getNowString() {
        // A null range means there is nothing to read. Otherwise the spoken form is computed first
        // because getFindableStr then resets mHref and sets it again from the parent or plain
        // text, so getHref reports the link found there.
        DTalkerHelp_SentenceGetter.SpeakRange s = mSentence.getNowSpeaking();
        if (s == null) {
            return null;
        } else {
            mSpeakableStr = getSpeakableStr(s);
            return getFindableStr(s);
        }
    }

    /**
     * 次の文字列を取得（リンク・イメージ解釈した読み上げ・検索用データをセット）
     *
     * @return 文字列
     */
    public String getNextString() {
        DTalkerHelp_SentenceGetter.SpeakRange s = mSentence.getNextSpeaking();
        if (s == null) {
            return null;
        } else {
            mSpeakableStr = getSpeakableStr(s);
            return getFindableStr(s);
        }
    }

    /**
     * 前の文字列を取得（リンク・イメージ解釈した読み上げ・検索用データをセット）
     *
     * @return 文字列
     */
    public String getBackString() {
        DTalkerHelp_SentenceGetter.SpeakRange s = mSentence.getBackSpeaking();
        if (s == null) {
            return null;
        } else {
            mSpeakableStr = getSpeakableStr(s);
            return getFindableStr(s);
        }
    }

    /**
     * ページ遡り文範囲データを取得
     *
     * @return 文範囲データ
     */
    public DTalkerHelp_SentenceGetter.SpeakRange pageUp() {
        return mSentence.pageUp();
    }

    /**
     * ページ送り文範囲データを取得
     *
     * @return 文範囲データ
     */
    public DTalkerHelp_SentenceGetter.SpeakRange pageDown() {
        return mSentence.pageDown();
    }

    /**
     * トップへセット
     */
    public void setTop() {
        mSentence.setTop();
    }

    /**
     * 読み上げ文字列を取得（<LINK,<ALTをそれぞれ解釈）
     *
     * @param s 文範囲データ
     * @return 文字列
     */
    private String getSpeakableStr(DTalkerHelp_SentenceGetter.SpeakRange s) {
        String findableStr;
        // The spoken text is preferred, and the plain text is used only when the range has none.
        findableStr = s.getSpeak();
        if (findableStr == null) {
            findableStr = s.getText();
        }

        // rPos is the first ">" anywhere in the string, so a ">" that comes before the marker
        // makes the check fail and the string is returned unchanged.
        int fPos = findableStr.indexOf("<LINK=");
        int rPos = findableStr.indexOf(">");
        mHref = null;
        if (fPos >= 0 && rPos > 0 && rPos > fPos) {
            // Skips the six characters of "<LINK=". For example, "<LINK=a.html>Help\n" gives mHref
            // "a.html" and returns "リンク、Help".
            mHref = findableStr.substring(fPos + 6, rPos);
            return "リンク、" + findableStr.substring(rPos + 1).replaceAll("\n", "");
        }

        fPos = findableStr.indexOf("<ALT=");
        rPos = findableStr.indexOf(">");
        // mHref is already null from the link check. "<ALT=logo>" gives "画像説明、logo", while an
        // empty "<ALT=>" gives just "画像" and drops any text that follows it.
        if (fPos >= 0 && rPos > 0 && rPos > fPos) {
            String alt = findableStr.substring(fPos + 5, rPos);
            String result;
            if (alt.length() > 0) {
                result = "画像説明、" + alt + findableStr.substring(rPos + 1);
            } else {
                result = "画像";
            }
            return result.replaceAll("\n", "");
        }

        return findableStr;
    }

    /**
     * 現在の文字列を取得（<LINK,<ALTをそれぞれ解釈）
     *
     * @param s 文範囲データ
     * @return 文字列
     */
    private String getFindableStr(DTalkerHelp_SentenceGetter.SpeakRange s) {
        String findableStr;
        String str1 = s.getParent();
        String str2 = s.getText();
        // The parent text is preferred when it is non-empty, and it is trimmed before the marker
        // search so that a leading marker is found at position 0.
        if (str1 != null && str1.length() > 0) {
            findableStr = str1;
        } else {
            findableStr = str2;
        }
        findableStr = findableStr.trim();

        int fPos = findableStr.indexOf("<LINK=");
        int rPos = findableStr.indexOf(">");
        mHref = null;
        if (fPos >= 0 && rPos > 0 && rPos > fPos) {
            mHref = findableStr.substring(fPos + 6, rPos);
            // The display text keeps only what follows the marker; the href is held in mHref, not
            // in the returned string.
            findableStr = findableStr.substring(rPos + 1).replaceAll("\n", "");
            return findableStr.trim();
        }

        fPos = findableStr.indexOf("<ALT=");
        rPos = findableStr.indexOf(">");
        if (fPos >= 0 && rPos > 0 && rPos > fPos) {
            String result = findableStr.substring(fPos + 5, rPos);
            // Only the text after the image marker is kept, so a bare image line yields an empty
            // string for display and search.
            result = findableStr.substring(rPos + 1);
            return result.replaceAll("\n", "").trim();
        }

        return findableStr.replaceAll("\n", "").trim();
    }

    /**
     * HTMLテキスト解釈
     *
     * @param html   HTML文字列
     * @return  処理結果テキスト
     */
    public String htmlToText(String html) {

        StringBuilder outStr = new StringBuilder();
        int readPos; // 読み出し位置

        // Carriage returns and tabs are deleted rather than turned into spaces, so "a\tb" becomes
        // "ab".
        html = html.replaceAll("\r", "");
        html = html.replaceAll("\t", "");

        // ホワイトスペース処理、2つ以上のスペースをひとつに
        {
            // Collapses each run of two or more spaces to one. For "a   b", dblPos is 1, so "a "
            // is appended and pos skips to 4, where "b" is appended, giving "a b". Newlines are
            // not touched here.
            int length = html.length();
            StringBuilder spaced = new StringBuilder();
            int pos = 0;
            while (pos < length) {
                int dblPos = html.indexOf("  ", pos);
                if (dblPos >= 0) {
                    spaced.append(html.substring(pos, dblPos) + " ");
                    while (dblPos < length && html.charAt(dblPos) == ' ') {
                        dblPos++;
                    }
                    pos = dblPos;
                } else {
                    spaced.append(html.substring(pos));
                    pos = length;
                }
            }
            html = spaced.toString();
        }

        // タグ検索
        // タグがあるか
        if (html.indexOf("<") < 0) {
            outStr.append(html);
        } else {
            // Each pass emits the text before the first tag, handles that tag, then cuts html at
            // readPos, so the string shrinks until it is empty.
            while (html.length() > 0) {

                // 次のタグを検索
                int ltPos = html.indexOf("<", 0);
                int gtPos = html.indexOf(">", 0);

                // Both searches start at 0. If a ">" comes before the first "<", the check fails
                // and the rest of the input is appended verbatim, which ends the loop.
                if (ltPos >= 0 && gtPos > ltPos) {
                    // 見つかった
                    String tag = html.substring(ltPos + 1, gtPos);
                    tag = tag.trim();
                    String tagWord;

                    // 最初のホワイトスペースまでで切る
                    int wsPos = tag.indexOf(" ");
                    if (wsPos >= 0) {
                        tagWord = tag.substring(0, wsPos);
                    } else {
                        tagWord = tag;
                    }

                    // 開始括弧があったらそこまで
                    int stPos = tagWord.indexOf("<");
                    if (stPos >= 0) {
                        tagWord = tag.substring(0, stPos);
                    }

                    // タグ前の文字列を正規化
                    {
                        String pre = html.substring(0, ltPos);
                        pre = pre.replaceAll("\r", "");
                        // In text view mode, "\n\n" is replaced without overlap, so "\n\n\n"
                        // becomes "\n\n"; the closing newline-run pass removes what remains.
                        if (mTextViewMode) {
                            // テキストモードは空行は削除
                            pre = pre.replaceAll("\n\n", "\n");
                        } else {
                            // 改行削除
                            pre = pre.replaceAll("\n", "");
                        }
                        // The length is checked before trimming, so in text view mode a
                        // whitespace-only run still adds a bare newline, which the closing pass
                        // absorbs.
                        if (pre.length() > 0) {
                            if (mTextViewMode) {
                                // テキストモードは空行無し
                                outStr.append(pre.trim());
                            } else {
                                outStr.append(pre);
                            }
                            outStr.append("\n");
                        }
                    }

                    // By default reading resumes just after this tag; the skipping handlers below
                    // move readPos past the closing tag, so the enclosed content is dropped when
                    // html is cut.
                    readPos = gtPos + 1;

                    // Upper-casing with Locale.ENGLISH keeps the tag name comparisons independent
                    // of the device language.
                    tagWord = tagWord.toUpperCase(Locale.ENGLISH);
                    // スクリプトをスキップ
                    if (tagWord.startsWith("SCRIPT")) {
                        // The offset is the length of "<SCRIPT", so the search for the closing tag
                        // starts after the tag name; CAPTION, STYLE and TITLE use the same rule
                        // with their own lengths.
                        readPos = searchTagEnd(html, ltPos + 7, "/SCRIPT");
                    }
                    // キャプションをスキップ
                    if (tagWord.startsWith("CAPTION")) {
                        readPos = searchTagEnd(html, ltPos + 8, "/CAPTION");
                    }
                    // STYLEスキップ
                    if (tagWord.startsWith("STYLE")) {
                        readPos = searchTagEnd(html, ltPos + 6, "/STYLE");
                    }
                    // コメントスキップ
                    if (tagWord.startsWith("!--")) {
                        // If "-->" is never found, readPos stays just after the first ">", and the
                        // rest of the comment is then emitted as ordinary text.
                        int cmEnd = html.indexOf("-->", ltPos + 4);
                        if (cmEnd >= 0) {
                            readPos = cmEnd + 3;
                        }
                    }
                    // TITLE
                    if (tagWord.startsWith("TITLE")) {
                        readPos = searchTagEnd(html, ltPos + 6, "/TITLE");
                        // Scanning from ltPos+6 first skips to the end of the opening tag. In
                        // "<title>Help</title>" this yields "Help", which is stored and not
                        // output.
                        mTitleStr = getInnerTextEx(html, ltPos + 6, readPos);
                    }


                    // セレクト
                    if (tagWord.startsWith("SELECT")) {
                        // The whole select element, options included, is replaced by a single
                        // label.
                        readPos = searchTagEnd(html, ltPos + 7, "/SELECT");
                        outStr.append("セレクトボックス、");
                    }

                    // アンカー処理
                    // とりあえず出力
                    if (tagWord.startsWith("A") && (tagWord.length() == 1 || !Character.isLetterOrDigit(tagWord.charAt(1)))) {
                        readPos = searchTagEnd(html, ltPos + 2, "/A");
                        String tmp = getInnerTextEx(html, ltPos + 2, readPos);
                        // The href is read from the tag as written, so its case is kept. For '<a
                        // href="x.html">Go</a>' the output line is "<LINK=x.html>Go\n".
                        String atpr = serchAttrInTag(tag, "HREF");
                        if (tmp.length() > 0) {
                            // Links with empty text emit nothing, and an in-page "#" target is
                            // emitted as plain text with no marker.
                            if (atpr.length() > 0 && atpr.startsWith("#") == false) {
                                outStr.append("<LINK=" + atpr + ">" + tmp + "\n");
                            } else {
                                outStr.append(tmp + "\n");
                            }
                        }

                    }

                    //...IMGタグ
                    if (tagWord.startsWith("IMG")) {
                        String atpr = serchAttrInTag(tag, "ALT");
                        // A marker is written even when the tag has no ALT attribute; the
                        // resulting "<ALT=>" is spoken simply as "画像".
                        outStr.append("<ALT=" + atpr + ">\n");
                    }

                    // 改行タグ
                    if (tagWord.startsWith("BR") || tagWord.startsWith("P")) {
                        if (outStr.toString().endsWith("\n") == false) {
                            outStr.append("\n");
                        }
                    }

                    //...INTPUTタグ
                    if (tagWord.startsWith("INPUT")) {
                        String atpr = serchAttrInTag(tag, "TYPE");
                        // A missing TYPE attribute is treated as a text box. A type not listed
                        // below gets no label and only the trailing newline.
                        if (atpr.equals("TEXT") || atpr.length() == 0) {
                            outStr.append("テキストボックス、");
                        } else if (atpr.equals("PASSWORD")) {
                            outStr.append("パスワード入力ボックス、");
                        } else if (atpr.equals("CHECKBOX")) {
                            if (tag.indexOf("CHECKED") >= 0) {
                                outStr.append("チェックドチェックボックス、");
                            } else {
                                outStr.append("チェックボックス、");
                            }
                        } else if (atpr.equals("RADIO")) {
                            if (tag.indexOf("CHECKED") >= 0) {
                                outStr.append("ラジオボタン　オン、");
                            } else {
                                outStr.append("ラジオボタン、");
                            }
                        } else if (atpr.equals("FILE")) {
                            outStr.append("参照ボタン、");
                        } else if (atpr.equals("SUBMIT")) {
                            outStr.append("送信ボタン、");
                        } else if (atpr.equals("RESET")) {
                            outStr.append("リセットボタン、");
                        } else if (atpr.equals("BUTTON")) {
                            outStr.append("汎用ボタン、");
                        } else if (atpr.equals("IMAGE")) {
                            outStr.append("画像ボタン、");
                        }
                        if (outStr.toString().endsWith("\n") == false) {
                            outStr.append("\n");
                        }
                    }

                    //...ルビ処理
                    if (tagWord.startsWith("RUBY")) {
                        // Only the first tag after <ruby> is examined. If it is exactly RB, the
                        // text up to the next "</" is taken as the base, and any reading tags are
                        // skipped along with the rest up to "</RUBY>".
                        // "<ruby><rb>漢字</rb><rt>かんじ</rt></ruby>" yields "漢字".
                        int rubyBegin = html.indexOf("<", readPos);
                        int rubyEnd = html.indexOf(">", rubyBegin + 1);
                        if (rubyBegin >= 0 && rubyEnd > rubyBegin) {
                            String rt = html.substring(rubyBegin + 1, rubyEnd);
                            if (rt.toUpperCase().equals("RB")) { // <RB>のみ有効（<RT>は無視）
                                rubyBegin = html.indexOf("</", rubyEnd);
                                String ruby = html.substring(rubyEnd + 1, rubyBegin);
                                // 漢字は側に付けルビを後ろに付ける
                                if (outStr.length() > 0 && outStr.charAt(outStr.length() - 1) == '\n') {
                                    outStr.deleteCharAt(outStr.length() - 1);
                                }
                                outStr.append(ruby);
                            }
                            // This jump also runs when the first tag is not RB, so such ruby
                            // content is dropped entirely.
                            readPos = searchTagEnd(html, ltPos + 5, "/RUBY");
                        }
                    }

                    html = html.substring(readPos);

                } else {
                    // タグがない
                    outStr.append(html.substring(0));
                    html = "";
                }
            }
        }

        String outCurr = outStr.toString();

        // 正規化

        // スペース修正
        {
            // This runs after the space collapse, so consecutive &nbsp; entities survive as
            // multiple spaces.
            outCurr = outCurr.replaceAll("&nbsp;", " "); //!< 半角スペース変換

        }
        // 変換文字戻し
        {
            // "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
            outCurr = outCurr.replaceAll("&lt;", "<");   //!< <変換
            outCurr = outCurr.replaceAll("&gt;", ">");   //!< >変換
            outCurr = outCurr.replaceAll("&quot;", "\"");//!< \"変換
            outCurr = outCurr.replaceAll("&amp;", "&");  //!< &変換
        }

        // テキストビューモードは2行以上空行は開けない
        if (mTextViewMode) {
            StringBuilder out = new StringBuilder();
            int intOutBk = outCurr.length();
            int intOutNow = 0;
            while (true) {
                int back = outCurr.indexOf("\n\n", intOutNow);
                if (back >= 0) {
                    String utmp = outCurr.substring(intOutNow, back) + "\n";
                    out.append(utmp);
                    intOutNow = back;
                    while (true) {
                        if (intOutNow < intOutBk) {
                            if (outCurr.charAt(intOutNow) == '\n') {
                                intOutNow++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // 切れ目不明
                    String utmp = outCurr.substring(intOutNow);
                    out.append(utmp);

                    break; // 脱出
                }
            }
            outCurr = out.toString();
        }

        return outCurr;
    }

    /**
     * タグ内のテキストだけ取得(HTML要素なし）
     *
     * @param string  文字列
     * @param startPos 開始位置
     * @param endPos   終了位置
     * @return  文字列
     */
    private String getInnerTextEx(String string, int startPos, int endPos) {

        StringBuilder out = new StringBuilder();

        int now = startPos;

        while (true) {
            if (now >= endPos) { //!< 走査完了
                break;
            }

            // ">"を検索
            while (true) {
                if (string.substring(now, now + 1).equals(">")) {
                    now += 1;
                    break;
                } else {
                    now += 1;
                    if (now >= endPos) break; //!< 走査完了
                }
            }

            if (now >= endPos) break; //!< 走査完了

            // 次の"<"を検索
            while (true) {
                if (string.substring(now, now + 1).equals("<")) {
                    break;
                } else {
                    // ついでにテキストをストック
                    out.append(string.substring(now, now + 1));
                    now += 1;
                    if (now >= endPos) break; //!< 走査完了
                }
            }
        }

        return out.toString();
    }

    /**
     * タグ終端をさがす
     *
     * @param string  文字列
     * @param startPos 開始位置
     * @param endTag   終了文字
     * @return 検索位置
     */
    private int searchTagEnd(String string, int startPos, String endTag) {
        int now = startPos;
        int ltPos, gtPos;

        while (string.length() > 0) {
            ltPos = string.indexOf("<", now);
            gtPos = string.indexOf(">", ltPos + 1);
            if (ltPos >= 0 && gtPos >= 0 && ltPos < gtPos) {
                // タグが見つかった
                if (string.substring(ltPos + 1, gtPos).toUpperCase().equals(endTag)) {
                    return gtPos + 1;
                } else {
                    now = gtPos + 1;
                }
            } else {
                //もう見つからない
                break;
            }
        }

        //             自力のXHTML判定
        ltPos = string.indexOf("/>", now);
        if (ltPos >= 0) {
            return ltPos + 2;
        }

        return now;
    }

    /**
     * タグ中の指定属性を解釈する
     *
     * @param tag   タグ文字列
     * @param atpr  対象属性
     * @return  属性値
     */
    private String serchAttrInTag(String tag, String atpr) {
        StringBuilder out = new StringBuilder();

        int now = tag.toUpperCase(Locale.getDefault()).indexOf(atpr);
        if (now >= 0) {
            // For 'img alt="Logo"', the stages go: "=" moves to 1, the quote moves to 2, then
            // "Logo" is collected until the closing quote. Unquoted values such as href=x.html are
            // collected until a space or ">".
            int stage = 0; // 0 = "="待ち
            // 1 = 値の開始待ち
            // 2 = 引用符内の値取得中
            // 3 = 引用符なしの値取得中
            now += atpr.length(); // 属性名を読み飛ばす
            String part = tag.substring(now);
            int ln = part.length();
            int in = 0;
            while (true) {
                if (in < ln) {
                    String cache = part.substring(in, in + 1);
                    in++;

                    switch (stage) {
                        case 0:
                            // "="を探す
                            if (cache.equals("=")) {
                                stage = 1;
                            }
                            break;

                        case 1:
                            // 変数開始を探す
                            if (!cache.equals(" ")) {
                                if (cache.equals("\"")) {
                                    stage = 2;
                                } else {
                                    stage = 3;
                                    out.append(cache);
                                }
                            }
                            break;

                        case 2:
                            // 変数取得
                            if (cache.equals("\"")) {
                                stage = 99;
                            } else {
                                out.append(cache);
                            }
                            break;

                        case 3:
                            // 変数取得
                            if (cache.equals(" ") || cache.equals(">")) {
                                stage = 99;
                            } else {
                                out.append(cache);
                            }
                            break;
                    }
                    if (stage == 99) break;
                } else {
                    break;
                }
            }
        }

        return out.toString();

    }

    /**
     * ルビ削除
     *
     * @param html  HTML文字列
     * @return  処理結果
     */
    public String removeRubi(String html) {

        StringBuilder outStr = new StringBuilder();

        // タグがあるか
        if (html.indexOf("<") < 0) {
            outStr.append(html);
        } else {
            while (html.length() > 0) {

                // 次のタグを検索
                int ltPos = html.indexOf("<", 0);
                int gtPos = html.indexOf(">", 0);

                if (ltPos >= 0 && gtPos > ltPos) {
                    // 見つかった
                    String tag = html.substring(ltPos + 1, gtPos);
                    tag = tag.trim();
                    String tagWord;

                    // 最初のホワイトスペースまでで切る
                    int wsPos = tag.indexOf(" ");
                    if (wsPos >= 0) {
                        tagWord = tag.substring(0, wsPos);
                    } else {
                        tagWord = tag;
                    }

                    // 開始括弧があったらそこまで
                    int stPos = tagWord.indexOf("<");
                    if (stPos >= 0) {
                        tagWord = tag.substring(0, stPos);
                    }

                    // タグ前の文字列を正規化
                    {
                        String pre = html.substring(0, ltPos);
                        if (pre.length() > 0) {
                            // Text between tags is trimmed and no newline is added, so "a <b>"
                            // comes out as "a<b>".
                            outStr.append(pre.trim());
                        }
                    }

                    int readPos = gtPos + 1;

                    tagWord = tagWord.toUpperCase(Locale.getDefault());
                    if (tagWord.startsWith("RUBY")) {
                        //...ルビ処理
                        int rubyBegin = html.indexOf("<", readPos);
                        int rubyEnd = html.indexOf(">", rubyBegin + 1);
                        if (rubyBegin >= 0 && rubyEnd > rubyBegin) {
                            String rt = html.substring(rubyBegin + 1, rubyEnd);
                            if (rt.toUpperCase().equals("RB")) { // <RB>のみ有効（<RT>は無視）
                                rubyBegin = html.indexOf("</", rubyEnd);
                                String ruby = html.substring(rubyEnd + 1, rubyBegin);
                                // 漢字は側に付けルビを後ろに付ける
                                if (outStr.length() > 0 && outStr.charAt(outStr.length() - 1) == '\n') {
                                    outStr.deleteCharAt(outStr.length() - 1);
                                }
                                outStr.append(ruby);
                            }
                            readPos = searchTagEnd(html, ltPos + 5, "/RUBY");
                        }
                    } else {
                        // ルビ以外のタグはそのまま残す
                        outStr.append(html.substring(ltPos, readPos));
                    }

                    html = html.substring(readPos);

                } else {
                    // タグがない
                    outStr.append(html.substring(0));
                    html = "";
                }
            }
        }

        return outStr.toString();
    }

}
