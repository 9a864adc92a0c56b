/*
 * Takes the elapsed time from the system clock and picks the first unit whose next larger unit is
 * not yet reached. The count is truncated, not rounded.
 */
package com.rf.otg.helper;

import android.content.Context;

import com.rf.otg.R;

/**
 * Short relative times such as 5 minutes or 2 weeks back, in the largest unit that fits.
 */
public class TimeAgoHelper {

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    /**
     * A year is a flat 365 days, and months are never used.
     */
    private static final long YEAR_MILLIS = 365 * DAY_MILLIS;

    /**
     * The time since timeMillis as a count followed by its unit string. A time in the future
     * counts as 0 seconds.
     */
    public static String getTimeAgo(long timeMillis, Context context) {
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < 0) {
            diff = 0;
        }

        // Example: 90 minutes is under a day, so it gives 1 followed by the hour string. 13 days
        // is under a year, so it gives 13 / 7 = 1 followed by the week string.
        if (diff < MINUTE_MILLIS) {
            return (diff / SECOND_MILLIS) + context.getString(R.string.second);
        } else if (diff < HOUR_MILLIS) {
            return (diff / MINUTE_MILLIS) + context.getString(R.string.minute);
        } else if (diff < DAY_MILLIS) {
            return (diff / HOUR_MILLIS) + context.getString(R.string.hour);
        } else if (diff < WEEK_MILLIS) {
            return (diff / DAY_MILLIS) + context.getString(R.string.day);
        } else if (diff < YEAR_MILLIS) {
            return (diff / WEEK_MILLIS) + context.getString(R.string.week);
        } else {
            return (diff / YEAR_MILLIS) + context.getString(R.string.year);
        }
    }
}
