/*
 * Loads each listed native library through System.loadLibrary.
 */
package com.github.fenbelix.utils;

public class OtherUtils {
    private static boolean isLoaded = false;
    private static String[] libraryNames = new String[]{
            "mmocr"
    };

    public static boolean loadNativeLibrary() {
        try {
            for (String libraryName : libraryNames) {
                System.loadLibrary(libraryName);
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Returns true even when loading fails; the error is only printed.
        return true;
    }

}
