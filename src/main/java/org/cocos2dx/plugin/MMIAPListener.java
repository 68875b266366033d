/*
 * Receives billing results from the purchase SDK and passes them to the game through
 * IAPMMpay.payResult. Purchase.ORDER_OK becomes status 0 with a success message. Any other code
 * becomes status 1 with that code in the message.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * MM支付的购买监听，把订购结果通过IAPMMpay.payResult返回
 */
public class MMIAPListener implements OnPurchaseListener {
	private static final String LOG_TAG = "MMIAPListener";

	private Context mContext;
	private MMIAPHandler mHandler;

	public MMIAPListener(Context context, MMIAPHandler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void onBillingFinish(int code, HashMap<String, String> result) {
		Log.d(LOG_TAG, "billing finish, code: " + code);
		if (code == Purchase.ORDER_OK) {
			IAPMMpay.payResult(0, "支付成功");
		} else {
			IAPMMpay.payResult(1, "支付失败(" + code + ")");
		}
	}
}
