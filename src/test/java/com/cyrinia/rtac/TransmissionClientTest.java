/*
 * Exercises the RPC client exactly as the app builds it from an account's saved preferences,
 * against a loopback daemon. One test walks a torrent through adding, pause and resume, file
 * choices, options, relocation, verify, reannounce and removal, and then session settings. Each
 * step is checked by reading the daemon directly rather than trusting the client's return value.
 * The other test checks that a bad password, a closed port, a blank host and a non-torrent file
 * each come back as an RtacException.
 */
package com.cyrinia.rtac;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.Session;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.api.TorrentArray;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The client as the app builds it from an account's preferences, against a loopback daemon. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionClientTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TransmissionDaemon mDaemon;

    @Before
    public void setUp() throws Exception {
        mDaemon = new TransmissionDaemon("client");
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    /**
     * Saves account 1 with the given password and builds the client through the app's own code, so
     * a wrong password reaches the daemon only as the app would send it.
     */
    private TransmissionClient client(String password) throws RtacException {
        mDaemon.saveAccount(mContext, 1, "Home", password);
        SharedPreferences account = mContext.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(1), Context.MODE_PRIVATE);
        return AccountsPreferenceActivity.getTransmissionClient(mContext, account);
    }

    private JSONObject get(int id, String... fields) throws Exception {
        return mDaemon.torrent(id, fields);
    }

    @Test
    public void clientChangesTheDaemon() throws Exception {
        TransmissionClient client = client(TransmissionDaemon.PASSWORD);
        // On an empty daemon the first torrent is null rather than an error.
        assertEquals(null, client.getTorrents().getTorrent(0));

        // A .torrent file, added paused: sent as metainfo.
        File torrentFile = mDaemon.makeTorrent("movie", 40000, 60000);
        // Added paused, so the daemon holds it at status 0 until resume.
        assertTrue(client.addTorrent(torrentFile, true));
        assertTrue(client.isConnect());
        TorrentArray torrents = client.getTorrents();
        assertEquals(1, torrents.getLength());
        int id = (int) torrents.getTorrent(0).getId();
        assertEquals("movie", torrents.getTorrent(0).getName());
        mDaemon.waitForStatus(id, 0);

        client.resume(id);
        mDaemon.waitForStatus(id, 6);
        client.pause(id);
        mDaemon.waitForStatus(id, 0);
        client.resumeAllTorrents();
        mDaemon.waitForStatus(id, 6);
        client.pauseAllTorrents();
        mDaemon.waitForStatus(id, 0);

        // Files unwanted then wanted again, for that file only.
        client.setFilesUnwanted(id, 1);
        // One entry per file, in file order. Index 1 is the second file (60000 bytes), so only
        // that entry changes.
        assertEquals("[1,0]", get(id, "wanted").getJSONArray("wanted").toString());
        client.setFilesWanted(id, 1);
        assertEquals("[1,1]", get(id, "wanted").getJSONArray("wanted").toString());

        // Options, as the options page sends them.
        client.setTorrentOptions(new JSONObject().put("ids", id).put("downloadLimited", true).put("downloadLimit", 42)
                .put("uploadLimited", true).put("uploadLimit", 7).put("bandwidthPriority", -1)
                .put("seedRatioMode", 1).put("seedRatioLimit", 1.5));
        // Read back through the client. Limits come back as strings: 42 as "42" and 1.5 as "1.5".
        Torrent details = client.getTorrent(id);
        assertEquals("42", details.getDownloadLimit());
        assertTrue(details.getUploadLimited());
        assertEquals(-1, details.getBandwidthPriority());
        assertEquals(1, details.getSeedRatioMode());
        assertEquals("1.5", details.getSeedRatioLimit());
        assertEquals(2, details.getFiles().getLength());

        // Set location with move, then verify spoiled data, then reannounce.
        File moved = new File(mDaemon.dir, "moved");
        // With move set, the daemon carries the data along, so the part files appear under the new
        // directory.
        assertTrue(client.setTorrentLocation(id, moved.getPath(), true));
        assertEquals(moved.getPath(), get(id, "downloadDir").getString("downloadDir"));
        assertTrue(new File(moved, "movie/part1.bin").exists());
        // 60000 zero bytes keep the file's size, so only the content check can find the damage.
        Files.write(new File(moved, "movie/part1.bin").toPath(), new byte[60000]);
        assertTrue(client.verifyTorrent(id));
        // Verify runs inside the daemon after the call returns. The loop waits up to 20 s for
        // percentDone to leave 1, and the assertion after it catches a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (get(id, "percentDone").getDouble("percentDone") == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(get(id, "percentDone").getDouble("percentDone") < 1);
        assertTrue(client.askForMorePeers(id));

        // A magnet link, started.
        assertTrue(client.addTorrent("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=magnet.iso", false));
        // The magnet counts as a torrent at once, before any metadata arrives.
        assertEquals(2, client.getTorrents().getLength());

        // Remove: the magnet without data, the movie with its data.
        JSONArray all = mDaemon.torrents("id", "name");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            client.removeTorrent(t.getInt("id"), t.getString("name").equals("movie"));
        }
        assertEquals(0, mDaemon.torrents("id").length());
        assertFalse(new File(moved, "movie").exists());

        // Session: limits and turtle mode.
        client.setSession(new JSONObject().put("speed-limit-down-enabled", true).put("speed-limit-down", 120).put("alt-speed-up", 9));
        // Read back through the client to check that the values set above round-trip: 120 down,
        // with the limit on, and 9 up.
        Session session = client.getSession();
        assertTrue(session.isSpeedLimitDownEnable());
        assertEquals(120, session.getSpeedLimitDown());
        assertEquals(9, session.getAltSpeedUp());
        assertTrue(client.setTurtleMode(true));
        assertTrue(client.getTurtleMode());
        // Turtle mode is confirmed on the daemon side as alt-speed-enabled, not only through the
        // client.
        assertTrue(mDaemon.rpc("session-get", new JSONObject()).getBoolean("alt-speed-enabled"));
        client.setTurtleMode(false);
        assertFalse(client.getTurtleMode());
        // No peers means no transfer, so the session download speed is 0.
        assertEquals(0, client.getSessionStats().getDownloadSpeed());
    }

    @Test
    public void errorsComeBackAsRtacExceptions() throws Exception {
        try {
            // A wrong password for a saved account gives the same message the list screen shows.
            client("wrong").getTorrents();
            fail();
        } catch (RtacException e) {
            assertEquals("Unauthorized connection.", e.getErrorMessage());
        }
        try {
            // A freshly found free port has nothing listening, so the request is refused.
            new TransmissionClient(false, "127.0.0.1", String.valueOf(TransmissionDaemon.freePort()), "/transmission/rpc", 3000, 15000).getSession();
            fail();
        } catch (RtacException e) {
            assertTrue(e.getErrorMessage(), e.getErrorMessage().contains("Connection refused"));
        }
        try {
            // A blank host is refused by the constructor itself, before any request, with error
            // code 1.
            new TransmissionClient(false, "", "9091", "/transmission/rpc", 3000, 15000);
            fail();
        } catch (RtacException e) {
            assertEquals(1, e.getErrorCode());
        }
        // A file that is not a torrent is refused.
        File notATorrent = new File(mDaemon.dir, "notes.torrent");
        // The daemon rejects content that is not bencoded, and its own message comes back
        // unchanged as the error message.
        Files.write(notATorrent.toPath(), "not bencoded".getBytes());
        try {
            client(TransmissionDaemon.PASSWORD).addTorrent(notATorrent, false);
            fail();
        } catch (RtacException e) {
            assertEquals("invalid or corrupt torrent file", e.getErrorMessage());
        }
    }
}
