/*
 * A ViewPager that moves one page forward every INTERVAL milliseconds and reports single taps
 * together with the current page. startAutoScroll sets a flag and posts a runnable that advances
 * the pager and reposts itself. Detaching from the window removes the pending run, and attaching
 * again reposts it only if startAutoScroll was called earlier.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 自动轮播的ViewPager：有页面时每隔几秒翻到下一页，到最后一页后回到第一页；点击时回调当前页
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Delay in milliseconds between page moves.
     */
    private static final int INTERVAL = 4000;

    private OnPageClickListener mOnPageClickListener;
    private GestureDetector mGestureDetector;
    private boolean mIsAutoScroll;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                // The modulo wraps from the last page back to the first: with 3 pages, page 2 goes
                // to (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // The runnable reposts even when there is no adapter or no pages, so it keeps checking
            // until the view detaches.
            postDelayed(this, INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mOnPageClickListener != null) {
                    mOnPageClickListener.onPageClick(AutoScrollViewPager.this, getCurrentItem());
                }
                return true;
            }
        });
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        mOnPageClickListener = listener;
    }

    public void startAutoScroll() {
        mIsAutoScroll = true;
        // Removing the pending run first keeps repeated calls from stacking several runnables,
        // which would make the pages turn faster.
        removeCallbacks(mScrollRunnable);
        postDelayed(mScrollRunnable, INTERVAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the pager handles it, so a tap is reported even when
        // the pager consumes the touch.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsAutoScroll) {
            removeCallbacks(mScrollRunnable);
            postDelayed(mScrollRunnable, INTERVAL);
        }
    }

    // 离开窗口时停止轮播，重新显示时再继续
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollRunnable);
        super.onDetachedFromWindow();
    }

    public interface OnPageClickListener {
        void onPageClick(AutoScrollViewPager pager, int position);
    }
}
