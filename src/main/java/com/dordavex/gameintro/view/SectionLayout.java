/*
 * Section header row with an icon, a name and an optional "more" link. init reads sectionIcon,
 * sectionName and sectionShowMore from the XML attributes and inflates section into this layout.
 * The values reach the views either in onFinishInflate or through updateView. A layout built in
 * code keeps whatever the section layout itself shows until updateView is called.
 */
package com.dordavex.gameintro.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavex.gameintro.R;

public class SectionLayout extends LinearLayout {

    private ImageView mIconIv;
    private TextView mNameTv;
    private TextView mMoreTv;
    private int mIconResId;
    private String mName;
    private boolean mShowMore;

    public SectionLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(11)
    public SectionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // A missing icon reads as 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SectionLayout, defStyle, 0);
        mIconResId = typedArray.getResourceId(R.styleable.SectionLayout_sectionIcon, 0);
        mName = typedArray.getString(R.styleable.SectionLayout_sectionName);
        mShowMore = typedArray.getBoolean(R.styleable.SectionLayout_sectionShowMore, false);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.section, this);

        mIconIv = (ImageView) findViewById(R.id.iv_icon);
        mNameTv = (TextView) findViewById(R.id.tv_name);
        mMoreTv = (TextView) findViewById(R.id.tv_more);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconIv.setImageResource(mIconResId);
        mNameTv.setText(mName);
        mMoreTv.setVisibility(mShowMore ? VISIBLE : GONE);
    }

    /**
     * Register a callback to be invoked when the "more" view is clicked.
     *
     * @param listener The callback that will run
     */
    public void setOnClickMoreListener(View.OnClickListener listener) {
        // The check uses mShowMore at call time: a listener passed while the link is hidden is
        // dropped, even if updateView shows the link later.
        if (mShowMore && listener != null) {
            mMoreTv.setOnClickListener(listener);
        }
    }

    /**
     * Updates both the stored fields and the views, so a later setOnClickMoreListener sees the new
     * showMore value.
     */
    public void updateView(int iconResId, String name, boolean showMore) {
        mIconResId = iconResId;
        mName = name;
        mShowMore = showMore;

        mIconIv.setImageResource(mIconResId);
        mNameTv.setText(mName);
        mMoreTv.setVisibility(mShowMore ? VISIBLE : GONE);
    }
}
