/*
 * Holds extra data for one image: a stat, the image id, its keywords, a latitude and longitude
 * pair, and a media type code. It is parcelled on its own and also nested inside RFPhoto, which
 * writes it with writeParcelable.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RFPhotoDetail implements Parcelable {
    public String stat;
    public String imageId;
    public List<String> keywords;
    public double latitude;
    public double longitude;
    public int mediaType;

    public RFPhotoDetail() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(imageId);
        dest.writeList(keywords);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(mediaType);
    }

    private RFPhotoDetail(Parcel in) {
        stat = in.readString();
        imageId = in.readString();
        // Starts a new list before readList fills it. A null class loader is passed, and the
        // elements are strings written by writeList.
        keywords = new ArrayList<>();
        in.readList(keywords, null);
        latitude = in.readDouble();
        longitude = in.readDouble();
        mediaType = in.readInt();
    }

    public static final Creator<RFPhotoDetail> CREATOR = new Creator<RFPhotoDetail>() {
        public RFPhotoDetail createFromParcel(Parcel in) {
            return new RFPhotoDetail(in);
        }

        public RFPhotoDetail[] newArray(int size) {
            return new RFPhotoDetail[size];
        }
    };
}
