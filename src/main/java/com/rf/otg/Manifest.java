/*
 * Holds the app's two custom permission names as string constants for code.
 */
package com.rf.otg;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.rf.otg.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.rf.otg.permission.MAPS_RECEIVE";
    }
}
