/*
 * Robolectric tests that drive the open and add screens against a TransmissionDaemon test helper.
 * setUp saves account 1, builds its client from that account's preferences, and lays out a
 * torrents folder holding a real torrent, a subfolder, a hidden torrent and a text file. One test
 * browses the folder and enters links. One adds a file and magnets through explicit extras. One
 * opens the add screen from VIEW intents for files, magnets and a content provider.
 */
package com.cyrinia.rtac;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 3 and 4: open a torrent (file or magnet link) and add it, from the app and from VIEW intents. */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    /**
     * The dn parameter, decoded, is what the add screen shows as the name, as the second test
     * asserts.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=My%20File&tr=x";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private TransmissionDaemon mDaemon;
    private TransmissionClient mClient;
    private File mTorrentFile;

    @Before
    public void setUp() throws Exception {
        // A separate daemon per test, closed in tearDown.
        mDaemon = new TransmissionDaemon("add");
        mDaemon.saveAccount(mContext, 1, "Home", TransmissionDaemon.PASSWORD);
        mClient = AccountsPreferenceActivity.getTransmissionClient(mContext,
                mContext.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(1), Context.MODE_PRIVATE));
        File torrents = new File(Environment.getExternalStorageDirectory(), "torrents");
        new File(torrents, "old").mkdirs();
        mTorrentFile = new File(torrents, "ubuntu.torrent");
        // The torrent is copied from one the daemon helper makes, and the tests assert that the
        // daemon adds it.
        Files.copy(mDaemon.makeTorrent("ubuntu.iso", 100000).toPath(), mTorrentFile.toPath());
        // The hidden torrent and the text file are there to be left out: the listing asserted
        // below shows neither.
        Files.write(new File(torrents, ".hidden.torrent").toPath(), new byte[1]);
        Files.write(new File(torrents, "notes.txt").toPath(), new byte[1]);
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    /**
     * Each row's text comes from a fresh view built by the adapter, so it reflects the list's
     * contents after a click.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /**
     * The row is found by its text, so the position follows the current listing.
     */
    private static void click(ListView list, String row) {
        list.getAdapter().getView(rows(list).indexOf(row), null, list).performClick();
    }

    private Activity addScreen(Intent intent) {
        return Robolectric.buildActivity(AddTorrentActivity.class, intent).setup().get();
    }

    private Intent extras(int type, String uri) {
        return new Intent(mContext, AddTorrentActivity.class).putExtra(AddTorrentActivity.EXTRA_TRANSMISSION_CLIENT, mClient)
                .putExtra(AddTorrentActivity.EXTRA_TYPE, type).putExtra(AddTorrentActivity.EXTRA_URI, uri);
    }

    private static String name(Activity add) {
        return ((TextView) add.findViewById(R.id.add_torrent_name)).getText().toString();
    }

    @Test
    public void openTorrentBrowsesFilesAndTakesMagnetLinks() throws Exception {
        Activity open = Robolectric.buildActivity(OpenTorrentActivity.class,
                new Intent(mContext, OpenTorrentActivity.class).putExtra(OpenTorrentActivity.EXTRA_TRANSMISSION_CLIENT, mClient)).setup().get();
        ListView list = (ListView) open.findViewById(android.R.id.list);
        assertTrue(rows(list).contains("torrents/"));
        click(list, "torrents/");
        // Order asserted: the parent entry first, then folders, then torrent files.
        assertEquals("[.., old/, ubuntu.torrent]", rows(list).toString());
        click(list, "..");
        assertTrue(rows(list).contains("torrents/"));
        click(list, "torrents/");
        click(list, "ubuntu.torrent");
        Intent add = shadowOf(open).getNextStartedActivity();
        assertEquals(AddTorrentActivity.class.getName(), add.getComponent().getClassName());
        // Type 0 marks a file path; the magnet case below uses type 1.
        assertEquals(0, add.getIntExtra(AddTorrentActivity.EXTRA_TYPE, -1));
        assertEquals(mTorrentFile.getPath(), add.getStringExtra(AddTorrentActivity.EXTRA_URI));
        // The open screen closes once it has started the add screen.
        assertTrue(open.isFinishing());

        open = Robolectric.buildActivity(OpenTorrentActivity.class,
                new Intent(mContext, OpenTorrentActivity.class).putExtra(OpenTorrentActivity.EXTRA_TRANSMISSION_CLIENT, mClient)).setup().get();
        open.findViewById(R.id.open_torrent_link).performClick();
        assertEquals(View.VISIBLE, open.findViewById(R.id.link).getVisibility());
        ((TextView) open.findViewById(R.id.value)).setText("http://example.invalid/a.torrent");
        open.findViewById(R.id.open).performClick();
        // An http link is not taken, so the open screen starts nothing.
        assertEquals(null, shadowOf(open).getNextStartedActivity());
        ((TextView) open.findViewById(R.id.value)).setText(MAGNET);
        open.findViewById(R.id.open).performClick();
        add = shadowOf(open).getNextStartedActivity();
        assertEquals(1, add.getIntExtra(AddTorrentActivity.EXTRA_TYPE, -1));
        assertEquals(MAGNET, add.getStringExtra(AddTorrentActivity.EXTRA_URI));
    }

    @Test
    public void addTorrentSendsTheFileOrTheLinkAndClosesOnSuccess() throws Exception {
        Activity add = addScreen(extras(0, mTorrentFile.getPath()));
        assertEquals("Name : ubuntu.torrent", name(add));
        // The pause and delete-file options are switched on before adding. The file's absence
        // below shows that the delete option took effect.
        add.findViewById(R.id.add_torrent_pause).performClick();
        add.findViewById(R.id.add_torrent_delete_file).performClick();
        add.findViewById(R.id.add).performClick();
        Ui.waitUntil("the add screen to close", add::isFinishing);
        JSONArray torrents = mDaemon.torrents("name", "status");
        assertEquals("ubuntu.iso", torrents.getJSONObject(0).getString("name"));
        mDaemon.waitForStatus(mDaemon.torrents("id").getJSONObject(0).getInt("id"), 0);
        assertFalse(mTorrentFile.exists());

        add = addScreen(extras(1, MAGNET));
        assertEquals("Name : My File", name(add));
        // The delete-file option is hidden for magnets, which have no local file.
        assertEquals(View.GONE, add.findViewById(R.id.add_torrent_delete_file).getVisibility());
        add.findViewById(R.id.add).performClick();
        Ui.waitUntil("the magnet to be added", add::isFinishing);
        assertEquals(2, mDaemon.torrents("id").length());
        // Without dn, or with a dn that is not valid percent-encoding such as 100%, the name falls
        // back to the unknown-name text.
        assertEquals("Unknown torrent file name.", name(addScreen(extras(1, "magnet:?dn=x"))));
        assertEquals("Unknown torrent file name.", name(addScreen(extras(1, MAGNET.replace("My%20File", "100%")))));

        // Not a torrent: the daemon refuses it, the screen stays and the file too.
        File notes = new File(mTorrentFile.getParentFile(), "notes.torrent");
        Files.write(notes.toPath(), "notes".getBytes());
        add = addScreen(extras(0, notes.getPath()));
        add.findViewById(R.id.add_torrent_delete_file).performClick();
        add.findViewById(R.id.add).performClick();
        // The fixed wait gives the refused add time to come back before the screen and the file
        // are checked.
        Thread.sleep(500);
        Ui.waitUntil("the refusal", () -> true);
        assertFalse(add.isFinishing());
        assertTrue(notes.exists());
        // Cancel closes the screen without adding.
        add.findViewById(R.id.cancel).performClick();
        assertTrue(add.isFinishing());
    }

    /**
     * Answers every query with a single row, whatever the projection or selection, and reports
     * every URI as a torrent file type.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Without a path, a shared attachment's row: a name and no data column.
            String path = uri.getQueryParameter("path");
            MatrixCursor cursor = new MatrixCursor(new String[]{path != null ? MediaStore.MediaColumns.DATA : "_display_name"});
            cursor.addRow(new Object[]{path != null ? path : "shared.torrent"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/x-bittorrent"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void viewIntentsUseTheLastSelectedAccount() throws Exception {
        // VIEW intents carry no client extra, so the screen has to pick an account from stored
        // preferences.
        Activity add = addScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mTorrentFile)));
        assertEquals("Name : ubuntu.torrent", name(add));
        add.findViewById(R.id.add).performClick();
        Ui.waitUntil("the file to be added", add::isFinishing);

        add = addScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET)));
        add.findViewById(R.id.add).performClick();
        Ui.waitUntil("the magnet to be added", add::isFinishing);
        assertEquals(2, mDaemon.torrents("id").length());

        // Registered under the authority that the content URIs below use.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        File other = new File(mTorrentFile.getParentFile(), "other.torrent");
        Files.copy(mDaemon.makeTorrent("other.iso", 50000).toPath(), other.toPath());
        // The path query parameter makes the provider return a data column that points at a real
        // torrent file.
        final Activity content = addScreen(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media.test/files/7?path=" + other.getPath())));
        // Polled rather than read once, since the name comes in after setup returns.
        Ui.waitUntil("the content file's name", () -> name(content).equals("Name : other.torrent"));
        content.findViewById(R.id.add).performClick();
        Ui.waitUntil("the content file to be added", content::isFinishing);
        assertEquals(3, mDaemon.torrents("id").length());
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected, so a crash in the screen's background
        // loading shows up in the assertion below. The old handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Activity shared = addScreen(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media.test/files/8")));
        Thread.sleep(500);
        Ui.waitUntil("the loader", () -> true);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
        // A shared file with no data column still leaves the screen open.
        assertFalse(shared.isFinishing());

        // A VIEW intent with no data closes the screen at once.
        assertTrue(addScreen(new Intent(Intent.ACTION_VIEW)).isFinishing());
        // Clearing the default preferences removes the stored account choice, after which even a
        // valid magnet closes the screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
        assertTrue(addScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET))).isFinishing());
    }
}
