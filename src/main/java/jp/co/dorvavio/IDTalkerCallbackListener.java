/*
 * Declares six listener callbacks that receive text, bookmark strings, text offsets, a position, a
 * duration and a finish notice with a session int.
 */
package jp.co.dorvavio;

import java.util.EventListener;

public interface IDTalkerCallbackListener extends EventListener {
	
	public void didGotString(String str);
	public void didGotBookMark(String str);
	public void didFinishPlaying(int session);
	public void didGotStringOffset(int start, int len);
	public void nowPosition(int position);
	public void duration(int ms);
}
