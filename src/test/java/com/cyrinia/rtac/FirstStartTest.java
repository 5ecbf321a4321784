/*
 * Exercises the first launch with no saved account. TorrentsActivity starts AddAccountActivity; a
 * RESULT_OK answer makes it list the daemon's torrents, and RESULT_CANCELED makes it finish. The
 * add-account form is also checked on its own: its missing-host and missing-credential alerts, the
 * alert hiding after the clock moves on, and the clear button. A daemon holding one torrent is
 * created before each test and closed after it.
 */
package com.cyrinia.rtac;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrinia.crouton.CroutonView;
import com.cyrinia.rtac.widgets.TorrentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private TransmissionDaemon mDaemon;

    @Before
    public void setUp() throws Exception {
        mDaemon = new TransmissionDaemon("first-start");
        // The torrent's name, ubuntu.iso, is what the list row is expected to show.
        mDaemon.add(mDaemon.makeTorrent("ubuntu.iso", 300000), false);
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    @Test
    public void firstStartAddsTheAccountAndListsItsTorrents() throws Exception {
        TorrentsActivity torrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
        // No account has been saved, so the first activity the list starts is the add-account
        // screen.
        Intent next = shadowOf(torrents).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());

        Activity addAccount = Robolectric.buildActivity(AddAccountActivity.class, next).setup().get();
        // The screen finishes asynchronously after the form is submitted, hence the wait on
        // isFinishing.
        mDaemon.typeAccount(addAccount);
        Ui.waitUntil("the add-account screen to finish", addAccount::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(addAccount).getResultCode());
        // On success the done label is set to init_done and the result is RESULT_OK.
        assertEquals(addAccount.getString(R.string.init_done), ((TextView) addAccount.findViewById(R.id.done)).getText().toString());

        // Hands the result to the list activity together with the intent it started, as when the
        // add-account screen returns.
        shadowOf(torrents).receiveResult(next, Activity.RESULT_OK, null);
        final ListView list = (ListView) torrents.findViewById(android.R.id.list);
        // The adapter may be null until the first answer arrives, so both the adapter and its
        // count are checked.
        Ui.waitUntil("a torrent row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.layout(0, 0, 480, 800);
        TorrentView row = (TorrentView) list.getAdapter().getView(0, null, list);
        assertEquals("ubuntu.iso", ((TextView) row.findViewById(R.id.torrent_name)).getText().toString());
        // The session download speed is filled in once the list has loaded.
        assertTrue(((TextView) torrents.findViewById(R.id.session_download_speed)).getText().toString().startsWith("DL: "));
    }

    @Test
    public void leavingTheAddAccountScreenWithoutAnAccountClosesTheApp() {
        TorrentsActivity torrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
        Intent next = shadowOf(torrents).getNextStartedActivity();
        // Cancelling with no account saved finishes the list activity at once.
        shadowOf(torrents).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertTrue(torrents.isFinishing());
    }

    @Test
    public void addAccountFormAlertsAndClear() throws Exception {
        Activity addAccount = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        CroutonView crouton = (CroutonView) addAccount.findViewById(R.id.crouton);
        // With every field empty, the host check is the one reported.
        addAccount.findViewById(R.id.add).performClick();
        assertEquals(View.VISIBLE, crouton.getVisibility());
        assertEquals(addAccount.getString(R.string.init_error_host), crouton.getText().toString());

        ((TextView) addAccount.findViewById(R.id.host)).setText("127.0.0.1");
        // With identification ticked and a username but no password, the auth alert replaces the
        // host alert.
        addAccount.findViewById(R.id.identification).performClick();
        ((TextView) addAccount.findViewById(R.id.username)).setText("user");
        addAccount.findViewById(R.id.add).performClick();
        assertEquals(addAccount.getString(R.string.init_error_auth), crouton.getText().toString());
        // The alert hides itself after a few seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Four seconds of shadow time is enough for the crouton to hide itself.
        Ui.waitUntil("the crouton to hide", () -> crouton.getVisibility() == View.GONE);
        // An alert never closes the screen.
        assertFalse(addAccount.isFinishing());

        addAccount.findViewById(R.id.clear).performClick();
        // Clear empties every text field, the port included.
        for (int id : new int[]{R.id.name, R.id.host, R.id.port, R.id.username, R.id.password}) {
            assertEquals("", ((TextView) addAccount.findViewById(id)).getText().toString());
        }
        assertFalse(((CheckBox) addAccount.findViewById(R.id.identification)).isChecked());
        // Unticking identification also disables the password field.
        assertFalse(addAccount.findViewById(R.id.password).isEnabled());
    }
}
