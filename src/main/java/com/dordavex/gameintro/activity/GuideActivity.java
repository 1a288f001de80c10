/*
 * Shows the guide layout. Tapping the start button stores finish_guide=true in the shared
 * preferences, opens MainActivity and finishes itself, so Back does not return to the guide.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.PublicSPUtils;

/**
 * 首次启动的引导页，点击按钮后记录引导完成并进入主界面
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublicSPUtils.put("finish_guide", true);
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
