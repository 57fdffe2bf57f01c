/*
 * Builds a promotion view for another app from values stored by AdConfig: a title, a description,
 * a button label, an image and a store link. The constructor decides whether the banner can be
 * shown. It needs both an image URL and a store URL, the promoted package must not be installed,
 * and the image must already be cached; if the image is missing, it starts a background download
 * so a later banner can use it. createView() then inflates the large or small layout and opens the
 * store link on click.
 */
package com.valvofen.adlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlara.base.baselib.common.PackageUtils;
import com.renlara.base.baselib.file.IoUtils;
import com.renlara.photoeditor.R;

import java.io.File;

public class AdBanner {
    private String imageUrl;
    private String imagePath;
    private String packageName;
    private String storeUrl;
    private String title;
    private String description;
    private String buttonText;
    /**
     * True only when the image file already exists in the cache; createView returns null
     * otherwise.
     */
    private boolean ready;
    private boolean large;

    public AdBanner(boolean large) {
        this.large = large;
        imageUrl = AdConfig.getInstance().getValue("ad4");
        storeUrl = AdConfig.getInstance().getValue("ad6");
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(storeUrl)) {
            this.packageName = AdConfig.getInstance().getValue("ad5");
            // With no package name stored, the installed check is skipped and the banner may still
            // show.
            if (this.packageName == null || !PackageUtils.isPackageInstalled(AppContextHolder.getContext(), this.packageName)) {
                File file = getCacheFile(imageUrl);
                if (file != null) {
                    imagePath = file.getAbsolutePath();
                    if (!file.exists()) {
                        // This instance stays not ready and is never shown, but once
                        // DownloadService writes the file, a newly built banner finds it.
                        DownloadService.start(AppContextHolder.getContext(), imageUrl, imagePath);
                    } else {
                        ready = true;
                        title = AdConfig.getInstance().getValue("ad2");
                        description = AdConfig.getInstance().getValue("ad3");
                        buttonText = AdConfig.getInstance().getValue(large ? "ad8" : "ad7");
                        if (buttonText == null) {
                            // A stored label takes precedence; the resource string is used only
                            // when the config has none.
                            buttonText = AppContextHolder.getContext().getString(large ? R.string.gt : R.string.jb);
                        }
                    }
                }
            }
        }
    }

    public View createView(ViewGroup parent) {
        if (!ready) {
            return null;
        }
        View adView = LayoutInflater.from(AppContextHolder.getContext())
                .inflate(large ? R.layout.a2 : R.layout.a3, parent, false);
        ImageView ivIcon = adView.findViewById(R.id.e7);
        TextView tvAppTitle = adView.findViewById(R.id.e8);
        TextView tvAppDesc = adView.findViewById(R.id.e9);
        TextView tvAppInstall = adView.findViewById(R.id.e_);
        // Each view is null-checked, so a layout may leave out any of them.
        if (tvAppTitle != null) {
            tvAppTitle.setText(title);
        }
        if (tvAppDesc != null) {
            tvAppDesc.setText(description);
        }
        if (tvAppInstall != null) {
            tvAppInstall.setText(buttonText);
        }
        if (ivIcon != null) {
            Glide.with(AppContextHolder.getContext())
                    .load(imagePath).fitCenter().into(ivIcon);
        }
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // First tries the store app directly by package. If starting it throws, for
                // example when that app is absent, the link is reopened without a package so any
                // handler can take it, and a second failure is ignored.
                try {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(storeUrl));
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setPackage("com.android.vending");
                    context.startActivity(marketIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(marketIntent);
                    } catch (Exception ignored) {

                    }
                }
            }
        });
        return adView;
    }

    /**
     * Prefers the external cache and returns null when neither cache directory exists.
     * AdConfig.update also calls this to pick where the image is prefetched.
     */
    static File getCacheFile(String url) {
        File cacheDir = AppContextHolder.getContext().getExternalCacheDir();
        if (cacheDir == null || !cacheDir.exists()) {
            cacheDir = AppContextHolder.getContext().getCacheDir();
        }
        if (cacheDir != null && cacheDir.exists()) {
            return new File(cacheDir, IoUtils.toFileName(url));
        }
        return null;
    }
}
