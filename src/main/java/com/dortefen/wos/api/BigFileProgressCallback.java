package com.dortefen.wos.api;

/**
 * Progress of a sliced upload: the callers add each part's offset to its bytes sent.
 */
public class BigFileProgressCallback extends SmallFileProgressCallback {

    public BigFileProgressCallback(WUploader.UploadTask task, long fileSize) {
        super(task, fileSize);
    }
}
