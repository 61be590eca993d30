/*
 * An Android Application that starts Baidu location tracking when the process is created and keeps
 * the latest fix in public fields and in SharedPreferences. At creation onCreate registers
 * MyLocationListenner, applies the options from setLocationOption and starts the client, then
 * records the app version, OS version, model, a device identifier and the screen size. Each fix
 * that carries a city updates LastAddr, City and District, posts message 0 to the handler so
 * AddrView is refreshed, saves the address fields through Save_Preference and reports them to
 * IndexActivity._instance when one exists. The handler also applies balance updates sent as
 * message 2. Static helpers provide MD5 hex hashing, a character XOR, gzip string compression and
 * the version name, and CheckNetworkType with NetStatus names the current connection.
 */
package com.valvitra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Location extends Application {

	/**
	 * 定位结果监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * 在获取了位置后，百度会通过这个方法把位置传给我们
		 */
		public void onReceiveLocation(BDLocation location) {
			// 如果没有获取到位置，直接退出
			if (location == null)
				return;

			// Coordinates are stored before the city check, so a fix without a city still moves
			// LastLatitude and LastLongitude.
			LastLatitude = (float) location.getLatitude();
			LastLongitude = (float) location.getLongitude();
			// A fix whose city is null or empty stops here, with no address fields, no UI message,
			// no saved preferences and no IndexActivity callback.
			if(location.getCity()==null || location.getCity().equals("")) return;
			LastAddr = location.getAddrStr();
			City = location.getCity();
			District = location.getDistrict();
			
			TipMsg = "位置：" + location.getDistrict();
			// Sending through handler moves the AddrView update onto the thread that created the
			// handler, which is the main thread for this Application field.
			Message m = new Message();
			m.what = 0;
			handler.sendMessage(m);

			// Each Save_Preference call commits on its own, so a fix causes six synchronous
			// writes. Get_Preference reads these keys back and gives "" for a key never saved.
			Save_Preference("GeoAddr", location.getAddrStr());
			Save_Preference("Province", location.getProvince());
			Save_Preference("City", location.getCity());
			Save_Preference("District", location.getDistrict());
			Save_Preference("Lng", String.valueOf(location.getLongitude()));
			Save_Preference("Lat", String.valueOf(location.getLatitude()));

			LastAddr = location.getAddrStr();
			LastLatitude = (float) location.getLatitude();
			LastLongitude = (float) location.getLongitude();

			// The callback is skipped while no IndexActivity instance is registered. The fix is
			// still saved above.
			if (IndexActivity._instance != null)
				IndexActivity._instance.Location_Finish(location.getProvince(),
						location.getCity(), location.getDistrict(),
						location.getAddrStr(),
						(float) location.getLatitude(),
						(float) location.getLongitude());
		}

		/**
		 * Builds a multi-line summary used only for the log. The address line is added only for
		 * network-based fixes.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
			StringBuffer sb = new StringBuffer(256);
			sb.append("Poi time : ");
			sb.append(poiLocation.getTime());
			sb.append("\nerror code : ");
			sb.append(poiLocation.getLocType());
			sb.append("\nlatitude : ");
			sb.append(poiLocation.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(poiLocation.getLongitude());
			sb.append("\nradius : ");
			sb.append(poiLocation.getRadius());
			if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\naddr : ");
				sb.append(poiLocation.getAddrStr());
			}
			if (poiLocation.hasPoi()) {
				sb.append("\nPoi:");
				sb.append(poiLocation.getPoi());
			} else {
				sb.append("noPoi information");
			}
			ShowLog(TAG, sb.toString());
		}
	}

	/**
	 * 位置提示监听
	 */
	public class NotifyLister extends BDNotifyListener {
		public void onNotify(BDLocation mlocation, float distance) {
		}
	}

	/**
	 * 1000 * 60 * 10 = 600000 ms, which is ten minutes.
	 */
	public static final int UPTATE_INTERVAL_TIME = 1000 * 60 * 10;
	public static String TAG = "Location";
	public Vibrator mVibrator01;

	// 应用全局变量 START ===============================================
	private String AppMark = "MM";
	
	private Context context;
	
	private String imei; // 手机码
	private String imsi;

	private String Opname;
	private String SrvAddr = "http://m.server.example";
	private String GeoUrl = "http://m.server.example/push/geo.php";
	private String SmsSrv = "";
	// END=======================================================================================

	// =======版本+手机信息 MARK=======
	private String UUID;
	private String OS_version; // 系统版本 2.3.3,2.1.2
	private String Mobile_type; // 手机型号
	private String Pixels;

	private String PK_Version; // 软件版本
	private String PK_Name; // 包名
	private String gzipContacts;

	private String DeviceID;

	/**
	 * Name of the SharedPreferences file used by both Save_Preference and Get_Preference.
	 */
	private String sharedPrefsFile = "com.valvitra.zmm_preferences";

	public LocationClient mLocationClient = null;
	
	
	/**
	 * The listener is registered and the options are set before start(), so the first request
	 * already uses the 180000 ms span.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ShowLog(TAG, "Application onCreate... pid = " + android.os.Process.myPid());
		context = getApplicationContext();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		// 180000 ms is a three-minute interval between location requests.
		setLocationOption(180000);
		mLocationClient.start();

		PK_Version = getVersion(context);
		PK_Name = context.getPackageName(); // 包名

		OS_version = Build.VERSION.RELEASE;
		Mobile_type = Build.MODEL.toString();

		// The identifier is computed once per process and kept in DeviceID.
		DeviceID = GetDiviceID();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width comes first, for example "720x1280".
		Pixels = dm.widthPixels + "x" + dm.heightPixels;
	}

	public void Save_Preference(String Key, String Vaule) {
		SharedPreferences settings = getSharedPreferences(sharedPrefsFile,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Vaule);
		editor.commit();
	}

	public String Get_Preference(String Key) {
		SharedPreferences settings = getSharedPreferences(sharedPrefsFile,
				Context.MODE_PRIVATE);
		return settings.getString(Key, "");
	}

	/**
	 * 获取包名的最后一段
	 */
	public String getPK_Name() {
		String PK_Name = context.getPackageName(); // 包名
		// With no dot, lastIndexOf gives -1 and +1 gives 0, so the whole name is returned. For
		// example, "com.valvitra.zmm" gives "zmm".
		return PK_Name.substring(PK_Name.lastIndexOf(".") + 1);

	}

	// 获得手机码
	public String GetDiviceID() {
		// Tries the IMSI first, when the SIM is ready and a subscriber ID exists. Next it tries
		// the device ID prefixed with "IMEI", for example "abc" gives "IMEIABC". Otherwise it uses
		// the upper-cased MAC. Any exception inside the try replaces the result with "Error:" plus
		// the exception message.
		String myID = "";
		String imei = "";
		String imsi = "";

		String myMAC = GetLocalMacAddress().toUpperCase(); // 获取MAC地址

		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY
					&& mTelephonyMgr.getSubscriberId() != null) { // 有sim卡
				imsi = mTelephonyMgr.getSubscriberId().toUpperCase(); // 获取用户ID/IMSI
				myID = imsi;
			} else if (mTelephonyMgr.getDeviceId() != null) { // 无Sim卡时使用IMEI
				imei = "IMEI" + mTelephonyMgr.getDeviceId().toUpperCase(); // 获取IMEI
				myID = imei;
			} else {
				myID = myMAC; // 前面都没获取到，返回MAC
			}

		} catch (Exception e) {
			myID = "Error:" + e.getMessage().toString();// 主要是错误日志分析
			Log.e(" GetDiviceID()出错:", e.getMessage().toString());
			e.printStackTrace();
		}

		Log.i(TAG, "GetDiviceID()：imei=" + imei + ",imsi=" + imsi + ",MAC="
				+ myMAC + ",DID=" + myID);
		return myID;
	}

	// 获得手机MAC地址，作为手机码
	public String GetLocalMacAddress() {
		String s = "";
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A null MAC gives "", which GetDiviceID upper-cases to "".
		if (info.getMacAddress() == null) {
			// 郁闷，竟然不支持wifi
			Log.i(TAG, "郁闷，竟然不支持wifi,取不到MAC,返回空字符串");
			s = "";
		} else {
			Log.i(TAG, "取到info,返回MAC地址");
			s = info.getMacAddress();
		}

		return s;
	}

	// 标准MD5的32位 小写加密算法
	public static String MD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		// Each char is cast to a byte, which keeps only its low 8 bits. Text outside Latin-1
		// therefore hashes differently from its UTF-8 bytes, for example '中' (U+4E2D) becomes
		// 0x2D.
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// The mask turns the signed byte into 0..255. Values below 16 get a leading zero, so
			// each byte becomes two hex digits (0x0A gives "0a") and the result is always 32
			// characters.
			int val = md5Bytes[i] & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}

		return hexValue.toString();

	}

	public static String encryptMD5(String str) {
		char[] a = str.toCharArray();
		for (int i = 0; i < a.length; i++) {
			// XORs each char with 'l' (0x6C), so applying the method twice restores the input. For
			// example 'a' (0x61) becomes 0x0D.
			a[i] ^= 'l';
		}
		return new String(a);
	}

	/**
	 * 压缩字符串
	 */
	public static String compress(String str) throws IOException {
		// Null or empty input is returned unchanged, and uncompress treats it the same way.
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		// getBytes uses the platform default charset, which is UTF-8 on Android, and uncompress
		// decodes with the same default.
		gzip.write(str.getBytes());
		gzip.close();

		// ISO-8859-1 maps every byte to exactly one char in 0..255. uncompress relies on this to
		// get the exact gzip bytes back with getBytes("ISO-8859-1").
		return out.toString("ISO-8859-1");
	}

	/**
	 * 解压字符串
	 */
	public static String uncompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(
				str.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		// read returns -1 at the end of the stream. Until then, chunks of up to 256 bytes are
		// copied.
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}

		return out.toString();
	}

	/**
	 * 获取当前应用程序版本
	 */
	public static String getVersion(Context context) {
		String version = "Unknown";
		if (context == null) {
			return version;
		}

		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

			// 如果是测试版本，就需要特别标识了
			if (version.contains(" + ")) {
				version = version.substring(0, version.indexOf(" + "));
				version += "b";
			}
		} catch (PackageManager.NameNotFoundException e) {
			return version;
		}
		return version;
	}

	/**
	 * Returns "unAvailable" when there is no usable active network and "WIFI" when Wi-Fi is
	 * connected. When the mobile network is connected it returns the NetStatus name of the radio
	 * type, and otherwise it returns "unknow".
	 */
	public String CheckNetworkType() {
		String net_type_str = "unknow";
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			net_type_str = "unAvailable";
			return net_type_str;
		}

		NetworkInfo.State state = connManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == state) {
			net_type_str = "WIFI";
		} else {
			state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState();
			if (NetworkInfo.State.CONNECTED == state) {
				// The manager is kept in the mTelephonyMgr field rather than a local variable.
				mTelephonyMgr = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
				net_type_str = NetStatus(mTelephonyMgr.getNetworkType());

			}
		}
		return net_type_str;
	}

	TelephonyManager mTelephonyMgr;

	/**
	 * Names each TelephonyManager NETWORK_TYPE_* code below; any other code gives "unknow".
	 */
	public String NetStatus(int Net_TypeCode) {
		String net_type_str = "unknow";

		switch (Net_TypeCode) {
		// The unknown network type gets its own label, which is distinct from the "unknow" default
		// for unlisted codes.
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			net_type_str = "Code 0";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			net_type_str = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			net_type_str = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			net_type_str = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			net_type_str = "CDMA"; // cdma (电信)
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			net_type_str = "EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			net_type_str = "EVDO+";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			net_type_str = "1xRTT";
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA:
			net_type_str = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			net_type_str = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			net_type_str = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			net_type_str = "HSPA+";
			break;

		default:
			break;
		}
		return net_type_str;
	}

	// 定位SDK END ---------------------------------------------------

	public TextView AddrView; // 主界面的显示位置信息
	public TextView eMoneyView;
	public TextView DiamondView;
	public String LastAddr = ""; // 最后位置
	public String City = "";
	public String District = "";
	private float LastLatitude = 0;
	private float LastLongitude = 0;

	public String TipMsg = "";
	public MyLocationListenner myListener = new MyLocationListenner();
	public NotifyLister mNotifyer = null;

	/**
	 * Message 0 redraws AddrView from City and District. Message 2 reads the "eMoney" and
	 * "Diamond" strings from the message bundle into the balance views. Any other code only
	 * reaches super.handleMessage.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle msgBundle = msg.getData();
			switch (msg.what) {
			case 0:
				if (AddrView != null && City != null && District != null) {
					// For example, City "北京市" and District "朝阳区" show "搜索范围：北京朝阳区". "市" is
					// stripped from both parts and "县" from the district.
					AddrView.setText("搜索范围：" + City.replace("市", "")
							+ District.replace("市", "").replace("县", ""));
				}
				break;
			case 2:
				// 更新首页面
				String eMoney = msgBundle.getString("eMoney");
				String Diamond = msgBundle.getString("Diamond");

				Log.i(TAG, "更新主界面余额:" + eMoney + " 金币" + Diamond + "钻");

				// Each view is updated only once something has assigned it, so the message can
				// arrive before the screen exists.
				if (eMoneyView != null) {
					eMoneyView.setText(eMoney);
				}
				if (DiamondView != null) {
					DiamondView.setText(Diamond);
				}
				break;
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Requires mLocationClient to exist already, because the options are applied to it directly.
	 * ScanTime is the request interval in milliseconds.
	 */
	private void setLocationOption(int ScanTime) {
		Log.i(TAG, "设置定位参数：setLocationOption");
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开GPS

		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setServiceName("com.baidu.location.obvelia_service_v3.3");// 设置发起定位请求的客户端应用的标识
		option.setPoiExtraInfo(true);// 需要POI信息，与BDLocation.getPoi()配合使用
		option.setAddrType("all");// 返回的定位结果包含地址信息

		option.setScanSpan(ScanTime);// 设置发起定位请求的间隔时间,ms
		option.setPriority(2);// 设置定位优先级

		option.setPoiNumber(10); // 返回Poi结果数量
		option.disableCache(true);// 设置是否使用缓存
		mLocationClient.setLocOption(option);// 设置定位参数
	}

	// START *********************************** 日志工作 ***********************************
	public void ShowLog(String Tag, String Msg) {
		// Every ShowLog call logs at info level under the given tag.
		Log.i(Tag, Msg);
	}
	// END*
}
