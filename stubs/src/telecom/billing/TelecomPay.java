// Stand-in for China Telecom's billing SDK: a payment stays unpaid unless a test called setPaid(true).
// The answer comes on the main looper.
package telecom.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TelecomPay {
	public interface Callback {
		void onResult(boolean paid, String message);
	}

	private static volatile boolean paid;

	/** Test only: whether later payments succeed. */
	public static void setPaid(boolean paid) {
		TelecomPay.paid = paid;
	}

	public static void pay(Context context, int yuan, String code, Callback callback) {
		boolean ok = paid;
		String message = (ok ? "电信支付成功：" : "电信支付未完成：") + yuan + "元，计费代码" + code;
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(ok, message));
	}
}
