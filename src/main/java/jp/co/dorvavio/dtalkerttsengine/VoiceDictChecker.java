package jp.co.dorvavio.dtalkerttsengine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Class for updating voice dictionaries under internal storage
 */
public class VoiceDictChecker {
    private static final String TAG = "VoiceDictChecker";
    private static final boolean DBG = false;
    private final String DICT_FOLDER_NAME = "DTalkerDict";

    private Context mContext;
    private UpdateDTalkerDict mUpdate = null;
    private boolean mAsyncCopy = false;

    private String mLangDictPath;
    private String mAssetsZipFile2Name;
    private String mSynthDictName;
    private final String DICX_INDEX_FILE = "dtalkerdictx.txt";
    private final String DICX_STATS_FILE = "DTalkerDictxStatus.dat";
    private SynthDictLoadListener mOnSynthLoadDone = null;
    private LangDictLoadListener  mOnLangLoadDone  = null;

	/**
	 * Runs listener callbacks on the main thread. 980 is the synth load and 990 the language load,
	 * with arg1 passed on as the status. The listener is read when the message arrives, so a later
	 * setter or check call replaces it.
	 */
	private Handler handlerC = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.what == 980) {
				if (mOnSynthLoadDone != null) mOnSynthLoadDone.onSynthLoadDone(message.arg1);
			} else if (message.what == 990) {
				if (mOnLangLoadDone != null) mOnLangLoadDone.onLangLoadDone(message.arg1);
			}
			return true;
		}
	});

    public interface SynthDictLoadListener {
    	public void onSynthLoadDone(int status);
    }
    public void setOnSynthDictLoadDone(SynthDictLoadListener listener) {
    	mOnSynthLoadDone = listener;
    }

    public interface LangDictLoadListener {
    	public void onLangLoadDone(int status);
    }
    public void setOnLangDictLoadDone(LangDictLoadListener listener) {
    	mOnLangLoadDone = listener;
    }

    // Asynchronous copying is always disabled; the argument is ignored
    public void setAsync(boolean mode) {
    	mAsyncCopy = false;
    }

    /**
     * Constructor for VoiceDictChecker
     * @param context context used for files, assets and toasts
     */
    public VoiceDictChecker(Context context) {
        mContext = context;
    }

    /**
     * Copies voice dictionraies from assets directory to internal storage
     * @param  vc2DicName     Name of the synth dictionary file
     * @param  assetsZipFile  The zip file name of the voice dictionaries located in assets directory
     * @return                1 if the dictionary already exists, 0 if copying started asynchronously,
     *                        2 if the synchronous load returned 0, otherwise -1
     */
    public int checkSynthDictAndCopyNew(String vc2DicName, String assetsZipFile, boolean tryLoad,
    	                                 SynthDictLoadListener listener) {
    	mOnSynthLoadDone = listener;

        String dictionaryPath = mContext.getFilesDir().getPath() + "/" + DICT_FOLDER_NAME;
    	File directory = new File(dictionaryPath);
    	// mkdir creates only the last path level; the files directory above it already exists.
    	if (!directory.exists()) directory.mkdir();

        mSynthDictName = vc2DicName;
        File tmpVc2File = new File(dictionaryPath + "/" + mSynthDictName);
        if (!tmpVc2File.exists()) {
        	if (tryLoad) {
	            Toast.makeText(mContext, "Synth dictionary loading...", Toast.LENGTH_SHORT).show();
	            if (mUpdate == null) mUpdate = new UpdateDTalkerDict(mContext);
	            if (mAsyncCopy) {
		            mUpdate.loadDictionaryFromAssetsAsync((Activity)mContext, dictionaryPath, assetsZipFile, 0, handlerC, 980);
	    			return 0;
	            } else {
	            	// A nonzero load result falls through to -1, the same value returned when the
	            	// file is missing and tryLoad is false.
	            	if (mUpdate.loadDictionaryFromAssetsSync(mContext, dictionaryPath, assetsZipFile, 0, handlerC, 980) == 0)
	            		return 2;
	            }
        	}
        	return -1;
        }
        return 1;
    }

    /**
     * Copies language dictionraies from assets directory to internal storage
     * @param  assetsZipFile  The zip file name of the language dictionaries located in assets directory
     * @return                2 if the synchronous load returned 0, -1 if the status file exists
     *                        but cannot be read, otherwise 1
     */
	public int checkLangDictAndCopyNew(String assetsZipFile, boolean tryLoad, LangDictLoadListener listener)
	{
        mLangDictPath = mContext.getFilesDir().getPath() + "/" + DICT_FOLDER_NAME;
		return checkLangDictAndCopyNew(mLangDictPath, assetsZipFile, tryLoad, listener);
	}

    /**
     * Copies language dictionraies from assets directory to internal storage
     * @param  dictionaryPath Dictionary path to deploy
     * @param  assetsZipFile  The zip file name of the language dictionaries located in assets directory
     */
    public int checkLangDictAndCopyNew(String dictionaryPath, String assetsZipFile, boolean tryLoad,
    		                            LangDictLoadListener listener) {
        mOnLangLoadDone = listener;
        mAssetsZipFile2Name = assetsZipFile;
        mLangDictPath = dictionaryPath;
    	File directory = new File(mLangDictPath);
    	if (!directory.exists()) directory.mkdir();

    	AssetManager as = mContext.getResources().getAssets();
    	BufferedReader dictFile = null;
        String dictUpdateVer=""; 
    	try {
    		String line;
    	    // If the index file is missing or unreadable, the asset version stays empty and no
    	    // update is triggered. When several "dictionary_set" lines appear, the last one wins.
    	    InputStream is = as.open(DICX_INDEX_FILE);
    	    dictFile = new BufferedReader(new InputStreamReader(is,"Shift-Jis"));

    	    while ((line = dictFile.readLine()) != null){
    	        String[] items=line.split(",");
    	        if (items.length > 1) {
    	        	if (items[0].equals("dictionary_set"))
    	        		dictUpdateVer = items[1].trim();
    	        }
    	    }
    	} catch (IOException e) {
    	} finally {
    		try {
    			if (dictFile != null) dictFile.close();
    		} catch (IOException e) {
    		}
    	}

    	boolean statusExist = false;
    	String dictStatusVer="";
    	String filePath = mLangDictPath+"/"+DICX_STATS_FILE;
    	File sdCardFile = new File(filePath);
    	statusExist = sdCardFile.exists();
        int errorLevel = 0;

    	try {
    		String line = "";
    	    // Read with the platform default charset, unlike the Shift-JIS index file in assets.
    	    FileInputStream fis = new FileInputStream(filePath);
    	    InputStreamReader isr = new InputStreamReader(fis);
    	    dictFile = new BufferedReader(isr);
    	    while ((line = dictFile.readLine()) != null){
        	    String[] items = line.split(",");
    	        if (items.length > 1) {
    	        	if (items[0].equals("dictionary_set"))
    	        		dictStatusVer = items[1].trim();
    	        }
    	    }
    	} catch (IOException e) {
    		Log.e(TAG, "Status file read error:"+e.toString());
            errorLevel = 1;
    	} finally {
    		try {
    			if (dictFile != null) dictFile.close();
    		} catch (IOException e) {
        		Log.e(TAG, "Status file read error:"+e.toString());
                errorLevel = 1;
    		}
    	}
        // A missing status file also lands here, as FileNotFoundException. Only a file that exists
        // but cannot be read aborts with -1; a missing one means the dictionaries were never
        // deployed.
        if (errorLevel > 0) {
        	if (statusExist) {
        		Log.e(TAG, "Status file exist but read error, waiting permission");
        		return -1;
        	} else {
        		Log.e(TAG, "Status file not exist");
        	}
        }

        boolean updateStatus = false;
    	// Versions have the form "major/minor/patch". Example: asset "2/1/0" against status
    	// "2/0/9" compares 2=2, then 1>0, so an update is needed. Each part must be a decimal
    	// integer, or parseInt throws NumberFormatException out of this method.
    	String[] micro1=dictUpdateVer.split("/");
    	String[] micro2=dictStatusVer.split("/");
    	if (micro1.length > 2 && micro2.length > 2) {
	    	int u=Integer.parseInt(micro1[0]);
	    	int v=Integer.parseInt(micro1[1]);
	    	int w=Integer.parseInt(micro1[2]);
	    	int x=Integer.parseInt(micro2[0]);
	    	int y=Integer.parseInt(micro2[1]);
	    	int z=Integer.parseInt(micro2[2]);
	    	if ((u>x) || (u==x && v>y) || (u==x && v==y && w>z)) updateStatus = true;
    	}
    	// A missing or empty status version splits to one element, so any three-part asset version
    	// forces a deploy. A two-part status version matches neither test and counts as up to
    	// date.
    	if (micro2.length < 2 && micro1.length > 2) updateStatus = true;

    	if (updateStatus) {
    		if (tryLoad) {
	            Toast.makeText(mContext, "New language dictionary loading...", Toast.LENGTH_SHORT).show();
	            if (mUpdate == null) mUpdate = new UpdateDTalkerDict(mContext);
	            if (mAsyncCopy) {
		            mUpdate.loadDictionaryFromAssetsAsync((Activity)mContext, mLangDictPath, mAssetsZipFile2Name, 1, handlerC, 990);
	            } else {
	            	if (mUpdate.loadDictionaryFromAssetsSync(mContext, mLangDictPath, mAssetsZipFile2Name, 1, handlerC, 990) == 0)
	            		return 2;
	            }
    		}
    	} else return 1;

        return 1;
    }

    /**
     * Adds the entries of vc2.dic on external storage to the user dictionary
     * @param formatter Delegate class
     * @return Result, true when at least one entry was added, false otherwise
     */
    public boolean copySdcardVc2dicToVc2dicx(DTalkerTtsCntl formatter) {
        // Reads from the root of shared external storage, not from the internal dictionary folder.
        String SdcardVc2DicName = Environment.getExternalStorageDirectory() + "/"+DICT_FOLDER_NAME+"/vc2.dic";
        return copyVc2dicToVc2dicx(SdcardVc2DicName, formatter, false);
    }

    /**
     * Adds the entries of vc2.dicx on external storage to the user dictionary
     * @param formatter Delegate class
     * @return Result, true when at least one entry was added, false otherwise
     */
    public boolean copySdcardVc2dicxToVc2dicx(DTalkerTtsCntl formatter) {
        String SdcardVc2DIcxName = Environment.getExternalStorageDirectory() + "/"+DICT_FOLDER_NAME+"/vc2.dicx";
        // The dicx file is decoded as UTF-8, while the dic file is decoded as Shift-JIS.
        return copyVc2dicToVc2dicx(SdcardVc2DIcxName, formatter, true);
    }

    /**
     * Reads a DTalker user dictionary file and adds its entries to the user dictionary
     * @return Result, true when at least one entry was added, false otherwise
     */
    private boolean copyVc2dicToVc2dicx(String dicFileName, DTalkerTtsCntl formatter, boolean isUtf8) {
    	File fs = new File(dicFileName);
        if(!fs.exists()) return false;

        int count = 0;
        try (FileInputStream inputStream = new FileInputStream(fs.getAbsolutePath())) {
	        byte[] buffer = new byte[1024];
	        byte[] szLine = new byte[2048];
	        byte[] strLine = new byte[256];
	        byte[] strOutKey = new byte[256];
	        byte[] strOutVal = new byte[256];

	        // skip the 1024-byte header, then parse 2048-byte blocks of lines
	        if (inputStream.read(buffer, 0, 1024) == 1024) {
	        	int offset = 0;
	            // Each 2048-byte block is parsed on its own, so a line that spans two blocks is
	            // read as two separate lines. A trailing block shorter than 2048 bytes ends the
	            // loop and is never parsed.
	            while (inputStream.read(szLine, 0, 2048) == 2048) {
	            	int i,k=0,p=0;
            		offset = 0;
	            	while (offset < szLine.length && szLine[offset] != 0) {
	            		i = 0;
	            		boolean lineFits = true;
	            		while ((offset < szLine.length) && (szLine[offset] != 0) && (szLine[offset] != 0x0a)) {
	            			if (i < strLine.length - 1) strLine[i++] = szLine[offset];
	            			else lineFits = false;
	            			offset++;
	            		}
	            		// Steps over the 0x0a or zero byte that ended the line; a zero byte then
	            		// also ends the block in the outer loop.
	            		offset++;
	            		strLine[i] = 0;
	            		int lineLen = i;
	            		k = p = 0;
	            		// Lines of 256 bytes or more are skipped whole rather than truncated, so a
	            		// cut-off key or value is never added.
	            		if (!lineFits) continue;

	            		// line layout: key, space, yomi byte, hinsi byte, value
	            		for (i=0;i<lineLen && strLine[i] != 0x20;i++) strOutKey[k++] = strLine[i];
	            		// Skip the line unless at least the yomi and hinsi bytes follow the space;
	            		// the value may be empty.
	            		if (i + 2 >= lineLen) continue;
	            		strOutKey[k] = 0;
	            		byte yomi = strLine[i+1];
	            		byte hinsi = strLine[i+2];
	            		// Stops at the terminator written at strLine[lineLen], so the value never
	            		// runs past the line.
	            		for (i=i+3;strLine[i] != 0;i++) strOutVal[p++] = strLine[i];
	            		strOutVal[p] = 0;
	                    String myresultkey,myresultyomi;
            			if (isUtf8) {
	                    	// Without a charset the platform default is used, which is UTF-8 on
	                    	// Android.
	                    	myresultkey = new String(strOutKey, 0, k);
	                    	myresultyomi = new String(strOutVal, 0, p);
	            		} else {
		                    myresultkey = new String(strOutKey, 0, k, "shift-jis");
		                    myresultyomi = new String(strOutVal, 0, p, "shift-jis");
	            		}

	                	formatter.addUsrDict(myresultkey, myresultyomi, yomi, hinsi);
	                	count++;

	                	k=p=0;
	                }
	            }
	            inputStream.close();
	        }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
        }
        // Entries added before an IOException stay added and still count toward the result.
        return count > 0;
    }

    /**
     * Checks for old dictionary files on external storage when no old D-Talker package is installed
     * @return       Result, false if an old package is installed, otherwise true if an old dictionary file exists
     */
    public boolean isOldDTalkerApkDicExist() {
    	PackageManager pm = mContext.getPackageManager();
    	boolean isOldExist=false;
        long vcode = 0;
        List<ApplicationInfo> appInfos = null;
        // The ApplicationInfoFlags overload exists only from API 33, and the int overload is
        // deprecated there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        	appInfos = pm.getInstalledApplications(0);
        } else {
        	appInfos = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
        }

        for( ApplicationInfo info : appInfos) {
            info.loadLabel(pm).toString();
            String pkgname = info.packageName;
            PackageInfo packageInfo;
            try {
				// A package that disappears between listing and lookup counts as version 0, which
				// matches the "old" tests if its name is one of those listed.
				packageInfo = pm.getPackageInfo(pkgname, 0);
				vcode = PackageInfoCompat.getLongVersionCode(packageInfo);
			} catch (PackageManager.NameNotFoundException e) {
				vcode = 0;
			}
	    	// The dic check treats versions below 14 or 31 as old, depending on the package. The
	    	// dicx check uses 41 or lower for all four.
	    	if (pkgname.equals("jp.co.dorvavio.dtalkerttstakashi") && vcode < 14) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio.dtalkerttskeiko")   && vcode < 14) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio")           && vcode < 31) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio.DTalkerTtsDemo") && vcode < 31) isOldExist = true;
        }

    	// The path ends in "/" and each name starts with "/". java.io.File collapses the doubled
    	// separator, so the lookups still resolve.
    	String dicfilepath = Environment.getExternalStorageDirectory().getPath()+"/"+DICT_FOLDER_NAME+"/";
    	// Returns true only when no listed package is old and at least one of these files is
    	// present; the list is checked in order and stops at the first file found.
    	if (!isOldExist) {
    		boolean dicExist = fileExist(dicfilepath+"/vc1.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/vc2.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/artist.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/eiji.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/emoji.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/kigou.dic");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai.kbd");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai2.kbd");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai3.kbd");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/zyusyo.dic");
    		return dicExist;
    	}

    	return false;
    }

    /**
     * Checks for old dicx dictionary files on external storage when no old D-Talker package is installed
     * @return       Result, false if an old package is installed, otherwise true if an old dictionary file exists
     */
    public boolean isOldDTalkerApkDicxExist2() {
    	PackageManager pm = mContext.getPackageManager();
    	boolean isOldExist=false;
        long vcode = 0;
        List<ApplicationInfo> appInfos = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        	appInfos = pm.getInstalledApplications(0);
        } else {
        	appInfos = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
        }

        for( ApplicationInfo info : appInfos) {
            info.loadLabel(pm).toString();
            String pkgname = info.packageName;
            PackageInfo packageInfo;
            try {
				packageInfo = pm.getPackageInfo(pkgname, 0);
				vcode = PackageInfoCompat.getLongVersionCode(packageInfo);
			} catch (PackageManager.NameNotFoundException e) {
				vcode = 0;
			}
	    	if (pkgname.equals("jp.co.dorvavio.dtalkerttstakashi") && vcode <= 41) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio.dtalkerttskeiko")   && vcode <= 41) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio")           && vcode <= 41) isOldExist = true;
	    	if (pkgname.equals("jp.co.dorvavio.DTalkerTtsDemo") && vcode <= 41) isOldExist = true;
        }

    	String dicfilepath = Environment.getExternalStorageDirectory().getPath()+"/"+DICT_FOLDER_NAME+"/";
    	if (!isOldExist) {
    		boolean dicExist = fileExist(dicfilepath+"/vc1.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/vc2.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/artist.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/eiji.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/emoji.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/kigou.dicx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai.kbdx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai2.kbdx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/syosai3.kbdx");
    		if (!dicExist) dicExist = fileExist(dicfilepath+"/zyusyo.dicx");
    		return dicExist;
    	}

    	return false;
    }

    private boolean fileExist(String fileName) {
    	File fs = new File(fileName);
        return(fs.exists());
    }

}
