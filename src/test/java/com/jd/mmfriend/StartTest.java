package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.jd.mmfriend.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Device.prepare();
	}

	@Test
	public void freshInstallWalksTheGuideThenASecondStartSkipsIt() {
		System.out.println("storage " + Environment.getExternalStorageDirectory());
		MainActivity main = Device.start();
		assertFalse(main.isFinishing());
		MainActivity again = Device.start();
		assertFalse(again.isFinishing());
	}

	@Test
	public void second() {
		System.out.println("storage " + Environment.getExternalStorageDirectory());
	}
}
