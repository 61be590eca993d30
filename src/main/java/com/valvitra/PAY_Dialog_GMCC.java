/*
 * A payment dialog that cannot be cancelled and offers six fixed charge amounts, an Alipay option
 * and a close button. Any click dismisses the dialog first. A charge button then passes its fixed
 * product code to Main._instance.IAP_Order, and the Alipay button starts the Alipay activity from
 * the stored context. The Alipay button is hidden when Keys.OpenVideo ends with "NO".
 */
package com.valvitra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvitra.zmm_vgirl.R;

public class PAY_Dialog_GMCC extends Dialog implements
		android.view.View.OnClickListener {

	protected static final String TAG = "PAY_Dialog";
	private Context context;
	private String FromActivity;

	private Button BtnCharge1Yuan;
	private Button BtnCharge3Yuan;
	private Button BtnCharge5Yuan;
	private Button BtnCharge10Yuan;
	private Button BtnCharge15Yuan;
	private Button BtnCharge20Yuan;
	private Button BtnCharge30Yuan;
	private Button BtnPayByAlipay;
	private Button BtnClose;

	/**
	 * msg becomes the dialog title. FromActivity is stored and logged.
	 */
	public PAY_Dialog_GMCC(Context context, String msg, String FromActivity) {
		super(context, R.style.gift_dialog);
		this.context = context;
		this.FromActivity = FromActivity;
		setContentView(R.layout.pay_gmcc);
		Log.i(TAG, "弹出充值窗口：" + msg + ",FromActivity = " + FromActivity);
		TextView text_msg = (TextView) findViewById(R.id.tv_pay_title);
		text_msg.setText(msg);

		BtnCharge3Yuan = (Button) findViewById(R.id.btn_charge_3yuan);
		BtnCharge5Yuan = (Button) findViewById(R.id.btn_charge_5yuan);
		BtnCharge10Yuan = (Button) findViewById(R.id.btn_charge_10yuan);
		BtnCharge15Yuan = (Button) findViewById(R.id.btn_charge_15yuan);
		BtnCharge20Yuan = (Button) findViewById(R.id.btn_charge_20yuan);
		BtnCharge30Yuan = (Button) findViewById(R.id.btn_charge_30yuan);

		BtnPayByAlipay = (Button) findViewById(R.id.btn_alipay);
		BtnClose = (Button) findViewById(R.id.btn_close);

		BtnCharge3Yuan.setOnClickListener(this);
		BtnCharge5Yuan.setOnClickListener(this);
		BtnCharge10Yuan.setOnClickListener(this);
		BtnCharge15Yuan.setOnClickListener(this);
		BtnCharge20Yuan.setOnClickListener(this);
		BtnCharge30Yuan.setOnClickListener(this);
		BtnPayByAlipay.setOnClickListener(this);

		BtnClose.setOnClickListener(this);

		// 阻止用户取消
		this.setCancelable(false);
		
		// The check uses endsWith, so any value ending in "NO" hides the Alipay option.
		if (Keys.OpenVideo.endsWith("NO")) {
			BtnPayByAlipay.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the switch for every button. The close button therefore
		// needs no case and falls through to default.
		dismiss();
		switch (v.getId()) {
		case R.id.btn_charge_3yuan:
			Log.i(TAG, "购买：3元：30000883772301");
			// Main._instance must be set when a charge button is pressed, because it is used
			// without a null check.
			Main._instance.IAP_Order("30000883772301");
			break;
		case R.id.btn_charge_5yuan:
			Log.i(TAG, "购买：5元");
			Main._instance.IAP_Order("30000883772302");
			break;

		case R.id.btn_charge_10yuan:
			Log.i(TAG, "购买：10元");
			Main._instance.IAP_Order("30000883772303");
			break;
		case R.id.btn_charge_15yuan:
			Log.i(TAG, "购买：15元");
			Main._instance.IAP_Order("30000883772304");
			break;
		case R.id.btn_charge_20yuan:
			Log.i(TAG, "购买：20元");
			Main._instance.IAP_Order("30000883772305");
			break;
		case R.id.btn_charge_30yuan:
			Log.i(TAG, "购买：30元");
			Main._instance.IAP_Order("30000883772306");
			break;
		case R.id.btn_alipay:
			Log.i(TAG, "使用支付宝、银行卡购买");
			Intent alipay_intent = new Intent();
			alipay_intent.setClass(context, Alipay.class);
			// The stored constructor context is used to start Alipay after the dialog is gone.
			context.startActivity(alipay_intent);
			break;
		default:
			break;
		}
	}

}
