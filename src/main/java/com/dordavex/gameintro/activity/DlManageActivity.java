/*
 * Shows downloads in two tabs, in progress and finished, each a fragment in a ViewPager, and
 * reports a page view each time the activity is created.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.MyFragmentPagerAdapter;
import com.dordavex.gameintro.fragment.DlFinishFragment;
import com.dordavex.gameintro.fragment.DownloadingFragment;
import com.dordavex.gameintro.task.PageViewTask;

import java.util.ArrayList;

/**
 * 下载管理页
 * 显示当前正在下载的和下载完的游戏
 */
public class DlManageActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("下载管理");
        setContentView(R.layout.activity_dl_manage);
        // After the views are built, onCreate sends a page-view report through PageViewTask with
        // the value 7.
        initView();

        // 发送页面浏览量的统计
        PageViewTask.getHttpData(7);
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Titles pair by index with the fragments added below, so both orders must match.
        String[] tabTitle = {"正在下载", "下载完成"};
        for (String title : tabTitle) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new DownloadingFragment());
        mFragmentList.add(new DlFinishFragment());
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList, tabTitle);
        mViewPager.setAdapter(mAdapter);
        // With two pages, this keeps both fragments alive when switching tabs.
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mAdapter);
    }
}
