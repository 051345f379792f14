/*
 * Helpers that create a directory path or delete a file or a whole directory tree, doing nothing
 * on empty input.
 */
package com.milavan.cnalgorithm.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    
    /**
     * Deletes children before the directory itself, because a non-empty directory cannot be
     * deleted. Any exception, including one from a null child listing, is caught and printed, and
     * delete results are ignored.
     */
    public static void deleteRecursively(File file){
        if(file != null && file.exists()){
            try {
                if(file.isFile()){
                    file.delete();
                }else{
                    for(File temp : file.listFiles()){
                        deleteRecursively(temp);
                    }
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * If either part is empty, nothing is deleted.
     */
    public static void deleteFile(String fileDir, String fileName){
        if (!TextUtils.isEmpty(fileDir) && !TextUtils.isEmpty(fileName)) {
            File file = new File(fileDir, fileName);
            deleteRecursively(file);
        }
    }

    /**
     * mkdirs also creates any missing parents; its result is not checked.
     */
    public static void createDirectory(String basePath) {
        if (!TextUtils.isEmpty(basePath)) {
            File dir = new File(basePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }
}
