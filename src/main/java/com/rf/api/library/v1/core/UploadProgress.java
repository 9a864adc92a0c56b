/*
 * Carries an upload item's id, optional thumbnail and progress against total as a Parcelable, so
 * it can travel inside an Intent.
 */
package com.rf.api.library.v1.core;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that reports the progress of an Item being
 * uploaded. It implements Parcelable so it can be put into an Intent.
 */
public class UploadProgress implements Parcelable{
	public String id;
	public Bitmap thumbnail;
	public float progress;
	public float total;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the private constructor, which reads id, thumbnail, progress and
	 * total back in the same sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(thumbnail, 0);
		dest.writeFloat(progress);
		dest.writeFloat(total);
	}
	
	public static final Parcelable.Creator<UploadProgress> CREATOR = 
			new Parcelable.Creator<UploadProgress>() {
		
		@Override
		public UploadProgress createFromParcel(Parcel source) {
			return new UploadProgress(source);
		}

		@Override
		public UploadProgress[] newArray(int size) {
			return new UploadProgress[size];
		}
	};
	
	/**
	 * Used only by CREATOR; readParcelable(null) uses the default class loader to rebuild the
	 * Bitmap.
	 */
	private UploadProgress(Parcel in) {
		this.id = in.readString();
		this.thumbnail = in.readParcelable(null);
		this.progress = in.readFloat();
		this.total = in.readFloat();
	}
	
    public UploadProgress() {
    }
}
