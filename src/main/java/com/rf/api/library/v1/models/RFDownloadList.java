/*
 * Groups a contributor's downloaded photos with a stat string and parcels them. The two strings
 * are written first and then the photo list, which RFPhoto.CREATOR rebuilds element by element.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFDownloadList implements Parcelable{
    public String stat;
    public String contributor;
    /**
     * Must already exist when the Parcel constructor runs, since readTypedList fills this list
     * rather than creating one.
     */
    public List<RFPhoto> downloads = new ArrayList<>();

    public RFDownloadList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(contributor);
        dest.writeTypedList(downloads);
    }

    private RFDownloadList(Parcel in) {
        stat = in.readString();
        contributor = in.readString();
        in.readTypedList(downloads, RFPhoto.CREATOR);
    }

    public static final Parcelable.Creator<RFDownloadList> CREATOR = new Parcelable.Creator<RFDownloadList>() {
        public RFDownloadList createFromParcel(Parcel in) {
            return new RFDownloadList(in);
        }

        public RFDownloadList[] newArray(int size) {
            return new RFDownloadList[size];
        }
    };
}
