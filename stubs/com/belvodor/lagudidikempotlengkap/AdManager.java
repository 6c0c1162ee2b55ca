package com.belvodor.lagudidikempotlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here. It loads no ads: the layout the screens
 * keep for ads stays empty, and resuming does nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
