/*
 * Runs the details screen against a local daemon that holds one two-file torrent, where one file's
 * data is removed before adding, so one file ends up complete and the other missing.
 * openFromTheList taps the row in the torrents list and replays the intent it started in a
 * DetailsActivity. page then finds each pager page through the details fragment's child manager,
 * using the "android:switcher" tag that FragmentPagerAdapter gives its pages. The tests drive the
 * summary row, the options form, the files list and the peers list. They advance the shadow clock
 * by 16 seconds to force the next poll, and close the daemon to see the connection error reach the
 * pages.
 */
package com.cyrinia.rtac;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.fragments.DetailsFragment;
import com.cyrinia.rtac.fragments.TorrentInfosFragment;
import com.cyrinia.rtac.widgets.TorrentView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 5: a torrent's details from the list: summary row, options, files and peers pages. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Application context, used only to save the account the screens connect to.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TransmissionDaemon mDaemon;
    /**
     * The daemon's id for the album torrent; it is passed as the row's item id when clicking, and
     * later used in RPC calls.
     */
    private int mAlbum;
    private DetailsActivity mActivity;
    /**
     * Kept so the rotation cases can recreate the activity through the same controller.
     */
    private org.robolectric.android.controller.ActivityController<DetailsActivity> mController;
    /**
     * The intent the list started, reused to build the details screen again without going through
     * the list.
     */
    private Intent mDetails;

    @Before
    public void setUp() throws Exception {
        mDaemon = new TransmissionDaemon("details");
        // Two files of 65536 and 70000 bytes; the rows show 65536 / 1024 = 64.0 KiB and 70000 /
        // 1024 ≈ 68.4 KiB.
        File album = mDaemon.makeTorrent("album", 65536, 70000);
        // Removing part1 before adding leaves part0's data in place, which the files page later
        // shows as 100 % for the first file and 0 % for the second.
        new File(mDaemon.downloadDir, "album/part1.bin").delete();
        mAlbum = mDaemon.add(album, false);
        // The tests treat status 4 as running and 0 as paused; waiting here means the first poll
        // sees a settled torrent.
        mDaemon.waitForStatus(mAlbum, 4);
        // Account 1 named "Home" with the daemon's password, so TorrentsActivity opens on it
        // instead of asking for an account.
        mDaemon.saveAccount(mContext, 1, "Home", TransmissionDaemon.PASSWORD);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already closed the daemon partway through.
        mDaemon.close();
    }

    /** Opens the details the way the list does when its row is tapped. */
    private void openFromTheList() throws Exception {
        TorrentsActivity torrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
        final ListView list = (ListView) torrents.findViewById(android.R.id.list);
        // Rows arrive asynchronously, and the adapter can be null until the first answer has come.
        Ui.waitUntil("the row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // mAlbum is passed as the item id, so the details intent names this torrent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mAlbum);
        // getNextStartedActivity removes the intent from the shadow's queue, so it is read once
        // and stored in mDetails.
        mDetails = shadowOf(torrents).getNextStartedActivity();
        mController = Robolectric.buildActivity(DetailsActivity.class, mDetails).setup();
        mActivity = mController.get();
        // The tabs become visible only once data has come, so the pages exist with content after
        // this wait.
        Ui.waitUntil("the details", () -> mActivity.findViewById(R.id.details_tabs).getVisibility() == View.VISIBLE);
    }

    private Fragment page(int position) {
        DetailsFragment details = (DetailsFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_details");
        // Position 0 is the options page, 1 the files page and 2 the peers page, as the tests
        // below use them.
        return details.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.details_viewpager + ":" + position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String emptyText(int position) {
        // Each page has its own android.R.id.empty view, where both "No peers" and the connection
        // errors appear.
        return text(page(position).getView(), android.R.id.empty);
    }

    @Test
    public void detailsShowTheSummaryAndThePagesAndFollowTheTabs() throws Exception {
        openFromTheList();
        TorrentView summary = (TorrentView) mActivity.findViewById(R.id.details);
        assertEquals("album", text(summary, R.id.torrent_name));
        // No peer connects to the local daemon, so both counts are zero.
        assertEquals("Downloading from 0 of 0 peers", text(summary, R.id.torrent_peers));

        View options = page(0).getView();
        // Position 1 is shown before any edit; the next test selects position 2 and expects
        // bandwidthPriority -1 on the daemon.
        assertEquals(1, ((Spinner) options.findViewById(R.id.bandwidthPriority)).getSelectedItemPosition());
        assertFalse(((CheckBox) options.findViewById(R.id.details_download_limited)).isChecked());
        // The limit field holds a value even while its box is unchecked.
        assertEquals("100", text(options, R.id.details_download_limit));

        ListView files = ((ListFragment) page(1)).getListView();
        assertEquals(2, files.getAdapter().getCount());
        View first = files.getAdapter().getView(0, null, files);
        assertEquals("album/", text(first, R.id.path));
        assertEquals("part0.bin", text(first, R.id.name));
        assertEquals("100.0 % of 64.0 KiB", text(first, R.id.progress));
        // A complete file's wanted box is disabled; the incomplete second file keeps an enabled
        // box.
        assertFalse(first.findViewById(R.id.wanted).isEnabled());
        View second = files.getAdapter().getView(1, null, files);
        assertEquals("0.0 % of 68.4 KiB", text(second, R.id.progress));
        assertTrue(second.findViewById(R.id.wanted).isEnabled());
        assertEquals("No peers", emptyText(2));

        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.details_viewpager);
        // The screen opens on the files page, index 1, rather than on the first page.
        assertEquals(1, pager.getCurrentItem());
        mActivity.findViewById(R.id.details_peers).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // The current page's title is bold and the others are normal. Moving the pager in code
        // updates them too, not only tapping a title.
        assertEquals(Typeface.BOLD, ((TextView) mActivity.findViewById(R.id.details_options)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) mActivity.findViewById(R.id.details_peers)).getTypeface().getStyle());

        // The summary's icon pauses and resumes the torrent.
        summary.findViewById(R.id.torrent_btn).performClick();
        // && binds tighter than ||, so this waits for paused status with an empty peers text, or
        // for the peers view to be gone.
        Ui.waitUntil("paused", () -> mDaemon.torrent(mAlbum, "status").getInt("status") == 0
                && text(summary, R.id.torrent_peers).isEmpty() || summary.findViewById(R.id.torrent_peers).getVisibility() == View.GONE);
        summary.findViewById(R.id.torrent_btn).performClick();
        Ui.waitUntil("resumed", () -> mDaemon.torrent(mAlbum, "status").getInt("status") == 4);

        // A daemon that stops answering: the next poll shows its error on the pages.
        mDaemon.close();
        // Moves the shadow clock far enough for another poll to run, and that poll now meets the
        // closed port.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Ui.waitUntil("the error on the pages", () -> emptyText(1).contains("Connection refused")
                && emptyText(2).contains("Connection refused") && text(page(0).getView(), android.R.id.empty).contains("Connection refused"));

        // Rotated before any data came: the pages save their state and the screen still loads.
        mController = Robolectric.buildActivity(DetailsActivity.class, mDetails).setup();
        // Built after the daemon closed, so no data ever came; recreate then saves and restores
        // pages that never loaded, and the loading view is still shown.
        mController.recreate();
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void optionsAreSavedAndFilesWantedFlagsFollowTheirBoxes() throws Exception {
        openFromTheList();
        View options = page(0).getView();
        ((Spinner) options.findViewById(R.id.bandwidthPriority)).setSelection(2);
        // The download-limit box was unchecked, so this click checks it.
        options.findViewById(R.id.details_download_limited).performClick();
        ((TextView) options.findViewById(R.id.details_download_limit)).setText("250");
        ((TextView) options.findViewById(R.id.details_upload_limit)).setText("");
        options.findViewById(R.id.details_ratio_stop).performClick();
        ((TextView) options.findViewById(R.id.details_ratio_limit)).setText("2.5");
        // The upload field was emptied, so saving writes "0" back into it and sends an uploadLimit
        // of 0.
        options.findViewById(R.id.bottombar_save).performClick();
        assertEquals("0", text(options, R.id.details_upload_limit));
        // Expected on the daemon: spinner position 2 as priority -1, the checked ratio box as
        // seedRatioMode 1 with a limit of 2.5, and the typed 250 for downloadLimit.
        Ui.waitUntil("the options on the daemon", () -> {
            JSONObject t = mDaemon.torrent(mAlbum, "bandwidthPriority", "downloadLimited", "downloadLimit", "uploadLimit", "seedRatioMode", "seedRatioLimit");
            return t.getInt("bandwidthPriority") == -1 && t.getBoolean("downloadLimited") && t.getInt("downloadLimit") == 250
                    && t.getInt("uploadLimit") == 0 && t.getInt("seedRatioMode") == 1 && t.getDouble("seedRatioLimit") == 2.5;
        });

        // A refresh leaves a field alone when its value did not change on the server.
        mDaemon.rpc("torrent-set", new JSONObject().put("ids", new JSONArray().put(mAlbum)).put("downloadLimit", 260));
        // downloadLimit was changed on the daemon behind the screen's back, so the next poll
        // writes 260 into the field.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Ui.waitUntil("a refresh after the save", () -> text(options, R.id.details_download_limit).equals("260"));
        ((TextView) options.findViewById(R.id.details_upload_limit)).setText("77");
        // The upload field now holds a local edit of 77 while the daemon's uploadLimit stays the
        // same, so the next refresh must move only the download field, to 300.
        mDaemon.rpc("torrent-set", new JSONObject().put("ids", new JSONArray().put(mAlbum)).put("downloadLimit", 300));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Ui.waitUntil("the refresh", () -> text(options, R.id.details_download_limit).equals("300"));
        assertEquals("77", text(options, R.id.details_upload_limit));

        // A limit too large for an int is not sent.
        ((TextView) options.findViewById(R.id.details_download_limit)).setText("99999999999");
        // 99999999999 is above Integer.MAX_VALUE (2147483647); nothing is asserted after this
        // save, and the daemon is used unchanged below.
        options.findViewById(R.id.bottombar_save).performClick();

        // After a rotation the files page still changes this torrent's files.
        mController.recreate();
        // recreate replaces the activity, so the reference is read again before the pages are
        // looked up.
        mActivity = mController.get();
        ListView files = ((ListFragment) page(1)).getListView();
        // Laying out the list creates its child views, so getChildAt(1) returns the second file's
        // row.
        files.layout(0, 0, 480, 800);
        CheckBox second = (CheckBox) files.getChildAt(1).findViewById(R.id.wanted);
        second.performClick();
        // "wanted" lists one flag per file in file order; [1,0] means the second file is now
        // unwanted.
        Ui.waitUntil("file 1 unwanted", () -> mDaemon.torrent(mAlbum, "wanted").getJSONArray("wanted").toString().equals("[1,0]"));
        second.performClick();
        Ui.waitUntil("file 1 wanted", () -> mDaemon.torrent(mAlbum, "wanted").getJSONArray("wanted").toString().equals("[1,1]"));

        // A save the daemon never gets shows its error on the page.
        mDaemon.close();
        ((TextView) page(0).getView().findViewById(R.id.details_download_limit)).setText("10");
        page(0).getView().findViewById(R.id.bottombar_save).performClick();
        // The failed save reports its error in the options page's own empty view.
        Ui.waitUntil("the failed save", () -> text(page(0).getView(), android.R.id.empty).contains("Connection refused"));
    }

    @Test
    public void peersPageListsThePeersItIsGiven() throws Exception {
        openFromTheList();
        JSONArray peers = new JSONArray()
                .put(new JSONObject().put("address", "127.0.0.2").put("progress", 0.25).put("isDownloadingFrom", false)
                        .put("isUploadingTo", true).put("rateToClient", 0).put("rateToPeer", 2048))
                .put(new JSONObject().put("address", "127.0.0.3").put("progress", 0.5).put("isDownloadingFrom", true)
                        .put("isUploadingTo", false).put("rateToClient", 1024).put("rateToPeer", 0));
        ((TorrentInfosFragment) page(2)).setData(mAlbum, new Torrent.Peers(peers));
        ListView list = ((ListFragment) page(2)).getListView();
        // The two peers are listed in the opposite order from the array given. A peer we download
        // from shows a Download line with rateToClient: 1024 B/s is shown as 1.0 KiB/s and
        // progress 0.5 as 50.0 %.
        assertEquals("Address : 127.0.0.3\nProgress : 50.0 %\nDownload : 1.0 KiB/s", text(list.getAdapter().getView(0, null, list), R.id.text));
        // An uploaded-to peer shows an Upload line with rateToPeer: 2048 B/s is shown as 2.0 KiB/s
        // and 0.25 as 25.0 %.
        assertEquals("Address : 127.0.0.2\nProgress : 25.0 %\nUpload : 2.0 KiB/s", text(list.getAdapter().getView(1, null, list), R.id.text));
    }
}
