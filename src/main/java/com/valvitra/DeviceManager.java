/*
 * Sends the device's identity and saved location to the server on a background thread and spreads
 * the JSON answer either to the open video list or into the static Keys fields. PostForm is the
 * shared blocking form POST that other classes also use. Preference access is routed through the
 * Location application, so every context passed in must belong to it.
 */
package com.valvitra;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reports the device to the server and keeps what it answers. Preferences and the network type are
 * the Location application's.
 */
public class DeviceManager {
	private static final String TAG = "DeviceManager";
	private static final String PostInfoUrl = "http://service.example:8060/app_pay/post_device_info.php";

	/**
	 * The cast requires the application object to be Location; any other application throws
	 * ClassCastException.
	 */
	public String Get_Preference(Context context, String Key) {
		return ((Location) context.getApplicationContext()).Get_Preference(Key);
	}

	public void Save_Preference(Context context, String Key, String Value) {
		((Location) context.getApplicationContext()).Save_Preference(Key, Value);
	}

	/**
	 * Reads through Main._instance, so this works only after Main has been created.
	 */
	public String getNetworkType() {
		return ((Location) Main._instance.getApplication()).CheckNetworkType();
	}

	/**
	 * Posts op ("Start", "Reload" or "Location") with the device and its saved location. The answer
	 * goes to the open video list, or straight into Keys and the "Videos" preference.
	 */
	public void Post_Info(Context context, final String op, final String Channel) {
		final Location app = (Location) context.getApplicationContext();
		// The answer is applied on this worker thread; Keys is written directly, without a
		// handler.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("op", op));
				params.add(new BasicNameValuePair("Channel", Channel));
				params.add(new BasicNameValuePair("DeviceID", app.GetDiviceID()));
				params.add(new BasicNameValuePair("PK_Name", app.getPackageName()));
				params.add(new BasicNameValuePair("PK_Version", Location.getVersion(app)));
				params.add(new BasicNameValuePair("Province", app.Get_Preference("Province")));
				params.add(new BasicNameValuePair("City", app.Get_Preference("City")));
				params.add(new BasicNameValuePair("District", app.Get_Preference("District")));
				params.add(new BasicNameValuePair("Addr", app.Get_Preference("GeoAddr")));
				params.add(new BasicNameValuePair("Lng", app.Get_Preference("Lng")));
				params.add(new BasicNameValuePair("Lat", app.Get_Preference("Lat")));
				try {
					String result = PostForm(PostInfoUrl, params);
					Log.i(TAG, op + "：" + result);
					// When the video list is open it gets the raw answer and Keys is left
					// untouched.
					if (AgentList._instance != null) {
						AgentList._instance.Reload_Finish(result);
						return;
					}
					JSONObject json = new JSONObject(result);
					// getString and getInt throw on a missing key, so the fields are filled in
					// order up to the first missing one and the rest keep their old values.
					Keys.APK_UpdateURL = json.getString("Update");
					Keys.APK_UpdateMsg = json.getString("UpdateMsg");
					Keys.eMoney = json.getInt("eMoney");
					Keys.User_Level = json.getString("User_Level");
					// OpenVideo is optional: without it the previous value stays.
					Keys.OpenVideo = json.optString("OpenVideo", Keys.OpenVideo);
					Keys.Videos = json.getString("Videos");
					// Videos is also saved as a preference, after every field above has been read.
					app.Save_Preference("Videos", Keys.Videos);
				} catch (Exception e) {
					Log.e(TAG, op + " 出错：" + e);
					// Only the video list hears about a failure; otherwise it is just logged.
					if (AgentList._instance != null)
						AgentList._instance.Reload_Error(e.toString());
				}
			}
		}.start();
	}

	/**
	 * Posts the form in UTF-8 and returns the answer's text; any status but 200 is an error.
	 */
	public static String PostForm(String url, List<NameValuePair> params) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpClient httpClient = new DefaultHttpClient();
		// Connect and read timeouts are each 6000 ms, so a silent server fails after about 6 s per
		// phase.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
		HttpResponse response = httpClient.execute(httpPost);
		// For example, a 500 answer becomes IOException("HTTP 500"), which callers catch along
		// with network errors.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
		// The body is decoded with the charset the entity declares, or UTF-8 when it declares
		// none.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
