/*
 * Holds the current promotion values in a private preferences file and replaces them when a newer
 * numbered set arrives. update() accepts a set only if its "ad1" version is greater than the
 * stored one. It then clears the old values, writes the new fields and starts prefetching the
 * image through DownloadService. AdBanner reads the values through getValue().
 */
package com.valvofen.adlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

public class AdConfig {
    private SharedPreferences prefs;
    private static AdConfig instance;

    /**
     * Created on first use; AppContextHolder.setContext must have been called before that, since
     * the constructor reads its context.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    private AdConfig() {
        prefs = AppContextHolder.getContext().getSharedPreferences("adEx", Context.MODE_PRIVATE);
    }

    public void update(Map<String, String> fields) {
        if (fields != null && !fields.isEmpty()) {
            String versionStr = fields.get("ad1");
            if (versionStr != null) {
                int version;
                try {
                    version = Integer.parseInt(versionStr);
                } catch (NumberFormatException e) {
                    // A non-numeric version becomes -1, which is never above the stored value (0
                    // when none), so such an update is ignored.
                    version = -1;
                }
                int oldVersion = prefs.getInt("ad1", 0);
                // e.g. with 3 stored, an incoming "4" replaces everything, while "3" or "2"
                // changes nothing.
                if (version > oldVersion) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clearing first drops keys the new set leaves out, so no field from an older
                    // set survives.
                    editor.clear();
                    editor.putInt("ad1", version);
                    putAdFields(fields, editor);
                    editor.apply();
                    // apply() has already updated the in-memory values, so this reads the new
                    // image URL.
                    String imgSrc = getValue("ad4");
                    if (imgSrc != null) {
                        File file = AdBanner.getCacheFile(imgSrc);
                        if (file != null) {
                            DownloadService.start(AppContextHolder.getContext(), imgSrc, file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    String getValue(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Copies keys ad2 to ad8 only when present; absent ones stay unset and getValue returns null
     * for them.
     */
    private void putAdFields(Map<String, String> fields, SharedPreferences.Editor editor) {
        String str;
        str = fields.get("ad2");
        if (str != null) {
            editor.putString("ad2", str);
        }
        str = fields.get("ad3");
        if (str != null) {
            editor.putString("ad3", str);
        }
        str = fields.get("ad4");
        if (str != null) {
            editor.putString("ad4", str);
        }
        str = fields.get("ad5");
        if (str != null) {
            editor.putString("ad5", str);
        }
        str = fields.get("ad6");
        if (str != null) {
            editor.putString("ad6", str);
        }
        str = fields.get("ad7");
        if (str != null) {
            editor.putString("ad7", str);
        }
        str = fields.get("ad8");
        if (str != null) {
            editor.putString("ad8", str);
        }
    }
}
