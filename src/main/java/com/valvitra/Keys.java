/*
 * Static fields holding the server's last answer, shared by every screen. DeviceManager and Main
 * write them from background threads and screens read them. Post_Gift reports a spend and then
 * refreshes the balance through Main.
 */
package com.valvitra;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * What the server last sent for this device: the video list, the update offer, the balance and the
 * level. Shared by every screen.
 */
public class Keys {
	private static final String TAG = "Keys";
	private static final String PostGiftUrl = "http://service.example:8060/app_pay/post_gift.php";

	/**
	 * Each entry is one video's JSON text; VideoViewActivity reads IconFile and VideoName from the
	 * entry at its index.
	 */
	public static List<String> mVideosList = new ArrayList<String>();
	public static String APK_UpdateURL = "";
	public static String APK_UpdateMsg = null;
	/**
	 * Gift checks in VideoViewActivity compare against this copy, which Main.Get_Balance keeps
	 * equal to its own.
	 */
	public static int eMoney = 0;
	public static String User_Level = "";
	public static String Videos = "";
	public static String OpenVideo = "";

	/**
	 * Records a paid video or a gift at the server, which takes the coins off the account, then
	 * reads the balance again.
	 */
	public static void Post_Gift(Context context, final String GiftName, final int Money,
			final int Loveliness, final String Icon) {
		// The balance is reread after the post whether or not it succeeded, so the shown coins
		// follow the server.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The account id comes from Main, so Main must exist before a gift is sent.
				params.add(new BasicNameValuePair("DeviceID", Main._instance.UserAccount));
				params.add(new BasicNameValuePair("GiftName", GiftName));
				params.add(new BasicNameValuePair("Money", String.valueOf(Money)));
				params.add(new BasicNameValuePair("Loveliness", String.valueOf(Loveliness)));
				params.add(new BasicNameValuePair("Icon", Icon));
				try {
					Log.i(TAG, "提交礼物记录：" + DeviceManager.PostForm(PostGiftUrl, params));
				} catch (Exception e) {
					Log.e(TAG, "提交礼物记录出错：" + e);
				}
				Main._instance.Get_Balance("", 0);
			}
		}.start();
	}
}
