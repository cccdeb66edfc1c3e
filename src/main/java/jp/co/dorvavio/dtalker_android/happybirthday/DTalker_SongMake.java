/*
 * Turns one line of edited lyrics into a single song string for the speech engine by pairing each
 * lyric field with a fixed note string for that line. Each field is converted to kana by the
 * engine, has ASCII and listed punctuation removed, and is appended as note plus kana plus ",".
 * For the third line, the name follows its four fields and is split into two halves sung on two
 * notes. getKasiData joins raw fields back into the colon-separated form the editing screen
 * stores.
 */
package jp.co.dorvavio.dtalker_android.happybirthday;

import jp.co.dorvavio.dtalkerttsengine.DTalkerTtsCntl;

public class DTalker_SongMake {
	/**
	 * Each line has one note string per lyric field; the third line has four because its fifth
	 * slot is the name, which makeNameData handles.
	 */
	String[] HappyC1 = { "O4,D4 ", "E4 ", "D4 ", "G4 ", "F+2 " };
	String[] HappyC2 = { "R24,O4,D4 ", "E4 ", "D4 ", "A4 ", "G2 " };
	String[] HappyC3 = { "R16,O4,D4 ", "O5,D4 ", "O4,B4 ", "O4,G4 " };
	String[] HappyC4 = { "R16,O5,C4 ", "O4,B4 ", "G4 ", "A4 ", "G2. " };

DTalkerTtsCntl mTTS;
public DTalker_SongMake(DTalkerTtsCntl tts){
	mTTS = tts;
}

	// 文字列をカナに変換してソング用の表記にする
	private String convertToSongPhoneme(String hiragana){
		// Characters are copied out one at a time through buf, and only buf[0] is used.
		char[] buf = new char[16];
		String converted, key;
		StringBuffer sb = new StringBuffer();
		converted = mTTS.kanjiToKanaConvert(hiragana);
		if(converted == null){
			return("");
		}
		int l = converted.length();
		if(l == 0) {
			return("");
		}
		for(int i=0; i<l; i++){ // 使用が許されている文字だけの文字列を作成する
			converted.getChars(i, i+1, buf, 0);
			if(cutMoji(buf[0])){ // 日本語文字だけ処理する,許されている文字も含む
				continue;
			}
			sb.append(buf[0]);
		}
		key = sb.toString();
		// 「カ」行+「半濁点」を「濁点」に修正
		l = key.length();
		sb = new StringBuffer();
		// For example, "カ゜" becomes "カ゛": the dakuten replaces the handakuten, which the extra i++
		// skips.
		for(int i=0; i<l; i++){
			key.getChars(i, i+1, buf, 0);
			char k = buf[0];
			sb.append(k);
			if(i < l -1){
				if(k == 'カ' || k == 'キ' || k == 'ク' || k == 'ケ' || k == 'コ'){
					key.getChars(i+1, i+2, buf, 0);
					if(buf[0] == '゜'){ // 半濁音なら
						sb.append('゛'); // 濁音化する
						i++;
					}
				}
			}
		}
		converted = sb.toString();
		if(converted.length() == 0){
			return("");
		}
		return(converted);
	}
	// 名前を前半(sb)と後半(sb1)に分ける。小書き文字・濁点・長音・ンは直前の文字に付ける
	public void makeNameDataTwo(String key, StringBuffer sb, StringBuffer sb1){
		int l1, l2, i, k;
		char buf[] = new char[16];
		l1 = key.length();
		if(l1 == 0){
			return;
		}
		if(l1 == 1){
			sb.append(key);
			return;
		}
		// For example, "タロウ" has length 3, so l2 starts at 1; because 'タ' is an ordinary kana, l2
		// becomes 2, giving "タロ" and "ウ".
		l2 = l1 / 2;
		if((l1 % 2) != 0 && l2 > 0){
			key.getChars(l2-1, l2, buf, 0);
			char c1 = buf[0];
			if(c1 != 'ャ' && c1 != 'ュ' && c1 != 'ョ' && c1 != 'ッ' && c1 != 'ァ' && c1 != 'ィ' && c1 != 'ゥ'&& c1 != 'ェ' && c1 != 'ォ'&& c1 != 0x309b && c1 != 0x309c && c1 != 'ー' && c1 != 'ン'){
				l2 += 1; // 奇数の時は前半分を多くする
			}
		}
		//バップ
		//バーッップ
		//バーチカル
		//パッピー
		//パップ
		//ピーポー
		//キッと
		//バチカレール
		//はちみつ
		//モオー゜
		i = 0;
		k = 0;
		// After each character, any following small kana, sound marks, 'ー' and 'ン' are also pulled
		// into the first half, so they are never separated from the preceding character; for
		// example, "キョウコ" yields "キョ" and "ウコ".
		while(i < l2){
			key.getChars(i, i+1, buf, 0);
			sb.append(buf[0]);
			i++;
			k = i;
			while(k < l1){
				key.getChars(k, k+1, buf, 0);
				if(buf[0] != 'ャ' && buf[0] != 'ュ' && buf[0] != 'ョ' && buf[0] != 'ッ' && buf[0] != 'ァ' && buf[0] != 'ィ' && buf[0] != 'ゥ'&& buf[0] != 'ェ' && buf[0] != 'ォ'&& buf[0] != 0x309b && buf[0] != 0x309c && buf[0] != 'ー' && buf[0] != 'ン'){
					break;
				}
				sb.append(buf[0]);
				k++;
			}
			i = k;
		}
		if(i < l1){
			sb1.append(key.substring(i));
		}
	}
	// 歌データの作成
	private String makeKaeutaData(String[] NoteData0, String[] NoteData1, int kasiShip){
		StringBuffer result = new StringBuffer();
		String nData = null;
		String base;
		final int kaeutaLen = NoteData0.length;
		for(int i = 0; i < kaeutaLen; i++){
			// This reads fields kasiShip up to kasiShip plus the note count minus one, so line
			// three (four notes, offset 10) uses fields 10-13 and leaves 14 to makeNameData.
			base = convertToSongPhoneme(NoteData1[i+kasiShip]);
			nData = NoteData0[i]+base+",";
			result.append(nData);
		}
		return(result.toString());
	}
	// 名前の作成
	private String makeNameData(String name){
		StringBuffer result = new StringBuffer();
		String converted;
		int l1 = name.length();
		// With no name, both name notes are still emitted, without kana.
		if(l1 == 0){
			result.append("O4,F+4 ,E4 ,R8,");
			return result.toString();
		}
		result.append("O4,F+4 ");
		converted = convertToSongPhoneme(name);
		StringBuffer sb = new StringBuffer();
		StringBuffer sb1 = new StringBuffer();
		// A one-character name lands entirely in sb, leaving the second note without kana.
		makeNameDataTwo(converted, sb, sb1);
		result.append(sb.toString());
		result.append(",E4 ");
		result.append(sb1.toString());
		result.append(',');
		result.append("R8,");
		return result.toString();
	}
		
	// 指定した行の歌詞の作成
	public String getKasiData(String[] kald, String none, String sp, int kasiN){
		
		switch(kasiN){
		case 0:
			return(kald[0]+sp+kald[1]+sp+kald[2]+sp+kald[3]+sp+kald[4]);
		case 1:
			return(kald[5]+sp+kald[6]+sp+kald[7]+sp+kald[8]+sp+kald[9]);
		case 2:
			// The name in field 14 is left out; the line ends with a separator, a newline and the
			// none text, which the editing screen passes as "".
			return(kald[10]+sp+kald[11]+sp+kald[12]+sp+kald[13]+sp+"\n"+none);
		case 3:
			return(kald[15]+sp+kald[16]+sp+kald[17]+sp+kald[18]+sp+kald[19]);
		}
		return("");
	}
	// 指定した行をソング用に変換する
	public String makeHappyBirthday(String[] kald, String name, int kasiNo){

		StringBuffer result = new StringBuffer();
		switch(kasiNo){
		case 0:
			result.append(makeKaeutaData(HappyC1, kald, 0));
			break;
		case 1:
			result.append(makeKaeutaData(HappyC2, kald, 5));
			break;
		case 2:
			result.append(makeKaeutaData(HappyC3, kald, 10));
			result.append(makeNameData(name));
			break;
		case 3:
			result.append(makeKaeutaData(HappyC4, kald, 15));
			break;
		// An unknown line number yields an empty string, which the editing screen treats as
		// nothing to sing.
		default:
			break;
		}
		return result.toString();
	}
	/**
	 * A true result means the character is dropped: all ASCII, the full-width space and the listed
	 * Japanese punctuation.
	 */
	static boolean cutMoji(char ch){
		if(ch < 0x80){
			return true;
		}
		if(ch == '。'){
			return true;
		}
		if(ch == '、'){
			return true;
		}
		if(ch == '・'){
			return true;
		}
		if(ch == '，'){
			return true;
		}
		if(ch == '？'){
			return true;
		}
		if(ch == '！'){
			return true;
		}
		if(ch == '＊'){
			return true;
		}
		if(ch == '’'){
			return true;
		}

		if(ch == '％'){
			return true;
		}
		if(ch == '＆'){
			return true;
		}
		if(ch == '＃'){
			return true;
		}
		if(ch == '＝'){
			return true;
		}
		if(ch == '＾'){
			return true;
		}
		if(ch == '\u3000'){
			return true;
		}
		return false;
	}
}
