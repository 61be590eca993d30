/*
 * The tab activity holding the header and two tabs. It keeps the account id, reads the balance and
 * routes coin purchases. Get_Balance runs on a worker thread and hands its result to the chat
 * activity as message 2, and to the video list when it is open. Charge chooses a payment path from
 * Operater. IAP_Order and Tel_IAP_Pay call the operator SDKs, and their results also lead back to
 * Get_Balance.
 */
package com.valvitra;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.zmm_vgirl.R;

import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.obvelia.sipua.ui.Obvelia;

import telecom.billing.TelecomPay;

/**
 * The main screen: a header with the balance and the location over two tabs, the chat hosts
 * (Obvelia) and the videos (AgentList). It holds the account and the buying of coins.
 */
@SuppressWarnings("deprecation")
public class Main extends TabActivity {
	private static final String TAG = "Main";
	private static final String BalanceUrl = "http://service.example:8060/app_pay/get_balance.php";
	/**
	 * Set in onCreate and reached by other classes for the account, the balance and Charge; null
	 * until Main is created.
	 */
	public static Main _instance = null;
	public int eMoney = 0;
	/**
	 * Copied from the chat activity in onCreate; Charge compares it with operator names.
	 */
	public String Operater = "";
	public String UserAccount = "";
	public TextView User_Balance;
	private ProgressDialog mProgressDialog = null;
	private Purchase mPurchase;
	private IAPListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_instance = this;
		Location app = (Location) getApplication();
		UserAccount = app.GetDiviceID();
		User_Balance = (TextView) findViewById(R.id.balance);
		// Gives the application the header's location view.
		app.AddrView = (TextView) findViewById(R.id.str_location);

		final TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("mm_talk").setIndicator("聊天")
				.setContent(new Intent(this, Obvelia.class)));
		tabHost.addTab(tabHost.newTabSpec("free_show").setIndicator("视频")
				.setContent(new Intent(this, AgentList.class)));
		// Relies on Obvelia._instance being set by the time the tabs have been added.
		Operater = Obvelia._instance.Operater;
		((RadioGroup) findViewById(R.id.main_radio)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the free-show button selects tab 1; any other checked id goes back to the
				// chat tab.
				tabHost.setCurrentTab(checkedId == R.id.rbt_free_show ? 1 : 0);
			}
		});

		// The SDK is initialised once with this listener, whose handler shows the init text;
		// IAP_Order reuses the same listener.
		mListener = new IAPListener(this, new IAPHandler(this));
		mPurchase = Purchase.getInstance();
		mPurchase.init(this, mListener);
	}

	/**
	 * Reads the balance for the account; TradeID names a purchase just made, or is empty.
	 */
	public void Get_Balance(final String TradeID, int Retry) {
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("DeviceID", UserAccount));
				// A null TradeID is sent as an empty string.
				params.add(new BasicNameValuePair("TradeID", TradeID == null ? "" : TradeID));
				try {
					String result = DeviceManager.PostForm(BalanceUrl, params);
					JSONObject json = new JSONObject(result);
					eMoney = json.getInt("eMoney");
					// Both copies are updated so gift checks against Keys see the new balance.
					Keys.eMoney = eMoney;
					Bundle bundle = new Bundle();
					bundle.putInt("eMoney", eMoney);
					bundle.putInt("Diamond", json.getInt("Diamond"));
					bundle.putString("TradeID", TradeID);
					bundle.putString("PushMessage", json.getString("PushMessage"));
					// Every key is read before this message is built, so a missing key means no
					// message at all; the chat activity gets eMoney, Diamond, TradeID and
					// PushMessage in the message data.
					Message m = Obvelia._instance.handler.obtainMessage(2);
					m.setData(bundle);
					m.sendToTarget();
					if (AgentList._instance != null)
						AgentList._instance.Load_Balance_Finish(result);
				} catch (Exception e) {
					// Failures are only logged; neither tab hears about them.
					Log.e(TAG, "读取余额出错：" + e);
				}
			}
		}.start();
	}

	/**
	 * Offers coins the way the SIM's operator sells them.
	 */
	public void Charge(String Tips) {
		Log.i(TAG, "购买，根据运营商进行判断：" + Operater);
		// An exact match on the operator name picks the payment path: one name opens the telecom
		// dialog, another the GMCC dialog with Tips, and anything else, including an empty
		// Operater, opens Alipay.
		if (Operater.equals("中国电信")) {
			new PAY_Dialog_Tel(this, "购买金币", "Main").show();
		} else if (Operater.equals("中国移动")) {
			new PAY_Dialog_GMCC(this, Tips, "Main").show();
		} else {
			startActivity(new Intent(this, Alipay.class));
		}
	}

	public void IAP_Order(String Paycode) {
		Log.i(TAG, "订购：" + Paycode);
		// The result comes back to mListener.
		mPurchase.order(this, Paycode, mListener);
	}

	public void Tel_IAP_Pay(int Yuan, String Code, String From) {
		Log.i(TAG, "电信支付：" + Yuan + "元," + Code + ",From = " + From);
		TelecomPay.pay(this, Yuan, Code, new TelecomPay.Callback() {
			@Override
			public void onResult(boolean paid, String message) {
				Toast.makeText(Main.this, message, Toast.LENGTH_LONG).show();
				// The balance is reread whether or not the payment succeeded.
				Get_Balance("", 0);
			}
		});
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
