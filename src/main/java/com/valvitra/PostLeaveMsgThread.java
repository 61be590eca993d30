/*
 * A thread that posts the leave-message form for a Leave_Msg screen and writes the answer back
 * into that screen's public fields. It needs Leave_Msg's intent to carry extras and Main to exist
 * for the account id. The screen learns of success only through message 1.
 */
package com.valvitra;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a message, and the gift chosen with it, to the host shown in Leave_Msg. The server's answer
 * goes to PostResult and handler message 1; on failure AgentOK stays false and the timeout shows.
 */
public class PostLeaveMsgThread extends Thread {
	private static final String TAG = "PostLeaveMsgThread";
	private Leave_Msg mLeaveMsg;
	private String Phone, Msg, GiftName;
	private int GiftMoney;

	public PostLeaveMsgThread(Leave_Msg leaveMsg, String Phone, String Msg, String GiftName, int GiftMoney) {
		mLeaveMsg = leaveMsg;
		this.Phone = Phone;
		this.Msg = Msg;
		this.GiftName = GiftName;
		this.GiftMoney = GiftMoney;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("AgentID", mLeaveMsg.AgentID));
		// NickName is taken from Leave_Msg's intent extras, which must be present.
		params.add(new BasicNameValuePair("NickName", mLeaveMsg.getIntent().getExtras().getString("NickName")));
		params.add(new BasicNameValuePair("DeviceID", Main._instance.UserAccount));
		params.add(new BasicNameValuePair("Phone", Phone));
		params.add(new BasicNameValuePair("Msg", Msg));
		params.add(new BasicNameValuePair("GiftName", GiftName));
		params.add(new BasicNameValuePair("GiftMoney", String.valueOf(GiftMoney)));
		try {
			// PostResult is set before AgentOK and the message, so the handler finds the answer
			// when message 1 arrives.
			mLeaveMsg.PostResult = DeviceManager.PostForm(mLeaveMsg.PostGift_Url, params);
			mLeaveMsg.AgentOK = true;
			mLeaveMsg.handler.sendEmptyMessage(1);
		} catch (Exception e) {
			// On failure nothing is signalled.
			Log.e(TAG, "提交留言出错：" + e);
		}
	}
}
