/*
 * Footer for a paging list. It inflates load_more for the tip text and adds a centred circle view
 * carrying a progress drawable that starts in the constructor. Each of the four setters makes one
 * of the circle and the tip visible and hides the other, with the tip carrying the message for the
 * no-more, empty and network-error states.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavex.gameintro.R;

public class LoadMoreLayout extends RelativeLayout {

    private static final int CIRCLE_DIAMETER = 40;
    private static final int MAX_ALPHA = 255;
    private static final int CIRCLE_BG_LIGHT = 0xfffafafa;

    private CircleImageView mCircleView;
    private MaterialProgressDrawable mProgress;
    private TextView mTipTv;

    public LoadMoreLayout(Context context) {
        this(context, null);
    }

    public LoadMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.load_more, this);
        mTipTv= (TextView) findViewById(R.id.tv_tip);

        // The radius is CIRCLE_DIAMETER / 2 computed in int arithmetic, 40 / 2 = 20, then cast to
        // 20.0f.
        mCircleView = new CircleImageView(getContext(), CIRCLE_BG_LIGHT, (float) (CIRCLE_DIAMETER / 2));
        mProgress = new MaterialProgressDrawable(getContext(), this);
        mProgress.setBackgroundColor(CIRCLE_BG_LIGHT);
        mProgress.setColorSchemeColors(getResources().getColor(R.color.bg_blue));
        mCircleView.setImageDrawable(mProgress);
        mCircleView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mCircleView, params);

        mProgress.setAlpha(MAX_ALPHA);
        // Started once here; the setters below only change visibility, so showing the circle again
        // needs no restart.
        mProgress.start();
    }

    public void setNoMore(){
        mTipTv.setText("没有更多了");
        mTipTv.setVisibility(View.VISIBLE);
        mCircleView.setVisibility(View.GONE);
    }

    /**
     * Only hides the tip and leaves its text as it was, so every setter that shows the tip sets
     * its own text.
     */
    public void setHasMore(){
        mTipTv.setVisibility(View.GONE);
        mCircleView.setVisibility(View.VISIBLE);
    }

    public void setEmpty(){
        mCircleView.setVisibility(View.GONE);
        mTipTv.setVisibility(View.VISIBLE);
        mTipTv.setText("没有数据");
    }

    public void setNetError(){
        mCircleView.setVisibility(View.GONE);
        mTipTv.setVisibility(View.VISIBLE);
        mTipTv.setText("网络不给力");
    }
}
