package com.valtavel.khaled.elrrashed;

import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not part of this project: it only writes
 * each event to the log.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
