/*
 * Forwards checked changes to onChecked unless disableNextCall came first, so code can set a
 * button's state without running its own handler.
 */
package com.cyrinia.rtac.widgets.listener;

import android.widget.CompoundButton;

public abstract class OnDeactivatableCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private boolean mFire = true;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (mFire) {
            onChecked(compoundButton, isChecked);
        } else {
            mFire = true;
        }
    }

    public abstract void onChecked(CompoundButton compoundButton, boolean isChecked);

    // Skips only the next callback, then fires again
    public void disableNextCall() {
        mFire = false;
    }
}
