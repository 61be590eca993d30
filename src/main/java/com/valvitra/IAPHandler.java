/*
 * Created on the current thread's looper, it handles only INIT_FINISH, showing msg.obj as a short
 * toast; other what codes are ignored.
 */
package com.valvitra;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows what the purchase SDK answers to IAPListener; 10000 carries the init result's text.
 */
public class IAPHandler extends Handler {
	public static final int INIT_FINISH = 10000;
	private Context context;

	public IAPHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == INIT_FINISH) {
			// obj must be a String, or the cast throws.
			Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
		}
	}
}
