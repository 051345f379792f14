/*
 * Copies bundled asset files into a folder on external storage and returns their absolute paths.
 * The folder is a zmcore subdirectory under the app's external files dir on Android 10 and later,
 * or under the shared external storage root before that. getFilePath copies a single asset only
 * when it is not already present; getFilePaths lists the folder and, when it is empty or
 * unreadable, copies every asset of the same asset subfolder first.
 */
package com.github.fenbelix.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    private static String getCacheDir(Context context, String subDir) {
        File parentDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parentDir = context.getExternalFilesDir(null);
        } else {
            parentDir = Environment.getExternalStorageDirectory();
        }
        // For example, subDir "models" becomes <parent>/zmcore/models.
        File dir = new File(parentDir + File.separator + "zmcore" + File.separator + subDir);
        if (!dir.exists() || !dir.isDirectory()) {
            mkDir(dir);
        }
        return dir.getAbsolutePath();
    }

    public static String getFilePath(Context context, String subDir, String fileName) {
        File file = new File(getCacheDir(context, subDir) + File.separator + fileName);
        // An existing file is returned as is, so a changed asset is not copied again while the old
        // copy remains.
        if (!file.exists()) {
            try (InputStream is = context.getAssets().open(subDir + File.separator + fileName);
                 FileOutputStream fos = new FileOutputStream(file)) {
                // The asset is read in one call into a buffer sized by available().
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                fos.write(buffer);
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                file.delete(); // a partial copy would pass for the asset on every later call
            }
        } else {
            return file.getAbsolutePath();
        }
        // Returns an empty string when the copy fails; no partial file is left.
        return "";
    }

    public static String[] getFilePaths(Context context, String subDir) {
        File fileDir = new File(getCacheDir(context, subDir));
        File[] files = fileDir.listFiles();
        // A non-empty folder is taken as the full set; on the copy path, an asset whose copy fails
        // shows up as an empty string in the array.
        if (files == null || files.length == 0) {
            String[] paths = new String[0];
            try {
                String[] names = context.getAssets().list(subDir);
                if (names != null) {
                    paths = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        paths[i] = getFilePath(context, subDir, names[i]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return paths;
        } else {
            String[] paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                paths[i] = files[i].getAbsolutePath();
            }
            return paths;
        }
    }

    public static boolean mkDir(File dir) {
        boolean success = false;
        // Recursion climbs to the first ancestor that exists, and each level creates its own
        // directory on the way back down.
        if (!dir.getParentFile().exists()) {
            // Create the missing parent directories first, then this one
            do {
                success = mkDir(dir.getParentFile());
                dir.mkdir();
            } while (success && dir.exists() && dir.isDirectory());
        } else {
            dir.mkdir();
        }
        return success;
    }
}
