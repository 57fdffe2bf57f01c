/*
 * Shows a cover image in an ImageView: a downloaded file when one exists, otherwise a random
 * bundled image, and refreshes the downloaded file in the background when it is missing or older
 * than ten minutes. The constructor fixes the view height and builds the random-image URL from the
 * screen size. load() picks the image source and may hand a Downloader to a shared executor, which
 * writes the same cover path that the next load() reads. release() detaches the view so later
 * loads and fallbacks do nothing.
 */
package com.renlara.photoeditor.storage;

import android.graphics.Point;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renlara.base.MyApplication;
import com.renlara.base.baselib.common.AsyncTask;
import com.renlara.base.baselib.net.Downloader;
import com.renlara.base.ui.display.ScreenUtils;
import com.renlara.photoeditor.R;

import java.io.File;
import java.util.Locale;

public class CoverImageLoader {
    private ImageView imageView;
    private boolean landscape;
    private String unsplashUrl;
    /**
     * One fixed file reused by every download; each new download replaces it.
     */
    private static final String coverPath = SavePathStore.defaultSavePath + "/.cover/cover0";
    private static final int[] widthSteps = new int[]{800, 1200, 1600};
    /**
     * An index is picked at random in loadFallbackCover. Both arrays are indexed using
     * defaultCoverIds.length, so they must stay the same length.
     */
    private static final int[] defaultCoverIds = new int[]{R.raw.b, R.raw.d, R.raw.f};
    private static final int[] landscapeCoverIds = new int[]{R.raw.c, R.raw.e, R.raw.g};

    public CoverImageLoader(ImageView imageView) {
        this.imageView = imageView;
        Point point = ScreenUtils.getScreenSize(imageView.getContext());
        point.y -= ScreenUtils.getStatusBarHeight(imageView.getContext());
        point.y -= ScreenUtils.getNavigationBarHeight(imageView.getContext().getResources());
        // Usable height over width below 4:3 counts as landscape, e.g. a 1200 px wide screen with
        // 1500 px left after the bars gives 1.25, landscape, while 1080 wide with 1731 usable
        // gives about 1.60, portrait.
        if ((float) point.y / point.x < 1.3333334f) {
            landscape = true;
        }
        // Landscape uses a 4:3 box (width 1200 gives height 900); portrait makes the view square.
        imageView.getLayoutParams().height = landscape ? Math.round(MyApplication.getScreenWidth() * 0.75f) : MyApplication.getScreenWidth();
        int width;
        // Picks the smallest step at least as wide as the screen, capped at 1600: 1080 gives 1200,
        // 800 gives 800, 1440 gives 1600.
        if (MyApplication.getScreenWidth() > widthSteps[1]) {
            width = widthSteps[2];
        } else {
            if (MyApplication.getScreenWidth() > widthSteps[0]) {
                width = widthSteps[1];
            } else {
                width = widthSteps[0];
            }
        }
        // e.g. width 1200 gives 900, so the request asks for 1200x900.
        int height = Math.round(0.75f * width);
        unsplashUrl = String.format(Locale.ENGLISH, "https://source.unsplash.com/random/%dx%d", width, height);
    }

    /**
     * Later load() calls and pending fallbacks see null and do nothing.
     */
    public void release() {
        imageView = null;
    }

    public void load() {
        if (imageView != null) {
            File file = new File(coverPath);
            if (file.exists()) {
                loadCachedFile(file);
            } else {
                loadFallbackCover();
            }
            // For a missing file lastModified() is 0, so the difference is huge and a download
            // starts. An existing file is refreshed only when it is older than 600,000 ms.
            long timeDiff = System.currentTimeMillis() - file.lastModified();
            if (timeDiff > 10 * 60 * 1000) {
                downloadCover();
            }
        }
    }

    private void downloadCover() {
        if (unsplashUrl != null) {
            // No callback is passed, so this loader never learns the result; the new file is only
            // shown by a later load().
            AsyncTask.c.execute(new Downloader(unsplashUrl, coverPath, null));
        }
    }

    private void loadFallbackCover() {
        if (imageView != null) {
            Glide.with(imageView.getContext())
                    .load(landscape ? landscapeCoverIds[(int) (Math.random() * defaultCoverIds.length)] :
                            defaultCoverIds[(int) (Math.random() * defaultCoverIds.length)])
                    .centerCrop().into(imageView);
        }
    }

    private void loadCachedFile(File file) {
        if (imageView != null) {
            // Memory and disk caches are skipped because the path never changes while its content
            // does; a cached entry would keep showing the old image.
            Glide.with(imageView.getContext()).load(file)
                    .centerCrop().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<File, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, File file, Target<GlideDrawable> target, boolean isFirstResource) {
                            // A file that fails to load is replaced by a bundled cover; returning
                            // false still lets Glide apply its own error handling.
                            loadFallbackCover();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean
                                isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
        }
    }
}
