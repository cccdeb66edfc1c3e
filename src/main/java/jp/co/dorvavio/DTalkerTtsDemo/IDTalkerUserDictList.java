package jp.co.dorvavio.DTalkerTtsDemo;

/**
 * ユーザー辞書リスト画面へ渡すIntentデータのキー
 */
public interface IDTalkerUserDictList {

    
    /** Intent Data User Dict List Voice Filter */
    public static final String USER_DICT_VOICE =
        "user_dict_voice";
    /** Intent Data User Dict List Speed Filter */
    public static final String USER_DICT_SPEED =
        "user_dict_speed";
    /** Intent Data Speech Filter */
    public static final String USER_DICT_SPEAKABLE =
        "user_dict_speakable";
    
    
}
