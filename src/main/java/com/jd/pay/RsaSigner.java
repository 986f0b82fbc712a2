/*
 * Signs text with an RSA private key supplied as Base64 PKCS#8 text, using SHA-256 or SHA-1
 * digests, and returns the signature as Base64. Any failure in decoding, key parsing or signing is
 * printed and makes the result null.
 */
package com.jd.pay;

import com.jd.util.Base64Codec;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	// 用私钥进行RSA签名
	public static String sign(String content, String privateKey,
			boolean useSHA256) {
		String charset = "UTF-8";
		String signatureStr = null;
		try {

			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64Codec.decode(privateKey));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyFactory.generatePrivate(priPKCS8);
			Signature signature = Signature
					.getInstance(getSignatureAlgorithm(useSHA256));
			signature.initSign(priKey);
			// The content is signed as UTF-8 bytes, so a verifier must hash the same encoding.
			signature.update(content.getBytes(charset));
			byte[] signed = signature.sign();
			
			signatureStr = Base64Codec.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signatureStr;
	}

	private static String getSignatureAlgorithm(boolean useSHA256) {
		String signatureAlgorithm;
		// true gives SHA256WithRSA, matching sign_type "RSA2" in PayRequestBuilder; false gives
		// SHA1WithRSA.
		if (useSHA256) {
			signatureAlgorithm = "SHA256WithRSA";
		} else {
			signatureAlgorithm = "SHA1WithRSA";
		}
		return signatureAlgorithm;
	}

}
