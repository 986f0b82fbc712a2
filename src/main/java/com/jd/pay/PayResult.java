/*
 * Wraps a raw payment result map. getResultStatus returns null until parse runs, or if the map is
 * null or has no resultStatus.
 */
package com.jd.pay;

import java.util.Map;

// 支付结果
public class PayResult {
	private Map<String, String> rawResult;
	private String resultStatus;

	public PayResult(Map<String, String> rawResult) {
		this.rawResult = rawResult;
	}

	public void parse() {
		if (rawResult != null) {
			resultStatus = rawResult.get("resultStatus");
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
