/*
 * Shows one torrent's files or its peers in a list; the type is chosen from the creation
 * arguments. setData receives an object array whose layout depends on the type: files and file
 * stats for TYPE_FILES, peers for TYPE_PEERS. setData keeps that array in mData so it can be
 * replayed once the view exists and written into saved state. Checking or unchecking a file goes
 * through setFileWanted. It queues a worker message whose handler calls mTransmissionClient.
 * Failures of that call are only logged.
 */
package com.cyrinia.rtac.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskListFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.tools.Utils;
import com.cyrinia.rtac.widgets.FilesListAdapter;
import com.cyrinia.rtac.widgets.PeersListAdapter;

import org.json.JSONException;

public class TorrentInfosFragment extends AsyncTaskListFragment implements DetailsFragmentChild {

    public static final String TAG = "TorrentInfosFragment";
    /**
     * Worker codes for file selection. The file index travels in arg1 and the torrent id in obj.
     */
    private static final int MESSAGE_SET_FILE_WANTED = 24;
    private static final int MESSAGE_SET_FILE_UNWANTED = 25;
    /**
     * The type selects the empty text, the adapter and the saved-state keys. Any type other than
     * TYPE_FILES gets the peers text and adapter.
     */
    public static final int TYPE_FILES = 1;
    public static final int TYPE_PEERS = 2;

    private static final String KEY_FILES = "key_files";
    private static final String KEY_FILE_STATS = "key_file_stats";

    private static final String KEY_PEERS = "key_peers";

    private static final String ARG_KEY_TRANSMISSION_CLIENT = "arg_key_transmission_client";
    private static final String ARGS_TYPE = "args_type";

    private TransmissionClient mTransmissionClient;
    private int mType;
    // infos data saved for saving and restoring state
    private Object[] mData;
    /**
     * Changed only by setData when it receives a non-negative id. It is the id sent with file
     * selection changes.
     */
    private long mTorrentId;

    public static TorrentInfosFragment newInstance(TransmissionClient transmissionClient, int type, long torrentId) {
        TorrentInfosFragment fragment = new TorrentInfosFragment();
        // Only the client and the type go into the arguments.
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_KEY_TRANSMISSION_CLIENT, transmissionClient);
        args.putInt(ARGS_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getUniqueFragmentTag() {
        // Appending the type keeps the files and peers fragments apart, e.g.
        // "TorrentInfosFragment_1" and "TorrentInfosFragment_2".
        return TAG + "_" + getArguments().getInt(ARGS_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // mType is read here, before onViewCreated uses it to choose the restore layout.
        mTransmissionClient = args.getParcelable(ARG_KEY_TRANSMISSION_CLIENT);
        mType = args.getInt(ARGS_TYPE);
        View view = inflater.inflate(R.layout.fragment_torrent_infos, container, false);
        int strRes = mType == TYPE_FILES ? R.string.no_files : R.string.no_peers;
        ((TextView) view.findViewById(android.R.id.empty)).setText(strRes);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores from the parcels written by onSaveInstanceState, in the same array layout that
        // setData expects.
        if (savedInstanceState != null) {
            Utils.log("TorrentInfosFragment.onCreateView() savedInstanceState != null");
            if (mType == TYPE_FILES) {
                Torrent.Files files = savedInstanceState.getParcelable(KEY_FILES);
                Torrent.FileStats fileStats = savedInstanceState.getParcelable(KEY_FILE_STATS);
                Object[] data = {files, fileStats};
                setData(mTorrentId, data);
            } else if (mType == TYPE_PEERS) {
                Torrent.Peers peers = savedInstanceState.getParcelable(KEY_PEERS);
                Object[] data = {peers};
                setData(mTorrentId, data);
            }
        } else {
            // Data delivered while there was no view was only stored in mData, and it is displayed
            // now.
            if (mData != null) {
                setData(mTorrentId, mData);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same array layout as setData, so the indexes here must change together with it.
        // Before the first data there is nothing to save.
        if (mType == TYPE_FILES && mData != null) {
            Torrent.Files files = (Torrent.Files) mData[0];
            Torrent.FileStats fileStats = (Torrent.FileStats) mData[1];
            outState.putParcelable(KEY_FILES, files);
            outState.putParcelable(KEY_FILE_STATS, fileStats);
        } else if (mType == TYPE_PEERS && mData != null) {
            Torrent.Peers peers = (Torrent.Peers) mData[0];
            outState.putParcelable(KEY_PEERS, peers);
        }
    }

    @Override
    public void setLoading() {
        ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.loading);
        // Removing the adapter lets the empty view show the text. The next setData builds a fresh
        // adapter.
        setListAdapter(null);
    }

    @Override
    public void showError(String errorMsg) {
        ((TextView) getView().findViewById(android.R.id.empty)).setText(errorMsg);
        setListAdapter(null);
    }

    @Override
    public void setData(long torrentId, Object... data) {
        Utils.log("TorrentInfosFragment.setData() \t\t| " + toString());
        // A negative id, e.g. -1, refreshes the data but keeps the current torrent id.
        if (torrentId > -1) {
            mTorrentId = torrentId;
        }
        // Stored even without a view, so onViewCreated and onSaveInstanceState can use it later.
        mData = data;
        if (getView() != null) {
            ListAdapter adapter = getListAdapter();
            // The adapter is created once per list and then reused. Later calls only pass it new
            // data.
            if (adapter == null) {
                if (mType == TYPE_FILES) {
                    adapter = new FilesListAdapter(this);
                } else {
                    adapter = new PeersListAdapter(getActivity());
                }
                setListAdapter(adapter);
            }
            if (mType == TYPE_FILES) {
                try {
                    // A JSONException from the files adapter is only logged, and the list keeps
                    // its previous content.
                    Torrent.Files files = (Torrent.Files) data[0];
                    ((FilesListAdapter) adapter).setData(files, (Torrent.FileStats) data[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (mType == TYPE_PEERS) {
                Torrent.Peers peers = (Torrent.Peers) data[0];
                ((PeersListAdapter) adapter).setData(peers);
            }
        }
    }

    public void setFileWanted(int file, boolean wanted) {
        int what = wanted ? MESSAGE_SET_FILE_WANTED : MESSAGE_SET_FILE_UNWANTED;
        // arg1 carries the file index, arg2 is unused (-1), and mTorrentId is boxed into the obj
        // that the background handler casts to Long.
        sendMessageToWorkerThread(what, file, -1, mTorrentId);
    }

    @Override
    public Object handleMessageInBackground(int what, Message msg) {
        if (what == MESSAGE_SET_FILE_UNWANTED) {
            try {
                mTransmissionClient.setFilesUnwanted((Long) msg.obj, msg.arg1);
            } catch (RtacException e) {
                e.printStackTrace();
            }
        } else if (what == MESSAGE_SET_FILE_WANTED) {
            try {
                mTransmissionClient.setFilesWanted((Long) msg.obj, msg.arg1);
            } catch (RtacException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onPostHandleMessage(int what, Message msg) {

    }
}
