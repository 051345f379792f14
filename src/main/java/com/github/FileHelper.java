/*
 * Builds directories under the app's storage root and creates them when missing. On Android 10 and
 * later the root is the app-specific external files directory, which is read through
 * AppApplication.getContext and so needs onCreate to have run; before Android 10 it is the shared
 * external storage root. mkDir creates missing parents first, recursing upward.
 */
package com.github;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * 文件操作帮助类
 */
public class FileHelper {

    private final static String SOURCE_PATH = "/xmzngzs";

    /**
     * 获取基础读写文件位置
     */
    public static  String getBasicFilePath(){
        return getFilePath(SOURCE_PATH);
    }
    /**
     * 获取基础读写文件位置下的子路径
     */
    public static  String getBasicFilePath(String path){
        return getFilePath(SOURCE_PATH + "/"+path);
    }


    /**
     * 获取文件位置
     * @param path 文件路径
     * @return 文件
     */
    public static String getFilePath(String path) {
        File file;
        File sdCardDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //适配Android 10
            sdCardDir = AppApplication.getContext().getExternalFilesDir(null);
        }else {
            sdCardDir = Environment.getExternalStorageDirectory();
        }
        file = new File(sdCardDir, path);
        // For example, getBasicFilePath("img") on Android 10 yields <app external files
        // dir>/xmzngzs/img. The directory is created on the first call, and the path is returned
        // whether or not creation worked.
        if (file.exists()&&file.isDirectory()) {
            return file.getAbsolutePath();
        } else {
            mkDir(file);
            return file.getAbsolutePath();
        }
    }


    /**
     * 创建文件夹
     *
     * @param file 目录路径
     * @return 始终为 false
     */
    public static boolean mkDir(File file) {
        if (!file.getParentFile().exists()) {
            boolean result;
            do {
                result = mkDir(file.getParentFile());
                file.mkdir();
            } while (result && file.exists() && file.isDirectory());
            return false;
        }
        file.mkdir();
        return false;
    }


}
