package com.jd.util;

/**
 * Holds the key that PathCipher encodes and decodes names with. init must run before the first
 * PathCipher call; until then getKey returns null and PathCipher fails.
 */
public class SecretKeyProvider {
	private static String key = null;

	public static void init(String secret) {
		key = secret;
	}

	public static String getKey() {
		return key;
	}
}
