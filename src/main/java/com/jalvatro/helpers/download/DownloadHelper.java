/*
 * Queues an .apk download with the system DownloadManager. downloadApk first checks the suffix,
 * then URL-decodes the address for the request and takes the file name from the last path segment
 * of the raw URL. It enqueues a request that saves into the public Downloads folder, shows a
 * notification when done and carries a Basic Authorization header. The singleton keeps no state
 * between calls.
 */
package com.jalvatro.helpers.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.jalvatro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import timber.log.Timber;

public class DownloadHelper {

    /**
     * The instance is built when getInstance first touches this holder class, so creation is lazy
     * and made thread-safe by class initialization.
     */
    private static class SingletonHolder {
        private static final DownloadHelper instance = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void downloadApk(Context context, String url) {
        // Only URLs ending in ".apk" go on and any other URL does nothing; url must not be null.
        if (url.endsWith(".apk")) {
            String decodeUrl = getDecodeUrl(url);
            String fileName = getFileName(url);
            // Both helpers return null when they fail, and the request is built only when both
            // results are non-empty.
            if (!TextUtils.isEmpty(decodeUrl) && !TextUtils.isEmpty(fileName)) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(decodeUrl));
                request.setDescription(context.getString(R.string.casino_apk_description));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        getFileName(url));
                // The value is "Basic " followed by the Base64 of the two strings joined by a
                // colon; NO_WRAP keeps it on one line without the trailing newline a header value
                // cannot hold.
                String authToken =
                        "Basic "
                                + Base64.encodeToString(
                                String.format("%s:%s", "API_USERNAME", "API_PASSWORD")
                                        .getBytes(),
                                Base64.NO_WRAP);
                request.addRequestHeader("Authorization", authToken);

                DownloadManager manager =
                        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            }
        }
    }

    private String getDecodeUrl(String url) {
        String updateUrl = null;
        try {
            // Percent escapes are resolved, for example "my%20app.apk" becomes "my app.apk"; on
            // UnsupportedEncodingException the result stays null.
            updateUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Cant decode url: " + url);
            e.printStackTrace();
        }
        return updateUrl;
    }

    private String getFileName(String url) {
        String name = null;

        try {
            name = url.substring(url.lastIndexOf("/") + 1, url.length());
        } catch (Exception e) {
            Timber.e("Cant extract apk name from url: " + url);
        }
        return name;
    }
}
