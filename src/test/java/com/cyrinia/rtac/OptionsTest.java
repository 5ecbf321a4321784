/*
 * Opens OptionsActivity the way the drawer does and checks the session options form against values
 * set on the daemon in setUp. formShown is the ready signal: the form is visible and the empty
 * view is gone. Saving finishes the screen and the daemon then receives the edits, while cancel
 * sends nothing. A value beyond int range, or a closed daemon, replaces the form with the error
 * string.
 */
package com.cyrinia.rtac;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 6: the server options screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TransmissionDaemon mDaemon;
    private ActivityController<OptionsActivity> mController;
    private OptionsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mDaemon = new TransmissionDaemon("options");
        // The download limit is enabled at 80, while the upload limit stays off but set to 40, and
        // the alternate speeds are 30 and 10; these are the values asserted once the form loads.
        mDaemon.rpc("session-set", new JSONObject().put("speed-limit-down-enabled", true).put("speed-limit-down", 80)
                .put("speed-limit-up", 40).put("alt-speed-down", 30).put("alt-speed-up", 10));
        // A saved account lets TorrentsActivity open directly on the list, with the drawer filled.
        mDaemon.saveAccount(mContext, 1, "Home", TransmissionDaemon.PASSWORD);
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    private void openFromTheDrawer() throws Exception {
        TorrentsActivity torrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
        ListView drawer = (ListView) torrents.findViewById(R.id.left_drawer);
        // Drawer position 4 opens the options; the item id is taken from the adapter so the click
        // matches a real tap.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, drawer.getAdapter().getItemId(4));
        Intent options = shadowOf(torrents).getNextStartedActivity();
        mController = Robolectric.buildActivity(OptionsActivity.class, options).setup();
        mActivity = mController.get();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) mActivity.findViewById(id)).isChecked();
    }

    private View form() {
        // The form is the android.R.id.content child of the "fragment_options" fragment, separate
        // from the activity's empty view.
        return mActivity.getSupportFragmentManager().findFragmentByTag("fragment_options").getView().findViewById(android.R.id.content);
    }

    private boolean formShown() {
        // Both conditions are needed, because while loading or after an error the form is hidden
        // and the empty view shown.
        return form().getVisibility() == View.VISIBLE
                && mActivity.findViewById(android.R.id.empty).getVisibility() == View.GONE;
    }

    @Test
    public void optionsLoadSaveAndClose() throws Exception {
        openFromTheDrawer();
        Ui.waitUntil("the form", this::formShown);
        assertTrue(checked(R.id.global_limits_download));
        assertEquals("80", text(R.id.global_limits_down));
        assertFalse(checked(R.id.global_limits_upload));
        assertEquals("40", text(R.id.global_limits_up));
        assertFalse(checked(R.id.turtle_mode_enable));
        assertEquals("30", text(R.id.turtle_mode_down));
        assertEquals("10", text(R.id.turtle_mode_up));

        mActivity.findViewById(R.id.global_limits_upload).performClick();
        ((TextView) mActivity.findViewById(R.id.global_limits_up)).setText("55");
        ((TextView) mActivity.findViewById(R.id.turtle_mode_down)).setText("");
        // Turtle mode was off, so this click turns it on.
        mActivity.findViewById(R.id.turtle_mode_enable).performClick();
        mActivity.findViewById(R.id.bottombar_save).performClick();
        // Save finishes the screen at once, and the request completes afterwards, so the daemon is
        // polled below.
        assertTrue(mActivity.isFinishing());
        // The activity is taken through the rest of its lifecycle before the daemon is checked.
        mController.pause().stop().destroy();
        // The emptied turtle download field is expected on the daemon as 0.
        Ui.waitUntil("the daemon's new options", () -> {
            JSONObject s = mDaemon.rpc("session-get", new JSONObject());
            return s.getBoolean("speed-limit-up-enabled") && s.getInt("speed-limit-up") == 55
                    && s.getInt("alt-speed-down") == 0 && s.getBoolean("alt-speed-enabled");
        });
    }

    @Test
    public void cancelSendsNothingRefreshReloadsAndFailuresShowTheError() throws Exception {
        openFromTheDrawer();
        Ui.waitUntil("the form", this::formShown);
        mDaemon.rpc("session-set", new JSONObject().put("speed-limit-down", 90));
        // Menu item 0 reloads the form from the daemon, which picks up the 90 set behind the
        // screen's back.
        shadowOf(mActivity).clickMenuItem(0);
        Ui.waitUntil("the reloaded form", () -> formShown() && text(R.id.global_limits_down).equals("90"));

        // A limit too large for the server's int: the form gives way to the error and sends nothing.
        ((TextView) mActivity.findViewById(R.id.global_limits_down)).setText("99999999999");
        // 99999999999 is above Integer.MAX_VALUE, so the save is refused: the screen stays open
        // and shows the error string.
        mActivity.findViewById(R.id.bottombar_save).performClick();
        assertFalse(mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.error), text(android.R.id.empty));
        ((TextView) mActivity.findViewById(R.id.global_limits_down)).setText("5");
        mActivity.findViewById(R.id.bottombar_cancel).performClick();
        assertTrue(mActivity.isFinishing());
        // A short fixed wait gives any stray request time to reach the daemon before checking that
        // none did.
        Thread.sleep(300);
        assertEquals(90, mDaemon.rpc("session-get", new JSONObject()).getInt("speed-limit-down"));

        mDaemon.close();
        openFromTheDrawer();
        // With the daemon closed, loading ends in the error text and the form stays hidden.
        Ui.waitUntil("the error", () -> text(android.R.id.empty).equals(mActivity.getString(R.string.error)));
        assertEquals(View.GONE, form().getVisibility());
    }
}
