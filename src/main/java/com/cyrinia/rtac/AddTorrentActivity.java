/*
 * Builds the add-torrent screen from one of two sources. The first is explicit extras naming a
 * client, a URI type and a URI string. The second is the intent's data URI, paired with the client
 * for the last selected account in preferences. A file, magnet or content URI maps to a fragment
 * URI type. Any other URI, or an RtacException while building the client, finishes the activity
 * without showing a fragment. Pre-Honeycomb restores re-add the restored fragment under its tag,
 * and Up navigation is enabled on every path.
 */
package com.cyrinia.rtac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;
import com.cyrinia.rtac.app.MainPreferenceActivity;
import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.AddTorrentFragment;
import com.cyrinia.rtac.tools.Utils;

public class AddTorrentActivity extends RtacActivity {
    /**
     * All three extra keys must be present for the extras path to be taken; if any is missing, the
     * intent data is read instead.
     */
    public static final String EXTRA_TRANSMISSION_CLIENT = "extra_transmisison_client";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_URI = "extra_uri";

    private static final String SCHEME_HTTP = "http";

    private static final String SCHEME_MAGNET = "magnet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //Display the add torrent fragment from the extras or the intent data
            Intent intent = getIntent();
            try {
                TransmissionClient transmissionClient = null;
                // -1 means no supported URI was found; this value or a null uri makes the activity
                // finish below.
                int type = -1;
                String uri = null;

                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(EXTRA_TRANSMISSION_CLIENT) && extras.containsKey(EXTRA_TYPE) && extras.containsKey(EXTRA_URI)) {
                    transmissionClient = extras.getParcelable(EXTRA_TRANSMISSION_CLIENT);
                    type = extras.getInt(EXTRA_TYPE);
                    uri = extras.getString(EXTRA_URI);
                } else {
                    // Without the three extras, the client is built from the account that was
                    // selected last.
                    SharedPreferences prefs = MainPreferenceActivity.getLastAccountSelectedSharedPreferences(AddTorrentActivity.this);
                    transmissionClient = AccountsPreferenceActivity.getTransmissionClient(AddTorrentActivity.this, prefs);
                    Uri uriUri = intent.getData();
                    if (uriUri != null) {
                        Utils.log("Intent Uri : : : "+uriUri.toString());
                        String scheme = uriUri.getScheme();
                        if (scheme != null) {
                            // A file path, a magnet URI string or a content URI string. Any other
                            // scheme leaves type at -1, so the activity finishes.
                            if (scheme.equals("file")) {
                                type = AddTorrentFragment.URI_TYPE_FILE;
                                uri = uriUri.getPath();
                                intent.setData(null);
                            } else if (scheme.equals(SCHEME_MAGNET)) {
                                type = AddTorrentFragment.URI_TYPE_MAGNET;
                                uri = uriUri.toString();
                                intent.setData(null);
                            } else if (scheme.equals("content")) {
                                type = AddTorrentFragment.URI_TYPE_CONTENT;
                                uri = uriUri.toString();
                                intent.setData(null);
                            }
                        }
                    }
                }

                // An http URI, for example, matches no branch above, so type stays -1 and the
                // activity finishes instead of showing a fragment.
                if (type != -1 && uri != null) {
                    AddTorrentFragment f = AddTorrentFragment.newInstance(transmissionClient, type, uri);
                    addRootFragment(f, "fragment_add_torrent");
                } else {
                    finish();
                }
            } catch (RtacException e) {
                // Failing to build the client also ends the activity, after the stack trace is
                // printed.
                e.printStackTrace();
                finish();
            }
        } else if (!sOnHoneycomb) {
            //Re-add the restored fragment before Honeycomb
            AddTorrentFragment frg = (AddTorrentFragment) getSupportFragmentManager().findFragmentByTag("fragment_add_torrent");
            getSupportFragmentManager().beginTransaction().remove(frg).commit();
            addRootFragment(frg, "fragment_add_torrent");
        }
        // Runs on every path, including after finish() has been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
