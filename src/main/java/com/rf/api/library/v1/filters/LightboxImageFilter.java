/*
 * Holds string constants only: four action names (check, add, remove, notexists), three outcome
 * words (added, existed, removed) and two readable status messages. Nothing here reads or checks
 * them.
 */
package com.rf.api.library.v1.filters;

public class LightboxImageFilter {

    public static final String ACTION_CHECK = "check";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_NOT_EXISTS = "notexists";

    public static final String ACTION_ADDED = "added";
    public static final String ACTION_EXISTED = "existed";
    public static final String ACTION_REMOVED = "removed";

    public static final String STAT_EXIST = "Image exist";
    public static final String STAT_NOT_EXIST = "Image not exist";
}
