/*
 * Modal spinner dialog. init places a centred circle view with a progress drawable into
 * layout_container. show and dismiss start and stop the drawable, so it only animates while the
 * dialog is visible. A back press or an outside touch cancels the dialog, and Dialog.cancel goes
 * through dismiss, so the drawable stops then too.
 */
package com.dordavex.gameintro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dordavex.gameintro.R;

public class LoadingDialog extends Dialog {

    private static final int CIRCLE_DIAMETER = 40;
    private static final int MAX_ALPHA = 255;
    private static final int CIRCLE_BG_LIGHT = 0xfffafafa;


    private CircleImageView mCircleView;
    private MaterialProgressDrawable mProgress;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_loading);
        init();
    }

    private void init() {
        RelativeLayout containerLayout= (RelativeLayout) findViewById(R.id.layout_container);
        // The radius is 40 / 2 = 20 in int arithmetic, cast to 20.0f.
        mCircleView = new CircleImageView(getContext(), CIRCLE_BG_LIGHT, (float) (CIRCLE_DIAMETER / 2));
        mProgress = new MaterialProgressDrawable(getContext(), containerLayout);
        mProgress.setBackgroundColor(CIRCLE_BG_LIGHT);
        mProgress.setColorSchemeColors(getContext().getResources().getColor(R.color.bg_blue));
        mCircleView.setImageDrawable(mProgress);
        mCircleView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        containerLayout.addView(mCircleView, params);

        // Only the alpha is set here; the animation waits for show().
        mProgress.setAlpha(MAX_ALPHA);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        mProgress.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mProgress.stop();
    }
}
