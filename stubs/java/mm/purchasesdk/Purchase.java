/*
 * Stand-in for the China Mobile MM billing SDK. No billing service is here:
 * every order answers unpaid, unless a test's own call of setOrderAnswer
 * says otherwise.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {
	public static final int ORDER_OK = 0;
	public static final int ORDER_UNPAID = 1;

	private static Purchase sInstance = null;
	private static int sOrderAnswer = ORDER_UNPAID;

	private String mAppId = "";

	public static Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public static void setOrderAnswer(int code) {
		sOrderAnswer = code;
	}

	public void setAppInfo(String appId, String appKey) {
		mAppId = appId;
	}

	public String order(Context context, String payCode, int count, String tradeId,
			boolean multi, OnPurchaseListener listener) {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("AppId", mAppId);
		result.put("PayCode", payCode);
		result.put("TradeId", tradeId);
		listener.onBillingFinish(sOrderAnswer, result);
		return tradeId;
	}
}
