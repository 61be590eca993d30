// Stand-in for the Baidu location SDK's BDNotifyListener (never called by the stand-in client).
package com.baidu.location;

public abstract class BDNotifyListener {
	public void onNotify(BDLocation location, float distance) {
	}
}
