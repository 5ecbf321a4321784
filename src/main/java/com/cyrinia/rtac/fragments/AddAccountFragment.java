/*
 * Collects a server account's connection settings in a form, checks them on the UI thread and
 * hands them as one immutable holder to the AsyncTaskFragment worker thread. There they are
 * written to shared preferences as account 1, while loading and done messages go back to the UI
 * thread and swap the form for a status text. A true result for the add message then finishes the
 * activity with RESULT_OK. Whether the status text is showing, and its text, are kept in the saved
 * instance state, so a recreated view shows the status instead of the form.
 */
package com.cyrinia.rtac.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskFragment;
import com.cyrinia.crouton.Crouton;
import com.cyrinia.crouton.CroutonView;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;

public class AddAccountFragment extends AsyncTaskFragment {
    /**
     * Also returned by getUniqueFragmentTag.
     */
    public static final String TAG = "fragment_add_account";

    /**
     * Message codes: MESSAGE_ADD_ACCOUNT goes to the worker thread, while LOADING and DONE come
     * back to the UI thread to change the status text.
     */
    private static final int MESSAGE_ADD_ACCOUNT = 0;
    private static final int MESSAGE_LOADING = 1;
    private static final int MESSAGE_DONE = 2;

    private static final String STATE_DONE_VISIBLE = "state_done_visible";
    private static final String STATE_DONE_TEXT = "state_done_text";

    private TextView mDoneTextView;
    private View mFormView;
    private CroutonView mCroutonView;

    public static AddAccountFragment newInstance() {
        return new AddAccountFragment();
    }

    @Override
    public String getUniqueFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_account, container, false);

        mCroutonView = (CroutonView) view.findViewById(R.id.crouton);

        mFormView = view.findViewById(R.id.form);

        mDoneTextView = (TextView) view.findViewById(R.id.done);

        // When the status text was showing before recreation, the form stays hidden and no
        // listeners are attached, because the form can no longer be used.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_DONE_VISIBLE)) {
            mFormView.setVisibility(View.GONE);

            mDoneTextView.setText(savedInstanceState.getCharSequence(STATE_DONE_TEXT));
            mDoneTextView.setVisibility(View.VISIBLE);
        } else {
            final TextView nameTextView = (TextView) view.findViewById(R.id.name);
            final CheckBox httpsCheckBox = (CheckBox) view.findViewById(R.id.https);
            final TextView hostTextView = (TextView) view.findViewById(R.id.host);
            final TextView portTextView = (TextView) view.findViewById(R.id.port);
            final CheckBox identificationCheckBox = (CheckBox) view.findViewById(R.id.identification);
            final TextView usernameTextView = (TextView) view.findViewById(R.id.username);
            final TextView passwordTextView = (TextView) view.findViewById(R.id.password);

            // This only toggles whether the credential fields are enabled; their state before the
            // first toggle comes from the layout.
            identificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    usernameTextView.setEnabled(isChecked);
                    passwordTextView.setEnabled(isChecked);
                }
            });

            view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameTextView.setText(null);
                    httpsCheckBox.setChecked(false);
                    hostTextView.setText(null);
                    portTextView.setText(null);
                    identificationCheckBox.setChecked(false);
                    usernameTextView.setText(null);
                    passwordTextView.setText(null);
                }
            });

            // Username and password are read only when identification is checked; otherwise the
            // short overload passes null for both.
            view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String accountName = nameTextView.getText().toString();
                    boolean https = httpsCheckBox.isChecked();
                    String host = hostTextView.getText().toString();
                    String port = portTextView.getText().toString();
                    boolean identification = identificationCheckBox.isChecked();
                    if (identification) {
                        String username = usernameTextView.getText().toString();
                        String password = passwordTextView.getText().toString();
                        addAccount(https, accountName, host, port, identification, username, password);
                    } else {
                        addAccount(https, accountName, host, port, identification);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The text is saved even when hidden, but onCreateView only restores it when the
        // visibility flag is true.
        outState.putBoolean(STATE_DONE_VISIBLE, mDoneTextView.getVisibility() == View.VISIBLE);
        outState.putCharSequence(STATE_DONE_TEXT, mDoneTextView.getText());
    }

    @Override
    public void onPause() {
        // Cleans up the Crouton messages on this view before the fragment pauses.
        mCroutonView.cleanUp();
        super.onPause();
    }

    private void addAccount(boolean https, String accountName, String host, String port, boolean identification) {
        addAccount(https, accountName, host, port, identification, null, null);
    }

    private void addAccount(boolean https, String accountName, String host, String port, boolean identification, String username, String password) {
        if (host == null || host.length() == 0) {
            Crouton.makeText(mCroutonView, R.string.init_error_host, Crouton.STYLE_ALERT).show();
        } else if (identification && (username == null || username.length() == 0 || password == null || password.length() == 0)) {
            Crouton.makeText(mCroutonView, R.string.init_error_auth, Crouton.STYLE_ALERT).show();
        } else {
            accountName = accountName == null || accountName.length() == 0 ? getString(R.string.init_default_account_name) : accountName;
            port = port == null || port.length() == 0 ? AccountsPreferenceActivity.DEFAULT_PORT : port;

            sendMessageToWorkerThread(MESSAGE_ADD_ACCOUNT, new HolderObjects(https, accountName, host, port, identification, username, password));
        }
    }

    /**
     * Hides the form and shows the given string resource in its place.
     */
    private void setStateText(final int resid) {
        mFormView.setVisibility(View.GONE);
        mDoneTextView.setText(resid);
        mDoneTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Reports success to the calling activity, then closes it.
     */
    private void initDone() {
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public Object handleMessageInBackground(int what, Message msg) {
        Boolean result = null;
        if (what == MESSAGE_ADD_ACCOUNT) {
            HolderObjects holderObjects = (HolderObjects)msg.obj;
            saveAccount(holderObjects.https, holderObjects.accountName, holderObjects.host, holderObjects.port, holderObjects.identification, holderObjects.username, holderObjects.password);
            result = true;
        }
        return result;
    }

    @Override
    public void onPostHandleMessage(int what, Message msg) {
        switch (what) {
            case MESSAGE_ADD_ACCOUNT:
                // The cast expects the Boolean that handleMessageInBackground returns for this
                // message.
                if ((Boolean) msg.obj) {
                    initDone();
                }
                break;
            case MESSAGE_LOADING:
                setStateText(R.string.loading);
                break;
            case MESSAGE_DONE:
                setStateText(R.string.init_done);
                break;
        }
    }

    /**
     * Here we will save preference to have a working default account.
     */
    private void saveAccount(boolean https, String accountName, String host, String port, boolean identification, String username, String password) {
        // Runs on the worker thread, so the synchronous commit calls and the sleep do not block
        // the UI; the loading text is requested before any write.
        sendEmptyMessageToUiThread(MESSAGE_LOADING);
        Context context = getActivity();

        // Replaces the account list in the default preferences with a single account whose id is
        // 1, and marks it as the last selected one.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("accounts_id_list", "1")
            .putLong("last_account_selected", 1)
            .putString("accounts_name_list", accountName)
            .commit();

        // Settings go to the per-account file named for id 1, with a fixed RPC path. When
        // identification is off, login and password are null, and putString with null removes
        // those keys.
        context.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(1), Context.MODE_PRIVATE)
            .edit()
            .putBoolean("https", https)
            .putString("name", accountName)
            .putString("host", host)
            .putString("port", port)
            .putBoolean("auth", identification)
            .putString("login", username)
            .putString("password", password)
            .putString("path", "/transmission/rpc")
            .commit();

        sendEmptyMessageToUiThread(MESSAGE_DONE);
        // Holds the worker for 1500 ms after the done text is requested, delaying the return of
        // the add result and so the activity finish.
        SystemClock.sleep(1500);
    }

    /**
     * Immutable carrier for the validated form values, passed as the message object from
     * addAccount to handleMessageInBackground.
     */
    private static class HolderObjects {
        private final boolean https;
        private final String accountName;
        private final String host;
        private final String port;
        private final boolean identification;
        private final String username;
        private final String password;

        public HolderObjects(boolean https, String accountName, String host, String port, boolean identification, String username, String password) {
            this.https = https;
            this.accountName = accountName;
            this.host = host;
            this.port = port;
            this.identification = identification;
            this.username = username;
            this.password = password;
        }
    }
}
