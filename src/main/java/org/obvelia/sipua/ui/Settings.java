/*
 * A preference screen inflated from the preferences XML resource; the three key constants are also
 * used by other code to read or write these values directly.
 */
package org.obvelia.sipua.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valvitra.zmm_vgirl.R;

/**
 * SIP account settings: username, password and server, kept in the default shared preferences.
 */
public class Settings extends PreferenceActivity {
	public static final String PREF_USERNAME = "username";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_SERVER = "server";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the deprecated API, hence the suppression on the method.
		addPreferencesFromResource(R.xml.preferences);
	}
}
