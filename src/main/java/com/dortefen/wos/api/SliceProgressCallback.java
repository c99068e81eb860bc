package com.dortefen.wos.api;

import com.dortefen.wos.model.ChunkInfo;

/**
 * Turns the bytes sent of one part into bytes sent of the file.
 */
public class SliceProgressCallback implements ProgressCallback {

    private final WUploader mUploader;
    private final ProgressCallback mCallback;
    private final ChunkInfo mChunk;

    public SliceProgressCallback(WUploader uploader, ProgressCallback callback, ChunkInfo chunk) {
        this.mUploader = uploader;
        this.mCallback = callback;
        this.mChunk = chunk;
    }

    @Override
    public void onProgress(long cur, long max) {
        if (mCallback != null && !mUploader.isCanceled()) {
            mCallback.onProgress(mChunk.getOffset() + cur, -1);
        }
    }
}
