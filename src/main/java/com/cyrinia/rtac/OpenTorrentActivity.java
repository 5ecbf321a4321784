/*
 * Shows the open-torrent fragment for the client passed in the intent extra. It builds the
 * fragment on first launch; on pre-Honeycomb restores it removes the restored instance and adds it
 * back under the same tag. Up navigation is enabled afterwards.
 */
package com.cyrinia.rtac;

import android.os.Bundle;

import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.OpenTorrentFragment;

public class OpenTorrentActivity extends RtacActivity {
    public final static String EXTRA_TRANSMISSION_CLIENT = "extra_transmisison_client";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //Display the open torrent fragment
            TransmissionClient transmissionClient = getIntent().getParcelableExtra(EXTRA_TRANSMISSION_CLIENT);
            OpenTorrentFragment f = OpenTorrentFragment.newInstance(transmissionClient);
            addRootFragment(f, "open_torrent_fragment");
        } else if (!sOnHoneycomb) {
            //Re-add the restored fragment before Honeycomb
            OpenTorrentFragment frg = (OpenTorrentFragment) getSupportFragmentManager().findFragmentByTag("open_torrent_fragment");
            getSupportFragmentManager().beginTransaction().remove(frg).commit();
            addRootFragment(frg, "open_torrent_fragment");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
