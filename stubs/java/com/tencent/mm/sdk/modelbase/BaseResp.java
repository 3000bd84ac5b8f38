// Stand-in for the old WeChat SDK: an answer from WeChat; type 5 is a payment.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
