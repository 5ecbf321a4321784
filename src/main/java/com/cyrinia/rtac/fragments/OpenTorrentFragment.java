/*
 * Lets the user choose a torrent either by browsing external storage for .torrent files or by
 * typing a magnet link; two title labels switch between the file pane and the link pane.
 * FileAdapter lists one directory at a time: tapping a folder opens it and the ".." header row
 * goes up one level. Choosing a file or a valid link passes the path or link, together with the
 * TransmissionClient from the arguments, to TorrentsActivity.showAddTorrentFragment and then
 * finishes the host activity.
 */
package com.cyrinia.rtac.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.TorrentsActivity;
import com.cyrinia.rtac.api.TransmissionClient;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class OpenTorrentFragment extends Fragment {

	/**
	 * Holds the current directory in mFile and its filtered, sorted entries in mListFiles; a null
	 * listing counts as zero rows.
	 */
	private static class FileAdapter extends BaseAdapter {

		private static final String FILE_EXTENSION_TORRENT = ".torrent";

		private LayoutInflater mLayoutInflater;

		private OpenTorrentFragment mOpenTorrentFragment;

		private File[] mListFiles;

		private File mFile;

		private FilenameFilter mFileFilter;

		public FileAdapter(final LayoutInflater layoutInflater, final OpenTorrentFragment openTorrentFragment, final File file) {
			mLayoutInflater = layoutInflater;
			mOpenTorrentFragment = openTorrentFragment;
			mFile = file;
			mFileFilter = new FilenameFilter() {

				@Override
				public boolean accept(final File dir, final String filename) {
					final File file = new File(dir, filename);
					// Keeps directories and names ending in ".torrent" (case-sensitive), minus any
					// name that starts with a dot: "a.torrent" is shown, "a.TORRENT" is not, and a
					// ".cache" folder is hidden.
					return (file.isDirectory() || filename.endsWith(FileAdapter.FILE_EXTENSION_TORRENT)) && !filename.startsWith(".");
				}
			};
			mListFiles = mFile.listFiles(mFileFilter);
			if (mListFiles != null) {
				// File.compareTo orders by pathname, so folders and files appear mixed in name
				// order.
				Arrays.sort(mListFiles);
			}
		}

		@Override
		public int getCount() {
			return mListFiles == null ? 0 : mListFiles.length;
		}

		@Override
		public Object getItem(final int position) {
			return mListFiles[position];
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			// Rows are recycled between folders and files, so the text and the click listener are
			// set again on every call.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.row_open_torrent_files, parent, false);
			}

			final File file = mListFiles[position];
			if (file.isDirectory()) {
				((TextView) convertView).setText(file.getName() + File.separator);

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						setData(file);
					}
				});

			} else {
				((TextView) convertView).setText(file.getName());

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final FragmentActivity activity = mOpenTorrentFragment.getActivity();
						// The file's path goes to the add-torrent screen, and the chooser activity
						// then closes.
						TorrentsActivity.showAddTorrentFragment(activity, mOpenTorrentFragment.getTransmissionClient(), AddTorrentFragment.URI_TYPE_FILE, file.getPath());
						activity.finish();
					}
				});
			}

			return convertView;
		}

		/**
		 * If the listing fails (listFiles returns null), the adapter stays on the current
		 * directory and nothing is redrawn.
		 */
		protected void setData(final File file) {
			final File[] listFiles = file.listFiles(mFileFilter);
			if (listFiles != null) {
				mFile = file;
				mListFiles = listFiles;
				Arrays.sort(mListFiles);
				notifyDataSetChanged();
			}
		}

		protected boolean isDirectory(final int position) {
			return mListFiles[position].isDirectory();
		}

		/**
		 * At the filesystem root getParentFile returns null, so the ".." row does nothing there.
		 */
		public void showParent() {
			final File parent = mFile.getParentFile();
			if (parent != null) {
				setData(parent);
			}
		}
	}

	private final static String ARGS_TRANSMISSION_CLIENT = "args_transmission_client";

	private final static String MAGNET_SCHEME = "magnet:";

	private static final String PARENT_DIRECTORY = "..";

	public static final String TAG = "open_torrent_fragment";

	private File mFile;

	private TransmissionClient mTransmissionClient;

	public OpenTorrentFragment() {

	}

	public static OpenTorrentFragment newInstance(final TransmissionClient transmissionClient) {
		final OpenTorrentFragment fragment = new OpenTorrentFragment();

		final Bundle args = new Bundle(1);
		args.putParcelable(OpenTorrentFragment.ARGS_TRANSMISSION_CLIENT, transmissionClient);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTransmissionClient = getArguments().getParcelable(OpenTorrentFragment.ARGS_TRANSMISSION_CLIENT);
		// Browsing starts at the external storage root on every creation; the current folder is
		// not saved.
		mFile = Environment.getExternalStorageDirectory();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_open_torrent, null);

		final View fileLayout = view.findViewById(R.id.file);
		final View linkLayout = view.findViewById(R.id.link);

		final TextView fileTitle = (TextView) view.findViewById(R.id.open_torrent_file);
		final TextView linkTitle = (TextView) view.findViewById(R.id.open_torrent_link);

		fileTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				fileTitle.setTypeface(Typeface.DEFAULT_BOLD);
				linkTitle.setTypeface(Typeface.DEFAULT);
				fileTitle.setBackgroundResource(R.drawable.open_torrent_title_background);
				linkTitle.setBackgroundColor(Color.WHITE);
				fileLayout.setVisibility(View.VISIBLE);
				linkLayout.setVisibility(View.GONE);
			}
		});
		linkTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				linkTitle.setTypeface(Typeface.DEFAULT_BOLD);
				fileTitle.setTypeface(Typeface.DEFAULT);
				linkTitle.setBackgroundResource(R.drawable.open_torrent_title_background);
				fileTitle.setBackgroundColor(Color.WHITE);
				fileLayout.setVisibility(View.GONE);
				linkLayout.setVisibility(View.VISIBLE);
			}
		});

		// The file pane is shown first, with its title highlighted.
		linkLayout.setVisibility(View.GONE);
		fileTitle.setTypeface(Typeface.DEFAULT_BOLD);
		fileTitle.setBackgroundResource(R.drawable.open_torrent_title_background);

		final ListView listView = (ListView) fileLayout.findViewById(android.R.id.list);
		final FileAdapter fileAdapter = new FileAdapter(inflater, this, mFile);
		// The ".." row is a ListView header, not an adapter item, so FileAdapter's positions index
		// mListFiles directly.
		final TextView headerView = (TextView) inflater.inflate(R.layout.row_files, null);
		headerView.setText(OpenTorrentFragment.PARENT_DIRECTORY);
		headerView.setTextColor(getResources().getColor(R.color.dialog_text));
		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				fileAdapter.showParent();
			}
		});
		listView.addHeaderView(headerView);
		listView.setAdapter(fileAdapter);

		final TextView textView = (TextView) linkLayout.findViewById(R.id.value);
		final View open = linkLayout.findViewById(R.id.open);
		open.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final String value = textView.getText().toString();
				// Only text starting with "magnet:" is accepted; anything else, such as an http
				// address, is ignored without a message.
				if (value != null && value.length() > 1 && value.startsWith(OpenTorrentFragment.MAGNET_SCHEME)) {
					final FragmentActivity activity = getActivity();
					TorrentsActivity.showAddTorrentFragment(activity, mTransmissionClient, AddTorrentFragment.URI_TYPE_MAGNET, value);
					activity.finish();
				}
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * FileAdapter calls this when a file row is tapped.
	 */
	public TransmissionClient getTransmissionClient() {
		return mTransmissionClient;
	}
}
