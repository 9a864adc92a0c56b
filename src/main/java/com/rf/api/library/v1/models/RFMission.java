/*
 * Describes one mission: its level, stars, keyword, date range, cash value and per-user progress,
 * plus the folder, filename, contributor and id of an image tied to it. The eighteen fields are
 * parcelled in declaration order. The Parcel constructor is protected so that RFMissionDetail can
 * read these fields first and then its own. log_MissionList formats most fields for debugging, and
 * getThumbnail builds an image address from id, desc, contributorId, folder and filename.
 */
package com.rf.api.library.v1.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RFMission implements Parcelable {
    public String mission_id;
    public int level;
    public String title;
    public String desc;
    public int stars;
    public String keyword;
    public String dateStart;
    public String dateEnd;
    public String day_left;
    public String cash;
    public int user_stars;
    public String action;
    public String type;
    public String dateAchieved;
    public String folder;
    public String filename;
    public String contributorId;
    public String id;

    public RFMission() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mission_id);
        dest.writeInt(level);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeInt(stars);
        dest.writeString(keyword);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeString(day_left);
        dest.writeString(cash);
        dest.writeInt(user_stars);
        dest.writeString(action);
        dest.writeString(type);
        dest.writeString(dateAchieved);
        dest.writeString(folder);
        dest.writeString(filename);
        dest.writeString(contributorId);
        dest.writeString(id);
    }

    /**
     * Protected so a subclass can call super(in). The reads must match writeToParcel field for
     * field, because a subclass reads its own fields right after these.
     */
    protected RFMission(Parcel in) {
        mission_id = in.readString();
        level = in.readInt();
        title = in.readString();
        desc = in.readString();
        stars = in.readInt();
        keyword = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        day_left = in.readString();
        cash = in.readString();
        user_stars = in.readInt();
        action = in.readString();
        type = in.readString();
        dateAchieved = in.readString();
        folder = in.readString();
        filename = in.readString();
        contributorId = in.readString();
        id = in.readString();
    }

    public static final Parcelable.Creator<RFMission> CREATOR = new Parcelable.Creator<RFMission>() {
        public RFMission createFromParcel(Parcel in) {
            return new RFMission(in);
        }

        public RFMission[] newArray(int size) {
            return new RFMission[size];
        }
    };

    /**
     * Uses %d for the int fields level, stars and user_stars. It leaves out keyword, dateAchieved,
     * folder, filename, contributorId and id.
     */
    public String log_MissionList(){
        String logMsg =
                String.format("id: %s \nlevel: %d \ntitle: %s \ndesc: %s \nstars: %d \ndateStart: %s \ndateEnd: %s \nday_left: %s \ncash: %s \nuser_stars: %d \naction: %s \ntype: %s",
                        mission_id, level, title, desc, stars, dateStart, dateEnd, day_left, cash, user_stars, action, type);
        return logMsg;
    }

    public String getThumbnail(){
        String result;
        int id1;
        try {
            // A non-numeric id falls back to 0 and also resets the id field to an empty string, so
            // building the thumbnail address changes the object.
            id1 = Integer.parseInt(id);
        } catch (Exception e) {
            id1 = 0;
            id = "";
        }
        // Returns the literal "failed" instead of an address when desc is empty or id parsed to 0,
        // including after a parse failure.
        if (desc.length() == 0 || id1 == 0) {
            Log.d("Debug", "desc is 0");
            result = "failed";
        } else {
            // desc goes into the path as it is, with no slug step. Example: contributorId "abc",
            // folder "f1", filename "img", id "0042" and desc "sunset" give
            // …/450wm/abc/f1/img/42-sunset.jpg; parsing drops the leading zeros.
            result = String.format("http://us.123rf.com/450wm/%s/%s/%s/%s-%s.jpg", contributorId, folder, filename, id1, desc);
        }
        return result;
    }
}
