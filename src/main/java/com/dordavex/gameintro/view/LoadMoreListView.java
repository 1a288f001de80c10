/*
 * ListView that pages. The constructor adds a LoadMoreLayout footer. setup installs a scroll
 * listener that asks the OnLoadMoreListener for mPageIndex once the footer is reached while
 * scrolling is idle, and the caller must answer with afterLoadFinish or afterLoadFail. mIsLoading
 * blocks repeat requests until that answer, and mNoMore stops requests once a short page arrives.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListView extends ListView {

    public static final int PAGE_SIZE = 20;
    private int mPageIndex = 1;
    private int mLastItemPosition = 0;
    private boolean mNoMore = false;
    private boolean mIsLoading = false;
    private OnLoadMoreListener mLoadMoreListener;
    private LoadMoreLayout mLoadMoreLayout;

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLoadMoreLayout = new LoadMoreLayout(getContext());
        addFooterView(mLoadMoreLayout);
    }

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public void setup(OnLoadMoreListener loadMoreListener) {
        mLoadMoreListener = loadMoreListener;
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.i("loadmore", "count=" + getCount() + "\nlastItemPosition=" + mLastItemPosition);
                // Both sides subtract one for the footer. With 20 rows plus the footer, getCount()
                // is 21; first 12 with 9 visible gives 12 + 9 - 2 = 19 = 21 - 2, so the request
                // fires when the footer is the last visible row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && mLastItemPosition == getCount() - 1 - 1
                        && !mIsLoading
                        && !mNoMore) {
                    mLoadMoreLayout.setHasMore();
                    if (mLoadMoreListener != null) {
                        // Set before the callback, so an answer through afterLoadFinish made
                        // inside onLoadMore is not overwritten afterwards.
                        mIsLoading = true;
                        mLoadMoreListener.onLoadMore(mPageIndex);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mLastItemPosition = firstVisibleItem + visibleItemCount - 1 - 1;

            }
        });
    }

    /**
     * 加载完成后，如果没有更多数据，把已经加载完成属性设置为true，并让加载更多视图显示“没有更多”或“没有数据”。
     * 如果还有更多数据， 则让页面索引增加。
     *
     * @param originalSize 集合原有的元素个数。
     * @param newSize      本次加载的元素个数。
     */
    public void afterLoadFinish(int originalSize, int newSize) {
        mIsLoading = false;
        // With PAGE_SIZE 20, a full page of 20 advances the index; 5 new items after 20 show the
        // no-more text; 0 new items after 0 show the empty text.
        if (newSize < PAGE_SIZE) {
            mNoMore = true;
            //原集合与本次加载都没有元素时显示没有数据
            if (originalSize <= 0 && newSize <= 0) {
                mLoadMoreLayout.setEmpty();
            } else {
                mLoadMoreLayout.setNoMore();
            }
        } else {
            mNoMore = false;
            mPageIndex++;
        }
    }

    public void afterLoadFail() {
        // mPageIndex and mNoMore keep their values, so reaching the footer again requests the same
        // page.
        mIsLoading = false;
        mLoadMoreLayout.setNetError();
    }

    public void setEmpty() {
        mLoadMoreLayout.setEmpty();
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int pageIndex);
    }
}
