package com.cyrinia.rtac;

import android.os.Bundle;

import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.DetailsFragment;

/**
 * Shows DetailsFragment for one torrent, taking the torrent id and client from the intent extras.
 */
public class DetailsActivity extends RtacActivity {
    public static final String EXTRA_TRANSMISSION_CLIENT = "transmission_client";
    public static final String EXTRA_TORRENT_ID = "torrent_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //Display the details fragment
            Bundle extras = getIntent().getExtras();
            // The intent must carry extras. The torrent id falls back to NO_ID when its extra is
            // absent.
            DetailsFragment frg = DetailsFragment.newInstance(extras.getLong(EXTRA_TORRENT_ID,DetailsFragment.NO_ID),
                    extras.getParcelable(EXTRA_TRANSMISSION_CLIENT));
            addRootFragment(frg, "fragment_details");
        } else if (!sOnHoneycomb) {
            //Re-add the restored fragment before Honeycomb
            DetailsFragment frg = (DetailsFragment) getSupportFragmentManager().findFragmentByTag("fragment_details");
            // When sOnHoneycomb is false, the restored instance is removed and then re-added under
            // the same tag.
            getSupportFragmentManager().beginTransaction().remove(frg).commit();
            addRootFragment(frg, "fragment_details");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
