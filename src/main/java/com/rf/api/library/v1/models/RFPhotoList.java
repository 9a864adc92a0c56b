/*
 * Holds one page of photos with a stat and the paging numbers total, page, perPage and pages, and
 * parcels them as one object. The photo list goes through writeTypedList, so each RFPhoto writes
 * itself, and RFPhoto.CREATOR rebuilds them.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFPhotoList implements Parcelable {
    public String stat;
    public int total;
    public int page;
    public int perPage;
    public int pages;
    public List<RFPhoto> photos = new ArrayList<>();

    public RFPhotoList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeInt(total);
        dest.writeInt(page);
        // pages is written before perPage, which differs from the field declarations. The
        // constructor reads in this same order, so both sides must change together.
        dest.writeInt(pages);
        dest.writeInt(perPage);
        dest.writeTypedList(photos);
    }

    private RFPhotoList(Parcel in) {
        stat = in.readString();
        total = in.readInt();
        page = in.readInt();
        pages = in.readInt();
        perPage = in.readInt();
        in.readTypedList(photos, RFPhoto.CREATOR);
    }

    public static final Parcelable.Creator<RFPhotoList> CREATOR = new Parcelable.Creator<RFPhotoList>() {
        public RFPhotoList createFromParcel(Parcel in) {
            return new RFPhotoList(in);
        }

        public RFPhotoList[] newArray(int size) {
            return new RFPhotoList[size];
        }
    };
}
