/*
 * Stand-in for the WeChat SDK. WeChat counts as installed only when the
 * package manager knows its package; a request is handed to that app, which
 * never answers here, so nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			private String mAppId = appId;

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean registerApp(String id) {
				mAppId = id;
				return isWXAppInstalled();
			}

			public boolean sendReq(PayReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setPackage(WECHAT_PACKAGE);
				intent.putExtra("appId", mAppId);
				intent.putExtra("partnerId", req.partnerId);
				intent.putExtra("prepayId", req.prepayId);
				intent.putExtra("packageValue", req.packageValue);
				intent.putExtra("nonceStr", req.nonceStr);
				intent.putExtra("timeStamp", req.timeStamp);
				intent.putExtra("sign", req.sign);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
