package com.jd.mmfriend.svr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jd.util.FriendHelper;

/**
 * Foreground service that keeps the app alive and sets the plan scan job going.
 */
public class MmService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		FriendHelper.mmService = this;
		FriendHelper.showForegroundNotification(this);
		FriendHelper.scheduleScanJob(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
