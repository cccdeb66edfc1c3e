/*
 * Keeps a local dictionary directory in step with a remote index, and can also fill it from a ZIP
 * bundled in the app assets. checkUpdtAndCopy downloads the index text and compares each entry's
 * date with the local status file. It downloads newer or missing dictionaries through
 * copyDictionary, then rewrites the status file with the downloaded index and sends an update
 * broadcast. copyDictionary downloads into a work file, renames it into place, and then either
 * stamps its modification time or unpacks it as a ZIP. copyFromAssetes unpacks an asset ZIP and,
 * in its work-file mode, seeds the status file from the bundled index and broadcasts.
 */
package jp.co.dorvavio.dtalkerttsengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateDTalkerDict {

	/**
	 * Fetched relative to the server base URL by checkUpdtAndCopy, and opened from assets by
	 * copyFromAssetes as the source of the status file.
	 */
	private static final String DICT_INDEX_FILE = "dtalkerdictx.txt";
	// 辞書アップデートサーバのURL。システムプロパティ dtalker.dict.url で変更できる（例: http://127.0.0.1:8080/）
	private static final String DICT_URL = "https://downloads.example/DownloadFiles/DTalkerDict/dictx/";
	/**
	 * When this property is unset DICT_URL is used; its value must end with a slash because file
	 * names are appended to it directly.
	 */
	private static final String DICT_URL_PROPERTY = "dtalker.dict.url";
	private static final String TAG = "UpdtDTDict";
	private static final boolean DBG = false;
	
	/**
	 * Used only to send the update broadcast; the static helpers take their own Context.
	 */
	private Context mContext;

	public UpdateDTalkerDict(Context context) {
		mContext = context;
	}

	/**
	 * 辞書のアップデートチェック及び、アップデートをローカル(ipadに)保存する。
	 * @param copySw trueの場合は辞書をアップデートし、falseの場合は辞書更新の有無のみ
	 * @return 辞書の更新有無（１：更新あり、０：更新なし又はコピー失敗、－１：通信エラー）
	 */
	public int checkUpdtAndCopy(String baseDir, boolean copySw){
		String data = null;
		try {
			// The index is decoded with the platform default charset; any exception while fetching
			// it gives -1.
			data = UpdateDTalkerDict.httpToString(mContext, System.getProperty(DICT_URL_PROPERTY, DICT_URL) + DICT_INDEX_FILE);
		} catch (Exception e) {
			return -1; // 通信でエラー発生
		}
		if (data == null) {
			return -1; // 通信でエラー発生
		}

		// Lines are split on "\n" only; names and dates are trimmed, so a trailing "\r" does not
		// reach the comparisons.
		String[] dicts = data.split("\n");

		String myData = "";
		try {
			// The status file has the same format as the index. If it is missing or unreadable,
			// myData stays empty, so every index entry counts as an update.
			FileInputStream fis = new FileInputStream(baseDir + "/DTalkerDictxStatus.dat");
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			myData = new String(buf);
		} catch (IOException e) {
			myData = "";
		}

		String[] myDicts = myData.split("\n");
		boolean found = true;
		int updates = 0;
		for (String dict : dicts) {
			String values[];
			
			// Lines starting with ";" and lines with fewer than three comma-separated fields are
			// skipped; the first field is the name and the second a year/month/day date.
			if (dict.startsWith(";", 0))
				continue;
			
			values = dict.split(",");
			if (values.length < 3)
				continue;

			String name = values[0].trim();
			String date = values[1].trim();

			// 未登録の辞書は日付0のまま（更新日時を設定しない）
			int yyyy = 0;
			int mm = 0;
			int dd = 0;

			// found is reset for each index entry; false means the entry must be downloaded.
			found = false;
			for (String myDict : myDicts) {
				if (myDict.startsWith(";", 0))
					continue;
				
				values = myDict.split(",");
				if (values.length < 3)
					continue;
				
				String myName = values[0].trim();
				String myDate = values[1].trim();

				if (name.equals(myName)) {
					found = true;

					// Dates are parsed only when the name is in the local list; a date without
					// three numeric parts throws NumberFormatException out of this method.
					String[] yyyymmddx = date.split("/");
					yyyy = Integer.parseInt(yyyymmddx[0]);
					mm = Integer.parseInt(yyyymmddx[1]);
					dd = Integer.parseInt(yyyymmddx[2]);

					yyyymmddx = myDate.split("/");
					int myyy = Integer.parseInt(yyyymmddx[0]);
					int mmm = Integer.parseInt(yyyymmddx[1]);
					int mdd = Integer.parseInt(yyyymmddx[2]);
					
					// Compares year, then month, then day. Example: equal years and server month 4
					// against local month 3 is newer, so the entry is downloaded. Equal dates
					// leave found true, so nothing is fetched.
					if (yyyy > myyy || (yyyy == myyy && (mm > mmm || (mm == mmm && dd > mdd)))) {
						found = false;
					}
					break;
				}
			}
			// updates is counted even when copySw is false; that count alone decides the 1 or 0
			// result.
			if (!found) {
				updates++;
				if (copySw) {
					try {
						// Calendar months are zero-based, hence mm - 1. For an unregistered entry
						// yyyy is still 0, so copyDictionary leaves the file time alone.
						found = copyDictionary(name, baseDir, yyyy, mm - 1, dd);
					} catch (IOException e) {
						found = false;
					}
					// If the plain name fails, it retries once with ".zip" appended, unless the
					// name already ends in ".zip".
					if (!found) {
						try {
							if (!name.endsWith(".zip"))
								found = copyDictionary(name + ".zip", baseDir, yyyy, mm - 1, dd);
						} catch (IOException e) {
						}
					}
					// The first entry that cannot be fetched returns 0 at once. Files already
					// downloaded stay on disk, but the status file is not rewritten, so the next
					// check reports them again.
					if (!found)
						return 0;
				}
			}
		}

		if (copySw){
			if (updates != 0) {
				// The whole downloaded index, comment lines included, becomes the new status file.
				// A write failure is ignored, and the broadcast and the result of 1 still follow.
				try (FileOutputStream fos = new FileOutputStream(baseDir + "/DTalkerDictxStatus.dat")) {
					OutputStreamWriter ows = new OutputStreamWriter(fos);
					BufferedWriter bw = new BufferedWriter(ows);

					bw.write(data);
					bw.flush();
					bw.close();
				} catch (IOException e) {
				}
				Intent intent = new Intent();
				intent.putExtra("message", "辞書がアップデートされました。");
				intent.setAction("jp.co.dorvavio.dtalker.dict.update");
				mContext.sendBroadcast(intent);
			} else {
				// With copySw true and nothing newer, it returns 0 without touching the status
				// file or broadcasting.
				return 0;
			}
			return 1;			
		} else {
			if (updates != 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * 辞書ファイルをWebからダウンロードし、ipadのディレクトリに保存する。
	 * 
	 * @param filename ファイル名
	 * @param baseDir ダウンロード後の保存先ディレクトリ
	 * @param yyyy 年
	 * @param mm 月－１
	 * @param dd 日
	 * @return 成功：true
	 * @throws IOException 書き込み失敗
	 */
	public boolean copyDictionary(String filename, String baseDir, int yyyy, int mm, int dd) throws IOException {
		String httpUrl = System.getProperty(DICT_URL_PROPERTY, DICT_URL) + filename;
		File baseDirPath = new File(baseDir);
		if (!baseDirPath.exists()) {
			baseDirPath.mkdirs();
		}
		String file = baseDir + "/" + filename;
		// Rejects names whose canonical path leaves baseDir, such as "../x".
		if (!isInsideDir(baseDir, file)) {
			Log.e(TAG, "Invalid dictionary name: " + filename);
			return false;
		}
		File fileObj = new File(file);
		// The download goes to a work file, so a failed one leaves the dictionary in place.
		File tmpObj = new File(file + ".tmp");
		try {
			UpdateDTalkerDict.httpToFile(mContext, httpUrl, tmpObj.getPath());
		} catch (Exception e) {
			// ファイルダウンロードで失敗。（通信エラーの時失敗する、辞書名を間違えると失敗する。）  
			tmpObj.delete();
			return false;
		}
		// If the rename fails, the work file is removed and any existing dictionary file is left
		// as it was.
		if (!tmpObj.renameTo(fileObj)) {
			tmpObj.delete();
			return false;
		}
		
		if (!filename.endsWith(".zip")) {
			// yyyy of 0 means no date is known, so the file keeps the time it was written.
			if (yyyy > 0) {
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set(yyyy, mm, dd, 0, 0, 0);
				fileObj.setLastModified(cal.getTimeInMillis());
			}
			return true;
		}

		// ZIP branch: the archive saved under its own name is unpacked into baseDir and deleted in
		// the finally block.
		fileObj = new File(file);

		final int BUFFER = 1024;

		FileOutputStream fos = null;
		ZipInputStream zis = null;
		try {
			// file now holds only the directory prefix that entry names are appended to.
			file = baseDir + "/";

			zis = new ZipInputStream(new FileInputStream(fileObj));
			byte data[] = new byte[BUFFER];
			for (;;) {
				ZipEntry entry = zis.getNextEntry();
				if (entry == null) {
					break;
				}

				String path = file + entry.getName();
				// Entries that resolve outside baseDir are logged and skipped, and extraction
				// continues with the next entry.
				if (!isInsideDir(baseDir, path)) {
					Log.e("openDTalkerLng", "Zip file Security exception");
					continue;
				}

				try {
					fos = new FileOutputStream(path);
					for (;;) {
						int count = zis.read(data);
						if (count < 0) {
							break;
						}
						fos.write(data, 0, count);
					}
					zis.closeEntry();
				} catch (IOException e) {
					// A write error ends the whole extraction with IOException; the outer finally
					// still closes the ZIP stream and deletes the archive.
					throw e;
				} finally {
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
						}
					}
				}

				// Every extracted file gets the date from the index, not the time stored in the
				// ZIP entry.
				if (yyyy > 0) {
					File f = new File(path);
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(yyyy, mm, dd, 0, 0, 0);
					f.setLastModified(cal.getTimeInMillis());
				}
			}
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
			fileObj.delete();
		}
		return true;
	}

	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		// The trailing separator stops a sibling such as "dict2" from matching base "dict", and
		// the length check rejects baseDir itself.
		String base = new File(baseDir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base) && target.length() > base.length();
	}

	public static byte[] httpToData(Context context, String httpUrl) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		httpToOutputStream(context, httpUrl, bos);
		return bos.toByteArray();
	}

    public static String httpToString(Context context, String httpUrl) throws Exception {
    	byte[] data = httpToData(context, httpUrl);
    	return new String(data);
    }

	/**
	 * The file is truncated, not appended to. On success httpToOutputStream closes the stream
	 * itself.
	 */
	public static void httpToFile(Context context, String httpUrl, String fileName) throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName, false);
			httpToOutputStream(context, httpUrl, fos);
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
			throw e;
		}
	}

	/**
	 * Copies the body in 1024-byte chunks until read returns 0 or -1. out is closed on success and
	 * on failure, so callers cannot write to it afterwards. An HTTP error status makes
	 * getInputStream throw, and that exception reaches the caller.
	 */
	public static void httpToOutputStream(Context context, String httpUrl, OutputStream out) throws Exception {
		byte[] temp = new byte[1024];
		int readSize;
		URL url = new URL(httpUrl);
		HttpURLConnection httpConnection = null;
		InputStream insm = null;
		try {
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			insm = httpConnection.getInputStream();
			for(;;) {
				readSize = insm.read(temp);
				if (readSize <= 0) {
					break;
				}
				out.write(temp, 0, readSize);
			}
			insm.close();
			out.close();
			httpConnection.disconnect();
		} catch (Exception e) {
			try {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (insm != null) {
					insm.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
			throw e;
		}
	}

	
	/**
	 * When cnt is 0, each file entry is written straight to its final path. Otherwise each is
	 * written to workFile.$$$ and renamed onto the destination, which is deleted first if the
	 * first rename fails. Directory entries are created with mkdirs.
	 */
	private static Integer copyFromAssetes (Context context, String $baseDir, String $fileName, int cnt) {
		File workFile;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		// workName tracks the file to delete at the end; direct mode clears it after each entry.
		String workName = $baseDir + "/" + "workFile.$$$";
		String file;
		int ret=0;
		try {
			InputStream assets = context.getResources().getAssets().open($fileName, AssetManager.ACCESS_BUFFER);
			zis = new ZipInputStream(assets);
			final int BUFFER = 8192;
			byte data[] = new byte[BUFFER];
			for (; ; ) {
				ZipEntry entry = zis.getNextEntry();
				if (entry == null) {
					break;
				}
				file = $baseDir + "/" + entry.getName();
				if (!entry.isDirectory()) {
					if (cnt == 0)
						workName = $baseDir + "/" + entry.getName();
					else
						workName = $baseDir + "/" + "workFile.$$$";
					fos = new FileOutputStream(workName);
					for (; ; ) {
						int count = zis.read(data);
						if (count < 0) {
							break;
						}
						fos.write(data, 0, count);
					}
					zis.closeEntry();
					fos.flush();
					fos.close();
				} else {
					workName = $baseDir + "/" + entry.getName();
					workFile = new File(workName);
					if (!workFile.exists()) {
						workFile.mkdirs();
					}
				}
				// Direct mode has nothing to rename and leaves no work file behind.
				if (cnt == 0) {
					workName = "";
					continue;
				}
				workFile = new File(workName);
				File dstFile = new File(file);
				if (workFile.renameTo(dstFile) == false) {
					dstFile.delete();
					workFile.renameTo(dstFile);
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e2) {
				}
			}
		}
		// Removes a work file left behind by an exception in the middle of an entry; after a
		// successful rename that name no longer exists.
		if (workName.length() != 0) {
			workFile = new File(workName);
			workFile.delete();
		}
		// Only in work-file mode and only on success: the bundled index becomes the status file,
		// so later server checks compare against the bundled dates. The broadcast is sent even if
		// that copy fails, which is only logged.
		if (cnt != 0 && ret == 0) {
			AssetManager assetManager = context.getResources().getAssets();
			try (InputStream in = assetManager.open(DICT_INDEX_FILE);
				 OutputStream out = new FileOutputStream($baseDir + "/" + "DTalkerDictxStatus.dat")) {

				byte[] buffer = new byte[1024];
				for (; ; ) {
					int nRead = in.read(buffer);
					if (nRead == -1) {
						break;
					}
					out.write(buffer, 0, nRead);
				}
				in.close();
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "DTalkerDictxStatus.dat error:" + e.getMessage());
			}
			Intent intent = new Intent();
			intent.putExtra("message", "辞書がセットされました。");
			intent.setAction("jp.co.dorvavio.dtalker.dict.update");
			context.sendBroadcast(intent);
		}
		return ret;
	}

	/**
	 * 辞書をassetsからにDTalkerTTS専用辞書領域にZipを解凍しながらコピーする。
	 * 
	 * @param context   Context
	 * @param baseDir   assetsからコピーする先のベースディレクトリ
	 * @param fileName  assetsからコピー元のファイル名
	 * @param cnt       0の場合は直接展開し、それ以外は作業ファイル経由で展開して状態ファイルも作成する
	 * @param handler   未使用
	 * @param messageID 未使用
	 * @return 0:成功、-1:例外発生
	 */
	public int loadDictionaryFromAssetsSync(Context context, String baseDir, String fileName, int cnt, Handler handler, int messageID) {
		// handler and messageID are not passed on; the unpacking runs on the calling thread.
		return copyFromAssetes(context, baseDir, fileName, cnt);
		
	}

	/**
	 * The body is empty, so a call starts no load and never uses the handler.
	 */
	public void loadDictionaryFromAssetsAsync(
            Activity activity,
            final String baseDir,
            final String assetsFileName,
            final int cnt,
            final Handler handler,
            final int messageID) {
	}

	public void cancelLoadDictionaryFromAssetsEx() {
	}

	/**
	 * 何も行わない。
	 * 
	 * @deprecated use loadDictionaryFromAssetsAsync()
	 */
	@Deprecated
	public void loadDictionaryFromAssets(
            Context context,
            final String baseDir,
            final String assetsFileName,
            final int cnt,
            final Handler handler,
            final int messageID) {
	}

	/**
	 * 何も行わない。
	 * @deprecated use cancelLoadDictionaryFromAssetsEx()
	 */
	@Deprecated
	public void cancelLoadDictionaryFromAssets() {
	}

}
