/*
 * Shows the login layout under a fixed action-bar title; the home button finishes the activity,
 * and every other menu item is passed to BaseActivity.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.dordavex.gameintro.R;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("登录");
        setContentView(R.layout.activity_login);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
