/*
 * Checks the background side. After Device.start, FriendHelper.mmService must run in the
 * foreground with a ScanJobService job pending, and the tests run jobs by hand with Device.runJob.
 * A scan is expected to pend one SendPyqService job per due plan, with the folder path in the Plan
 * extra, and to record that path in FriendHelper.shareContentMap. Running the send job starts a
 * chooser around a share intent and clears the map entry. Plans are either made through the
 * screens or written straight to disk by plan(), which sets dates and times relative to now.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Intent;
import android.net.Uri;

import com.jd.mmfriend.svr.MmService;
import com.jd.mmfriend.svr.ScanJobService;
import com.jd.mmfriend.svr.SendPyqService;
import com.jd.mmfriend.ui.AddContent;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.SetPlan;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The background side: the foreground service, the 30 s scan job and the send job. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	MainActivity main;

	@Before
	public void setUp() {
		Device.prepare();
		main = Device.start();
	}

	/**
	 * Returns the first pending job for the given service class, or null when none is pending.
	 */
	static JobInfo pending(Class<?> service) {
		for (JobInfo job : Device.pendingJobs()) {
			if (job.getService().getClassName().equals(service.getName())) {
				return job;
			}
		}
		return null;
	}

	/** The plans that pending send jobs will post. */
	static List<String> sendPlans() {
		List<String> plans = new ArrayList<>();
		for (JobInfo job : Device.pendingJobs()) {
			if (job.getService().getClassName().equals(SendPyqService.class.getName())) {
				// Each send job carries its plan folder path in the Plan extra.
				plans.add(job.getExtras().getString("Plan"));
			}
		}
		return plans;
	}

	@Test
	public void serviceRunsInForegroundAndScanJobIsPending() {
		assertNotNull(FriendHelper.mmService);
		Notification notification = shadowOf(FriendHelper.mmService).getLastForegroundNotification();
		assertNotNull(notification.getSmallIcon());
		JobInfo scan = pending(ScanJobService.class);
		// The scan job waits at least 30000 ms, that is 30 s, before it runs.
		assertEquals(30000L, scan.getMinLatencyMillis());
	}

	@Test
	public void dueFixedTimePlanIsPostedToTheTimeline() {
		AddContent add = PlanTest.compose(main, "post me",
				Arrays.asList(Device.picture("DCIM", "p.jpg")));
		SetPlan set = PlanTest.schedule(add);
		Device.click(set, R.id.rdoDs);
		// This minute and the next, so a minute that turns during the test still leaves one due.
		Calendar now = Calendar.getInstance();
		// Adds this minute and the next, so a minute that turns during the test still leaves one
		// time due.
		PlanTest.addTime(set, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		now.add(Calendar.MINUTE, 1);
		PlanTest.addTime(set, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Device.click(set, R.id.btnSet);
		Device.result(add, set);
		Device.click(add, R.id.save);
		File plan = Device.onlyFolder("plan");

		// Running the scan must pend a send job for this plan, mark the plan in shareContentMap
		// and pend the scan job again.
		Device.runJob(pending(ScanJobService.class));
		JobInfo send = pending(SendPyqService.class);
		assertEquals(plan.getPath(), send.getExtras().getString("Plan"));
		assertTrue(FriendHelper.shareContentMap.containsKey(plan.getPath()));
		assertNotNull("the scan job is set going again", pending(ScanJobService.class));

		Device.runJob(send);
		// The send job starts a chooser. The share intent it wraps carries the text in
		// Kdescription, ending in a newline, and the pictures as file URIs in the plan folder.
		Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
		assertEquals("post me\n", share.getStringExtra("Kdescription"));
		ArrayList<Uri> pictures = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(plan, "p.jpg"))), pictures);
		assertFalse(FriendHelper.shareContentMap.containsKey(plan.getPath()));
	}

	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	static String time(int minutesFromNow, String format) {
		// The minutes are multiplied as a long, so large offsets can't overflow int. The format
		// chooses padded or unpadded hour and minute.
		return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
	}

	static String plan(String name, String... lines) throws IOException {
		// Writes a plan folder by hand: the given schedule lines, the folder name as its text, and
		// one image line pointing at x.jpg in that folder, which is never created.
		File folder = new File(FileUtil.getFolderPath("plan"), name);
		folder.mkdirs();
		Files.write(new File(folder, "jdplan.dat").toPath(), Arrays.asList(lines));
		Files.write(new File(folder, "jdplandis.dat").toPath(), Arrays.asList(name));
		Files.write(new File(folder, "jdimages.dat").toPath(), Arrays.asList(folder.getPath() + "/x.jpg"));
		return folder.getPath();
	}

	@Test
	public void scanSchedulesOnlyWhatIsDueWithin30SecondsAndMovesEndedPlans() throws Exception {
		// Wait for the second half of a minute, so the next minute is less than 30 s away.
		while (Calendar.getInstance().get(Calendar.SECOND) < 31 || Calendar.getInstance().get(Calendar.SECOND) > 55) {
			Thread.sleep(500);
		}
		String next = time(1, "H点m分");
		Set<String> due = new HashSet<>();
		// Due: starts next minute today; runs from yesterday with a 24-hour step that lands on
		// next minute today; a DS plan listing the current minute. Not due: starts two minutes
		// away; has an interval with no minutes part; a DS time two minutes away; starts tomorrow;
		// ended yesterday.
		due.add(plan("jgNext", day(0), day(0), "JG", next, "1小时0分钟"));
		due.add(plan("jgStepped", day(-1), day(0), "JG", next, "24小时0分钟"));
		due.add(plan("dsNow", day(0), day(0), "DS", "00点00分", time(0, "HH点mm分"), time(60, "HH点mm分")));
		plan("jgLater", day(0), day(0), "JG", time(2, "H点m分"), "1小时0分钟");
		plan("jgNoMinutes", day(0), day(0), "JG", next, "1小时");
		plan("dsLater", day(0), day(0), "DS", time(2, "HH点mm分"));
		plan("tomorrow", day(1), day(2), "JG", next, "1小时0分钟");
		String ended = plan("ended", day(-3), day(-1), "JG", "8点0分", "1小时0分钟");

		Device.runJob(pending(ScanJobService.class));
		assertEquals(due, new HashSet<>(sendPlans()));

		assertFalse(new File(ended).exists());
		// The ended plan is moved under finish, and its image list is rewritten to point into the
		// new folder.
		File finished = new File(FileUtil.getFolderPath("finish"), "ended");
		assertEquals(Arrays.asList(finished.getPath() + "/x.jpg"),
				Device.lines(new File(finished, "jdimages.dat")));
	}

	@Test
	public void planWithoutPicturesIsPostedAsItsText() throws Exception {
		String plan = plan("textOnly", day(0), day(0), "DS", time(0, "HH点mm分"), time(1, "HH点mm分"));
		// An empty image list makes the share a plain-text one.
		Files.write(new File(plan, "jdimages.dat").toPath(), new byte[0]);
		Device.runJob(pending(ScanJobService.class));
		Device.runJob(pending(SendPyqService.class));
		Intent share = shadowOf(Device.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("textOnly\n", share.getStringExtra("Kdescription"));
		assertEquals("text/plain", share.getType());
		assertFalse(FriendHelper.shareContentMap.containsKey(plan));
	}

	@Test
	public void planAlreadyWaitingToBeSentIsNotScheduledTwice() throws Exception {
		String plan = plan("dsWaiting", day(0), day(0), "DS", time(0, "HH点mm分"), time(1, "HH点mm分"));
		Device.runJob(pending(ScanJobService.class));
		List<JobInfo> first = new ArrayList<>(Device.pendingJobs());
		// The second scan finds the plan still in shareContentMap and pends no second send job.
		// The first scan had left at least the send job and a new scan job.
		Device.runJob(pending(ScanJobService.class));
		assertEquals(1, sendPlans().size());
		assertTrue(first.size() >= 2);
		// shareContentMap is static in FriendHelper, so the entry left by the unsent plan is
		// removed to keep it out of later tests.
		FriendHelper.shareContentMap.remove(plan);
	}
}
