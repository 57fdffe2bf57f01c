/*
 * Keeps the photo save directory in the default shared preferences under "SAVEPATH", falling back
 * to a folder on external storage when none is stored.
 */
package com.renlara.photoeditor.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.renlara.base.baselib.file.FileUtils;

/**
 * 图片保存路径存储
 *
 */

public class SavePathStore {

    /**
     * Computed once when the class loads; PhotoFileCreator also uses it as the fallback when the
     * stored path fails.
     */
    public static String defaultSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PhotoEditorPro";//默认路径

    /**
     * 获取图片保存路径
     *
     * @param context Context
     * @return 返回存储的路径（未设置时为默认路径），如果路径不存在，先尝试创建该目录
     */
    public static String getSavePath(Context context) {
        String pathStr = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("SAVEPATH", defaultSavePath);
        if (!FileUtils.exists(pathStr)) {
            // The result is ignored, so the returned path may still not exist; callers must check.
            FileUtils.createDir(pathStr);
        }
        return pathStr;
    }

    public static void setSavePath(Context context, String path) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SAVEPATH", path);
        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // next getSavePath already sees the new path.
        editor.apply();
    }
}
