// Stand-in for io.filepicker.models.FPFile (Filepicker library, not served here).
package io.filepicker.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file picked through the Filepicker activity: where it can be read from, its name and type.
 */
public class FPFile implements Parcelable {

    private final String url;
    private final String filename;
    private final String type;

    public FPFile(String url, String filename, String type) {
        this.url = url;
        this.filename = filename;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(filename);
        dest.writeString(type);
    }

    public static final Creator<FPFile> CREATOR = new Creator<FPFile>() {
        @Override
        public FPFile createFromParcel(Parcel in) {
            return new FPFile(in.readString(), in.readString(), in.readString());
        }

        @Override
        public FPFile[] newArray(int size) {
            return new FPFile[size];
        }
    };
}
