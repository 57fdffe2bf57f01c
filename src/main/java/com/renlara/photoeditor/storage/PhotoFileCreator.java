/*
 * Creates an empty, uniquely named JPEG file for a new photo in the stored save directory. When
 * that directory can't be created or the file can't be made there, it falls back to the default
 * directory and stores that as the new setting. Returns null when neither directory works.
 */
package com.renlara.photoeditor.storage;

import android.content.Context;
import android.text.format.DateFormat;

import com.renlara.base.baselib.file.FileUtils;

import java.io.File;

public class PhotoFileCreator {
    public static File createPhotoFile(Context context) {
        String savePath = SavePathStore.getSavePath(context);
        // getSavePath has already tried to create the directory; this second attempt decides
        // whether to switch to the default.
        if (!FileUtils.exists(savePath)) {
            if (!FileUtils.createDir(savePath)) {
                savePath = SavePathStore.defaultSavePath;
                if (!FileUtils.exists(savePath)) {
                    if (FileUtils.createDir(savePath)) {
                        SavePathStore.setSavePath(context, savePath);
                    } else {
                        return null;
                    }
                } else {
                    SavePathStore.setSavePath(context, savePath);
                }
            }
        }

        String imageName = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis()) +
                String.valueOf(System.currentTimeMillis() % 90 + 10);
        String imagePath = FileUtils.createFile(savePath + File.separator + "PhotoEditor_" + imageName + ".jpg");
        // A null path means creation failed; the same name is then tried in the default directory.
        if (imagePath == null) {
            savePath = SavePathStore.defaultSavePath;
            imagePath = FileUtils.createFile(savePath + File.separator + "PhotoEditor_"
                    + imageName + ".jpg");
            if (imagePath == null) {
                return null;
            } else {
                SavePathStore.setSavePath(context, savePath);
            }
        }
        return new File(imagePath);
    }
}
