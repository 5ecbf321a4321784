/*
 * Confirms adding one torrent to a TransmissionClient. The torrent is given in the fragment
 * arguments as a file path, a content URI or a magnet link. onCreateView shows a name and fits the
 * Add button with a listener that carries either a File or the magnet string; for content URIs a
 * loader first resolves the URI to a file path and attaches the listener when it finishes. A click
 * packs the source and checkbox states into a Bundle for the worker thread. There
 * handleMessageInBackground calls the client and may delete the local file, and a true result
 * finishes the activity.
 */
package com.cyrinia.rtac.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.tools.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AddTorrentFragment extends AsyncTaskFragment implements LoaderManager.LoaderCallbacks<File> {
    /**
     * Values for ARGS_TYPE, selecting how the ARGS_URI string is read in onCreateView.
     */
    public static final int URI_TYPE_FILE = 0;
    public static final int URI_TYPE_MAGNET = 1;
    public static final int URI_TYPE_CONTENT = 2;

    public static final String TAG = "fragment_add_torrent";

    private static final String ARGS_TRANSMISSION_CLIENT = "args_transmission_client";
    private static final String ARGS_TYPE = "args_type";
    private static final String ARGS_URI = "args_uri";

    private static final int MESSAGE_ADD_TORRENT = 16;

    /**
     * Bundle keys shared by the click listener and handleMessageInBackground; KEY_URI is also the
     * key of the loader's argument bundle.
     */
    private static final String KEY_FILE = "key_file";
    private static final String KEY_URI = "key_uri";
    private static final String KEY_PAUSE = "key_pause";
    private static final String KEY_DELETE = "key_delete";

    private TransmissionClient mTransmissionClient;

    // UI
    private TextView mAccountTextView;
    private TextView mNameTextView;
    private CheckBox mPauseCheckBox;
    private CheckBox mDeleteCheckBox;
    private View mAddButton;

    /**
     * The client is stored as a Parcelable in the arguments, so it is read again after the
     * fragment is recreated.
     */
    public static AddTorrentFragment newInstance(TransmissionClient transmissionClient, int type, String uri) {
        AddTorrentFragment addTorrentFragment = new AddTorrentFragment();
        Bundle bundle = new Bundle(3);
        bundle.putParcelable(ARGS_TRANSMISSION_CLIENT, transmissionClient);
        bundle.putInt(ARGS_TYPE, type);
        bundle.putString(ARGS_URI, uri);
        addTorrentFragment.setArguments(bundle);
        return addTorrentFragment;
    }

    @Override
    public String getUniqueFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTransmissionClient = args.getParcelable(ARGS_TRANSMISSION_CLIENT);
        final int type = args.getInt(ARGS_TYPE);
        final String dataString = args.getString(ARGS_URI);

        final View view = inflater.inflate(R.layout.fragment_add_torrent, container, false);

        mAccountTextView = (TextView) view.findViewById(R.id.add_torrent_account);
        mNameTextView = (TextView) view.findViewById(R.id.add_torrent_name);
        mPauseCheckBox = (CheckBox) view.findViewById(R.id.add_torrent_pause);
        mDeleteCheckBox = (CheckBox) view.findViewById(R.id.add_torrent_delete_file);
        mAddButton = view.findViewById(R.id.add);

        View.OnClickListener onClickListener = null;

        // For file type the string is a filesystem path, and the shown name is its last segment.
        if (type == URI_TYPE_FILE) {
            File file = new File(dataString);
            mNameTextView.setText("Name : " + file.getName());
            onClickListener = new AddTorrentOnClickListener(this, mPauseCheckBox, mDeleteCheckBox, file);
        } else if (type == URI_TYPE_CONTENT) {
            // Loader id 1 is reused by initLoader after recreation; forceLoad only starts it if it
            // is not already running. The Add button has no listener until onLoadFinished sets
            // one.
            Bundle contentUriloaderBundle = new Bundle(1);
            contentUriloaderBundle.putString(KEY_URI, dataString);
            Loader<File> loader = getLoaderManager().initLoader(1, contentUriloaderBundle, this);
            if (!loader.isStarted()) {
                loader.forceLoad();
            }
        } else if (type == URI_TYPE_MAGNET) {
            // A magnet link has no local file, so the delete option is hidden.
            view.findViewById(R.id.add_torrent_delete_file).setVisibility(View.GONE);

            String magnetName;
            // The name is the dn value between "&dn=" and the next "&". For
            // "magnet:?xt=urn:btih:abc&dn=My%20File&tr=x" the index is moved 4 past "&dn=", the
            // substring is "My%20File" and it decodes to "My File". A dn placed right after "?" is
            // not matched and shows as unknown.
            int indexOfDisplayName = dataString.indexOf("&dn=");
            if (indexOfDisplayName > -1) {
                indexOfDisplayName += 4;
                int indexOfEnd = dataString.indexOf("&", indexOfDisplayName);
                if (indexOfEnd > -1) {
                    magnetName = dataString.substring(indexOfDisplayName, indexOfEnd);
                } else {
                    magnetName = dataString.substring(indexOfDisplayName);
                }

                try {
                    mNameTextView.setText("Name : " + URLDecoder.decode(magnetName, "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Utils.log("AddTorrentFragment URI_TYPE_MAGNET", e);
                    mNameTextView.setText("Unknown torrent file name.");
                }
            } else {
                mNameTextView.setText("Unknown torrent file name.");
            }

            // The whole magnet string is passed on, not just the name.
            onClickListener = new AddTorrentOnClickListener(this, mPauseCheckBox, mDeleteCheckBox, dataString);
        }

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // For content URIs, and for any type other than the three constants, the listener is still
        // null here.
        mAddButton.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public Loader<File> onCreateLoader(int id, Bundle args) {
        // args is the bundle built in onCreateView, holding the content URI under KEY_URI.
        return new ContentUriLoader(getActivity(), args.getString(KEY_URI));
    }

    @Override
    public void onLoadFinished(Loader<File> loader, File data) {
        // data is null when the scheme is not content or the query returns no row or no path. The
        // button then keeps its null listener.
        if (data != null) {
            mNameTextView.setText("Name : " + data.getName());
            mAddButton.setOnClickListener(new AddTorrentOnClickListener(this, mPauseCheckBox, mDeleteCheckBox, data));
        }
    }

    @Override
    public void onLoaderReset(Loader<File> loader) {
        // Nothing to do here.
    }

    @Override
    public Object handleMessageInBackground(int what, Message msg) {
        Boolean result = null;
        if (what == MESSAGE_ADD_TORRENT) {
            try {
                Bundle data = msg.getData();
                File file = (File) data.getSerializable(KEY_FILE);
                String uri = data.getString(KEY_URI);
                boolean pause = data.getBoolean(KEY_PAUSE);

                if (file != null) {
                    if (mTransmissionClient.addTorrent(file, pause)) {
                        if (data.getBoolean(KEY_DELETE)) {
                            file.delete();
                        }
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = mTransmissionClient.addTorrent(uri, pause);
                }
            } catch (Exception e) {
                Utils.log("TransmissionHandler MESSAGE_ADD_TORRENT", e);
            }
        }
        return result;
    }

    @Override
    public void onPostHandleMessage(int what, Message msg) {
        // The result is null when adding the torrent threw an exception
        if (what == MESSAGE_ADD_TORRENT && Boolean.TRUE.equals(msg.obj)) {
            // A false or null result leaves the screen open so the user can retry or cancel.
            getActivity().finish();
        }
    }

    /**
     * Resolves a content URI to a local File from the DATA column of the first row of a
     * ContentResolver query; it returns null for other schemes, an empty result or a missing
     * column or path.
     */
    private static class ContentUriLoader extends AsyncTaskLoader<File> {
        private final Context mContext;
        private final String mUri;

        public ContentUriLoader(Context context, String uri) {
            super(context);
            mContext = context;
            mUri = uri;
        }

        @Override
        public File loadInBackground() {
            File file = null;

            ContentResolver contentResolver;
            Uri uri = Uri.parse(mUri);
            if (uri.getScheme().equals("content")) {
                contentResolver = mContext.getContentResolver();

                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The path comes from the DATA column of the first row; without a path there
                    // is no file.
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String fileName = column > -1 ? cursor.getString(column) : null;
                    file = fileName != null ? new File(fileName) : null;
                }
                // Closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }

            }
            return file;
        }
    }

    /**
     * Exactly one of mFile and mUri is non-null, chosen by the constructor. The delete flag is
     * only sent for a file, since only a file can be deleted.
     */
    private static class AddTorrentOnClickListener implements View.OnClickListener {
        private final AddTorrentFragment mAddTorrentFragment;
        private final CheckBox mPauseCheckBox;
        private final CheckBox mDeleteCheckBox;
        private final File mFile;
        private final String mUri;

        public AddTorrentOnClickListener(AddTorrentFragment addTorrentFragment, CheckBox pauseCheckBox, CheckBox deleteCheckBox, File file) {
            this.mAddTorrentFragment = addTorrentFragment;
            this.mPauseCheckBox = pauseCheckBox;
            this.mDeleteCheckBox = deleteCheckBox;
            this.mFile = file;
            this.mUri = null;
        }

        public AddTorrentOnClickListener(AddTorrentFragment addTorrentFragment, CheckBox pauseCheckBox, CheckBox deleteCheckBox, String uri) {
            this.mAddTorrentFragment = addTorrentFragment;
            this.mPauseCheckBox = pauseCheckBox;
            this.mDeleteCheckBox = deleteCheckBox;
            this.mUri = uri;
            this.mFile = null;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            if (mFile != null) {
                bundle.putSerializable(KEY_FILE, mFile);
                bundle.putBoolean(KEY_PAUSE, mPauseCheckBox.isChecked());
                bundle.putBoolean(KEY_DELETE, mDeleteCheckBox.isChecked());
            } else {
                // Stored with putSerializable, but the value is a String, so getString in
                // handleMessageInBackground reads it back.
                bundle.putSerializable(KEY_URI, mUri);
                bundle.putBoolean(KEY_PAUSE, mPauseCheckBox.isChecked());
            }
            // handleMessageInBackground reads these keys from the message's data bundle.
            mAddTorrentFragment.sendMessageToWorkerThread(MESSAGE_ADD_TORRENT, bundle);
        }
    }
}
