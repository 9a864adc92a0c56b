/*
 * Holds a parsed API reply: its stat value, an error code and message, and an optional Parcelable
 * payload. It is Parcelable, so it can travel in Intents and Bundles.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFResponse implements Parcelable{

    public String stat;
    public String errCode;
    public String errMsg;
    public Parcelable extra;

    public RFResponse(){

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. extra is rebuilt with this
     * class's loader to recover its concrete type. Adding a field means changing both methods in
     * step.
     */
    private RFResponse(Parcel in){
        this.stat = in.readString();
        this.errCode = in.readString();
        this.errMsg = in.readString();
        this.extra = in.readParcelable(RFResponse.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.stat);
        parcel.writeString(this.errCode);
        parcel.writeString(this.errMsg);
        parcel.writeParcelable(this.extra, 0);
    }

    public static final Creator<RFResponse> CREATOR = new Creator<RFResponse>() {
        @Override
        public RFResponse createFromParcel(Parcel parcel) {
            return new RFResponse(parcel);
        }

        @Override
        public RFResponse[] newArray(int i) {
            return new RFResponse[i];
        }
    };
}
