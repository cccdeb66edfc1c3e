/*
 * Holds one user-dictionary word with its reading and a screen part-of-speech number 0 to 2, and
 * passes it through a Parcel for saved state.
 */
package jp.co.dorvavio.dtalkerttskeitaktarhan;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDictParcelable implements Parcelable {

    private String Tango = "";   // 単語
    private String Yomi = "";    // 読み
    private int Hins = 0;        // 品詞

    /**
     * Derives the number from the two codes: a set 0x10 bit gives 2; otherwise a code of 0x30
     * gives 1, and anything else gives 0.
     */
    public UserDictParcelable(String tango, String yomi, int aplct_usr_dict_hins, int usr_dict_katu) {

        int hins = 0;

        if ((aplct_usr_dict_hins & 0x10) != 0)
            hins = 2;
        else if (usr_dict_katu == 0x30)
            hins = 1;
        Tango = tango;
        Yomi = yomi;
        Hins = hins;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private UserDictParcelable(Parcel in) {
        Tango = in.readString();
        Yomi = in.readString();
        Hins = in.readInt();
    }
    public String getTango() {
        return Tango;
    }
    public String getYomi() {
        return Yomi;
    }
    public int getHinsi() {
        return Hins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Tango);
        dest.writeString(Yomi);
        dest.writeInt(Hins);
    }

    public static final Creator<UserDictParcelable> CREATOR = new Creator<UserDictParcelable>() {
        @Override
        public UserDictParcelable createFromParcel(Parcel in) {
            return new UserDictParcelable(in);
        }

        @Override
        public UserDictParcelable[] newArray(int size) {
            return new UserDictParcelable[size];
        }
    };
}
