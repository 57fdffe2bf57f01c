/*
 * Reads display metrics: the full real display size through WindowManager, and the status and
 * navigation bar heights from the framework's own dimen resources.
 */
package com.renlara.base.ui.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * The whole display, status and navigation bars included.
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context.getResources(), "status_bar_height");
    }

    public static int getNavigationBarHeight(Resources resources) {
        return getSystemDimen(resources, "navigation_bar_height");
    }

    /**
     * 0 where the system has no such dimension.
     */
    private static int getSystemDimen(Resources resources, String name) {
        // getIdentifier gives 0 when the framework has no dimen by that name, and the guard
        // returns 0 for it rather than looking up an invalid id.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
