/*
 * Exposes native speech-synthesis routines from the library loaded in the static block through
 * public ics_native_ methods. Each wrapper passes its arguments straight to the matching private
 * native method and returns that method's result unchanged. ics_native_setup takes no handle and
 * returns an int, while every other method takes an int ics_id as its first argument. What that
 * value means, and which call order the native side needs, is decided in native code.
 */
package jp.co.dorvavio;

public class DTalkerTtsCntlICS 	{
	private int mVersion = 0x00000101;

	public DTalkerTtsCntlICS(){
	}
	
	public int ics_native_setup()
	{
		return native_setup();
	}
	
	public void ics_native_finalize(int ics_id)
	{
		native_finalize(ics_id);
	}
	
	public String  ics_native_synthesizeText(int ics_id, String strData)
	{
		return native_synthesizeText(ics_id, strData);
	}
	
	public int ics_native_getPcmSize(int ics_id)
	{
		return native_getPcmSize(ics_id);
	}
	
	public byte[] ics_native_getPcmData(int ics_id)
	{
		return native_getPcmData(ics_id);
	}

	public void ics_native_freePcm(int ics_id)
	{
		native_freePcm(ics_id);
	}
	
	public void ics_native_setSpeechRate(int ics_id, int biValue)
	{
		native_setSpeechRate(ics_id,biValue);
	}
	public void ics_native_setPitch(int ics_id, int iPitch)
	{
		native_setPitch(ics_id,iPitch);
	}
	
	public String  ics_native_SSML_Parse(int ics_id, String strData)
	{
		return native_SSML_Parse(ics_id, strData);
	}

	public int  ics_native_getDemoVersion(int ics_id)
	{
		return native_getDemoVersion(ics_id);
	}
	
	public String  ics_native_replaceString(int ics_id, String strData)
	{
		return native_replaceString(ics_id, strData);
	}
	public void ics_native_loadConfigData(int ics_id)
	{
		native_loadConfigData(ics_id);
	}
	
	public int ics_native_getKigouYomi(int ics_id)
	{
		return native_getKigouYomi(ics_id);
	}
	public int ics_native_getKutouten(int ics_id)
	{
		return native_getKutouten(ics_id);
	}

	public void ics_native_setKigouYomi(int ics_id,int set)
	{
		native_setKigouYomi(ics_id,set);
	}
	public void ics_native_setKutouten(int ics_id,int set)
	{
		native_setKutouten(ics_id,set);
	}

	
	static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any wrapper is called. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("tts_dtalkerandroidtts");
    }
    /**
     * These declarations are resolved by JNI naming against functions in the loaded library. They
     * are private, so callers reach them only through the ics_ wrappers above.
     */
    private native int     native_setup();
    private native void    native_finalize(int ics_id);
    private native String  native_synthesizeText(int ics_id,String strData);
    private native int     native_getPcmSize(int ics_id);
    private native byte[]  native_getPcmData(int ics_id);
    private native void    native_freePcm(int ics_id);
    private native void    native_setSpeechRate(int ics_id,int biValue);
    private native void    native_setPitch(int ics_id,int iPitch);
    private native String  native_SSML_Parse(int ics_id,String strData);
    private native int     native_getDemoVersion(int ics_id);
    private native String  native_replaceString(int ics_id,String strData);
    private native void    native_loadConfigData(int ics_id);
    private native int     native_getKigouYomi(int ics_id);
    private native int     native_getKutouten(int ics_id);
    private native void    native_setKigouYomi(int ics_id,int set);
    private native void    native_setKutouten(int ics_id,int set);
}
