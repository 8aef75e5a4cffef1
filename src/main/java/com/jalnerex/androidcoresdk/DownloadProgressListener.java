/*
 * Declares the callback a download's progress is reported through.
 */
package com.jalnerex.androidcoresdk;

public interface DownloadProgressListener {
    void onProgress(long bytesRead, long contentLength, boolean done, String bundleName);
}
