// Stand-in for the SIP engine's Receiver (no SIP network or audio here): registered means the SIP
// account settings are filled in; a call is recorded at the app server and shown as in progress.
package org.obvelia.sipua.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.obvelia.sipua.UserAgent;

/**
 * Imitates a SIP engine without any SIP signalling: registration means non-empty username,
 * password and server preferences, and call() starts a background HTTP form post, then marks an
 * outgoing call and shows a toast without waiting for the post's result.
 */
public class Receiver {
	private static final String TAG = "Receiver";
	static final String CALL_URL = "http://service.example:8060/sip/call.php";

	public static int call_state = UserAgent.UA_STATE_IDLE;
	public static Context mContext;
	public static String call_target;
	private static final Receiver instance = new Receiver();

	public static Receiver engine(Context context) {
		if (context != null)
			mContext = context.getApplicationContext();
		return instance;
	}

	@SuppressWarnings("deprecation")
	private static String pref(String key) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
		return p.getString(key, "");
	}

	public boolean isRegistered() {
		return !pref(Settings.PREF_USERNAME).isEmpty() && !pref(Settings.PREF_PASSWORD).isEmpty()
				&& !pref(Settings.PREF_SERVER).isEmpty();
	}

	public void registerMore() {
		Log.i(TAG, isRegistered() ? "registered as " + pref(Settings.PREF_USERNAME) : "not registered: SIP account incomplete");
	}

	public boolean call(String target, boolean force) {
		if (!isRegistered())
			return false;
		String form = "From=" + enc(pref(Settings.PREF_USERNAME)) + "&To=" + enc(target) + "&Server="
				+ enc(pref(Settings.PREF_SERVER));
		new Thread(() -> post(form)).start();
		call_target = target;
		call_state = UserAgent.UA_STATE_OUTGOING_CALL;
		moveTop();
		return true;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void post(String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(CALL_URL).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			Log.i(TAG, "call recorded: HTTP " + c.getResponseCode());
			c.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "call not recorded: " + e);
		}
	}

	public static void moveTop() {
		if (call_state != UserAgent.UA_STATE_IDLE && mContext != null)
			Toast.makeText(mContext, "正在呼叫 " + call_target + "（呼叫中）", Toast.LENGTH_LONG).show();
	}
}
