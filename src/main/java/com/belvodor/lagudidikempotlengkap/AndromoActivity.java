/*
 * Every screen shares one lifecycle here. onCreate initialises NetworkUtils, asks the subclass for
 * its layout and installs the toolbar. onPostCreate derives the toolbar colours from the theme and
 * queues the ad hook, and onDestroy cancels that hook. The toolbarReady flag carries what onCreate
 * achieved into onPostCreate, so colours are reported only when a toolbar was really installed.
 * ParentChecker reads a screen's getParentClassNamesArray to test whether any listed parent
 * exists.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. onCreate lets the screen set its layout through the setContentView() hook,
 * then makes the layout's toolbar the action bar. Up is shown only when a parent screen can be
 * reached. The toolbar colours are handed to the screen once its own onCreate is done, and ads may
 * load after that.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Posts run on the UI thread, and the same handler cancels the pending ad load in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only when onCreate found R.id.toolbar and installed it; onPostCreate checks it before
     * reporting colours.
     */
    private boolean toolbarReady;

    /**
     * Kept as one instance so removeCallbacks in onDestroy can match the exact Runnable that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    //-----------------------------------------------------------------------------------------------------------------
    // Hooks of the screens
    //-----------------------------------------------------------------------------------------------------------------

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    // Class names of the screens that Up may lead to, the first reachable one wins.
    public abstract String[] getParentClassNamesArray();

    // -1 means no colour for either value.
    protected abstract void onToolbarSwatchReady(int backgroundColour, int titleColour);

    //-----------------------------------------------------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkUtils.init(this);

        // The subclass must inflate its layout here, because findViewById below searches it; a
        // layout without R.id.toolbar leaves toolbarReady false.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // The Up arrow follows isParentReachable, evaluated here once per creation.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }

                toolbarReady = true;
            }
        }
    }

    // The swatch comes after the screen's onCreate, because the screens tint views they inflate
    // there. Ads are then loaded once, on the next pass of the main loop.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbarReady) {
            int backgroundColour = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
            // Stays -1 unless the theme names a toolbar_theme resource whose base colour can be
            // read.
            int titleColour = -1;
            int toolbarTheme = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);

            // A 0 resource id is treated as no toolbar theme, leaving the title colour at -1.
            if (toolbarTheme != 0) {
                titleColour = ThemeUtils.getBaseColor(ThemeUtils.getThemeFromResource(this, toolbarTheme));
            }

            // getThemeColor gives 0 when the theme has no primary colour.
            onToolbarSwatchReady(backgroundColour == 0 ? -1 : backgroundColour, titleColour);
        }

        // Posted whether or not a toolbar was installed.
        handler.post(delayedAdLoad);
    }

    // No analytics service is here: the screen's type and title are only read, and sent nowhere.
    @Override
    protected void onStart() {
        super.onStart();

        getActivityTypeForAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so an ad load still queued when the screen is destroyed
        // never runs.
        handler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    // The base has no ads of its own; the screens load theirs after calling this.
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the activity title, and the action bar title too when a support action bar exists.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Menu
    //-----------------------------------------------------------------------------------------------------------------

    // The screens inflate their own menu first. The flag asks for the base's own items, and the
    // base has none to add.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Parent checker
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * A parent is reachable when its class is built into the app and the manifest declares it as an
     * activity. The style names the look the parent is drawn in; it does not change which parent is
     * found.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // An activity that is not an AndromoActivity has no list, so the loop is skipped and
            // false is returned.
            String[] names = (activity instanceof AndromoActivity) ? ((AndromoActivity)activity).getParentClassNamesArray() : null;

            // Names are tried in order, and the first one that passes both checks returns true; an
            // empty array gives false.
            for (int i = 0; (names != null) && (i < names.length); i++) {
                try {
                    // Passing false for initialize loads the class without running its static
                    // initialisers, so only its presence is tested.
                    Class.forName(names[i], false, activity.getClassLoader());
                    // Flag 0 asks for no extra metadata; the call throws NameNotFoundException
                    // when the manifest does not declare the component.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0);

                    return true;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not built in or not declared: the next name is tried.
                }
            }

            return false;
        }
    }
}
