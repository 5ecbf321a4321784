/*
 * Shows the torrents returned by a TransmissionClient in a list fragment, with actions for single
 * torrents and for all of them, session speeds and a turtle-mode toggle. Each server call is
 * posted as a message code: handleMessageInBackground runs the TransmissionClient call on the
 * worker thread, and onPostHandleMessage applies the result to the list or starts a refresh.
 * Fetching torrents, session stats and turtle mode forms a polling loop. forceRefresh posts the
 * three requests, each reply reschedules itself after the client's update interval while the
 * fragment is resumed, and stopRefresh drops the queued ones. The list adapter holds the full
 * fetched array and a filtered view of it, and the current filter and sort are kept in fields so
 * they can be applied to each new data set.
 */
package com.cyrinia.rtac.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyrinia.asynctaskfragment.AsyncTaskListFragment;
import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.SessionStats;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.api.TorrentArray;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.fragments.dialogs.RemoveDialogFragment;
import com.cyrinia.rtac.fragments.dialogs.SetLocationDialogFragment;
import com.cyrinia.rtac.tools.Utils;
import com.cyrinia.rtac.widgets.TorrentView;
import com.cyrinia.rtac.widgets.TurtleView;

import org.json.JSONException;

public class TorrentsFragment extends AsyncTaskListFragment {
  public static final String TAG = "fragment_torrents";
  /**
   * Evaluated once per process. When true, the layout's popup menu and turtle view replace the
   * options menu, and turtle-mode polling runs.
   */
  private static boolean sOnHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  /**
   * Group ids let onPrepareOptionsMenu show or hide the pause/resume pair and the refresh item as
   * units. The popup menu reuses the same group ids, item ids and orders.
   */
  private static final int MENU_GROUP_CONNECT = 4368;
  private static final int MENU_GROUP_IDENT = 4369;
  private static final int MENU_PAUSE_ALL = 0;
  private static final int MENU_ORDER_PAUSE_ALL = 1;
  private static final int MENU_RESUME_ALL = 1;
  private static final int MENU_ORDER_RESUME_ALL = 2;
  private static final int MENU_REFRESH = 3;
  private static final int MENU_ORDER_REFRESH = 4;
  /**
   * Item ids for the per-torrent context menu, dispatched in onContextItemSelected.
   */
  private static final int CONTEXT_MENU_DETAILS = 0;
  private static final int CONTEXT_MENU_PAUSE = 1;
  private static final int CONTEXT_MENU_RESUME = 2;
  private static final int CONTEXT_MENU_REMOVE = 3;
  private static final int CONTEXT_MENU_ASK_FOR_MORE_PEERS = 4;
  private static final int CONTEXT_MENU_VERIFY = 5;
  private static final int CONTEXT_MENU_SET_LOCATION = 6;
  /**
   * Bundle keys for the arguments of remove and set-location requests, read back in
   * handleMessageInBackground.
   */
  private static final String KEY_ID = "key_id";
  private static final String KEY_PATH = "key_path";
  private static final String KEY_MOVE = "key_move";
  private static final String KEY_DELETE = "key_delete";
  /**
   * Request codes. Each is posted to the worker by a helper below, run in
   * handleMessageInBackground, and its result applied in onPostHandleMessage. MESSAGE_SHOW_ERROR
   * is only sent from the worker to the UI thread.
   */
  private static final int MESSAGE_GET_TORRENTS = 1;
  private static final int MESSAGE_RESUME_TORRENT = 3;
  private static final int MESSAGE_PAUSE_TORRENT = 4;
  private static final int MESSAGE_REMOVE_TORRENT = 5;
  private static final int MESSAGE_RESUME_ALL_TORRENTS = 6;
  private static final int MESSAGE_PAUSE_ALL_TORRENTS = 7;
  private static final int MESSAGE_VERIFY_TORRENT = 35;
  private static final int MESSAGE_ASK_PEERS = 36;
  private static final int MESSAGE_GET_SESSION_STATS = 39;
  private static final int MESSAGE_GET_TURTLE_MODE = 40;
  private static final int MESSAGE_SET_TURTLE_MODE = 41;
  private static final int MESSAGE_SET_LOCATION = 48;
  private static final int MESSAGE_SHOW_ERROR = 39321;
  /**
   * Keys for the list data, filter, sort and session stats that onSaveInstanceState writes and
   * onActivityCreated reads. The turtle key is read in initViewForHoneycomb.
   */
  private static final String STATE_KEY_DATA = "state_key_data";
  private static final String STATE_KEY_CURRENT_FILTER = "state_key_current_filter";
  private static final String STATE_KEY_CURRENT_SORTER = "state_key_current_sorter";
  private static final String STATE_KEY_CURRENT_SORTER_DIRECTION = "state_key_current_sorter_direction";
  private static final String STATE_KEY_SESSION_STATS = "state_key_session_stats";
  private static final String STATE_KEY_TURTLE_MODE_ENABLE = "state_key_turtle_mode_enable";
  private TransmissionClient mTransmissionClient;
  private SharedPreferences mSharedPreferences;
  private OnTorrentSelectedListener mOnTorrentSelectedListener;
  private TextView mSessionDownloadSpeed;
  private TextView mSessionUploadSpeed;
  private SessionStats mSessionStats;
  private TurtleView mTurtleView;
  /**
   * Filter constraint and sort kept here so displayData can apply them again to each fresh
   * TorrentArray. A null filter shows everything.
   */
  private String mCurrentFilter;
  private int mCurrentSortBy;
  private int mCurrentSortDirection;
  private boolean mFirstCallOfOnResume = true;
  /**
   * selectTorrent only highlights rows when this is true.
   */
  private boolean mDualPanel = false;
  /**
   * Adapter position of the highlighted row, or -1 for none. getView reads it so a recycled row
   * gets the right colour again.
   */
  private int mSelectedPosition = -1;

  /**
   * Implemented by the hosting activity. It receives the torrent id from getItemId on a row click
   * or on Details.
   */
  public interface OnTorrentSelectedListener {
    public void onTorrentSelected(long torrentId);
  }

  @Override
  public String getUniqueFragmentTag() {
    return TAG;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The hosting activity must implement OnTorrentSelectedListener, or this cast throws
    // ClassCastException.
    mOnTorrentSelectedListener = (OnTorrentSelectedListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDualPanel = false;
    // Needed for onCreateOptionsMenu to be called, although items are only added there before
    // Honeycomb.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_torrents, container, false);

    // Long-pressing a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(view.findViewById(android.R.id.list));
    mSessionDownloadSpeed = (TextView) view.findViewById(R.id.session_download_speed);
    mSessionUploadSpeed = (TextView) view.findViewById(R.id.session_upload_speed);

    // On earlier versions mTurtleView stays null and the options menu is used instead.
    if (sOnHoneycomb) {
      initViewForHoneycomb(view, savedInstanceState);
    }

    return view;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void initViewForHoneycomb(View view, Bundle savedInstanceState) {
    mTurtleView = (TurtleView) view.findViewById(R.id.turtle);
    // Restores the toggle saved by onSaveInstanceState before the first turtle-mode fetch returns.
    if (savedInstanceState != null) {
      mTurtleView.setTurtleModeEnabled(savedInstanceState.getBoolean(
          STATE_KEY_TURTLE_MODE_ENABLE, false));
    }
    mTurtleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks the server for the opposite state. displayTurtleMode is then called with the
        // server's reply to MESSAGE_SET_TURTLE_MODE.
        enableTurtleMode(!((TurtleView) v).isTurtleModeEnable());
      }
    });
    final View anchor = view.findViewById(R.id.menu);
    final PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
    final Menu menu = popupMenu.getMenu();
    // Same ids and orders as the pre-Honeycomb options menu, so onMenuItemClick and
    // onOptionsItemSelected dispatch on the same values.
    menu.add(MENU_GROUP_CONNECT, MENU_PAUSE_ALL, MENU_ORDER_PAUSE_ALL, R.string.menu_pause_all);
    menu.add(MENU_GROUP_CONNECT, MENU_RESUME_ALL, MENU_ORDER_RESUME_ALL, R.string.menu_resume_all);
    menu.add(MENU_GROUP_IDENT, MENU_REFRESH, MENU_ORDER_REFRESH, R.string.menu_refresh);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case MENU_PAUSE_ALL:
            pauseAll();
            return true;
          case MENU_RESUME_ALL:
            resumeAll();
            return true;
          case MENU_REFRESH:
            forceRefresh();
            return true;
          default:
            return false;
        }
      }
    });
    // Visibility is recomputed on every click because the client can be set, removed or
    // disconnected after the menu is built. Pause and resume need a connected client; refresh only
    // needs a non-null one.
    anchor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isConnected = mTransmissionClient != null && mTransmissionClient.isConnect();
        Menu menu = popupMenu.getMenu();
        menu.findItem(MENU_PAUSE_ALL).setVisible(isConnected);
        menu.findItem(MENU_RESUME_ALL).setVisible(isConnected);
        menu.findItem(MENU_REFRESH).setEnabled(mTransmissionClient != null);
        popupMenu.show();
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Bundle is null at first call of the method.
    // Bundle is not null if Activity is destroyed and then recreate.
    // The bundle is not null if Fragment is destroyed and then recreate.
    // The bundle is not null if orientation change.
    // If bundle was not null, restore the data.
    super.onActivityCreated(savedInstanceState);
    // Restored only if onSaveInstanceState had an adapter to save. Filter and sort are read before
    // displayData because it applies them again.
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_DATA)) {
      TorrentArray data = savedInstanceState.getParcelable(STATE_KEY_DATA);
      mCurrentFilter = savedInstanceState.getString(STATE_KEY_CURRENT_FILTER);
      mCurrentSortBy = savedInstanceState.getInt(STATE_KEY_CURRENT_SORTER);
      mCurrentSortDirection = savedInstanceState.getInt(STATE_KEY_CURRENT_SORTER_DIRECTION);
      displayData(data);
      mSessionStats = savedInstanceState.getParcelable(STATE_KEY_SESSION_STATS);
      displaySessionStats(mSessionStats);
    }
    ((TextView) getListView().getEmptyView()).setText("Loading...");
    forceRefresh();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The first call is skipped because onActivityCreated already refreshes.
    // Later calls restart the refresh stopped in onPause.
    if (mFirstCallOfOnResume) {
      mFirstCallOfOnResume = false;
    } else {
      forceRefresh();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Remove pending messages so refreshing stops while paused.
    stopRefresh();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save data for screen rotation or Fragment that was killed by system.
    TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    // Nothing is saved when no adapter was ever created, so the containsKey check in
    // onActivityCreated skips the restore.
    if (adapter != null) {
      outState.putParcelable(STATE_KEY_DATA, adapter.getData());
      outState.putString(STATE_KEY_CURRENT_FILTER, mCurrentFilter);
      outState.putInt(STATE_KEY_CURRENT_SORTER, mCurrentSortBy);
      outState.putInt(STATE_KEY_CURRENT_SORTER_DIRECTION, mCurrentSortDirection);
      outState.putParcelable(STATE_KEY_SESSION_STATS, mSessionStats);
      if (sOnHoneycomb) {
        // mTurtleView is only assigned on Honeycomb and later, hence the same guard.
        outState.putBoolean(STATE_KEY_TURTLE_MODE_ENABLE, mTurtleView.isTurtleModeEnable());
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // selectTorrent checks for null, so a selection after this is not forwarded.
    mOnTorrentSelectedListener = null;
  }

  public void setTransmissionClient(TransmissionClient transmissionClient) {
    mTransmissionClient = transmissionClient;
    // Start the automatic refresh and display data with the new client.
    forceRefresh();
  }

  public void removeTransmissionClient() {
    // Speeds are reset to zero and turtle mode to off so no values from the removed client stay on
    // screen.
    stopRefresh();
    displaySessionStats(null);
    if (sOnHoneycomb) {
      mTurtleView.setTurtleModeEnabled(false);
    }
    mTransmissionClient = null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    // info.position is the adapter position of the long-pressed row within the currently
    // displayed, possibly filtered, list.
    Torrent torrent = adapter.getItem(info.position);
    if (torrent != null) {
      try {
        menu.setHeaderTitle(torrent.getName());
      } catch (JSONException e) {
        Utils.log("TorrentsFragment.onCreateContextMenu()", e);
      }
    }
    menu.add(Menu.NONE, CONTEXT_MENU_DETAILS, Menu.NONE, R.string.menu_details);
    try {
      final int status = torrent.getStatus();
      // Stopped or finished torrents can be resumed; checking torrents get no actions.
      if (status == Torrent.STATUS_STOPPED || status == Torrent.OLD_STATUS_STOPPED) {
        menu.add(Menu.NONE, CONTEXT_MENU_RESUME, Menu.NONE, R.string.menu_resume);
        menu.add(Menu.NONE, CONTEXT_MENU_VERIFY, Menu.NONE, R.string.menu_verify);
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE, Menu.NONE, R.string.menu_remove);
      } else if (status != Torrent.STATUS_CHECK_WAIT && status != Torrent.STATUS_CHECK) {
        menu.add(Menu.NONE, CONTEXT_MENU_PAUSE, Menu.NONE, R.string.menu_pause);
        menu.add(Menu.NONE, CONTEXT_MENU_VERIFY, Menu.NONE, R.string.menu_verify);
        menu.add(Menu.NONE, CONTEXT_MENU_ASK_FOR_MORE_PEERS, Menu.NONE, R.string.menu_ask_peers);
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE, Menu.NONE, R.string.menu_remove);
      }
      // Set location is added for every status that reaches this line, including checking ones.
      menu.add(Menu.NONE, CONTEXT_MENU_SET_LOCATION, Menu.NONE, R.string.menu_set_location);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();
    TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    if (adapter != null) {
      // The server id from getItemId, or the position if the torrent's JSON has no readable id.
      long id = adapter.getItemId(info.position);
      Torrent torrent = adapter.getItem(info.position);
      switch (item.getItemId()) {
        case CONTEXT_MENU_PAUSE:
          pause(id);
          return true;
        case CONTEXT_MENU_RESUME:
          resume(id);
          return true;
        case CONTEXT_MENU_REMOVE:
          // The remove and set-location dialogs need the torrent's name, so they are skipped when
          // the row has no torrent. The other actions need only the id.
          if (torrent == null) {
            return true;
          }
          showRemoveDialog(id, torrent);
          return true;
        case CONTEXT_MENU_ASK_FOR_MORE_PEERS:
          askForMorePeers(id);
          return true;
        case CONTEXT_MENU_VERIFY:
          verifyTorrent(id);
          return true;
        case CONTEXT_MENU_SET_LOCATION:
          if (torrent == null) {
            return true;
          }
          showSetLocationDialog(id, torrent);
          return true;
        case CONTEXT_MENU_DETAILS:
          // Details behaves like a row click, including the dual-panel highlight.
          selectTorrent(getListView(), info.targetView, info.position, id);
          return true;
      }
    }
    return false;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    selectTorrent(l, v, position, id);
  }

  /**
   * Repaints the previously highlighted row with its stripe colour, highlights the new one, then
   * notifies the listener. Clicking the already selected position only notifies.
   */
  private void selectTorrent(ListView l, View v, int position, long id) {
    if (mOnTorrentSelectedListener != null) {
      if (mDualPanel && position != mSelectedPosition) {
        if (mSelectedPosition > -1) {
          // Converts the adapter position to a child index among the visible rows. With first
          // visible position 10 and 8 children, position 12 is child 2. Position 25 gives 15,
          // which is out of range, so nothing is repainted and getView paints it when it scrolls
          // in.
          int oldPosition = mSelectedPosition - l.getFirstVisiblePosition();
          if (oldPosition > -1 && oldPosition < l.getChildCount()) {
            if (oldPosition % 2 == 1) {
              l.getChildAt(oldPosition).setBackgroundColor(
                  getResources().getColor(R.color.odd_line_torrents));
            } else {
              l.getChildAt(oldPosition).setBackgroundColor(Color.WHITE);
            }
          }
        }
        mSelectedPosition = position;
        // getView keeps this colour on recycled rows through mSelectedPosition.
        v.setBackgroundColor(getResources().getColor(R.color.selected_torrent));
      }
      mOnTorrentSelectedListener.onTorrentSelected(id);
    }
  }

  /**
   * Clears the highlight using the same child-index mapping as selectTorrent. The position is
   * reset even when there is no view to repaint.
   */
  public void unselectTorrent() {
    if (mSelectedPosition > -1 && getView() != null) {
      ListView l = getListView();
      if (l != null) {
        int oldPosition = mSelectedPosition - l.getFirstVisiblePosition();
        if (oldPosition > -1 && oldPosition < l.getChildCount()) {
          if (oldPosition % 2 == 1) {
            l.getChildAt(oldPosition).setBackgroundColor(
                getResources().getColor(R.color.odd_line_torrents));
          } else {
            l.getChildAt(oldPosition).setBackgroundColor(Color.WHITE);
          }
        }
      }
    }
    mSelectedPosition = -1;
  }

  public void setListAdapter(Context context, TorrentArray data) {
    // Builds a fresh adapter. Its filter and sort are not applied until displayData does so.
    setListAdapter(new TorrentsListAdapter(context, data));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Pre-Honeycomb only; later versions use the popup menu built in initViewForHoneycomb.
    if (!sOnHoneycomb) {
      menu.add(MENU_GROUP_CONNECT, MENU_PAUSE_ALL, MENU_ORDER_PAUSE_ALL, R.string.menu_pause_all);
      menu.add(MENU_GROUP_CONNECT, MENU_RESUME_ALL, MENU_ORDER_RESUME_ALL, R.string.menu_resume_all);
      menu.add(MENU_GROUP_IDENT, MENU_REFRESH, MENU_ORDER_REFRESH, R.string.menu_refresh);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    if (!sOnHoneycomb) {
      // Refresh needs a client. Pause all and resume all also need it connected.
      menu.setGroupVisible(MENU_GROUP_IDENT, mTransmissionClient != null);
      menu.setGroupVisible(MENU_GROUP_CONNECT,
          mTransmissionClient != null && mTransmissionClient.isConnect());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_PAUSE_ALL:
        pauseAll();
        return true;
      case MENU_RESUME_ALL:
        resumeAll();
        return true;
      case MENU_REFRESH:
        forceRefresh();
        return true;
      default:
    }
    return false;
  }

  /**
   * Shows a fetched list, or for null an empty list with the loading text. The first call creates
   * the adapter and later calls swap its data. Either way the stored filter and sort are applied
   * again, because setData resets the displayed array to the full one.
   */
  public void displayData(TorrentArray data) {
    ListAdapter adapter = getListAdapter();
    ListView l = getListView();
    TextView e = (TextView) l.getEmptyView();
    if (data == null) {
      e.setText("Loading...");
    } else {
      e.setText("No torrents");
    }
    if (adapter == null) {
      setListAdapter(getActivity(), data);
    } else {
      ((TorrentsListAdapter) adapter).setData(data);
    }
    // Filter.filter publishes its result later through publishResults. The sort below runs at once
    // on the array that setData installed.
    filterTorrents(mCurrentFilter);
    sortTorrents(mCurrentSortBy, mCurrentSortDirection);
  }

  public void displaySessionStats(SessionStats sessionStats) {
    if (sessionStats != null) {
      // Speeds go through Utils.convertOctetToHuman, with a "/s" suffix.
      mSessionDownloadSpeed.setText("DL: " + Utils.convertOctetToHuman(sessionStats.getDownloadSpeed()) + "/s");
      mSessionUploadSpeed.setText("UL: " + Utils.convertOctetToHuman(sessionStats.getUploadSpeed()) + "/s");
    } else {
      mSessionDownloadSpeed.setText("DL: " + Utils.convertOctetToHuman(0.0) + "/s");
      mSessionUploadSpeed.setText("UL: " + Utils.convertOctetToHuman(0.0) + "/s");
    }
    // Kept even when null, so onSaveInstanceState saves exactly what is displayed.
    mSessionStats = sessionStats;
  }

  public void displayTurtleMode(boolean enable) {
    // Needs mTurtleView, which exists only on Honeycomb and later. In this class, calls come from
    // guarded paths or from turtle-mode replies, whose requests are only posted from Honeycomb
    // code.
    mTurtleView.setTurtleModeEnabled(enable);
  }

  public void showError(Exception e) {
    // Skipped once the view is gone. Removing the adapter makes the list show its empty view,
    // which then carries the message. The next successful fetch recreates the adapter in
    // displayData.
    if (getView() != null) {
      ListView l = getListView();
      setListAdapter(null);
      TextView tv = (TextView) l.getEmptyView();
      if (e instanceof RtacException) {
        tv.setText(((RtacException) e).getErrorMessage());
      } else {
        Utils.log("showError()", e);
        tv.setText("Connection error ...");
      }
    }
  }

  /**
   * Ignored unless connected. The boolean travels as arg1: 1 for on, 0 for off.
   */
  protected void enableTurtleMode(boolean enable) {
    if (mTransmissionClient != null && mTransmissionClient.isConnect()) {
      sendMessageToWorkerThread(MESSAGE_SET_TURTLE_MODE, enable ? 1 : 0, 0);
    }
  }

  private void resume(long id) {
    sendMessageToWorkerThread(MESSAGE_RESUME_TORRENT, Long.valueOf(id));
  }

  /**
   * Searches the displayed array by server id. Only the first match is changed, and an id that
   * isn't found changes nothing.
   */
  public void resumeDone(long id) {
    final TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    final TorrentArray data = adapter.getData();
    final int dataLength = data.getLength();
    try {
      for (int i = 0; i < dataLength; ++i) {
        Torrent torrent = data.getTorrent(i);
        if (torrent.getId() == id) {
          // Update the status locally instead of requesting the list again.
          if (torrent.isFinish()) {
            torrent.setStatus(Torrent.STATUS_SEED_WAIT);
          } else {
            torrent.setStatus(Torrent.STATUS_DOWNLOAD_WAIT);
          }
          data.setTorrent(torrent, i);
          // setData makes this array both the full and the displayed list, and redraws.
          adapter.setData(data);
          break;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void resumeAll() {
    sendEmptyMessageToWorkerThread(MESSAGE_RESUME_ALL_TORRENTS);
  }

  /**
   * Sets every displayed row to waiting: finished ones to seed, the others to download. One redraw
   * follows the loop.
   */
  public void resumeAllDone() {
    final TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    final TorrentArray data = adapter.getData();
    final int dataLength = data.getLength();
    try {
      for (int i = 0; i < dataLength; ++i) {
        Torrent torrent = data.getTorrent(i);
        if (torrent.isFinish()) {
          torrent.setStatus(Torrent.STATUS_SEED_WAIT);
        } else {
          torrent.setStatus(Torrent.STATUS_DOWNLOAD_WAIT);
        }
        data.setTorrent(torrent, i);
      }
      adapter.setData(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void pause(long id) {
    sendMessageToWorkerThread(MESSAGE_PAUSE_TORRENT, Long.valueOf(id));
  }

  /**
   * Same lookup as resumeDone. An id that isn't found is ignored.
   */
  public void pauseDone(long id) {
    final TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    final TorrentArray data = adapter.getData();
    final int dataLength = data.getLength();
    try {
      for (int i = 0; i < dataLength; ++i) {
        Torrent torrent = data.getTorrent(i);
        if (torrent.getId() == id) {
          // Paused rows are set to STATUS_STOPPED, the status the filter matches for "stopped".
          torrent.setStatus(Torrent.STATUS_STOPPED);
          data.setTorrent(torrent, i);
          adapter.setData(data);
          break;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void pauseAll() {
    sendEmptyMessageToWorkerThread(MESSAGE_PAUSE_ALL_TORRENTS);
  }

  /**
   * Sets every displayed row to stopped and redraws once.
   */
  public void pauseAllDone() {
    final TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    final TorrentArray data = adapter.getData();
    final int dataLength = data.getLength();
    try {
      for (int i = 0; i < dataLength; ++i) {
        Torrent torrent = data.getTorrent(i);
        torrent.setStatus(Torrent.STATUS_STOPPED);
        data.setTorrent(torrent, i);
      }
      adapter.setData(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * setTargetFragment links the dialog back to this fragment. If the name can't be read, the
   * JSONException skips showing the dialog.
   */
  private void showRemoveDialog(long id, Torrent torrent) {
    try {
      RemoveDialogFragment dialog = RemoveDialogFragment.newInstance(id, torrent.getName());
      dialog.setTargetFragment(this, 0);
      dialog.show(getFragmentManager(), "dialog_remove");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts a remove request. The id and the deleteLocalData flag travel in a Bundle under KEY_ID
   * and KEY_DELETE.
   */
  public void remove(long id, boolean deleteLocalData) {
    Bundle bundle = new Bundle(2);
    bundle.putLong(KEY_ID, id);
    bundle.putBoolean(KEY_DELETE, deleteLocalData);
    sendMessageToWorkerThread(MESSAGE_REMOVE_TORRENT, bundle);
  }

  /**
   * Drops the row with this id from the displayed array once the server call succeeded. At most
   * one row is removed.
   */
  public void removeDone(long id) {
    final TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    final TorrentArray data = adapter.getData();
    final int dataLength = data.getLength();
    try {
      for (int i = 0; i < dataLength; ++i) {
        Torrent torrent = data.getTorrent(i);
        if (torrent.getId() == id) {
          data.removeTorrent(i);
          adapter.setData(data);
          break;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Verify and ask-for-peers replies only trigger forceRefresh when the server call returns true.
   */
  private void verifyTorrent(long id) {
    sendMessageToWorkerThread(MESSAGE_VERIFY_TORRENT, Long.valueOf(id));
  }

  private void askForMorePeers(long id) {
    sendMessageToWorkerThread(MESSAGE_ASK_PEERS, Long.valueOf(id));
  }

  private void showSetLocationDialog(long id, Torrent torrent) {
    try {
      SetLocationDialogFragment dialog = SetLocationDialogFragment.newInstance(id,
          torrent.getName(), torrent.getDownloadDir());
      dialog.setTargetFragment(this, 0);
      dialog.show(getFragmentManager(), "dialog_set_location");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The Bundle carries the id, the target path and the move flag. A true reply triggers a refresh.
   */
  public void setLocation(long id, String path, boolean move) {
    Bundle bundle = new Bundle(3);
    bundle.putLong(KEY_ID, id);
    bundle.putString(KEY_PATH, path);
    bundle.putBoolean(KEY_MOVE, move);
    sendMessageToWorkerThread(MESSAGE_SET_LOCATION, bundle);
  }

  /**
   * Posts one fetch each for torrents, session stats and, on Honeycomb and later, turtle mode;
   * their replies keep rescheduling themselves. Does nothing without a client. Extra calls while
   * polls are queued collapse, because the background handler removes duplicate queued fetches of
   * the same code.
   */
  public void forceRefresh() {
    if (mTransmissionClient != null) {
      sendEmptyMessageToWorkerThread(MESSAGE_GET_TORRENTS);
      sendEmptyMessageToWorkerThread(MESSAGE_GET_SESSION_STATS);
      if (sOnHoneycomb) {
        sendEmptyMessageToWorkerThread(MESSAGE_GET_TURTLE_MODE);
      }
    }
  }

  public void forceRefresh(final TransmissionClient transmissionClient,
      final SharedPreferences sharedPreferences) {
    // Runs first so polls already queued are dropped before the displayed state is reset.
    stopRefresh();
    // Reset data to mirror no data for latests settings.
    displayData(null);
    displaySessionStats(null);
    if (sOnHoneycomb) {
      displayTurtleMode(false);
    }
    unfilterTorrents();
    // Now setting new things, because this method will ask for refresh.
    mTransmissionClient = transmissionClient;
    mSharedPreferences = sharedPreferences;
    forceRefresh();
  }

  /**
   * Removes only the polling codes. User actions already queued still run.
   */
  private void stopRefresh() {
    removeMessages(MESSAGE_GET_TORRENTS);
    removeMessages(MESSAGE_GET_SESSION_STATS);
    if (sOnHoneycomb) {
      removeMessages(MESSAGE_GET_TURTLE_MODE);
    }
  }

  private void unfilterTorrents() {
    filterTorrents(null);
  }

  /**
   * Stores the constraint even when there is no adapter, so displayData applies it once data
   * arrives. A null or unrecognised word shows everything.
   */
  public void filterTorrents(String constraint) {
    TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    if (adapter != null) {
      adapter.getFilter().filter(constraint);
    }
    mCurrentFilter = constraint;
  }

  private void unsortTorrents() {
    sortTorrents(TorrentArray.SORT_BY_ADDED_DATE, TorrentArray.SORT_DIRECTION_ASC);
  }

  /**
   * by and direction are TorrentArray's SORT_BY and SORT_DIRECTION constants. They are stored so
   * displayData can apply them again, as with the filter.
   */
  public void sortTorrents(int by, int direction) {
    TorrentsListAdapter adapter = (TorrentsListAdapter) getListAdapter();
    if (adapter != null) {
      adapter.sort(by, direction);
    }
    mCurrentSortBy = by;
    mCurrentSortDirection = direction;
  }

  /**
   * mTorrentArrayHolder is the full array the filter reads from, and mTorrentArray is what the
   * list shows. They are the same object after construction or setData, and differ once a status
   * filter publishes a subset.
   */
  public class TorrentsListAdapter extends BaseAdapter implements Filterable {
    private TorrentArray mTorrentArray;
    private TorrentArray mTorrentArrayHolder;
    private final LayoutInflater mLayoutInflater;
    private StatusFilter mStatusFilter;

    public TorrentsListAdapter(Context context, TorrentArray data) {
      mTorrentArrayHolder = data;
      mTorrentArray = data;
      mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the displayed array, which is a filtered subset when a status filter is active.
     */
    public TorrentArray getData() {
      return mTorrentArray;
    }

    public void setData(TorrentArray data) {
      mTorrentArrayHolder = data;
      mTorrentArray = data;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // A null array, before any data or after filtering a null list, counts as empty.
      return mTorrentArray == null ? 0 : mTorrentArray.getLength();
    }

    @Override
    public Torrent getItem(int position) {
      return mTorrentArray.getTorrent(position);
    }

    @Override
    public long getItemId(int position) {
      // Uses the server id so clicks and context actions address the torrent, not its row. If the
      // JSON has no id, the position is returned instead.
      try {
        return mTorrentArray.getTorrent(position).getId();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final TorrentView torrentView;
      // The listener is attached only to newly inflated rows. It routes the row's resume and pause
      // by the id the view reports, so it stays correct when the row is recycled for another
      // torrent.
      if (convertView == null) {
        torrentView = (TorrentView) mLayoutInflater.inflate(R.layout.row_torrent, parent, false);
        torrentView.setOnTorrentViewListener(new TorrentView.OnTorrentViewListener() {
          @Override
          public void onResumed(TorrentView view, long id) {
            resume(id);
          }

          @Override
          public void onPaused(TorrentView view, long id) {
            pause(id);
          }
        });
      } else {
        torrentView = (TorrentView) convertView;
      }
      // Set every time because recycled views keep their old colour. The selected row takes
      // priority, then alternating stripes by adapter position.
      if (position == mSelectedPosition) {
        torrentView.setBackgroundColor(getResources().getColor(R.color.selected_torrent));
      } else if (position % 2 == 1) {
        torrentView.setBackgroundColor(getResources().getColor(R.color.odd_line_torrents));
      } else {
        torrentView.setBackgroundColor(Color.WHITE);
      }
      try {
        torrentView.setData(mTorrentArray.getTorrent(position));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return torrentView;
    }

    /**
     * Sorts the displayed array, which is the full array unless a status filter published a
     * subset.
     */
    public void sort(int by, int direction) {
      if (mTorrentArray != null) {
        mTorrentArray.sort(by, direction);
      }
      // Redraws even when there is no data.
      notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
      // Created on first use and reused for every later filter request.
      if (mStatusFilter == null) {
        mStatusFilter = new StatusFilter();
      }
      return mStatusFilter;
    }

    public class StatusFilter extends Filter {
      /**
       * Internal marker that selects the rate test below instead of a status comparison. It is
       * never compared with a torrent's status.
       */
      private static final int STATUS_ACTIVE = 39321;
      /**
       * Constraint words that performFiltering accepts. Any other non-empty word returns the full
       * list.
       */
      public static final String ACTIVE = "active";
      public static final String STOPPED = "stopped";
      public static final String DOWNLOAD = "download";
      public static final String SEED = "seed";

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        if (mTorrentArrayHolder == null) {
          filterResults.values = null;
          filterResults.count = 0;
        } else if (constraint == null || constraint.length() == 0) {
          filterResults.values = mTorrentArrayHolder;
          filterResults.count = mTorrentArrayHolder.getLength();
        } else {
          int status;
          if (constraint.equals(TorrentsListAdapter.StatusFilter.ACTIVE)) {
            status = STATUS_ACTIVE;
          } else if (constraint.equals(TorrentsListAdapter.StatusFilter.STOPPED)) {
            status = Torrent.STATUS_STOPPED;
          } else if (constraint.equals(TorrentsListAdapter.StatusFilter.DOWNLOAD)) {
            status = Torrent.STATUS_DOWNLOAD;
          } else if (constraint.equals(TorrentsListAdapter.StatusFilter.SEED)) {
            status = Torrent.STATUS_SEED;
          } else {
            filterResults.values = mTorrentArrayHolder;
            filterResults.count = mTorrentArrayHolder.getLength();
            return filterResults;
          }
          int count = 0;
          final int dataLength = mTorrentArrayHolder.getLength();
          final TorrentArray data = new TorrentArray(dataLength);
          for (int i = 0; i < dataLength; ++i) {
            try {
              Torrent t = mTorrentArrayHolder.getTorrent(i);
              if (status == STATUS_ACTIVE) {
                // Active means transferring in either direction.
                if (t.getRateDownload() > 0 || t.getRateUpload() > 0) {
                  data.setTorrent(t, count);
                  ++count;
                }
              } else if (t.getStatus() == status) {
                data.setTorrent(t, count);
                ++count;
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          data.trimToSize(count);
          filterResults.values = data;
          filterResults.count = data.getLength();
        }
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // Replaces only the displayed array. The full array stays in mTorrentArrayHolder for the
        // next filter.
        mTorrentArray = (TorrentArray) results.values;
        notifyDataSetChanged();
      }
    }
  }

  @Override
  public Object handleMessageInBackground(int msgCode, Message msg) {
    Object result = null;
    if (msgCode == MESSAGE_GET_TORRENTS) {
      // Drops duplicate queued fetches, so forceRefresh calls made while a poll is pending
      // collapse into this one.
      if (hasMessages(MESSAGE_GET_TORRENTS)) {
        removeMessages(MESSAGE_GET_TORRENTS);
      }
      try {
        result = mTransmissionClient.getTorrents();
      } catch (RtacException e) {
        // A failed list fetch reports the error on the UI thread and stops polling. Failed stats
        // and turtle fetches are silent and return null.
        sendMessageToUiThread(MESSAGE_SHOW_ERROR, e);
        stopRefresh();
      }
    } else if (msgCode == MESSAGE_GET_SESSION_STATS) {
      if (hasMessages(MESSAGE_GET_SESSION_STATS)) {
        removeMessages(MESSAGE_GET_SESSION_STATS);
      }
      try {
        result = mTransmissionClient.getSessionStats();
      } catch (RtacException e) {
      }
    } else if (msgCode == MESSAGE_GET_TURTLE_MODE) {
      if (hasMessages(MESSAGE_GET_TURTLE_MODE)) {
        removeMessages(MESSAGE_GET_TURTLE_MODE);
      }
      try {
        result = mTransmissionClient.getTurtleMode();
      } catch (RtacException e) {
      }
    } else if (msgCode == MESSAGE_SET_TURTLE_MODE) {
      try {
        // arg1 is 1 for on, as set in enableTurtleMode.
        result = mTransmissionClient.setTurtleMode(msg.arg1 == 1);
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_PAUSE_ALL_TORRENTS) {
      try {
        mTransmissionClient.pauseAllTorrents();
        // true is returned only after the call succeeds, so pauseAllDone only runs on success.
        result = true;
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_RESUME_ALL_TORRENTS) {
      try {
        mTransmissionClient.resumeAllTorrents();
        result = true;
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_PAUSE_TORRENT) {
      try {
        mTransmissionClient.pause((Long) msg.obj);
        // The id is returned so pauseDone or resumeDone know which row to change.
        result = msg.obj;
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_RESUME_TORRENT) {
      try {
        mTransmissionClient.resume((Long) msg.obj);
        result = msg.obj;
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_ASK_PEERS) {
      try {
        result = mTransmissionClient.askForMorePeers((Long) msg.obj);
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_VERIFY_TORRENT) {
      try {
        result = mTransmissionClient.verifyTorrent((Long) msg.obj);
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_REMOVE_TORRENT) {
      try {
        Bundle bundle = msg.getData();
        long id = bundle.getLong(KEY_ID);
        mTransmissionClient
            .removeTorrent(id, bundle.getBoolean(KEY_DELETE));
        // Returns the id for removeDone. The bundle's delete flag is passed on to removeTorrent.
        result = id;
      } catch (RtacException e) {
        e.printStackTrace();
      }
    } else if (msgCode == MESSAGE_SET_LOCATION) {
      try {
        final Bundle bundle = msg.getData();
        result = mTransmissionClient.setTorrentLocation(bundle.getLong(KEY_ID),
            bundle.getString(KEY_PATH), bundle.getBoolean(KEY_MOVE));
      } catch (RtacException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public void onPostHandleMessage(int msgCode, Message msg) {
    // A reply that comes after removeTransmissionClient belongs to the account left behind.
    if (mTransmissionClient == null) {
      return;
    }
    if (msgCode == MESSAGE_GET_TORRENTS) {
      displayData(((TorrentArray) msg.obj));
      final long interval = mTransmissionClient.getUpdateInterval();
      // Each polling reply reschedules its own request after the client's update interval. When
      // the fragment is not resumed, or the interval is 0 or less, the loop ends; onResume
      // restarts it through forceRefresh.
      if (isResumed() && interval > 0) {
        sendEmptyMessageDelayedToWorkerThread(MESSAGE_GET_TORRENTS, interval);
      }
    } else if (msgCode == MESSAGE_GET_SESSION_STATS) {
      displaySessionStats(((SessionStats) msg.obj));
      final long interval = mTransmissionClient.getUpdateInterval();
      if (isResumed() && interval > 0) {
        sendEmptyMessageDelayedToWorkerThread(MESSAGE_GET_SESSION_STATS, interval);
      }
    } else if (msgCode == MESSAGE_GET_TURTLE_MODE) {
      displayTurtleMode(((Boolean) msg.obj));
      final long interval = mTransmissionClient.getUpdateInterval();
      if (isResumed() && interval > 0) {
        sendEmptyMessageDelayedToWorkerThread(MESSAGE_GET_TURTLE_MODE, interval);
      }
    } else if (msgCode == MESSAGE_SET_TURTLE_MODE) {
      displayTurtleMode(((Boolean) msg.obj));
    } else if (msgCode == MESSAGE_PAUSE_ALL_TORRENTS) {
      // Row statuses change only when the server call reported success.
      if ((Boolean) msg.obj) {
        pauseAllDone();
      }
    } else if (msgCode == MESSAGE_RESUME_ALL_TORRENTS) {
      if ((Boolean) msg.obj) {
        resumeAllDone();
      }
    } else if (msgCode == MESSAGE_PAUSE_TORRENT) {
      pauseDone(((Long) msg.obj));
    } else if (msgCode == MESSAGE_RESUME_TORRENT) {
      resumeDone(((Long) msg.obj));
    } else if (msgCode == MESSAGE_ASK_PEERS) {
      // These actions change torrent state in ways the list can't predict locally, so a true reply
      // refetches everything.
      if ((Boolean) msg.obj) {
        forceRefresh();
      }
    } else if (msgCode == MESSAGE_VERIFY_TORRENT) {
      if ((Boolean) msg.obj) {
        forceRefresh();
      }
    } else if (msgCode == MESSAGE_REMOVE_TORRENT) {
      removeDone(((Long) msg.obj));
    } else if (msgCode == MESSAGE_SET_LOCATION) {
      if (((Boolean) msg.obj)) {
        forceRefresh();
      }
    } else if (msgCode == MESSAGE_SHOW_ERROR) {
      // The error from a failed torrents fetch replaces the list with its message.
      showError(((Exception) msg.obj));
    }
  }
}
