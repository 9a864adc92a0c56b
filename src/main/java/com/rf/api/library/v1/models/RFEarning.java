/*
 * Holds a contributor's total sales for one month-year string, plus a stat value and the
 * contributor id. They are parcelled as three strings followed by a float, in that order.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFEarning implements Parcelable{
    public String stat;
    public String contributorId;
    public String monthYear;
    /**
     * Stored as a float, so only about seven significant digits survive. For example, 1234567.89
     * is held as 1234567.875 and prints as 1234567.9.
     */
    public float totalSales;

    public RFEarning() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(contributorId);
        dest.writeString(monthYear);
        dest.writeFloat(totalSales);
    }

    private RFEarning(Parcel in) {
        stat = in.readString();
        contributorId = in.readString();
        monthYear = in.readString();
        totalSales = in.readFloat();
    }

    public static final Parcelable.Creator<RFEarning> CREATOR = new Parcelable.Creator<RFEarning>() {
        public RFEarning createFromParcel(Parcel in) {
            return new RFEarning(in);
        }

        public RFEarning[] newArray(int size) {
            return new RFEarning[size];
        }
    };
}
