/*
 * Tests the ad library. AdConfig.update accepts or ignores a new set of values by comparing ad1.
 * AdBanner has a view only when conditions allow, and the test checks what its views show and
 * open. DownloadService fetches into the cache and logs the outcome. Each test starts from a
 * cleared AdConfig singleton, and nothing is fetched from the ad host: tests create cache files
 * themselves or use the local server.
 */
package com.valvofen.adlib;

import static com.renlara.TestSupport.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renlara.TestSupport;
import com.renlara.photoeditor.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdLibTest {
    private static final String IMAGE = "http://ads.test/a.png";
    private static final String STORE = "market://details?id=com.other.app";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetAdConfig();
    }

    @Test
    public void higherVersionReplacesFieldsAndFetchesImage() {
        AdConfig config = AdConfig.getInstance();
        config.update(map("ad1", "1", "ad2", "Old", "ad3", "Old text"));
        // The first set has no ad4, so no download service is started.
        assertNull(shadowOf(app).getNextStartedService());
        // ad1 of 2 beats 1, so the whole set is replaced: ad3, absent now, reads null, and the new
        // ad4 starts a download.
        config.update(map("ad1", "2", "ad2", "New", "ad4", IMAGE));
        assertEquals("New", config.getValue("ad2"));
        assertNull(config.getValue("ad3"));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(IMAGE, download.getStringExtra("xcv"));
        // xcv carries the image URL, and asdf the cache file derived from it.
        assertEquals(AdBanner.getCacheFile(IMAGE).getPath(), download.getStringExtra("asdf"));
    }

    @Test
    public void equalLowerOrNonNumericVersionChangesNothing() {
        AdConfig config = AdConfig.getInstance();
        config.update(map("ad1", "2", "ad2", "Kept"));
        // An equal, a lower and a non-numeric ad1 are each ignored, ad4 included.
        for (String version : new String[]{"2", "1", "x"}) {
            config.update(map("ad1", version, "ad2", "Other", "ad4", IMAGE));
        }
        assertEquals("Kept", config.getValue("ad2"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void readyBannersShowTextsAndOpenStore() throws Exception {
        AdConfig.getInstance().update(map("ad1", "1", "ad2", "Title", "ad3", "Text", "ad4", IMAGE,
                "ad5", "com.other.app", "ad6", STORE, "ad8", "Get it"));
        // An empty file at the cache path is enough for the banner to count as ready.
        AdBanner.getCacheFile(IMAGE).createNewFile();
        View large = new AdBanner(true).createView(new FrameLayout(app));
        View small = new AdBanner(false).createView(new FrameLayout(app));
        assertEquals("Title", text(large, R.id.e8));
        assertEquals("Text", text(large, R.id.e9));
        assertEquals("Get it", text(large, R.id.e_));
        assertEquals("Title", text(small, R.id.e8));
        // The small banner shows the jb string in e_ rather than the ad8 text.
        assertEquals(app.getString(R.string.jb), text(small, R.id.e_));

        // A click opens the ad6 URI with ACTION_VIEW, limited to the Play Store package.
        large.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(STORE, open.getDataString());
        assertEquals("com.android.vending", open.getPackage());
    }

    @Test
    public void bannerIsNotReadyWithoutImageOrWhenAppIsInstalled() throws Exception {
        AdConfig.getInstance().update(map("ad1", "1", "ad4", IMAGE, "ad5", "com.other.app", "ad6", STORE));
        // Drops the download started by update, so the next service seen is the one createView
        // starts.
        shadowOf(app).clearStartedServices();
        assertNull(new AdBanner(true).createView(new FrameLayout(app)));
        // With no cached image there is no view, and createView starts the download again.
        assertEquals(IMAGE, shadowOf(app).getNextStartedService().getStringExtra("xcv"));

        AdBanner.getCacheFile(IMAGE).createNewFile();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The image is cached now, but the ad5 package is installed, so there is still no view.
        assertNull(new AdBanner(true).createView(new FrameLayout(app)));
    }

    @Test
    public void serviceFetchesOnlyNewFilesInCacheAndLogsOutcome() throws Exception {
        HttpServer server = TestSupport.serve();
        try {
            String url = TestSupport.url(server, "/img");
            File cached = AdBanner.getCacheFile(url);
            // A new file inside the cache directory gets fetched.
            runService(url, cached.getPath());
            assertArrayEquals(TestSupport.IMAGE, Files.readAllBytes(cached.toPath()));

            Files.write(cached.toPath(), new byte[]{1});
            runService(url, cached.getPath());
            // An existing file is left alone: the one byte written survives.
            assertArrayEquals(new byte[]{1}, Files.readAllBytes(cached.toPath()));
            File outside = new File(app.getCacheDir(), "../outside");
            runService(url, outside.getPath());
            // A path that resolves outside the cache directory gets no file written.
            assertFalse(outside.exists());
            // /missing answers 404, which logs a failure.
            runService(TestSupport.url(server, "/missing"), AdBanner.getCacheFile("missing").getPath());
        } finally {
            server.stop(0);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            logged.add(item.msg);
        }
        // Only the first fetch and the 404 are logged; the skipped requests log nothing.
        assertEquals(2, logged.size());
        // EventLogger joins three parts with single spaces, so the trailing space means an empty
        // third part.
        assertEquals("Download OK ", logged.get(0));
        assertTrue(logged.get(1).startsWith("Download Failed 404-"));
    }

    private void runService(String url, String path) {
        DownloadService.start(app, url, path);
        // start only records the Intent under Robolectric; it is taken back here.
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so the work is done before
        // runService returns.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
