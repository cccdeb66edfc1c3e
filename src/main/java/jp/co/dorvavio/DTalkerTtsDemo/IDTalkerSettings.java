package jp.co.dorvavio.DTalkerTtsDemo;

/**
 * 設定画面へ渡すIntentデータのキー
 */
public interface IDTalkerSettings {

    /** Intent Data Speech Filter */
    public static final String SETTINGS_SPEAKABLE =
        "dtalker_settings_speakable";
    
    
}
