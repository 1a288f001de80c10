/*
 * Base for the app's activities: it keeps a local broadcast receiver registered for the activity's
 * lifetime and makes the toolbar home button close the activity. Subclasses add actions in
 * addAction and handle them in onReceiveIntent. addAction runs during this onCreate, before
 * registration. The "close_activity" action is always handled here and finishes the activity.
 */
package com.dordavex.gameintro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Activity 基类，管理广播接受和Toolbar回退按钮,
 * 要动态注册广播的Activity只需覆盖addAction和onReceiveIntent方法:
 * --在addAction中添加广播的Action,
 * --在onReceiveIntent中根据具体的Action做相应的操作
 */
public abstract class BaseActivity extends AppCompatActivity {

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;
    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mIntentFilter = new IntentFilter();
        mReceiver = new MyBroadcastReceiver();
        // 关闭当前activity的广播
        mIntentFilter.addAction("close_activity");
        // Called from the base onCreate, so a subclass override runs before the subclass's own
        // onCreate body and cannot rely on fields set there.
        addAction(mIntentFilter);
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        mBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
    }

    // 子类通过 intentFilter.addAction() 添加需要监听的广播
    protected void addAction(IntentFilter intentFilter) {

    }

    // 子类通过接收到的广播Intent做处理
    protected void onReceiveIntent(Intent intent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            // Toolbar回退按钮关闭当前activity
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed activity no longer receives
        // broadcasts.
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "close_activity" finishes the activity without consulting the subclass; every other
            // registered action goes to onReceiveIntent.
            if (intent.getAction().equals("close_activity")) {
                BaseActivity.this.finish();
            } else {
                onReceiveIntent(intent);
            }
        }
    }
}
