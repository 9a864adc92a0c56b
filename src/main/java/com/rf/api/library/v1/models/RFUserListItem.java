/*
 * Describes one entry of a user list, with a follow flag, names, an external account id and a
 * photo count, and can be sent across Parcels. A new item gets its follow flag from a status
 * string; items read from a Parcel take the stored flag as is.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFUserListItem implements Parcelable {

    //Status
    public String stat;

    //Follow Status
    public int followFlag;

    //Profile
    public String username;
    public String firstname;
    public String lastname;
    public String facebookId;
    public int totalPhoto;

    /**
     * Only followFlag is set here; every other field stays null or zero until assigned. followStat
     * must be non-null, since a method is called on it.
     */
    public RFUserListItem(String followStat) {
        this.followFlag = getFollowStat(followStat);
    }

    private RFUserListItem(Parcel in) {
        //Status
        this.stat = in.readString();
        this.followFlag = in.readInt();

        //Profile
        this.username = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.facebookId = in.readString();
        this.totalPhoto = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        //Status
        parcel.writeString(this.stat);
        parcel.writeInt(this.followFlag);

        //Profile
        parcel.writeString(this.username);
        parcel.writeString(this.firstname);
        parcel.writeString(this.lastname);
        parcel.writeString(this.facebookId);
        parcel.writeInt(this.totalPhoto);
    }

    public static final Creator<RFUserListItem> CREATOR = new Creator<RFUserListItem>() {
        @Override
        public RFUserListItem createFromParcel(Parcel parcel) {
            return new RFUserListItem(parcel);
        }

        @Override
        public RFUserListItem[] newArray(int i) {
            return new RFUserListItem[i];
        }
    };

    /**
     * Maps the text to 1 when it equals following in any letter case, and to 0 for any other text;
     * for example, Following gives 1 and follower gives 0.
     */
    private int getFollowStat(String fStat) {
        int follow = 0;
        if (fStat.equalsIgnoreCase("following")) {
            follow = 1;
        }

        return follow;
    }
}
