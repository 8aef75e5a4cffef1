/*
 * Starts one asynchronous HTTP download of an asset bundle and saves the body to
 * <root>/tmp/Android/<bundleName>, recording progress and outcome in AssetBundleManager's shared
 * static state. downloadBundle builds an OkHttp request whose network interceptor passes the
 * response through ProgressResponseBody, so the listener can record bytes read per bundle. Each
 * handled outcome (transport failure, non-200 code, rejected path, missing body or success)
 * increments the shared progress counter once. Whichever outcome brings progress up to the total
 * decides whether the batch ends ready to migrate or idle. AssetBundleManager.enabled carries
 * earlier failures forward to that last outcome.
 */
package com.jalnerex.androidcoresdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BundleDownloadTask extends AsyncTask<String, Long, Long>
{
    /**
     * Runs on the AsyncTask worker thread, but the real work happens later on OkHttp's callback
     * thread, because downloadBundle only enqueues the call.
     */
    @Override
    protected Long doInBackground(String... strings) {
        return downloadBundle(strings);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.d("download","Starting download");
    }

    /**
     * Expects at least two arguments, the URL and the bundle name, and reads the root directory
     * from UnityTrampoline. It builds a new OkHttpClient for every bundle and returns 0 at once,
     * before any bytes arrive, so the return value carries no result.
     */
    protected Long downloadBundle(String... strings)
    {
        String dirPath = UnityTrampoline.getRootDir();
        //Create tmp dir if not present
        File tmpDirPath = new File(dirPath+"/tmp");
        // mkdir creates only one directory level, so tmp must exist before tmp/Android can be
        // made. Its boolean result is not checked.
        if(!tmpDirPath.exists())
        {
            tmpDirPath.mkdir();
        }
        File platformDir = new File(dirPath+"/tmp/Android/");
        if(!platformDir.exists())
        {
            platformDir.mkdir();
        }
        //first argument is the download URL, second the bundle name
        final String url = strings[0];
        final String bundleName = strings[1];
        Log.d("download","Downloading in async task:"+url);
        Log.d("download","root dir:"+dirPath);

        // Request.Builder.url throws IllegalArgumentException for a string that is not an http or
        // https URL, and that happens here, before anything is counted as progress.
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Called with the cumulative byte count for one bundle, and stores it under that bundle's
        // name in AssetBundleManager.
        DownloadProgressListener progresslistener = new DownloadProgressListener()
        {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done, String bundleName)
            {
                Log.d("download", "asset_bundle name:" + bundleName);
                Log.d("download", "bytes read:" + bytesRead);
                Log.d("download", "content length:" + contentLength);
                Log.d("download", "done:" + done);
                // Integer percentage. For example, 512 bytes of 2048 gives 51200 / 2048 = 25.
                Log.d("download", "% done:" + (100 * bytesRead) / contentLength);
                AssetBundleManager.setBytesDownloaded(bundleName, bytesRead);
            }
        };

        // As a network interceptor, this replaces each response body with a ProgressResponseBody
        // built around the original body, the listener and this bundle's name, so the body
        // streamed in onResponse is the wrapped one.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor()
                {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progresslistener, bundleName))
                                .build();
                    }
                })
                .build();

        // enqueue returns immediately. One of the two callbacks below runs later on an OkHttp
        // thread, so every counter update happens off the calling thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // Error
                Log.e("download", "Failure while downloading:" + url + " exception being " + e);
                // The counter is incremented before the comparison. With a total of 3, the third
                // outcome sees 3 == 3 and ends the batch.
                Long lProgress = AssetBundleManager.incrementProgressAssetBundles();
                Long lTotal = AssetBundleManager.getTotalAssetBundles();
                Log.d("download", "progress:" + lProgress + " total:" + lTotal);
                Log.d("download", "progress == total:" + (lProgress.equals(lTotal)));
                // If this failure is the final outcome, migration is switched off directly.
                // Otherwise enabled is cleared so that a later final success also ends the batch
                // idle instead of migrating.
                if (lProgress.equals(lTotal)) {
                    Log.d("download", "all downloads completed");
                    AssetBundleManager.setNeedToMigrate(false);
                    AssetBundleManager.markDownloadIdle();
                    HashMap<String, String> urlMap = AssetBundleManager.getAssetUrlMap(0); // 0 is for the failure map
                    for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                        Log.d("download", "failed bundle name:" + entry.getKey() + " and url is:" + entry.getValue());
                    }
                } else {
                    Log.d("download", "current progress:" + lProgress + "/" + lTotal);
                    AssetBundleManager.enabled = false;
                }
            }

            // Called when the HTTP response was successfully returned by the remote server.
            @Override
            public void onResponse (Call call, final Response response)  throws IOException
            {
                if(response != null && response.body() != null)
                {
                    Log.d("download", "response code of bundleName:" + bundleName + "is :" + response.code());
                    File bundleFile = new File(dirPath + "/tmp/Android/" + bundleName);
                    // A non-200 code, or a bundle name that resolves outside tmp/Android (for
                    // example one containing ".."), falls through to the failure branch below.
                    if(response.code() == 200 && isInsideDir(platformDir, bundleFile))
                    {
                        // Copies the body in 1024-byte chunks. total adds up the bytes written but
                        // is only tracked, not checked.
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        InputStream input = response.body().byteStream();
                        InputStream finput = new BufferedInputStream(input);
                        OutputStream output = null;
                        // A read or write error partway ends this bundle as a failed download.
                        try {
                            // FileOutputStream truncates any existing file with this name, so a
                            // partial file left by an earlier attempt is overwritten.
                            output = new FileOutputStream(dirPath + "/tmp/Android/" + bundleName);
                            Log.d("download", "initially, tmp dir file length:" + new File(dirPath + "/tmp/Android/" + bundleName).length());
                            while ((count = finput.read(data)) != -1) {
                                total += count;
                                output.write(data, 0, count);
                            }
                            output.flush();
                        } catch (IOException e) {
                            // Passing the error to onFailure counts this bundle exactly once. The
                            // return skips the success bookkeeping below, and the finally block
                            // still closes both streams before leaving.
                            onFailure(call, e);
                            return;
                        } finally {
                            if (output != null) output.close();
                            finput.close();
                        }
                        Log.d("download", "later, tmp dir file length:" + new File(dirPath + "/tmp/Android/" + bundleName).length());

                        Log.d("download", "Successfully downloaded bundle:" + url);
                        // Success bookkeeping: the bundle is counted, then its name moves from the
                        // to-be-downloaded map into the downloaded map with its URL.
                        final Long lProgress = AssetBundleManager.incrementProgressAssetBundles();
                        final Long lTotal = AssetBundleManager.getTotalAssetBundles();
                        //move bundleName from the to-be-downloaded map to the downloaded map
                        AssetBundleManager.removeToBeDownloadedAssetUrl(bundleName);
                        AssetBundleManager.saveDownloadedAssetUrl(bundleName, url);
                        Log.d("download", "progress:" + lProgress + " total:" + lTotal);
                        Log.d("download", "progress == total:" + (lProgress.equals(lTotal)));
                        if (lProgress.equals(lTotal))
                        {
                            Log.d("download", "all downloads completed");
                            // enabled is still true only if no earlier bundle in this batch
                            // failed. Only then is migration requested and the download state kept
                            // in progress.
                            if (AssetBundleManager.enabled)
                            {
                                AssetBundleManager.setNeedToMigrate(true);
                                AssetBundleManager.markDownloadInProgress();
                            } else {
                                AssetBundleManager.setNeedToMigrate(false);
                                AssetBundleManager.markDownloadIdle();
                            }
                        } else {
                            Log.d("download", "current progress:" + lProgress + "/" + lTotal);
                        }
                    }
                    else
                    {
                        Log.d("download", "downloading of asset bundle:" + bundleName + " failed due to response code:" + response.code());
                        // Closes the unread body so the connection is released. On the success
                        // path, closing finput does this instead.
                        response.close();
                        Long lProgress = AssetBundleManager.incrementProgressAssetBundles();
                        Long lTotal = AssetBundleManager.getTotalAssetBundles();
                        Log.d("download", "progress:" + lProgress + " total:" + lTotal);
                        Log.d("download", "progress == total:" + (lProgress.equals(lTotal)));
                        if(lProgress.equals(lTotal))
                        {
                            AssetBundleManager.setNeedToMigrate(false);
                            AssetBundleManager.markDownloadIdle();
                            Log.d("download", "downloading assetbundle step completed with failure");
                        }
                        else
                        {
                            Log.d("download", "current progress:" + lProgress + "/" + lTotal);
                            AssetBundleManager.enabled = false;
                        }
                    }
                }
                else
                {
                    Log.d("download", "downloading of asset bundle:" + bundleName + " failed due to response being null");
                    Long lProgress = AssetBundleManager.incrementProgressAssetBundles();
                    Long lTotal = AssetBundleManager.getTotalAssetBundles();
                    Log.d("download", "progress:" + lProgress + " total:" + lTotal);
                    Log.d("download", "progress == total:" + (lProgress.equals(lTotal)));
                    if(lProgress.equals(lTotal))
                    {
                        AssetBundleManager.setNeedToMigrate(false);
                        AssetBundleManager.markDownloadIdle();
                        Log.d("download", "downloading assetbundles completed with failure");
                    }
                    else
                    {
                        Log.d("download", "current progress:" + lProgress + "/" + lTotal);
                        AssetBundleManager.enabled = false;
                    }
                }
            }
        });

        return 0l;
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved first. Adding the separator stops
     * sibling prefixes from matching. With base "/r/tmp/Android", the file "/r/tmp/Android2/x"
     * fails because it lacks "/r/tmp/Android/". getCanonicalPath may throw IOException, and that
     * propagates to the caller.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

}
