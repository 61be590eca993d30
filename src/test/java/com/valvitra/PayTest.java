/*
 * Exercises the coin-purchase paths, where the simulated SIM decides which flow Main.Charge
 * offers. One SIM orders paycodes through the mm Purchase SDK, another pays through the telecom
 * dialog, and with no SIM the app goes to Alipay. Each test opens the charge dialog through the
 * charge helper, clicks a price button and checks the orders placed, toasts shown, activities
 * started and coins the test server holds. Purchase.payNextOrder is static state that lets the
 * next order be paid. It and the subscriber id are reset after every test.
 */
package com.valvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.shadows.DeviceSim;
import com.valvitra.zmm_vgirl.R;

import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvelia.sipua.ui.Settings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSim.class)
public class PayTest extends AppRun {
	/**
	 * A pending paid-order id left over here would make the first order of the next test succeed.
	 */
	@After
	public void resetPayments() {
		Purchase.payNextOrder(null);
		sim(null);
	}

	/**
	 * Marks the SIM ready and sets the subscriber id; passing null leaves the SIM ready with no
	 * id.
	 */
	private static void sim(String imsi) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
	}

	/**
	 * Drains the application's started-activity queue up to the first intent for the given class,
	 * discarding everything before it; a second call for the same class therefore finds the next
	 * start of that class.
	 */
	private static Intent started(Class<?> activity) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(activity.getName()))
				return intent;
		// fail throws, so the return below only satisfies the method's return type.
		fail("not started: " + activity.getSimpleName());
		return null;
	}

	/**
	 * Opens the charge dialog and checks it is showing with the given title, so each caller works
	 * on the dialog this Charge call just created.
	 */
	private static Dialog charge(Main main, String tips) {
		main.Charge(tips);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(tips, ((TextView) dialog.findViewById(R.id.tv_pay_title)).getText().toString());
		return dialog;
	}

	/**
	 * Counts IAPListener log lines ending in status code 401, the answer each order gets while no
	 * paid order is queued; the six unpaid orders below must yield six such lines.
	 */
	private static long unpaidAnswers() {
		return ShadowLog.getLogsForTag("IAPListener").stream().filter(l -> l.msg.endsWith("status code = 401")).count();
	}

	@Test
	public void billingInitReachesObveliaAndShowsItsResult() {
		startApp();
		waitFor(() -> ShadowToast.showedToast("初始化结果：初始化成功"));
		// Consumes the first Settings start so the next call reaches the one that carries the
		// StartFtom extra.
		started(Settings.class);
		// the second Settings start comes from IAPInitFinish
		assertEquals("AutoSet", started(Settings.class).getStringExtra("StartFtom"));
	}

	/**
	 * Six buttons each close the dialog and order a paycode. Unpaid, all six get 401 answers and
	 * the balance stays at 40. Once an order is paid, one click raises both purchase toasts.
	 * Closing the dialog orders nothing, and the Alipay button disappears once Keys.OpenVideo is
	 * VIDEO_NO.
	 */
	@Test
	public void chinaMobileOrdersEachPaycodeThroughTheMmDialog() {
		sim("460001234567890");
		Main main = startApp();
		assertEquals("中国移动", main.Operater);
		List<String> ordered = new ArrayList<String>();
		// Replaces the private mPurchase field with a subclass that records each paycode and then
		// runs the real order, so logging and toasts still happen.
		ReflectionHelpers.setField(main, "mPurchase", new Purchase() {
			@Override
			public void order(Context context, String paycode, OnPurchaseListener listener) {
				ordered.add(paycode);
				super.order(context, paycode, listener);
			}
		});
		// A nonzero starting balance lets the test see that unpaid orders leave both the displayed
		// balance and the server at 40.
		server.setCoins(main.UserAccount, 40);
		int[] buttons = { R.id.btn_charge_3yuan, R.id.btn_charge_5yuan, R.id.btn_charge_10yuan,
				R.id.btn_charge_15yuan, R.id.btn_charge_20yuan, R.id.btn_charge_30yuan };
		for (int i = 0; i < buttons.length; i++) {
			Dialog dialog = charge(main, "余额不足，请充值");
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_alipay).getVisibility());
			dialog.findViewById(buttons[i]).performClick();
			assertFalse(dialog.isShowing());
			// The paycode ends in the button's position plus one: i = 0 gives suffix 1, i = 5
			// gives suffix 6.
			assertEquals("3000088377230" + (i + 1), ordered.get(i));
		}
		waitFor(() -> unpaidAnswers() == buttons.length);
		waitFor(() -> main.User_Balance.getText().toString().equals("40"));
		assertEquals(40, server.coins(main.UserAccount));
		assertFalse(ShadowToast.showedToast("购买已产生，稍后刷新余额"));

		// Queues order id T1 so the next order is paid; the 10-yuan button, third in the list,
		// orders the paycode ending in 3.
		Purchase.payNextOrder("T1");
		charge(main, "购买").findViewById(R.id.btn_charge_10yuan).performClick();
		waitFor(() -> ShadowToast.showedToast("购买已产生，稍后刷新余额"));
		assertEquals("30000883772303", ordered.get(buttons.length));
		assertTrue(ShadowToast.showedToast("订单T1已收到，到账后刷新余额"));
		Toast toast = ShadowToast.getLatestToast();
		// The order toast's custom view holds the coin image as the first child of its
		// LinearLayout.
		ImageView logo = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
		assertEquals(R.drawable.money_2, shadowOf(logo.getDrawable()).getCreatedFromResId());

		Dialog closed = charge(main, "购买");
		closed.findViewById(R.id.btn_close).performClick();
		assertFalse(closed.isShowing());
		assertEquals(buttons.length + 1, ordered.size());
		charge(main, "购买").findViewById(R.id.btn_alipay).performClick();
		started(Alipay.class);
		// The dialog built after Keys.OpenVideo is changed shows the Alipay button as GONE, while
		// every earlier dialog showed it.
		Keys.OpenVideo = "VIDEO_NO";
		assertEquals(View.GONE, charge(main, "购买").findViewById(R.id.btn_alipay).getVisibility());
	}

	/**
	 * Each of five amounts closes the dialog. The telecom flow then answers with a not-completed
	 * toast naming the yuan and a billing code ending in the button's index, e.g. index 2 is 5
	 * yuan with code 90001732. No coins arrive, and the Alipay button still opens Alipay.
	 */
	@Test
	public void chinaTelecomPaysEachAmountThroughTheTelDialog() {
		sim("460031234567890");
		Main main = startApp();
		int[] buttons = { R.id.btn_charge_1yuan, R.id.btn_charge_2yuan, R.id.btn_charge_5yuan,
				R.id.btn_charge_10yuan, R.id.btn_charge_15yuan };
		int[] yuan = { 1, 2, 5, 10, 15 };
		for (int i = 0; i < buttons.length; i++) {
			Dialog dialog = charge(main, "购买金币");
			dialog.findViewById(buttons[i]).performClick();
			assertFalse(dialog.isShowing());
			// The wait must match this round's exact text, because the previous round's toast
			// would otherwise still be the latest.
			String answer = "电信支付未完成：" + yuan[i] + "元，计费代码9000173" + i;
			waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(0, server.coins(main.UserAccount));
		charge(main, "购买金币").findViewById(R.id.btn_alipay).performClick();
		started(Alipay.class);
	}

	/**
	 * With no SIM, Charge starts Alipay directly. Its list holds four products, the second being
	 * 500 coins for 5 yuan, and buying it ends in a not-completed toast. The video tab's AliPay
	 * call goes the same way with its own subject and price, and no coins are credited.
	 */
	@Test
	public void otherOperatorsPayProductsThroughAlipay() {
		Main main = startApp();
		main.Charge("余额不足，请充值");
		Alipay alipay = Robolectric.buildActivity(Alipay.class, started(Alipay.class)).setup().get();
		ListView list = (ListView) alipay.findViewById(R.id.list_view);
		ListAdapter adapter = list.getAdapter();
		assertEquals(4, adapter.getCount());
		View row = adapter.getView(1, null, list);
		assertEquals("500金币", ((TextView) row.findViewById(R.id.subject)).getText().toString());
		assertEquals("5", ((TextView) row.findViewById(R.id.price)).getText().toString());
		assertEquals("购买500金币", ((TextView) row.findViewById(R.id.body)).getText().toString());
		// Clicks row 1, passing 1 as both position and id.
		list.performItemClick(row, 1, 1);
		waitFor(() -> "支付宝支付未完成：500金币，5元".equals(ShadowToast.getTextOfLatestToast()));

		main.findViewById(R.id.rbt_free_show).performClick();
		AgentList videos = (AgentList) main.getCurrentActivity();
		assertNotNull(videos);
		videos.AliPay("VIP视频", 3);
		Robolectric.buildActivity(Alipay.class, started(Alipay.class)).setup();
		waitFor(() -> "支付宝支付未完成：VIP视频，3元".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.coins(main.UserAccount));
	}
}
