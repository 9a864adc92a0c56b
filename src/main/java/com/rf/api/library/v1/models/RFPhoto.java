/*
 * Represents one photo: its ids, storage folder and filename, description, status, size, download
 * details, keywords and an optional RFPhotoDetail. The string fields start as empty strings and
 * most setters ignore null, so the address builders can read them without null checks.
 * getCompingUrl, getCompingUrlSite and getThumbnailCdn each parse id to an int. They turn the
 * description into a lowercase slug through descriptionFromUlr and toSlug before formatting an
 * image address, while getLargeUrl uses only the path parts. The object is parcelled field by
 * field, with the nested detail written last.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class RFPhoto implements Parcelable {
    public String id = "";
    public String contributorId = "";
    public String folder = "";
    public String description = "";
    public String status = "";
    public String filename = "";
    public String oldFilename = "";
    public String remark = "";
    public int width = 0;
    public int height = 0;
    public String downloadDate = "";
    public String downloadSize = "";
    public double downloadEarning = 0;
    public RFPhotoDetail photoDetail;
    public List<String> keywords;

    public RFPhoto() {
    }

    /**
     * Matches each character that is not an ASCII letter, digit, underscore or hyphen. Without the
     * UNICODE_CHARACTER_CLASS flag, \w covers only [a-zA-Z_0-9]. toSlug deletes these characters.
     */
    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
    /**
     * Matches a single whitespace character; toSlug turns each one into a hyphen, so two spaces
     * give two hyphens.
     */
    private static final Pattern WHITESPACE = Pattern.compile("[\\s]");

    public void setId(String id) {
        if (id != null) {
            this.id = id;
        }
    }

    public void setContributorId(String contributorId) {
        if (contributorId != null) {
            this.contributorId = contributorId;
        }
    }

    public void setFolder(String folder) {
        if (folder != null) {
            this.folder = folder;
        }
    }

    public void setDescription(String description) {
        if (description != null) {
            this.description = description;
        }
    }

    /**
     * Unlike most setters, this stores a null status as given, replacing the empty default.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setFilename(String filename) {
        if (filename != null) {
            this.filename = filename;
        }
    }

    public void setOldFilename(String oldFilename) {
        if (oldFilename != null) {
            this.oldFilename = oldFilename;
        }
    }

    /**
     * Stores null as given, like setStatus.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDownloadDate(String downloadDate) {
        if (downloadDate != null) {
            this.downloadDate = downloadDate;
        }
    }

    public void setDownloadSize(String downloadSize) {
        if (downloadSize != null) {
            this.downloadSize = downloadSize;
        }
    }

    /**
     * Returns the list itself, which is null until set or until the object is read from a parcel.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through here.
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getting url
     * http://us.123rf.com/450wm/{1}/{2}/{3}/{4}-{5}.jpg
     *
     * @return compingUrl string
     */
    public String getCompingUrl() {
        String result = null;
        int id1;
        try {
            // A non-numeric or empty id becomes 0, and the id field itself is reset to an empty
            // string.
            id1 = Integer.parseInt(id);
        } catch (Exception e) {
            id1 = 0;
            id = "";
        }
        // Example: contributorId "abc", folder "f1", filename "img", id "0042" and description
        // "Red Car" give …/450wm/abc/f1/img/42-red-car.jpg; parsing drops the leading zeros.
        result = String.format("http://us.123rf.com/450wm/%s/%s/%s/%s-%s.jpg", contributorId, folder, filename, id1, descriptionFromUlr());
        return result;
    }

    /**
     * getting large cop image
     * http://img-cdn.123rf.com/1000wm/{1}/{2}/{3}.jpg
     */
    public String getLargeUrl() {
        // Uses only contributorId, folder and filename, so it needs no parsing and never changes
        // the object.
        String result = String.format("http://img-cdn.123rf.com/1000wm/%s/%s/%s.jpg", contributorId, folder, filename);
        return result;
    }

    public String getCompingUrlSite() {
        String result;
        int id1;
        try {
            id1 = Integer.parseInt(id);
        } catch (Exception e) {
            id1 = 0;
            id = "";
        }
        // An empty description drops the hyphen and the slug, so the same example without a
        // description gives …/img/42.jpg.
        if (description.length() == 0) {
            result = String.format("http://us.123rf.com/450wm/%s/%s/%s/%d.jpg", contributorId, folder, filename, id1);
        } else {
            result = String.format("http://us.123rf.com/450wm/%s/%s/%s/%d-%s.jpg", contributorId, folder, filename, id1, descriptionFromUlr());
        }
        return result;
    }

    /**
     * getting siteImageUrl
     * http://us.cdn2.123rf.com/168nwm/{1}/{2}/{3}/{4}-{5}.jpg
     */
    public String getThumbnailCdn() {
        String result = null;

        // The slug is adjusted next: underscores kept by toSlug become spaces and then hyphens,
        // and the result is cut to its first 100 characters.
        String mDescription = descriptionFromUlr();
        if (mDescription != null) {
            mDescription = mDescription.replace(" .", " ");
            mDescription = mDescription.replace("_", " ");
            mDescription = mDescription.replace(" ", "-");
            if (mDescription.length() > 100) {
                mDescription = mDescription.substring(0, 100);
            }
        } else {
            mDescription = "";
        }
        int id1;
        try {
            id1 = Integer.parseInt(id);
        } catch (Exception e) {
            id1 = 0;
            id = "";
        }
        // spread thumbnails over the cdn hosts by image id
        int cdnNum = 0;
        // Example: id 12345 leaves remainder 1, so the host number is 3. Remainders 0, 2 and 3 map
        // to 2, 4 and 1.
        int pos = id1 % 4;
        switch (pos) {
            case 0:
                cdnNum = 2;
                break;
            case 1:
                cdnNum = 3;
                break;
            case 2:
                cdnNum = 4;
                break;

            case 3:
                cdnNum = 1;
                break;
        }
        // Uses the id string rather than the parsed number, so leading zeros stay in this address.
        // An unparsable id has already been cleared to empty above.
        result = String.format("http://us.cdn%d.123rf.com/168nwm/%s/%s/%s/%s-%s.jpg",
                    cdnNum, contributorId, folder, filename, id, mDescription);
        return result;
    }

    /**
     * Returns null, not an empty string, when the description is empty, and the slug otherwise.
     * getThumbnailCdn turns that null into an empty string.
     */
    private String descriptionFromUlr() {
        String mDescription;
        if (description.length() == 0) {
            Log.d("Error descriptionFromUlr", "Description is empty.");
            mDescription = null;
        } else {
            mDescription = RFPhoto.toSlug(description);
        }
        return mDescription;
    }


    /**
     * The write order defines the parcel layout. The Parcel constructor must read the same fields
     * in the same order; changing one side alone shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(contributorId);
        dest.writeString(folder);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(filename);
        dest.writeString(oldFilename);
        dest.writeString(remark);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(downloadDate);
        dest.writeString(downloadSize);
        dest.writeDouble(downloadEarning);
        dest.writeList(keywords);
        dest.writeParcelable(photoDetail, 0);
    }

    private RFPhoto(Parcel in) {
        id = in.readString();
        contributorId = in.readString();
        folder = in.readString();
        description = in.readString();
        status = in.readString();
        filename = in.readString();
        oldFilename = in.readString();
        remark = in.readString();
        width = in.readInt();
        height = in.readInt();
        downloadDate = in.readString();
        downloadSize = in.readString();
        downloadEarning = in.readDouble();
        keywords = new ArrayList<>();
        // keywords starts as a new list here, and readList fills it with the strings written by
        // writeList.
        in.readList(keywords, null);
        // Passes RFPhotoDetail's class loader so its CREATOR can be found; a null photoDetail
        // comes back as null.
        photoDetail = in.readParcelable(RFPhotoDetail.class.getClassLoader());
    }

    public static final Parcelable.Creator<RFPhoto> CREATOR = new Parcelable.Creator<RFPhoto>() {
        public RFPhoto createFromParcel(Parcel in) {
            return new RFPhoto(in);
        }

        public RFPhoto[] newArray(int size) {
            return new RFPhoto[size];
        }
    };

    /**
     * Example: "Café au lait" becomes "Café-au-lait". NFD then splits the é into e plus a
     * combining accent, the accent is removed as a non-word character, and lowercasing gives
     * "cafe-au-lait". Letters with no ASCII base, such as Greek or CJK, are removed entirely.
     * Locale.ENGLISH makes lowercasing the same whatever the device locale.
     */
    public static String toSlug(String input) {
        String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }
    
}
