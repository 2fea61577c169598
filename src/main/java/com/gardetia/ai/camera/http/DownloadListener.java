/*
 * Callbacks reporting one download's completion, percentage progress, or failure message.
 */
package com.gardetia.ai.camera.http;

public interface DownloadListener {
    void onDownloadSuccess(String fileName,String filePath);
    void onDownloading(int progress);
    void onDownloadFail(String err);
}
