/*
 * Drives the plan screens through Robolectric, starting from the main screen. compose opens
 * AddContent and feeds it text and picked pictures, and schedule opens SetPlan from it. Each test
 * then clicks SetPlan's set button, hands its result back with Device.result and saves, before
 * reading the files written under the caogao and plan folders. The helpers must run in that order,
 * because each one starts from the activity the previous step left open. setUp prepares the device
 * and starts a MainActivity before every test.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jd.mmfriend.ui.AddContent;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.SelImageActivity;
import com.jd.mmfriend.ui.SetPlan;
import com.jd.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Composing, scheduling and publishing plans, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
	/**
	 * Formatted once, when the class loads, in the yyyy/MM/dd form that the schedule file stores
	 * its dates in.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	MainActivity main;

	@Before
	public void setUp() {
		Device.prepare();
		main = Device.start();
	}

	/** Opens the new-plan screen from the main menu and adds the text and the pictures. */
	static AddContent compose(MainActivity main, String text, List<String> pictures) {
		Device.entry(main, R.id.catAdd);
		AddContent add = Device.next(main, AddContent.class);
		((EditText) add.findViewById(R.id.txtDescription)).setText(text);
		// An empty list skips the picker, so no SelImageActivity is started and the plan holds
		// text only.
		if (!pictures.isEmpty()) {
			Device.click(add, R.id.imgPic);
			// The picture button must have started SelImageActivity for a result. That result is
			// then faked with the paths in the PICS extra, as if the user had picked them.
			ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
			assertEquals(SelImageActivity.class.getName(), pick.intent.getComponent().getClassName());
			shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra("PICS", new ArrayList<>(pictures)));
		}
		return add;
	}

	/** Opens SetPlan from the plan screen, lets it be set, and hands its result back. */
	static SetPlan schedule(AddContent add) {
		Device.click(add, R.id.plan);
		return Device.next(add, SetPlan.class);
	}

	/** Sets the schedule SetPlan offers (today, every 4 hours from now), then publishes. */
	static void publishWithDefaultSchedule(AddContent add) {
		SetPlan set = schedule(add);
		Device.click(set, R.id.btnSet);
		Device.result(add, set);
		Device.click(add, R.id.save);
	}

	static void addTime(SetPlan set, int hour, int minute) {
		Device.click(set, R.id.btnAdd);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The hour is in 24-hour form, as the fixed-times test shows: 21, 15 is stored as 21点15分.
		dialog.updateTime(hour, minute);
		Device.press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Drops the dragged view on the target: the target's drag listener, the screen, gets it. */
	static void drop(AddContent add, View dragged, View target) {
		DragEvent event = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setLocalState(dragged).build();
		// Calls the screen's drag listener directly, with the dragged view as local state, instead
		// of going through a real drag.
		add.onDrag(target, event);
	}

	static List<String> names(List<String> paths) {
		List<String> names = new ArrayList<>();
		for (String p : paths) {
			// Only file names are kept, because saved image paths point into the draft or plan
			// folder, not the camera folder.
			names.add(new File(p).getName());
		}
		return names;
	}

	@Test
	public void draftIsSavedReopenedReorderedTrimmedThenScheduledAndPublished() {
		// Three pictures in the camera folder, in the order a, b, c that the draft must keep.
		List<String> pictures = Arrays.asList(Device.picture("DCIM/Camera", "a.jpg"),
				Device.picture("DCIM/Camera", "b.jpg"), Device.picture("DCIM/Camera", "c.jpg"));
		AddContent add = compose(main, "hello\nplan", pictures);
		Device.click(add, R.id.caogao);
		// Saving as a draft makes one folder under caogao, holding the text split into lines, the
		// image list and copies of the pictures.
		File draft = Device.onlyFolder("caogao");
		assertEquals(Arrays.asList("hello", "plan"), Device.lines(new File(draft, "jdplandis.dat")));
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"),
				names(Device.lines(new File(draft, "jdimages.dat"))));
		assertTrue(new File(draft, "b.jpg").isFile());
		Device.click(add, R.id.cancel);
		assertTrue(add.isFinishing());
		// Hands the closed plan screen's result back to the main screen, which then lists the
		// draft.
		Device.result(main, add);

		// The draft is listed; its title opens it again with its text and pictures.
		ListView plans = main.findViewById(R.id.lstPlan);
		assertEquals(1, plans.getAdapter().getCount());
		plans.getAdapter().getView(0, null, plans).findViewById(R.id.lblTitle).performClick();
		AddContent edit = Device.next(main, AddContent.class);
		assertEquals("hello\nplan", ((EditText) edit.findViewById(R.id.txtDescription)).getText().toString());
		LinearLayout row1 = edit.findViewById(R.id.ll1);
		assertEquals(3, row1.getChildCount());
		// Saved as a draft twice more, it stays one draft that keeps its pictures.
		Device.click(edit, R.id.caogao);
		Device.click(edit, R.id.caogao);
		// Every image listed in the single remaining draft must still exist, so saving again must
		// not delete the copies it points at.
		for (String image : Device.lines(new File(Device.onlyFolder("caogao"), "jdimages.dat"))) {
			assertTrue(new File(image).isFile());
		}

		// Dropping picture a on picture c swaps them, giving c, b, a, as the final order shows.
		// Child 1, b, dropped on the button row is then removed, leaving c, a.
		drop(edit, row1.getChildAt(0), row1.getChildAt(2));
		drop(edit, row1.getChildAt(1), edit.findViewById(R.id.llBtn));
		assertEquals(2, row1.getChildCount() - 1);

		SetPlan set = schedule(edit);
		Device.click(set, R.id.btnSet);
		Device.result(edit, set);
		Device.click(edit, R.id.save);

		// Publishing removes the draft, so the caogao folder is left empty.
		assertEquals(0, new File(FileUtil.getFolderPath("caogao")).list().length);
		File plan = Device.onlyFolder("plan");
		assertEquals(Arrays.asList("hello", "plan"), Device.lines(new File(plan, "jdplandis.dat")));
		List<String> images = Device.lines(new File(plan, "jdimages.dat"));
		assertEquals(Arrays.asList("c.jpg", "a.jpg"), names(images));
		for (String image : images) {
			// Each picture is copied into the plan's own folder.
			assertEquals(plan.getPath(), new File(image).getParent());
			assertTrue(new File(image).isFile());
		}
		List<String> schedule = Device.lines(new File(plan, "jdplan.dat"));
		// The schedule lines are from date, to date, the mode JG, a start time and the interval.
		// The offered default is today to today, every 4 hours 0 minutes.
		assertEquals(Arrays.asList(TODAY, TODAY, "JG"), schedule.subList(0, 3));
		assertTrue(schedule.get(3).matches("\\d\\d点\\d\\d分"));
		assertEquals("4小时0分钟", schedule.get(4));

		// Published twice more, without a word, it stays one plan that keeps its pictures.
		int shown = ShadowDialog.getShownDialogs().size();
		Device.click(edit, R.id.save);
		Device.click(edit, R.id.save);
		// A repeated publish must show no dialog and must reuse the same single plan folder.
		assertEquals(new ArrayList<String>(), Device.shownSince(shown));
		assertEquals(plan, Device.onlyFolder("plan"));
		for (String image : Device.lines(new File(plan, "jdimages.dat"))) {
			assertTrue(new File(image).isFile());
		}
	}

	@Test
	public void fixedTimesPlanIsPublished() {
		AddContent add = compose(main, "fixed", Arrays.asList(Device.picture("DCIM", "d.jpg")));
		SetPlan set = schedule(add);
		// rdoDs switches SetPlan to the DS mode, in which times are added one by one.
		Device.click(set, R.id.rdoDs);
		// Four times are added: 21:15, 1:15 and 9:30 twice. The stored list is sorted and keeps
		// the repeated 9:30 once, giving 01点15分, 09点30分, 21点15分.
		addTime(set, 21, 15);
		addTime(set, 1, 15);
		addTime(set, 9, 30);
		addTime(set, 9, 30);
		Device.click(set, R.id.btnSet);
		Device.result(add, set);
		Device.click(add, R.id.save);
		File plan = Device.onlyFolder("plan");
		assertEquals(Arrays.asList(TODAY, TODAY, "DS", "01点15分", "09点30分", "21点15分"),
				Device.lines(new File(plan, "jdplan.dat")));
		// The one picture is copied into the plan folder, and its path is joined with a slash.
		assertEquals(Arrays.asList(plan.getPath() + "/d.jpg"), Device.lines(new File(plan, "jdimages.dat")));

		// Its schedule opened again: the times take the cursor, and the begin time opens a picker.
		SetPlan again = schedule(add);
		// Reopening restores the DS mode, so its time field is enabled.
		assertTrue(again.findViewById(R.id.txtDs).isEnabled());
		Device.click(again, R.id.lblBegin1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
	}

	@Test
	public void scheduleAndPublishMistakesAreRefused() {
		AddContent add = compose(main, "no schedule yet", new ArrayList<String>());
		// Publishing before any schedule is set is refused with a message.
		Device.click(add, R.id.save);
		assertEquals("没有设置发布到朋友圈的时间，不能发布计划！", Device.message());

		SetPlan set = schedule(add);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// The start is tomorrow while the end is still today, so the start lies after the end.
		pickDate(set, R.id.lblFrom1, day);
		Device.click(set, R.id.btnSet);
		assertEquals("开始日期不能大于结束日期！", Device.message());

		// day moves from tomorrow to three days ahead, so today to today+3 breaks the 3-day limit.
		day.add(Calendar.DAY_OF_MONTH, 2);
		pickDate(set, R.id.lblFrom1, Calendar.getInstance());
		pickDate(set, R.id.lblTo1, day);
		Device.click(set, R.id.btnSet);
		assertEquals("计划的持续时间不能大于3天！", Device.message());

		Device.click(set, R.id.rdoDs);
		// day is now two days ahead. Today to today+2 passes the date checks, so the only refusal
		// left is that DS has no times.
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(set, R.id.lblTo1, day);
		Device.click(set, R.id.btnSet);
		assertEquals("请指定发表到朋友圈的时间！", Device.message());
		// A refused setting leaves SetPlan open.
		assertFalse(set.isFinishing());

		// A plan with neither text nor pictures can't be kept at all.
		((EditText) add.findViewById(R.id.txtDescription)).setText("");
		Device.click(add, R.id.caogao);
		assertEquals("计划没有任何内容，不能保存！", Device.message());

		// A picture gone before the save: nothing is saved, and the user is told.
		String gone = Device.picture("DCIM", "gone.jpg");
		Device.click(add, R.id.imgPic);
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("PICS", new ArrayList<>(Arrays.asList(gone))));
		// The picture is deleted after it is picked, so copying it at save fails and no draft
		// folder is written.
		new File(gone).delete();
		Device.click(add, R.id.caogao);
		assertEquals("图片保存失败，计划未保存！", Device.message());
		assertEquals(0, new File(FileUtil.getFolderPath("caogao")).list().length);
	}

	static void pickDate(SetPlan set, int label, Calendar day) {
		Device.click(set, label);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so it is passed as
		// it stands.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		Device.press(DialogInterface.BUTTON_POSITIVE);
	}
}
