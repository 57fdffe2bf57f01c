/*
 * Downloads a URL over HttpURLConnection into a temporary file beside the target path, then
 * renames it into place and reports the outcome through an optional callback. run() does all the
 * work on whatever thread calls it, following up to two redirects before reading the body.
 * Failures report -2 for local file problems, the HTTP status when the write fails, or that status
 * (or -1) with the exception when one is thrown. The temporary file is removed in every case.
 */
package com.renlara.base.baselib.net;

import com.renlara.base.baselib.file.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {
    private String url;
    private String targetPath;
    /**
     * Optional; each report below is skipped when it is null.
     */
    private Callback callback;

    public Downloader(String url, String targetPath, Callback callback) {
        this.url = url;
        this.targetPath = targetPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        InputStream is = null;
        // Stays -1 in failure reports when an exception happens before any response code is read.
        int httpCode = -1;
        // Random suffix 0 to 99, e.g. target /x/cover0 may become /x/cover0.tmp57; writing there
        // first means the target only changes after a complete write.
        File tempFile = new File(targetPath + ".tmp" + (int) (Math.random() * 100));
        File tempFileDir = tempFile.getParentFile();
        if (!tempFileDir.isDirectory()) {
            boolean mkdirs = tempFileDir.mkdirs();
            if (!mkdirs) {
                if (callback != null) {
                    callback.onFailure(-2, null);
                }
            }
        }
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            httpCode = conn.getResponseCode();
            // follow at most two redirects
            if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP || httpCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // The Location header must be an absolute URL; new URL throws on a relative value
                // or null, which lands in the catch block with the redirect status as httpCode.
                String location = conn.getHeaderField("Location");
                urlObj = new URL(location);
                conn.disconnect();
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setUseCaches(false);
                conn.connect();
                httpCode = conn.getResponseCode();
                if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP || httpCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    location = conn.getHeaderField("Location");
                    urlObj = new URL(location);
                    conn.disconnect();
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setUseCaches(false);
                    conn.connect();
                    httpCode = conn.getResponseCode();
                }
            }
            is = conn.getInputStream();
            boolean writeResult = IoUtils.writeToFile(is, tempFile);
            if (writeResult) {
                // The temp file is moved onto targetPath only after a full write; a failed rename
                // reports -2, the same code as a failed mkdirs.
                writeResult = tempFile.renameTo(new File(targetPath));
                if (writeResult) {
                    if (callback != null) {
                        callback.onSuccess(targetPath);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(-2, null);
                    }
                }
            } else {
                if (callback != null) {
                    // A failed write reports the HTTP status rather than -2.
                    callback.onFailure(httpCode, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(httpCode, e);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename the temp file no longer exists, so this only removes
            // partial or unrenamed data.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Methods are called on the thread that runs run().
     */
    public interface Callback {
        void onProgress(int percent);

        void onSuccess(String file);

        void onFailure(int httpCode, Exception e);
    }
}
