/*
 * Holds a keyword list with its stat and total, and parcels them. The strings go out through
 * writeStringList and come back through readStringList into the list created at declaration.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFKeywords implements Parcelable {
    public String stat;
    /**
     * Parcelled as its own value; nothing here ties it to the size of listOfKeywords.
     */
    public int total;
    public List<String> listOfKeywords = new ArrayList<>();

    public RFKeywords() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeInt(total);
        dest.writeStringList(listOfKeywords);
    }

    private RFKeywords(Parcel in) {
        stat = in.readString();
        total = in.readInt();
        // Needs the list from the field initializer, because readStringList fills an existing list
        // instead of returning a new one.
        in.readStringList(listOfKeywords);
    }

    public static final Parcelable.Creator<RFKeywords> CREATOR = new Parcelable.Creator<RFKeywords>() {
        public RFKeywords createFromParcel(Parcel in) {
            return new RFKeywords(in);
        }

        public RFKeywords[] newArray(int size) {
            return new RFKeywords[size];
        }
    };
}
