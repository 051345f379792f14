package com.dalsania.cnocr.manage;

public class UrlTask extends ResourceTask<String> {
    public UrlTask(String input, OcrResource resource, ResultCallback<String> callback) {
        super(input, resource, callback);
    }

    /**
     * Writes nothing, so a URL resource without a valid cached file reports failure.
     */
    @Override
    public void writeTo(String input, String parentDir, String fileName) {
        if (getCallback() != null) {
            getCallback().onResult(false, getResource());
        }
    }
}
