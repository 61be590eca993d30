package com.valvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppRun {
	private static android.location.Location fix(double lat, double lng) {
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void fixWithAddressShowsInHeaderIsSavedAndReported() {
		Main main = startApp();
		Location app = (Location) RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		TextView header = (TextView) main.findViewById(R.id.str_location);
		SharedPreferences prefs = app.getSharedPreferences("com.valvitra.zmm_preferences", Context.MODE_PRIVATE);
		waitFor(() -> server.devices.containsKey(main.UserAccount));

		shadowOf(lm).simulateLocation(fix(39.92, 116.46));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", header.getText().toString());
		assertEquals("", app.Get_Preference("City"));
		assertEquals("Start", server.devices.get(main.UserAccount).get("op"));

		Address address = new Address(Locale.CHINA);
		address.setAdminArea("北京市");
		address.setLocality("北京市");
		address.setSubLocality("朝阳区");
		address.setAddressLine(0, "北京市朝阳区建国路88号");
		Geocoder geocoder = app.mLocationClient.getGeocoder();
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		// the app asks for a fix at most every 3 minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		shadowOf(lm).simulateLocation(fix(39.93, 116.47));
		waitFor(() -> "Location".equals(server.devices.get(main.UserAccount).get("op")));
		assertEquals("搜索范围：北京朝阳区", header.getText().toString());
		assertEquals("北京市", prefs.getString("Province", null));
		assertEquals("北京市", prefs.getString("City", null));
		assertEquals("朝阳区", prefs.getString("District", null));
		assertEquals("北京市朝阳区建国路88号", prefs.getString("GeoAddr", null));
		assertEquals("39.93", prefs.getString("Lat", null));
		assertEquals("116.47", prefs.getString("Lng", null));
		Map<String, String> sent = server.devices.get(main.UserAccount);
		assertEquals("北京市", sent.get("City"));
		assertEquals("朝阳区", sent.get("District"));
		assertEquals("北京市朝阳区建国路88号", sent.get("Addr"));
		assertEquals("39.93", sent.get("Lat"));
	}

	@Test
	public void publicHelpersKeepTheirRules() throws Exception {
		Location app = (Location) RuntimeEnvironment.getApplication();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Location.MD5("abc"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Location.MD5("a"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Location.MD5(""));

		assertEquals("\r\u000e\u000f", Location.encryptMD5("abc"));
		assertEquals("留言 abc", Location.encryptMD5(Location.encryptMD5("留言 abc")));

		String text = "搜索范围：北京朝阳区 hello hello hello hello";
		assertEquals(text, Location.uncompress(Location.compress(text)));
		assertNull(Location.compress(null));
		assertEquals("", Location.compress(""));
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(text, Location.uncompress(new String(gz.toByteArray(), StandardCharsets.ISO_8859_1)));
		assertNull(Location.uncompress(null));
		assertEquals("", Location.uncompress(""));

		assertEquals("1.0", Location.getVersion(app));
		assertEquals("Unknown", Location.getVersion(null));
		assertEquals("zmm_vgirl", app.getPK_Name());
		assertArrayEquals(new String[] { "Code 0", "GPRS", "CDMA", "HSPA", "HSPA+", "unknow", "unknow" },
				new String[] { app.NetStatus(0), app.NetStatus(1), app.NetStatus(4), app.NetStatus(10),
						app.NetStatus(15), app.NetStatus(12), app.NetStatus(-1) });

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("unAvailable", app.CheckNetworkType());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("WIFI", app.CheckNetworkType());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
		assertEquals("HSDPA", app.CheckNetworkType());

		assertEquals("02:00:00:00:00:00", app.GetDiviceID());
		shadowOf(tm).setDeviceId("a1000012345678");
		assertEquals("IMEIA1000012345678", app.GetDiviceID());
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460011234567890");
		assertEquals("460011234567890", app.GetDiviceID());
	}
}
