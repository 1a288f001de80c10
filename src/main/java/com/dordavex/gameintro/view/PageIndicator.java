package com.dordavex.gameintro.view;

import android.support.v4.view.ViewPager;

/**
 * The indicator is itself the pager's page change listener. setOnPageChangeListener lets callers
 * still receive those events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * 为指示器控件设置ViewPager。
     *
     * @param view 需要设置的ViewPager。
     */
    void setViewPager(ViewPager view);

    /**
     * 为指示器控件设置ViewPager和当前页面。
     *
     * @param view    需要设置的ViewPager。
     * @param initialPosition 需要设定的初始页面索引。
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * 设置当前的页面。
     *
     * @param item 需要设置的当前页面索引。
     */
    void setCurrentItem(int item);

    /**
     * 为指示器设置监听器。
     *
     * @param listener 需要监听的函数。
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** 通知Indicator页面已更新。 */
    void notifyDataSetChanged();
}
