/*
 * Holds one page of comments together with the stat string and the paging numbers total, page and
 * perPage, and parcels them as a unit. The comment list is written with writeTypedList, so each
 * RFComment writes itself, and it is read back through RFComment.CREATOR.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFCommentList implements Parcelable{
    public String stat;
    public int total;
    public int page;
    public int perPage;
    /**
     * Initialized at declaration because the Parcel constructor fills this list in place. Field
     * initializers run before the constructor body, so readTypedList never receives null.
     */
    public List<RFComment> listOfComments = new ArrayList<>();

    public RFCommentList() {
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
        dest.writeInt(perPage);
        dest.writeTypedList(listOfComments);
    }

    private RFCommentList(Parcel in) {
        stat = in.readString();
        total = in.readInt();
        page = in.readInt();
        perPage = in.readInt();
        in.readTypedList(listOfComments, RFComment.CREATOR);
    }

    public static final Parcelable.Creator<RFCommentList> CREATOR = new Parcelable.Creator<RFCommentList>() {
        public RFCommentList createFromParcel(Parcel in) {
            return new RFCommentList(in);
        }

        public RFCommentList[] newArray(int size) {
            return new RFCommentList[size];
        }
    };
}
