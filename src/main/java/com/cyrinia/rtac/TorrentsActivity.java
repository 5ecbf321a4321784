/*
 * Main screen that shows the torrent list of one stored account, with a side drawer listing the
 * accounts, filters, sort orders and links to other screens. The drawer's MenuAdapter holds the
 * selection state (active account, filter, sorter and direction). Drawer taps update that state
 * and then drive the TorrentsFragment through filterTorrents, sortTorrents and refreshTorrents.
 * The account list is read from two ';'-separated preferences, and a preference listener rebuilds
 * the drawer or retunes the TransmissionClient when those or the timing settings change. Selection
 * survives rotation through the instance bundle and, when the save option is on, survives new
 * launches through preferences.
 */
package com.cyrinia.rtac;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrinia.crouton.Crouton;
import com.cyrinia.crouton.CroutonView;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.TorrentArray;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;
import com.cyrinia.rtac.app.MainPreferenceActivity;
import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.fragments.DetailsFragment;
import com.cyrinia.rtac.fragments.TorrentsFragment;
import com.cyrinia.rtac.tools.Utils;
import com.cyrinia.rtac.widgets.MenuAdapter;

/**
 * Hosts the torrents fragment and owns the TransmissionClient handed to it and to every screen it
 * opens. It listens to the default preferences for account and timing changes. It also receives
 * torrent-selection and details-close callbacks from the fragments.
 */
public class TorrentsActivity extends RtacActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TorrentsFragment.OnTorrentSelectedListener,
                                                              DetailsFragment.OnCloseDetailsFragmentListener
{
    /**
     * Bundle keys written together in onSaveInstanceState and read back together in onCreate; the
     * account key alone decides whether a restore happens.
     */
    private static final String KEY_STATE_ACCOUNT_SELECTED       = "key_state_account_selected";
    private static final String KEY_STATE_ACTIVE_FILTER          = "key_state_active_filter";
    private static final String KEY_STATE_ACTIVE_SORTER          = "key_state_active_sorter";
    private static final String KEY_STATE_ACTIVE_SORTER_DIRECTION= "key_state_active_sorter_direction";

    /**
     * Matched only in onActivityResult to recognise the return from the add-account screen.
     */
    private static final int REQUEST_CODE_ADD_ACCOUNT = 5;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private ListView mDrawerListView;
    /**
     * Single source of the drawer's selection state. It is created in initDrawerLayout and set to
     * null in onDestroy, so every later use checks it for null.
     */
    private MenuAdapter mMenuAdapter;
    private CroutonView mCroutonView;
    /**
     * Replaced whenever an account is (re)loaded. When loading fails it keeps its previous value,
     * which may be null before any account loads.
     */
    private TransmissionClient mTransmissionClient;
    private SharedPreferences mDefaultSharedPreferences;
    private boolean mDualPanel = false;
    /**
     * Read from preferences in onPostCreate; when true, filterTorrents, sortTorrents and account
     * switches write the current choice back to preferences.
     */
    private boolean mSaveFilterAndSorterEnable = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must run before the restore below and before onPostCreate, because both use
        // mMenuAdapter, which is created here.
        initDrawerLayout();

        // Only the account position comes from the bundle as an adapter position; filter and
        // sorter are item ids, and the direction is passed through unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STATE_ACCOUNT_SELECTED))
        {
            mMenuAdapter.restoreInstance(savedInstanceState.getInt(KEY_STATE_ACCOUNT_SELECTED),
                                         savedInstanceState.getLong(KEY_STATE_ACTIVE_FILTER),
                                         savedInstanceState.getLong(KEY_STATE_ACTIVE_SORTER),
                                         savedInstanceState.getInt(KEY_STATE_ACTIVE_SORTER_DIRECTION));
        }

        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy, so changes made by the settings or account
        // screens reach this activity while it sits in the back stack.
        mDefaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        try
        {
            // The client is built from the preferences of the last selected account, and the
            // fragment must get it before initMultiAccounts triggers a refresh.
            SharedPreferences preferences = MainPreferenceActivity.getLastAccountSelectedSharedPreferences(this);
            mTransmissionClient = AccountsPreferenceActivity.getTransmissionClient(this, preferences);
            ((TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents)).setTransmissionClient(mTransmissionClient);
            initMultiAccounts(mDefaultSharedPreferences);
        }
        catch(RtacException rex)
        {
            // ERROR_NO_ACCOUNT opens the add-account screen and ERROR_PARAMETERS shows the error in
            // the list. Any other code is only logged.
            if(rex.getErrorCode() == RtacException.ERROR_NO_ACCOUNT)
            {
                // show add account fragment
                showAddAccountFragment();
            }
            else if(rex.getErrorCode() == RtacException.ERROR_PARAMETERS)
            {
                // display the error
                showAccountError(rex);
            }

            // The trace is printed for every error code. Passing false below keeps the
            // ERROR_NO_ACCOUNT case from requesting the add-account screen a second time.
            rex.printStackTrace();

            // Init the list without showing the add account screen.
            initMultiAccounts(mDefaultSharedPreferences, false);
        }

        // Runs on both the success and error paths, so the drawer highlights the stored account
        // even when its client could not be built.
        long lastAccountIdSelected = MainPreferenceActivity.getLastAccountIdSelected(mDefaultSharedPreferences);
        mMenuAdapter.setActiveAccountFromId(lastAccountIdSelected);

        mSaveFilterAndSorterEnable = MainPreferenceActivity.isSaveFilterAndSorterEnable(this);
        // Stored filter and sort are applied only on a fresh start. After rotation the bundle
        // restore in onCreate already set the adapter, and the fragment keeps its own state.
        if(savedInstanceState == null && mSaveFilterAndSorterEnable)
        {
            long lastFilterIdSelected = MainPreferenceActivity.getLastFilterIdSelected(mDefaultSharedPreferences);
            long lastSortIdSelected = MainPreferenceActivity.getLastSortIdSelected(mDefaultSharedPreferences);
            int lastSortDirectionSelected = MainPreferenceActivity.getLastSortDirectionSelected(mDefaultSharedPreferences);

            // The adapter position is recomputed from the stored account id rather than saved, so
            // it stays correct if accounts were added or removed since.
            mMenuAdapter.restoreInstance(mMenuAdapter.getPositionFromItemId(MainPreferenceActivity.getLastAccountIdSelected(mDefaultSharedPreferences)),
                                         lastFilterIdSelected, lastSortIdSelected, lastSortDirectionSelected);

            // Filter the torrents
            if(lastFilterIdSelected == R.id.drawer_filter_all)
            {
                filterTorrents(null);
            }
            else if(lastFilterIdSelected == R.id.drawer_filter_active)
            {
                filterTorrents("active");
            }
            else if(lastFilterIdSelected == R.id.drawer_filter_downloading)
            {
                filterTorrents("download");
            }
            else if(lastFilterIdSelected == R.id.drawer_filter_seeding)
            {
                filterTorrents("seed");
            }
            else if(lastFilterIdSelected == R.id.drawer_filter_stopped)
            {
                filterTorrents("stopped");
            }

            // sort the torrents
            if(lastSortIdSelected == R.id.drawer_sort_added)
            {
                // The adapter was updated by restoreInstance just above, so when sortTorrents
                // saves the adapter's sorter and direction it writes back the same values it read.
                sortTorrents(TorrentArray.SORT_BY_ADDED_DATE, lastSortDirectionSelected);
            }
            else if(lastSortIdSelected == R.id.drawer_sort_name)
            {
                sortTorrents(TorrentArray.SORT_BY_NAME, lastSortDirectionSelected);
            }
            else if(lastSortIdSelected == R.id.drawer_sort_queue)
            {
                sortTorrents(TorrentArray.SORT_BY_QUEUE, lastSortDirectionSelected);
            }
            else if(lastSortIdSelected == R.id.drawer_sort_size)
            {
                sortTorrents(TorrentArray.SORT_BY_SIZE, lastSortDirectionSelected);
            }
        }

        // Syncing after the restore makes the drawer indicator match whether the drawer is open,
        // which is needed after a rotation.
        if(mActionBarDrawerToggle != null)
        {
            mActionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mCroutonView != null)
        {
            // Lets the crouton view resume any pending messages once the activity is visible
            // again.
            mCroutonView.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(mActionBarDrawerToggle != null)
        {
            // The toggle has to learn about the new configuration so its indicator is redrawn for
            // the new orientation or size.
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Null only after onDestroy, when there is no selection left to save.
        if(mMenuAdapter != null)
        {
            outState.putInt(KEY_STATE_ACCOUNT_SELECTED, mMenuAdapter.getActiveAccountPosition());
            outState.putLong(KEY_STATE_ACTIVE_FILTER, mMenuAdapter.getActiveFilterId());
            outState.putLong(KEY_STATE_ACTIVE_SORTER, mMenuAdapter.getActiveSorterId());
            outState.putInt(KEY_STATE_ACTIVE_SORTER_DIRECTION, mMenuAdapter.getActiveSorterDirection());
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super so no preference callback can reach this activity during or
        // after teardown.
        mDefaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Clearing the adapter turns any late initMultiAccounts call into a no-op, because that
        // method checks it for null first.
        mMenuAdapter = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_ADD_ACCOUNT:
                // Cancelling the add-account screen also closes this activity, so the user never
                // stays on a list with no account.
                if(resultCode ==  RESULT_CANCELED)
                {
                    finish();
                }
                else if(resultCode ==  RESULT_OK)
                {
                    // Same sequence as in onPostCreate: build the client from the now-selected
                    // account, hand it to the fragment, then rebuild the drawer. Errors here are
                    // only logged.
                    try
                    {
                        SharedPreferences preferences = MainPreferenceActivity.getLastAccountSelectedSharedPreferences(this);
                        mTransmissionClient = AccountsPreferenceActivity.getTransmissionClient(this, preferences);
                        ((TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents)).setTransmissionClient(mTransmissionClient);
                        initMultiAccounts(mDefaultSharedPreferences);
                    }
                    catch (RtacException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // isDrawerVisible also covers a drawer that is still sliding, so Back closes a half-open
        // drawer before it can leave the activity.
        if(mDrawerLayout != null && mDrawerListView != null && (mDrawerLayout.isDrawerOpen(mDrawerListView) || mDrawerLayout.isDrawerVisible(mDrawerListView)))
        {
            mDrawerLayout.closeDrawer(mDrawerListView);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home taps reach the drawer toggle only while the drawer is unlocked. Both branches
        // return true, so every item counts as handled.
        if(mDrawerLayout.getDrawerLockMode(mDrawerListView) == DrawerLayout.LOCK_MODE_UNLOCKED)
        {
            if (mActionBarDrawerToggle.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return true;
    }

    /**
     * Wires the drawer list, the MenuAdapter and the action-bar toggle, then routes each drawer
     * tap by view type or item id to the matching action.
     */
    private void initDrawerLayout()
    {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerListView = (ListView) findViewById(R.id.left_drawer);

        // The drawing cache uses the menu background colour so scrolling does not flash a default
        // colour behind the items.
        mDrawerListView.setDrawingCacheBackgroundColor(getResources().getColor(R.color.menu_list_background));

        mMenuAdapter = new MenuAdapter(getLayoutInflater());
        mDrawerListView.setAdapter(mMenuAdapter);

        mActionBarDrawerToggle = new ActionBarDrawerToggle( this, mDrawerLayout,
                                                            R.drawable.ic_drawer,
                                                            R.string.drawer_open,
                                                            R.string.drawer_close)
        {
            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view)
            {
                // While closed, the title shows which account's torrents are listed, taken from
                // the adapter at close time.
                getSupportActionBar().setTitle(mMenuAdapter.getActiveAccountName());
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView)
            {
                getSupportActionBar().setTitle(R.string.app_name);
            }
        };

        // The toggle doubles as the drawer listener, so the two callbacks above run and the
        // indicator follows the drawer.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // account item
                if(mMenuAdapter.getItemViewType(position) == MenuAdapter.VIEW_TYPE_ACCOUNT)
                {
                    // Switching accounts resets filter to all and sort to added date. Adapter
                    // positions are one ahead of account indexes, so tapping position 3 loads the
                    // preferences of account index 2.
                    if (mMenuAdapter.getActiveAccountPosition() != position)
                    {
                        mMenuAdapter.setActiveAccountFromPosition(position);
                        mMenuAdapter.setActiveFilterId(R.id.drawer_filter_all);
                        mMenuAdapter.setActiveSorterId(R.id.drawer_sort_added);
                        refreshTorrents(mMenuAdapter.getAccountSharedPreferences(position - 1));
                        // The list view's id for an account row is its account id, which
                        // onPostCreate later passes to setActiveAccountFromId.
                        MainPreferenceActivity.setLastAccountIdSelected(TorrentsActivity.this, id);

                        if(mSaveFilterAndSorterEnable)
                        {
                            MainPreferenceActivity.setLastSortSelected(TorrentsActivity.this, R.id.drawer_sort_added, mMenuAdapter.getActiveSorterDirection());
                            MainPreferenceActivity.setLastFilterIdSelected(TorrentsActivity.this, R.id.drawer_filter_all);
                        }
                    }
                    else
                    {
                        // Tapping the already active account keeps filter and sort and only forces
                        // a reload of the list.
                        refreshTorrents();
                    }
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.menu_add)
                {
                    showOpenTorrentFragment();
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.menu_settings)
                {
                    showOptionsFragment();
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_filter_all)
                {
                    mMenuAdapter.setActiveFilterId(id);
                    filterTorrents(null);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_filter_active)
                {
                    mMenuAdapter.setActiveFilterId(id);
                    filterTorrents("active");
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_filter_downloading)
                {
                    mMenuAdapter.setActiveFilterId(id);
                    filterTorrents("download");
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_filter_seeding)
                {
                    mMenuAdapter.setActiveFilterId(id);
                    filterTorrents("seed");
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_filter_stopped)
                {
                    mMenuAdapter.setActiveFilterId(id);
                    filterTorrents("stopped");
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_sort_added)
                {
                    // setActiveSorterId returns the direction to apply, and that value, not a
                    // fixed one, is passed on to the fragment.
                    int newDirection = mMenuAdapter.setActiveSorterId(id);
                    sortTorrents(TorrentArray.SORT_BY_ADDED_DATE, newDirection);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_sort_name)
                {
                    int newDirection = mMenuAdapter.setActiveSorterId(id);
                    sortTorrents(TorrentArray.SORT_BY_NAME, newDirection);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_sort_queue)
                {
                    int newDirection = mMenuAdapter.setActiveSorterId(id);
                    sortTorrents(TorrentArray.SORT_BY_QUEUE, newDirection);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.drawer_sort_size)
                {
                    int newDirection = mMenuAdapter.setActiveSorterId(id);
                    sortTorrents(TorrentArray.SORT_BY_SIZE, newDirection);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.menu_pref)
                {
                    startActivity(new Intent(TorrentsActivity.this, MainPreferenceActivity.class));
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
                else if(id == R.id.menu_donate)
                {
                    startActivity(new Intent(TorrentsActivity.this, DonateActivity.class));
                    mDrawerLayout.closeDrawer(mDrawerListView);
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // Enables the home button so it works as the drawer toggle handled in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);

        mCroutonView = (CroutonView) findViewById(R.id.crouton);
    }

    public void showAddAccountFragment()
    {
        Intent intent = new Intent(this, AddAccountActivity.class);
        // SINGLE_TOP avoids a second add-account screen when it is already on top. Both
        // onPostCreate and initMultiAccounts can request it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
    }

    public void showOpenTorrentFragment()
    {
        Intent intent = new Intent(this, OpenTorrentActivity.class);
        // Extras are keyed by these exact strings. The client goes under a different key here than
        // in showOptionsFragment and onTorrentSelected.
        intent.putExtra("extra_transmisison_client", mTransmissionClient);
        startActivity(intent);
    }

    /**
     * Static so other activities can open the add-torrent screen with their own client. The type
     * and uri are passed through unchanged.
     */
    public static void showAddTorrentFragment(Activity activity, TransmissionClient transmissionClient, int type, String uri)
    {
        Intent intent = new Intent(activity, AddTorrentActivity.class);
        intent.putExtra("extra_transmisison_client", transmissionClient);
        intent.putExtra("extra_type", type);
        intent.putExtra("extra_uri", uri);

        activity.startActivity(intent);
    }

    public void showOptionsFragment()
    {
        Intent intent = new Intent(this, OptionsActivity.class);
        intent.putExtra("transmission_client", mTransmissionClient);
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
    {
        // Two keys hold the account lists, and two hold the client's timing settings; any other
        // key is ignored.
        if(key.equals("accounts_id_list"))
        {
            Utils.log("TorrentsActivity.onSharedPreferenceChanged() key = " + key + " | value = " + sharedPreferences.getString(key, ""));
            // From API 9 the rebuild runs directly. Below that, a call made off the main thread is
            // posted with runOnUiThread, because initMultiAccounts changes the drawer adapter.
            if(Build.VERSION.SDK_INT >= 9)
            {
                initMultiAccounts(sharedPreferences);
            }
            else // API levels below 9
            {
                if(Thread.currentThread() != Looper.getMainLooper().getThread())
                {
                    final SharedPreferences tempShared = sharedPreferences;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initMultiAccounts(tempShared);
                        }
                    });
                }
                else
                {
                    initMultiAccounts(sharedPreferences);
                }
            }
        }
        else if(key.equals("accounts_name_list"))
        {
            // The editor writes a new account's name after its id: rebuild the drawer with both.
            initMultiAccounts(sharedPreferences, false);
        }
        else if(key.equals("updateInterval"))
        {
            if(mTransmissionClient != null)
            {
                // The interval is stored as a string and parsed to long. The default is used when
                // the key is absent, and nothing happens before a client exists.
                mTransmissionClient.setUpdateInterval(Long.parseLong(sharedPreferences.getString(key, MainPreferenceActivity.DEFAULT_UPDATE_INTERVAL)));
            }
        }
        else if(key.equals("timeout"))
        {
            if(mTransmissionClient != null)
            {
                // Same pattern as the interval, parsed as int, and it applies only to the current
                // client.
                mTransmissionClient.setTimeout(Integer.parseInt(sharedPreferences.getString(key, MainPreferenceActivity.DEFAULT_TIMEOUT)));
            }
        }
    }

    /**
     * The one-argument form shows the add-account screen when no accounts remain.
     */
    private void initMultiAccounts(SharedPreferences sharedPreferences)
    {
        initMultiAccounts(sharedPreferences, true);
    }

    /**
     * Rebuilds the drawer's accounts from two parallel ';'-separated lists; for example "3;7" with
     * "Home;Box" gives two accounts. An empty or missing list clears the accounts and, if
     * showAddAccount is true, opens the add-account screen.
     */
    private void initMultiAccounts(SharedPreferences sharedPreferences, boolean showAddAccount)
    {
        if(mMenuAdapter != null)
        {
            String accountsIdsStr = sharedPreferences.getString("accounts_id_list", null);
            String accountsNamesStr = sharedPreferences.getString("accounts_name_list", null);

            if(TextUtils.isEmpty(accountsIdsStr) || TextUtils.isEmpty(accountsNamesStr))
            {
                mMenuAdapter.removeAccounts();

                if(showAddAccount)
                {
                    showAddAccountFragment();
                }
            }
            else
            {
                // split drops trailing empty strings, so a value such as ";" gives a zero-length
                // array and takes the else branch below.
                String[] accountsId = accountsIdsStr.split(";");
                if(accountsId.length > 0)
                {
                    String[] accountsName = accountsNamesStr.split(";");

                    // Lists of different length, such as ids "3;7" with names "Home", change
                    // nothing. The names update that follows rebuilds the drawer again.
                    if(accountsId.length == accountsName.length && mMenuAdapter.setAccounts(accountsId, accountsName))
                    {
                        // Adapter position minus one gives the account index, and adding one back
                        // gives the adapter position whose item id is the account id to store.
                        int positionItem = mMenuAdapter.getActiveAccountPosition() - 1;
                        refreshTorrents(mMenuAdapter.getAccountSharedPreferences(positionItem));
                        MainPreferenceActivity.setLastAccountIdSelected(this, mMenuAdapter.getItemId(positionItem + 1));
                    }
                }
                else
                {
                    mMenuAdapter.removeAccounts();

                    if(showAddAccount)
                    {
                        showAddAccountFragment();
                    }
                }
            }
        }
    }

    @Override
    public void onTorrentSelected(long id)
    {
        // Each selection opens the details screen with the torrent id and the current client.
        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("torrent_id", id);
        intent.putExtra("transmission_client", mTransmissionClient);
        startActivity(intent);
    }

    @Override
    public void onCloseDetailsFragment()
    {
        // The fragment may be absent, so the null check keeps this callback harmless.
        TorrentsFragment torrentsFragment = (TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents);
        if(torrentsFragment != null)
        {
            torrentsFragment.unselectTorrent();
        }
    }

    /**
     * The adapter must already hold the new sorter, because what gets saved is the adapter's
     * sorter id and direction rather than the arguments.
     */
    public void sortTorrents(int sortBy, int direction)
    {
        TorrentsFragment torrentsFragment = (TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents);

        if (torrentsFragment != null)
        {
            torrentsFragment.sortTorrents(sortBy, direction);

            if(mSaveFilterAndSorterEnable)
            {
                // Saved only when the fragment exists and the save option is on.
                MainPreferenceActivity.setLastSortSelected(this, mMenuAdapter.getActiveSorterId(), mMenuAdapter.getActiveSorterDirection());
            }
        }
    }

    /**
     * A null param means no filter (all torrents). Like sortTorrents, it saves the adapter's
     * active filter id, so the adapter is updated first.
     */
    public void filterTorrents(String param)
    {
        TorrentsFragment torrentsFragment = (TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents);

        if (torrentsFragment != null)
        {
            torrentsFragment.filterTorrents(param);

            if(mSaveFilterAndSorterEnable)
            {
                MainPreferenceActivity.setLastFilterIdSelected(this, mMenuAdapter.getActiveFilterId());
            }
        }
    }

    /**
     * Reloads the current fragment with its existing client and settings.
     */
    public void refreshTorrents()
    {
        TorrentsFragment torrentsFragment = (TorrentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_torrents);

        if (torrentsFragment != null)
        {
            torrentsFragment.forceRefresh();
        }
    }

    /**
     * Builds a client for the given account preferences and, if the fragment exists, reloads it
     * with both. If building fails, mTransmissionClient keeps its previous value.
     */
    public void refreshTorrents(SharedPreferences sharedPreferences)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try
        {
            mTransmissionClient = AccountsPreferenceActivity.getTransmissionClient(this, sharedPreferences);
            TorrentsFragment torrentsFragment = (TorrentsFragment) fragmentManager.findFragmentById(R.id.fragment_torrents);

            if (torrentsFragment != null)
            {
                torrentsFragment.forceRefresh(mTransmissionClient, sharedPreferences);
            }
        }
        catch (RtacException e)
        {
            e.printStackTrace();

            // Only ERROR_PARAMETERS is shown to the user, and other codes are just logged.
            if (e.getErrorCode() == RtacException.ERROR_PARAMETERS)
            {
                // display the error
                showAccountError(fragmentManager, e);
            }
        }
    }

    /**
     * Both overloads show a message inside mCroutonView, which initDrawerLayout sets.
     */
    public void showCrouton(int resId, int style)
    {
        Crouton.makeText(mCroutonView, resId, style).show();
    }
    public void showCrouton(CharSequence text, int style)
    {
        Crouton.makeText(mCroutonView, text, style).show();
    }

    private void showAccountError(Exception rex)
    {
        showAccountError(getSupportFragmentManager(), rex);
    }
    /**
     * The fragment drops its client before showing the error, so the list stops using the account
     * that failed.
     */
    private void showAccountError(FragmentManager fragmentManager, Exception rex)
    {
        TorrentsFragment torrentsFragment = (TorrentsFragment) fragmentManager.findFragmentById(R.id.fragment_torrents);
        if(torrentsFragment != null)
        {
            torrentsFragment.removeTransmissionClient();
            torrentsFragment.showError(rex);
        }
    }

}
