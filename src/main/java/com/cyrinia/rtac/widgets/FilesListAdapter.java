/*
 * Feeds a list with one row per torrent file, showing the file name split from its directory, the
 * download progress against the size, and a checkbox that marks the file as wanted. setData stores
 * the file list and the per-file stats, which are read at the same position, and refreshes the
 * list. Each row holder owns one checked-change listener that passes toggles to the fragment's
 * setFileWanted with the row's current position. The listener is detached while the row is
 * refilled, so setting the checkbox from data does not count as a user toggle.
 */
package com.cyrinia.rtac.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.fragments.TorrentInfosFragment;
import com.cyrinia.rtac.tools.Utils;

import java.io.File;

import org.json.JSONException;

public class FilesListAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final TorrentInfosFragment mTorrentInfosFragment;
    private Torrent.Files mFiles;
    private Torrent.FileStats mFileStats;

    /**
     * Kept in the row holder and reused with it. setPosition points it at whichever file the
     * recycled row now shows.
     */
    private static class OnViewCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final TorrentInfosFragment mTorrentInfosFragment;
        private int mPosition;

        public OnViewCheckedChangeListener(final TorrentInfosFragment torrentInfosFragment, final int position) {
            mTorrentInfosFragment = torrentInfosFragment;
            mPosition = position;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            Utils.log("@@@@@ isChecked = " + isChecked +" position = " + mPosition);
            mTorrentInfosFragment.setFileWanted(mPosition, isChecked);
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }

    private static class ViewHolder {
        private OnViewCheckedChangeListener listener;
        private TextView name;
        private TextView path;
        private TextView progress;
        private CheckBox wanted;
    }

    public FilesListAdapter(final TorrentInfosFragment torrentInfosFragment) {
        mTorrentInfosFragment = torrentInfosFragment;
        // The inflater comes from the fragment's activity, so the fragment must be attached when
        // the adapter is built.
        mLayoutInflater = LayoutInflater.from(mTorrentInfosFragment.getActivity());
    }

    public void setData(final Torrent.Files files, final Torrent.FileStats fileStats) throws JSONException {
        // Both sources are kept or both are cleared, so getCount is 0 unless files and stats are
        // present together.
        if (files == null || fileStats == null) {
            mFiles = null;
            mFileStats = null;
        } else {
            mFiles = files;
            mFileStats = fileStats;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFiles == null ? 0 : mFiles.getLength();
    }

    @Override
    public Torrent.File getItem(final int position) {
        Torrent.File file = null;
        // Returns null when the file entry cannot be read as JSON.
        try {
            file = mFiles.getFile(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return file;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        final View rowView;
        final ViewHolder viewHolder;
        // check for reusable view
        if (view == null) {
            rowView = mLayoutInflater.inflate(R.layout.row_details_files, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.wanted = (CheckBox) rowView.findViewById(R.id.wanted);
            viewHolder.listener = new OnViewCheckedChangeListener(mTorrentInfosFragment, position);
            viewHolder.name = (TextView) rowView.findViewById(R.id.name);
            viewHolder.path = (TextView) rowView.findViewById(R.id.path);
            viewHolder.progress = (TextView) rowView.findViewById(R.id.progress);
            rowView.setTag(viewHolder);
        } else {
            rowView = view;
            viewHolder = (ViewHolder) rowView.getTag();
            // A recycled row still carries the listener for its previous position. Repoint it,
            // then detach it so the setChecked below cannot report a change to the fragment.
            viewHolder.listener.setPosition(position);
            viewHolder.wanted.setOnCheckedChangeListener(null);
        }

        try {
            final Torrent.File file = mFiles.getFile(position);
            final Torrent.FileStat fileStat = mFileStats.getFileStat(position);
            String name = file.getName();
            // Example: "dir/sub/a.txt" shows the path "dir/sub/" and the name "a.txt". With no
            // separator, the path line is hidden.
            final int idx = name.lastIndexOf(File.separator);
            if (idx > -1) {
                final String path = name.substring(0, idx + 1);
                name = name.substring(idx + 1);
                viewHolder.path.setText(path);
                viewHolder.path.setVisibility(View.VISIBLE);
            } else {
                viewHolder.path.setVisibility(View.GONE);
            }
            viewHolder.name.setText(name);
            double sizeOctet = file.getLength();
            double sizeOctetDownload = file.getBytesCompleted();
            final String size = Utils.convertOctetToHuman(sizeOctet);
            final String progress = Utils.computeDoubleToPercentage(sizeOctetDownload, sizeOctet);
            // Example: 512 of 1024 bytes reads "50.0 % of 1.0 KiB".
            viewHolder.progress.setText(new StringBuilder().append(progress).append(" of ").append(size).toString());
            viewHolder.wanted.setChecked(fileStat.getWanted());
            // The checkbox is locked once completed bytes equal the length, which includes
            // zero-length files.
            viewHolder.wanted.setEnabled(sizeOctetDownload != sizeOctet);
            // Attached only after setChecked, so only user clicks reach setFileWanted.
            viewHolder.wanted.setOnCheckedChangeListener(viewHolder.listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
