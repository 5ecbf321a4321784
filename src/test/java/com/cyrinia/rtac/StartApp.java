/*
 * Runs the app end to end against a loopback Transmission daemon holding one torrent. It launches
 * the torrent list, takes the add-account screen that the list starts, fills that screen in, and
 * hands its result back by hand. It then prints each row, the session speeds and a screenshot
 * path. Try-with-resources closes the daemon even if a step throws.
 */
package com.cyrinia.rtac;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrinia.rtac.widgets.TorrentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): a private daemon holding one small torrent, the app launched as the launcher
 * does, and a new user's typing on the add-account screen the app opens. The app does the rest.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (TransmissionDaemon daemon = new TransmissionDaemon("start")) {
            daemon.add(daemon.makeTorrent("debian-12.iso", 2000000), false);
            System.out.println("Daemon on 127.0.0.1:" + daemon.rpcPort + ", user " + TransmissionDaemon.USER);

            TorrentsActivity torrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
            // With no account saved yet, the list starts the add-account screen, and Robolectric
            // only records that intent. The test builds the activity from that same intent so that
            // it sees what the app sent.
            Intent addAccountIntent = shadowOf(torrents).getNextStartedActivity();
            Activity addAccount = Robolectric.buildActivity(AddAccountActivity.class, addAccountIntent).setup().get();
            ((TextView) addAccount.findViewById(R.id.name)).setText("Home");
            // The daemon's helper types the host, port and credentials it is serving on, so the
            // account points at this loopback daemon.
            daemon.typeAccount(addAccount);
            Ui.waitUntil("the add-account screen to close", addAccount::isFinishing);
            // The result is delivered by hand with the original intent and the add-account
            // screen's own result code, as if it had returned. A null data intent is passed.
            shadowOf(torrents).receiveResult(addAccountIntent, shadowOf(addAccount).getResultCode(), null);

            final ListView list = (ListView) torrents.findViewById(android.R.id.list);
            Ui.waitUntil("the torrent list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // Waits about three seconds after the first non-empty list, calling waitUntil with a
            // condition that always holds and sleeping 100 ms between calls. The rows printed
            // below then come from later refreshes, not only the first one.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                Ui.waitUntil("a moment", () -> true);
                Thread.sleep(100);
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh with no view to reuse, so its text comes straight from
                // the adapter's current item.
                TorrentView row = (TorrentView) list.getAdapter().getView(i, null, list);
                System.out.println("Row " + i + ": " + text(row, R.id.torrent_name) + " | " + text(row, R.id.torrent_size)
                        + " | " + text(row, R.id.torrent_peers));
            }
            System.out.println(text(torrents.getWindow().getDecorView(), R.id.session_download_speed) + "  "
                    + text(torrents.getWindow().getDecorView(), R.id.session_upload_speed));
            System.out.println("Screenshot: " + Ui.screenshot(torrents, "torrents"));
        }
    }

    /**
     * The id must name a TextView under parent. A missing id gives a NullPointerException and
     * another view type gives a ClassCastException.
     */
    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
