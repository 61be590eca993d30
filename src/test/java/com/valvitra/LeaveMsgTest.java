/*
 * Drives the leave-a-message screen end to end under Robolectric. Each test starts the app through
 * AppRun and clicks the message button on the Obvelia view to launch Leave_Msg. It then fills the
 * message and phone fields, submits, reads the answer from the latest alert dialog and checks what
 * the test server recorded. The helpers are used in order: open, then fill, then shown or
 * answered. The subscriber id set by the gift test is cleared after every test so it does not
 * carry into the next one.
 */
package com.valvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.shadows.DeviceSim;
import com.valvitra.zmm_vgirl.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvelia.sipua.ui.Obvelia;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSim.class)
public class LeaveMsgTest extends AppRun {
	/**
	 * Fetched from the Robolectric application each time, so the shadow being configured belongs
	 * to the same TelephonyManager the test reads back.
	 */
	private TelephonyManager phone() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Runs after every test and undoes the subscriber id that giftNeedsCoinsThenGoesWithTheMessage
	 * sets.
	 */
	@After
	public void noSim() {
		shadowOf(phone()).setSubscriberId(null);
	}

	/**
	 * Clicks the leave-message button, then drains the started-activity queue until the Leave_Msg
	 * intent turns up, discarding any activities started earlier by startApp; that intent is built
	 * into a fully set-up activity.
	 */
	private static Leave_Msg open() {
		Obvelia._instance.findViewById(R.id.btn_leave_a_message).performClick();
		Intent intent;
		while ((intent = shadowOf(Obvelia._instance).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(Leave_Msg.class.getName()))
				return Robolectric.buildActivity(Leave_Msg.class, intent).setup().get();
		// fail throws an AssertionError, so the return below is never reached; it is there only
		// because the method must return a value.
		fail("Leave_Msg not started");
		return null;
	}

	/**
	 * Each call overwrites both fields before submitting, so one Leave_Msg instance can be reused
	 * for several validation rounds in a row.
	 */
	private static void fill(Leave_Msg leave, String msg, String phone) {
		((EditText) leave.findViewById(R.id.mm_EditMsg)).setText(msg);
		((EditText) leave.findViewById(R.id.mm_PhoneNum)).setText(phone);
		leave.findViewById(R.id.btnSubmitMsg).performClick();
	}

	/**
	 * String.valueOf turns a null message into the text "null" instead of throwing, so a waitFor
	 * that compares against this keeps polling rather than crashing.
	 */
	private static String shown() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Waits for the expected answer, checks that the waiting dialog myDialog has been closed by
	 * then, and confirms with the positive button; idling the main looper lets the work queued by
	 * that click run before isFinishing is checked.
	 */
	private static void answered(Leave_Msg leave, String answer) {
		waitFor(() -> answer.equals(shown()));
		assertFalse(leave.myDialog.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leave.isFinishing());
	}

	/**
	 * Walks the validation in order, then sends without a gift: each bad input gets its own alert,
	 * and only a valid number brings the gift question.
	 */
	@Test
	public void checksMessageAndPhoneThenSendsWithoutGiftWhenTold() {
		Main main = startApp();
		Leave_Msg leave = open();
		fill(leave, "", "");
		// The message is checked before the phone, so with both fields empty only the message
		// alert appears.
		assertEquals("亲，还没给我留下片言只字~", shown());
		fill(leave, "想你了", "");
		assertEquals("亲，请留下手机号码以便联系", shown());
		// Eleven digits are not enough on their own: 12345678901 is rejected here while
		// 13812345678 passes below, so the check looks at more than length.
		fill(leave, "想你了", "12345678901");
		assertEquals("12345678901请输入正确的手机号码", shown());

		fill(leave, "想你了", "13812345678");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要向妹子送礼吗？", shadowOf(ask).getTitle().toString());
		// Nothing is posted until the gift question is answered; the negative button then sends
		// the message with GiftMoney 0.
		assertTrue(server.messages.isEmpty());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		answered(leave, "留言已送达小雨");
		// The first recorded post carries agent 1001, Main's UserAccount as DeviceID and the two
		// typed fields.
		Map<String, String> sent = server.messages.get(0);
		assertEquals("1001", sent.get("AgentID"));
		assertEquals(main.UserAccount, sent.get("DeviceID"));
		assertEquals("13812345678", sent.get("Phone"));
		assertEquals("想你了", sent.get("Msg"));
		assertEquals("0", sent.get("GiftMoney"));
	}

	/**
	 * Gift choices are checked against the coin balance. With 0 coins the charge dialog shows its
	 * never-bought title. With 150 coins, radio2 still falls short, while radio1's 100-coin rose
	 * is accepted. Sending then deducts 100 and leaves 50, both in the answer text and on the
	 * server.
	 */
	@Test
	public void giftNeedsCoinsThenGoesWithTheMessage() {
		// The SIM is made ready before startApp, and the charge dialog the test then expects is
		// PAY_Dialog_GMCC.
		shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone()).setSubscriberId("460001234567890");
		Main main = startApp();
		Leave_Msg leave = open();
		leave.findViewById(R.id.radio1).performClick();
		Dialog charge = ShadowDialog.getLatestDialog();
		assertTrue(charge instanceof PAY_Dialog_GMCC);
		assertEquals("亲~您还没有购买过，请选购吧", ((TextView) charge.findViewById(R.id.tv_pay_title)).getText().toString());
		charge.findViewById(R.id.btn_close).performClick();

		server.setCoins(main.UserAccount, 150);
		// Get_Balance asks the server for the balance, and eMoney only changes once the reply has
		// been handled, hence the wait before choosing again.
		main.Get_Balance("", 0);
		waitFor(() -> main.eMoney == 150);
		leave.findViewById(R.id.radio2).performClick();
		charge = ShadowDialog.getLatestDialog();
		assertEquals("金币不足，请购买", ((TextView) charge.findViewById(R.id.tv_pay_title)).getText().toString());
		charge.findViewById(R.id.btn_close).performClick();

		leave.findViewById(R.id.radio1).performClick();
		assertEquals("价值100金币的：玫瑰\n\n亲~ 谢谢您的礼物！", ShadowToast.getTextOfLatestToast());
		Toast toast = ShadowToast.getLatestToast();
		// The gift toast uses a custom LinearLayout whose first child is the gift image.
		ImageView gift = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
		assertEquals(R.drawable.rose, shadowOf(gift.getDrawable()).getCreatedFromResId());

		fill(leave, "送你玫瑰", "15912345678");
		answered(leave, "留言已送达小雨，送出玫瑰，扣除100金币，余额50");
		assertEquals("玫瑰", server.messages.get(0).get("GiftName"));
		assertEquals("100", server.messages.get(0).get("GiftMoney"));
		assertEquals(50, server.coins(main.UserAccount));
	}

	/**
	 * With the server stopped, submitting and declining the gift leaves myDialog showing until the
	 * request gives up. The timeout alert then replaces it, AgentOK stays false and the activity
	 * is not finishing.
	 */
	@Test
	public void serverDownShowsTheTimeout() {
		startApp();
		Leave_Msg leave = open();
		server.stop();
		fill(leave, "在吗", "18612345678");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the click's queued work, so myDialog is already showing when it is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leave.myDialog.isShowing());
		waitFor(() -> "读取数据超时".equals(shown()));
		assertFalse(leave.myDialog.isShowing());
		assertFalse(leave.AgentOK);
		assertFalse(leave.isFinishing());
	}
}
