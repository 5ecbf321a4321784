/*
 * Starts a TorrentsActivity on account 1 "Home" before each test, then opens the settings (drawer
 * position 17), the account editor and the about screen. In the default preferences,
 * "accounts_id_list" and "accounts_name_list" are semicolon-joined lists kept in the same order,
 * and "last_account_selected" holds an account id. Each account's own fields live in a private
 * file named by generateSharedPreferencesName. The tests check that the editor trims and validates
 * its fields and changes only its own entries in both lists. They also check that the running
 * drawer and list follow these changes: the drawer has 19 rows with one account and 20 with two.
 */
package com.cyrinia.rtac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cyrinia.rtac.app.AboutPreferenceActivity;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;
import com.cyrinia.rtac.app.MainPreferenceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 7, 8 and 9: settings, the account editor and the about screen, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mDefaults = PreferenceManager.getDefaultSharedPreferences(mContext);
    private TransmissionDaemon mDaemon;
    /**
     * Kept running across each test so its drawer and list can be seen reacting to changes made on
     * the other screens.
     */
    private TorrentsActivity mTorrents;

    @Before
    public void setUp() throws Exception {
        mDaemon = new TransmissionDaemon("preferences");
        mDaemon.add(mDaemon.makeTorrent("alpha.iso", 100000), false);
        mDaemon.saveAccount(mContext, 1, "Home", TransmissionDaemon.PASSWORD);
        // Built after saveAccount, so it opens straight onto Home's torrents instead of the
        // add-account screen.
        mTorrents = Robolectric.buildActivity(TorrentsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mDaemon.close();
    }

    private Intent fromTheDrawer(int position) {
        ListView drawer = (ListView) mTorrents.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
        // Returns the intent the drawer item started and removes it from the shadow's queue.
        return shadowOf(mTorrents).getNextStartedActivity();
    }

    private static Intent click(PreferenceActivity activity, Preference preference) {
        preference.performClick(activity.getPreferenceScreen());
        // Returns null if the preference started nothing, for example the editor's save and delete
        // entries, whose result is ignored.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void refreshFromTheMenu() {
        mTorrents.findViewById(R.id.menu).performClick();
        // The popup is created by the menu button's click, so the latest one is this menu.
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The item with id 3 is looked up and passed straight to the listener; the tests use it to
        // refresh the list.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
    }

    private int drawerCount() {
        return ((ListView) mTorrents.findViewById(R.id.left_drawer)).getAdapter().getCount();
    }

    @Test
    public void settingsListAccountsAddOneAndOpenAbout() throws Exception {
        MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class, fromTheDrawer(17)).setup().get();
        PreferenceCategory accounts = (PreferenceCategory) settings.findPreference("accounts");
        // One preference for Home plus one more entry; clicking the second opens the editor for
        // the next id, 2.
        assertEquals(2, accounts.getPreferenceCount());
        assertEquals("Home", accounts.getPreference(0).getTitle());
        assertEquals("Host : 127.0.0.1", accounts.getPreference(0).getSummary());
        // Each account entry's intent carries its id under "account_id".
        assertEquals(1, accounts.getPreference(0).getIntent().getIntExtra("account_id", -1));

        Intent editor = click(settings, accounts.getPreference(1));
        assertEquals(AccountsPreferenceActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("account_id", -1));
        // Clicking the new-account entry appends id 2 to the id list.
        Ui.waitUntil("the new id in the list", () -> mDefaults.getString("accounts_id_list", "").equals("1;2"));

        AccountsPreferenceActivity account = Robolectric.buildActivity(AccountsPreferenceActivity.class, editor).setup().get();
        // Opening the editor for a new id writes its default name, "Account 2", at the matching
        // place in the name list.
        Ui.waitUntil("the new name in the list", () -> mDefaults.getString("accounts_name_list", "").equals("Home;Account 2"));
        Ui.waitUntil("the second account in the drawer", () -> drawerCount() == 20);

        Intent about = click(settings, settings.findPreference("about"));
        assertEquals(AboutPreferenceActivity.class.getName(), about.getComponent().getClassName());
    }

    private SharedPreferences account(int id) {
        // Each account id has its own private preferences file, where the editor keeps that
        // account's fields.
        return mContext.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(id), Context.MODE_PRIVATE);
    }

    private static void set(PreferenceActivity editor, String key, String value) {
        ((EditTextPreference) editor.findPreference(key)).setText(value);
    }

    private static String text(PreferenceActivity editor, String key) {
        return ((EditTextPreference) editor.findPreference(key)).getText();
    }

    @Test
    public void accountEditorChecksItsFieldsAndTheListUsesThem() throws Exception {
        Intent editorIntent = new Intent(mContext, AccountsPreferenceActivity.class).putExtra("account_id", 2);
        // The id list is preset so account 2 exists, and the editor fills in its name entry.
        mDefaults.edit().putString("accounts_id_list", "1;2").commit();
        AccountsPreferenceActivity editor = Robolectric.buildActivity(AccountsPreferenceActivity.class, editorIntent).setup().get();
        Ui.waitUntil("the default name in the list", () -> mDefaults.getString("accounts_name_list", "").equals("Home;Account 2"));

        set(editor, "name", "  Lab ");
        // Names are trimmed; a blank name falls back to "Account " followed by the id.
        assertEquals("Lab", text(editor, "name"));
        Ui.waitUntil("the renamed account", () -> mDefaults.getString("accounts_name_list", "").equals("Home;Lab"));
        set(editor, "name", " ");
        assertEquals("Account 2", text(editor, "name"));
        Ui.waitUntil("the default name again", () -> mDefaults.getString("accounts_name_list", "").equals("Home;Account 2"));

        set(editor, "port", "70000");
        // 70000 is above 65535, so the port keeps 9091 and a toast explains why; a non-numeric
        // value gets a different toast.
        assertEquals("9091", text(editor, "port"));
        assertEquals(mContext.getString(R.string.toast_illegal_port), ShadowToast.getTextOfLatestToast());
        set(editor, "port", "port");
        assertEquals("9091", text(editor, "port"));
        assertEquals(mContext.getString(R.string.toast_illegal_port_value), ShadowToast.getTextOfLatestToast());
        set(editor, "path", "");
        // An empty path falls back to "/transmission/rpc", and a missing leading slash is added,
        // so "rpc" becomes "/rpc".
        assertEquals("/transmission/rpc", text(editor, "path"));
        set(editor, "path", "rpc");
        assertEquals("/rpc", text(editor, "path"));

        // The account as a user fills it in: the list then switches to it and loads its torrents.
        set(editor, "path", "/transmission/rpc");
        set(editor, "host", "127.0.0.1");
        set(editor, "port", String.valueOf(mDaemon.rpcPort));
        ((android.preference.CheckBoxPreference) editor.findPreference("auth")).setChecked(true);
        set(editor, "login", TransmissionDaemon.USER);
        set(editor, "password", TransmissionDaemon.PASSWORD);
        // Save finishes the editor, and the drawer then shows a second account row.
        click(editor, editor.findPreference("save"));
        assertTrue(editor.isFinishing());
        Ui.waitUntil("the second account in the drawer", () -> drawerCount() == 20);
        ListView drawer = (ListView) mTorrents.findViewById(R.id.left_drawer);
        // Drawer row 2, with item id 2, switches the list to account 2.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        final ListView list = (ListView) mTorrents.findViewById(android.R.id.list);
        Ui.waitUntil("account 2's torrents", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Renaming the active last account keeps the drawer and the list on it; Home's password
        // goes stale so that a list refreshed with Home would show an error instead.
        account(1).edit().putString("password", "not-the-password").commit();
        // Reopened for account 2 after Home's password was spoiled, so a refresh that still used
        // Home would fail instead of listing torrents.
        editor = Robolectric.buildActivity(AccountsPreferenceActivity.class, editorIntent).setup().get();
        set(editor, "name", "Lab");
        Ui.waitUntil("the renamed account", () -> mDefaults.getString("accounts_name_list", "").equals("Home;Lab"));
        // The active account's drawer row is coloured blue_ics, and it stays on account 2 after
        // the rename.
        assertEquals(mContext.getResources().getColor(R.color.blue_ics),
                ((android.widget.TextView) drawer.getAdapter().getView(2, null, drawer)).getCurrentTextColor());
        mDaemon.add(mDaemon.makeTorrent("beta.iso", 50000), false);
        refreshFromTheMenu();
        // Two rows after adding beta.iso show that the refresh went through account 2's working
        // connection.
        Ui.waitUntil("account 2's torrents after a refresh", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Delete: gone from both lists and from the drawer.
        click(editor, editor.findPreference("delete"));
        // Delete removes the id and the name at the same position in both lists, and one drawer
        // row.
        Ui.waitUntil("account 2 deleted", () -> mDefaults.getString("accounts_id_list", "").equals("1")
                && mDefaults.getString("accounts_name_list", "").equals("Home") && drawerCount() == 19);
        // With account 2 gone, the last selected account becomes Home's id 1.
        Ui.waitUntil("Home's id as the last account", () -> mDefaults.getLong("last_account_selected", 0) == 1);
    }

    @Test
    public void accountListsChangeOnlyTheEditedAccountsEntries() throws Exception {
        // The name list is deliberately shorter than the id list: one name for two ids.
        mDefaults.edit().putString("accounts_id_list", "1;2").putString("accounts_name_list", "My Account 2").commit();
        AccountsPreferenceActivity editor = Robolectric.buildActivity(AccountsPreferenceActivity.class,
                new Intent(mContext, AccountsPreferenceActivity.class).putExtra("account_id", 2)).setup().get();
        // Only index 1, account 2's place, is written; the name at index 0 stays as it was.
        Ui.waitUntil("the new name in the list", () -> mDefaults.getString("accounts_name_list", "").equals("My Account 2;Account 2"));
        set(editor, "name", "Lab");
        Ui.waitUntil("the renamed account", () -> mDefaults.getString("accounts_name_list", "").equals("My Account 2;Lab"));

        // Id 21 follows 2; deleting account 2 must remove only the exact "2" entry and its name,
        // leaving "21" and "Lab 21".
        mDefaults.edit().putString("accounts_id_list", "1;2;21").putString("accounts_name_list", "My Account 2;Lab;Lab 21").commit();
        click(editor, editor.findPreference("delete"));
        Ui.waitUntil("account 2 deleted", () -> mDefaults.getString("accounts_id_list", "").equals("1;21")
                && mDefaults.getString("accounts_name_list", "").equals("My Account 2;Lab 21"));
    }

    @Test
    public void updateIntervalReachesTheRunningListAndSettingsCloseWithoutAccounts() throws Exception {
        // Drawer position 17 opens the settings.
        MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class, fromTheDrawer(17)).setup().get();
        final ListView list = (ListView) mTorrents.findViewById(android.R.id.list);
        Ui.waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditTextPreference) settings.findPreference("updateInterval")).setText("5000");
        // Added on the daemon; the list shows it only after the next request.
        mDaemon.add(mDaemon.makeTorrent("beta.iso", 50000), false);
        // Polled again within 5 s after the next answer.
        refreshFromTheMenu();
        // The refresh gives a fresh answer, and the next poll is then timed by the new 5000 ms
        // interval.
        Ui.waitUntil("the refresh", () -> list.getAdapter().getCount() == 2);
        mDaemon.add(mDaemon.makeTorrent("gamma.iso", 60000), false);
        // Six seconds is past 5000 ms, so a scheduled poll, not a manual refresh, brings in
        // gamma.iso.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));
        Ui.waitUntil("the next poll", () -> list.getAdapter().getCount() == 3);

        // Opens the editor for the only account, Home; deleting it leaves no accounts, and the
        // settings screen finishes.
        AccountsPreferenceActivity editor = Robolectric.buildActivity(AccountsPreferenceActivity.class,
                click(settings, ((PreferenceCategory) settings.findPreference("accounts")).getPreference(0))).setup().get();
        click(editor, editor.findPreference("delete"));
        Ui.waitUntil("the settings to close", settings::isFinishing);
    }

    @Test
    public void aboutShowsTheVersionAndItsLinks() throws Exception {
        AboutPreferenceActivity about = Robolectric.buildActivity(AboutPreferenceActivity.class).setup().get();
        // The version summary matches the package's versionName, which is "1.0" in this test
        // setup.
        assertEquals(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName,
                about.findPreference("version").getSummary());
        assertEquals("1.0", about.findPreference("version").getSummary());
        // The mail entry starts an ACTION_SEND intent, and the twitter entry points to an https
        // address.
        assertEquals(Intent.ACTION_SEND, about.findPreference("mail").getIntent().getAction());
        assertEquals("https", about.findPreference("twitter").getIntent().getData().getScheme());
        assertEquals(DonateActivity.class.getName(), click(about, about.findPreference("donate")).getComponent().getClassName());
    }
}
