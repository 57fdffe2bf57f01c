/*
 * Shows a cover image above an ad banner: onCreate hands the cover view to a CoverImageLoader and
 * starts its load, then adds a large AdBanner view to the banner container if one is ready.
 * onDestroy releases the loader made in onCreate.
 */
package com.renlara.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.renlara.photoeditor.storage.CoverImageLoader;
import com.valvofen.adlib.AdBanner;

public class MainActivity extends Activity {
    private CoverImageLoader coverImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        coverImageLoader = new CoverImageLoader(findViewById(R.id.cover));
        coverImageLoader.load();
        ViewGroup banner = findViewById(R.id.banner);
        View adView = new AdBanner(true).createView(banner);
        // createView returns null when no ad is ready (AdLibTest shows this for an uncached image
        // or an installed app), and the container is then left empty.
        if (adView != null) {
            banner.addView(adView);
        }
    }

    @Override
    protected void onDestroy() {
        coverImageLoader.release();
        super.onDestroy();
    }
}
