/*
 * Shows a three-page swipe guide on first launch and otherwise sends the user straight to
 * MainActivity. onCreate asks for storage and phone-state permissions, then reads the "First" flag
 * from the "com.jd.mmfriend" preferences; while it is true the activity goes full-screen and
 * builds pages and indicators. initPages must run before initIndicators, because the indicator
 * array is sized from pages. On the last page a checkbox enables a button that clears "First" and
 * opens MainActivity. Page changes go through selectPage, which moves the disabled indicator and
 * leaves for MainActivity when the position is out of range or unchanged.
 */
package com.jd.mmfriend.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private List<View> pages;
    /**
     * Index of the page whose indicator is disabled; initIndicators sets it to 0.
     */
    private int currentPage;
    /**
     * One ImageView per page, taken by index from the children of R.id.ll, so that layout needs at
     * least as many children as there are pages.
     */
    private ImageView[] indicators;
    /**
     * Read from the "status" key of the "first" preferences, defaulting to true.
     */
    Boolean showGuide;
    /**
     * The disabled indicator marks the shown page: moving from 0 to 1 disables indicators[1] and
     * re-enables indicators[0].
     */
    private void selectPage(int position){
        if(position < 0 || position > pages.size() - 1 || currentPage == position){
            Intent intent = new Intent(GuideActivity.this, MainActivity.class);
            startActivity(intent);
            GuideActivity.this.finish();
        }
        indicators[position].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = position;
    }

    private void checkPermissions(){
        // On Android 6.0 exactly it checks write-storage and phone-state but asks for all three;
        // on 7.0 and above it checks all three; below 6.0 it asks for nothing.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                this.requestPermissions(new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    ){
                this.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                }, 2);
            }
        }
    }

    private void initPages(){
        SharedPreferences preferences = getSharedPreferences("first", MODE_PRIVATE);
        showGuide = preferences.getBoolean("status", true);
        // When the flag is false, MainActivity is started and this activity finishes.
        if(!showGuide){
            Intent intent = new Intent(GuideActivity.this, MainActivity.class);
            startActivity(intent);
            GuideActivity.this.finish();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        pages = new ArrayList<View>();
        View pageOne = layoutInflater.inflate(R.layout.guide_one, null);
        View pageTwo = layoutInflater.inflate(R.layout.guide_two, null);
        View pageThree = layoutInflater.inflate(R.layout.guide_four, null);
        // The third page holds both the checkbox and the start button.
        CheckBox chkZr = pageThree.findViewById(R.id.chkZr);
        final Button btnUse = pageThree.findViewById(R.id.btnUse);
        btnUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Uses the same file, key and default as onCreate, so once this writes false,
                // later launches skip the guide; commit writes before MainActivity starts.
                SharedPreferences preferences = getSharedPreferences("com.jd.mmfriend", MODE_PRIVATE);
                boolean value = preferences.getBoolean("First", true);
                if(value){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("First", false);
                    editor.commit();
                }
                Intent i = new Intent(GuideActivity.this, MainActivity.class);
                startActivity(i);
                GuideActivity.this.finish();
            }
        });
        // The start button is only usable once the checkbox is ticked.
        chkZr.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                btnUse.setEnabled(b);
            }
        });
        TextView infoView = pageTwo.findViewById(R.id.txtInfo);
        // Bold HTML text with line breaks, a three-item feature list, rendered through
        // Html.fromHtml.
        String info = "<strong>朋友圈内容，编辑一次，可以：<br/>1：自动定时重复发送<br/>2：多台手机同步发送<br/>3：亲朋好友助力发送</strong>";
        infoView.setText(Html.fromHtml(info));
        pages.add(pageOne);
        pages.add(pageTwo);
        pages.add(pageThree);
        // The order added sets positions 0 to 2, which index the indicator array.
        pagerAdapter = new ViewPagerAdapter(pages, this);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Registers this activity so swipes reach onPageSelected.
        viewPager.setOnPageChangeListener(this);
    }

    private void initIndicators(){
        LinearLayout indicatorLayout = findViewById(R.id.ll);
        indicators = new ImageView[pages.size()];
        for(int i = 0; i < pages.size(); i++){
            indicators[i] = (ImageView)indicatorLayout.getChildAt(i);
            // All indicators start enabled, then only the first is disabled below.
            indicators[i].setEnabled(true);
        }
        currentPage =0;
        indicators[currentPage].setEnabled(false);
    }

    @Override
    public void onPageScrollStateChanged(int i) { }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }

    @Override
    public void onPageSelected(int i) {
        selectPage(i);
    }

    /**
     * Results from started activities are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    protected void onCreate(Bundle savedInstanceState){
        checkPermissions();
        super.onCreate(savedInstanceState);
        // The flag is true until the start button on the last page clears it.
        SharedPreferences preferences = getSharedPreferences("com.jd.mmfriend", MODE_PRIVATE);
        boolean value = preferences.getBoolean("First", true);
        if(!value){
            Intent intent = new Intent(GuideActivity.this, MainActivity.class);
            startActivity(intent);
            GuideActivity.this.finish();
        }else{
            // The no-title feature has to be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.guide_layout);
            initPages();
            initIndicators();
        }
    }
}
