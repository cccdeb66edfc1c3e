/*
 * Maps a voice index from 0 to 15 onto parallel tables of package names, engine codes, parameter
 * files, dictionary and zip names, display names, genders, demo flags and sample sentences. The
 * constructors pick the index from a package name or a voice name; the context-based ones also
 * store the data path in static fields. Every getter then reads its table at that one index. Where
 * a male and a female voice share a package or display name, the voice's parameter file decides
 * between the pair. The conversion methods scan the tables in order and return null or -1 when
 * nothing matches.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class _Parameter {

	private static final int TARO		= 0;
	private static final int HANAKO	= 1;
	private static final int TAKASHI	= 2;
	private static final int KEIKO		= 3;

	private static final int TARO_DEMO	= 4;
	private static final int HANAKO_DEMO	= 5;
	private static final int TAKASHI_DEMO	= 6;
	private static final int KEIKO_DEMO	= 7;

	private static final int TARO_OEM	= 8;
	private static final int HANAKO_OEM	= 9;
	private static final int TAKASHI_OEM	= 10;
	private static final int KEIKO_OEM	= 11;

	private static final int HTSVOICE1 = 12;
	private static final int HTSVOICE2 = 13;
	private static final int HTSVOICE3 = 14;
	private static final int HTSVOICE4 = 15;

	/**
	 * Static, so every instance shares the last path set by a context-based constructor, including
	 * the String constructor and isFemale.
	 */
	private static String DTALKER_DATA_PATH = "";
	private static String DTALKER_USER_DICT_PATH = "";
	/**
	 * Index into every table below; the getters need it to be within 0 to 15.
	 */
	private int VOICE;

	private static final String ZIPFILE_NAME_GENGODICT = "GengoDictX.zip";

	/**
	 * Indices 0 and 1, 4 and 5, and 8 and 9 share a package name, so a lookup by package always
	 * returns the lower index.
	 */
	private static final String[] PACKAGE_NAMES = 
	{
		"jp.co.dorvavio",
		"jp.co.dorvavio",
		"jp.co.dorvavio.dtalkerttstakashi",
		"jp.co.dorvavio.dtalkerttskeiko",
		"jp.co.dorvavio.DTalkerTtsDemo",
		"jp.co.dorvavio.DTalkerTtsDemo",
		"jp.co.dorvavio.dtalkerttstakashi.demo",
		"jp.co.dorvavio.dtalkerttskeiko.demo",
		"jp.co.dorvavio.dtalkerttstarohana.oem",
		"jp.co.dorvavio.dtalkerttstarohana.oem",
		"jp.co.dorvavio.dtalkerttstakashi.oem",
		"jp.co.dorvavio.dtalkerttskeiko.oem",
		"jp.co.dorvavio.dtalkerttshtsm001",
		"jp.co.dorvavio.dtalkerttshtsreika",
		"jp.co.dorvavio.dtalkerttshts3",
		"jp.co.dorvavio.dtalkerttshts4"
	};

	private static final Integer[] ENGINE = 
	{
		0,   //extend
		0,   //extend
		1,   //simplified
		1,   //simplified
		0,   //extend
		0,   //extend
		1,   //simplified
		1,   //simplified
		0,   //extend
		0,   //extend
		1,   //simplified
		1,   //simplified
		2,   //HTS
		2,   //HTS
		2,   //HTS
		2 //HTS
	};
	/**
	 * Alternates 0 and 1 across each male/female pair, then 2 and 3 for the last two HTS voices;
	 * read only by getEngineType.
	 */
	private static final Integer[] ENGINE_TYPE = 
	{
		0, 
		1, 
		0, 
		1, 
		0, 
		1, 
		0, 
		1, 
		0, 
		1, 
		0, 
		1, 
		0, 
		1, 
		2, 
		3
	};

	/**
	 * Names the file that isFemale reads and getParamFileName returns. Voices sharing a package
	 * here also share one file, so that file alone fixes which of the pair is used.
	 */
	private static final String[] PARAM_FILES = 
	{
		"DTalkerAndroidTts.dat",
		"DTalkerAndroidTts.dat",
		"DTalkerAndroidTtsTakashi.dat",
		"DTalkerAndroidTtsKeiko.dat",
		"DTalkerAndroidTtsTarohana_demo.dat",
		"DTalkerAndroidTtsTarohana_demo.dat",
		"DTalkerAndroidTtsTakashi_demo.dat",
		"DTalkerAndroidTtsKeiko_demo.dat",
		"DTalkerAndroidTtsTarohana_oem.dat",
		"DTalkerAndroidTtsTarohana_oem.dat",
		"DTalkerAndroidTtsTakashi_oem.dat",
		"DTalkerAndroidTtsKeiko_oem.dat",
		"DTalkerAndroidTtsHts1.dat",
		"DTalkerAndroidTtsHts2.dat",
		"DTalkerAndroidTtsHts3.dat",
		"DTalkerAndroidTtsHts4.dat"
	};

	private static final String[] HAKEI_DICTS = 
	{
		"High16.vsd",
		"High16.vsd",
		"takashi16.vsd",
		"keiko16.vsd",
		"High16.vsd",
		"High16.vsd",
		"takashi16.vsd",
		"keiko16.vsd",
		"High16.vsd",
		"High16.vsd",
		"takashi16.vsd",
		"keiko16.vsd",
		"mochida_16kHz_60dim.htsvoice",
		"mochida.htsvoice",
		"a.htsvoice",
		"mochida.htsvoice"
	};

	private static final String[] NAMES = 
	{
		"太郎",
		"花子",
		"たかし",
		"けいこ",
		"太郎 デモ版",
		"花子 デモ版",
		"たかし デモ版",
		"けいこ デモ版",
		"太郎.",
		"花子.",
		"たかし.",
		"けいこ.",
		"m001.",
		"レイカ",
		"A",
		"B"
	};
	/**
	 * Blank for indices 8 to 12, 14 and 15, so a non-empty name can only match indices 0 to 7 or
	 * 13. Indices 0 and 1 share a name, so the lookup returns 0.
	 */
	private static final String[] NAMES2 =
	{
		"DTalker TTS 太郎・花子",
		"DTalker TTS 太郎・花子",
		"DTalker TTS たかし",
		"DTalker TTS けいこ",
		"DTalker TTS 太郎・花子 デモ版",
		"DTalker TTS 太郎・花子 デモ版",
		"DTalker TTS たかし デモ版",
		"DTalker TTS けいこ デモ版",
		"",
		"",
		"",
		"",
		"",
		"DTalker TTS HTS-REIKA",
		"",
		""
	};

	/**
	 * English counterparts of NAMES2, tried only after a Japanese match fails.
	 */
	private static final String[] NAMES2A =
	{
		"DTalker TTS Taro-Hanako",
		"DTalker TTS Taro-Hanako",
		"DTalker TTS Takashi",
		"DTalker TTS Keiko",
		"DTalker TTS Taro-Hanako Demo Version",
		"DTalker TTS Taro-Hanako Demo Version",
		"DTalker TTS Takashi Demo Version",
		"DTalker TTS Keiko Demo Version",
		"",
		"",
		"",
		"",
		"",
		"DTalker TTS HTS-REIKA",
		"",
		""
	};

	/**
	 * Each archive pairs with the HAKEI_DICTS entry at the same index, e.g. index 13 gives
	 * mochida.htsvoice.zip for mochida.htsvoice.
	 */
	private static final String[] ZIPFILE_NAMES = 
	{
		"High16.zip",
		"High16.zip",
		"Takashi16.zip",
		"Keiko16.zip",
		"High16.zip",
		"High16.zip",
		"Takashi16.zip",
		"Keiko16.zip",
		"High16.zip",
		"High16.zip",
		"Takashi16.zip",
		"Keiko16.zip",
		"mochida_16kHz_60dim.htsvoice.zip",
		"mochida.htsvoice.zip",
		"a.htsvoice.zip",
		"mochida.htsvoice.zip"
	};

	/** 0: Male, 1: Female, in the order of PACKAGE_NAMES */
	private static final Integer[] GENDERS = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};

	private static final Integer[] DEMOVERSION = {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};

	private static final String[] SAMPLETEXT = 
	{
		"こんにちは、ドキュメントトーカ　太郎の声です",
		"こんにちは、ドキュメントトーカ　花子の声です",
		"こんにちは、ドキュメントトーカ　たかしの声です",
		"こんにちは、ドキュメントトーカ　けいこの声です",

		"こんにちは、ドキュメントトーカ　太郎、デモバージョンの声です",
		"こんにちは、ドキュメントトーカ　花子、デモバージョンの声です",
		"こんにちは、ドキュメントトーカ　たかし、デモバージョンの声です",
		"こんにちは、ドキュメントトーカ　けいこ、デモバージョンの声です",

		"こんにちは、ドキュメントトーカ　太郎・花子の声です",
		"こんにちは、ドキュメントトーカ　太郎・花子の声です",
		"こんにちは、ドキュメントトーカ　たかしの声です",
		"こんにちは、ドキュメントトーカ　けいこの声です",

		"こんにちは、ドキュメントトーカ　HTS　レイカ 16KHzの声です",
		"こんにちは、ドキュメントトーカ　HTS　レイカ 48KHzの声です",
		"こんにちは、ドキュメントトーカ　HTS の声です",
		"こんにちは、ドキュメントトーカ　HTS の声です"
	};

	public _Parameter(Context context)
	{
		// Both paths are set to the same directory, so getDTalkerDictPath and getUserDictPath
		// return equal strings.
		DTALKER_USER_DICT_PATH =  DTALKER_DATA_PATH = context.getFilesDir() + "/DTalkerDict";

		String pkgName = context.getPackageName();
		int index = 0;
		for (index=0; index<PACKAGE_NAMES.length; index++)
		{
			// compareTo equal to 0 matches only identical strings, the same test equals makes.
			if(pkgName.compareTo(PACKAGE_NAMES[index]) == 0) break;
		}
		// unknown package falls back to the first voice
		if(index >= PACKAGE_NAMES.length) index = 0;
		VOICE = (index);
		// The package search can never stop at the female index of a pair, because it shares the
		// male index's name, so the parameter file's first field decides between the two.
		if((VOICE == 0 || VOICE == 4 || VOICE == 8) && isFemale(PARAM_FILES[VOICE])) VOICE++;

	}
	/**
	 * Works like the first constructor with an explicit package name; a null name throws
	 * NullPointerException at compareTo.
	 */
	public _Parameter(Context context, String pkgName)
	{
		DTALKER_USER_DICT_PATH = DTALKER_DATA_PATH = context.getFilesDir() + "/DTalkerDict";

		int index = 0;
		for (index=0; index<PACKAGE_NAMES.length; index++)
		{
			if(pkgName.compareTo(PACKAGE_NAMES[index]) == 0) break;
		}
		// unknown package falls back to the first voice
		if(index >= PACKAGE_NAMES.length) index = 0;
		VOICE = (index);
		if((VOICE == 0 || VOICE == 4 || VOICE == 8) && isFemale(PARAM_FILES[VOICE])) VOICE++;

	}
	/**
	 * Sets no path, so isFemale looks under whatever path an earlier context-based instance
	 * stored. Example: "DTalker TTS Keiko" misses NAMES2, hits NAMES2A at 3, and VOICE becomes 3.
	 * A name found in no table leaves VOICE at 0.
	 */
	public _Parameter(String NameLocale)
	{
		VOICE = 0;
		int voice = androidNameToVoice(NameLocale);
		// Only when neither Android-name table matches is the short local name tried, e.g. "花子"
		// gives 1.
		if(voice < 0) voice = localNameToVoice(NameLocale);
		if(voice >= 0) VOICE = voice;
		// Only indices 0, 4 and 8 can move up, because only they are the first member of a shared
		// package or display name.
		if((VOICE == 0 || VOICE == 4 || VOICE == 8) && isFemale(PARAM_FILES[VOICE])) VOICE++;
	}
	/**
	 * Takes the value without a range check; a value outside 0 to 15 makes the table getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setVoice(int voice){
		VOICE = voice;
	}
	public int getVoice(){
		return VOICE;
	}
	public String getPackageName(){
		return PACKAGE_NAMES[VOICE];
	}
	public String getHakeiDicName(){
		return HAKEI_DICTS[VOICE];
	}
	public String getHakeiZipName(){
		return ZIPFILE_NAMES[VOICE];
	}
	public String getName(){
		return NAMES[VOICE];
	}
	public int getEngine(){
		return ENGINE[VOICE];
	}
	public int getEngineType(){
		return ENGINE_TYPE[VOICE];
	}
	public String getDTalkerDictPath(){
		return DTALKER_DATA_PATH;
	}
	public int getGender(){
		return GENDERS[VOICE];
	}
	public String getSampleText(){
		return SAMPLETEXT[VOICE];
	}
	public String getUserDictPath(){
		return DTALKER_USER_DICT_PATH;
	}
	public String getParamFileName(){
		// Joins the shared data path with the table's file name, the same path isFemale builds.
		return DTALKER_DATA_PATH + "/" +PARAM_FILES[VOICE];
	}
	public boolean isDemoVersion(){
		return DEMOVERSION[VOICE] == 1;
	}
	/* 音声名　→　パッケージ名 */
	public String localNameToPkgName(String localName){
		for (int index=0; index<NAMES.length; index++){
			if(localName.equals(NAMES[index])) return PACKAGE_NAMES[index];
		}
		return null;
	}
	/* 音声名(日本語)　→　Android 音声名 */
	public String localNameToAndroidName(String localName){
		for (int index=0; index<NAMES.length; index++){
			// May return an empty string for OEM and HTS voices other than index 13, since their
			// NAMES2 entries are blank.
			if(localName.equals( NAMES[index])) return NAMES2[index];
		}
		return null;
	}
	/* パッケージ名　→　音声名(日本語) */
	public String pkgNameToLocalName(String pkgName){
		for (int index=0; index<PACKAGE_NAMES.length; index++){
			// Shared packages resolve to the lower index, so "jp.co.dorvavio" gives "太郎", not
			// "花子".
			if(pkgName.equals(PACKAGE_NAMES[index])) return NAMES[index];
		}
		return null;
	}
	/* パッケージ名　→　 Android 音声名 (日本語) */
	public String pkgNameToAndroidName(String pkgName){
		for (int index=0; index<PACKAGE_NAMES.length; index++){
			if(pkgName.equals(PACKAGE_NAMES[index])) return NAMES2[index];
		}
		return null;
	}
	/* Android 音声名 → 音声名(日本語) */
	public String androidNameToLocalName(String andName){
		for (int index=0; index<NAMES2.length; index++){
			if(andName.equals( NAMES2[index])) return NAMES[index];
		}
		for (int index=0; index<NAMES2A.length; index++){
			if(andName.equals( NAMES2A[index])) return NAMES[index];
		}
		return null;
	}
	/* Android 音声名 → パッケージ名 */
	public String androidNameToPkgName(String NameAndroid){
		for (int index=0; index<NAMES2.length; index++){
			if(NameAndroid.equals(NAMES2[index])) return PACKAGE_NAMES[index];
		}
		for (int index=0; index<NAMES2A.length; index++){
			if(NameAndroid.equals(NAMES2A[index])) return PACKAGE_NAMES[index];
		}
		return null;
	}
	/* 音声名(日本語) → VOICE番号 */
	public int localNameToVoice(String localName){
		// Returns the raw index without the parameter-file gender check the constructors apply.
		for (int index=0; index<NAMES.length; index++){
			if(localName.equals(NAMES[index])) return (index);
		}
		return (-1);
	}
	/* Android 音声名 → VOICE番号 */
	public int androidNameToVoice(String NameAndroid){
		// Japanese names are searched first, then English ones, so either spelling maps to the
		// same index.
		for (int index=0; index<NAMES2.length; index++){
			if(NameAndroid.equals(NAMES2[index])) return (index);
		}
		for (int index=0; index<NAMES2A.length; index++){
			if(NameAndroid.equals(NAMES2A[index])) return (index);
		}
		return (-1);
	}
	/* パッケージ名 → VOICE番号　*/
	public int PkgNameToVoice(String pkgName)
	{
		// Unlike the constructors, an unknown package yields -1 instead of falling back to 0.
		int index = 0;
		for (index=0; index<PACKAGE_NAMES.length; index++)
		{
			if(pkgName.equals(PACKAGE_NAMES[index])) return (index);
		}
		return (-1);
	}
	public ArrayList<String> getPackageNameList(){
		// Holds all 16 entries in index order, duplicates included, so a list position equals a
		// voice number.
		ArrayList<String> listpkgs = new ArrayList<String>();

		for (int index=0; index<PACKAGE_NAMES.length; index++){
			listpkgs.add(PACKAGE_NAMES[index]);
		}
		return listpkgs;
	}
	public String getGengoZipName(){
		// One archive name, the same for every voice.
		return ZIPFILE_NAME_GENGODICT;
	}

	/* パラメータファイルの先頭値が 1 なら女性 */
	private boolean isFemale(String file_name)
	{
		String path = DTALKER_DATA_PATH + "/" + file_name;
		String readData = "";
		try (FileInputStream fis = new FileInputStream(path)) {
			// Sizes the buffer from available(), which for a local file is the remaining length,
			// so one read takes the whole file.
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			readData = new String(buffer);
			// Newlines are removed before splitting, so line breaks between fields do not end up
			// inside the field values.
			readData = readData.replace("\n", "");
		} catch (IOException e) {
		}
		String[] array = readData.split(",");

		int Sex = 0;
		try{
			// Needs at least nine fields before field 0 is trusted. Example: "1,a,b,c,d,e,f,g,h"
			// has nine fields and gives Sex 1, while "1,a" has two and keeps Sex 0.
			if(array.length > 0x8) Sex = Integer.parseInt(array[0x0]);
		}
		catch (NumberFormatException e){
		}

		// A non-numeric first field keeps Sex at 0, so only an exact 1 selects the female voice.
		if(Sex == 1) return true;
		return false;
	}
}
