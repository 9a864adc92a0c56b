/*
 * Extends RFMission with a mission's full view: its stat, total, status, winning-photo state and
 * winning photo, and a list of sample photos. Parcelling chains through the parent: writeToParcel
 * first calls super, and the Parcel constructor calls super(in), so the parent fields take the
 * front of the parcel.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFMissionDetail extends RFMission implements Parcelable {
    public String stat;
    public int total;
    public String status;
    public String winningStat;
    public RFPhoto winningPhoto;
    public List<RFPhoto> listOfSamples = new ArrayList<>();

    public RFMissionDetail() {
        // Stays null until set. writeParcelable and readParcelable carry a null photo through the
        // parcel as null.
        winningPhoto = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is the RFMission fields, then stat, total, status, winningStat, samples, then the
     * winning photo. The Parcel constructor reads in exactly this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(stat);
        dest.writeInt(total);
        dest.writeString(status);
        dest.writeString(winningStat);
        dest.writeTypedList(listOfSamples);
        dest.writeParcelable(winningPhoto, 0);
    }

    private RFMissionDetail(Parcel in) {
        super(in);
        stat = in.readString();
        total = in.readInt();
        status = in.readString();
        winningStat = in.readString();
        in.readTypedList(listOfSamples, RFPhoto.CREATOR);
        // Passes RFPhoto's class loader so the platform can find RFPhoto.CREATOR for the nested
        // object.
        winningPhoto = in.readParcelable(RFPhoto.class.getClassLoader());
    }

    /**
     * Hides the CREATOR inherited from RFMission. Code must name RFMissionDetail.CREATOR to get
     * the extra fields back; RFMission.CREATOR reads only the parent fields.
     */
    public static final Parcelable.Creator<RFMissionDetail> CREATOR = new Parcelable.Creator<RFMissionDetail>() {
        public RFMissionDetail createFromParcel(Parcel in) {
            return new RFMissionDetail(in);
        }

        public RFMissionDetail[] newArray(int size) {
            return new RFMissionDetail[size];
        }
    };
}
