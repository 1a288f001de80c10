/*
 * Hosts two tabbed gift-code pages, a send center and a code box, in a ViewPager. The fragments
 * are added in the same order as the tab titles. The "page_item" Intent extra chooses the first
 * page shown, defaulting to 0. Pressing back also starts MainActivity.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.MyFragmentPagerAdapter;
import com.dordavex.gameintro.fragment.GiftCodeBoxFragment;
import com.dordavex.gameintro.fragment.GiftSendCenterFragment;

import java.util.ArrayList;

/**
 * 盒子礼包码
 */
public class BoxNumberActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mAdapter;
    private GiftCodeBoxFragment mGiftCodeBoxFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("礼包中心");
        setContentView(R.layout.activity_box_number);

        intView();
    }

    private void intView() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Titles pair by index with mFragmentList, so their order must stay in step with the
        // fragments added below.
        String[] tabTitle = {"发号中心", "存号箱"};
        for (String title : tabTitle) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        mGiftCodeBoxFragment = new GiftCodeBoxFragment();
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new GiftSendCenterFragment());
        mFragmentList.add(mGiftCodeBoxFragment);
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList, tabTitle);
        mViewPager.setAdapter(mAdapter);
        // With exactly two pages, a limit of 2 keeps both fragments alive when the user switches
        // tabs.
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mAdapter);

        // 根据Intent传入的page_item选中初始页，默认第一页
        mViewPager.setCurrentItem(getIntent().getIntExtra("page_item", 0));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first starts MainActivity, then passes the key to super, so the normal back
        // handling still takes place.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
