/*
 * Tests the video list tab against the test server. startWithVideos waits until the app has saved
 * the server's Videos preference, openVideos switches to the AgentList tab, and each test clicks a
 * row and checks what follows. The outcome can be a charge screen, a streaming or cached player, a
 * network prompt, a download error, a gift dialog or an APK install. Rows 0 and 2 are free and
 * rows 1 and 3 cost coins. Several tests overwrite the Videos preference with the single MISSING
 * entry to force download failures.
 */
package com.valvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvitra.zmm_vgirl.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

/**
 * The tall-screen qualifier gives the list room to lay out all four rows, which row and click
 * reach through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VideoTest extends AppRun {
	/**
	 * A one-video list whose file the server lacks; it is marked isFree 1 with Fee 0, so a click
	 * goes straight to a download, and one test swaps its URL for a local socket.
	 */
	private static final String MISSING = "{\"Sort\":\"9\",\"VideoName\":\"丢失\",\"IconFile\":\"v1.png\","
			+ "\"VideoURL\":\"service.example:8060/video/none.mp4\",\"VideoContent\":\"无\",\"Bill1\":0,"
			+ "\"Bill2\":0,\"isFree\":\"1\",\"Fee\":0,\"Duration\":0,\"Level\":1}";
	/**
	 * Shared started-activity queue that openVideos drains and started() reads.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Each row reads as name|tips|duration|fee|fee colour, with free rows green and paid rows red.
	 */
	@Test
	public void listShowsTheServersVideos() {
		AgentList list = openVideos(startWithVideos());
		ListView lv = (ListView) list.findViewById(R.id.main_lv_list);
		assertEquals(4, lv.getChildCount());
		assertEquals("清晨瑜伽|一段免费的在线视频|在线直播，视频3秒|免费|green", row(lv, 0));
		assertEquals("夜色舞蹈|付费在线视频，观看需50金币|在线直播，视频3秒|50金币|red", row(lv, 1));
		assertEquals("海边漫步|免费下载的视频|下载播放，视频3秒|免费|green", row(lv, 2));
		assertEquals("私房写真|付费下载视频，需100金币|下载播放，视频3秒|100金币|red", row(lv, 3));
	}

	/**
	 * With no coins, the 50-coin row starts Alipay instead of a player, and no gift record is
	 * posted.
	 */
	@Test
	public void paidVideoAboveTheBalanceOpensCharge() {
		AgentList list = openVideos(startWithVideos());
		click(list, 1);
		assertEquals(Alipay.class.getName(), started().getComponent().getClassName());
		assertTrue(server.gifts.isEmpty());
	}

	/**
	 * Fifty coins exactly meet row 1's price. The click starts the buffering player with the
	 * stream URL and posts a 50-coin record with the row's icon, leaving 0 coins. Completion
	 * finishes the player, and destroying it removes its pending buffering callback.
	 */
	@Test
	public void paidStreamWithinTheBalancePostsItsRecordAndPlays() {
		Main main = startWithVideos();
		AgentList list = openVideos(main);
		ListAdapter before = ((ListView) list.findViewById(R.id.main_lv_list)).getAdapter();
		server.setCoins(main.UserAccount, 50);
		main.Get_Balance("", 0);
		// The wait also needs a new adapter, so the click lands on a list rebuilt after the
		// balance refresh.
		waitFor(() -> Keys.eMoney == 50 && ((ListView) list.findViewById(R.id.main_lv_list)).getAdapter() != before);
		click(list, 1);
		Intent play = started();
		assertEquals(VideoViewBuffActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://service.example:8060/video/stream1.mp4", play.getStringExtra("VideoURL"));
		waitFor(() -> server.coins(main.UserAccount) == 0 && server.gifts.size() == 1);
		assertEquals("50", server.gifts.get(0).get("Money"));
		assertEquals("v2.png", server.gifts.get(0).get("Icon"));
		ActivityController<VideoViewBuffActivity> controller = Robolectric.buildActivity(VideoViewBuffActivity.class, play).setup();
		VideoViewBuffActivity player = controller.get();
		VideoView video = (VideoView) player.findViewById(R.id.vv_videoview);
		assertEquals(play.getStringExtra("VideoURL"), shadowOf(video).getVideoPath());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
		assertFalse("the buffering poll stops with the player", player.handler.hasCallbacks(player.runnable));
	}

	/**
	 * On Wi-Fi, row 2 downloads at once into zmm_vgirl on external storage and starts
	 * VideoViewActivity with the file path and row index. The copy must be as long as the served
	 * stub file. A second click plays from that file right away, and a playback error deletes it
	 * and finishes the player.
	 */
	@Test
	public void wifiDownloadsIntoTheCacheThenPlaysFromIt() {
		Main main = startWithVideos();
		wifi();
		AgentList list = openVideos(main);
		click(list, 2);
		Intent play = started();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		File cached = new File(play.getStringExtra("CatchFile"));
		// The replace collapses a doubled separator so the built path still compares equal.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "zmm_vgirl/clip1.mp4").getAbsolutePath(),
				cached.getAbsolutePath().replace("//", "/"));
		assertEquals(new File("stubs/data/files/video/clip1.mp4").length(), cached.length());
		assertEquals(2, play.getIntExtra("VideoIndex", -1));
		click(list, 2);
		// No wait here, so the start must already be queued when the click returns.
		Intent again = app.getNextStartedActivity();
		assertNotNull("played from the cache at once", again);
		assertEquals(play.getStringExtra("CatchFile"), again.getStringExtra("CatchFile"));

		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, again).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.vv_videoview);
		shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
		assertFalse("a file that fails to play leaves the cache", cached.exists());
		assertTrue(player.isFinishing());
	}

	/**
	 * Without Wi-Fi, a download first asks before using the mobile network, and going on fetches
	 * more than 1 KB and starts the player. Once the copy is deleted and the network removed, the
	 * same click shows the network error; confirming it finishes the list and starts nothing.
	 */
	@Test
	public void mobileNetworkAsksFirstAndNoNetworkIsAnError() {
		AgentList list = openVideos(startWithVideos());
		click(list, 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(ask).startsWith("正在使用"));
		Button go = ask.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("继续下载", go.getText().toString());
		go.performClick();
		Intent play = started();
		File cached = new File(play.getStringExtra("CatchFile"));
		assertTrue(cached.length() > 1024);
		// Deleting the copy makes the next click download again instead of playing from the cache.
		cached.delete();
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(list, 2);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("联网错误，请检查网络连接是否正常", message(error));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(list::isFinishing);
		assertNull(app.getNextStartedActivity());
	}

	/**
	 * A video the server lacks ends in the download error dialog, which stays showing, and no
	 * player starts.
	 */
	@Test
	public void aVideoTheServerDoesNotHaveGivesTheDownloadError() {
		Main main = startWithVideos();
		new DeviceManager().Save_Preference(main, "Videos", MISSING);
		wifi();
		AgentList list = openVideos(main);
		click(list, 0);
		waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("下载视频出错，请点播其它视频"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(app.getNextStartedActivity());
	}

	/**
	 * A local socket answers two requests with a 200 header and 5000 zero bytes, then closes. The
	 * first answer announces a 0x2000-byte chunk (8192 bytes) and the second a Content-Length of
	 * 100000. Both rounds must give the download error and start nothing, including the second
	 * click, which would otherwise find a partial file in the cache.
	 */
	@Test
	public void aDownloadCutShortGivesTheDownloadErrorAndIsNotKept() throws Exception {
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				// the connection drops after 5000 bytes: inside a chunk, then short of the Content-Length
				for (String head : new String[] { "Transfer-Encoding: chunked\r\n\r\n2000\r\n", "Content-Length: 100000\r\n\r\n" })
					try (Socket s = cut.accept()) {
						// Reads the request before replying so the client has finished sending it.
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + head).getBytes());
						s.getOutputStream().write(new byte[5000]);
					} catch (IOException e) {
					}
			}).start();
			Main main = startWithVideos();
			new DeviceManager().Save_Preference(main, "Videos",
					MISSING.replace("service.example:8060/video/none.mp4", "localhost:" + cut.getLocalPort() + "/video/cut.mp4"));
			wifi();
			AgentList list = openVideos(main);
			AlertDialog last = null;
			// Each round waits for an alert other than the last one, so the second round cannot
			// pass on the first round's dialog.
			for (int i = 0; i < 2; i++) {
				AlertDialog before = last;
				click(list, 0);
				waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
						&& message(ShadowAlertDialog.getLatestAlertDialog()).equals("下载视频出错，请点播其它视频"));
				last = ShadowAlertDialog.getLatestAlertDialog();
				last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				assertNull("a cut download is not played, now or from the cache", app.getNextStartedActivity());
			}
		}
	}

	/**
	 * Ending a cached video opens Gift_Dialog. With no coins the beer gift starts Alipay and
	 * finishes the player. With 60 coins it posts a 50-coin gift, shows the charm toast and leaves
	 * 10. Closing the dialog finishes the player, starts nothing and posts nothing.
	 */
	@Test
	public void giftWhenTheVideoEnds() {
		Main main = startWithVideos();
		wifi();
		AgentList list = openVideos(main);
		click(list, 2);
		Intent play = started();

		giftAfter(play).findViewById(R.id.RL_Beer).performClick();
		assertEquals(Alipay.class.getName(), started().getComponent().getClassName());
		assertTrue(VideoViewActivity._instance.isFinishing());
		assertTrue(server.gifts.isEmpty());

		server.setCoins(main.UserAccount, 60);
		main.Get_Balance("", 0);
		waitFor(() -> Keys.eMoney == 60);
		giftAfter(play).findViewById(R.id.RL_Beer).performClick();
		assertTrue(VideoViewActivity._instance.isFinishing());
		assertEquals("送出啤酒，魅力+50", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.coins(main.UserAccount) == 10 && server.gifts.size() == 1);
		Map<String, String> gift = server.gifts.get(0);
		assertEquals("啤酒|50|50|v3.png", gift.get("GiftName") + "|" + gift.get("Money") + "|"
				+ gift.get("Loveliness") + "|" + gift.get("Icon"));

		Gift_Dialog last = giftAfter(play);
		last.findViewById(R.id.btn_close).performClick();
		assertTrue(VideoViewActivity._instance.isFinishing());
		assertFalse(last.isShowing());
		assertNull(app.getNextStartedActivity());
		assertEquals(1, server.gifts.size());
	}

	/**
	 * The update button downloads the APK to external storage and starts a VIEW intent with the
	 * package-archive type. With the URL pointed at a missing file, the UpdateDialog shows the
	 * failure text and stays open until cancelled.
	 */
	@Test
	public void updateDownloadsTheApkAndHandsItToTheInstaller() {
		AgentList list = openVideos(startWithVideos());
		Button update = (Button) list.findViewById(R.id.btn_update);
		assertEquals(View.VISIBLE, update.getVisibility());
		assertEquals("发现新版本，点击升级", update.getText().toString());
		update.performClick();
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "zmm_vgirl.apk"), apk);
		assertEquals(new File("stubs/data/files/apk/zmm_vgirl.apk").length(), apk.length());

		// Keys.APK_UpdateURL is static and is read on the next click, so only the second download
		// uses the missing file.
		Keys.APK_UpdateURL = "http://service.example:8060/apk/none.apk";
		update.performClick();
		UpdateDialog failed = (UpdateDialog) ShadowDialog.getLatestDialog();
		TextView tips = (TextView) failed.findViewById(R.id.download_tips);
		waitFor(() -> tips.getText().toString().equals("下载失败，请稍后再试"));
		assertTrue(failed.isShowing());
		assertNull(app.getNextStartedActivity());
		failed.findViewById(R.id.CancleDownloadBtn).performClick();
		assertFalse(failed.isShowing());
	}

	/**
	 * With the server stopped, a location update on IndexActivity makes the list reload and time
	 * out. Confirming that alert tries again and leads to a second timeout, this one offering a
	 * retry. After the server restarts, the retry loads all four rows and the server records op
	 * Reload.
	 */
	@Test
	public void timeoutRetryReloadsTheList() throws Exception {
		Main main = startWithVideos();
		new DeviceManager().Save_Preference(main, "Videos", MISSING);
		AgentList list = openVideos(main);
		ListView lv = (ListView) list.findViewById(R.id.main_lv_list);
		assertEquals(1, lv.getAdapter().getCount());
		server.stop();
		IndexActivity._instance.Location_Finish("广东省", "深圳市", "南山区", "科技园", 22.5f, 113.9f);
		waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("读取数据超时"));
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != timeout
				&& message(ShadowAlertDialog.getLatestAlertDialog()).equals("读取数据超时"));
		// Reassigns the shared server field so the later checks read the restarted instance.
		server = AppServer.start();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(timeout, retry);
		assertEquals("再试一次", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals("Reload", server.devices.get(main.UserAccount).get("op"));
		assertEquals("清晨瑜伽", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_NickName)).getText().toString());
	}

	/**
	 * Returns only once the app has stored a non-empty Videos preference, so the list has data
	 * when opened.
	 */
	private Main startWithVideos() {
		Main main = startApp();
		waitFor(() -> !new DeviceManager().Get_Preference(main, "Videos").isEmpty());
		return main;
	}

	private AgentList openVideos(Main main) {
		main.findViewById(R.id.rbt_free_show).performClick();
		waitFor(() -> main.getCurrentActivity() instanceof AgentList);
		// Discards every start queued so far, so started() sees only what the next click causes.
		while (app.getNextStartedActivity() != null)
			;
		return (AgentList) main.getCurrentActivity();
	}

	/**
	 * Sets both the Wi-Fi entry and the active network, so either kind of connectivity check
	 * reports Wi-Fi.
	 */
	private static void wifi() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/**
	 * Clicks a laid-out row, passing its position as both position and id.
	 */
	private static void click(AgentList list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.main_lv_list);
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	/**
	 * Waits until a start is queued, then pops it.
	 */
	private Intent started() {
		waitFor(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	/**
	 * Builds a fresh player from the same intent on every call and ends its playback, so each gift
	 * round begins from a new VideoViewActivity.
	 */
	private static Gift_Dialog giftAfter(Intent play) {
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.vv_videoview);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Gift_Dialog gifts = (Gift_Dialog) ShadowDialog.getLatestDialog();
		assertTrue(gifts.isShowing());
		return gifts;
	}

	/**
	 * Yields an empty string when there is no dialog yet or it has no message, so wait conditions
	 * can be polled before any alert exists.
	 */
	private static String message(AlertDialog dialog) {
		CharSequence text = dialog == null ? null : shadowOf(dialog).getMessage();
		return text == null ? "" : text.toString();
	}

	/**
	 * Any fee colour other than pure red or green comes out as "other".
	 */
	private static String row(ListView lv, int position) {
		View row = lv.getChildAt(position);
		TextView fee = (TextView) row.findViewById(R.id.video_fee);
		return ((TextView) row.findViewById(R.id.tv_NickName)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_tips)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_Duration)).getText() + "|" + fee.getText() + "|"
				+ (fee.getCurrentTextColor() == Color.RED ? "red" : fee.getCurrentTextColor() == Color.GREEN ? "green" : "other");
	}
}
