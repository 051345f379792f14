/*
 * Serializable holder for one parsed resource entry: its file name, source path, expected MD5, a
 * JSON string, and the target directory.
 */
package com.milavan.cnalgorithm.manage;

import java.io.Serializable;

public class AlgorithmResource implements Serializable {

    private String fileName;
    /**
     * A value starting with "http" selects a URL task; any other value is opened as an asset name.
     */
    private String filePath;
    private String fileMd5;
    private String fileJson;
    /**
     * Any value from the JSON is replaced by the loader's cache directory before the task is made.
     */
    private String parentDir;

    public String getFileJson() {
        return fileJson;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setFileJson(String fileJson) {
        this.fileJson = fileJson;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }
}
