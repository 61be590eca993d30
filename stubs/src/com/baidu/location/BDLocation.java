// Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient fills it in.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	double latitude;
	double longitude;
	float radius;
	int locType;
	String time;
	String province;
	String city;
	String district;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return time;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	// No POI data in the stand-in.
	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}
