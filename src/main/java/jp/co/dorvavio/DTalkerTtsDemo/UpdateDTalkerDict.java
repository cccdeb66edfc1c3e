/*
 * Decides which dictionary files under a local directory need updating, then downloads them, and
 * unpacks them when they are zip archives. checkUpdtAndCopy fetches a listing with one
 * "name,date,size" entry per line and compares each entry with the local file's size and
 * last-modified day. When a file needs updating and copy is true, it calls copyDictionary, which
 * downloads through httpToFile into a ".tmp" file and renames it into place. isWithinDirectory
 * keeps every written path inside the target directory. All HTTP helpers end in
 * httpToOutputStream, which closes the stream it is given.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateDTalkerDict {

	Context mContext;

	public UpdateDTalkerDict(Context con) {
		mContext = con;
	}

	/**
	 * アップデートが存在するか存在チェックを行なう
	 * @param toPath 更新確認したい保存先ディレクトリ
	 * @param copy true:自動ダウンロードする false:自動ダウンロードしない
	 * @return
	 * -1: 異常発生
	 * 0: アップデートなし、またはコピー失敗
	 * 1: アップデートあり、またはコピー完了
	 */
	public int checkUpdtAndCopy(String toPath, boolean copy) {
		String urlFileName = "https://downloads.example/DownloadFiles/DTalkerDict/dtalkerdict.txt";
		String[] splited;
		String httpBuff;
		try {
			// Only the fetch is guarded, so a non-numeric size or date field later throws
			// NumberFormatException out of this method instead of returning -1.
			httpBuff = UpdateDTalkerDict.httpToString(mContext, urlFileName);
			if (httpBuff == null) return -1;
		} catch (Exception e) {
			return -1;
		}
		boolean updateFound = false;
		boolean flag;
		splited = httpBuff.split("\n");
		for (String s : splited) {
			// コメント行は除去
			if (s.startsWith(";", 0))
				continue;

			String[] row = s.split(",");
			// Lines with fewer than three comma-separated fields, such as blank lines, are
			// skipped; trim on each field also drops a trailing "\r".
			if (row.length > 2) {
				String fileName = row[0].trim();
				String dateText = row[1].trim();
				String sizeText = row[2].trim();
				flag = false;

				// ここで、対象ファイルの最終更新日や、サイズを見る
				String fn = toPath + "/" + fileName;
				File f = new File(fn);
				if (!f.exists()) {
					// ファイル存在しない場合は、必ずダウンロードしに行く
					flag = true;
				}
				long ft = f.lastModified();
				long fs = f.length();
				// Example: a listed size of 1000 with a local length of 998 marks the file for
				// update. A missing file has length 0, so it differs from any nonzero listed size.
				if (Integer.valueOf(sizeText) != fs) {
					// ファイルサイズが異なる場合もダウンロ
					flag = true;
				}

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ft);
				int y1 = cal.get(Calendar.YEAR);
				int m1 = cal.get(Calendar.MONTH) + 1;
				int d1 = cal.get(Calendar.DAY_OF_MONTH);

				String[] dates = dateText.split("/");
				int y2 = Integer.valueOf(dates[0]);
				int m2 = Integer.valueOf(dates[1]);
				int d2 = Integer.valueOf(dates[2]);
				// Compares year, then month, then day, so only a listed date on a later calendar
				// day than the file's modification triggers an update; times within a day are
				// ignored.
				if (y2 > y1) {
					flag = true;
				} else if (y2 == y1) {
					if (m2 > m1) {
						flag = true;
					} else if (m2 == m1) {
						if (d2 > d1) {
							flag = true;
						}
					}
				}

				if (flag) {
					// アップデートが存在する
					updateFound = true;
					// コピー指示がある場合のみやりにいく
					if (copy) {
						boolean cop = false;
						try {
							// まずそのままの状態であるかどうか
							cop = copyDictionary(fileName, toPath);
						} catch (IOException e) {
							// 例外出ても、この場合は無視
						}
						if (!cop) {
							// If the plain name fails, the same name with ".zip" is tried, which
							// copyDictionary then extracts; a name already ending in ".zip" is not
							// retried.
							if (!fileName.endsWith(".zip")) {
								cop = false;
								try {
									// zip でもやってみる
									cop = copyDictionary(
											fileName + ".zip", toPath);
								} catch (IOException e) {
									// 例外でても、この場合も無視
								}
							}
						}
						// The first failed copy stops the scan and returns 0, leaving later
						// entries unchecked and earlier copies in place.
						if (!cop) {
							// コピーに失敗したら、そこで中断する。
							return 0;
						}
					}
				}
			}
		}

		// コピーした場合は1、コピーしない場合はアップデート存在していれば1を返す。
		return copy || updateFound ? 1 : 0;
	}


	/**
	 * 辞書をデバイスにコピーする
	 * @param fileNameA
	 * @param destPath
	 * @return
	 * @throws IOException
	 */
	public boolean copyDictionary(String fileNameA, String destPath)
			throws IOException {
		String urlPath = "https://downloads.example/DownloadFiles/DTalkerDict/";
		String fileName = fileNameA;
		urlPath += fileName;
		File destDirectory = new File(destPath);
		if (!destDirectory.exists()) {
			destDirectory.mkdirs();
		}
		String destPathFull = destPath + "/" + fileName;
		// Rejects names that resolve outside destPath, for example ones containing "../".
		if (!isWithinDirectory(destPath + "/", destPathFull)) {
			throw new IOException("Invalid file name: " + fileName);
		}

		// 辞書ファイルのダウンロード
		File f = new File(destPathFull);
		// Downloading into a separate ".tmp" file leaves the existing dictionary untouched until
		// the download completes and the rename succeeds.
		File tmp = new File(destPathFull + ".tmp");
		boolean flag = true;
		try {
			UpdateDTalkerDict.httpToFile(mContext, urlPath, tmp.getPath());
		} catch (Exception e) {
			flag = false;
			tmp.delete();
			return false;
		}
		if (!tmp.renameTo(f)) {
			tmp.delete();
			return false;
		}
		if (!fileName.endsWith(".zip")) {
			return flag;
		} else {
			// ZIP の場合は解凍しに行く
			File zipFile = new File(destPathFull);
			ZipInputStream zin = null;

			FileOutputStream fout = null;
			String absoluteDir = destPath + "/";
			try {
				zin = new ZipInputStream(new FileInputStream(zipFile));
				byte[] buffer = new byte[1024];
				ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {

					// 書き込み先Pathの作成
					String entPath = absoluteDir + e.getName();
					// The same containment check is applied to each entry name before anything is
					// written.
					if (!isWithinDirectory(absoluteDir, entPath)) {
						throw new IOException("Invalid zip entry: " + e.getName());
					}
					fout = null;
					try {
						fout = new FileOutputStream(entPath);
						int size;
						// On a ZipInputStream, read returns -1 at the end of the current entry,
						// not the end of the archive.
						while ((size = zin.read(buffer)) >= 0) {
							fout.write(buffer, 0, size);
						}
						zin.closeEntry();
					} catch (IOException e1) {
						throw e1;
					} finally {
						try {
							if (fout != null) {
								fout.flush();
								fout.close();
							}
						} catch (IOException e1) {
						}
					}
				}
			} finally {
				try {
					if (zin != null) {
						zin.close();
					}
				} catch (IOException e) {
				}
				// The archive is deleted whether extraction finished or threw, so only the
				// extracted files remain.
				zipFile.delete();
			}
		}
		return true;
	}

	private static boolean isWithinDirectory(String baseDir, String path)
			throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		// The trailing separator stops a base such as "/a/dict" from matching a sibling such as
		// "/a/dictX".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}

	public static byte[] httpToData(Context context, String path)
			throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		UpdateDTalkerDict.httpToOutputStream(context, path, os);
		// Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after
		// httpToOutputStream closes it.
		return os.toByteArray();
	}

	public static String httpToString(Context context, String path)
			throws Exception {
		byte[] data = UpdateDTalkerDict.httpToData(context, path);
		// Decodes using the platform default charset.
		return new String(data);
	}

	public static void httpToFile(Context context, String path, String fileName)
			throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName, false);
			// 成功時は httpToOutputStream 側でストリームが閉じられる
			UpdateDTalkerDict.httpToOutputStream(context, path, fos);
		} catch (Exception e) {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e2) {
			}
			// Closes the file only on failure and rethrows, so httpToData and copyDictionary see
			// the error.
			throw e;
		}
	}

	public static void httpToOutputStream(Context context, String path,
			OutputStream os) throws Exception {
		final int BUFFER_SIZE = 1024;
		int size;
		byte[] buffer = new byte[BUFFER_SIZE];
		URL url;
		HttpURLConnection conn = null;
		InputStream is = null;
		url = new URL(path);
		try {
			conn = (HttpURLConnection) (url.openConnection());
			conn.setRequestMethod("GET");
			conn.connect();
			is = conn.getInputStream();
			while ((size = is.read(buffer)) > 0) {
				os.write(buffer, 0, size);
			}
			is.close();
			// The caller's stream is closed on success, so it cannot be written to again
			// afterward.
			os.close();
			conn.disconnect();
		} catch (Exception e) {
			try {
				if (conn != null)
					conn.disconnect();
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e2) {
			}
			throw e;
		}
	}
}
