// Stand-in for the China Mobile MM purchase SDK's Purchase: init always succeeds, an order stays
// unpaid unless a test called payNextOrder first. Answers come on the main looper.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int ORDER_UNPAID = 401;

	private static final Purchase instance = new Purchase();
	private static String nextTradeID;

	public static Purchase getInstance() {
		return instance;
	}

	/** Test only: the next order is paid, with this trade id. */
	public static synchronized void payNextOrder(String tradeID) {
		nextTradeID = tradeID;
	}

	public void init(Context context, OnPurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinish(INIT_OK));
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		String tradeID;
		synchronized (Purchase.class) {
			tradeID = nextTradeID;
			nextTradeID = null;
		}
		HashMap<String, String> result = null;
		if (tradeID != null) {
			result = new HashMap<String, String>();
			result.put("Paycode", paycode);
			result.put("TradeID", tradeID);
			result.put("OrderId", "ORDER-" + tradeID);
		}
		int code = tradeID != null ? ORDER_OK : ORDER_UNPAID;
		HashMap<String, String> map = result;
		new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(code, map));
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		case ORDER_UNPAID:
			return "未付费，订购未完成";
		default:
			return "未知错误(" + code + ")";
		}
	}
}
