package com.lorrabex.scan.listen;

/**
 * The course of one file upload to object storage; called on the uploading thread.
 */
public interface OSSUploadCallback {

    void onStart();

    /** progress: percent of totalSize sent. */
    void onProgress(long currentSize, long totalSize, int progress);

    void onSuccess();

    void onFailure(String error);
}
