/*
 * Static lookups of the app's identity for code that addresses apps by index; getAppIndex ignores
 * its Context, and getName ignores its index.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;

/**
 * The app's index and name. This build holds a single app, so its index is 0 and every index
 * names it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppIndex(Context context) {
        return 0;
    }

    // The label the manifest gives the application.
    public static String getName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
