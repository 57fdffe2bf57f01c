/*
 * Checks SavePathStore and PhotoFileCreator under Robolectric. The default save path is returned
 * and created until another path is stored, and new photos get a numbered name in the stored path.
 * An unusable stored path falls back to the default and stores it, and the result is null when the
 * default is unusable too. setUp points defaultSavePath at this test's external storage.
 */
package com.renlara.photoeditor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoFileCreatorTest {
    private Application app;
    private File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // Set once at class load, in whichever test's storage came first.
        assertEquals("PhotoEditorPro", new File(SavePathStore.defaultSavePath).getName());
        SavePathStore.defaultSavePath = new File(storage, "PhotoEditorPro").getPath();
    }

    @Test
    public void savePathIsDefaultUntilOneIsStoredAndIsCreated() {
        assertEquals(SavePathStore.defaultSavePath, SavePathStore.getSavePath(app));
        // getSavePath has also created the directory it returns.
        assertTrue(new File(SavePathStore.defaultSavePath).isDirectory());
        String stored = new File(storage, "Mine").getPath();
        SavePathStore.setSavePath(app, stored);
        assertEquals(stored, SavePathStore.getSavePath(app));
        // Storing a path leads to its directory being created as well.
        assertTrue(new File(stored).isDirectory());
    }

    @Test
    public void createsNewNamedPhotoInStoredPath() {
        String stored = new File(storage, "Mine").getPath();
        SavePathStore.setSavePath(app, stored);
        File photo = PhotoFileCreator.createPhotoFile(app);
        assertEquals(stored, photo.getParent());
        // PhotoEditor_, then two groups of eight digits, then .jpg.
        assertTrue(photo.getName().matches("PhotoEditor_\\d{8}_\\d{8}\\.jpg"));
        // createPhotoFile makes the empty file, not only its name.
        assertTrue(photo.isFile());
    }

    @Test
    public void unusableStoredPathFallsBackToDefaultAndStoresIt() throws Exception {
        File plainFile = new File(storage, "plain");
        plainFile.createNewFile();
        // The stored path lies under a regular file, so that directory can't be made.
        SavePathStore.setSavePath(app, new File(plainFile, "Mine").getPath());
        assertEquals(SavePathStore.defaultSavePath, PhotoFileCreator.createPhotoFile(app).getParent());
        // The fallback is written back as the stored path.
        assertEquals(SavePathStore.defaultSavePath, SavePathStore.getSavePath(app));

        SavePathStore.setSavePath(app, new File(plainFile, "Mine").getPath());
        SavePathStore.defaultSavePath = new File(plainFile, "PhotoEditorPro").getPath();
        // With the default unusable too, there is nowhere to create the photo.
        assertNull(PhotoFileCreator.createPhotoFile(app));
    }
}
