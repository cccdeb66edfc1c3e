/*
 * Builds Happy Birthday one phrase at a time, as note tokens each followed by a lyric in halfwidth
 * katakana. makeHappyBirthday picks a note table and a slice of the kasi array. makeKaeutaData
 * pairs each note with one lyric, converted by the speech service and cleaned by
 * convertToSongPhoneme. Phrase 2 adds the name split over two notes, and getKasiData returns
 * matching display text.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.os.RemoteException;

/**
 * 歌作成クラス
 */
public class DTalker_SongMake {

	/**
	 * Tables hold 5, 5, 4 and 5 notes, so the phrases read kasi 0-4, 5-9, 10-13 and 15-19.
	 */
	String HappyC1[] = {
			"O4,D4 ",
			"E4 ",
			"D4 ",
			"G4 ",
			"F+2 ",
	};

	String HappyC2[] = {
			"R24,O4,D4 ",
			"E4 ",
			"D4 ",
			"A4 ",
			"G2 ",
	};

	String HappyC3[] = {
			"R16,O4,D4 ",
			"O5,D4 ",
			"O4,B4 ",
			"O4,G4 ",
	};

	String HappyC4[] = {
			"R16,O5,C4 ",
			"O4,B4 ",
			"G4 ",
			"A4 ",
			"G2. ",
	};

	IDTalkerSpeechService mTTS;

	public DTalker_SongMake(IDTalkerSpeechService TTS) {
		mTTS = TTS;
	}

	/**
	 * 歌詞から除外する文字の判定
	 *
	 * @param wch チェック対象の文字コード
	 * @return true=除外する文字（ASCII、半角句読点・中点など）
	 *         false=残す文字
	 */
	static boolean cutMoji(char wch) {
		// 英数字記号、半角句読点を除外
		if ((wch < 0x0080) ||
				(wch == 0xff61) ||
				(wch == 0xff64) ||
				(wch == 0xff65) ||
				(wch == ',') ||
				(wch == '?') ||
				(wch == '!') ||
				(wch == '*') ||
				(wch == '\'') ||
				(wch == '%') ||
				(wch == '&') ||
				(wch == '#') ||
				(wch == '=') ||
				(wch == '^')) {
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * かな文字列を歌いやすい形に変換
	 * 英数字記号を除外し、「ｶﾟ」～「ｺﾟ」の半濁点を濁点に置き換える
	 *
	 * @param str 漢字仮名まじりの文字列
	 * @return カタカナのみの文字列
	 */
	private String convertToSongPhoneme(String str) {

		// Scratch buffer; only ch[0] is used.
		char ch[] = new char[16];

		String phoneme = "";

		// A RemoteException leaves phoneme empty, so "" is returned.
		try {
			phoneme = mTTS.kanjiToKanaConvert(str);
			if (phoneme == null) {
				return "";
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		int len = phoneme.length();
		if (len == 0) {
			return "";
		}

		// 英数字記号を除外
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < len; i++) {
			phoneme.getChars(i, i + 1, ch, 0);
			if (cutMoji(ch[0]) == false) {
				buff.append(ch[0]);
			}

		}
		phoneme = buff.toString();
		len = phoneme.length();
		buff = new StringBuffer();
		// Second pass: a semi-voiced mark after the characters from the doc comment is written as
		// the voiced mark and skipped, so 'ｶﾟ' becomes 'ｶﾞ'.
		for (int i = 0; i < len; i++) {
			phoneme.getChars(i, i + 1, ch, 0);
			char wch = ch[0];
			buff.append(wch);
			if (i < len - 1) {
				if ((wch == 0xff76) ||
						(wch == 0xff77) ||
						(wch == 0xff78) ||
						(wch == 0xff79) ||
						(wch == 0xff7a)) {
					phoneme.getChars(i + 1, i + 2, ch, 0);
					if (ch[0] == 0xff9f) {
						buff.append((char) 0xff9e);
						i++;
					}
				}
			}
		}
		phoneme = buff.toString();
		len = phoneme.length();
		if (len == 0) {
			return "";
		}

		return phoneme;
	}

    /**
     * 歌名を作る　....2つに
	 * 歌名を作る：拗音、促音に配慮して
	 *
     * @param kana カタカナの一塊
	 * @param name1 前半の一塊
	 * @param name2 後半の一塊
     */
	public void makeNameDataTwo(String kana, StringBuffer name1, StringBuffer name2) {
		char ch[] = new char[16];
		char wch;
		int i, j;
		int len = kana.length();

		if (len == 0) {
			return;
		} else if (len == 1) {
			name1.append(kana);
			return;
		}

		// For an odd length, the extra character goes to the first half unless the character
		// before the midpoint is one of the marks listed. With plain length 5, j becomes 3, giving
		// 3 and 2 characters; length 4 gives 2 and 2.
		j = (len / 2);
		if (len % 2 != 0) {
			if (j > 0) {
				kana.getChars(j-1, j, ch, 0);
				wch = ch[0];
				if ((wch == 0xff6c) ||		// ｬ
					(wch == 0xff6d) ||		// ｭ
					(wch == 0xff6e) ||		// ｮ
					(wch == 0xff6f) ||		// ｯ
					(wch == 0xff67) ||		// ｧ
					(wch == 0xff68) ||		// ｨ
					(wch == 0xff69) ||		// ｩ
					(wch == 0xff6a) ||		// ｪ
					(wch == 0xff6b) ||		// ｫ
					(wch == 0xff9e) ||		// ﾞ
					(wch == 0xff9f) ||		// ﾟ
					(wch == 0xff70) ||		// ｰ
					(wch == 0xff9d)) {		// ﾝ
				} else {
					j += 1;
				}
			}
		}
		// Each pass takes one character and absorbs the marks that follow it, so i can end beyond
		// j.
		for(i = 0; i < j; ) {
			kana.getChars(i, i + 1, ch, 0);

			i += 1;

			wch = ch[0];
			name1.append(wch);

			for ( ; i < len; i++) {
				kana.getChars(i, i + 1, ch, 0);
				wch = ch[0];
				if ((wch == 0xff6c) ||		// ｬ
					(wch == 0xff6d) ||		// ｭ
					(wch == 0xff6e) ||		// ｮ
					(wch == 0xff6f) ||		// ｯ
					(wch == 0xff67) ||		// ｧ
					(wch == 0xff68) ||		// ｨ
					(wch == 0xff69) ||		// ｩ
					(wch == 0xff6a) ||		// ｪ
					(wch == 0xff6b) ||		// ｫ
					(wch == 0xff9e) ||		// ﾞ
					(wch == 0xff9f) ||		// ﾟ
					(wch == 0xff70) ||		// ｰ
					(wch == 0xff9d)) {		// ﾝ
					name1.append(wch);
				} else {
					break;
				}
			}


		}

		if (i < len) {
			name2.append(kana.substring(i));
		}

	}


	/**
	 * str must hold at least idx + mml.length entries.
	 */
	private String makeKaeutaData(String mml[], String str[], int idx) {
		String aaa;
		StringBuffer buff = new StringBuffer();
		int len = mml.length;
		for (int i = 0; i < len; i++) {
			aaa = str[i + idx];
			String s = convertToSongPhoneme(aaa);
			buff.append(mml[i] + s + ",");
		}

		return buff.toString();
	}

    private String makeNameData(String name) {
        String ret;

		// An empty name still yields both name notes and the rest, with no lyric.
		if (name.length() == 0) {
			ret = "O4,F+4 ,E4 ,R8,";
		} else {
			StringBuffer buff = new StringBuffer();
			String s1 = convertToSongPhoneme(name);
			// 名前を前後2つの音符に分けて割り当てる
			StringBuffer buff1 = new StringBuffer();
			StringBuffer buff2 = new StringBuffer();
			makeNameDataTwo(s1, buff1, buff2);
			buff.append("O4,F+4 " + buff1.toString() + ",E4 " + buff2.toString() + ",R8,");
			ret = buff.toString();
		}
		return ret;
	}

	/**
	 * Uses the same index ranges as makeHappyBirthday; phrase 2 ends with a line break and the
	 * name, and any other idx gives "".
	 */
	public String getKasiData(String kasi[], String name, String sep, int idx) {
		String ret;
		switch (idx) {
		case 0:
			ret = kasi[0] + sep + kasi[1] + sep + kasi[2] + sep + kasi[3] + sep + kasi[4];
			break;
		case 1:
			ret = kasi[5] + sep + kasi[6] + sep + kasi[7] + sep + kasi[8] + sep + kasi[9];
			break;
		case 2:
			ret = kasi[10] + sep + kasi[11] + sep + kasi[12] + sep + kasi[13] + sep + "\n" + name;
			break;
		case 3:
			ret = kasi[15] + sep + kasi[16] + sep + kasi[17] + sep + kasi[18] + sep + kasi[19];
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	public String makeHappyBirthday(String kasi[], String name, int idx) {
		StringBuffer buff = new StringBuffer();
		switch (idx) {
		case 0:
			buff.append(makeKaeutaData(HappyC1, kasi, 0));
			break;
		case 1:
			buff.append(makeKaeutaData(HappyC2, kasi, 5));
			break;
		case 2:
			buff.append(makeKaeutaData(HappyC3, kasi, 10));
			buff.append(makeNameData(name));
			break;
		case 3:
			buff.append(makeKaeutaData(HappyC4, kasi, 15));
			break;
		default:
			break;
		}
		return buff.toString();
	}
}
