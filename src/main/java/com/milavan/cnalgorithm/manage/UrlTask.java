package com.milavan.cnalgorithm.manage;

/**
 * Task for resources whose path starts with "http"; the input is that URL. save() writes nothing
 * and reports failure.
 */
public class UrlTask extends AlgorithmTask<String> {
    public UrlTask(String input, AlgorithmResource resource, TaskCallback<String> callback) {
        super(input, resource, callback);
    }

    @Override
    public void save(String input, String parentDir, String fileName) {
        // Remote resources are not saved here.
        if (getCallback() != null) {
            getCallback().onResult(false, getResource());
        }
    }
}
