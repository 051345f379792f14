/*
 * Serializable bean for one resource file, filled by fastjson from the loader's config list. It
 * holds the file's name, its source, its expected MD5 and its target directory.
 */
package com.dalsania.cnocr.manage;

import java.io.Serializable;

public class OcrResource implements Serializable {
    private String fileName;
    /**
     * A value starting with "http" is handled as a URL; any other value is opened as an asset
     * path.
     */
    private String filePath;
    private String fileJson;
    /**
     * When empty, ResultCallback accepts any written file, but ResourceTask never treats an
     * existing file as cached.
     */
    private String fileMd5;
    /**
     * Set by ResourceLoader to its cache directory, overwriting any parsed value.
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
