/*
 * Shows and edits a Transmission session's global download/upload speed limits and its alternate
 * ("turtle") speeds. Network calls run on the worker thread of AsyncTaskFragment. getSession()
 * queues MESSAGE_GET_SESSION, and the background handler fetches the Session through
 * mTransmissionClient. The UI side then fills the form with setSession(). Saving reads the form
 * into a JSON object of seven settings and queues MESSAGE_SET_SESSION. A successful set triggers a
 * fresh fetch. mSession is the last session whose fields were all shown, and it is saved as a
 * string across recreation so the form can be rebuilt without a network call.
 */
package com.cyrinia.rtac.fragments;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.Session;
import com.cyrinia.rtac.api.TransmissionClient;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsFragment extends AsyncTaskFragment {

    private static final int MENU_REFRESH = 0;

    /**
     * Worker-thread request codes. Every code, including the UI-only ones below, is dispatched in
     * the same onPostHandleMessage, so all four values must stay distinct.
     */
    private static final int MESSAGE_GET_SESSION = 37;
    private static final int MESSAGE_SET_SESSION = 38;

    /**
     * Posted from the worker to the UI thread only to switch the empty view between loading and
     * error states.
     */
    private static final int MESSAGE_LOADING = 36871;
    private static final int MESSAGE_SHOW_ERROR = 36873;

    public static final String TAG = "fragment_options";

    private static final String ARGS_TRANSMISSION_CLIENT = "args_transmission_client";
    /**
     * Holds mSession.toString(), which onActivityCreated parses back with new Session(String).
     */
    private static final String KEY_STATE_SESSION = "key_state_session";

    private TextView mEmptyView;
    private View mContentView;

    private CheckBox mGlobalLimitsDownCheckbox;
    private EditText mGlobalLimitsDownEditText;
    private CheckBox mGlobalLimitsUpCheckbox;
    private EditText mGlobalLimitsUpEditText;
    private CheckBox mTurtleModeCheckBox;
    private EditText mTurtleModeDownEditText;
    private EditText mTurtleModeUpEditText;

    /**
     * Stays null until the first successful setSession. onSaveInstanceState saves nothing while it
     * is null.
     */
    private Session mSession;

    private TransmissionClient mTransmissionClient;

    public static OptionsFragment newInstance(TransmissionClient transmissionClient) {
        OptionsFragment fragment = new OptionsFragment();

        Bundle arguments = new Bundle(1);
        arguments.putParcelable(ARGS_TRANSMISSION_CLIENT, transmissionClient);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public String getUniqueFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and the refresh item does not
        // appear.
        setHasOptionsMenu(true);

        // Only set when the fragment was built through newInstance. Other construction leaves
        // getArguments() null.
        mTransmissionClient = getArguments().getParcelable(ARGS_TRANSMISSION_CLIENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options, container, false);

        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        mContentView = view.findViewById(android.R.id.content);

        mGlobalLimitsDownCheckbox = (CheckBox) view.findViewById(R.id.global_limits_download);
        mGlobalLimitsDownEditText = (EditText) view.findViewById(R.id.global_limits_down);
        mGlobalLimitsUpCheckbox = (CheckBox) view.findViewById(R.id.global_limits_upload);
        mGlobalLimitsUpEditText = (EditText) view.findViewById(R.id.global_limits_up);
        mTurtleModeCheckBox = (CheckBox) view.findViewById(R.id.turtle_mode_enable);
        mTurtleModeDownEditText = (EditText) view.findViewById(R.id.turtle_mode_down);
        mTurtleModeUpEditText = (EditText) view.findViewById(R.id.turtle_mode_up);

        View cancel = view.findViewById(R.id.bottombar_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything, so unsaved edits are dropped.
                getActivity().finish();
            }
        });

        View save = view.findViewById(R.id.bottombar_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveSession throws NumberFormatException before queuing anything, for example on
                // "3000000000", which exceeds int range. In that case the activity stays open and
                // the error text replaces the form.
                try {
                    saveSession();
                    // The activity finishes as soon as the request is queued. The request itself
                    // runs later on the worker thread.
                    getActivity().finish();
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    showError();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rebuilds the form from the saved string, so a recreation needs no network call. If the
        // string does not parse, it falls back to fetching from the server.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STATE_SESSION)) {
            try {
                setSession(new Session(savedInstanceState.getString(KEY_STATE_SESSION)));
            } catch (JSONException e) {
                e.printStackTrace();
                getSession();
            }
        } else {
            getSession();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSession != null) {
            // The session is saved only after one has been displayed. A recreation before the
            // first load fetches again.
            outState.putString(KEY_STATE_SESSION, mSession.toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item id MENU_REFRESH is the value matched in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case MENU_REFRESH:
                forceRefresh();
                processed = true;
                break;
        }

        // Returns false for every other id, so those items are passed on to the rest of the menu
        // handling.
        return processed;
    }

    /* INTERNALS */

    private void forceRefresh() {
        // Shows loading immediately. The worker posts MESSAGE_LOADING again before its request,
        // which only repeats the same state.
        showLoading();
        getSession();
    }

    private void showLoading() {
        mEmptyView.setText(R.string.loading);
        mEmptyView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    private void showError() {
        mEmptyView.setText(R.string.error);
        mEmptyView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    /**
     * Each Session getter may throw JSONException. In that case the controls filled so far keep
     * their new values, the form is hidden behind the error text, and mSession keeps its previous
     * value.
     */
    public void setSession(Session session) {
        try {
            boolean downEnable = session.isSpeedLimitDownEnable();
            mGlobalLimitsDownCheckbox.setChecked(downEnable);
            // The number is shown as plain decimal text, e.g. 100 becomes "100". saveSession
            // parses it back with Integer.valueOf.
            String downLimit = String.valueOf(session.getSpeedLimitDown());
            mGlobalLimitsDownEditText.setText(downLimit);

            boolean upEnable = session.isSpeedLimitUpEnable();
            mGlobalLimitsUpCheckbox.setChecked(upEnable);
            String upLimit = String.valueOf(session.getSpeedLimitUp());
            mGlobalLimitsUpEditText.setText(upLimit);

            boolean turtleModeEnable = session.isAltSpeedEnable();
            mTurtleModeCheckBox.setChecked(turtleModeEnable);
            String downAlt = String.valueOf(session.getAltSpeedDown());
            mTurtleModeDownEditText.setText(downAlt);
            String upAlt = String.valueOf(session.getAltSpeedUp());
            mTurtleModeUpEditText.setText(upAlt);

            // The content view becomes visible only after every field has been filled.
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);

            // Assigned last, so mSession only ever holds a session whose fields were all read.
            mSession = session;
        } catch (JSONException e) {
            showError();
        }
    }

    /**
     * Builds the settings object sent as MESSAGE_SET_SESSION. Each empty field becomes "0" and is
     * sent as 0, e.g. an empty upload limit sends "speed-limit-up": 0.
     */
    private void saveSession() throws JSONException {
        JSONObject arguments = new JSONObject();

        boolean turtleEnable = mTurtleModeCheckBox.isChecked();
        arguments.put("alt-speed-enabled", turtleEnable);
        String downAlt = mTurtleModeDownEditText.getText().toString();
        if (TextUtils.isEmpty(downAlt)) {
            downAlt = "0";
            // Writes the "0" back into the field so that what the form shows matches what is sent.
            mTurtleModeDownEditText.setText(downAlt);
        }
        // Integer.valueOf accepts a sign ("-5" gives -5). It throws NumberFormatException on
        // letters or on values beyond 2147483647.
        arguments.put("alt-speed-down", Integer.valueOf(downAlt));
        String upAlt = mTurtleModeUpEditText.getText().toString();
        if (TextUtils.isEmpty(upAlt)) {
            upAlt = "0";
            mTurtleModeUpEditText.setText(upAlt);
        }
        arguments.put("alt-speed-up", Integer.valueOf(upAlt));

        boolean downEnable = mGlobalLimitsDownCheckbox.isChecked();
        arguments.put("speed-limit-down-enabled", downEnable);
        boolean upEnable = mGlobalLimitsUpCheckbox.isChecked();
        arguments.put("speed-limit-up-enabled", upEnable);
        String downLimit = mGlobalLimitsDownEditText.getText().toString();
        if (TextUtils.isEmpty(downLimit)) {
            downLimit = "0";
            mGlobalLimitsDownEditText.setText(downLimit);
        }
        arguments.put("speed-limit-down", Integer.valueOf(downLimit));
        String upLimit = mGlobalLimitsUpEditText.getText().toString();
        if (TextUtils.isEmpty(upLimit)) {
            upLimit = "0";
            mGlobalLimitsUpEditText.setText(upLimit);
        }
        arguments.put("speed-limit-up", Integer.valueOf(upLimit));

        // The JSON object travels as msg.obj and is cast back in handleMessageInBackground.
        sendMessageToWorkerThread(MESSAGE_SET_SESSION, arguments);
    }

    private void getSession() {
        sendEmptyMessageToWorkerThread(MESSAGE_GET_SESSION);
    }

    @Override
    public Object handleMessageInBackground(int what, Message msg) {
        if (what == MESSAGE_GET_SESSION) {
            try {
                // Posted before the blocking request so the loading state shows while the server
                // answers.
                sendEmptyMessageToUiThread(MESSAGE_LOADING);
                return mTransmissionClient.getSession();
            } catch (RtacException e) {
                e.printStackTrace();
                sendEmptyMessageToUiThread(MESSAGE_SHOW_ERROR);
            }
        } else if (what == MESSAGE_SET_SESSION) {
            try {
                JSONObject arguments = (JSONObject) msg.obj;
                mTransmissionClient.setSession(arguments);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                sendEmptyMessageToUiThread(MESSAGE_SHOW_ERROR);
            }
        }

        return null;
    }

    @Override
    public void onPostHandleMessage(int what, Message msg) {
        if (what == MESSAGE_LOADING) {
            showLoading();
        } else if (what == MESSAGE_SHOW_ERROR) {
            showError();
        } else if (what == MESSAGE_GET_SESSION) {
            // msg.obj carries the Session returned by the background get branch.
            setSession((Session) msg.obj);
        } else if (what == MESSAGE_SET_SESSION) {
            // After a successful set, the session is fetched again so the form shows the values
            // now held by the server.
            if ((Boolean) msg.obj) {
                getSession();
            }
        }
    }
}
