/*
 * Static slot for the Context that AdConfig, AdBanner and DownloadService read; it must be set
 * before they are used.
 */
package com.valvofen.adlib;

import android.content.Context;

public class AppContextHolder {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }
}
