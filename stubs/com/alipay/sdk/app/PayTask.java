package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing service's SDK, which is not rebuilt here: no payment can be made, and
 * every request is answered unpaid (the user left the payment, status 6001).
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("memo", "unpaid");
		result.put("result", "");
		return result;
	}
}
