/*
 * Base for dialogs that share one frame. The constructor inflates dialog_base and wires the title
 * text and a close icon that dismisses. It then appends the subclass's getCustomView to
 * layout_container and calls initCustomView. Because both abstract methods run inside this
 * constructor, subclass field initializers have not run yet and would overwrite anything those
 * methods assign.
 */
package com.dordavex.gameintro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavex.gameintro.R;

public abstract class BaseDialog extends Dialog {

    private TextView mTitleTv;
    private ImageView mCloseIv;
    private FrameLayout mContainerLayout;

    public BaseDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_base);
        init();
        addView(getCustomView());
        initCustomView();
    }

    private void init() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mCloseIv = (ImageView) findViewById(R.id.iv_close);
        mContainerLayout = (FrameLayout) findViewById(R.id.layout_container);
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void setTitle(CharSequence s) {
        // Writes into the layout's own title TextView instead of the window title.
        mTitleTv.setText(s);
    }

    private void addView(View v) {
        mContainerLayout.addView(v);
    }

    public abstract View getCustomView();

    public abstract void initCustomView();


}
