// Stand-in for the old WeChat SDK: WeChat is never installed, unless a test sets api.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	public static IWXAPI api;

	public static IWXAPI createWXAPI(Context c, String appId) {
		return api != null ? api : new IWXAPI() {
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return false;
			}

			public int getWXAppSupportAPI() {
				return 0;
			}
		};
	}
}
