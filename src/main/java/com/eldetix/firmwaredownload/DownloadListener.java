/*
 * Callbacks receiving a download's progress percentage and its final outcome.
 */
package com.eldetix.firmwaredownload;

public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess();

    void onFailed();

    void onPaused();

    void onCanceled();
}
