/*
 * Shows the options fragment for the client in the intent extras. It builds the fragment on first
 * launch and reattaches the restored instance under its tag on pre-Honeycomb restores. Up
 * navigation is enabled on all paths.
 */
package com.cyrinia.rtac;

import android.os.Bundle;

import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.OptionsFragment;

public class OptionsActivity extends RtacActivity {
    public static final String EXTRA_TRANSMISSION_CLIENT = "transmission_client";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //Display the options fragment
            Bundle extras = getIntent().getExtras();
            // The intent must carry extras, since getExtras() is used here without a null check.
            OptionsFragment frg = OptionsFragment.newInstance(extras.getParcelable(EXTRA_TRANSMISSION_CLIENT));
            addRootFragment(frg, "fragment_options");
        } else if (!sOnHoneycomb) {
            //Re-add the restored fragment before Honeycomb
            OptionsFragment frg = (OptionsFragment) getSupportFragmentManager().findFragmentByTag("fragment_options");
            getSupportFragmentManager().beginTransaction().remove(frg).commit();
            addRootFragment(frg, "fragment_options");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
