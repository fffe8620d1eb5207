/*
 * Reads an activity's default display through its window manager. Width and height both go through
 * one helper that fills a fresh DisplayMetrics, while the navigation-bar height compares the real
 * full-screen metrics against the usable ones.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Screen sizes in pixels for an activity's display. Width and height are the area the app may
 * draw in, so the navigation bar is not part of the height.
 */
public class DimensionManager {

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    /**
     * The part of the real display height that the app cannot use; 0 when there is no navigation
     * bar at the bottom.
     */
    public static int getNavBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Example: a real height of 2340 and a usable height of 2208 give 132. Math.max turns a
        // negative difference into 0, so the result is never below zero.
        return Math.max(0, realMetrics.heightPixels - metrics.heightPixels);
    }

    /**
     * Each call fills a new DisplayMetrics, so every width or height query reads the display again
     * and keeps no cached value.
     */
    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
