package com.renbevo.mp3.converter.mp3videoconverter;

import android.util.Log;

/**
 * Records each screen and action. Stand-in for the analytics service, which is not rebuilt: the
 * event is logged.
 */
public class Analytics {
    /**
     * One instance exists, made when the class loads; callers reach it through getInstance.
     */
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Only writes the page and action to logcat under the tag Analytics.
     */
    public void trackEvent(String page, String action) {
        Log.i("Analytics", page + ": " + action);
    }
}
