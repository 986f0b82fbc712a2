/*
 * Launches the app as a fresh install would be launched, then prints the visible texts of each
 * screen and saves a screenshot of it. The guide's three pages are shown in turn, the agreement
 * box is ticked and the use button is pressed; Device then builds the main screen from the intent
 * the guide started and runs the services it queued. A second guide is built over the state the
 * first run left behind, to see whether it finishes itself and goes straight to the main screen.
 * show walks the view tree through collect and draws the decor view into a PNG.
 */
package com.jd.mmfriend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jd.mmfriend.ui.GuideActivity;
import com.jd.mmfriend.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as a fresh install, as the launcher does: the guide, walked to
 * the main screen, then a second start. It prints what each screen shows and writes a screenshot
 * of each to target/screenshots. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Numbers the screenshots in the order they are taken, so the file names sort in that order.
	 * It is incremented before use, so the first file is 01.
	 */
	static int shots;

	@Test
	public void start() throws IOException {
		// Must run before the guide is built: it empties storage, grants the permissions and sets
		// the device id and the network state the app reads at launch.
		Device.prepare();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewpager);
		for (int page = 0; page < 3; page++) {
			// Passing false switches the page without the scroll animation; idle then runs the
			// layout work posted to the main looper before the screenshot is taken.
			pager.setCurrentItem(page, false);
			Device.idle();
			show(guide, "guide page " + (page + 1));
		}
		((CheckBox) guide.findViewById(R.id.chkZr)).setChecked(true);
		guide.findViewById(R.id.btnUse).performClick();
		// Device.next asserts that the click started MainActivity, then creates that activity from
		// the intent.
		MainActivity main = Device.next(guide, MainActivity.class);
		// Robolectric only queues the services the main screen starts; this creates each one and
		// reports it as running.
		Device.runStartedServices();
		show(main, "main screen, first start");

		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// Device.next on the following line fails when this guide started no activity, so this
		// start must also lead to the main screen.
		System.out.println("second start: the guide " + (again.isFinishing() ? "is skipped" : "shows"));
		show(Device.next(again, MainActivity.class), "main screen, second start");
	}

	static void show(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
		// The bitmap takes the decor view's laid-out size, so the view must already have a nonzero
		// width and height.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		// Example: the fourth shot, "main screen, first start", is saved as
		// 04-main-screen-first-start.png, because spaces become dashes and commas are dropped.
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '-').replace(",", "")));
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot " + file);
	}

	static void collect(View view, StringBuilder texts) {
		// isShown also checks every ancestor, and returning here skips the whole subtree of a
		// hidden view.
		if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
			return;
		}
		// Buttons and check boxes are TextViews too, so their labels are included; newlines are
		// flattened so that each text prints on one indented line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText().toString().replace('\n', ' '));
		}
		// The tree is walked depth first, with children in index order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
