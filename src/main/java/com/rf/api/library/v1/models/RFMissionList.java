/*
 * Holds a stat, a total and a list of missions. The list is parcelled with writeTypedList, so each
 * RFMission writes its own fields, and RFMission.CREATOR rebuilds them.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFMissionList implements Parcelable{
    public String stat;
    public int total;
    public List<RFMission> listOfMissions = new ArrayList<>();

    public RFMissionList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeInt(total);
        dest.writeTypedList(listOfMissions);
    }

    private RFMissionList(Parcel in) {
        stat = in.readString();
        total = in.readInt();
        // Fills the list created at declaration. Elements come back as plain RFMission objects,
        // because RFMission.CREATOR is the creator used.
        in.readTypedList(listOfMissions, RFMission.CREATOR);
    }

    public static final Parcelable.Creator<RFMissionList> CREATOR = new Parcelable.Creator<RFMissionList>() {
        public RFMissionList createFromParcel(Parcel in) {
            return new RFMissionList(in);
        }

        public RFMissionList[] newArray(int size) {
            return new RFMissionList[size];
        }
    };
}
