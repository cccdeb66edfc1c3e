/*
 * Lets the user pick one document with the system picker and hands it to the DTalkerHelp_Lib
 * activity with the current TTS engine package. The chosen document is copied to a single temp
 * file in app-specific external storage. A worker thread then turns it into text according to its
 * extension, and mHandler starts the help activity on the main thread with the saved bookmark
 * offset. When that activity returns, its engine and speed are taken in and the picker opens
 * again. Engine, speed and tone live in fields loaded from DT_Param in onCreate and saved back on
 * stop and on each engine change.
 */
package jp.co.dorvavio.dtalker_android.fileselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.dorvavio.DTalkerTtsDemo.R;
import jp.co.dorvavio.dtalker_android.dtalker_appli.DT_Param;
import jp.co.dorvavio.dtalkerhelp_lib.DTalkerHelp_Lib;

public class DTalkerFileSelect2Activity extends AppCompatActivity
{
	/**
	 * App-private file with one "id,position" line per document; getBookMark scans it and
	 * saveBookMark rewrites it whole.
	 */
	private static final String BOOKMARK_FILE_NAME = "dtalker_bookmark_file_list";
	private static final String TAG = "FILESELECT";
	private static final boolean DBG = false;

	/**
	 * Results for this code arrive through the mREQUEST_CODE_PICKER_SELECTED launcher; results for
	 * the help-library code come back through onActivityResult.
	 */
	private static final int REQUEST_CODE_PICKER_SELECTED = 1002;
	private static final int REQUEST_CODE_HELPLIB_RETURN = 1003;

	/**
	 * Message codes for mHandler: TTS_CHANGE carries the engine package in obj and the speed in
	 * arg1, while FILE_SPEAK_CONTENT carries a DocFileParcelable in obj and a web flag in arg2.
	 */
	private static final int TTS_CHANGE = 1;
	private static final int FILE_SPEAK_CONTENT = 3;

	/**
	 * Result code whose extras carry a new engine and speed; the help-return case reuses its
	 * handling.
	 */
	private static final int REQ_CODE = 1001;

	/**
	 * Extra keys used both to read engine and speed from results and to return them in
	 * onBackPressed.
	 */
	private static final String PARAM_CHANGE_ENGINE = "ChangedTtsEngine";
	private static final String PARAM_CHANGE_SPEED = "ChangedTtsSpeed";

	private static final String PREF_KEY_DRIVE_MODE = "DTALKER_drive_mode";

	private DT_Param mDp = null;

	private String mEnginePkgName;
	private String mTTSName;
	private int mSpeed;
	private int mTone;
	/**
	 * Set only by TTS_CHANGE; it makes onBackPressed report RESULT_OK instead of RESULT_CANCELED.
	 */
	private boolean mEngineChanged;
	private Context mContext;
	private Activity mActivity;
	private ConstraintLayout mFileSelectLayout;
	private ProgressBar mProgressBar;

	/**
	 * Registered as a field initializer so registration happens before the activity starts, which
	 * the Activity Result API requires; every picker result is routed into onActivityResultNew.
	 */
	ActivityResultLauncher<Intent> mREQUEST_CODE_PICKER_SELECTED = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>()
			{
				@Override
				public void onActivityResult(ActivityResult result) {
					onActivityResultNew(REQUEST_CODE_PICKER_SELECTED, result.getResultCode(), result.getData());
				}
			}
	);

	/**
	 * Bound to the main looper, so the worker thread in terminalDriveFileRead can post results
	 * that touch views and start an activity.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case TTS_CHANGE:
					mEnginePkgName = (String) msg.obj;
					mSpeed = msg.arg1;
					String pkgName;
					if (mDp == null) {
						mDp = new DT_Param(mContext);
					}
					// The value returned by setPackageName becomes mTTSName, which saveParameter
					// then persists.
					pkgName = mDp.setPackageName(mEnginePkgName);
					mTTSName = pkgName;
					mEngineChanged = true;
					saveParameter();
					break;
				case FILE_SPEAK_CONTENT:
					progressBarShow(false);
					DocFileParcelable dfp = (DocFileParcelable) msg.obj;
					String fpath = dfp.getOption1();
					String fContent = dfp.getOption2();
					boolean ftype = false;
					// A null option2 means no text was extracted (extension types 1 and 2), so the
					// temp file path is sent as content and isFile is set to true.
					if (fContent == null) {
						fContent = fpath;
						ftype = true;
					}
					// arg2 is 1 only for extension type 2, which turns on isWeb.
					boolean urltype = (msg.arg2 == 1);
					// Key is the document URI string plus "/" plus the display name, for example
					// "uri/a.txt"; 0 is used when no bookmark matches.
					int bookmark = getBookMark(dfp.getParent() + "/" + dfp.getFileName());
					new DTalkerHelp_Lib.Builder()
							.activity(mActivity)
							.engine(mEnginePkgName)
							.title(dfp.getFileName())
							.content(fContent)
							.isFile(ftype)
							.isWeb(urltype)
							.isVertical(false)
							.req(REQUEST_CODE_HELPLIB_RETURN)
							.isDefTtsAvail(false)
							.startOf(bookmark)
							.build()
							.startHelp_ActivityForResult();
					break;
				default:
					break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtalker_fileselect2_activity);

		// Both fields refer to this activity; mContext serves DT_Param and the permission checks.
		mContext = this;
		mActivity = this;

		// 各種パラメータの取得
		getParameter();

		this.mFileSelectLayout = findViewById(R.id.fileSelect_layout);
		this.mProgressBar = findViewById(R.id.fileSelect_progressBar);
		// The spinner stays hidden until a document is chosen.
		progressBarShow(false);

		// The picker opens at once; if external storage is not mounted, no picker is shown.
		terminalFilePicker();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The boolean result is not used here; on versions below S the call may show the
		// permission request.
		checkPermission();
		// Runs on every resume so PDFBox is initialised before pdfToText can run.
		PDFBoxResourceLoader.init(getApplicationContext());
	}

	// ********** スタックに積まれたか、行ってくる時 **********
	@Override
	public void onStop(){
		super.onStop();
		// Persists name, speed and tone whenever the activity leaves the screen.
		saveParameter();
	}

    @Override
     protected void onDestroy() {
		// DT_Param is released before super.onDestroy and nulled, so later lazy getters would
		// build a fresh one.
		if(mDp!=null) {
			mDp.release();
            mDp = null;
		}
		 super.onDestroy();

	 }

	@Override
	public void onBackPressed()
	{
		final Intent result = new Intent();
		result.putExtra(PARAM_CHANGE_ENGINE, mEnginePkgName);
		result.putExtra(PARAM_CHANGE_SPEED, mSpeed);
		// Both extras are attached either way; only the result code shows whether the engine
		// changed.
		if(mEngineChanged == true){
			setResult(RESULT_OK, result);
		}else{
			setResult(RESULT_CANCELED, result);
		}
		finish();
	}

	private void progressBarShow(boolean mode)
	{
		if(mode)
		{
			this.mProgressBar.setVisibility(View.VISIBLE);
			// Gives accessibility services a loading label while the spinner is shown; hiding the
			// spinner clears it.
			this.mFileSelectLayout.setContentDescription(getString(R.string.fileselect_loading));
		}
		else
		{
			this.mProgressBar.setVisibility(View.INVISIBLE);
			this.mFileSelectLayout.setContentDescription("");
		}
	}

	private void terminalFilePicker()
	{
		// SDカード存在確認
		String state = Environment.getExternalStorageState();
		// Without mounted external storage the method returns without launching anything.
		if(!state.equals(Environment.MEDIA_MOUNTED))
		{
			return;
		}

		// ファイル・ピッカー構築・呼出
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// The wildcard type is narrowed by EXTRA_MIME_TYPES, and CATEGORY_OPENABLE limits the
		// picker to documents that openFileDescriptor can read.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		String[] mimetypes = {"text/plain", "text/txt", "text/htm", "text/html", "application/pdf", "application/x-pdf",
				"application/msword", "application/vnd.ms-excel", "application/mspowerpoint","application/vnd.ms-powerpoint",
				"application/vnd.google-apps.document",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"} ;
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		mREQUEST_CODE_PICKER_SELECTED.launch(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The superclass sees the result only when onActivityResultNew returns false.
		if (!onActivityResultNew(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);    // go to standard operation
		}
	}

	/**
	 * Returns true when the result led on to a handler message or a file copy; the help-return
	 * case handles its result yet still returns false.
	 */
	private boolean onActivityResultNew(int requestCode, int resultCode, Intent data){
		String pkg;
		switch(requestCode)
		{
			case REQ_CODE:
				if(resultCode == Activity.RESULT_OK) {
					pkg = data.getStringExtra(PARAM_CHANGE_ENGINE);
					// Speed falls back to 3 when the extra is absent; a null package ends handling
					// without a message.
					int speed = data.getIntExtra(PARAM_CHANGE_SPEED, 3);
					if(pkg == null) {
						break;
					}
					mHandler.sendMessage(mHandler.obtainMessage(TTS_CHANGE, speed, 0, pkg));
					return true;
				}
				break;
			case REQUEST_CODE_HELPLIB_RETURN:
				// The help activity's engine and speed are taken as under REQ_CODE, then the
				// picker reopens so another file can be chosen.
				onActivityResultNew(REQ_CODE, resultCode, data);
				terminalFilePicker();
				break;
			case REQUEST_CODE_PICKER_SELECTED:
				if(resultCode == Activity.RESULT_OK) {
					// The spinner covers the copy and the conversion; the handler or a failure
					// path hides it.
					progressBarShow(true);
					if(data !=null)
					{
						String displayName="";
						long lastModified=0;
						Uri uri = data.getData();
						Cursor cursor = getContentResolver().query(uri, null, null, null,null,null);
						try {
							if(cursor != null && cursor.moveToFirst()) {
								// If the cursor has no row, displayName stays "" and lastModified
								// stays 0.
								displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
								lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
							}
						}
						finally {
							if(cursor != null) {
								cursor.close();
							}
						}
						ParcelFileDescriptor pfd=null;
						try {
							pfd = getContentResolver().openFileDescriptor(uri, "r");
						} catch (FileNotFoundException e) {
							Log.e(TAG, e.toString());
						}
						if(pfd!=null)
						{
							FileDescriptor fd = pfd.getFileDescriptor();
							DocFileParcelable dfp = new DocFileParcelable(1);
							dfp.setFileName(displayName);
							dfp.setParent(uri.toString());
							// Takes the text after the last dot, so "notes.txt" gives "txt"; a
							// name with no dot gives lastIndexOf -1, and the whole name is used.
							dfp.setExtension(displayName.substring(displayName.lastIndexOf(".")+1));
							// lastModified is in epoch milliseconds; 0 formats as the epoch date
							// in the local time zone.
							dfp.setDate(new SimpleDateFormat("yyyy/MM/dd").format(lastModified));
							// The copy runs synchronously on the main thread, and the descriptor
							// is closed only after it ends.
							downloadTerminalFileToTemp(fd, dfp);
							try {
								pfd.close();
							} catch (IOException e) {
								Log.e(TAG, e.toString());
							}
							return true;
						}
					}
				}
				// A cancelled pick, missing data or a descriptor that fails to open finishes the
				// activity.
				progressBarShow(false);
				finish();
				break;
			default:
				break;
		}
		return false;
	}

	private void downloadTerminalFileToTemp(FileDescriptor fileDescriptor, DocFileParcelable dfp)
	{
		String exe = dfp.getExtension();

		String myDir = getExternalFilesDir(null).getAbsolutePath()+"/dtalkerfileselect";
		File dir = new File(myDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 受信ファイルのクリーンアップ
		File[] temps = dir.listFiles();
		// Every earlier file is deleted, so the folder holds only the current document's copy.
		for(int i=0; i<temps.length; i++){
			temps[i].delete();
		}

		String dExe = (exe == null)?"": "."+exe;
		// The copy keeps the extension, for example "tempfile.pdf".
		File file = new File(myDir, "tempfile"+dExe);
		dfp.setOption1(file.getAbsolutePath());
		dfp.setOption2(null);

		// Try-with-resources closes both streams; the data is copied in 4096-byte chunks until
		// read returns -1.
		try (OutputStream output = new FileOutputStream(file);
			 InputStream is = new FileInputStream(fileDescriptor)) {
			byte[] buf = new byte[4096];
			int len;
			while((len=is.read(buf)) != -1) {
				output.write(buf, 0, len);
			}
			output.flush();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			progressBarShow(false);
			finish();
			return;
		}

		// The full path is set only after the copy completed, so reading proceeds on the whole
		// file.
		dfp.setFullPath(file.getPath());
		terminalDriveFileRead(dfp);
	}

	private void terminalDriveFileRead(DocFileParcelable dfp)
	{
		final String fullpath = dfp.getFullPath();
		if(fullpath == null)
		{
			return;
		}

		String filename = dfp.getFileName();
		// The extension is taken again from the display name and lowercased before the
		// FileSelectUty.EXTENSION lookup; an unknown extension finishes the activity.
		String exe = filename.substring(filename.lastIndexOf(".")+1);
		Integer type = FileSelectUty.EXTENSION.get(exe.toLowerCase());
		if(type == null)
		{
			progressBarShow(false);
			finish();
			return;
		}
		final int n = type;

		// Conversion runs off the main thread, and each case posts its result to mHandler; a type
		// outside 1 to 6 posts nothing, so the spinner stays visible.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				switch(n)
				{
					// Types 1 and 2 pass the temp file path with no conversion; only type 2 sets
					// arg2 to 1.
					case 1:
					case 2:
						int filetype=0;
						if(n == 2) {
							filetype = 1;
						}
						dfp.setOption1(fullpath);
						dfp.setOption2(null);
						mHandler.sendMessage(mHandler.obtainMessage(FILE_SPEAK_CONTENT, 0, filetype, dfp));
						break;
					case 3:
						String wordContent;
						wordContent = FileSelectUty.docxToText(fullpath);
						dfp.setOption2(wordContent);
						mHandler.sendMessage(mHandler.obtainMessage(FILE_SPEAK_CONTENT, 0, 0, dfp));
						break;
					case 4:
						String pptContent;
						pptContent = FileSelectUty.pptxToText(fullpath);
						dfp.setOption2(pptContent);
						mHandler.sendMessage(mHandler.obtainMessage(FILE_SPEAK_CONTENT, 0, 0, dfp));
						break;
					case 5:
						String xlsxContent;
						xlsxContent = FileSelectUty.xlsxToText(fullpath, 0);
						dfp.setOption2(xlsxContent);
						mHandler.sendMessage(mHandler.obtainMessage(FILE_SPEAK_CONTENT, 0, 0, dfp));
						break;
					case 6:
						String pdfContent;
						pdfContent = FileSelectUty.pdfToText(fullpath);
						dfp.setOption2(pdfContent);
						mHandler.sendMessage(mHandler.obtainMessage(FILE_SPEAK_CONTENT, 0, 0, dfp));
						break;
					default:
						break;
				}
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<DocFileParcelable> getMsgObj(Message msg)
	{
		ArrayList<DocFileParcelable> ary = (ArrayList<DocFileParcelable>) msg.obj;
		return ary;
	}

	/**
	 * Lines that do not split into exactly two comma fields are skipped, and the first match wins;
	 * for example, the line "a/b.txt,120" looked up with id "a/b.txt" returns 120.
	 */
	private int getBookMark(String id)
	{
		int ret = 0;
		ArrayList<String> src = readBookmarkFile();
		// readBookmarkFile returns a list rather than null, so a missing file ends up in the
		// empty-list check.
		if(src == null)
		{
			return 0;
		}
		if(src.size() == 0)
		{
			return 0;
		}
		for(String data : src)
		{
			String[] d = data.split(",");
			if(d.length != 2)
			{
				continue;
			}
			if(d[0].equals(id))
			{
				// parseInt throws if the stored position is not a number.
				ret = Integer.parseInt(d[1]);
				break;
			}
		}
		return ret;
	}

	/**
	 * Replaces the first line whose first field equals id, or else appends a new one; for example,
	 * "x,5" saved with 9 becomes "x,9".
	 */
	private void saveBookMark(String id, int pos)
	{
		ArrayList<String> src = readBookmarkFile();
		if(src == null)
		{
			return;
		}
		boolean bUpd = false;
		for(int idx=0; !bUpd && idx<src.size(); idx++)
		{
			String[] d = src.get(idx).split(",");
			if(d.length > 0)
			{
				if(d[0].equals(id))
				{
					String newdata = d[0]+","+pos;
					src.remove(idx);
					src.add(idx, newdata);
					bUpd = true;
				}
			}
		}
		if(!bUpd)
		{
			String newdata = id+","+pos;
			src.add(newdata);
		}
		writeBookmarkFile(src);
	}

	/**
	 * Returns the non-empty lines; a missing file or a read error yields an empty list or the
	 * lines read so far.
	 */
	private ArrayList<String> readBookmarkFile()
	{
		String line = "";
		ArrayList<String> bookmark = new ArrayList<String>();
		FileInputStream fis;
		try {
			fis = openFileInput(BOOKMARK_FILE_NAME);
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			while ((line = reader.readLine()) != null) {
				if(line.length()>0)
				{
					bookmark.add(line);
				}
			}
			fis.close();
		} catch (FileNotFoundException e) {
			// 無視
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bookmark;
	}

	/**
	 * Overwrites the whole file in MODE_PRIVATE with one entry per line.
	 */
	private void writeBookmarkFile(ArrayList<String> data)
	{
		FileOutputStream fos;
		try {
			fos = openFileOutput(BOOKMARK_FILE_NAME, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			for(String src : data)
			{
				writer.write(src);
				writer.newLine();
			}
			writer.flush();
			writer.close();
			fos.close();
		} catch (FileNotFoundException e) {
			// 無視
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true on S and above without checking; below S, a missing WRITE_EXTERNAL_STORAGE
	 * grant triggers a request with code 0 in both branches and returns false.
	 */
	private boolean checkPermission(){
		int permissionCheck;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return true;
		}else {
			// パーミッションの確認
			permissionCheck = ContextCompat.checkSelfPermission(mContext,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				// 以前に許可しなかったユーザーに説明を表示する必要があるかどうかを判定。
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions((Activity) mContext,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

				} else {
					// 許可ダイアログを出す場合はこっち。
					ActivityCompat.requestPermissions((Activity) mContext,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
				}
				return false;
			}
		}
	}

	/**
	 * Creates DT_Param lazily and loads name, speed, tone and engine package into the fields.
	 */
	private void getParameter()
	{
		if( mDp == null) {
			mDp = new DT_Param(mContext);
		}
		mTTSName = mDp.getName();
		mSpeed = mDp.getSpeedIndx();
		mTone = mDp.getToneIndx();
		mEnginePkgName = mDp.getPackageName();
		this.getPreferences(Context.MODE_PRIVATE);
	}

	/**
	 * Writes name, speed and tone to DT_Param and saves them; the engine package goes in
	 * separately through setPackageName in mHandler.
	 */
	private void saveParameter()
	{
		if( mDp == null) {
			mDp = new DT_Param(mContext);
		}
		mDp.setName(mTTSName);
		mDp.setSpeedIndx(mSpeed);
		mDp.setToneIndx(mTone);
		mDp.saveVoiceParameter();
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		sp.edit().commit();
	}
}
