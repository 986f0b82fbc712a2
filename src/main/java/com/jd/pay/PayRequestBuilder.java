/*
 * Assembles the parameters of a payment order, a URL-encoded query string of them, and a separate
 * signature string. buildPayParams fills a HashMap with fixed fields, a JSON biz_content carrying
 * the price and a new order number, and the current timestamp. buildUrlQuery joins the map in its
 * iteration order with each value encoded. sign joins the same pairs sorted by key without
 * encoding, signs that text with RsaSigner and returns "sign=" plus the encoded signature. The
 * useSHA256 flag given to buildPayParams sets sign_type, so the same flag should go to sign.
 */
package com.jd.pay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

// 支付请求builder
public class PayRequestBuilder {

	// 生成商户订单号
	private static String generateOutTradeNo() {
		String timestamppattern = "MMddHHmmss";
		SimpleDateFormat format = new SimpleDateFormat(timestamppattern,
				Locale.getDefault());
		Date currentTime = new Date();
		String formatDate = format.format(currentTime);
		int rand = 0;
		Random rand2 = new Random();
		rand = rand2.nextInt();
		String out_trade_no = formatDate + rand;
		// Ten timestamp digits plus the random int, cut to 15 characters: "0315142530" +
		// "123456789" gives "031514253012345".
		return out_trade_no.substring(0, 15); // 取前15位作为订单号
	}

	// 对参数进行url encode
	private static String encodeParam(String key, String value,
			boolean isEncoder) {
		StringBuilder pairBuilder = new StringBuilder();
		pairBuilder.append(key).append("=");
		if (isEncoder) {
			try {
				// If UTF-8 were unavailable, the raw value would be appended instead.
				pairBuilder.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				pairBuilder.append(value);
			}

		} else {
			pairBuilder.append(value);
		}
		return pairBuilder.toString();
	}

	public static String buildUrlQuery(Map<String, String> map) {
		List<String> keys = new ArrayList<String>(map.keySet());
		StringBuilder queryBuilder = new StringBuilder();
		// Every pair except the last is followed by "&"; an empty map makes keys.get(-1) below
		// throw.
		for (int i = 0; i < keys.size() - 1; i++) {
			String key = keys.get(i);
			String value = map.get(key);
			queryBuilder.append(encodeParam(key, value, true)).append("&");
		}
		String lastKey = keys.get(keys.size() - 1);
		String lastValue = map.get(lastKey);
		queryBuilder.append(encodeParam(lastKey, lastValue, true));
		return queryBuilder.toString();
	}

	public static String sign(Map<String, String> map, String key,
			boolean useSHA256) {
		List<String> keys = new ArrayList<String>(map.keySet());
		// Natural String order, which is byte order for ASCII keys, e.g. "app_id" before
		// "biz_content" before "charset".
		Collections.sort(keys); // 对key按照ASCII排序
		StringBuilder signBuilder = new StringBuilder();
		for (int i = 0; i < keys.size() - 1; i++) {
			String k = keys.get(i);
			String v = map.get(k);
			signBuilder.append(encodeParam(k, v, false)).append("&");
		}
		String lastKey = keys.get(keys.size() - 1);
		String lastValue = map.get(lastKey);
		signBuilder.append(encodeParam(lastKey, lastValue, false));

		String sign = RsaSigner.sign(signBuilder.toString(), key, useSHA256);
		String encodedSign = "";
		try {
			// If encoding fails, the result is just "sign=".
			encodedSign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "sign=" + encodedSign;
	}

	public static Map<String, String> buildPayParams(String appKey,
			boolean useSHA256, float price) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_id", appKey);
		// The float is concatenated as Java prints it, e.g. 9.9f gives "9.9".
		String biz_content = "{\"timeout_express\":\"30m\",\"product_code\":\"JD_Friend\",\"total_amount\":\""
				+ price
				+ "\",\"subject\":\"授权许可费\",\"body\":\"感谢您对软件作者的支持\",\"out_trade_no\":\""
				+ generateOutTradeNo() + "\"}";
		params.put("biz_content", biz_content);
		params.put("charset", "utf-8");
		params.put("method", "alipay.trade.app.pay");
		params.put("sign_type", useSHA256 ? "RSA2" : "RSA");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		// Formatted in the device's default time zone.
		String time = df.format(new Date());
		params.put("timestamp", time);
		params.put("version", "1.0");
		return params;
	}

}
