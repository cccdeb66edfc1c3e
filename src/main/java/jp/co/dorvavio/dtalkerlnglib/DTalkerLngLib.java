/*
 * Prepares the native language library. A static initialiser loads the native code. openDTalkerLng
 * makes sure a dictionary folder exists under the app's files directory, extracts the bundled
 * GengoDictX.zip asset into it when vc1.dicx is absent, then passes that folder path to the native
 * open. Every other public method passes its argument straight to a matching native method and
 * returns the result unchanged.
 */
package jp.co.dorvavio.dtalkerlnglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DTalkerLngLib {

    private static final String TAG = "DTalkerLngLib";
    private static final boolean DBG = false;

    private static final String DICT_FOLDER = "DTalkerDict";
    private static final String GENGO_ZIP = "GengoDictX.zip";
    private static final String DICT_LIST = "dtalkerdictx.txt";

    private Context mContext;

    static {
        // Runs once when the class is initialised, so the native methods are bound before any
        // instance exists; if the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("dtalkerlng-native-lib");
    }


    //---



    //---
    public DTalkerLngLib( Context context ) {
        mContext = context;
    }
    //---
    public int openDTalkerLng() {
        File file;
        //
        String entryname;
        byte buffer[] = new byte[8192];

        //
        file = mContext.getFilesDir();
        // The same path is used both as the extraction target and as the argument of the native
        // open.
        String sDictPath = file.getPath() + "/" + DICT_FOLDER;

        // 辞書の存在確認
        file = new File( sDictPath );
        if( file.exists() ) {
            file.mkdirs();
        }

        // vc1.dicx の存在確認
        boolean ret;
        // vc1.dicx serves as the installed marker: when it exists, extraction is skipped and only
        // the native open runs.
        file = new File( sDictPath + "/" + "vc1" + ".dicx");
        ret = file.exists();
        if( ret != true ) {
            Toast.makeText(mContext, "Lng Dictionary first loading...", Toast.LENGTH_LONG).show();

            // 辞書がインストールされていないので、作成する。
            File fileDir = new File(sDictPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
                Log.d(TAG, "make Directry=" + sDictPath);
            }

            //---------------------
            InputStream inputStream = null;
            FileOutputStream fileoutputStream = null;
            ZipInputStream inputs = null;
            try {
                inputStream = mContext.getResources().getAssets().open(GENGO_ZIP, AssetManager.ACCESS_BUFFER);

                // zipファイル読み込み用のストリームを開く
                inputs = new ZipInputStream(inputStream);
                // A trailing separator is appended so the prefix test below accepts only paths
                // inside the folder; a sibling such as '.../DTalkerDictX' does not start with
                // '.../DTalkerDict/'.
                String dictDir = new File(sDictPath).getCanonicalPath() + File.separator;

                // ファイルを解凍していく
                ZipEntry entry;
                while ((entry = inputs.getNextEntry()) != null) {
                    entryname = sDictPath + "/" + entry.getName();
                    Log.d(TAG, "Lng dict=" + entryname);

                    String canonicalPath = new File(entryname).getCanonicalPath();

                    // An entry whose canonical path leaves the folder, for example through '..',
                    // is logged and skipped, and extraction goes on with the next entry.
                    if (!canonicalPath.startsWith(dictDir)) {
                        // All manipulated files must be created within the output directory.
                        Log.e("openDTalkerLng", "Zip file Security exception");
                    } else {
                        // 出力ファイルのストリームを開く
                        fileoutputStream = new FileOutputStream(entryname);

                        // ファイルを読んでは書く
                        int i = 0;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((i = inputs.read(buffer)) >= 0) {
                            fileoutputStream.write(buffer, 0, i);
                        }

                        inputs.closeEntry();
                        fileoutputStream.flush();
                        fileoutputStream.close();
                    }
                }
                //---------

                inputs.close();

            } catch (Exception ex) {
                // Any exception during extraction ends the method here with -1, after closing the
                // open streams, so the native open is not reached.
                Log.e(TAG, "Lng dictionary loading error, " + ex.toString() );
                try { if (fileoutputStream != null) fileoutputStream.close(); } catch (Exception e2) { }
                try {
                    // Closing the ZipInputStream also closes the asset stream it wraps; the asset
                    // stream is closed directly only when the zip stream was never created.
                    if (inputs != null) inputs.close();
                    else if (inputStream != null) inputStream.close();
                } catch (Exception e2) { }
                return -1;
            }
        }

        return _openDTalkerLng( sDictPath );

    }
    //---
    public void closeDTalkerLng()
    {
        _closeDTalkerLng();
    }
    //---
    public int getSentenceLength( String text )
    {
        // 文の長さを取得する
        return _getSentenceLength( text );
    }
    //---
    public String getSentenceParamData( String text )
    {
        return _getSentenceParam( text );

    }
    //---
    public int getSentenceHinsNo()
    {
        return _getSentenceHinsNo();
    }
    //---
    public int getSentenceKatuNo()
    {
        return _getSentenceKatuNo();
    }
    //---
    public String getGobiData( int no )
    {
        return _getGobiData( no );
    }
    //---
    public String getFuzokugoData( int no )
    {
        return _getFuzokugoData( no );

    }
    //---
    public String getSyosaiYomi( String text )
    {

        return _getSyosaiString( text );
    }
    //---
    public String getSyosaiYomiIME( String text )
    {

        return _getSyosaiIMEString( text );

    }
    //---
    //--- 以下、Native関数 　ネイティブライブラリとの接続部分
    protected  native int _openDTalkerLng( String josi_dir );
    //---
    protected  native int _getSentenceHinsNo();
    protected  native int _getSentenceKatuNo();
    protected  native int _closeDTalkerLng();

    /**
     * JNI binds these declarations to library functions by class, method name and signature, so a
     * rename or a parameter change here breaks the binding when the method is called.
     */
    protected  native int _getSentenceLength( String text );
    protected  native String _getSentenceParam( String text );
    protected  native String _getGobiData( int no );
    protected  native String _getFuzokugoData( int no );
    protected  native String _getSyosaiIMEString( String text );
    protected  native String _getSyosaiString( String text );


}
