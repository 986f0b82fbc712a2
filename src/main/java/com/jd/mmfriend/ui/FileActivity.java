/*
 * Hosts two tabbed pages, a local file browser and a network neighbor browser, and manages a
 * shared selection mode for both. Either fragment calls onComplete to swap the app bar for the
 * selection bar, and onProgress to show how many items are selected. onResult ends selection mode,
 * from a fragment or the close button, and forwards a true result to both fragments. onCreate sets
 * static contexts, initialises the key provider and applies jcifs SMB settings before the neighbor
 * scan starts. Back presses go to the current tab's fragment first.
 */
package com.jd.mmfriend.ui;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.pub.FriendBuyActivity;
import com.jd.pub.Listeners;
import com.jd.util.FriendHelper;
import com.jd.util.FileUtil;
import com.jd.util.SecretKeyProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import jcifs.Config;

public class FileActivity extends FriendBuyActivity implements Listeners.ResultListener,
		Listeners.ProgressListener {

	/**
	 * The constructor builds both fragments and assigns them to the outer fields. Those fields
	 * stay null until onCreate creates this adapter. Page 0 is the local browser and page 1 the
	 * neighbor page.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			fileFragment = new LocalFileBrowserFragment();
			fragments.add(fileFragment);
			remoteFragment = new NeighborFragment();
			fragments.add(remoteFragment);

			addSelectionListener(fileFragment);
			addSelectionListener(remoteFragment);

			fileFragment.setProgressListener(FileActivity.this);
			fileFragment.setResultListener(FileActivity.this);

			remoteFragment.setProgressListener(FileActivity.this);
			remoteFragment.setResultListener(FileActivity.this);

		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((Fragment) object).getView();
		}

		/**
		 * Leaving this empty means neither fragment is torn down when its page scrolls away.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// pages are kept, nothing is destroyed
		}

	}

	TabLayout tabLayout;
	private ViewPager viewPager;
	private FileActivity.TabPagerAdapter pagerAdapter;
	private boolean selectionActive = false;
	LocalFileBrowserFragment fileFragment;
	NeighborFragment remoteFragment;
	RelativeLayout selectionBar;
	AppBarLayout appBar;
	ImageView closeButton;
	TextView selectionLabel;
	private boolean backEnabled = true;

	/**
	 * A HashSet, so adding the same listener twice stores it once. Iteration order is not defined.
	 */
	private Collection selectionListeners;

	private void addSelectionListener(Listeners.ResultListener listener) {
		if (selectionListeners == null) {
			selectionListeners = new HashSet();
		}
		selectionListeners.add(listener);
	}

	@Override
	public void onProgress(int c) {
		selectionLabel.setText("已选择 " + c);
	}

	@Override
	public void onResult(boolean result) {
		// Selection mode always ends and the count label resets, whatever the result. Only a true
		// result is passed on to the fragments.
		selectionBar.setVisibility(View.GONE);
		appBar.setVisibility(View.VISIBLE);
		selectionLabel.setText("已选择 0");
		Iterator it = selectionListeners.iterator();
		if (result) {
			try {

				// An exception from one listener ends the loop, so any listeners not yet reached
				// are skipped.
				while (it.hasNext()) {
					((Listeners.ResultListener) it.next()).onResult(result);
				}
			} catch (Exception e) {
				Log.e("vault", e.getMessage());
			}

		}
	}

	@Override
	public void onComplete() {
		selectionBar.setVisibility(View.VISIBLE);
		appBar.setVisibility(View.GONE);
	}

	@Override
	public void handleBackPress() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// If the current fragment reports false, it had nothing to navigate back to, and the
		// activity closes.
		if (tabLayout.getSelectedTabPosition() == 0) {
			if (!fileFragment.navigateUp()) {
				super.onBackPressed();
				finish();
			}
		}
		if (tabLayout.getSelectedTabPosition() == 1) {
			if (!remoteFragment.goBack(true)) {
				super.onBackPressed();
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);

		// These static fields now point at this activity. They are set before the fragments are
		// built below.
		FileUtil.context = FileActivity.this;
		FriendHelper.appContext = FileActivity.this;

		// This must come before the last line of onCreate, because building the adapter is what
		// creates remoteFragment.
		pagerAdapter = new FileActivity.TabPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = findViewById(R.id.tabs);
		// The two listeners keep swiping and tab taps in step, each in one direction.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

		selectionBar = findViewById(R.id.sel);
		appBar = findViewById(R.id.appbar);
		closeButton = selectionBar.findViewById(R.id.close);
		selectionLabel = selectionBar.findViewById(R.id.selLabel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the selection bar counts as a true result, so both fragments receive
				// onResult(true).
				onResult(true);
			}
		});

		SecretKeyProvider.init(FriendHelper.symbolText);

		// SMB client settings
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		// These settings are applied before the background scan starts, so the scan runs with
		// them. The socket timeout is 35000 ms and the send buffer is 61440 bytes.
		Config.setProperty("jcifs.smb.lmCompatibility", "3");
		Config.setProperty("jcifs.util.loglevel", "3");
		Config.setProperty("jcifs.smb.client.soTimeout",
				"35000");
		Config.setProperty("jcifs.resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.snd_buf_size",
				"61440");
		Config.setProperty("jcifs.netbios.client.writeSize",
				"65535 ");

		remoteFragment.startBackgroundScan();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
