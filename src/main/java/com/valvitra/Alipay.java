/*
 * Lists coin products read from an XML resource and starts an Alipay payment for a tapped row, or
 * at once when the launching intent carries a BuyWhat extra. onCreate fills mProducts before
 * building the adapter. The click listener and the intent path both go through Pay, whose callback
 * shows the service's message and, only on success, asks Main for a fresh balance.
 */
package com.valvitra;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.valvitra.zmm_vgirl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import alipay.AlipayService;

/**
 * Buys coins through Alipay: the products of res/xml/products.xml, or the BuyWhat and Price that
 * the caller gives.
 */
public class Alipay extends Activity {
	private static final String TAG = "Alipay";
	/**
	 * One map per product element, keyed subject, body and price; the SimpleAdapter shares this
	 * list, so a row's position is also its index here.
	 */
	private List<Map<String, String>> mProducts = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay);
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.products);
			// The catch sits outside the loop, so a malformed file keeps the products read before
			// the error and drops the rest; a missing attribute is stored as null.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("product")) {
					Map<String, String> product = new HashMap<String, String>();
					product.put("subject", parser.getAttributeValue(null, "subject"));
					product.put("body", parser.getAttributeValue(null, "body"));
					product.put("price", parser.getAttributeValue(null, "price"));
					mProducts.add(product);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "读取商品出错：" + e);
		}
		ListView list = (ListView) findViewById(R.id.list_view);
		list.setAdapter(new SimpleAdapter(this, mProducts, R.layout.alipay_product_item,
				new String[] { "subject", "price", "body" }, new int[] { R.id.subject, R.id.price, R.id.body }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same keys the adapter shows are passed to Pay, so a tapped row pays exactly
				// what it displays.
				Map<String, String> product = mProducts.get(position);
				Pay(product.get("subject"), product.get("body"), product.get("price"));
			}
		});

		Bundle bundle = getIntent().getExtras();
		// The intent path runs only when BuyWhat is present; PayFrom is only logged.
		if (bundle != null && bundle.getString("BuyWhat") != null) {
			Log.i(TAG, "PayFrom = " + bundle.getString("PayFrom"));
			// BuyWhat serves as both subject and body, and a missing Price reads as 0 through
			// getInt, giving the string "0".
			Pay(bundle.getString("BuyWhat"), bundle.getString("BuyWhat"), String.valueOf(bundle.getInt("Price")));
		}
	}

	private void Pay(String Subject, String Body, String Price) {
		Log.i(TAG, "支付宝购买：" + Subject + "," + Price + "元");
		AlipayService.pay(this, Subject, Body, Price, new AlipayService.Callback() {
			@Override
			public void onResult(boolean paid, String message) {
				Toast.makeText(Alipay.this, message, Toast.LENGTH_LONG).show();
				// A failed payment only shows the message; a paid one rereads the balance with an
				// empty trade id.
				if (paid)
					Main._instance.Get_Balance("", 0);
			}
		});
	}
}
