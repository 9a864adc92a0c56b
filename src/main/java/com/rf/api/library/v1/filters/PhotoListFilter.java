/*
 * Maps a numeric photo-list filter code to its lowercase name through getString. The six int
 * fields give names to the codes 0 to 5.
 */
package com.rf.api.library.v1.filters;

public class PhotoListFilter {

    public static int ALL = 0;
    public static int REJECTED = 1;
    public static int ACCEPTED = 2;
    public static int PENDING = 3;
    public static int LATER = 4;
    public static int PUBLISHED = 5;

    /**
     * The cases are literals rather than the fields, so the mapping stays fixed even if a field is
     * reassigned. For example, 3 gives "pending", while any code outside 0 to 5, such as 9 or -1,
     * falls through and keeps the initial "all".
     */
    public static String getString(int photoListFilter){
        String filter = "all";
        switch (photoListFilter){
            case 0:
                filter = "all";
                break;
            case 1:
                filter = "rejected";
                break;
            case 2:
                filter = "accepted";
                break;
            case 3:
                filter = "pending";
                break;
            case 4:
                filter = "later";
                break;
            case 5:
                filter = "published";
                break;
        }
        return filter;
    }

}
