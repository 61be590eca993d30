// Stand-in for the Baidu location SDK's LocationClient: takes fixes from Android's LocationManager,
// adds the address from Android's Geocoder and hands them to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private final Context context;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
	}

	/** Test only: the Geocoder that gives each fix its address (a test sets its shadow's results). */
	public Geocoder getGeocoder() {
		return geocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		int type = option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		try {
			lm.requestLocationUpdates(provider, option.scanSpan, 0, l -> deliver(l, type), Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "no location updates from " + provider + ": " + e);
		}
	}

	@SuppressWarnings("deprecation")
	private void deliver(android.location.Location l, int type) {
		BDLocation b = new BDLocation();
		b.latitude = l.getLatitude();
		b.longitude = l.getLongitude();
		b.radius = l.getAccuracy();
		b.locType = type;
		b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(l.getTime()));
		try {
			List<Address> found = geocoder.getFromLocation(b.latitude, b.longitude, 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				b.province = a.getAdminArea();
				b.city = a.getLocality();
				b.district = a.getSubLocality();
				b.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0)
						: join(b.province, b.city, b.district, a.getThoroughfare());
			}
		} catch (IOException e) {
			Log.w(TAG, "no address for the fix: " + e);
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(b);
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			if (p != null)
				sb.append(p);
		return sb.toString();
	}
}
