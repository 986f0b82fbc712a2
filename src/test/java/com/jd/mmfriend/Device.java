package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import com.jd.mmfriend.ui.GuideActivity;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.util.FileUtil;
import com.jd.util.UpdateChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the device's and the host's part for the app under Robolectric: a device id, granted
 * permissions and Wi-Fi; starting the activities, services and jobs that the app asks for.
 */
public class Device {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static File storage;

	/**
	 * A fresh install on a device with an id, granted phone-state and storage permissions, empty
	 * storage and no Wi-Fi. The storage folder stays the same for the whole run, as the app keeps
	 * paths in statics; no update server answers until a test starts one.
	 */
	public static void prepare() {
		try {
			if (storage == null) {
				storage = Files.createTempDirectory("mmfriend-storage").toFile();
			}
			for (File f : storage.listFiles()) {
				delete(f);
			}
			// LicenseManager makes its folder once per process, when its class loads.
			new File(storage, "JdFriend/.author").mkdirs();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		UpdateChecker.serverUrl = "http://127.0.0.1:1/friend/";
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("860000001234567");
		setWifi(false);
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void setWifi(boolean on) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, on);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Launches the app as the launcher does and, on a fresh install, walks through the guide. */
	public static MainActivity start() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		if (!guide.isFinishing()) {
			ViewPager pager = guide.findViewById(R.id.viewpager);
			pager.setCurrentItem(1);
			pager.setCurrentItem(2);
			idle();
			CheckBox agree = guide.findViewById(R.id.chkZr);
			View use = guide.findViewById(R.id.btnUse);
			agree.setChecked(true);
			use.performClick();
		}
		MainActivity main = next(guide, MainActivity.class);
		runStartedServices();
		return main;
	}

	/** Creates the activity that from started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return screen(from, type).get();
	}

	/** The same, with the controller through which the system pauses, stops and destroys it. */
	public static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands a result back to the activity that asked for one. */
	public static void result(Activity to, Activity from) {
		Intent request = shadowOf(to).peekNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		idle();
	}

	/** Runs the services the app started and reports them as running. */
	public static void runStartedServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Class<? extends Service> type = classOf(intent.getComponent());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = intent.getComponent();
			running.add(info);
		}
		shadowOf(app().getSystemService(ActivityManager.class)).setServices(running);
	}

	public static List<JobInfo> pendingJobs() {
		return app().getSystemService(JobScheduler.class).getAllPendingJobs();
	}

	/** Runs a pending job as the job scheduler would once it is due, until it is finished. */
	public static JobService runJob(JobInfo job) {
		app().getSystemService(JobScheduler.class).cancel(job.getId());
		JobService service = (JobService) Robolectric.buildService(classOf(job.getService())).create().get();
		JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
				ClassParameter.from(android.os.IBinder.class, null),
				ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, job.getId()),
				ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
				ClassParameter.from(android.os.Bundle.class, null),
				ClassParameter.from(android.content.ClipData.class, null),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false),
				ClassParameter.from(android.net.Uri[].class, null),
				ClassParameter.from(String[].class, null),
				ClassParameter.from(android.net.Network.class, null));
		assertTrue("the job runs until jobFinished", service.onStartJob(params));
		waitFor(() -> shadowOf(service).getIsJobFinished());
		return service;
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> classOf(ComponentName component) {
		try {
			return (Class<T>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A picture made on the device's storage, in folder, from one of the app's own JPEGs. */
	public static String picture(String folder, String name) {
		File file = new File(storage, folder + "/" + name);
		file.getParentFile().mkdirs();
		try (InputStream in = app().getResources().openRawResource(R.raw.friend1)) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file.getPath();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps a main-menu entry. */
	public static void entry(Activity main, int id) {
		main.findViewById(id).findViewById(R.id.title).performClick();
		idle();
	}

	/** The message of the dialog shown last. */
	public static String message() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The messages of the alert dialogs shown since the first ones. */
	public static List<String> shownSince(int first) {
		List<String> messages = new ArrayList<>();
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (android.app.Dialog dialog : shown.subList(first, shown.size())) {
			if (dialog instanceof android.app.AlertDialog) {
				messages.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
			}
		}
		return messages;
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	public static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The one folder below the app folder of that name. */
	public static File onlyFolder(String name) {
		File[] folders = new File(FileUtil.getFolderPath(name)).listFiles();
		assertEquals(1, folders.length);
		return folders[0];
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's worker threads and the main looper run until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		waitFor(60, condition);
	}

	public static void waitFor(int seconds, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}
}
