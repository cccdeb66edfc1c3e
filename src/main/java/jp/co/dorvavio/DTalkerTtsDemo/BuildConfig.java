package jp.co.dorvavio.DTalkerTtsDemo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
