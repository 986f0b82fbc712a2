/*
 * Walks GuideActivity as on a fresh install, then starts it again to check that it goes straight
 * to MainActivity. The dots row marks the current page by disabling its dot, and btnUse is enabled
 * only while chkZr is checked.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jd.mmfriend.ui.GuideActivity;
import com.jd.mmfriend.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the guide on a fresh install, then straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Device.prepare();
	}

	@Test
	public void freshInstallWalksTheGuideThenASecondStartSkipsIt() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		LinearLayout dots = guide.findViewById(R.id.ll);
		// Page 0 is shown first, so its dot is disabled while the last dot is enabled.
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(2).isEnabled());
		ViewPager pager = guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		// Lets the page changes run before the dots are checked.
		Device.idle();
		assertFalse(dots.getChildAt(2).isEnabled());
		View use = guide.findViewById(R.id.btnUse);
		assertFalse(use.isEnabled());
		((CheckBox) guide.findViewById(R.id.chkZr)).setChecked(true);
		assertTrue(use.isEnabled());
		use.performClick();
		assertTrue(guide.isFinishing());
		MainActivity main = Device.next(guide, MainActivity.class);
		assertFalse(main.isFinishing());
		View entry = main.findViewById(R.id.catAdd);
		assertEquals("新建计划", ((TextView) entry.findViewById(R.id.title)).getText().toString());
		assertEquals("编辑朋友圈内容", ((TextView) entry.findViewById(R.id.info)).getText().toString());

		// A finished guide is remembered, so a second start finishes at once and starts
		// MainActivity.
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
