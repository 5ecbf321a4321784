/*
 * Drives the torrent list screen against a loopback daemon seeded with four torrents in known
 * states: alpha and gamma seeding, beta added paused, and delta downloading because its data is
 * removed before it is added. Each test launches the activity and waits until all four names show.
 * It then acts through the drawer, the popup menu, row buttons and long-press dialogs. It checks
 * both the screen and the daemon's own state, read over RPC. Drawer clicks go by fixed positions
 * that hold only while exactly one account is saved.
 */
package com.cyrinia.rtac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyrinia.rtac.app.MainPreferenceActivity;
import com.cyrinia.rtac.widgets.TorrentView;
import com.cyrinia.rtac.widgets.TurtleView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 1: the torrent list, its drawer, its menus and its row actions, against a loopback daemon. */
@RunWith(RobolectricTestRunner.class)
public class TorrentsListTest {
    // Drawer positions with one account (MenuAdapter: n + offset).
    private static final int ADD = 3, OPTIONS = 4, ALL = 6, ACTIVE = 7, DOWNLOADING = 8, SEEDING = 9, STOPPED = 10;
    /**
     * Clicking the same sorter twice flips its direction. Two SORT_NAME clicks give descending
     * order, and the saved direction then reads -1.
     */
    private static final int SORT_ADDED = 12, SORT_NAME = 13, SORT_QUEUE = 14, SORT_SIZE = 15, PREF = 17, DONATE = 18;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private TransmissionDaemon mDaemon;
    /**
     * Torrent ids returned by the daemon on add. The tests use them to read status over RPC and to
     * check the ids that intents carry.
     */
    private int mAlpha, mBeta, mGamma, mDelta;
    private ActivityController<TorrentsActivity> mController;
    private TorrentsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh daemon, so torrents and files removed by one test never reach
        // another.
        mDaemon = new TransmissionDaemon("list");
        mAlpha = mDaemon.add(mDaemon.makeTorrent("alpha.iso", 300000), false);
        mBeta = mDaemon.add(mDaemon.makeTorrent("beta.bin", 100000), true);
        // Gamma has two files, 50000 and 70000 bytes, so 120000 in all. That places it between
        // beta (100000) and delta (200000) when sorted by size.
        mGamma = mDaemon.add(mDaemon.makeTorrent("gamma", 50000, 70000), false);
        File delta = mDaemon.makeTorrent("delta.iso", 200000);
        // With its file gone before the add, the daemon finds no data for delta, so delta is the
        // one torrent that downloads rather than seeds.
        new File(mDaemon.downloadDir, "delta.iso").delete();
        mDelta = mDaemon.add(delta, false);
        // The app's first read must see settled states, or the filter and row texts would depend
        // on timing. Seeding torrents are waited to 6 and the downloading one to 4.
        mDaemon.waitForStatus(mAlpha, 6);
        mDaemon.waitForStatus(mGamma, 6);
        mDaemon.waitForStatus(mDelta, 4);
        // Account 1 is saved before launch, so the list opens on it.
        mDaemon.saveAccount(mContext, 1, "Home", TransmissionDaemon.PASSWORD);
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    private void start() throws Exception {
        launch();
        waitForRows("alpha.iso", "beta.bin", "delta.iso", "gamma");
    }

    /**
     * Kept apart from start() so the saved-filter test can relaunch without waiting for all four
     * rows.
     */
    private void launch() {
        mController = Robolectric.buildActivity(TorrentsActivity.class).setup();
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(android.R.id.list);
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        // A null adapter yields an empty list, so the waits can poll before the adapter is set.
        for (int i = 0; mList.getAdapter() != null && i < mList.getAdapter().getCount(); i++) {
            names.add(((com.cyrinia.rtac.api.Torrent) mList.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Sorting makes the comparison independent of the active sorter, so waitForRows works under
     * any sort order.
     */
    private List<String> sortedNames() throws Exception {
        List<String> names = names();
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * Callers must pass the names already in ascending order. Passing no names waits for an empty
     * list.
     */
    private void waitForRows(final String... sortedNames) throws Exception {
        Ui.waitUntil("rows " + Arrays.toString(sortedNames), () -> sortedNames().equals(Arrays.asList(sortedNames)));
    }

    private void drawer(int position) {
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // The click goes through the adapter's own view and id for that position, as a tap on the
        // drawer would.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
    }

    private TorrentView row(String name) throws Exception {
        List<String> names = names();
        // A name that is not in the list gives -1, and getView then fails rather than returning a
        // wrong row.
        int position = names.indexOf(name);
        return (TorrentView) mList.getAdapter().getView(position, null, mList);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The list's empty view carries both "No torrents" and the server or connection errors that
     * the tests wait on.
     */
    private String emptyText() {
        return ((TextView) mList.getEmptyView()).getText().toString();
    }

    /**
     * Reads the status from the daemon, not from the app, so it shows what the app's request
     * actually did.
     */
    private int status(int id) throws Exception {
        return mDaemon.torrent(id, "status").getInt("status");
    }

    private void popup(int itemId) {
        mActivity.findViewById(R.id.menu).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's listener with the item found by id. Item 3 brings a fresh list, and
        // items 0 and 1 pause and resume everything.
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
    }

    @Test
    public void listShowsEachTorrentWithItsLinesAndTheSessionSpeeds() throws Exception {
        start();
        TorrentView delta = row("delta.iso");
        // 200000 bytes / 1024 = 195.3125, shown as 195.3 KiB. None of it has been downloaded.
        assertEquals("0.0 B of 195.3 KiB (0.0 %)", text(delta, R.id.torrent_size));
        assertEquals("Downloading from 0 of 0 peers", text(delta, R.id.torrent_peers));
        // 300000 / 1024 = 292.97, rounded to 293.0 KiB. A seeding row shows its total and the
        // amount uploaded instead of progress.
        assertEquals("293.0 KiB, uploaded 0.0 B", text(row("alpha.iso"), R.id.torrent_size));
        assertEquals("Sending to 0 of 0 peers", text(row("gamma"), R.id.torrent_peers));
        // The paused torrent has no ETA line at all.
        assertEquals(View.GONE, row("beta.bin").findViewById(R.id.torrent_eta).getVisibility());
        assertEquals("DL: 0.0 B/s", text(mActivity.getWindow().getDecorView(), R.id.session_download_speed));
        assertEquals("UL: 0.0 B/s", text(mActivity.getWindow().getDecorView(), R.id.session_upload_speed));

        // A torrent queued to download, drawn in the row that showed a seeding one.
        mDaemon.rpc("session-set", new org.json.JSONObject().put("download-queue-enabled", true).put("download-queue-size", 1));
        // With the download queue limited to one slot and delta already downloading, epsilon (also
        // without data) waits in the queue at status 3.
        File epsilon = mDaemon.makeTorrent("epsilon.iso", 100000);
        new File(mDaemon.downloadDir, "epsilon.iso").delete();
        mDaemon.waitForStatus(mDaemon.add(epsilon, false), 3);
        // Nothing refreshes the list on its own in time, so item 3 fetches it again to bring
        // epsilon in.
        popup(3);
        waitForRows("alpha.iso", "beta.bin", "delta.iso", "epsilon.iso", "gamma");
        // Gamma's row is passed as the view to reuse. A seeding row's peers text left over after
        // rebinding would fail this check.
        View queued = mList.getAdapter().getView(names().indexOf("epsilon.iso"), row("gamma"), mList);
        assertEquals("Downloading from 0 of 0 peers", text(queued, R.id.torrent_peers));
    }

    @Test
    public void emptyServerAndServerErrorsShowOnTheList() throws Exception {
        start();
        // The torrents are removed through RPC behind the app's back. Only a refresh can show the
        // empty server.
        for (int id : new int[]{mAlpha, mBeta, mGamma, mDelta}) {
            mDaemon.rpc("torrent-remove", new org.json.JSONObject().put("ids", new JSONArray().put(id)));
        }
        popup(3);
        Ui.waitUntil("No torrents", () -> mList.getAdapter().getCount() == 0 && emptyText().equals("No torrents"));

        // A second account with a wrong password: switching to it shows the server's refusal.
        mDaemon.saveAccount(mContext, 2, "Wrong", "not-the-password");
        Ui.waitUntil("two accounts in the drawer", () -> ((ListView) mActivity.findViewById(R.id.left_drawer)).getAdapter().getCount() == 20);
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // Positions 1 to 3 are accounts 1 to 3 in these clicks, and the item id passed equals the
        // position.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        Ui.waitUntil("Unauthorized connection.", () -> emptyText().equals("Unauthorized connection."));

        // Back to the first account, then its daemon stops.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Ui.waitUntil("the first account's list", () -> emptyText().equals("No torrents"));

        // An account without a host, picked while a refresh of the first one is on its way: its
        // error stays, and the late reply is dropped.
        mDaemon.saveAccount(mContext, 3, "No host", TransmissionDaemon.PASSWORD);
        // Clearing the host in account 3's own preferences leaves it with no host, so switching to
        // it fails before any request.
        mContext.getSharedPreferences("account_3", Context.MODE_PRIVATE).edit().putString("host", "").commit();
        Ui.waitUntil("three accounts in the drawer", () -> drawer.getAdapter().getCount() == 21);
        popup(3);
        // The sleep lets the refresh of account 1 started by popup(3) be under way when account 3
        // is picked. Its late reply must then not overwrite the host error.
        Thread.sleep(500);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        Ui.waitUntil("the host error", () -> emptyText().equals("You must set an host, a port in parameters."));
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Ui.waitUntil("the first account's list again", () -> emptyText().equals("No torrents"));
        // Once the daemon is closed, the next refresh fails and the connection error text shows on
        // the empty view.
        mDaemon.close();
        popup(3);
        Ui.waitUntil("a connection error", () -> emptyText().contains("Connection refused"));
    }

    @Test
    public void drawerFiltersSortersAndScreens() throws Exception {
        start();
        drawer(STOPPED);
        waitForRows("beta.bin");
        drawer(SEEDING);
        waitForRows("alpha.iso", "gamma");
        drawer(DOWNLOADING);
        waitForRows("delta.iso");
        // None of the four counts as active here, so this filter leaves the list empty.
        drawer(ACTIVE);
        waitForRows();
        drawer(ALL);
        waitForRows("alpha.iso", "beta.bin", "delta.iso", "gamma");

        // First click: ascending by name. Second click on the same entry: descending.
        drawer(SORT_NAME);
        assertEquals(Arrays.asList("alpha.iso", "beta.bin", "delta.iso", "gamma"), names());
        drawer(SORT_NAME);
        assertEquals(Arrays.asList("gamma", "delta.iso", "beta.bin", "alpha.iso"), names());
        drawer(SORT_SIZE);
        // Ascending by size: beta 100000, gamma 120000, delta 200000, alpha 300000.
        assertEquals(Arrays.asList("beta.bin", "gamma", "delta.iso", "alpha.iso"), names());
        drawer(SORT_QUEUE);
        // Queue order follows the order of adding in setUp: alpha, beta, gamma, delta.
        assertEquals(Arrays.asList("alpha.iso", "beta.bin", "gamma", "delta.iso"), names());

        drawer(ADD);
        // Screens are checked only through the next started intent. The add screen must also
        // receive the client as an extra.
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(OpenTorrentActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra(OpenTorrentActivity.EXTRA_TRANSMISSION_CLIENT));
        drawer(OPTIONS);
        assertEquals(OptionsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        drawer(PREF);
        assertEquals(MainPreferenceActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        drawer(DONATE);
        assertEquals(DonateActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowIconPopupAndTurtleChangeTheDaemon() throws Exception {
        start();
        // The row button toggles the torrent. Both the daemon and the app's item must reach 0
        // before the second click resumes it.
        row("alpha.iso").findViewById(R.id.torrent_btn).performClick();
        Ui.waitUntil("alpha paused", () -> status(mAlpha) == 0 && ((com.cyrinia.rtac.api.Torrent) mList.getAdapter().getItem(names().indexOf("alpha.iso"))).getStatus() == 0);
        row("alpha.iso").findViewById(R.id.torrent_btn).performClick();
        // After resuming, the daemon must have left status 0 and the app's copy of alpha must read
        // 5.
        Ui.waitUntil("alpha resumed", () -> status(mAlpha) != 0 && ((com.cyrinia.rtac.api.Torrent) mList.getAdapter().getItem(names().indexOf("alpha.iso"))).getStatus() == 5);

        // Each wait reads only the daemon. Beta is left out of the pause check because it was
        // paused from the start.
        popup(0);
        Ui.waitUntil("all paused", () -> status(mAlpha) == 0 && status(mGamma) == 0 && status(mDelta) == 0);
        popup(1);
        Ui.waitUntil("all resumed", () -> status(mAlpha) != 0 && status(mBeta) != 0 && status(mDelta) != 0);

        TurtleView turtle = (TurtleView) mActivity.findViewById(R.id.turtle);
        turtle.performClick();
        // The turtle button must change both the view's own flag and the daemon's alt-speed
        // setting.
        Ui.waitUntil("turtle on", () -> turtle.isTurtleModeEnable()
                && mDaemon.rpc("session-get", new org.json.JSONObject()).getBoolean("alt-speed-enabled"));
        turtle.performClick();
        Ui.waitUntil("turtle off", () -> !turtle.isTurtleModeEnable()
                && !mDaemon.rpc("session-get", new org.json.JSONObject()).getBoolean("alt-speed-enabled"));
    }

    private void longPress(String name, String action) throws Exception {
        // Without a layout the list has no child views and getChildAt would return null. The child
        // index is the adapter position minus the first visible position.
        mList.layout(0, 0, 480, 800);
        View child = mList.getChildAt(names().indexOf(name) - mList.getFirstVisiblePosition());
        assertTrue(child.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // The action is found by its label in the latest dialog. A label that is absent raises
            // an AssertionError naming the torrent.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(action)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(action + " is not in the menu of " + name);
    }

    private AlertDialog dialog() throws Exception {
        // Gives the dialog opened by the last click a turn to show before the latest one is taken.
        Ui.waitUntil("the dialog", () -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tapAndLongPressActions() throws Exception {
        start();
        mList.layout(0, 0, 480, 800);
        int gamma = names().indexOf("gamma");
        // The row id passed is gamma's daemon id. The details intent must carry the same id as a
        // long extra.
        mList.performItemClick(mList.getChildAt(gamma), gamma, mGamma);
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(mGamma, details.getLongExtra(DetailsActivity.EXTRA_TORRENT_ID, -1));

        longPress("alpha.iso", "Details");
        assertEquals(mAlpha, shadowOf(mActivity).getNextStartedActivity().getLongExtra(DetailsActivity.EXTRA_TORRENT_ID, -1));

        longPress("alpha.iso", "Ask for more peers");

        // Confirming without ticking the data option removes the torrent but keeps beta.bin on
        // disk, as checked two lines down.
        longPress("beta.bin", "Remove");
        AlertDialog remove = dialog();
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("beta removed", () -> mDaemon.torrent(mBeta, "id") == null && !names().contains("beta.bin"));
        assertTrue(new File(mDaemon.downloadDir, "beta.bin").exists());

        longPress("alpha.iso", "Remove");
        remove = dialog();
        // Ticking the remove-data box before confirming also deletes alpha.iso from the download
        // directory.
        remove.findViewById(R.id.dialog_remove_data).performClick();
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("alpha and its data removed", () -> mDaemon.torrent(mAlpha, "id") == null && !new File(mDaemon.downloadDir, "alpha.iso").exists());

        final File moved = new File(mDaemon.dir, "moved");
        longPress("gamma", "Set location");
        AlertDialog location = dialog();
        ((TextView) location.findViewById(R.id.dialog_set_location_path)).setText(moved.getPath());
        // With move ticked, the daemon carries gamma's files into the new directory, so they
        // appear under moved/gamma.
        location.findViewById(R.id.dialog_set_location_move).performClick();
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("gamma moved", () -> mDaemon.torrent(mGamma, "downloadDir").getString("downloadDir").equals(moved.getPath())
                && new File(moved, "gamma/part0.bin").exists());

        // Verify: the daemon checks gamma's data again and finds one file spoiled.
        java.nio.file.Files.write(new File(moved, "gamma/part0.bin").toPath(), new byte[50000]);
        // The first part was overwritten with 50000 zero bytes, its original size, so only the
        // content check can fail.
        longPress("gamma", "Verify");
        // Verify reports nothing back, so the result is read from the daemon: percentDone drops
        // below 1 once the check finds the bad data.
        Ui.waitUntil("gamma checked", () -> mDaemon.torrent(mGamma, "percentDone").getDouble("percentDone") < 1);
    }

    @Test
    public void savedFilterAndSorterComeBackAtTheNextStart() throws Exception {
        // With this preference on, the chosen filter and sorter must survive into the next launch.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("enable_save_filter_sorter", true).commit();
        start();
        drawer(STOPPED);
        drawer(SORT_NAME);
        drawer(SORT_NAME);
        waitForRows("beta.bin");
        mActivity.finish();
        // The activity is finished and fully destroyed so that the relaunch below builds a new one
        // with no state carried over.
        mController.pause().stop().destroy();

        launch();
        Ui.waitUntil("the saved filter", () -> names().equals(Arrays.asList("beta.bin")));
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        com.cyrinia.rtac.widgets.MenuAdapter menu = (com.cyrinia.rtac.widgets.MenuAdapter) drawer.getAdapter();
        assertEquals(R.id.drawer_filter_stopped, menu.getActiveFilterId());
        assertEquals(R.id.drawer_sort_name, menu.getActiveSorterId());
        // -1 records the descending direction left by the two name clicks.
        assertEquals(-1, menu.getActiveSorterDirection());
    }

    @Test
    public void workerReachesTheRecreatedListAndAFailedCallPostsNothing() throws Exception {
        start();
        // After recreate, the old activity and list are gone, so both are fetched again before
        // use.
        mController.recreate();
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(android.R.id.list);
        row("alpha.iso").findViewById(R.id.torrent_btn).performClick();
        Ui.waitUntil("alpha paused from the new list", () -> status(mAlpha) == 0
                && ((com.cyrinia.rtac.api.Torrent) mList.getAdapter().getItem(names().indexOf("alpha.iso"))).getStatus() == 0);

        // With the daemon gone the pause fails: its null result must not reach pauseDone.
        mDaemon.close();
        // Gamma's button now sends a pause that cannot reach the daemon.
        row("gamma").findViewById(R.id.torrent_btn).performClick();
        Thread.sleep(500);
        Ui.waitUntil("the failed pause", () -> true);
        // Gamma's item in the app must still show 6 after the failed call.
        assertEquals(6, ((com.cyrinia.rtac.api.Torrent) mList.getAdapter().getItem(names().indexOf("gamma"))).getStatus());
    }
}
