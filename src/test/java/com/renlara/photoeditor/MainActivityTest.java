/*
 * Starts MainActivity under Robolectric with native graphics. It checks which cover is shown, the
 * cover frame height for each screen shape, the ad banner, and how often CoverImageLoader
 * refreshes. setUp swaps AsyncTask.c for an executor that only queues work in downloads, clears
 * the AdConfig singleton, and deletes the cover file found through CoverImageLoader's private
 * coverPath. A cover is matched to its source by colour: shownColor and bundledColors both mask
 * pixels to the bits RGB 565 keeps.
 */
package com.renlara.photoeditor;

import static com.renlara.TestSupport.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlara.TestSupport;
import com.renlara.base.MyApplication;
import com.renlara.base.baselib.common.AsyncTask;
import com.renlara.photoeditor.storage.CoverImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.valvofen.adlib.AdConfig;
import com.valvofen.adlib.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Work handed to AsyncTask.c, in order; a test runs it by hand or just counts it.
     */
    private final List<Runnable> downloads = new ArrayList<>();
    private Application app;
    private File cover;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Queued, not run: the cover server is on the internet.
        AsyncTask.c = downloads::add;
        TestSupport.resetAdConfig();
        // Static path read by reflection; its parent may be missing in a fresh sandbox, and a
        // cover left by an earlier test is removed so each test starts uncached.
        cover = new File((String) field(CoverImageLoader.class, "coverPath").get(null));
        cover.getParentFile().mkdirs();
        cover.delete();
    }

    @Test
    public void startShowsCoverAndReadyLargeBanner() throws Exception {
        // Setting ad4 starts the download service. Creating the file named by its asdf extra makes
        // the banner ready without a fetch.
        AdConfig.getInstance().update(map("ad1", "1", "ad2", "Title", "ad4", "http://ads.test/a.png",
                "ad6", "market://details?id=com.other.app"));
        new File(shadowOf(app).getNextStartedService().getStringExtra("asdf")).createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(app instanceof MyApplication);
        assertSame(app, AppContextHolder.getContext());
        // No cover is cached, so the cover must be one of the bundled raw images.
        assertTrue(bundledColors(R.raw.b, R.raw.c, R.raw.d, R.raw.e, R.raw.f, R.raw.g)
                .contains(shownColor(activity.findViewById(R.id.cover))));
        // One child means createView returned a view.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner)).getChildCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void tallScreenGetsSquareFrameAndSquareCover() throws Exception {
        ImageView view = start();
        // At mdpi, 400dp is 400px wide, and a square frame is also 400px high.
        assertEquals(400, view.getLayoutParams().height);
        // On a tall screen only b, d or f may appear.
        assertTrue(bundledColors(R.raw.b, R.raw.d, R.raw.f).contains(shownColor(view)));
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-mdpi")
    public void wideScreenGetsFourThreeFrameAndWideCover() throws Exception {
        ImageView view = start();
        // An 800px width with a 4:3 frame gives 800 * 3 / 4 = 600.
        assertEquals(600, view.getLayoutParams().height);
        assertTrue(bundledColors(R.raw.c, R.raw.e, R.raw.g).contains(shownColor(view)));
    }

    @Test
    public void cachedCoverIsShownAndUnreadableOneFallsBack() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (OutputStream out = new FileOutputStream(cover)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Magenta 0xFFFF00FF masked with 0xF8FCF8 gives 0xF800F8, which is what a PNG cover
        // decoded through Glide should show.
        assertEquals(Color.MAGENTA & 0xF8FCF8, shownColor(start()));

        // Three bytes that no image decoder accepts make the cached cover unreadable.
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        // Under the default qualifiers the fallback comes from c, e or g, the set the wide-screen
        // test also accepts.
        assertTrue(bundledColors(R.raw.c, R.raw.e, R.raw.g).contains(shownColor(start())));
    }

    @Test
    public void loadRefreshesCoverAtMostEveryTenMinutes() throws Exception {
        HttpServer server = TestSupport.serve();
        try {
            // Never laid out, so Glide never loads into it and leaves no load behind for the next test.
            ImageView view = new ImageView(app);
            view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            CoverImageLoader loader = new CoverImageLoader(view);
            // Points the loader at the local /img instead of its own URL.
            field(CoverImageLoader.class, "unsplashUrl").set(loader, TestSupport.url(server, "/img"));
            loader.load();
            // Runs the queued download on this thread, which writes the image to the cover path.
            downloads.get(0).run();
            assertArrayEquals(TestSupport.IMAGE, Files.readAllBytes(cover.toPath()));

            loader.load();
            // The cover was just written, so a second load queues nothing.
            assertEquals(1, downloads.size());
            // Backdating the file by 11 minutes puts it past ten minutes, so the next load queues
            // a download.
            cover.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
            loader.load();
            assertEquals(2, downloads.size());
        } finally {
            server.stop(0);
        }
    }

    private ImageView start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.cover);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The centre pixel of what Glide shows, cut to RGB 565 as Glide decodes; Glide works on its own
     * threads, so this waits for it.
     */
    private static int shownColor(ImageView view) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds, idling the main looper so results Glide
        // posts there reach the view.
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 8, 8);
        // Draws the drawable into an 8x8 bitmap and samples its centre; the mask keeps the top 5,
        // 6 and 5 bits of red, green and blue.
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4) & 0xF8FCF8;
    }

    private Set<Integer> bundledColors(int... rawIds) {
        Set<Integer> colors = new HashSet<>();
        for (int id : rawIds) {
            // Pixel (0, 0) of each bundled image, masked like shownColor, so a shown cover can be
            // matched to its source.
            colors.add(BitmapFactory.decodeResource(app.getResources(), id).getPixel(0, 0) & 0xF8FCF8);
        }
        return colors;
    }
}
