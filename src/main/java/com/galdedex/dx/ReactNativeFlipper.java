package com.galdedex.dx;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {

    /**
     * Does nothing. Both arguments are ignored, so any caller's call has no effect.
     */
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        // Flipper is not initialized in this build.
    }
}
