/*
 * Carries one comment's id, author name, posting date and text, and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the four strings in a fixed order, the private
 * Parcel constructor reads them back in that same order, and CREATOR is the entry point the
 * platform uses to rebuild instances.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFComment implements Parcelable {
    public String comment_id;
    public String username;
    public String datePosted;
    public String comment;

    public RFComment() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment_id);
        dest.writeString(username);
        dest.writeString(datePosted);
        dest.writeString(comment);
    }

    /**
     * Reads must follow the write order exactly; swapping two lines would put each string into the
     * wrong field without any error.
     */
    private RFComment(Parcel in) {
        comment_id = in.readString();
        username = in.readString();
        datePosted = in.readString();
        comment = in.readString();
    }

    public static final Parcelable.Creator<RFComment> CREATOR = new Parcelable.Creator<RFComment>() {
        public RFComment createFromParcel(Parcel in) {
            return new RFComment(in);
        }

        public RFComment[] newArray(int size) {
            return new RFComment[size];
        }
    };

    /**
     * Builds multi-line debug text with one field per line; a null field prints as "null".
     */
    public String log_CommentList(){
        String logMsg =
                String.format("id: %s \nusername: %s \ndatePosted: %s \ncomment: %s",
                        comment_id, username, datePosted, comment);
        return logMsg;
    }
}
