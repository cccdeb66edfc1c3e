/*
 * Parcelable record describing one document: drive type, path, parent, name, extension, date, id,
 * MIME type, account, directory and favorite flags, and two free option strings. In the
 * file-select activity, option1 holds the temp file path and option2 holds extracted text, or null
 * when the file itself is passed on. writeToParcel and the private Parcel constructor handle the
 * fields in the same order, which is what lets the object be rebuilt after a parcel round trip.
 */
package jp.co.dorvavio.dtalker_android.fileselect;

import android.os.Parcel;
import android.os.Parcelable;

public class DocFileParcelable implements Parcelable
{
	private int drive;
	private String fullpath;
	private String parent;
	private String filename;
	private String extension;
	private String date;
	private String id;
	private String mime;
	private String account;
	private int directry;
	private int favorite;
	private String option1;
	private String option2;

	/**
	 * Copies every field one by one; the String fields share the same immutable values.
	 */
	public DocFileParcelable(DocFileParcelable src)
	{
		this.drive = src.drive;
		this.fullpath = src.fullpath;
		this.parent = src.parent;
		this.filename = src.filename;
		this.extension = src.extension;
		this.date = src.date;
		this.id = src.id;
		this.mime = src.mime;
		this.account = src.account;
		this.directry = src.directry;
		this.favorite = src.favorite;
		this.option1 = src.option1;
		this.option2 = src.option2;
	}

	/**
	 * Sets id explicitly to null; every other field keeps its Java default.
	 */
	public DocFileParcelable(int type, String account)
	{
		this.drive = type;
		this.account = account;
		this.id = null;
	}

	/**
	 * Only the drive type is set; the file-select activity passes 1.
	 */
	public DocFileParcelable(int type)
	{
		this.drive = type;
	}

	public void setAccount(String Account){ this.account = Account; }
	public void setFileName(String filename){ this.filename = filename; }
	public void setExtension(String extension){ this.extension = extension; }
	public void setId(String id){ this.id = id; }
	public void setMime(String mime){ this.mime = mime; }
	public void setFullPath(String path){ this.fullpath = path; }
	public void setParent(String parent){ this.parent = parent; }
	public void setDirectry(int dl){ this.directry = dl; }
	public void setFavorite(int favorite){ this.favorite = favorite; }
	public void setDate(String date){ this.date = date; }
	public void setOption1(String opt){ this.option1 = opt; }
	public void setOption2(String opt){ this.option2 = opt; }



	public int getDrive(){ return this.drive; }
	public String getFileName(){ return this.filename; }
	public String getExtension(){ return this.extension; }
	public String getFullPath(){ return this.fullpath; }
	public String getParent(){ return this.parent; }
	public String getDate(){ return this.date; }
	public String getId(){ return this.id; }
	public String getMime(){ return this.mime; }
	public String getAccount(){ return this.account; }
	public int getDirectry(){ return this.directry; }
	public int getFavorite(){ return this.favorite; }
	public String getOption1(){ return this.option1; }
	public String getOption2(){ return this.option2; }


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.drive);
		dest.writeString(this.fullpath);
		dest.writeString(this.parent);
		dest.writeString(this.filename);
		dest.writeString(this.extension);
		dest.writeString(this.date);
		dest.writeString(this.id);
		dest.writeString(this.mime);
		dest.writeString(this.account);
		dest.writeInt(this.directry);
		dest.writeInt(this.favorite);
		dest.writeString(this.option1);
		dest.writeString(this.option2);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	private DocFileParcelable(Parcel in){
		this.drive = in.readInt();
		this.fullpath = in.readString();
		this.parent = in.readString();
		this.filename = in.readString();
		this.extension = in.readString();
		this.date = in.readString();
		this.id = in.readString();
		this.mime = in.readString();
		this.account = in.readString();
		this.directry = in.readInt();
		this.favorite = in.readInt();
		this.option1 = in.readString();
		this.option2 = in.readString();
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<DocFileParcelable> CREATOR = new Parcelable.Creator<DocFileParcelable>() {
		public DocFileParcelable createFromParcel(Parcel in) {
			return new DocFileParcelable(in);
		}
		public DocFileParcelable[] newArray(int size) {
			return new DocFileParcelable[size];
		}
	};
}
