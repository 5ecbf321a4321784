/*
 * Shows one torrent's transfer options (bandwidth priority, download and upload limits, and a seed
 * ratio stop) on a details page, and sends edits to the server through the TransmissionClient on a
 * worker thread. Torrents arrive through setData, which fills the widgets with fillData and keeps
 * the latest torrent in mTorrent. After the first fill, a widget is rewritten only when the new
 * torrent's value differs from the previous one, so a refresh does not wipe unsaved edits to
 * fields the server did not change. The save button builds a JSON argument object in
 * saveTorrentOptions and posts it to the worker. handleMessageInBackground calls setTorrentOptions
 * and returns the exception on failure, which onPostHandleMessage shows in place of the options.
 */
package com.cyrinia.rtac.fragments;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.api.TransmissionClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TorrentOptionsFragment extends AsyncTaskFragment implements DetailsFragmentChild {

    public static final String TAG = "TorrentOptionsFragment";
    /**
     * Request code passed to sendMessageToWorkerThread and matched on msg.what in both message
     * handlers.
     */
    private static final int MESSAGE_SET_TORRENT_OPTIONS = 1;
    private static final String ARG_KEY_TRANSMISSION_CLIENT = "arg_key_transmission_client";
    private static final String KEY_TORRENT = "key_torrent";
    /**
     * Maps spinner position to priority value: position 0 gives 1, position 1 gives 0, position 2
     * gives -1. fillData inverts this with abs(priority - 1), so priority -1 gives abs(-2) =
     * position 2.
     */
    private static final int[] sPrioritiesValues = new int[]{1, 0, -1};
    private TransmissionClient mTransmissionClient;
    private View mOptionsView;
    private TextView mEmptyView;
    private Torrent mTorrent;
    private Spinner mBandwidthPrioritySpinner;
    private CheckBox mDownloadLimitedCheckBox;
    private EditText mDownloadLimitEditText;
    private CheckBox mUploadLimitedCheckBox;
    private EditText mUploadLimitEditText;
    private CheckBox mRatioStopCheckBox;
    private EditText mRatioLimitEditText;
    /**
     * False until one fillData pass completes; until then every widget is written without
     * comparing against mTorrent.
     */
    private boolean mFirstTimeFillDataDone = false;

    public TorrentOptionsFragment() {
    }

    /**
     * Only the client goes into the arguments, as a parcelable, so it comes back when the fragment
     * is recreated and onCreateView can read it.
     */
    public static TorrentOptionsFragment newInstance(TransmissionClient transmissionClient, long torrentId) {
        TorrentOptionsFragment fragment = new TorrentOptionsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_KEY_TRANSMISSION_CLIENT, transmissionClient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getUniqueFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTransmissionClient = getArguments().getParcelable(ARG_KEY_TRANSMISSION_CLIENT);
        View view = inflater.inflate(R.layout.fragment_torrent_options, container, false);

        mOptionsView = view.findViewById(R.id.options);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        mBandwidthPrioritySpinner = (Spinner) view.findViewById(R.id.bandwidthPriority);
        // The entries in R.array.priorities must be in the same order as sPrioritiesValues, or the
        // saved priority will not match the label.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.priorities, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBandwidthPrioritySpinner.setAdapter(adapter);

        mDownloadLimitedCheckBox = (CheckBox) view.findViewById(R.id.details_download_limited);
        mDownloadLimitEditText = (EditText) view.findViewById(R.id.details_download_limit);
        // Keeps the limit field editable only while its box is checked; the same pattern is used
        // for upload and ratio below.
        mDownloadLimitedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDownloadLimitEditText.setEnabled(isChecked);
            }
        });

        mUploadLimitedCheckBox = (CheckBox) view.findViewById(R.id.details_upload_limited);
        mUploadLimitEditText = (EditText) view.findViewById(R.id.details_upload_limit);
        mUploadLimitedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUploadLimitEditText.setEnabled(isChecked);
            }
        });

        mRatioStopCheckBox = (CheckBox) view.findViewById(R.id.details_ratio_stop);
        mRatioLimitEditText = (EditText) view.findViewById(R.id.details_ratio_limit);
        mRatioStopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRatioLimitEditText.setEnabled(isChecked);
            }
        });

        // Only Save is offered; edits are discarded simply by leaving the page.
        view.findViewById(R.id.bottombar_cancel).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.bottombar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    saveTorrentOptions(mTorrent.getId());
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation, the torrent saved in onSaveInstanceState refills the widgets; -1 is
        // passed as the id because setData ignores it.
        if (savedInstanceState != null) {
            Object[] data = new Object[1];
            data[0] = savedInstanceState.getParcelable(KEY_TORRENT);
            if (data[0] != null) {
                setData(-1, data);
            }
        } else if (mTorrent != null) {
            Object[] data = new Object[1];
            data[0] = mTorrent;
            setData(-1, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_TORRENT, mTorrent);
    }

    @Override
    public void setLoading() {
        mEmptyView.setText(R.string.loading);
        mEmptyView.setVisibility(View.VISIBLE);
        mOptionsView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String error) {
        mEmptyView.setText(error);
        mEmptyView.setVisibility(View.VISIBLE);
        mOptionsView.setVisibility(View.GONE);
    }

    @Override
    public void setData(long id, Object... results) {
        Torrent torrent = (Torrent) results[0];
        // When there is no view, the torrent is still stored below so onViewCreated can fill the
        // widgets later.
        if (getView() != null) { // avoid NPE because setData is called before onCreateView
            fillData(torrent);
            mOptionsView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        // Must come after fillData, which compares the new torrent against the previous mTorrent
        // to decide what to rewrite.
        mTorrent = torrent;
    }

    private void fillData(Torrent torrent) {
        try {
            int position = Math.abs(torrent.getBandwidthPriority() - 1);
            // Once the flag is set, mTorrent is non-null, because setData stores the torrent right
            // after the first fill.
            if (!mFirstTimeFillDataDone || position != Math.abs(mTorrent.getBandwidthPriority() - 1)) {
                mBandwidthPrioritySpinner.setSelection(position);
            }

            boolean downloadLimited = torrent.getDownloadLimited();
            if (!mFirstTimeFillDataDone || downloadLimited != mTorrent.getDownloadLimited()) {
                // Enabled is set directly because setChecked does not call the listener when the
                // box already has that state.
                mDownloadLimitEditText.setEnabled(downloadLimited);
                mDownloadLimitedCheckBox.setChecked(downloadLimited);
            }
            String downloadLimit = torrent.getDownloadLimit();
            if (!mFirstTimeFillDataDone || !downloadLimit.equals(mTorrent.getDownloadLimit())) {
                mDownloadLimitEditText.setText(downloadLimit);
            }

            boolean uploadLimited = torrent.getUploadLimited();
            if (!mFirstTimeFillDataDone || uploadLimited != mTorrent.getUploadLimited()) {
                mUploadLimitEditText.setEnabled(uploadLimited);
                mUploadLimitedCheckBox.setChecked(uploadLimited);
            }
            String uploadLimit = torrent.getUploadLimit();
            if (!mFirstTimeFillDataDone || !uploadLimit.equals(mTorrent.getUploadLimit())) {
                mUploadLimitEditText.setText(uploadLimit);
            }

            int ratioStop = torrent.getSeedRatioMode();
            if (!mFirstTimeFillDataDone || ratioStop != mTorrent.getSeedRatioMode()) {
                // seedRatioMode 1 is shown as checked and any other value as unchecked; saving
                // writes back 1 or 0 only.
                if (ratioStop == 1) {
                    mRatioStopCheckBox.setChecked(true);
                    mRatioLimitEditText.setEnabled(true);
                } else {
                    mRatioStopCheckBox.setChecked(false);
                    mRatioLimitEditText.setEnabled(false);
                }
            }
            String ratioLimit = torrent.getSeedRatioLimit();
            if (!mFirstTimeFillDataDone || !ratioLimit.equals(mTorrent.getSeedRatioLimit())) {
                mRatioLimitEditText.setText(ratioLimit);
            }
            // Set only after every widget is written; if a getter throws, the flag stays false and
            // the next fill rewrites everything.
            mFirstTimeFillDataDone = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveTorrentOptions(long torrentId) throws JSONException {
        JSONObject args = new JSONObject();

        // A single id is sent, so only this torrent is changed.
        args.put("ids", torrentId);

        args.put("downloadLimited", mDownloadLimitedCheckBox.isChecked());
        args.put("uploadLimited", mUploadLimitedCheckBox.isChecked());

        String downloadLimit = mDownloadLimitEditText.getText().toString();
        // An empty field is sent as 0 and written back, so the screen shows the value that was
        // sent.
        if (TextUtils.isEmpty(downloadLimit)) {
            downloadLimit = "0";
            mDownloadLimitEditText.setText(downloadLimit);
        }
        // Integer.valueOf rejects decimals such as "1.5" and values beyond int range; the
        // exception reaches the click handler and nothing is sent, though empty fields may already
        // have been reset to "0".
        args.put("downloadLimit", Integer.valueOf(downloadLimit));
        String uploadLimit = mUploadLimitEditText.getText().toString();
        if (TextUtils.isEmpty(uploadLimit)) {
            uploadLimit = "0";
            mUploadLimitEditText.setText(uploadLimit);
        }
        args.put("uploadLimit", Integer.valueOf(uploadLimit));

        // Turns the spinner position into the priority value, for example position 2 becomes -1.
        args.put("bandwidthPriority", Integer.valueOf(sPrioritiesValues[mBandwidthPrioritySpinner.getSelectedItemPosition()]));

        args.put("seedRatioMode", mRatioStopCheckBox.isChecked() ? 1 : 0);

        String ratioLimit = mRatioLimitEditText.getText().toString();
        if (TextUtils.isEmpty(ratioLimit)) {
            ratioLimit = "0";
            mRatioLimitEditText.setText(ratioLimit);
        }

        // Unlike the limits, the ratio is parsed as a double, so "1.5" is accepted.
        args.put("seedRatioLimit", Double.valueOf(ratioLimit));

        sendMessageToWorkerThread(MESSAGE_SET_TORRENT_OPTIONS, args);
    }

    @Override
    public Object handleMessageInBackground(int requestId, Message msg) {
        switch (msg.what) {
            case MESSAGE_SET_TORRENT_OPTIONS:
                try {
                    // Runs on the worker thread, so the network call does not block the UI.
                    mTransmissionClient.setTorrentOptions((JSONObject) msg.obj);
                } catch (RtacException e) {
                    e.printStackTrace();
                    // Only a failure is posted, so the page can show it.
                    return e;
                }
                break;
        }
        // A null return signals success.
        return null;
    }

    @Override
    public void onPostHandleMessage(int requestId, Message msg) {
        switch (msg.what) {
            case MESSAGE_SET_TORRENT_OPTIONS:
                // Replaces the options panel with the server's error text.
                showError(((RtacException) msg.obj).getErrorMessage());
                break;
        }
    }
}
