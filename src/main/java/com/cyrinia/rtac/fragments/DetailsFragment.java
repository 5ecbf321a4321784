/*
 * Shows the details of one torrent: on single-panel layouts a TorrentView header, plus a
 * three-page ViewPager (options, files, peers) with tappable tab labels. Loading runs through the
 * AsyncTaskFragment message queue: showTorrentDetails posts a fetch to the worker thread,
 * handleMessageInBackground calls TransmissionClient, and onPostHandleMessage receives the result
 * as msg.obj on the UI thread. There it feeds fillData and, while resumed, queues the next fetch,
 * which forms a polling loop that onPause breaks. Pause and resume requests from the header take
 * the same path, and the cached mTorrent is then given a new status locally. mTorrent survives
 * recreation as a string in the saved state.
 */
package com.cyrinia.rtac.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.TorrentsActivity;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.DetailsPagerAdapter;
import com.cyrinia.rtac.widgets.TorrentView;

import org.json.JSONException;

public class DetailsFragment extends AsyncTaskFragment {

	/**
	 * Receives a call when this fragment's view is destroyed; only a TorrentsActivity host is
	 * registered as the listener.
	 */
	public interface OnCloseDetailsFragmentListener {
		public void onCloseDetailsFragment();
	}

	public static final String TAG = "fragment_details";

	private static final String ARG_KEY_TORRENT_ID = "arg_key_torrent_id";

	private static final String ARG_KEY_TRANSMISSION_CLIENT = "arg_key_transmission_client";

	private static final String STATE_KEY_DATA = "state_key_data";

	private static final String STATE_KEY_TORRENT_ID = "state_key_torrent_id";

	private static final String STATE_KEY_TRANSMISSION_CLIENT = "state_key_transmission_client";

	/**
	 * Sentinel for "no torrent": showTorrentDetails and setLoading act only on ids greater than
	 * this, so every negative id is ignored.
	 */
	public static final long NO_ID = -1;

	private DetailsPagerAdapter mDetailsPagerAdapter;

	private boolean mDualPanel;

	/**
	 * onActivityCreated already starts a fetch, so the first onResume skips it; without the flag
	 * the first screen would request the torrent twice.
	 */
	private boolean mFirstCallOfOnResume = true;

	private long mId = NO_ID;

	private TextView mLoadingTextView;

	private OnCloseDetailsFragmentListener mOnCloseDetailsFragmentListener;

	private Torrent mTorrent;

	private TorrentView mTorrentView;

	private TransmissionClient mTransmissionClient;

	private ViewPager mViewPager;

	private LinearLayout mViewPagerTabs;

	public DetailsFragment() {

	}

	public static DetailsFragment newInstance(final long id, final TransmissionClient transmissionClient) {

		final DetailsFragment f = new DetailsFragment();

		final Bundle args = new Bundle(2);
		// Negative ids are left out, so onCreate falls back to its NO_ID default.
		if (id > NO_ID) {
			args.putLong(DetailsFragment.ARG_KEY_TORRENT_ID, id);
		}
		args.putParcelable(DetailsFragment.ARG_KEY_TRANSMISSION_CLIENT, transmissionClient);
		f.setArguments(args);

		return f;
	}

	@Override
	public String getUniqueFragmentTag() {
		return DetailsFragment.TAG;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		if (activity instanceof TorrentsActivity) {
			// The cast succeeds only if TorrentsActivity implements
			// OnCloseDetailsFragmentListener.
			mOnCloseDetailsFragmentListener = (OnCloseDetailsFragmentListener) activity;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh fragment reads its arguments; a recreated one reads the values
		// onSaveInstanceState always writes.
		if (savedInstanceState == null) {
			final Bundle arguments = getArguments();
			mId = arguments.getLong(DetailsFragment.ARG_KEY_TORRENT_ID, NO_ID);
			mTransmissionClient = arguments.getParcelable(DetailsFragment.ARG_KEY_TRANSMISSION_CLIENT);
		} else {
			mId = savedInstanceState.getLong(DetailsFragment.STATE_KEY_TORRENT_ID);
			mTransmissionClient = savedInstanceState.getParcelable(DetailsFragment.STATE_KEY_TRANSMISSION_CLIENT);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_details, container, false);
		mLoadingTextView = (TextView) rootView.findViewById(R.id.loading);
		mViewPager = (ViewPager) rootView.findViewById(R.id.details_viewpager);
		mViewPager.setPageMarginDrawable(android.R.drawable.divider_horizontal_bright);
		// Draws a 1-pixel divider between adjacent pages.
		mViewPager.setPageMargin(1);

		mDualPanel = getResources().getBoolean(R.bool.dualPanel);
		// Only single-panel layouts inflate the header, so mTorrentView stays null in dual-panel
		// mode; fillData tests mDualPanel and showTorrentDetails tests for null before touching
		// it.
		if (!mDualPanel) {
			final ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.stub);
			viewStub.inflate();
			mTorrentView = (TorrentView) rootView.findViewById(R.id.details);
			mTorrentView.setOnClickListener(null);
			// The header's pause and resume actions go to the worker thread and come back through
			// pauseDone or resumeDone.
			mTorrentView.setOnTorrentViewListener(new TorrentView.OnTorrentViewListener() {

				@Override
				public void onResumed(final TorrentView torrentView, final long id) {
					resume(id);
				}

				@Override
				public void onPaused(final TorrentView torrentView, final long id) {
					pause(id);
				}
			});
			// The header and the tab strip stay hidden until fillData receives the first data.
			mTorrentView.setVisibility(View.GONE);
		}

		mViewPagerTabs = (LinearLayout) rootView.findViewById(R.id.details_tabs);
		mViewPagerTabs.setVisibility(View.GONE);

		final TextView optionsTextView = (TextView) rootView.findViewById(R.id.details_options);
		final TextView filesTextView = (TextView) rootView.findViewById(R.id.details_files);
		final TextView peersTextView = (TextView) rootView.findViewById(R.id.details_peers);

		// The Files label starts highlighted to match page 1, which onActivityCreated selects.
		filesTextView.setTypeface(Typeface.DEFAULT_BOLD);
		filesTextView.setBackgroundResource(R.drawable.viewpager_title_background);
		optionsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		filesTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});
		peersTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mViewPager.setCurrentItem(2, true);
			}
		});

		// Page 0 is options, 1 files and 2 peers; the selected label turns bold on the title
		// background and the other two go plain on white. Any other position changes nothing.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				if (position == 0) {
					optionsTextView.setTypeface(Typeface.DEFAULT_BOLD);
					filesTextView.setTypeface(Typeface.DEFAULT);
					peersTextView.setTypeface(Typeface.DEFAULT);
					optionsTextView.setBackgroundResource(R.drawable.viewpager_title_background);
					filesTextView.setBackgroundColor(Color.WHITE);
					peersTextView.setBackgroundColor(Color.WHITE);
				} else if (position == 1) {
					optionsTextView.setTypeface(Typeface.DEFAULT);
					filesTextView.setTypeface(Typeface.DEFAULT_BOLD);
					peersTextView.setTypeface(Typeface.DEFAULT);
					optionsTextView.setBackgroundColor(Color.WHITE);
					filesTextView.setBackgroundResource(R.drawable.viewpager_title_background);
					peersTextView.setBackgroundColor(Color.WHITE);
				} else if (position == 2) {
					optionsTextView.setTypeface(Typeface.DEFAULT);
					filesTextView.setTypeface(Typeface.DEFAULT);
					peersTextView.setTypeface(Typeface.DEFAULT_BOLD);
					optionsTextView.setBackgroundColor(Color.WHITE);
					filesTextView.setBackgroundColor(Color.WHITE);
					peersTextView.setBackgroundResource(R.drawable.viewpager_title_background);
				}
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is built here because it needs the child fragment manager. mId may still be
		// NO_ID at this point.
		mDetailsPagerAdapter = new DetailsPagerAdapter(getChildFragmentManager(), mTransmissionClient, mId);
		mViewPager.setAdapter(mDetailsPagerAdapter);
		mViewPager.setCurrentItem(1, false);

		// Redraws the saved data at once, without waiting for the network; if parsing fails, only
		// the stack trace is printed and the loading text stays visible.
		if (savedInstanceState != null && savedInstanceState.containsKey(DetailsFragment.STATE_KEY_DATA)) {
			try {
				fillData(new Torrent(savedInstanceState.getString(DetailsFragment.STATE_KEY_DATA)));
				mLoadingTextView.setVisibility(View.GONE);
				mViewPagerTabs.setVisibility(View.VISIBLE);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

		// Runs even after a restore, so the redrawn data is refreshed.
		showTorrentDetails();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mFirstCallOfOnResume) {
			mFirstCallOfOnResume = false;
		} else {
			showTorrentDetails();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dropping the queued fetch ends polling; onPostHandleMessage also queues the next fetch
		// only while isResumed() is true.
		stopRefresh();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(DetailsFragment.STATE_KEY_TORRENT_ID, mId);
		outState.putParcelable(DetailsFragment.STATE_KEY_TRANSMISSION_CLIENT, mTransmissionClient);
		if (mTorrent != null) {
			// Stored as the JSON text that the Torrent(String) constructor parses back in
			// onActivityCreated.
			outState.putString(DetailsFragment.STATE_KEY_DATA, mTorrent.toString());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mOnCloseDetailsFragmentListener != null) {
			// The reference is cleared after the call, so the host is told only once per fragment
			// instance.
			mOnCloseDetailsFragmentListener.onCloseDetailsFragment();
			mOnCloseDetailsFragmentListener = null;
		}

		mDetailsPagerAdapter = null;
	}

	public void showTorrentDetails() {
		showTorrentDetails(mId);
	}

	/**
	 * A new id resets the screen before fetching: with torrent 5 shown, calling with 8 sets mId to
	 * 8, clears mTorrent, shows the loading text and hides the header and tabs. Calling again with
	 * 5 while 5 is shown just queues a refresh.
	 */
	public void showTorrentDetails(final long id) {

		if (id > NO_ID) {

			if (id != mId) {
				mId = id;
				mTorrent = null;
				mLoadingTextView.setVisibility(View.VISIBLE);
				if (mTorrentView != null) {
					mTorrentView.setVisibility(View.GONE);
				}
				mViewPagerTabs.setVisibility(View.GONE);
			}
			sendMessageToWorkerThread(DetailsFragment.MESSAGE_GET_TORRENT_DETAILS, Long.valueOf(mId));
		}
	}

	/**
	 * All three sections are read before any view changes, so a JSONException leaves the screen as
	 * it was. A null mTorrent marks the first fill since the last switch, which is when the
	 * loading text is swapped for the tabs; mTorrent is set last for that reason.
	 */
	private void fillData(final Torrent torrent) {
		try {
			final Torrent.Files files = torrent.getFiles();
			final Torrent.FileStats fileStats = torrent.getFileStats();
			final Torrent.Peers peers = torrent.getPeers();

			if (!mDualPanel) {
				mTorrentView.setData(torrent);
				if (mTorrent == null) {
					mTorrentView.setVisibility(View.VISIBLE);
				}
			}

			// Page indices match the tab order: 0 options, 1 files, 2 peers.
			mDetailsPagerAdapter.setData(0, mId, torrent);
			mDetailsPagerAdapter.setData(1, mId, files, fileStats);
			mDetailsPagerAdapter.setData(2, mId, peers);

			if (mTorrent == null) {
				mLoadingTextView.setVisibility(View.GONE);
				mViewPagerTabs.setVisibility(View.VISIBLE);
			}

			mTorrent = torrent;
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	private void stopRefresh() {
		removeMessages(DetailsFragment.MESSAGE_GET_TORRENT_DETAILS);
	}

	private void resume(final long id) {
		sendMessageToWorkerThread(DetailsFragment.MESSAGE_RESUME_TORRENT, Long.valueOf(id));
	}

	/**
	 * Updates the cached torrent's status without fetching again, and only if it is still the
	 * torrent whose id was resumed: a finished torrent goes to waiting to seed, any other to
	 * waiting to download.
	 */
	public void resumeDone(final long id) {
		try {
			if (mTorrent != null && mTorrent.getId() == id) {
				if (mTorrent.isFinish()) {
					mTorrent.setStatus(Torrent.STATUS_SEED_WAIT);
				} else {
					mTorrent.setStatus(Torrent.STATUS_DOWNLOAD_WAIT);
				}
				fillData(mTorrent);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	private void pause(final long id) {
		sendMessageToWorkerThread(DetailsFragment.MESSAGE_PAUSE_TORRENT, Long.valueOf(id));
	}

	/**
	 * Same local update as resumeDone, setting the status to stopped.
	 */
	public void pauseDone(final long id) {
		try {
			if (mTorrent != null && mTorrent.getId() == id) {
				mTorrent.setStatus(Torrent.STATUS_STOPPED);
				fillData(mTorrent);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the pages into their loading state only for a valid id that differs from mId.
	 */
	public void setLoading(final long id) {
		if (id > NO_ID && id != mId) {
			mDetailsPagerAdapter.setLoading();
		}
	}

	public void showError(final Exception e) {
		if (mDetailsPagerAdapter != null) {
			mDetailsPagerAdapter.showError(e);
		}
	}

	// Background
	@Override
	public Object handleMessageInBackground(final int what, final Message msg) {
		Object result = null;

		if (what == DetailsFragment.MESSAGE_GET_TORRENT_DETAILS) {

			// A delayed refresh and an explicit request can both be queued; removing the pending
			// ones lets this single network call serve them all.
			if (hasMessages(DetailsFragment.MESSAGE_GET_TORRENT_DETAILS)) {
				removeMessages(DetailsFragment.MESSAGE_GET_TORRENT_DETAILS);
			}

			try {
				final long id = (Long) msg.obj;
				// The UI side is told before the blocking network call starts.
				sendMessageToUiThread(DetailsFragment.MESSAGE_LOADING, Long.valueOf(id));
				result = mTransmissionClient.getTorrent(id);
			} catch (final RtacException e) {
				// On failure the error goes to the UI thread, queued refreshes are removed and the
				// result stays null.
				sendMessageToUiThread(DetailsFragment.MESSAGE_SHOW_ERROR, e);
				stopRefresh();
			}

		} else if (what == DetailsFragment.MESSAGE_PAUSE_TORRENT) {

			try {
				mTransmissionClient.pause((Long) msg.obj);
				// The id is returned so pauseDone can match it against the cached torrent.
				result = msg.obj;
			} catch (final RtacException e) {
				e.printStackTrace();
			}

		} else if (what == DetailsFragment.MESSAGE_RESUME_TORRENT) {

			try {
				mTransmissionClient.resume((Long) msg.obj);
				result = msg.obj;
			} catch (final RtacException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// UI
	@Override
	public void onPostHandleMessage(final int what, final Message msg) {
		if (what == DetailsFragment.MESSAGE_LOADING) {
			setLoading((Long) msg.obj);
		} else if (what == DetailsFragment.MESSAGE_GET_TORRENT_DETAILS) {
			fillData((Torrent) msg.obj);

			// Each new fetch is queued one updateInterval after the previous result arrives, so
			// network time adds to the period; an interval of 0 or less turns off automatic
			// refresh. It uses mId, so after a switch the newly shown torrent is the one polled.
			final long updateInterval = mTransmissionClient.getUpdateInterval();
			if (isResumed() && updateInterval > 0) {
				sendMessageDelayedToWorkerThread(DetailsFragment.MESSAGE_GET_TORRENT_DETAILS, Long.valueOf(mId), updateInterval);
			}
		} else if (what == DetailsFragment.MESSAGE_PAUSE_TORRENT) {
			pauseDone((Long) msg.obj);
		} else if (what == DetailsFragment.MESSAGE_RESUME_TORRENT) {
			resumeDone((Long) msg.obj);
		} else if (what == DetailsFragment.MESSAGE_SHOW_ERROR) {
			showError((Exception) msg.obj);
		}
	}

	/**
	 * Each code must differ from the others, since the same what value selects the branch in both
	 * handleMessageInBackground and onPostHandleMessage.
	 */
	private static final int MESSAGE_LOADING = 0x9007;

	private static final int MESSAGE_GET_TORRENT_DETAILS = 17;

	private static final int MESSAGE_PAUSE_TORRENT = 4;

	private static final int MESSAGE_RESUME_TORRENT = 3;

	private static final int MESSAGE_SHOW_ERROR = 0x9999;
}
