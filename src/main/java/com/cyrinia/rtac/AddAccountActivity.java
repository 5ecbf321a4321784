/*
 * Hosts the account-creation fragment as the activity's root content. A fresh start creates a new
 * fragment. A pre-Honeycomb restore detaches the instance the system restored and adds that same
 * instance back under its tag.
 */
package com.cyrinia.rtac;

import android.os.Bundle;

import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.AddAccountFragment;

public class AddAccountActivity extends RtacActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //Display the add account fragment
            addRootFragment(AddAccountFragment.newInstance(), "fragment_add_account");
        } else if (!sOnHoneycomb) {
            //Re-add the restored fragment before Honeycomb
            AddAccountFragment frg = (AddAccountFragment) getSupportFragmentManager().findFragmentByTag("fragment_add_account");
            // The removal is committed before the re-add, so the restored instance is free to be
            // attached again under the same tag.
            getSupportFragmentManager().beginTransaction().remove(frg).commit();
            addRootFragment(frg, "fragment_add_account");
        }
    }
}
