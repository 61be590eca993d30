/*
 * Receives the purchase SDK's callbacks and turns their status codes into result text, which is
 * printed to standard output. Init completion goes to Obvelia._instance and is posted to the
 * IAPHandler as an INIT_FINISH message. Billing completion always hands the trade ID to
 * Main._instance.Get_Balance. Query and unsubscribe completions close the progress dialog on the
 * Main context, and the download and apply hooks do nothing.
 */
package com.valvitra;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.obvelia.sipua.ui.Obvelia;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";
	@SuppressWarnings("unused")
	private final String PostBillResultURL = "http://pay.example/app_pay/submit_pay_result_kanxiang.php";
	private Main context;
	private IAPHandler iapHandler;

	/**
	 * The context must be a Main instance, because the cast throws ClassCastException otherwise;
	 * the query and unsubscribe callbacks rely on it for dismissProgressDialog.
	 */
	public IAPListener(Context context, IAPHandler iapHandler) {
		this.context = (Main) context;
		this.iapHandler = iapHandler;
	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int arg0, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + arg0);
		String result = "订购结果：订购成功";
		iapHandler.obtainMessage(10001);
		// Stays null unless the status is 102 or 104, the map is non-null and it holds a TradeID;
		// the value is passed to Get_Balance as it stands in every case.
		String tradeID = null;
		if ((arg0 == 102) || (arg0 == 104)) {
			/*
			 * 当返回为102或者104时，可以获取leftday, orderId, paycode, tradeID, ordertype
			 */
			String leftday = null;
			String orderId = null;
			String paycode = null;
			String ordertype = null;
			if (arg1 != null) {
				leftday = (String) arg1.get("LeftDay");
				// Each field is appended only when present and not blank after trimming, so an
				// OrderId of "A1" with a blank LeftDay adds just ",OrderID ： A1".
				if (leftday != null && leftday.trim().length() != 0) {
					result += ",剩余时间 ： " + leftday;
				}
				orderId = (String) arg1.get("OrderId");
				if (orderId != null && orderId.trim().length() != 0) {
					result += ",OrderID ： " + orderId;
				}
				paycode = (String) arg1.get("Paycode");
				if (paycode != null && paycode.trim().length() != 0) {
					result += ",Paycode:" + paycode;
				}
				tradeID = (String) arg1.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0) {
					result += ",tradeID:" + tradeID;
				}
				ordertype = (String) arg1.get("OrderType");
				if (ordertype != null && ordertype.trim().length() != 0) {
					result += ",ORDERTYPE:" + ordertype;
				}
			}
		} else {
			// Any other status replaces the success text with the SDK's reason for that code, and
			// no map fields are read.
			result = "订购结果：" + Purchase.getReason(arg0);
		}
		System.out.println(result);
		
		//提交支付成功的TradeID
		Main._instance.Get_Balance(tradeID,0);
	
		System.out.println(result);
	}
	
	@Override
	public void onInitFinish(int arg0) {
		Log.i(TAG, "Init finish, status code = " + arg0);
		Obvelia._instance.IAPInitFinish(arg0);
		// obtainMessage binds the message to iapHandler, so sendToTarget delivers the result text
		// in msg.obj to that handler's handleMessage on the handler's thread.
		Message msg = iapHandler.obtainMessage(IAPHandler.INIT_FINISH);
		String result = "初始化结果：" + Purchase.getReason(arg0);
		msg.obj = result;
		msg.sendToTarget();
	}

	@Override
	public void onQueryFinish(int arg0, HashMap arg1) {
		Log.d(TAG, "license finish, status code = " + arg0);
		iapHandler.obtainMessage(10002);
		String result = "查询成功,该商品已购买";
		// Only status 101 keeps the success text and reads the map; unlike onBillingFinish, the
		// map is dereferenced here without a null check.
		if (arg0 != 101) {
			result = "查询结果：" + Purchase.getReason(arg0);
		} else {

			/*
			 * 当返回为101时，可以获取orderId,paycode,leftday
			 */
			String leftday = null;
			String orderId = null;
			String paycode = null;
			leftday = (String) arg1.get("LeftDay");
			if (leftday != null && leftday.trim().length() != 0) {
				result += ",剩余时间 ： " + leftday;
			}
			orderId = (String) arg1.get("OrderId");
			if (orderId != null && orderId.trim().length() != 0) {
				result += ",OrderID ： " + orderId;
			}
			paycode = (String) arg1.get("Paycode");
			if (paycode != null && paycode.trim().length() != 0) {
				result += ",Paycode:" + paycode;
			}
		}
		System.out.println(result);
		// Runs for every status, so the dialog closes whether the query succeeded or not.
		context.dismissProgressDialog();
	}

	@Override
	public void onUnsubscribeFinish(int arg0) {
		String result = "退订结果：" + Purchase.getReason(arg0);
		
		System.out.println(result);
		context.dismissProgressDialog();
	}
}
