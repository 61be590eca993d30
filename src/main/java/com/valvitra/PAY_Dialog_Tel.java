/*
 * A payment dialog that cannot be cancelled and offers five fixed charge amounts plus an Alipay
 * option and a close button. Every click dismisses the dialog. A charge button then calls
 * Main._instance.Tel_IAP_Pay with the amount in yuan, a fixed code and the FromActivity given at
 * construction. The Alipay button starts the Alipay activity, and unlike the other payment dialog
 * it is always shown.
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

public class PAY_Dialog_Tel extends Dialog implements
		android.view.View.OnClickListener {

	protected static final String TAG = "PAY_Dialog";
	private Context context;
	private String FromActivity;

	private Button BtnCharge1Yuan;
	private Button BtnCharge2Yuan;
	private Button BtnCharge5Yuan;
	private Button BtnCharge10Yuan;
	private Button BtnCharge15Yuan;
	private Button BtnCharge20Yuan;
	private Button BtnCharge30Yuan;
	private Button BtnPayByAlipay;
	private Button BtnClose;

	/**
	 * msg becomes the title. FromActivity is kept so that each charge request can report where the
	 * dialog was opened.
	 */
	public PAY_Dialog_Tel(Context context, String msg, String FromActivity) {
		super(context, R.style.gift_dialog);
		this.context = context;
		this.FromActivity = FromActivity;
		setContentView(R.layout.pay_tel);
		Log.i(TAG, "弹出充值窗口：" + msg + ",FromActivity = " + FromActivity);
		TextView text_msg = (TextView) findViewById(R.id.tv_pay_title);
		text_msg.setText(msg);

		BtnCharge1Yuan = (Button) findViewById(R.id.btn_charge_1yuan);
		BtnCharge2Yuan = (Button) findViewById(R.id.btn_charge_2yuan);
		BtnCharge5Yuan = (Button) findViewById(R.id.btn_charge_5yuan);
		BtnCharge10Yuan = (Button) findViewById(R.id.btn_charge_10yuan);
		BtnCharge15Yuan = (Button) findViewById(R.id.btn_charge_15yuan);

		BtnPayByAlipay = (Button) findViewById(R.id.btn_alipay);
		BtnClose = (Button) findViewById(R.id.btn_close);

		BtnCharge1Yuan.setOnClickListener(this);
		BtnCharge2Yuan.setOnClickListener(this);
		BtnCharge5Yuan.setOnClickListener(this);
		BtnCharge10Yuan.setOnClickListener(this);
		BtnCharge15Yuan.setOnClickListener(this);
		
		BtnPayByAlipay.setOnClickListener(this);

		BtnClose.setOnClickListener(this);

		// 阻止用户取消
		this.setCancelable(false);
		
	}
	
	/**
	 * The dialog is dismissed before the switch. The close button has no case of its own and ends
	 * at default.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
		case R.id.btn_charge_1yuan:
			Log.i(TAG, "购买：3元");
			// The first argument matches the button's amount in yuan. The fixed code and
			// FromActivity are passed along unchanged, and Main._instance must be set.
			Main._instance.Tel_IAP_Pay(1, "90001730", FromActivity);
			break;
		case R.id.btn_charge_2yuan:
			Log.i(TAG, "购买：3元");
			Main._instance.Tel_IAP_Pay(2, "90001731", FromActivity);
			break;
		case R.id.btn_charge_5yuan:
			Log.i(TAG, "购买：5元");
			Main._instance.Tel_IAP_Pay(5, "90001732", FromActivity);
			break;
		case R.id.btn_charge_10yuan:
			Log.i(TAG, "购买：10元");
			Main._instance.Tel_IAP_Pay(10, "90001733", FromActivity);
			break;
		case R.id.btn_charge_15yuan:
			Log.i(TAG, "购买：15元");
			Main._instance.Tel_IAP_Pay(15, "90001734", FromActivity);
			break;
		case R.id.btn_alipay:
			Log.i(TAG, "支付宝购买");
			Log.i(TAG, "使用支付宝、银行卡购买");
			Intent alipay_intent = new Intent();
			alipay_intent.setClass(context, Alipay.class);
			// The Alipay activity is started from the context passed to the constructor.
			context.startActivity(alipay_intent);
			break;
		default:
			break;
		}
	}

}
