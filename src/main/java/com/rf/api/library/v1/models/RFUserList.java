/*
 * Holds one page of user-list results: a stat value, a total count and the RFUserListItem entries,
 * and can be sent across Parcels.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFUserList implements Parcelable {

    public String stat;
    public int total;
    /**
     * Created empty when the object is built, which the Parcel constructor relies on, because
     * readTypedList fills an existing list. total is carried as its own int and is not derived
     * from the list size.
     */
    public List<RFUserListItem> users = new ArrayList<RFUserListItem>();

    public RFUserList() {

    }

    private RFUserList(Parcel in) {
        this.stat = in.readString();
        this.total = in.readInt();
        in.readTypedList(this.users, RFUserListItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.stat);
        parcel.writeInt(this.total);
        parcel.writeTypedList(this.users);
    }

    public static final Parcelable.Creator<RFUserList> CREATOR = new Parcelable.Creator<RFUserList>() {
        @Override
        public RFUserList createFromParcel(Parcel parcel) {
            return new RFUserList(parcel);
        }

        @Override
        public RFUserList[] newArray(int i) {
            return new RFUserList[i];
        }
    };
}
