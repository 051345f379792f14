package com.dalsania.cnocr.manage;

public class UrlTask extends ResourceTask<String> {
    public UrlTask(String input, OcrResource resource, ResultCallback<String> callback) {
        super(input, resource, callback);
    }

    /**
     * Writes and dispatches nothing. A URL resource reports only through run's cached-file path.
     */
    @Override
    public void writeTo(String input, String parentDir, String fileName) {

    }
}
