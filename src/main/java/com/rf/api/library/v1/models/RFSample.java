/*
 * Describes one stock image by id, contributor, folder, filename and description. It builds the
 * image's thumbnail, comp, large and site URLs by filling fixed templates with String.format. It
 * is also Parcelable: the constructor reads back what writeToParcel writes, field for field.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RFSample implements Parcelable {

    public String id;
    public String contributorId;
    public String folder;
    public String filename;
    public String description;

    public RFSample() {

    }

    private RFSample(Parcel in) {
        this.id = in.readString();
        this.contributorId = in.readString();
        this.folder = in.readString();
        this.filename = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(contributorId);
        parcel.writeString(folder);
        parcel.writeString(filename);
        parcel.writeString(description);
    }

    public static final Parcelable.Creator<RFSample> CREATOR = new Parcelable.Creator<RFSample>() {
        @Override
        public RFSample createFromParcel(Parcel parcel) {
            return new RFSample(parcel);
        }

        @Override
        public RFSample[] newArray(int i) {
            return new RFSample[i];
        }
    };

    /**
     * The thumbnail template puts id in its first path part, while the comp and large templates
     * put contributorId there; for example, id 12, folder a and filename b give
     * thumbnails/12/a/b.jpg.
     */
    public String getThumbnailCdn(){
        String getUrl;
        String thumbnailCdnUrl = "http://images.cdn.example/thumbnails/%s/%s/%s.jpg";

        getUrl = String.format(thumbnailCdnUrl,id,folder,filename);

        return getUrl;
    }

    public String getCompingUrl(){
        String getUrl;
        String compingUrl = "http://images.cdn.example/compings/%s/%s/%s.jpg";

        getUrl = String.format(compingUrl,contributorId,folder,filename);

        return getUrl;
    }

    public String getLargeUrl(){
        String getUrl;
        String largeUrl = "http://img-cdn.photostock.example/1000wm/%s/%s/%s.jpg";

        getUrl = String.format(largeUrl,contributorId,folder,filename);

        return getUrl;
    }

    public String getCompingUrlSite() {
        String getUrl;

        // Chooses between two templates. A non-empty description is appended after the id and a
        // hyphen, so id 7 with description sunset ends the path in 7-sunset.jpg; otherwise the
        // path ends in the id alone. description must be non-null here, since length() is called
        // on it.
        if (this.description.length() != 0) {
            String description = getDescForUrl();

            String compingSiteUrl = "http://us.photostock.example/400wm/400/400/%s/%s/%s/%s-%s.jpg";
            getUrl = String.format(compingSiteUrl, contributorId, folder, filename, this.id, description);
        } else {
            String compingSiteUrl = "http://us.photostock.example/400wm/400/400/%s/%s/%s/%s.jpg";

            getUrl = String.format(compingSiteUrl, contributorId, folder, filename, this.id);
        }

        return getUrl;
    }

    /**
     * Returns description when it is non-empty, else logs and returns null; getCompingUrlSite
     * calls it only after its own length check has passed.
     */
    private String getDescForUrl() {
        String urlDescription = null;
        if (this.description.length() == 0) {
            Log.i("Error descriptionFromUlr", "Description is empty.");
        } else {
            urlDescription = description;
        }
        return urlDescription;
    }
}
