/*
 * Adds an 8 dp gap to the right of every item, the last one included; the pixel size is computed
 * once, when the decoration is created.
 */
package com.dordavex.gameintro.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dordavex.gameintro.util.DimenUtils;

/**
 * 专区截图之间的间距
 */
public class ZoneDetailViewItemDec extends RecyclerView.ItemDecoration {

    private final int mSpace = DimenUtils.dp2px(8);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = mSpace;
    }
}
