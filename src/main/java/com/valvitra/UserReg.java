/*
 * A form that checks the nick on the UI thread and posts nick, contact and mood with Main's
 * account id from a worker thread. Whatever comes back is shown through handler. On success the
 * server's answer text is shown as it is; when the post throws, a fixed failure text is shown
 * instead.
 */
package com.valvitra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valvitra.zmm_vgirl.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the user's nick, contact and mood for the account at the server.
 */
public class UserReg extends Activity {
	private static final String TAG = "UserReg";
	private static final String RegUrl = "http://service.example:8060/app_pay/user_reg.php";
	private EditText NickName, Contact, Mood;

	/**
	 * Built on the UI thread, so toasts sent from the worker show there; what is ignored and obj
	 * must be a String.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(UserReg.this, (String) msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reg);
		NickName = (EditText) findViewById(R.id.NickName);
		Contact = (EditText) findViewById(R.id.Contact);
		Mood = (EditText) findViewById(R.id.Mood);
		findViewById(R.id.btn_400Submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The nick is trimmed, so one made only of spaces counts as empty and nothing is
				// posted.
				final String nick = NickName.getText().toString().trim();
				if (nick.equals("")) {
					Toast.makeText(UserReg.this, "请填写昵称", Toast.LENGTH_SHORT).show();
					return;
				}
				// The field texts are read on the UI thread before the worker starts; the worker
				// only sends the finished list.
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Needs Main._instance for the account id.
				params.add(new BasicNameValuePair("DeviceID", Main._instance.UserAccount));
				params.add(new BasicNameValuePair("NickName", nick));
				params.add(new BasicNameValuePair("Contact", Contact.getText().toString().trim()));
				params.add(new BasicNameValuePair("Mood", Mood.getText().toString().trim()));
				new Thread() {
					public void run() {
						String result;
						try {
							result = DeviceManager.PostForm(RegUrl, params);
						} catch (Exception e) {
							Log.e(TAG, "注册出错：" + e);
							result = "注册失败，请检查网络";
						}
						handler.obtainMessage(0, result).sendToTarget();
					}
				}.start();
			}
		});
		findViewById(R.id.btn_400Cacel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the form; nothing is sent.
				finish();
			}
		});
	}
}
