/*
 * Declares a subclass of DTalkerWeb that adds no members of its own.
 */
package jp.co.dorvavio.dtalker_android.webbrowser;

public class DTalkerWeb_Browser extends DTalkerWeb {

}
