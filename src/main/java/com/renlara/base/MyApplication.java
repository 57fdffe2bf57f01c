/*
 * Before any activity starts, hands the application to the ad library's AppContextHolder and
 * caches the real display width from ScreenUtils, which getScreenWidth then returns.
 */
package com.renlara.base;

import android.app.Application;

import com.renlara.base.ui.display.ScreenUtils;
import com.valvofen.adlib.AppContextHolder;

public class MyApplication extends Application {
    private static int screenWidth;

    public static int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setContext(this);
        screenWidth = ScreenUtils.getScreenSize(this).x;
    }
}
