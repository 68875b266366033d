/*
 * Stand-in for the China Mobile MM billing SDK: what an order's outcome is told to.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	public void onBillingFinish(int code, HashMap<String, String> result);
}
