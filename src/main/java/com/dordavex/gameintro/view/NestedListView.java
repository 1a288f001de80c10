/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size that fits in a
 * MeasureSpec's 30 size bits. The list therefore lays out every item at full height and leaves the
 * scrolling to an enclosing scroll view.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌套在ScrollView中的ListView，测量时展开全部条目
 */
public class NestedListView extends ListView {

    public NestedListView(Context context) {
        super(context);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
