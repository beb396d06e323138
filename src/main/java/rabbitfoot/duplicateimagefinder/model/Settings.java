/*
 * Holds app-wide settings in static fields, so every reader in the process sees the latest value
 * written through these setters.
 */
package rabbitfoot.duplicateimagefinder.model;

public class Settings {

    public static int columnWidth = 23, maxSize = 25, minSize = 23, thumbnailSize = 18;

    public static long minFileSize = 3;

    public static boolean showOriginal = true;

    public static boolean showGroups = true;


    /**
     * Sets maxSize, columnWidth and minSize to the same value.
     */
    public static void setSize(int n){

        maxSize = n;

        columnWidth = n;

        minSize = n;

    }

    public static void setThumbnailSize(int size){

        thumbnailSize = size;
    }

    public static void setShowOriginal(boolean show){

        showOriginal = show;

    }

    public static void setMinFileSize(long size){

        minFileSize = size;


    }

    public static void setShowGroups(boolean showGroup){

        showGroups = showGroup;


    }

    public static boolean getShowOriginal(){

        return showOriginal;

    }

    public static boolean getShowGroups(){

        return showGroups;

    }
}
