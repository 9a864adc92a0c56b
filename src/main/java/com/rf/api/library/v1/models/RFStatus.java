/*
 * Holds an API reply's stat value and a status text, and is Parcelable so a handler can pass it as
 * an Intent extra.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFStatus implements Parcelable {

    public String stat;
    public String status;

    public RFStatus() {

    }

    /**
     * Reads the two strings in the order writeToParcel writes them, so the two methods must stay
     * in step.
     */
    private RFStatus(Parcel in) {
        this.stat = in.readString();
        this.status = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.stat);
        parcel.writeString(this.status);
    }

    public static final Parcelable.Creator<RFStatus> CREATOR = new Parcelable.Creator<RFStatus>() {
        @Override
        public RFStatus createFromParcel(Parcel parcel) {
            return new RFStatus(parcel);
        }

        @Override
        public RFStatus[] newArray(int i) {
            return new RFStatus[i];
        }
    };
}
