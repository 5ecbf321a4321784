/*
 * Base class for the app's action-bar screens. It reads the analytics opt-in once at creation,
 * then reports activity start and stop to EasyTracker only when that opt-in is on. Selecting home
 * closes the screen. Subclasses add their first fragment through addRootFragment, which picks the
 * content container by API level.
 */
package com.cyrinia.rtac.app;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.cyrinia.rtac.debug.AnalyticsExceptionParser;
import com.cyrinia.rtac.R;

public abstract class RtacActivity extends ActionBarActivity {
    /**
     * On Honeycomb and later the platform content view can hold fragments directly; earlier
     * versions use the compat action bar's container.
     */
    protected static boolean sOnHoneycomb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

    private boolean mEnableAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to true and is read only here, so a changed setting takes effect the next time
        // an activity is created.
        mEnableAnalytics = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(MainPreferenceActivity.KEY_ENABLE_ANALYTICS, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mEnableAnalytics) {
            // The cast requires the default uncaught-exception handler to be an ExceptionReporter;
            // the parser then shapes the crash reports it sends.
            EasyTracker.getInstance(this).activityStart(this);
            ((ExceptionReporter) Thread.getDefaultUncaughtExceptionHandler()).setExceptionParser(new AnalyticsExceptionParser());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mEnableAnalytics) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Home or up closes this activity instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The fragment is added with a tag so callers can find it again through the fragment manager.
     */
    protected void addRootFragment(final Fragment fragment, final String tag) {
        if (sOnHoneycomb) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentViewCompat(), fragment, tag).commit();
        } else {
            // Before Honeycomb the compat content view is only available once the layout is posted.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction()
                            .add(getContentViewCompat(), fragment, tag).commit();
                }
            });
        }
    }

    private static int getContentViewCompat() {
        return sOnHoneycomb ? android.R.id.content : R.id.action_bar_activity_content;
    }
}
