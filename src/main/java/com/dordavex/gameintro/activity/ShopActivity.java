/*
 * Shows the shop layout under a titled action bar and looks up its VIP button, which gets no click
 * listener here.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.view.BannerLayout;

import java.util.ArrayList;

public class ShopActivity extends BaseActivity {
    private BannerLayout mBannerLayout;
    private Button mButton;
    private ArrayList<Fragment> mFragmentList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("缤纷商城");
        setContentView(R.layout.shop);
        initView();
    }

    private void  initView(){
        mButton = (Button) findViewById(R.id.shopvip_btn);
    }
}
