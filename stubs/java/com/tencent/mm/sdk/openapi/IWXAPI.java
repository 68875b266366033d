/*
 * Stand-in for the WeChat SDK: the calls the pay plug-in makes.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
	public boolean isWXAppInstalled();

	public boolean registerApp(String appId);

	public boolean sendReq(PayReq req);
}
