/*
 * Hosts one AutoScrollViewPager at full width and BANNER_HEIGHT dp tall. updateView swaps in the
 * adapter and tap listener and restarts the timer, so the pages resume moving after a fresh delay
 * each time it is called.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dordavex.gameintro.util.DimenUtils;

/**
 * 轮播图：固定高度的自动轮播ViewPager
 */
public class BannerLayout extends FrameLayout {

    /**
     * Given in dp and converted with the screen density when the pager is added.
     */
    private static final int BANNER_HEIGHT = 150;

    private AutoScrollViewPager mViewPager;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new AutoScrollViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, DimenUtils.dp2px(BANNER_HEIGHT)));
    }

    public void updateView(PagerAdapter adapter, AutoScrollViewPager.OnPageClickListener listener) {
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageClickListener(listener);
        mViewPager.startAutoScroll();
    }
}
