/*
 * Backs the main settings screen and holds the static helpers other screens use to read and write
 * the default shared preferences. Accounts are kept as two separator-joined strings, one of ids
 * and one of names, matched by position. Each account's own settings live in a separate
 * preferences file whose name comes from
 * AccountsPreferenceActivity.generateSharedPreferencesName(id). onCreate builds the accounts
 * category, and onResume rebuilds it or closes the screen once no account is left. The change
 * listener cleans up the id list after edits. The remaining static methods persist the last
 * selected account, sort and filter, some of them on short-lived background threads.
 */
package com.cyrinia.rtac.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.TorrentArray;
import com.cyrinia.rtac.tools.Utils;

public class MainPreferenceActivity extends RtacPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Sentinel returned by getLastAccountIdSelected when nothing is saved;
     * getLastAccountSelectedSharedPreferences then falls back to the first account in the id list.
     */
    public static final long NO_LAST_ACCOUNT_ID_SELECTED = -1l;

    public static final String KEY_ACCOUNTS_ID_LIST = "accounts_id_list";
    public static final String KEY_ACCOUNTS_NAME_LIST = "accounts_name_list";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_ENABLE_ANALYTICS = "enable_analytics";
    public static final String KEY_LAST_ACCOUNT_ID_SELECTED = "last_account_selected";
    public static final String KEY_UPDATE_INTERVAL = "updateInterval";
    private static final String KEY_ABOUT = "about";
    private static final String KEY_BETA_COMMUNITY = "beta_community";
    private static final String KEY_BETA_ENABLE_PAGE = "beta_enable_page";
    private static final String KEY_LAST_SORT_ID_SELECTED = "last_sort_id_selected";
    private static final String KEY_LAST_SORT_DIRECTION_SELECTED = "last_sort_direction_selected";
    private static final String KEY_LAST_FILTER_ID_SELECTED = "last_filter_id_selected";
    private static final String KEY_ENABLE_SAVE_FILTER_SORTER = "enable_save_filter_sorter";

    private static final String GOOGLE_PLUS_COMMUNITY = "https://plus.google.com/communities/000000000000000000000";
    private static final String GOOGLE_PLAY_ENABLE_TESTING = "https://play.google.com/apps/testing/com.cyrinia.rtac";

    /**
     * Joins entries in the id and name lists, e.g. ids "1;4;2" with names "Home;Work;Box".
     */
    public static final String ACCOUNTS_LIST_SEPARATOR = ";";

    private static final String DEFAULT_PATH = "/transmission/rpc";
    private static final String DEFAULT_PORT = "9091";
    public static final String DEFAULT_TIMEOUT = "3000";
    /**
     * Stored as a string; getUpdateInterval parses it with Long.valueOf, so a non-numeric saved
     * value throws NumberFormatException.
     */
    public static final String DEFAULT_UPDATE_INTERVAL = "15000";

    /**
     * SharedPreferences.Editor.apply() only exists from Gingerbread on, so this flag picks apply
     * or commit in the setters below.
     */
    protected static boolean sOnGingerbread = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);

/*
** onCreate.
** Add preferences.
*/
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        
        // Must run before addAccountsList, which looks up the "accounts" category defined in this
        // XML.
        addPreferencesFromResource(R.xml.preferences);

        // Nothing has been added to the category yet, so it does not need clearing first.
        addAccountsList(false);
        
        // Paired with the unregister call in onDestroy so the listener does not outlive the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this);

        // parseUri can throw URISyntaxException, and findPreference returns null for a key missing
        // from the XML; either failure is only printed and leaves the later links without an
        // intent.
        try {
            Intent about = new Intent(this, AboutPreferenceActivity.class);        
            this.findPreference(KEY_ABOUT).setIntent(about);

            about = Intent.parseUri(GOOGLE_PLUS_COMMUNITY, Intent.FLAG_ACTIVITY_NEW_TASK);
            this.findPreference(KEY_BETA_COMMUNITY).setIntent(about);

            about = Intent.parseUri(GOOGLE_PLAY_ENABLE_TESTING, Intent.FLAG_ACTIVITY_NEW_TASK);
            this.findPreference(KEY_BETA_ENABLE_PAGE).setIntent(about);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


/*
** onResume.
** Reload account list.
*/
    @Override
    protected void onResume() {
        super.onResume();

        // Runs again when returning from the account editor, so the list is rebuilt with reload
        // true; if the last account was removed, the screen closes.
        if (hasAccounts(this)) {
            addAccountsList(true);
        } else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }


/*
** onSharedPreferenceChanged.
** Strip a leading separator from the accounts id list, or finish if no account is left.
*/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Utils.log("onSharedPreferenceChanged() key = " + key);
        
        if (key.equals(KEY_ACCOUNTS_ID_LIST)) {
            String accountsIdList = sharedPreferences.getString(key, "");

            // Removes one leading separator per pass, e.g. ";1" becomes "1". The commit fires this
            // listener again with the cleaned value, so ";;2" takes two passes, and the clean
            // value then reaches the empty check.
            if (accountsIdList.startsWith(ACCOUNTS_LIST_SEPARATOR)) {
                accountsIdList = accountsIdList.substring(1);

                sharedPreferences.edit().putString(KEY_ACCOUNTS_ID_LIST, accountsIdList).commit();
            } else if (!hasAccounts(sharedPreferences)) {
                finish();
            }
        }
    }

    
/*
** addAccountsList.
** Add account preference list and add new account button on accounts category.
*/
    private void addAccountsList(boolean reload) {
        PreferenceCategory accountsCategory = (PreferenceCategory) findPreference("accounts");
        PreferenceManager preferenceManager = getPreferenceManager();

        if (reload) {
            // Without clearing, every onResume would append a second copy of each account and of
            // the add entry.
            accountsCategory.removeAll();
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final String accountsIdList = sharedPreferences.getString(KEY_ACCOUNTS_ID_LIST, null);
        final String accountsNameList = sharedPreferences.getString(KEY_ACCOUNTS_NAME_LIST, null);

        Utils.log("accountsIdList = " + accountsIdList);
        Utils.log("accountsNameList = " + accountsNameList);

        String accountsId[] = null;
        String accountsName[] = null;
        PreferenceScreen accountView;
        
        // Both lists must be non-empty to list accounts; otherwise only the "Add account" entry is
        // shown.
        if (!(accountsIdList == null || accountsIdList.equals("") 
            || accountsNameList == null || accountsNameList.equals(""))) {

            accountsId = accountsIdList.split(ACCOUNTS_LIST_SEPARATOR);
            accountsName = accountsNameList.split(ACCOUNTS_LIST_SEPARATOR);

            // Names are paired with ids by index, so the two lists must stay in the same order.
            for (int i = 0; i < accountsId.length; i++) {
                SharedPreferences accountsSharedPreferences = getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(accountsId[i]), Context.MODE_PRIVATE);
                accountView = preferenceManager.createPreferenceScreen(this);

                // The name saved in the account's own file takes priority; the name-list entry is
                // only a fallback.
                String name = accountsSharedPreferences.getString("name", accountsName[i]);

                accountView.setTitle(name);

                // Both a missing and an empty host show as "undefined".
                String host = accountsSharedPreferences.getString("host", "undefined");
                if (host.equals("")) {
                    host = "undefined";
                }

                accountView.setSummary("Host : " + host);

                Intent accountViewIntent = new Intent(this.getBaseContext(), AccountsPreferenceActivity.class);        
                // Ids must be numeric strings, since Integer.valueOf throws NumberFormatException
                // otherwise.
                accountViewIntent.putExtra("account_id", Integer.valueOf(accountsId[i]));
                accountView.setIntent(accountViewIntent);
                accountsCategory.addPreference(accountView);
            }
        }

        accountView = preferenceManager.createPreferenceScreen(this);
        accountView.setTitle("Add account");

        Intent accountViewIntent = new Intent(this.getBaseContext(), AccountsPreferenceActivity.class);        
        // The new id is one more than the last id in the list, not the largest: "1;4;2" gives 3.
        // When either list is empty, accountsId stays null and the id is 1.
        final int newId = accountsId != null 
                ? Integer.valueOf(accountsId[accountsId.length - 1]) + 1 
                : 1;
        accountViewIntent.putExtra("account_id", newId);
        accountView.setIntent(accountViewIntent);

        // Returning false from the click listener lets the preference still launch its intent, so
        // the id is saved and the editor opens together.
        accountView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String accountsIdListTmp;

                // A null list gives just the new id; otherwise the id is appended, e.g. "1;4"
                // becomes "1;4;5". An empty but non-null list gives ";1", which
                // onSharedPreferenceChanged trims to "1".
                if (accountsIdList == null) {
                    accountsIdListTmp = String.valueOf(newId);
                } else {
                    accountsIdListTmp = accountsIdList + ACCOUNTS_LIST_SEPARATOR + newId;
                }

                // The id is saved on click, before the editor stores any account settings, and the
                // commit runs off the main thread.
                new AddAccountsIdThread(sharedPreferences, accountsIdListTmp).start();

                return false;
            }
        });

        accountsCategory.addPreference(accountView);
    }

    public static boolean hasAccounts(Context context) {
        return hasAccounts(PreferenceManager.getDefaultSharedPreferences(context));
    }


    /**
     * Checks only the id list; the name list is not consulted.
     */
    private static boolean hasAccounts(SharedPreferences sharedPreferences) {
        String accountsIdList = sharedPreferences.getString(KEY_ACCOUNTS_ID_LIST, "");

        return !TextUtils.isEmpty(accountsIdList);
    }

    /**
     * Returns the file of the first id in the list, e.g. "3;7" gives account 3. Throws
     * RtacException with ERROR_NO_ACCOUNT when the list is empty.
     */
    public static SharedPreferences getDefaultAccountSharedPreferences(Context context) throws RtacException {
        String accountsIdList = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_ACCOUNTS_ID_LIST, "");

        if (accountsIdList.equals("")) {
            throw new RtacException(RtacException.ERROR_NO_ACCOUNT, "You must add an account in parameters.");
        }

        if (accountsIdList.contains(ACCOUNTS_LIST_SEPARATOR)) {
            accountsIdList = accountsIdList.split(ACCOUNTS_LIST_SEPARATOR)[0];
        }

        return context.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(accountsIdList), Context.MODE_PRIVATE);
    }

    public static long getLastAccountIdSelected(Context context) {
        return getLastAccountIdSelected(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Uses the saved selection when there is one, otherwise the first account, so this can throw
     * the same no-account RtacException.
     */
    public static SharedPreferences getLastAccountSelectedSharedPreferences(Context context) throws RtacException {
        long accountIdSelected = getLastAccountIdSelected(PreferenceManager.getDefaultSharedPreferences(context));

        if (accountIdSelected == NO_LAST_ACCOUNT_ID_SELECTED) {
            return getDefaultAccountSharedPreferences(context);
        } else {
            return context.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(accountIdSelected), Context.MODE_PRIVATE);
        }
    }

    public static long getUpdateInterval(Context context) {
        return Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL));
    }

    /**
     * The write happens on a background thread, so a read right after this call may still return
     * the previous id.
     */
    public static void setLastAccountIdSelected(Context context, long id) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        new SetLastAccountSelectedThread(sharedPreferences, id).start();
    }

    public static long getLastAccountIdSelected(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong(KEY_LAST_ACCOUNT_ID_SELECTED, NO_LAST_ACCOUNT_ID_SELECTED);
    }

    /**
     * Sort id and direction go in one edit so they are always saved together.
     */
    public static void setLastSortSelected(Context context, long sortId, int direction) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor =
                sharedPreferences
                        .edit()
                        .putLong(KEY_LAST_SORT_ID_SELECTED, sortId)
                        .putInt(KEY_LAST_SORT_DIRECTION_SELECTED, direction);

        if (sOnGingerbread) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static long getLastSortIdSelected(SharedPreferences sharedPreferences) {
        // When nothing is saved, the sort id defaults to a resource id and the direction defaults
        // to ascending.
        return sharedPreferences.getLong(KEY_LAST_SORT_ID_SELECTED, R.id.sort_by_last_activity);
    }

    public static int getLastSortDirectionSelected(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt(KEY_LAST_SORT_DIRECTION_SELECTED, TorrentArray.SORT_DIRECTION_ASC);
    }


    public static void setLastFilterIdSelected(Context context, long filterId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor =
                sharedPreferences
                        .edit()
                        .putLong(KEY_LAST_FILTER_ID_SELECTED, filterId);

        if (sOnGingerbread) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * When nothing is saved, the filter defaults to the all-statuses resource id.
     */
    public static long getLastFilterIdSelected(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong(KEY_LAST_FILTER_ID_SELECTED, R.id.filter_torrent_status_all);
    }

    /**
     * Defaults to false, so saved filter and sort are ignored until the user turns this on.
     */
    public static boolean isSaveFilterAndSorterEnable(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(KEY_ENABLE_SAVE_FILTER_SORTER, false);
    }

    /**
     * Holds the preferences and id so that commit() runs outside the calling thread.
     */
    private static class SetLastAccountSelectedThread extends Thread {
        private static final String NAME = "SetLastAccountSelected";

        private SharedPreferences mSharedPreferences;
        private long mId;

        public SetLastAccountSelectedThread(SharedPreferences sharedPreferences, long id) {
            super(NAME);
            mSharedPreferences = sharedPreferences;
            mId = id;
        }

        @Override
        public void run() {
            mSharedPreferences.edit().putLong(KEY_LAST_ACCOUNT_ID_SELECTED, mId).commit();
        }
    }

    /**
     * Writes the complete, already-joined id list; the value replaces the old list instead of
     * being merged into it.
     */
    private static class AddAccountsIdThread extends Thread {
        private static final String NAME = "AddAccountsId";

        private final SharedPreferences mSharedPreferences;
        private final String mAccountsIdList;

        public AddAccountsIdThread(SharedPreferences sharedPreferences, String accountsIdList) {
            super(NAME);
            mSharedPreferences = sharedPreferences;
            mAccountsIdList = accountsIdList;
        }

        @Override
        public void run() {
            mSharedPreferences.edit().putString(KEY_ACCOUNTS_ID_LIST, mAccountsIdList).commit();
        }
    }
}
