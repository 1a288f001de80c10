/*
 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size that fits in a
 * MeasureSpec's 30 size bits. The grid therefore lays out every row at full height and leaves the
 * scrolling to an enclosing scroll view.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 嵌套在ScrollView中的GridView，测量时展开全部条目
 */
public class NestedGridView extends GridView {

    public NestedGridView(Context context) {
        super(context);
    }

    public NestedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
