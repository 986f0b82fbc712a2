/*
 * Hosts a three-tab media picker: a ViewPager whose adapter builds one photo picker page and two
 * media picker pages (image and video categories), kept in sync with a TabLayout. onCreate sets
 * shared static state and reads the "Count" extra before it creates the adapter, because the
 * adapter hands that count to the photo picker. As a progress listener, the activity swaps the app
 * bar for a selection bar and updates its count label. onResult swaps the bars back and, only when
 * done is true, forwards the result to every registered listener. Back presses go first to the
 * fragment of the current tab.
 */
package com.jd.mmfriend.ui;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.mmfriend.category.MediaPickerFragment;
import com.jd.mmfriend.category.MediaQueryHelper;
import com.jd.mmfriend.category.PhotoPickerFragment;
import com.jd.pub.FriendBuyActivity;
import com.jd.pub.Listeners;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class SelImageActivity extends FriendBuyActivity implements Listeners.ResultListener, Listeners.ProgressListener {
    private ViewPager viewPager;
    /**
     * This is a raw set. onResult casts each element to Listeners.ResultListener, so anything
     * added must implement that interface, and the HashSet ignores duplicates.
     */
    private Collection selectionListeners = new HashSet();
    private SelImageActivity.TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    MediaPickerFragment imageFragment;
    MediaPickerFragment videoFragment;
    PhotoPickerFragment allPicturesFragment;
    RelativeLayout selectionBar;
    AppBarLayout appBar;
    ImageView closeButton;
    TextView selectedCountLabel;

    private boolean selectionEnabled = true;
    /**
     * Read from the "Count" extra, which gives 0 when the extra is absent. It is passed to the
     * photo picker through setSelectedCount, so it must be set before the adapter is constructed.
     */
    private int maxCount = 0;

    @Override
    public void onProgress(int count) {
        // The label is rebuilt from the count passed in on every call; nothing is accumulated
        // here.
        selectedCountLabel.setText("已选择 " + count);
    }

    @Override
    public void onResult(boolean done) {
        selectionBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);
        // The label is reset to 0 whether or not done is true, so both outcomes clear the visible
        // count.
        selectedCountLabel.setText("已选择 " + 0);

        Iterator iterator = this.selectionListeners.iterator();

        // When done is false, the bar is only hidden and no listener is told.
        if(done) {
            // One try block covers the whole loop, so an exception from any listener stops the
            // rest from being notified and is only logged.
            try {
                while (iterator.hasNext()) {
                    Listeners.ResultListener listener = (Listeners.ResultListener) iterator.next();
                    listener.onResult(done);
                }
            }catch(Exception ignored){
                Log.e("vault", ignored.getMessage());
            }
        }
    }

    @Override
    public void onComplete() {
        // Shows the selection bar in place of the app bar; onResult reverses this.
        selectionBar.setVisibility(View.VISIBLE);
        appBar.setVisibility(View.GONE);

    }

    /**
     * All pages are built when the adapter is created. Index 0 is the all-pictures fragment,
     * index 1 the image fragment and index 2 the video fragment, matching the tab positions
     * checked in onBackPressed.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        /**
         * As a side effect, the constructor assigns the activity's three fragment fields, which
         * onBackPressed relies on, so the adapter must exist before any back press.
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            allPicturesFragment = new PhotoPickerFragment();
            fragments.add(allPicturesFragment);
            allPicturesFragment.setSelectedCount(maxCount);

            imageFragment = new MediaPickerFragment();
            fragments.add(imageFragment);
            Bundle image = new Bundle();
            image.putString("CatType", "IMAGE");
            // The "CatType" argument is the only difference between the image page and the video
            // page; both use MediaPickerFragment.
            imageFragment.setArguments(image);

            videoFragment = new MediaPickerFragment();
            fragments.add(videoFragment);
            Bundle video = new Bundle();
            video.putString("CatType", "VEDIO");
            videoFragment.setArguments(video);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // pages are kept, nothing is destroyed
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches a view only when that view is the fragment's own root view.
            return view == ((Fragment) object).getView();
        }
    }

    @Override
    public void handleBackPress() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Each branch gives the current tab's fragment the first chance to consume the press; only
        // when handleBack returns false does the activity go back and finish. Any position other
        // than 0 or 1 falls to the video fragment.
        if(tabLayout.getSelectedTabPosition() == 0) {
            if(!allPicturesFragment.handleBack()) {
                super.onBackPressed();
                finish();
            }
        } else if(tabLayout.getSelectedTabPosition() == 1)  {
            if(!imageFragment.handleBack()) {
                super.onBackPressed();
                finish();
            }
        } else{
            if(!videoFragment.handleBack()) {
                super.onBackPressed();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_pic);
        // Shared static state is set here, before the adapter creates any fragment.
        MediaQueryHelper.resolver = getContentResolver();
        FileUtil.activity = this;
        maxCount = this.getIntent().getIntExtra("Count", 0);

        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        android.view.Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        FriendHelper.appContext = this;
        pagerAdapter = new SelImageActivity.TabPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        // These two listeners keep pager and tabs in step: swiping selects the matching tab, and
        // tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        selectionBar = findViewById(R.id.sel);
        appBar = findViewById(R.id.appbar);
        closeButton = selectionBar.findViewById(R.id.close);
        selectedCountLabel = selectionBar.findViewById(R.id.selLabel);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the selection bar reports done=true, so it also notifies the selection
                // listeners.
                onResult(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // All item handling is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
