/*
 * Lists text documents on external storage in one of two modes, held in mFileListingMode and kept
 * in shared preferences across launches. Mode 0 browses one directory at a time, starting from
 * "/sdcard", with ".." and folder rows. Mode 1 runs a background task that walks the whole storage
 * tree and collects every text file into one flat list. Both modes fill a DocFileAdapter of
 * DocFileParcelable rows and set it on the ListView. Tapping a folder changes mDirPath and
 * rebuilds the list, while tapping a file opens DTalkerFileSpeak with its absolute path.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DTalkerFile extends Activity 
{
	ListView mListView;
	private ProgressDialog mProgressDialog = null;
	DocFileAdapter mAdapterDocFile;
	/**
	 * First visible row, recorded on clicks, selection and save; a finished scan and a restored
	 * list scroll back to it.
	 */
	int mTopPos;
	int mNowPos;
    /**
     * Directory shown in mode 0, without a trailing slash; "/sdcard" counts as the root and is
     * compared ignoring case.
     */
    String mDirPath;
    /**
     * 0 browses one directory at a time, 1 scans the whole storage into a flat list.
     */
    int mFileListingMode;
    /**
     * Position of the folder row last opened from the root, so going back up to the root can
     * scroll to it again.
     */
    int mSdcardPos;
    protected static final String PREF_FILELISTING_MODE = "dtalker_filespeak_filelisting_mode";
    /**
     * Kept so onPause can cancel the scan, onResume can see that it was cancelled, and the menu
     * can stop it.
     */
    GetDocumentFileTask mGetDocumentFileTask;
    /**
     * Matches names ending exactly in .txt or .TXT, so ".Txt" does not match; directories bypass
     * it in getFileRegexFilter.
     */
    final String REG_EX_DOCUMENT_FILE = ".+\\.(TXT|txt)$";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dtalker_file_list);
		mAdapterDocFile = null;
		mTopPos = 0;
		mNowPos = 0;
		mDirPath = "/sdcard";
		mFileListingMode = 0;
		mSdcardPos = 0;
	    // Restores the mode written in onDestroy, defaulting to directory browsing.
	    SharedPreferences pref = getSharedPreferences("DTalker",MODE_PRIVATE);
	    if(pref != null)
	    {
	    	mFileListingMode = pref.getInt(PREF_FILELISTING_MODE, 0);
	    }
		mListView = (ListView)findViewById(R.id.ListView_file_list01);
	    mListView.setDividerHeight(5);
	    // Positions are stored before clickItem so that onSaveInstanceState and a later scan have
	    // a place to scroll back to.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListView listView = (ListView)parent;
				DocFileParcelable dfp =  (DocFileParcelable)listView.getItemAtPosition(position);
				mTopPos = listView.getFirstVisiblePosition();
				mNowPos = position;
				clickItem(dfp, position);
			}
		});
		// Keyboard or D-pad selection updates the same positions as touch clicks.
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				ListView listView = (ListView)parent;
				mTopPos = listView.getFirstVisiblePosition();
				mNowPos = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterview)
			{}
		});

	}
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onPause()
	{
		// The dialog belongs to this window, so it is dismissed before the activity leaves the
		// foreground.
		if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if(mGetDocumentFileTask != null)
		{
			// A scan cancelled here is restarted by onResume, because isCancelled() stays true on
			// the stored task.
			if(!mGetDocumentFileTask.isCancelled() && mGetDocumentFileTask.getStatus() != AsyncTask.Status.FINISHED)
				mGetDocumentFileTask.cancel(true);
		}
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
	    SharedPreferences pref = getSharedPreferences("DTalker",MODE_PRIVATE);
	    SharedPreferences.Editor edt = pref.edit();
	    edt.putInt(PREF_FILELISTING_MODE,mFileListingMode);
	    edt.commit();
		mAdapterDocFile = null;
		super.onDestroy();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilds only when there is no adapter yet or a mode 1 scan was cancelled; rows restored
		// in onRestoreInstanceState, which runs before onResume, are reused without rescanning.
		if(mAdapterDocFile == null || (mFileListingMode == 1 && mGetDocumentFileTask != null && mGetDocumentFileTask.isCancelled()))
		{
			if(mFileListingMode == 0)
				getDocumentFileList();
			else
			{
				ArrayList<DocFileParcelable> list = new ArrayList<DocFileParcelable>();
				// The empty adapter is filled by the task off the UI thread and set on the list
				// only in onPostExecute.
				mAdapterDocFile = new DocFileAdapter(this, R.layout.dtalker_file_list_row, list);
				mGetDocumentFileTask = new GetDocumentFileTask(this, (ListView)findViewById(R.id.ListView_file_list01));
				mGetDocumentFileTask.execute(mAdapterDocFile);
			};
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		mTopPos = mListView.getFirstVisiblePosition();
		// In touch mode nothing is selected and this returns -1, so the first visible row is used
		// instead.
		mNowPos = mListView.getSelectedItemPosition();
		if(mNowPos == -1)
		 mNowPos = mTopPos;
		outState.putInt("TOPPOS", mTopPos);
		outState.putInt("NOWPOS", mNowPos);
		outState.putString("DIRPATH", mDirPath);
		outState.putInt("SDCARDPOS", mSdcardPos);
		// Rows are saved only when complete; a cancelled or unfinished mode 1 scan saves null,
		// which makes onResume scan again after recreation.
		if(mAdapterDocFile != null && !(mFileListingMode == 1 && mGetDocumentFileTask != null
				&& (mGetDocumentFileTask.isCancelled() || mGetDocumentFileTask.getStatus() != AsyncTask.Status.FINISHED)))
			outState.putParcelableArrayList("ADAPTER", mAdapterDocFile.getItems());
		else outState.putParcelableArrayList("ADAPTER", null);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		mTopPos = savedInstanceState.getInt("TOPPOS");
		mNowPos = savedInstanceState.getInt("NOWPOS");
		mSdcardPos = savedInstanceState.getInt("SDCARDPOS");
		String dir = savedInstanceState.getString("DIRPATH");
		if(dir != null)
			mDirPath = dir;
		// onCreate has just reset the adapter to null, so after recreation the saved rows are
		// shown directly.
		if(mAdapterDocFile == null)
		{
			ArrayList<DocFileParcelable> list= savedInstanceState.getParcelableArrayList("ADAPTER");
			if(list != null)
			{
				mAdapterDocFile = new DocFileAdapter(this, R.layout.dtalker_file_list_row, list);
				mListView.setAdapter(mAdapterDocFile);
				mListView.setSelection(mNowPos);
			}
		}
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // In mode 0 below the root, Back moves up by cutting the last segment, e.g.
            // "/sdcard/books/a" becomes "/sdcard/books". At the root or in mode 1 it falls to the
            // default case and the Activity handles it.
            if(mFileListingMode == 0)
            {
                if(!mDirPath.equalsIgnoreCase("/sdcard"))
                {
                    mDirPath = mDirPath.substring(0,mDirPath.lastIndexOf("/"));
                    getDocumentFileList();
                    if(mDirPath.equalsIgnoreCase("/sdcard"))
                    	mListView.setSelection(mSdcardPos);
                    ret = true;
                    break;
                }
            }
            // otherwise fall through to the default handling
        default:
           	ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }

	/**
	 * Rows come in three kinds: ".." moves up (staying put at the root), a name ending in "/" is a
	 * folder, and anything else is a document.
	 */
	private void clickItem(DocFileParcelable dfp, int position)
	{
		String fname = dfp.getFileName();
		if(fname.equals(".."))
		{
	    	if(!mDirPath.equalsIgnoreCase("/sdcard"))
	    	{
	    		mDirPath = mDirPath.substring(0,mDirPath.lastIndexOf("/"));
	    	}
			getDocumentFileList();
	    	if(mDirPath.equalsIgnoreCase("/sdcard"))
            	mListView.setSelection(mSdcardPos);
		}
		else if(fname.substring(fname.length()-1).equals("/"))
		{
	    	if(mDirPath.equalsIgnoreCase("/sdcard"))
	    	{
	    		mSdcardPos = position;
	    	}
	    	mDirPath = dfp.getPath();
			// Folder rows carry a path with a trailing slash, which is cut off here, e.g.
			// "/sdcard/books/" becomes "/sdcard/books".
			mDirPath = mDirPath.substring(0,mDirPath.length()-1);
			getDocumentFileList();
		}
		else
		{
			File file1 = new File(dfp.getPath());
			Intent intentF = new Intent(getApplicationContext(), DTalkerFileSpeak.class);
			intentF.setAction(Intent.ACTION_VIEW);
			// The speak screen receives mode 1 and the absolute file name as extras.
			intentF.putExtra("dtalker_filespeak_mode", 1);
			intentF.putExtra("dtalker_filespeak_filename", file1.getAbsolutePath());
			startActivity(intentF);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_file_list, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids other than the two format items leave mode at 0, which switches to directory
		// browsing if mode 1 is active.
		int mode = 0;
		switch (item.getItemId()) {
		case R.id.menu_file_list_format1:
			mode = 1;
			break;
		case R.id.menu_file_list_format2:
			mode = 0;
			break;
		default:
			break;
		}
		// Nothing happens when the chosen mode is already active, so a running scan is not
		// restarted.
		if(mFileListingMode != mode)
		{
	    	mFileListingMode = mode;
	    	if(mAdapterDocFile != null)
	    		mAdapterDocFile.clear();
	    	if(mFileListingMode == 0)
	    	{
	    		if(mGetDocumentFileTask != null)
	    			mGetDocumentFileTask.cancel(true);
	    		getDocumentFileList();
	    	}
	    	else
	    	{
				ArrayList<DocFileParcelable> list = new ArrayList<DocFileParcelable>();
				mAdapterDocFile = new DocFileAdapter(this, R.layout.dtalker_file_list_row, list);
				mGetDocumentFileTask = new GetDocumentFileTask(this, (ListView)findViewById(R.id.ListView_file_list01));
				mGetDocumentFileTask.execute(mAdapterDocFile);
	    	}
		}
	    return true;
	}
	
	/**
	 * items is the same list the base ArrayAdapter holds, so the base clear() empties it and
	 * getItems returns the live rows for saving.
	 */
	private class DocFileAdapter extends ArrayAdapter<DocFileParcelable> {
	 
	  private ArrayList<DocFileParcelable> items;
	  private LayoutInflater inflater;
	 
	  public DocFileAdapter(Context context, int textViewResourceId, ArrayList<DocFileParcelable> objects) {
	    super(context, textViewResourceId, objects);
	    this.items = objects;
	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }

	  @Override
	  public void add(DocFileParcelable object) {
	    // Appends straight to the list, skipping the base add and its change notification; rows
	    // show up once the adapter is set on the ListView.
	    this.items.add(object);
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    if (view == null) {
	      // 受け取ったビューがnullなら新しくビューを生成
	      view = inflater.inflate(R.layout.dtalker_file_list_row, null);
	    }
	 
	    DocFileParcelable item = items.get(position);
	    if (item != null) {
	    	String fname = item.getFileName();
	    	String path = item.getPath();
	    	// The directory column drops "/"+name from the path: "/sdcard/books/a.txt" with
	    	// "a.txt" gives "/sdcard/books", and a folder "/sdcard/books/" named "books/" gives
	    	// "/sdcard". A ".." row does not match, so its full path is shown.
	    	int n = path.lastIndexOf("/"+fname);
	    	if(n >= 0)
				path=path.substring(0,n);
	    	
	      // FileName をセット
	      TextView fileName = (TextView)view.findViewById(R.id.TextView_file_list_row_fileName);
	      fileName.setText(item.getFileName());
	      // Date をセット
	      TextView date = (TextView)view.findViewById(R.id.TextView_file_list_row_date);
	      date.setText(item.getDate());
	      date.setContentDescription(item.getDate());
	   	  // Dir をセット
	      TextView pathV = (TextView)view.findViewById(R.id.TextView_file_list_row_dir);
	      pathV.setText(path);
	      // Slashes and dots are spelled out in content descriptions so a screen reader reads them
	      // as words.
	      String path1 = path.replaceAll("/"," slash ");
	      pathV.setContentDescription(path1);

	      // アイコンをセット
	      ImageView imageV = (ImageView)view.findViewById(R.id.ImageView_file_list_row);
	      int d = item.getDir();
	      // Flag 0 marks a document (speaker icon, white text); any other value marks a folder or
	      // the ".." row (yellow text).
	      if (d == 0)
	      {
	    	  imageV.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
	      	  fileName.setTextColor(Color.WHITE);
	      	  String txt1 =  fname.replaceAll("\\."," dot ");
	      	  fileName.setContentDescription(txt1);
	      }
	      else
	      {
	    	  imageV.setBackgroundResource(android.R.drawable.ic_menu_more);
	      	  fileName.setTextColor(Color.YELLOW);
	      	  if(fname.equals(".."))
	      	  {
	          	  fileName.setContentDescription(getString(R.string.file_UpFolder));
	      	  }
	      	  else
	      	  {
	          	  String txt1 =  fname.replaceAll("\\."," dot ");
	          	  fileName.setContentDescription("Folder:"+txt1);
	      	  }
	      }
	    }
	 
	    return view;
	  }
	  public ArrayList<DocFileParcelable> getItems()
	  {
		  return(this.items);
	  }
	}

	// FileNameFilter
	private FilenameFilter getFileRegexFilter(final String regex_) {
		// Directories are always accepted, so getDocumentFileList can both list folders and count
		// entries inside them.
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File checkFile = new File(dir.getAbsolutePath() + "/" + filename);
				return checkFile.isDirectory() ? true : filename.matches(regex_);
			}
		};
	}

    private class GetDocumentFileTask extends AsyncTask<DocFileAdapter, Void, DocFileAdapter> {
			DocFileAdapter adapter;
			DTalkerFile dfa;
		    ListView listV;
		    
		    private GetDocumentFileTask(DTalkerFile activity, ListView list)
		    {
		    	dfa = activity;
		    	listV = list;
		    }
			@Override
			protected void onPreExecute() {
				// ここの処理はバックグランド処理が始まる前に呼び出される。
				// ここでプログレスバーの表示などを行う
				mProgressDialog = new ProgressDialog(dfa);
				mProgressDialog.setTitle("Wait...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.show();
				listV.setEnabled(false);
				listV.setFocusable(false);
				listV.setClickable(false);
			}

			@Override
			protected DocFileAdapter doInBackground(DocFileAdapter... params) {
				// The adapter given to execute is filled here directly; the overridden add only
				// appends to its list and sends no change notice from this thread.
				adapter = params[0];
				// ファイル一覧取得
				ArrayList<String> dirList = new ArrayList<String>();
				// 外部ストレージのディレクトルパスを取得
				File file = Environment.getExternalStorageDirectory();
				dirList.add(file.getPath());
				
				// Breadth-first walk: found subfolders are appended to dirList, and because the
				// loop rereads its size, they are visited later. Unreadable folders list as null
				// and are skipped.
				for (int dirIndex = 0; dirList.size() > dirIndex; dirIndex++) {
					File subDir = new File(dirList.get(dirIndex));
					String[] subFileName = subDir.list();
					if (subFileName != null) {
						for (int fileIndex = 0; subFileName.length > fileIndex; fileIndex++) {
							File subFile = new File(subDir.getPath() + "/"
									+ subFileName[fileIndex]);
	
							if (subFile.isDirectory()) { // ファイルがディレクトリだったら
								dirList.add(subDir.getPath() + "/"
										+ subFileName[fileIndex]);
							} 
							else
							{
								// Accepts any name ending in "txt" or "TXT", with or without a dot
								// before it, so both "a.txt" and "notestxt" are listed.
								if(subFile.getName().endsWith("txt") || subFile.getName().endsWith("TXT")){
									String fileName = subFile.getName();
									String path = subFile.getPath();
			        				long time = subFile.lastModified();
			        				Calendar calendar = Calendar.getInstance();
			        				calendar.setTimeInMillis(time);
			        				int y = calendar.get(Calendar.YEAR);
			        				// MONTH starts at 0 and HOUR runs 0 to 11, so 14:05 becomes
			        				// "02:05 PM " and noon becomes "00:00 PM "; the "00" pattern
			        				// keeps all four digits of the year.
			        				int m = calendar.get(Calendar.MONTH) + 1;
			        				int d = calendar.get(Calendar.DATE);
			        				int hh = calendar.get(Calendar.HOUR);
			        				int mm = calendar.get(Calendar.MINUTE);
			        				String aaa = " AM ";
				        			if(calendar.get(Calendar.AM_PM) == Calendar.PM) aaa = " PM ";
			        				DecimalFormat nf = new DecimalFormat("00");
			        				String bbb = nf.format(y)+"/"+nf.format(m)+"/"+nf.format(d)+" "+nf.format(hh)+":"+nf.format(mm) +aaa;
									DocFileParcelable dfp = new DocFileParcelable(path,fileName,bbb,0);
			        				adapter.add(dfp);
								}
							}
						}
					}
				}
				// The same adapter object is returned, so onPostExecute shows the rows collected
				// here.
				return adapter;
			}

			@Override
			protected void onPostExecute(DocFileAdapter Result) {
				if (Result != null) {
					listV.setAdapter(Result);
				}
				// Scrolls back to the first row that was visible before the pause or recreation.
				listV.setSelection(dfa.mTopPos);
				listV.setEnabled(true);
				listV.setFocusable(true);
				listV.setClickable(true);
				if ( mProgressDialog != null ) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
			@Override
			protected void onCancelled() {
				// A replaced scan returns early, so it does not dismiss the dialog of the newer
				// scan or turn its list back on.
				if(mGetDocumentFileTask != this)
					return;
				if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				listV.setEnabled(true);
				listV.setFocusable(true);
				listV.setClickable(true);
	             super.onCancelled();
			}
		}    
	/**
	 * Synchronously rebuilds the mode 0 list for mDirPath: a ".." row unless at the root, then
	 * documents, then folders. Each folder shows how many direct entries pass the filter, and at
	 * the root, folders with none are hidden.
	 */
	private void getDocumentFileList() {
		if(mAdapterDocFile != null)
			mAdapterDocFile.clear();
        ArrayList<DocFileParcelable> list = new ArrayList<DocFileParcelable>();
        mAdapterDocFile = new DocFileAdapter(this, R.layout.dtalker_file_list_row, list);
        // A missing or unreadable directory gives null, which leaves the list empty without even a
        // ".." row.
        final File[] files = new File(mDirPath).listFiles(getFileRegexFilter(REG_EX_DOCUMENT_FILE));
        if (files != null) {
        	boolean root = true;
        	if(!mDirPath.equalsIgnoreCase("/sdcard"))
        	{
        		root = false;
        		// The ".." row carries the current directory as its path and an empty date;
        		// clickItem looks only at its name.
        		DocFileParcelable dfp = new DocFileParcelable(mDirPath,"..","",1);
        		mAdapterDocFile.add(dfp);
        	}
          	for (File file : files) {
                // ファイル名をセット
    			String fileName = file.getName();
          		if(!file.isDirectory())
          		{
        			long time = file.lastModified();
        			Calendar calendar = Calendar.getInstance();
        			calendar.setTimeInMillis(time);
        			int y = calendar.get(Calendar.YEAR);
        			int m = calendar.get(Calendar.MONTH) + 1;
        			int d = calendar.get(Calendar.DATE);
        			int hh = calendar.get(Calendar.HOUR);
        			int mm = calendar.get(Calendar.MINUTE);
        			String aaa = " AM ";
        			if(calendar.get(Calendar.AM_PM) == Calendar.PM) aaa = " PM ";
        			DecimalFormat nf = new DecimalFormat("00");
          			String date = nf.format(y)+"/"+nf.format(m)+"/"+nf.format(d)+" "+nf.format(hh)+":"+nf.format(mm)+aaa;
        			DocFileParcelable dfp = new DocFileParcelable(mDirPath + "/" + fileName,fileName,date,0);
              		mAdapterDocFile.add(dfp);
          		}
             }
          	// A second pass over the same array, so all folders appear after all documents.
          	for (File file : files) {
                // ファイル名をセット
    			String fileName = file.getName();
          		if(file.isDirectory())
          		{
          			int number = 0;
          			final File[] files1 = new File(mDirPath + "/" + fileName).listFiles(getFileRegexFilter(REG_EX_DOCUMENT_FILE));
          			// The count includes subfolders as well as text files, because the filter
          			// accepts directories; 2 text files and 1 subfolder give "3 items ".
          			if(files1 != null)number = files1.length;
          			String num = String.valueOf(number)+" items ";
    	    		// The trailing slash is what clickItem uses to treat the row as a folder.
    	    		fileName = file.getName()+"/";
          			if((root == false) || (number != 0))
          			{
    	        		// ディレクトリなら最終更新日時をセット
            			long time = file.lastModified();
            			Calendar calendar = Calendar.getInstance();
            			calendar.setTimeInMillis(time);
            			int y = calendar.get(Calendar.YEAR);
            			int m = calendar.get(Calendar.MONTH) + 1;
            			int d = calendar.get(Calendar.DATE);
            			int hh = calendar.get(Calendar.HOUR);
            			int mm = calendar.get(Calendar.MINUTE);
            			String aaa = " AM ";
            			if(calendar.get(Calendar.AM_PM) == Calendar.PM) aaa = " PM ";
            			DecimalFormat nf = new DecimalFormat("00");
            			String date = nf.format(y)+"/"+nf.format(m)+"/"+nf.format(d)+" "+nf.format(hh)+":"+nf.format(mm)+aaa;
          				// The date column begins with the item count, followed by the modification
          				// time.
          				DocFileParcelable dfp = new DocFileParcelable(mDirPath + "/" + fileName,fileName,num+date,1);
          				mAdapterDocFile.add(dfp);
          			}
          		}
             }
        }
        // A new adapter is set on every call, so the list starts at the top unless the caller sets
        // a selection afterwards.
        mListView.setAdapter(mAdapterDocFile);
	}
}
