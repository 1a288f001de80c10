/*
 * Draws a filled circle of the given color as its background and measures as a square whose side
 * is the diameter in pixels, whatever the parent offers.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;

import com.dordavex.gameintro.util.DimenUtils;

/**
 * 圆形底色的ImageView，直径为两倍半径（dp）
 */
public class CircleImageView extends ImageView {

    private int mDiameter;

    public CircleImageView(Context context, int color, float radius) {
        super(context);
        // The diameter is twice the radius in dp, cut to an int before conversion: radius 20.5
        // gives 41 dp, which is 82 px at density 2.
        mDiameter = DimenUtils.dp2px((int) (radius * 2));
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        ViewCompat.setBackground(this, circle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mDiameter, mDiameter);
    }
}
