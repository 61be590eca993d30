/*
 * The launcher activity reports the start to the server, starts Main and finishes within one
 * onCreate. It publishes itself in _instance so Location_Finish can still be called after it has
 * finished, to report a location fix under the Channel saved here.
 */
package com.valvitra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvitra.zmm_vgirl.R;

/**
 * The launcher: reports the device to the server, opens Main and closes. Later location fixes are
 * reported through Location_Finish.
 */
public class IndexActivity extends Activity {
	private static final String TAG = "IndexActivity";
	public static IndexActivity _instance = null;
	public String Channel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		_instance = this;
		// Channel is the package name given by the Location application.
		Channel = ((Location) getApplication()).getPK_Name();
		new DeviceManager().Post_Info(this, "Start", Channel);
		startActivity(new Intent(this, Main.class));
		finish();
	}

	public void Location_Finish(String Province, String City, String District, String Addr,
			float Lat, float Lng) {
		Log.i(TAG, "定位完成：" + Province + City + District + "," + Addr + ",Lat=" + Lat + ",Lng=" + Lng);
		// The arguments are only logged; Post_Info sends the location it reads back from the saved
		// preferences.
		new DeviceManager().Post_Info(this, "Location", Channel);
	}
}
