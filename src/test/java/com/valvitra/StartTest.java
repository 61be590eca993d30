/*
 * Starts the app, gives the account 300 coins on the test server and checks that a balance refresh
 * shows 300, that the server recorded op Start for this device and that the current tab shows the
 * nickname.
 */
package com.valvitra;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {
	@Test
	public void launcherOpensMainWithBalanceAndChatTab() {
		Main main = startApp();
		server.setCoins(main.UserAccount, 300);
		main.Get_Balance("", 0);
		waitFor(() -> main.User_Balance.getText().toString().equals("300"));
		assertEquals("Start", server.devices.get(main.UserAccount).get("op"));
		TextView nick = (TextView) main.getCurrentActivity().findViewById(R.id.tv_mm_NickName);
		assertEquals("小雨", nick.getText().toString());
	}
}
