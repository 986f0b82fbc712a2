/*
 * Drives the main screen under Robolectric, starting MainActivity through Device after
 * Device.prepare has set the app up for each test. Entries are clicked and the intents they start
 * are read back from the shadow activity, one at a time. Plans are composed and published on
 * AddContent through PlanTest, then come back to the main screen's list, where rows are built
 * straight from its adapter. The update check talks to a local UpdateServer that serves a
 * temporary folder, then runs again once that server is stopped.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.mmfriend.svr.ScanJobService;
import com.jd.mmfriend.ui.AddContent;
import com.jd.mmfriend.ui.BuyHistory;
import com.jd.mmfriend.ui.FileActivity;
import com.jd.mmfriend.ui.FriendBuy;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.Manual;
import com.jd.mmfriend.ui.SelImageActivity;
import com.jd.util.FileUtil;
import com.jd.util.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import updateserver.UpdateServer;

/** The main screen: its entries, its plan list, leaving the app and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		// Each test starts from the state Device.prepare sets up; the update test calls it again
		// partway through to start over.
		Device.prepare();
	}

	/**
	 * Calls onKeyDown directly with a Back key-down and no key-up, so the test sees what the
	 * activity does on that one call.
	 */
	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void twoBackPressesEndTheApp() {
		MainActivity main = Device.start();
		Device.entry(main, R.id.catBuy);
		FriendBuy buy = Device.next(main, FriendBuy.class);
		back(main);
		assertEquals("再点击一次退出应用程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(buy.isFinishing());
	}

	@Test
	public void entriesOpenTheirScreensAndTheManualNavigates() {
		MainActivity main = Device.start();
		// Pairs of entry view id and the screen class it must start; getNextStartedActivity
		// removes each intent as it is read, so every pass of the loop checks only the intent its
		// own entry started.
		Object[][] entries = {{R.id.catAdd, AddContent.class}, {R.id.catFile, FileActivity.class},
				{R.id.catBuy, FriendBuy.class}, {R.id.catHistory, BuyHistory.class},
				{R.id.catDefaultPic, SelImageActivity.class}};
		for (Object[] entry : entries) {
			Device.entry(main, (Integer) entry[0]);
			assertEquals(((Class<?>) entry[1]).getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		Device.entry(main, R.id.catManual);
		Manual manual = Device.next(main, Manual.class);
		WebView web = manual.findViewById(R.id.webView);
		String home = "http://docs.example/Manual/index.html";
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		// The web engine's part: the manual's link to its second page was followed.
		shadowOf(web).pushEntryToHistory(home);
		web.loadUrl("http://docs.example/Manual/page2.html");
		shadowOf(web).pushEntryToHistory("http://docs.example/Manual/page2.html");
		// Back and forward are checked only by how often the WebView's goBack and goForward were
		// called; Home must load the index page again.
		Device.click(manual, R.id.imgBack);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		Device.click(manual, R.id.imgNext);
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		Device.click(manual, R.id.imgHome);
		assertEquals(home, shadowOf(web).getLastLoadedUrl());

		Device.entry(main, R.id.catPromote);
		// The promote entry starts a chooser for result with request code 8, and the intent it
		// wraps under EXTRA_INTENT carries five streams.
		ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(8, share.requestCode);
		Intent moments = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(5, moments.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void defaultPictureIsChosenAndUsedByAPlanWithoutPictures() {
		MainActivity main = Device.start();
		String picture = Device.picture("DCIM", "default.jpg");
		Device.entry(main, R.id.catDefaultPic);
		// The picker is started with a Count extra of 8, and its result is fed back as the picker
		// returns one: a PICS list holding one path.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(8, pick.intent.getIntExtra("Count", 0));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("PICS", new ArrayList<>(Arrays.asList(picture))));

		AddContent add = PlanTest.compose(main, "text only", new ArrayList<String>());
		PlanTest.publishWithDefaultSchedule(add);
		// A plan with no pictures asks whether to use the default; after the negative button the
		// default picture is the only line of jdimages.dat, listed under the plan's own folder.
		assertEquals("当前计划没有图片，是否使用缺省图片？", Device.message());
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		File plan = Device.onlyFolder("plan");
		assertEquals(Arrays.asList(plan + "/default.jpg"), Device.lines(new File(plan, "jdimages.dat")));
	}

	/** Publishes a plan through the plan screen and returns to the main screen. */
	static void publish(MainActivity main, String text, List<String> pictures, boolean draft) {
		AddContent add = PlanTest.compose(main, text, pictures);
		// A draft is saved with the caogao button, otherwise PlanTest publishes with its default
		// schedule; either way cancel closes the plan screen and its result is delivered to main
		// before the next step.
		if (draft) {
			Device.click(add, R.id.caogao);
		} else {
			PlanTest.publishWithDefaultSchedule(add);
		}
		Device.click(add, R.id.cancel);
		Device.result(main, add);
	}

	@Test
	public void plansOfAllKindsAreListedSentAndDeleted() throws Exception {
		MainActivity main = Device.start();
		publish(main, "ended plan", Arrays.asList(Device.picture("DCIM", "e.jpg")), false);
		// Days pass: the plan's end date is yesterday when the scan job next runs.
		File ended = Device.onlyFolder("plan");
		// The first two lines of jdplan.dat are the start and end days; set to two days ago and
		// yesterday, the plan has ended when ScanJobService runs from its pending job.
		List<String> schedule = new ArrayList<>(Device.lines(new File(ended, "jdplan.dat")));
		schedule.set(0, SchedulerTest.day(-2));
		schedule.set(1, SchedulerTest.day(-1));
		Files.write(new File(ended, "jdplan.dat").toPath(), schedule);
		Device.runJob(SchedulerTest.pending(ScanJobService.class));
		publish(main, "published plan", Arrays.asList(Device.picture("DCIM", "p.jpg")), false);
		publish(main, "draft plan", new ArrayList<String>(), true);

		ListView list = main.findViewById(R.id.lstPlan);
		List<String> shown = new ArrayList<>();
		// Each row is reduced to its title plus the first three characters of its date label,
		// which begin with the plan's state word, so the expected order is draft, published,
		// ended.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) row.findViewById(R.id.lblTitle)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.lblDate)).getText().toString().substring(0, 3));
		}
		assertEquals(Arrays.asList("draft plan|草稿 ", "published plan|发布 ", "ended plan|结束 "), shown);
		// A row that showed the published plan, reused for the draft, shows no schedule.
		View reused = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, reused, list);
		assertEquals("", ((TextView) reused.findViewById(R.id.lblPlan)).getText().toString());

		// Position 1 is the published plan: its send label starts a chooser whose wrapped
		// ACTION_SEND goes to another app's share screen, with the plan's picture as the stream.
		list.getAdapter().getView(1, null, list).findViewById(R.id.lblSend).performClick();
		Intent pictures = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", pictures.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, pictures.getAction());
		assertTrue(pictures.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/p.jpg"));
		// The draft has no picture, so its send icon shares the plan text instead.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgSend).performClick();
		Intent text = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("draft plan", text.getStringExtra(Intent.EXTRA_TEXT));

		// Deleting the draft at position 0 leaves two rows and an empty caogao folder; the ended
		// plan then sits at position 1, and opening it passes a path under the finish folder.
		list.getAdapter().getView(0, null, list).findViewById(R.id.lblDel).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, new File(FileUtil.getFolderPath("caogao")).list().length);
		list.getAdapter().getView(1, null, list).findViewById(R.id.lblPlan).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertTrue(open.getStringExtra("OriPath").contains("/finish/"));
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedThenNoServerMeansNoUpdate() throws Exception {
		// The update site: Version.txt names the newest version, and a folder of that name holds
		// detail.txt, which becomes the offer dialog's message, and friend.apk.
		File site = Files.createTempDirectory("update-site").toFile();
		Files.write(new File(site, "Version.txt").toPath(), Arrays.asList("1.1"));
		new File(site, "1.1").mkdir();
		Files.write(new File(site, "1.1/detail.txt").toPath(), Arrays.asList("新功能"));
		byte[] apk = "apk bytes".getBytes("UTF-8");
		Files.write(new File(site, "1.1/friend.apk").toPath(), apk);
		UpdateServer server = new UpdateServer(site, 0);
		try {
			// The URL is set before the main screen starts, since starting it is what brings up
			// the offer.
			UpdateChecker.serverUrl = server.url();
			MainActivity main = Device.start();
			Device.waitFor(() -> "新功能".equals(Device.message()));
			// Accepting downloads the apk into the download folder and starts ACTION_VIEW on it
			// from the application context, while the main screen stays open.
			Device.press(DialogInterface.BUTTON_POSITIVE);
			Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
			Intent install = shadowOf(Device.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertTrue(install.getData().toString().endsWith("/friend.apk"));
			assertArrayEquals(apk, Files.readAllBytes(
					new File(FileUtil.getFolderPath("download"), "friend.apk").toPath()));
			assertFalse(main.isFinishing());

			// The installed 1.10 is newer than the server's 1.9.
			Files.write(new File(site, "Version.txt").toPath(), Arrays.asList("1.9"));
			// Versions compare part by part as numbers: the minor part 10 is above 9, although as
			// text "1.10" sorts before "1.9".
			shadowOf(Device.app().getPackageManager())
					.getInternalMutablePackageInfo(Device.app().getPackageName()).versionName = "1.10";
			assertFalse(UpdateChecker.isUpdateAvailable());
		} finally {
			// Stopped in finally, so the server is gone even when an assertion fails, and the last
			// part always runs with no server answering.
			server.stop();
		}

		Device.prepare();
		// The dialog count is taken before the fresh start, the check gets a second to fail, and
		// no dialog may appear after that count; the app must not close either.
		int dialogs = ShadowDialog.getShownDialogs().size();
		MainActivity again = Device.start();
		Thread.sleep(1000);
		Device.idle();
		assertEquals(new ArrayList<String>(), Device.shownSince(dialogs));
		assertFalse(UpdateChecker.isUpdateAvailable());
		assertFalse(again.isFinishing());
	}
}
