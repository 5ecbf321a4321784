/*
 * Edits one server account, whose settings live in their own SharedPreferences file named from the
 * account id passed in the intent. The default preferences hold two ";"-joined lists, one of
 * account ids and one of account names. On creation it points the preference screen at the account
 * file, gives the account a default name and appends that name to the names list if it is missing.
 * onSharedPreferenceChanged then trims names, checks ports and normalizes paths as they are
 * edited, and mirrors each rename into the names list. Deleting removes the account file and its
 * list entries, then writes the lists on a background thread that finishes the activity
 * afterwards.
 */
package com.cyrinia.rtac.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.tools.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountsPreferenceActivity extends RtacPreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * If this extra is absent, onCreate falls back to -1, which gives the file name "account_-1".
	 */
	public static final String INTENT_EXTRA_ACCOUNT_ID = "account_id";

	/**
	 * Prefix for per-account file names: account 3 uses the preferences "account_3", stored as
	 * "account_3.xml".
	 */
	private static final String PREFERENCES_NAME_ACCOUNT = "account_";

	private static final String KEY_SAVE = "save";
	private static final String KEY_DELETE = "delete";

	public static final String KEY_HOST = "host";
	public static final String KEY_PORT = "port";
	public static final String KEY_PATH = "path";
	public static final String KEY_AUTH = "auth";
	public static final String KEY_LOGIN = "login";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_HTTPS = "https";
	public static final String KEY_NAME = "name";

	public static final String DEFAULT_PORT = "9091";
	public static final String DEFAULT_PATH = "/transmission/rpc";
	private static final boolean DEFAULT_HTTPS = false;
	
	private int mAccountId;
	private SharedPreferences mDefaultSharedPreferences;
	private SharedPreferences mSharedPreferences;

	private String mDefaultAccountName;
	/**
	 * The name last written to the names list; renames and deletion use it to find the entry to
	 * replace or remove.
	 */
	private String mOldAccountName;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		mAccountId = i.getIntExtra(INTENT_EXTRA_ACCOUNT_ID, -1);
		
		mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		String sharedPreferencesName = generateSharedPreferencesName(mAccountId);
		// This must come before addPreferencesFromResource, so that the inflated preferences read
		// and write the account file instead of the default preferences.
		getPreferenceManager().setSharedPreferencesName(sharedPreferencesName);
		mSharedPreferences = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		
		addPreferencesFromResource(R.xml.account_preferences);
		
		mDefaultAccountName = "Account " + mAccountId;
        
        // default account name
        EditTextPreference nameEditTextPreference = (EditTextPreference) findPreference(KEY_NAME);
		// For a new account nothing is stored yet, so this is empty and the default "Account N" is
		// written instead.
		final String name = nameEditTextPreference.getText();
		if (TextUtils.isEmpty(name)) {
			nameEditTextPreference.setText(mDefaultAccountName);
		}
		nameEditTextPreference.setDefaultValue(mDefaultAccountName);
		
		mOldAccountName = mSharedPreferences.getString(KEY_NAME, mDefaultAccountName);
		
		String accountsNameList = mDefaultSharedPreferences.getString("accounts_name_list", "");
		// This tests whole entries. When the name is absent it is appended with ";" unless the
		// list is empty, e.g. "" becomes "Account 3" and "Home" becomes "Home;Account 3".
		if (!Arrays.asList(accountsNameList.split(";")).contains(mOldAccountName)) {
			if (accountsNameList.equals("")) {
				accountsNameList += mDefaultAccountName;
			} else {
				accountsNameList += ";" + mDefaultAccountName;
			}
			// commit is a synchronous disk write, so it runs on its own thread to stay off the UI
			// thread.
			new UpdateAccountsNameListThread(mDefaultSharedPreferences, accountsNameList).start();
		}
		
		// The listener is registered only after the default name was written above, so that
		// initial write does not go through the rename logic.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		Preference save = findPreference(KEY_SAVE);
		save.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Edits are already stored in the account file as each field changes, so saving
				// only needs to close the screen.
				finish();
				return true;
			}
		});
		Preference delete = findPreference(KEY_DELETE);
		delete.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				deleteAccount();
				finish();
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void deleteAccount() {
		// delete the preferences file
		File deletedSharedPreferencesFile = getSharedPreferencesFile(this, mAccountId);
		// The file is deleted only if it exists and is writable; otherwise the list entries are
		// still removed below.
		if (deletedSharedPreferencesFile.exists() && deletedSharedPreferencesFile.canWrite()) {
			deletedSharedPreferencesFile.delete();
		}
		
		// remove the account from the list
		String accountsIdList = mDefaultSharedPreferences.getString("accounts_id_list", "");
		// The id is removed along with one adjacent ";" so no empty slot remains. For example,
		// deleting 2 from "1;2;3" gives "1;3", deleting 1 gives "2;3", and deleting an only entry
		// gives "".
		// Only a whole entry is removed, so deleting 1 from "1;2;12" gives "2;12".
		if ((accountsIdList+";").contains(";"+mAccountId+";")) {
			// The lookahead (?![^;]) requires a ";" or the end after the id, so ";1" is not
			// matched at the start of ";12".
			accountsIdList = accountsIdList.replaceFirst(";"+mAccountId+"(?![^;])", "");
		} else if (accountsIdList.startsWith(mAccountId+";")) {
			accountsIdList = accountsIdList.substring((mAccountId+";").length());
		} else {
			// This branch handles a list holding only this id, e.g. "3" becomes "".
			accountsIdList = accountsIdList.replace(String.valueOf(mAccountId), "");
		}
		
		String accountsNameList = mDefaultSharedPreferences.getString("accounts_name_list", "");
		if ((accountsNameList+";").contains(";" + mOldAccountName+";")) {
			// Names can contain regex characters, so the name is quoted here, while the contains
			// and startsWith checks above compare literally.
			accountsNameList = accountsNameList.replaceFirst(";"+Pattern.quote(mOldAccountName)+"(?![^;])", "");
		} else if (accountsNameList.startsWith(mOldAccountName+";")) {
			accountsNameList = accountsNameList.substring((mOldAccountName+";").length());
		} else {
			accountsNameList = accountsNameList.replace(mOldAccountName, "");
		}
		
		new DeleteThread(this, mDefaultSharedPreferences, accountsIdList, accountsNameList).start();
	}
	
	@SuppressWarnings("unused")
	private void listSharedPreferencesFiles(Context context) {
		// Logs the name of each file in the app's shared_prefs directory.
		File file = new File("/data/data/"+context.getPackageName()+"/shared_prefs/"); 
		String[] dir = file.list();
		for (String s : dir) {
			Utils.log("##### " + s);
		}
	}

    /**
     * Only the presence of keys is checked, not their values; an account with host and port stored
     * counts as set whether or not auth, login and password exist.
     */
    public static boolean isIdentSet(SharedPreferences sp) {
    	// anonymous
    	boolean identSet = sp.contains(KEY_HOST) && sp.contains(KEY_PORT);
    	// login
    	identSet |= sp.contains(KEY_HOST) && sp.contains(KEY_PORT) && sp.contains(KEY_AUTH) && sp.contains(KEY_PASSWORD) && sp.contains(KEY_LOGIN);
    	
		return identSet;
	}

	public static TransmissionClient getTransmissionClient(Context context, SharedPreferences sharedPreferences) throws RtacException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Both values are stored as strings in the default preferences and parsed here; a
		// non-numeric value throws NumberFormatException rather than RtacException.
		int timeout = Integer.valueOf(sp.getString("timeout", MainPreferenceActivity.DEFAULT_TIMEOUT));
		long updateInterval = Long.valueOf(sp.getString("updateInterval", MainPreferenceActivity.DEFAULT_UPDATE_INTERVAL));
		
		// Missing keys fall back to https off, an empty host, port 9091 and path
		// /transmission/rpc.
		boolean https = sharedPreferences.getBoolean(KEY_HTTPS, DEFAULT_HTTPS);
		String host = sharedPreferences.getString(KEY_HOST, "");
		String port = sharedPreferences.getString(KEY_PORT, DEFAULT_PORT);
		String path = sharedPreferences.getString(KEY_PATH, DEFAULT_PATH);
		boolean auth = sharedPreferences.getBoolean(KEY_AUTH, false);
		TransmissionClient tc = null;
		// The constructor that takes login and password is used only when auth is on; otherwise
		// the anonymous one is used.
		if (auth) {
			String login = sharedPreferences.getString(KEY_LOGIN, "");
			String password = sharedPreferences.getString(KEY_PASSWORD, "");
			tc = new TransmissionClient(https, host, port, path,
					login, password, timeout, updateInterval);
		} else {
			tc = new TransmissionClient(https, host, port, path, timeout, updateInterval);
		}
		return tc;
	}
	
	/**
	 * Each overload builds the same name from an id in a different type, e.g. 7, 7L or "7" all
	 * give "account_7".
	 */
	public static String generateSharedPreferencesName(String accountId) {
		return PREFERENCES_NAME_ACCOUNT + accountId;
	}
	
	public static String generateSharedPreferencesName(int accountId) {
		return PREFERENCES_NAME_ACCOUNT + accountId;
	}

	public static String generateSharedPreferencesName(long accountId) {
		return PREFERENCES_NAME_ACCOUNT + accountId;
	}
	
	private static File getSharedPreferencesFile(Context context, int accountId) {
		// The ".xml" suffix matches how SharedPreferences stores its files; the data directory is
		// built by hand as /data/data/<package>.
		return new File("/data/data/"+context.getPackageName()+"/shared_prefs/" + generateSharedPreferencesName(accountId) + ".xml"); 
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(KEY_NAME)) {
        	String accountName = sharedPreferences.getString(KEY_NAME, mDefaultAccountName);
        	String tmpAccountName = accountName;
        	// Example: changing "Account 3" to " Home " trims it to "Home" and writes that back to
        	// the field, renames the list entry and records "Home" in mOldAccountName. A blank
        	// entry falls back to the default name instead. The write-back fires this listener
        	// again, but by then the stored name equals the recorded one, so the list is renamed
        	// only once.
        	if (!accountName.equals(mOldAccountName)) {
        		tmpAccountName = accountName.trim();
        		if (!accountName.equals(tmpAccountName)) {
        			accountName = tmpAccountName;
        			if (accountName.equals("")) {
        				accountName = mDefaultAccountName;
        			}
        			EditTextPreference pref = (EditTextPreference) findPreference(key);
        			pref.setText(accountName);
        		} else if (accountName.equals("")) {
        			accountName = mDefaultAccountName;
        			EditTextPreference pref = (EditTextPreference) findPreference(key);
	        		pref.setText(accountName);
        		}
        		if (!accountName.equals(mOldAccountName)) {
	        		// accounts name list
	        		String accountsNameList = mDefaultSharedPreferences.getString("accounts_name_list", "");
	        		// If the list is empty, the new name becomes its only entry.
	        		if (accountsNameList.equals("")) {
	        			accountsNameList += accountName;
	        		} else {
	        			// replaceFirst is regex-based, so both names are quoted and characters
	        			// like "." or "$" are taken literally, and only a whole entry matches. For
	        			// example, renaming "Work" in "My Work;Work" to "Lab" gives "My Work;Lab".
	        			accountsNameList = accountsNameList.replaceFirst("(?<![^;])"+Pattern.quote(mOldAccountName)+"(?![^;])", Matcher.quoteReplacement(accountName));
	        		}
					new UpdateAccountsNameListThread(mDefaultSharedPreferences, accountsNameList).start();
        		}
        		mOldAccountName = accountName;
        	}
        } else if (key.equals(KEY_PORT)) {
        	// Examples: "8080" is kept; "70000" is out of range and "abc" fails to parse, and both
        	// are reset to 9091 with a toast. The finally block writes the field back only on
        	// error, and that write fires this listener again with a valid value.
        	int port = Integer.valueOf(DEFAULT_PORT);
        	boolean hasError = false;
        	try {
        		port = Integer.valueOf(sharedPreferences.getString(KEY_PORT, DEFAULT_PORT));
        		if (port < 1 || port > 65535) {
        			port = Integer.valueOf(DEFAULT_PORT);
        			hasError = true;
        			Toast.makeText(AccountsPreferenceActivity.this, R.string.toast_illegal_port, Toast.LENGTH_SHORT).show();
        		}
        	} catch (NumberFormatException e) {
        		port = Integer.valueOf(DEFAULT_PORT);
        		hasError = true;
        		Toast.makeText(AccountsPreferenceActivity.this, R.string.toast_illegal_port_value, Toast.LENGTH_SHORT).show();
         	} finally {
         		if (hasError) {
    				EditTextPreference pref = (EditTextPreference) findPreference(key);
    				pref.setText(String.valueOf(port));
         		}
         	}
        } else if (key.equals(KEY_PATH)) {
        	// A blank path is reset to /transmission/rpc, and one without a leading separator
        	// gains it, so "rpc" becomes "/rpc".
        	String path = sharedPreferences.getString(KEY_PATH, DEFAULT_PATH);
	        	if (path.equals("")) {
	        		EditTextPreference pref = (EditTextPreference) findPreference(key);
	    			pref.setText(DEFAULT_PATH);
	        	} else if (!path.startsWith(File.separator)) {
	        		EditTextPreference pref = (EditTextPreference) findPreference(key);
	        		path = File.separator + path;
	    			pref.setText(path);
	        	}
        }
	}

	/**
	 * Writes the names list with a blocking commit on its own thread; a new thread is started for
	 * each update.
	 */
	private static class UpdateAccountsNameListThread extends Thread {

		private final SharedPreferences mSharedPreferences;
		private final String mAccountsNameList;

		public UpdateAccountsNameListThread(SharedPreferences sharedPreferences, String accountsNameList) {
			mSharedPreferences = sharedPreferences;
			mAccountsNameList = accountsNameList;
		}

		@Override
		public void run() {
			mSharedPreferences.edit().putString("accounts_name_list", mAccountsNameList).commit();
		}
	}

	/**
	 * Writes both lists in a single commit and, once the write is done, posts finish to the UI
	 * thread, so the screen closes only after the lists are stored.
	 */
	private static class DeleteThread extends Thread {

		private final Activity mActivity;
		private final SharedPreferences mSharedPreferences;
		private final String mAccountsIdList;
		private final String mAccountsNameList;

		public DeleteThread(AccountsPreferenceActivity activity, SharedPreferences sharedPreferences, String accountsIdList, String accountsNameList) {
			mActivity = activity;
			mSharedPreferences = sharedPreferences;
			mAccountsIdList = accountsIdList;
			mAccountsNameList = accountsNameList;
		}

		@Override
		public void run() {
			mSharedPreferences.edit().putString("accounts_id_list", mAccountsIdList).putString("accounts_name_list", mAccountsNameList).commit();
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mActivity.finish();
				}
			});
		}
	}
}
