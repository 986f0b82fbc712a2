package com.jd.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import jcifs.smb.SmbFile;

public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Logs on to the SMB url with the account it carries. A refused logon or an unreachable host
	 * gives false.
	 */
	public static boolean canConnect(String smbUrl) {
		try {
			new SmbFile(smbUrl).connect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
