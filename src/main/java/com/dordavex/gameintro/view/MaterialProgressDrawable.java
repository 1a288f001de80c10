/*
 * A CircularProgressDrawable set to the DEFAULT size preset at construction; the support library
 * does the drawing and animation.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * 圆形进度动画，由支持库的 CircularProgressDrawable 绘制
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
        setStyle(DEFAULT);
    }
}
