package com.jd.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes: the inner card is the primary external storage, an outer card is any
 * further volume the system gives the app a files folder on.
 */
public class SdCardUtils {

	public static class SdCardInfo {
		public String path;
	}

	/**
	 * One entry per volume, the primary one first, each with its root path.
	 */
	public static List<SdCardInfo> getSdCardInfos() {
		List<SdCardInfo> infos = new ArrayList<SdCardInfo>();
		for (File dir : FriendHelper.appContext.getExternalFilesDirs(null)) {
			if (dir == null) {
				continue;
			}
			String path = dir.getPath();
			int appPart = path.indexOf("/Android/data/");
			SdCardInfo info = new SdCardInfo();
			info.path = appPart > 0 ? path.substring(0, appPart) : path;
			infos.add(info);
		}
		return infos;
	}

	/**
	 * The outer card's root, or null when there is none; otherwise the inner card's root.
	 */
	public static String getSdCardPath(Context context, boolean outer) {
		if (!outer) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		List<SdCardInfo> infos = getSdCardInfos();
		return infos.size() > 1 ? infos.get(1).path : null;
	}

	public static boolean isMounted(Context context, String path) {
		return path != null
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path)));
	}
}
