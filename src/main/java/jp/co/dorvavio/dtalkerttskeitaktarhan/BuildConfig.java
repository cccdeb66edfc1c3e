package jp.co.dorvavio.dtalkerttskeitaktarhan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.dorvavio.DTalkerTtsDemo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tarohana_demo";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "2.3.5";
  public static final boolean IS_DTALKER_DEMO = true;
}
