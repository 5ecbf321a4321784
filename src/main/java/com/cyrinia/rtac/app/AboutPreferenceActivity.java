/*
 * Fills an about screen loaded from an XML preference resource: it shows the installed version
 * name as a summary and attaches an intent to each entry, so tapping it opens a web link, a mail
 * composer or the donation screen. Every lookup and every intent setup runs inside one try block.
 * A failure at any step, such as a key missing from the resource or a URI that cannot be parsed,
 * stops the later entries from being linked and only prints a stack trace.
 */
package com.cyrinia.rtac.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;

import com.cyrinia.rtac.DonateActivity;
import com.cyrinia.rtac.R;

public class AboutPreferenceActivity extends RtacPreferenceActivity{

	/**
	 * These are web addresses that Intent.parseUri turns into view intents; tapping the matching
	 * entry opens them in a browser or another handling app.
	 */
	private static final String PLAY_STORE = "https://market.android.com/details?id=com.cyrinia.rtac";
	private static final String GOOGLE_PLUS_ACCOUNT = "https://plus.google.com/100000000000000000001";
	private static final String GOOGLE_PLUS_PAGE = "https://plus.google.com/100000000000000000002";
	private static final String TWITTER_ACCOUNT = "https://twitter.com/example_user";
	private static final String MAIL = "contact@mail.example";
	/**
	 * Sets the type on the ACTION_SEND intent, which decides which installed apps are offered to
	 * handle the mail.
	 */
	private static final String MIME_TYPE_PLAIN_TEXT = "plain/text";
	
	/**
	 * These must match the keys declared in the about XML; findPreference returns null for an
	 * absent key, and the setter call after it then throws inside the try.
	 */
	private static final String KEY_VERSION = "version";
	private static final String KEY_GPLUS = "gplus";
	private static final String KEY_GPLUS_PAGE = "gplus_page";
	private static final String KEY_TWITTER = "twitter";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_DONATE = "donate";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading Preferences
	    addPreferencesFromResource(R.xml.about);
	    
	    try{
	    	// Getting Version
		    Preference versionPref = findPreference(KEY_VERSION);
		    // Flag 0 asks for no optional package data, because only versionName is read; a
		    // NameNotFoundException would land in the catch below.
		    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		    versionPref.setSummary(info.versionName);
		    
		    // Linking Play Store Intent
		    Intent playStoreIntent = Intent.parseUri(PLAY_STORE, Intent.FLAG_ACTIVITY_NEW_TASK);
		    versionPref.setIntent(playStoreIntent);	
		    
		    // Linking Google Plus Account Intent
		    Preference googlePlusAccountPref = findPreference(KEY_GPLUS);
		    Intent googlePlusAccountToIntent = Intent.parseUri(GOOGLE_PLUS_ACCOUNT, Intent.FLAG_ACTIVITY_NEW_TASK);
		    googlePlusAccountPref.setIntent(googlePlusAccountToIntent);
		    
		    // Linking Google Plus Page Intent
		    Preference googlePlusPagePref = findPreference(KEY_GPLUS_PAGE);
		    Intent googlePlusPageToIntent = Intent.parseUri(GOOGLE_PLUS_PAGE, Intent.FLAG_ACTIVITY_NEW_TASK);
		    googlePlusPagePref.setIntent(googlePlusPageToIntent);
		    
		    // Linking Twitter Intent
		    Preference twitterPref = findPreference(KEY_TWITTER);
		    Intent twitterToIntent = Intent.parseUri(TWITTER_ACCOUNT, Intent.FLAG_ACTIVITY_NEW_TASK);
		    twitterPref.setIntent(twitterToIntent);
		    
		    // Linking Mail Intent
		    Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    mailIntent.setType(MIME_TYPE_PLAIN_TEXT);
		    // EXTRA_EMAIL takes an array of recipient addresses, so the single address is wrapped
		    // in a one-element array.
		    mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { MAIL });
		    mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		    mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Preference mail = findPreference(KEY_MAIL);
			mail.setIntent(mailIntent);  
			
			// Linking Donation
			Preference donate = findPreference(KEY_DONATE);
			// This is an explicit intent to an in-app activity, so no URI parsing is needed.
			Intent donateIntent = new Intent(this, DonateActivity.class);
			donate.setIntent(donateIntent);
		    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
}
