package com.renlara.base.analytics;

import android.util.Log;

/**
 * Stand-in for an analytics service, which is not part of this project: each event goes to the
 * system log under the tag "EventLogger".
 */
public class EventLogger {
    /**
     * The parts are joined with single spaces, so an empty label leaves a trailing space.
     */
    public static void log(String category, String action, String label) {
        Log.i("EventLogger", category + " " + action + " " + label);
    }
}
