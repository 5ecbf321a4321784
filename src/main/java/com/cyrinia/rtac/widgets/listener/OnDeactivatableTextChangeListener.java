/*
 * Reports edits of an EditText through onTextHasChanged, skipping the one callback after
 * disableNextCall and putting a fixed value back whenever the text is emptied.
 */
package com.cyrinia.rtac.widgets.listener;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class OnDeactivatableTextChangeListener implements TextWatcher {

    private final CharSequence mEmptyValue;
    private final EditText mEditText;
    private boolean mFire = true;
    private CharSequence mOldValue;

    public OnDeactivatableTextChangeListener(final EditText editText, final CharSequence emptyValue) {
        mEditText = editText;
        mEmptyValue = emptyValue;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Kept so that afterTextChanged can ignore edits that leave the text as it was.
        mOldValue = charSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (mFire) {
            final String newValue = editable.toString();
            if (TextUtils.isEmpty(newValue)) {
                // Restore the empty value; the resulting callback is skipped
                mFire = false;
                // When this watcher is attached to mEditText, setText calls it again; the flag set
                // above swallows that call, and onTextHasChanged gets the empty value directly.
                mEditText.setText(mEmptyValue);
                onTextHasChanged(mEmptyValue);
            } else if (!newValue.equals(mOldValue)) {
                onTextHasChanged(newValue);
            }
        } else {
            mFire = true;
        }
    }

    public abstract void onTextHasChanged(CharSequence newValue);

    public void disableNextCall() {
        mFire = false;
    }
}
