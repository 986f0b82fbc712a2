/*
 * Static hub of process-wide state and utilities: the application context, counters, share
 * content, service references, unit conversion, foreground notifications, service checks, job
 * scheduling and dialogs. appContext must be set before promoteFriendCircle, ensureServiceRunning
 * or getDeviceIdSuffix run, because they read it directly. promoteFriendCircle checks the service
 * through ensureServiceRunning, copies raw images to storage, fills shareContent and hands the
 * text and files to ShareHelper.shareToMoments. The WakeLockManager is created lazily on the first
 * call and then reused, so it keeps the first caller's context.
 */
package com.jd.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.ReminderItem;
import com.jd.mmfriend.svr.MmService;
import com.jd.mmfriend.svr.ScanJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendHelper {

	/**
	 * Methods here that take no Context parameter but need one read this field, so it must be
	 * assigned first.
	 */
	public static Context appContext;

	public static int spToPx(Context ctx, float sp)
	{
		float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
	    // Rounds to the nearest pixel. For example, 14 sp at scaledDensity 3.0 gives 42.0 + 0.5,
	    // truncated to 42; 14.2 sp gives 43.1, which becomes 43.
	    return (int) (sp * scale + 0.5f);
	}
	
	public static int sizeToPx(Context ctx, float size)
	{
		float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
		// Same conversion as spToPx, also scaled by scaledDensity.
		return (int) (size * scale + 0.5f);
	}
	
	public static void init() {
	}

	public static int sendCount = 0,failCount=0;
	public static String symbolText = "!@#$%^&**&#$%^!@";
	public static int largeSize = 1024 * 100,smallSize=1024*10;
	public static int state = 0;
	public static List<String> clipboardPaths = new ArrayList<String>();
	
	private static WakeLockManager wakeManager = null;
	private static int planIndex = 0;
	
	public static WakeLockManager getWakeLockManager(Context ctx) 
	{
		// Not synchronized; once created, the instance and its context serve every later call
		// regardless of the ctx passed.
		if(wakeManager == null)
		{
			wakeManager = new WakeLockManager(ctx);
			Log.i("com.jd.friend", "plan new");
		}
		
		return wakeManager;
	}

	public static void reset() {
	}
	
	public static HashMap<String,ReminderItem> shareContentMap = new HashMap<String,ReminderItem>();
	
	public static ScanJobService scannerService = null;

	public static MmService mmService = null;
	
	/**
	 * The process id doubles as the notification id given to startForeground.
	 */
	public static final int processId = android.os.Process.myPid();

	public static int jobId = 0;

	public static ReminderItem shareContent = new ReminderItem();

	public static boolean active = false;
	
	public static void showForegroundNotification(Service context) {
		// API 26 and later need a channel before a notification can be posted, so one is created
		// with high importance. Older versions build without a channel and also post the
		// notification under id 0 before promoting the service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("com.jd.friend",
					"com.jd.friend", NotificationManager.IMPORTANCE_HIGH);
			NotificationManager nm = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(
					context.getApplicationContext(), channel.getId())
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle("朋友圈助手")
					.setContentText("【朋友圈助手】正在运行！").build();
			context.startForeground(processId, notification);
		} else {
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle("朋友圈助手")
					.setContentText("【朋友圈助手】正在运行！");
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			nm.notify(0, notification);
			context.startForeground(processId, notification);
		}
	}
	
	/**
	 * Checks up to 1000 running services and matches class names exactly, so the argument must be
	 * fully qualified.
	 */
	public static boolean isServiceRunning(Context context, String serviceClassName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)
				context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList
				=activityManager.getRunningServices(1000);

		if (!(serviceList.size()>0)) {
			return false;
		}
		for (int i=0; i<serviceList.size(); i++)
		{
			if (serviceList.get(i).service.getClassName().toString().equals(serviceClassName))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static int scheduleScanJob(Context ctx)
	{
		// Pre-increment gives job ids 1, 2, 3 and so on, counted in the static field for this
		// process.
		int id=++FriendHelper.jobId;
		
		JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);

		ComponentName serviceComponent = new ComponentName(ctx, ScanJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(id, serviceComponent);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresBatteryNotLow(false);
		builder.setRequiresCharging(false);
		builder.setRequiresStorageNotLow(false);
		builder.setRequiresDeviceIdle(false);
		// A 30000 ms minimum latency and a 31000 ms override deadline make the job run 30 to 31
		// seconds after scheduling, whatever the battery, storage or idle state.
		builder.setMinimumLatency(30000L);
		builder.setOverrideDeadline(31000L);
		
		// Returns JobScheduler.RESULT_SUCCESS or RESULT_FAILURE.
		return scheduler.schedule(builder.build());
	}
	
	/**
	 * The dialog is shown right away and the builder is also returned; the OK button only
	 * dismisses it.
	 */
	public static AlertDialog.Builder showMessageDialog(Context context, String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(context).
				setTitle("提示").setMessage(text).setPositiveButton("确定",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					};
				});
		builder.show();
		return builder;
	}
	
	public static void promoteFriendCircle(){
		// Nothing is shared when the service is not running; the user sees the settings warning
		// instead.
		if(!ensureServiceRunning())
			return;
		
		List<String> files = new ArrayList<String>();
		// Each resource is written to friend<index>.jpg by array position, so the files are
		// friend0 to friend4 even though the resource names skip friend2.
		int fileIds[] = new int[]{ 
				R.raw.friend1, R.raw.friend3, R.raw.friend4, R.raw.friend5, R.raw.friend6 
		};
		try{
			for(int fd=0; fd < fileIds.length;fd++){
				InputStream is = appContext.getResources().openRawResource(fileIds[fd]);
				OutputStream fos = null;
				try {
					fos = new FileOutputStream(
							new File(FileUtil.getStoragePath() + "/friend" + fd + ".jpg"));
					byte[] buffer = new byte[is.available()];
					is.read(buffer);
					fos.write(buffer);
					fos.flush();
				} finally {
					is.close();
					if (fos != null)
						fos.close();
				}
				// A path is listed only after its copy finishes. Any exception leaves the loop,
				// and the share still goes ahead with the files copied so far.
				files.add(FileUtil.getStoragePath() + "/friend" + fd + ".jpg");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		reset();
		shareContent.note = "简道.朋友圈助手，可以帮助您自动、定时、重复的发布信息到一台或者多台手机的微信朋友圈。\n"+
				"可以避免您的信息在好友的朋友圈中沉底从而能够及时的被朋友知晓\n"
				+ "您可以扫描图中的二维码或者从以下地址下载：http://app.example/friend/jdfriend.html";
		shareContent.enabled = false;
		shareContent.title = "";
		init();
		
		// Request code 8 makes shareToMoments cast the context to Activity, so appContext must be
		// an Activity here.
		ShareHelper.shareToMoments(
				appContext,
				"推荐朋友圈" , 
				"简道.朋友圈助手，可以帮助您自动、定时、重复的发布信息到一台或者多台手机的微信朋友圈。\n"+
						"可以避免您的信息在好友的朋友圈中沉底从而能够及时的被朋友知晓\n"
						+ "您可以扫描图中的二维码或者从以下地址下载：http://app.example/friend/jdfriend.html",
				files,
				8);
	}
	
	/**
	 * Returns false after showing a non-cancelable warning when MmService is absent from the
	 * running list; the dialog is built on appContext, so that context must be able to show
	 * windows.
	 */
	public static boolean ensureServiceRunning() {
		boolean isRunning=true;
		if(!FriendHelper.isServiceRunning(FriendHelper.appContext,
				"com.jd.mmfriend.svr.MmService")){
			AlertDialog.Builder builder = new AlertDialog.Builder(FriendHelper.appContext)
					.setTitle("重要！重要！！重要！！！").setMessage("请对手机进行设置，以保证本软件能正常运行。"
							+"请仔细阅读帮助（特别是帮助的第一页）")
					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						};
					});
			builder.setCancelable(false);
			builder.show();
			isRunning=false;
		}
		return isRunning;
	}
	
	public static String getDeviceIdSuffix() {
		TelephonyManager telephonyManager = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		// Keeps the last six characters of the device id.
		return deviceId.substring(deviceId.length() - 6);
	}
}
