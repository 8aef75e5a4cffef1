/*
 * Decorates an OkHttp response body so that every read from its source reports the running byte
 * total to a DownloadProgressListener tagged with a bundle name. The type and length come
 * unchanged from the wrapped body. The counting source is built on the first source() call and
 * reused afterwards.
 */
package com.jalnerex.androidcoresdk;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and tells the listener the bytes read so far each time its body is read.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final DownloadProgressListener progressListener;
    private final String bundleName;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, DownloadProgressListener progressListener, String bundleName) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
        this.bundleName = bundleName;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so repeated source() calls share one running total and do not
        // wrap the stream twice.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read returns -1 once the body is exhausted
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on the read that returns -1. For example, reads of 8192
                    // and 100 bytes, then the end, report 8192, 8292, and 8292 with done set. The
                    // length is -1 when the server did not send one.
                    progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1, bundleName);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
