/*
 * Shows one game's zone as three tabbed pages for details, guides and gifts, for the game id
 * passed in the launching intent. An optional page_item extra picks the first visible page,
 * getGameId lets other code read the id this screen was opened with, and a back press also opens
 * MainActivity.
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
import com.dordavex.gameintro.fragment.ZoneDetailFragment;
import com.dordavex.gameintro.fragment.ZoneGiftFragment;
import com.dordavex.gameintro.fragment.ZoneStrategyFragment;

import java.util.ArrayList;

public class GameZoneActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private ArrayList<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mAdapter;

    /**
     * -1 when the intent carried no game_id extra.
     */
    private int mGameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("游戏专区");
        setContentView(R.layout.activity_game_zone);
        mGameId = getIntent().getIntExtra("game_id", -1);
        initView();
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        String[] titleArr = {"详情", "攻略", "礼包"};

        for (String title : titleArr) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new ZoneDetailFragment());
        mFragmentList.add(new ZoneStrategyFragment());
        mFragmentList.add(new ZoneGiftFragment());

        mViewPager = (ViewPager) findViewById(R.id.vp);
        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList, titleArr);
        mViewPager.setAdapter(mAdapter);
        // With three pages, a limit of 3 keeps all of them alive once created.
        mViewPager.setOffscreenPageLimit(3);

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mAdapter);
        // Falls back to the first page, index 0, when there is no page_item extra.
        mViewPager.setCurrentItem(getIntent().getIntExtra("page_item", 0));
    }

    public int getGameId() {
        return mGameId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key starts MainActivity, and the event still goes to the default handling,
            // so the usual back action also runs.
            Intent intent = new Intent(GameZoneActivity.this, MainActivity.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
