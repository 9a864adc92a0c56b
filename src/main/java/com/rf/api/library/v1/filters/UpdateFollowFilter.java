/*
 * Holds string constants only: three follow-related action names and two status words, Following
 * and NotFollowing, with no logic of its own.
 */
package com.rf.api.library.v1.filters;

public class UpdateFollowFilter {
    public static final String ACTION_FOLLOW = "follow";
    public static final String ACTION_UNFOLLOW = "unfollow";
    public static final String ACTION_GET_STATUS = "getStatus";

    public static final String STAT_FOLLOWING = "Following";
    public static final String STAT_NOT_FOLLOWING = "NotFollowing";
}
