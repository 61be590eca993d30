// Stand-in for the Alipay payment SDK: a payment stays unpaid unless a test called setPaid(true).
// The answer comes on the main looper.
package alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AlipayService {
	public interface Callback {
		void onResult(boolean paid, String message);
	}

	private static volatile boolean paid;

	/** Test only: whether later payments succeed. */
	public static void setPaid(boolean paid) {
		AlipayService.paid = paid;
	}

	public static void pay(Context context, String subject, String body, String price, Callback callback) {
		boolean ok = paid;
		String message = (ok ? "支付宝支付成功：" : "支付宝支付未完成：") + subject + "，" + price + "元";
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(ok, message));
	}
}
