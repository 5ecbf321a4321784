/*
 * Preference-screen counterpart of RtacActivity, with the same analytics opt-in read once at
 * creation, the same EasyTracker start and stop reporting, and home closing the screen. From
 * Honeycomb on it also shows the up arrow in the platform action bar.
 */
package com.cyrinia.rtac.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.cyrinia.rtac.debug.AnalyticsExceptionParser;

public class RtacPreferenceActivity extends PreferenceActivity {
    protected static boolean sOnHoneycomb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

    private boolean mEnableAnalytics;

    /**
     * The annotation covers getActionBar, which is only called after the sOnHoneycomb check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEnableAnalytics = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(MainPreferenceActivity.KEY_ENABLE_ANALYTICS, true);

        if (sOnHoneycomb) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same default-true opt-in as RtacActivity; the cast below again requires an
        // ExceptionReporter as the default uncaught-exception handler.
        if (mEnableAnalytics) {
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
            // Pairs with the up arrow enabled in onCreate, which simply closes this screen.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
