package com.valvitra.shadows;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM's subscriber id is the device's, as on Android: every context's TelephonyManager reads
 * the one a test set (Robolectric keeps it per TelephonyManager instance). Not reset by Robolectric:
 * a test that sets it sets it back to null.
 */
@Implements(TelephonyManager.class)
public class DeviceSim extends ShadowTelephonyManager {
	private static volatile String subscriberId;

	@Override
	public void setSubscriberId(String id) {
		subscriberId = id;
	}

	@Implementation
	@Override
	protected String getSubscriberId() {
		return subscriberId;
	}
}
