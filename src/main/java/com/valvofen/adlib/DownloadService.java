/*
 * Downloads a file in the background on request. start() packs the URL and target path into an
 * intent, and the IntentService passes each intent, one at a time, to onHandleIntent on its worker
 * thread. A download runs only when the target resolves inside one of the app's cache directories
 * and does not exist yet, and its outcome is logged as an event.
 */
package com.valvofen.adlib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.renlara.base.analytics.EventLogger;
import com.renlara.base.baselib.net.Downloader;

import java.io.File;
import java.io.IOException;

public class DownloadService extends IntentService {
    public static void start(Context context, String url, String path) {
        Intent intent = new Intent(context, DownloadService.class);
        // onHandleIntent acts only on intents with this action and reads these same two extra
        // keys.
        intent.setAction("sdoxwaf23ds");
        intent.putExtra("xcv", url);
        intent.putExtra("asdf", path);
        context.startService(intent);
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("sdoxwaf23ds".equals(action)) {
                final String url = intent.getStringExtra("xcv");
                final String path = intent.getStringExtra("asdf");
                handleDownloadFile(url, path);
            }
        }
    }

    private void handleDownloadFile(String url, String path) {
        if (url != null && path != null) {
            File file = new File(path);
            // Paths outside the cache directories are dropped without any log.
            if (!isInCacheDir(file)) {
                return;
            }
            if (!file.exists()) {
                final Downloader downloader = new Downloader(url, path,
                        new Downloader.Callback() {
                            @Override
                            public void onProgress(int percent) {

                            }

                            @Override
                            public void onSuccess(String file) {
                                EventLogger.log("Download", "OK", "");
                            }

                            @Override
                            public void onFailure(int errCode, Exception e) {
                                EventLogger.log("Download", "Failed", errCode + (e == null ? "-null" : ("-" + e.getMessage())));
                            }
                        });
                // Called directly because this already runs on the service's worker thread; the
                // next intent is handled only after it returns.
                downloader.run();
            }
        }
    }

    private boolean isInCacheDir(File file) {
        try {
            // The canonical form resolves ".." and symbolic links before the prefix test.
            String target = file.getCanonicalPath();
            return isInside(target, getExternalCacheDir()) || isInside(target, getCacheDir());
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInside(String target, File dir) throws IOException {
        if (dir == null) {
            return false;
        }
        String base = dir.getCanonicalPath();
        // The added separator stops a sibling such as .../cache2 from matching base .../cache, and
        // the base directory itself does not count as inside.
        return target.startsWith(base + File.separator);
    }
}
