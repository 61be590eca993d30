/*
 * Robolectric tests of the chat tab against AppServer. They cover the host gallery and its
 * details, voice calls gated by coins and a SIP account, Settings at start, the reload menu, the
 * timeout retry, user registration and picture loading without external storage. Each test starts
 * the app through startApp, takes the Obvelia chat activity as Main's current tab, and uses
 * waitFor so background requests and main-looper messages finish before asserting. Helpers write
 * preferences directly, so a test can set the location or the SIP account before the code under
 * test runs.
 */
package com.valvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvelia.sipua.UserAgent;
import org.obvelia.sipua.ui.Obvelia;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.Settings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppRun {
	/**
	 * The nicknames expected at gallery positions 0, 1 and 2.
	 */
	private static final String[] NICKS = { "小雨", "诗诗", "婉婷" };

	/**
	 * Writes Lng and Lat into the com.valvitra.zmm_preferences file; with them saved the gallery
	 * shows distances, without them the distance is empty.
	 */
	private static void savePosition(String lng, String lat) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valvitra.zmm_preferences", Context.MODE_PRIVATE)
				.edit().putString("Lng", lng).putString("Lat", lat).commit();
	}

	/**
	 * Stores the SIP account under the Settings keys in the default preferences, as the Settings
	 * screen would.
	 */
	private static void saveSip(String user, String password, String server) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Settings.PREF_USERNAME, user).putString(Settings.PREF_PASSWORD, password)
				.putString(Settings.PREF_SERVER, server).commit();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Gallery3D shownGallery(Obvelia chat) {
		// The adapter is set only after the hosts load, so this waits for it.
		Gallery3D gallery = (Gallery3D) chat.findViewById(R.id.Gallery01);
		waitFor(() -> gallery.getAdapter() != null);
		return gallery;
	}

	private static void select(Obvelia chat, Gallery3D gallery, int position) {
		gallery.setSelection(position);
		// The tips text "position+1 / count", e.g. "3 / 3" for position 2, shows that the details
		// now follow the new selection.
		waitFor(() -> text(chat, R.id.tv_mm_tips).equals((position + 1) + " / " + gallery.getCount()));
	}

	@Test
	public void galleryShowsOrderedHostsWithDetailsOfTheSelectedOne() {
		// A saved position makes the server return distances.
		savePosition("116.407", "39.920");
		Main main = startApp();
		Obvelia chat = (Obvelia) main.getCurrentActivity();
		Gallery3D gallery = shownGallery(chat);
		assertEquals(3, gallery.getCount());
		String[] moods = { "今天心情很好，来聊天吧", "忙碌中，稍后回复", "晚上陪你聊天" };
		String[] distances = { "334米内", "10千米内", "8千米内" };
		int[] voice = { View.VISIBLE, View.GONE, View.VISIBLE };
		// Positions are visited as 1, 2, 0, so each check proves the details follow the selection
		// rather than the load order.
		for (int i : new int[] { 1, 2, 0 }) {
			select(chat, gallery, i);
			assertEquals(NICKS[i], text(chat, R.id.tv_mm_NickName));
			assertEquals(moods[i], text(chat, R.id.tv_mm_Mood));
			assertEquals(distances[i], text(chat, R.id.tv_mm_Distance));
			// Only hosts 0 and 2 show the voice button.
			assertEquals(voice[i], chat.findViewById(R.id.btn_voice_talk).getVisibility());
		}
		// Position 0 was selected last, so AgentID is that host's id.
		assertEquals("1001", chat.AgentID);

		// Tapping the selected host shows a hint toast whose view holds an image at index 0, ahead
		// of the text.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertEquals("左右滑动屏幕，看另一位聊友", ShadowToast.getTextOfLatestToast());
		LinearLayout toastView = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertTrue(toastView.getChildAt(0) instanceof ImageView);
	}

	@Test
	public void voiceTalkChargesThenNeedsSipAccountThenCallsSelectedHost() {
		Main main = startApp();
		Obvelia chat = (Obvelia) main.getCurrentActivity();
		Gallery3D gallery = shownGallery(chat);
		View voice = chat.findViewById(R.id.btn_voice_talk);
		// Clears the starts recorded so far, so the next started activity comes from the click.
		shadowOf((Activity) main).clearNextStartedActivities();
		voice.performClick();
		// With the starting zero balance the click goes to buying coins, which here opens Alipay.
		assertEquals(Alipay.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());

		// Gives the account 150 coins at the server and rereads; the header shows 150 once message
		// 2 has been handled.
		server.setCoins(main.UserAccount, 150);
		main.Get_Balance("", 0);
		waitFor(() -> main.User_Balance.getText().toString().equals("150"));
		voice.performClick();
		// With coins but no SIP account, a dialog with the notfast text shows and no activity
		// starts.
		AlertDialog notFast = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notFast.isShowing());
		assertEquals(chat.getString(R.string.notfast), shadowOf(notFast).getMessage().toString());
		assertNull(shadowOf((Activity) main).getNextStartedActivity());

		// With an account saved and host 2 selected, the click places a call whose To field the
		// server records.
		saveSip("u1", "10086", "sip.example");
		select(chat, gallery, 2);
		try {
			voice.performClick();
			waitFor(() -> !server.calls.isEmpty());
			assertEquals("8001004", server.calls.get(0).get("To"));
			// The call moves Receiver.call_state away from idle.
			assertNotEquals(UserAgent.UA_STATE_IDLE, Receiver.call_state);
		} finally {
			// The static call state is reset in finally, so later tests start idle even when an
			// assertion fails.
			Receiver.call_state = UserAgent.UA_STATE_IDLE;
		}
	}

	@Test
	public void settingsOpenAtStartUntilSipPasswordIsSaved() {
		Main main = startApp();
		// Without a saved SIP password, Main's start opens Settings with StartFtom set to AutoSet.
		Intent next = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		assertEquals("AutoSet", next.getStringExtra("StartFtom"));

		// Setting the three preferences on the real screen stores them, as the second start shows.
		Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
		((EditTextPreference) settings.findPreference(Settings.PREF_USERNAME)).setText("u1");
		((EditTextPreference) settings.findPreference(Settings.PREF_PASSWORD)).setText("10086");
		((EditTextPreference) settings.findPreference(Settings.PREF_SERVER)).setText("sip.example");

		shadowOf((Activity) main).clearNextStartedActivities();
		// The second start must open Settings among none of its started activities.
		Main again = startApp();
		for (Intent i; (i = shadowOf((Activity) again).getNextStartedActivity()) != null;)
			assertNotEquals(Settings.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void reloadMenuFetchesHostsAgain() {
		Main main = startApp();
		Obvelia chat = (Obvelia) main.getCurrentActivity();
		Gallery3D gallery = shownGallery(chat);
		select(chat, gallery, 0);
		// No position is saved yet, so the distance is empty.
		assertEquals("", text(chat, R.id.tv_mm_Distance));
		// The old adapter is kept so the waits below can tell a new load from the old one.
		SpinnerAdapter before = gallery.getAdapter();

		// A position saved before reloading makes the new load return a distance.
		savePosition("116.407", "39.920");
		chat.findViewById(R.id.btn_reload_agent).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("刷新聊友", shadowOf(menu).getItems()[0].toString());
		// Item 0 reloads the hosts and closes the menu.
		shadowOf(menu).clickOnItem(0);
		assertFalse(menu.isShowing());
		// AgentOK may still be true from the first load, so the test also waits for a new adapter.
		waitFor(() -> chat.AgentOK && gallery.getAdapter() != before);
		waitFor(() -> text(chat, R.id.tv_mm_Distance).equals("334米内"));
		assertEquals(3, gallery.getCount());
	}

	@Test
	public void timeoutDialogRetriesLoadingHosts() throws Exception {
		Main main = startApp();
		Obvelia chat = (Obvelia) main.getCurrentActivity();
		Gallery3D gallery = shownGallery(chat);
		SpinnerAdapter before = gallery.getAdapter();

		// With the server down, a manual load fails into the timeout dialog, leaving AgentOK false
		// and myDialog closed.
		server.stop();
		chat.Get_Agent_Data("agent");
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "读取数据超时".equals(String.valueOf(shadowOf(d).getMessage()));
		});
		assertFalse(chat.AgentOK);
		assertFalse(chat.myDialog.isShowing());

		// A new server is started before pressing retry, so the retried load can succeed.
		server = AppServer.start();
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("再试一次", timeout.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> chat.AgentOK && gallery.getAdapter() != before);
		assertEquals(3, gallery.getCount());
	}

	@Test
	public void userRegistrationPostsNickAndRefusesEmptyOne() {
		Main main = startApp();
		Obvelia chat = (Obvelia) main.getCurrentActivity();
		shadowOf((Activity) main).clearNextStartedActivities();
		chat.findViewById(R.id.btn_reload_agent).performClick();
		// Item 1 of the same menu opens UserReg.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent next = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(UserReg.class.getName(), next.getComponent().getClassName());
		UserReg reg = Robolectric.buildActivity(UserReg.class, next).setup().get();

		((EditText) reg.findViewById(R.id.NickName)).setText("  ");
		// A nick of only spaces is refused in the form with a toast, before any post.
		reg.findViewById(R.id.btn_400Submit).performClick();
		assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());

		((EditText) reg.findViewById(R.id.NickName)).setText("阿明");
		((EditText) reg.findViewById(R.id.Contact)).setText("13800000000");
		((EditText) reg.findViewById(R.id.Mood)).setText("开心");
		reg.findViewById(R.id.btn_400Submit).performClick();
		// The toast shows the server's answer text as it came back.
		waitFor(() -> "注册成功：阿明".equals(ShadowToast.getTextOfLatestToast()));
		// The server stored all three fields under the account id.
		Map<String, String> user = server.users.get(main.UserAccount);
		assertEquals("阿明", user.get("NickName"));
		assertEquals("13800000000", user.get("Contact"));
		assertEquals("开心", user.get("Mood"));
		// This toast never appeared, so the empty attempt was refused without reaching the server.
		assertFalse(ShadowToast.showedToast("昵称不能为空"));

		reg.findViewById(R.id.btn_400Cacel).performClick();
		assertTrue(reg.isFinishing());
	}

	@Test
	public void downloadedPictureIsServedFromMemoryWithoutSdCard() {
		// External storage is reported removed, and the test checks that a loaded picture is still
		// found in the cache.
		ShadowEnvironment.setExternalStorageState("removed");
		ImageLoader loader = new ImageLoader();
		assertNull(loader.getBitmapFromCache("mm1_medium.jpg"));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0);
		// The adapter and ViewHolder are empty; only the cache result is checked.
		loader.GalleryloadImage("/mm_agent/", "mm1_medium.jpg", adapter, new ViewHolder());
		waitFor(() -> loader.getBitmapFromCache("mm1_medium.jpg") != null);
		assertTrue(loader.getBitmapFromCache("mm1_medium.jpg").getWidth() > 0);
	}
}
