/*
 * Shows a claimed gift code inside the BaseDialog frame and copies it to the clipboard when the
 * copy button is pressed; updateView supplies the code after construction.
 */
package com.dordavex.gameintro.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordavex.gameintro.R;

public class GiftCodeDialog extends BaseDialog {

    private TextView mCodeTv;
    private Button mCopyBtn;
    /**
     * Set only by updateView; the copy button copies whatever value it holds at click time.
     */
    private String mCode;
    ClipboardManager clipboardManager;

    public GiftCodeDialog(Context context) {
        super(context);
    }

    @Override
    public View getCustomView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.dialog_gift_code, null);
    }

    @Override
    public void initCustomView() {
        setTitle("领取成功！");
        // findViewById finds these because BaseDialog has already added the inflated custom view
        // to its container before calling this method.
        mCodeTv = (TextView) findViewById(R.id.tv_code);
        mCopyBtn = (Button) findViewById(R.id.btn_copy);
        clipboardManager= (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        mCopyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipboardManager.setText(mCode);
                MyToast.show("已复制到剪切板");
            }
        });
    }

    public void updateView(String code) {
        this.mCode = code;
        mCodeTv.setText(mCode);
    }
}
