/*
 * Stand-in for the Dynatrace Android agent's Callback (not served by the registry). Dynatrace's
 * build-time instrumentation calls it from Application.onCreate; this one does nothing.
 */
package com.dynatrace.android.callback;

import android.app.Application;

public final class Callback {
    private Callback() {
    }

    public static void onCreate(Application application) {
    }
}
