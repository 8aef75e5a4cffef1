/*
 * Builds and tracks the queue of asset bundles to download, using a shared static PersistentStore
 * that must be assigned before any method runs. prepareDownloadMap decodes a JSON config into
 * per-bundle URLs, variant lists, sizes and hashes. It picks the entry for the stored build
 * variant and writes the resulting URL map, byte totals and counters to the store. startDownload
 * reads that URL map back and launches one BundleDownloadTask per entry. The other methods read or
 * write single status, progress, byte and URL keys, and moveTriggeredBundles copies the tmp
 * download folder into AssetBundles under the root directory.
 */
package com.jalnerex.androidcoresdk;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetBundleManager {

    /**
     * prepareDownloadMap overwrites this from the store before using it, so the initial value only
     * holds until that first call.
     */
    public static String buildVariant = "default";
    public static boolean enabled = true;
    /**
     * Every static method here calls this directly without a null check, so it has to be assigned
     * before any of them runs.
     */
    public static PersistentStore store;

    /**
     * Returns true only when at least one bundle is queued and the store writes at the end
     * complete; any exception is printed and leads to false, as does an empty bundle set.
     */
    public static boolean prepareDownloadMap(JSONArray lazyConfig) {
        Log.d("download", "started preparing map for download");
        // All maps are keyed by bundle name; the string maps hold the raw bracketed lists until
        // the final loop picks one element per bundle.
        HashMap<String, String> assetBundlePaths = new HashMap<>();
        HashMap<String, String> assetBundles = new HashMap<>();
        HashMap<String, String> variants = new HashMap<>();
        HashMap<String, String> bundleSizesString = new HashMap<>();
        HashMap<String, Long> bundleSizesLong = new HashMap<>();
        HashMap<String, String> bundleHashes = new HashMap<>();
        HashMap<String, Integer> variantsIndex = new HashMap<>();

        // Bundles still queued from an earlier run are seeded first, so a config entry with the
        // same name replaces that URL with a fresh base URL, while names absent from the config
        // keep their stored full URL.
        HashMap<String, String> pendingUrls = getAssetUrlMap(0);
        assetBundles.putAll(pendingUrls);

        buildVariant = store.getString("System_Variant", "Build_Variant", false);

        try {
            for (int i = 0; i < lazyConfig.length(); i++) {
                JSONObject jsonObject = lazyConfig.getJSONObject(i);

                // getString throws JSONException when any of the four fields is missing, which
                // abandons the whole map rather than just this entry.
                String bundle_name = jsonObject.getString("tag");
                String encryption_key = jsonObject.getString("key");
                String encodedUrl = jsonObject.getString("default_value");
                String type = jsonObject.getString("type");
                //base64 decode the value and decrypt it with the key
                if (type.equals("url") && encryption_key.equals("asset_bundle_url")) {
                    Log.d("download", "bundle_name:" + jsonObject.getString("tag") + " considered for map");
                    // The key field doubles as the decryption key, so each branch decrypts with
                    // the same string it was matched on.
                    String assetUrl = UrlDecryptor.decrypt(new String(Base64.decode(encodedUrl, Base64.DEFAULT), "UTF-8"), encryption_key);
                    Log.d("download", "assetUrl base64 decoded and decrypted:" + assetUrl);

                    // The suffix after the last underscore picks the branch, compared
                    // case-insensitively: "ui_tg" yields "tg", and a name without an underscore
                    // yields the whole name because lastIndexOf returns -1.
                    int pos = bundle_name.lastIndexOf('_');
                    String triggered = bundle_name.substring(pos + 1);
                    Log.d("download", "triggered part:" + triggered);
                    if (!triggered.equalsIgnoreCase("tg")) {
                        Log.d("download", "its a auto bundle");
                        //do an preemptive check for platform
                        //here just currently skip the ios ones
                        if (!bundle_name.equals("iOS")) {
                            assetBundles.put(bundle_name, assetUrl);
                        }
                    } else {
                        Log.d("download", "its a triggered bundle");
                        // A bundle with the tg suffix is queued only when the store already holds
                        // a path for it, so this method only queues updates to bundles it has seen
                        // before.
                        String assetPath = store.getValuesForKeys("AssetBundlePath", new String[]{bundle_name}, false);
                        //check if local path for the asset exists or not
                        Log.d("download", "does the local path exist for the bundle:" + assetPath);
                        if (!assetPath.equals("")) {
                            Log.d("download", "it will be considered as a auto bundle as this is an update on the triggered bundle");
                            ///do an preemptive check for platform
                            //here just currently skip the ios ones
                            if (!bundle_name.equals("iOS")) {
                                assetBundles.put(bundle_name, assetUrl);
                            }
                        }
                    }
                } else if (encryption_key.equals("variants_android")) {
                    String u = UrlDecryptor.decrypt(new String(Base64.decode(encodedUrl, Base64.DEFAULT), "UTF-8"), encryption_key);
                    if (!bundle_name.equals("iOS")) {
                        variants.put(bundle_name, u);
                    }
                } else if (encryption_key.equals("size_in_bytes_android")) {
                    String u = UrlDecryptor.decrypt(new String(Base64.decode(encodedUrl, Base64.DEFAULT), "UTF-8"), encryption_key);
                    if (!bundle_name.equals("iOS")) {
                        bundleSizesString.put(bundle_name, u);
                    }
                } else if (encryption_key.equals("hash_android")) {
                    String u = UrlDecryptor.decrypt(new String(Base64.decode(encodedUrl, Base64.DEFAULT), "UTF-8"), encryption_key);
                    if (!bundle_name.equals("iOS")) {
                        bundleHashes.put(bundle_name, u);
                    }
                }
            }
            Log.d("download", "variants:" + variants);
            Log.d("download", "size_map:" + bundleSizesString);
            Log.d("download", "hashes:" + bundleHashes);

            Log.d("download", "getting data from config and temp");
            // Fills any variant, size or hash still missing for a queued bundle from ConfigSync's
            // per-bundle config; values read from the JSON take precedence, and an empty config
            // map changes nothing.
            for (Map.Entry<String, String> entry : assetBundles.entrySet()) {
                Log.d("download", "key:" + entry.getKey() + " value:" + entry.getValue());
                String bundle_name = entry.getKey();
                HashMap<String, String> configMap = ConfigSync.getBundleConfigs(entry.getKey());
                if (configMap.size() > 0) {
                    if (variants.get(bundle_name) == null) {
                        variants.put(bundle_name, configMap.get("variants_android"));
                    }
                    if (bundleSizesString.get(bundle_name) == null) {
                        bundleSizesString.put(bundle_name, configMap.get("size_in_bytes_android"));
                    }
                    if (bundleHashes.get(bundle_name) == null) {
                        bundleHashes.put(bundle_name, configMap.get("hash_android"));
                    }
                }
            }
            Log.d("download", "after re-filling from config and temp");
            Log.d("download", "variants:" + variants);
            Log.d("download", "size_map:" + bundleSizesString);
            Log.d("download", "hashes:" + bundleHashes);

//build the variant index map from the refilled variants map
            Log.d("download", "variants tracking and index map building");
            // Example: the value "[hd;default]" splits on either bracket into "" and "hd;default",
            // so element 1 holds the list, giving hd at 0 and default at 1; with buildVariant "sd"
            // the first lookup misses and default's index 1 is used.
            for (Map.Entry<String, String> entry : variants.entrySet()) {
                Log.d("download", "key:" + entry.getKey() + " value:" + entry.getValue());

                String bundle_name = entry.getKey();
                String variants_str = entry.getValue();
                String[] variants_parts = variants_str.split("(\\[)|(\\])");
                String[] variants_platform = variants_parts[1].split(";");
                //get the index of the System Variant within the list of variants for the asset bundle
                int index = indexOfVariant(variants_platform, buildVariant);
                //make sure index is within range or mark it as default
                if (index < 0) {
                    // If default is missing too, the -1 stored here makes the later array access
                    // throw, and the method returns false.
                    index = indexOfVariant(variants_platform, "default");
                }
                variantsIndex.put(bundle_name, index);

            }
            Log.d("download", "variants_indices:" + variantsIndex);
//build the asset bundle map combining the url, variants and it's index
            Log.d("download", "bundleSizesString:" + bundleSizesString);
            Log.d("download", "variant index map for all asset bundles:" + variantsIndex);
            // Size and hash lists are parsed the same way and read at the variant's position, so
            // their entries must line up one-to-one with the variant list.
            for (Map.Entry<String, String> entry : assetBundles.entrySet()) {
                String bundle_name = entry.getKey();
                String bundle_url = entry.getValue();
                String variants_str = variants.get(bundle_name);
                String variants_parts[] = variants_str.split("(\\[)|(\\])");
                String bundle_size_str = bundleSizesString.get(bundle_name);
                String bundle_size_parts[] = bundle_size_str.split("(\\[)|(\\])");
                String bundle_hash = bundleHashes.get(bundle_name);
                String bundle_hash_parts[] = bundle_hash.split("(\\[)|(\\])");
                String variants_platform[] = variants_parts[1].split(";");
                String sizeInBytesParts[] = bundle_size_parts[1].split(";");
                String hashes[] = bundle_hash_parts[1].split(";");
                int index = variantsIndex.get(bundle_name);
                // The base URL is joined as-is, so it must end with a separator; for example base
                // "B/", variant "hd" and bundle "ui" give "B/Android/hd/ui". A bundle still pending
                // from an earlier run already holds its full URL and keeps it.
                String asset_bundle_url = bundle_url.equals(pendingUrls.get(bundle_name)) ? bundle_url
                        : bundle_url + "Android/" + variants_platform[index] + "/" + bundle_name;
                // The hash entry is replaced by the single chosen hash, and Long.valueOf throws
                // NumberFormatException on non-numeric size text, sending the method to the false
                // path.
                bundleHashes.put(bundle_name, hashes[index]);
                bundleSizesLong.put(bundle_name, Long.valueOf(sizeInBytesParts[index]));
                assetBundlePaths.put(bundle_name, asset_bundle_url);
                Log.d("download", "bundle_name:" + bundle_name + " hash:" + hashes[index] + " sizeInBytesParts:" + sizeInBytesParts);
//create asset url map  which is variant specific map
            }



            Log.d("download", "variants:" + variants);
            Log.d("download", "size_map:" + bundleSizesLong);
            Log.d("download", "hashes:" + bundleHashes);
            Log.d("download", "variant_indices:" + variantsIndex);

            // The URL map goes under to_be_downloaded_asset_urls_map, which startDownload and the
            // next prepareDownloadMap call read back through getAssetUrlMap(0); the progress
            // counter restarts at zero against the new total.
            if (assetBundles.size() > 0) {
                store.setStringMap(assetBundlePaths, "to_be_downloaded_asset_urls_map", "asset_bundles");
                store.setLongMap(bundleSizesLong, "bytes_total", "coma_load_op");

                store.setLong("total_asset_bundles", Long.valueOf(assetBundlePaths.size()), "asset_bundles", false);
                store.setLong("progress_asset_bundles", 0L, "asset_bundles", false);

                Log.d("download", "asset bundles added to map:" + assetBundlePaths);
                Log.d("download", "asset bundles size map:" + bundleSizesLong);
                return true;
            }
        } catch (JSONException err) {
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("download", "no asset bundles added to map:" + assetBundles);
        return false;
    }

    /**
     * Proceeds only when no download status is stored (getDownloadStatus returns 3); it records
     * status 2 before launching tasks, so a repeated call does nothing while any status is stored.
     */
    public static void startDownload() {
        Log.d("download", "start download of all asset bundles");
        if (getDownloadStatus() == 3) {

            markDownloadStarted();


            HashMap<String, String> assetBundlePaths = getAssetUrlMap(0);
            // create a download task for each bundle

            for (Map.Entry<String, String> entry : assetBundlePaths.entrySet()) {
                Log.d("download", "key:" + entry.getKey() + " value:" + entry.getValue());
                BundleDownloadTask downloadTask = new BundleDownloadTask();
                // Each task receives the URL first and the bundle name second.
                String args[] = {entry.getValue(), entry.getKey()};
                downloadTask.execute(args);
            }
        }
    }

    /**
     * Copies everything under rootDir/tmp into rootDir/AssetBundles, creating the destination with
     * a single mkdir that makes no parent directories; when tmp is not a directory nothing is
     * moved.
     */
    public static void moveTriggeredBundles() {
        Log.d("download", "move bundles triggered");
        String tmp = UnityTrampoline.getRootDir() + "/tmp/";
        //the downloaded tmp folder
        File downloaded = new File(tmp);

        String dest = UnityTrampoline.getRootDir();

        //the AssetBundles location where to move the files to
        File dest_folder = new File(dest + "/AssetBundles/");

        if (!dest_folder.exists()) {
            dest_folder.mkdir();
        }
        if (downloaded.isDirectory()) {
            try {
                FileUtils.copyDirectory(downloaded, dest_folder);
                // tmp is deleted only after the copy succeeded, so a failed copy keeps the bundles.
                FileUtils.deleteDirectory(downloaded);
                Log.d("download", "deleted the tmp directory");
            } catch (IOException e) {
                Log.d("download", "file exception during reading or writing as source or destination is not found");
                e.printStackTrace();
            }

        } else {
            Log.d("download", "from location is not a directory");
        }
    }

    /**
     * Status codes in asset_download_status: 0 here, 2 for started and 1 for in progress;
     * getDownloadStatus reports 3 when none is stored.
     */
    public static void markDownloadIdle() {
        store.setInt("asset_download_status", 0, "coma_load_op", false);
    }

    public static void markDownloadStarted() {
        store.setInt("asset_download_status", 2, "coma_load_op", false);
    }

    public static void markDownloadInProgress() {
        store.setInt("asset_download_status", 1, "coma_load_op", false);
    }

    public static void saveDownloadedAssetUrl(String bundle_name, String bundle_url) {
        // Records the bundle's URL in the downloaded map, which getAssetUrlMap reads for any type
        // other than 0.
        store.setStringMapValue("downloaded_asset_urls_map", bundle_name, bundle_url, "asset_bundles");
    }

    /**
     * Type 0 selects the queued URL map and any other value the downloaded one; a missing map
     * comes back empty, so callers can iterate without null checks.
     */
    public static HashMap<String, String> getAssetUrlMap(int type) {
        HashMap<String, String> assetBundlePaths = null;
        if (type == 0) {
            assetBundlePaths = store.getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map");
        } else {
            assetBundlePaths = store.getStringMap("asset_bundles", "downloaded_asset_urls_map");
        }
        Log.d("download", "requesting map :" + assetBundlePaths);
        if (assetBundlePaths == null) {
            Log.d("download", "Asset url map was null, setting it to empty for type " + type);
            assetBundlePaths = new HashMap<String, String>();
        }
        return assetBundlePaths;
    }

    public static Long incrementProgressAssetBundles() {
        // Adds one to the progress counter, passing 0 as the default the store call receives.
        return store.incrementLongByOne("asset_bundles", "progress_asset_bundles", false, 0L);
    }

    public static Long getTotalAssetBundles() {
        Long totalAssets = store.getLong("asset_bundles", "total_asset_bundles", false, 0L);
        Log.d("download", "total assets in stringified form:" + totalAssets);
        // Both branches return the same value: a stored 0 and a missing key, which defaults to 0,
        // both yield 0.
        if (totalAssets == 0)
            return Long.valueOf(0);
        else return totalAssets;
    }

    public static void setBytesDownloaded(String bundle_name, Long sizeLong) {
        Log.d("download", "setting donwloaded bytes for:" + bundle_name + " size:" + sizeLong);
        // Sets this bundle's entry in the bytes_downloaded map, next to the bytes_total map
        // written by prepareDownloadMap.
        store.setLongMapValue("bytes_downloaded", bundle_name, sizeLong, "coma_load_op");
        Log.d("download", "progress map:" + store.getLongMap("coma_load_op", "bytes_downloaded"));
    }

    /**
     * Clears the total and downloaded byte maps, the downloaded URL map and both counters, but
     * leaves the queued URL map and the download status in place.
     */
    public static void resetDownloadKeys() {
        Log.d("download", "resetting keys post migrations");
        store.deleteByPrefix("coma_load_op", "bytes_total");
        Log.d("download", "deleting the downloaded map");
        store.deleteByPrefix("asset_bundles", "downloaded_asset_urls_map");
        store.deleteByPrefix("coma_load_op", "bytes_downloaded");
        store.deleteKey("asset_bundles", "progress_asset_bundles", false);
        store.deleteKey("asset_bundles", "total_asset_bundles", false);
    }

    public static void removeToBeDownloadedAssetUrl(String bundle_name) {
        // Deletes one bundle's entry from the queued map, so getAssetUrlMap(0) stops returning it.
        store.deletePrefixedKey("asset_bundles", "to_be_downloaded_asset_urls_map", bundle_name);
    }

    public static void setNeedToDownloadAssets(boolean needtoDownloadAssets) {
        store.setBool("need_to_download_assets", needtoDownloadAssets, "coma_load_op", false);
    }

    public static void setNeedToMigrate(boolean needToMigrate) {
        store.setBool("need_to_migrate", needToMigrate, "coma_load_op", false);
    }

    public static int getDownloadStatus() {
        int v = store.getInt("coma_load_op", "asset_download_status", false, -1);
        // no stored status means the download is yet to be started
        if (v == -1)
            return 3;
        else return v;
    }

    /**
     * Linear, case-sensitive search returning the first matching position, or -1 when absent; a
     * null value throws NullPointerException.
     */
    public static int indexOfVariant(String[] arr, String value) {
        for (int k = 0; k < arr.length; k++) {
            if (value.equals(arr[k]))
                return k;
        }
        return -1;
    }
}
