/*
 * Carries a path, file name, date string and int dir across a Parcel. writeToParcel and the
 * private Parcel constructor must use the same order (path, filename, date, dir), because Parcel
 * values are read back by position.
 */
package jp.co.dorvavio.DTalkerTtsDemo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ファイル情報保持クラス
 *
 *
 */
public class DocFileParcelable implements Parcelable {

	private String path;
	private String filename;
	private String date;
	private int dir;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.path);
		out.writeString(this.filename);
		out.writeString(this.date);
		out.writeInt(this.dir);
	}

	/**
	 * Android requires this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<DocFileParcelable> CREATOR = new Parcelable.Creator<DocFileParcelable>() {
		public DocFileParcelable createFromParcel(Parcel in) {
			return new DocFileParcelable(in);
		}

		public DocFileParcelable[] newArray(int size) {
			return new DocFileParcelable[size];
		}
	};

	private DocFileParcelable(Parcel in) {
		path = in.readString();
		filename = in.readString();
		date = in.readString();
		dir = in.readInt();
	}

	// ============================================================================== //
	public DocFileParcelable(String path, String filename, String date, int dir) {
		this.path 		= path;
		this.filename 	= filename;
		this.date 		= date;
		this.dir 		= dir;
	}

	public String getFileName() {
		return this.filename;
	}

	public String getPath() {
		return this.path;
	}

	public String getDate() {
		return this.date;
	}

	public int getDir() {
		return this.dir;
	}

}
