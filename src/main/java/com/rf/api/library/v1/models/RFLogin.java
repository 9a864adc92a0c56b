/*
 * Holds the result of a login: the stat, a session key, username, secret, a period stored as a
 * long, a lightbox id and a login status. All seven values are parcelled in declaration order and
 * read back by the private constructor in the same order. log_LoginInfo renders five of them as
 * debug text.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RFLogin implements Parcelable{
    public String stat;
    public String sesskey;
    public String username;
    public String secret;
    public long period;
    public String lightboxid;
    public String loginStatus;

    public RFLogin() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stat);
        dest.writeString(sesskey);
        dest.writeString(username);
        dest.writeString(secret);
        dest.writeLong(period);
        dest.writeString(lightboxid);
        dest.writeString(loginStatus);
    }

    private RFLogin(Parcel in) {
        stat = in.readString();
        sesskey = in.readString();
        username = in.readString();
        secret = in.readString();
        period = in.readLong();
        lightboxid = in.readString();
        loginStatus = in.readString();
    }

    public static final Parcelable.Creator<RFLogin> CREATOR = new Parcelable.Creator<RFLogin>() {
        public RFLogin createFromParcel(Parcel in) {
            return new RFLogin(in);
        }

        public RFLogin[] newArray(int size) {
            return new RFLogin[size];
        }
    };

    /**
     * Leaves out stat and loginStatus. The period is formatted with %s, so the long prints as its
     * plain decimal form.
     */
    public String log_LoginInfo(){
        String logMsg =
                String.format("sesskey: %s \nusername: %s \nsecret: %s \nperiod: %s \nlightboxid: %s",
                        sesskey, username, secret, period, lightboxid);
        return logMsg;
    }
}
