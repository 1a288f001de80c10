/*
 * Hosts the app's home screen: five tabbed fragment pages, a menu for search, gifts and download
 * management, and an ads dialog that loads its data at start. Before the views are built it may
 * sign the user back in on a background thread. When the default_login preference is set, the
 * stored account is read and, if it has a password, logged in again. The resulting user is stored
 * on the application and announced with a login_success local broadcast. Intents with the
 * sdk_open_gift action open the gift screen, both at launch and when the running activity receives
 * a new intent.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.MyFragmentPagerAdapter;
import com.dordavex.gameintro.fragment.CategoryFragment;
import com.dordavex.gameintro.fragment.ForumFragment;
import com.dordavex.gameintro.fragment.HomeFragment;
import com.dordavex.gameintro.fragment.MineFragment;
import com.dordavex.gameintro.fragment.RankingsFragment;
import com.dordavex.gameintro.model.Account;
import com.dordavex.gameintro.model.User;
import com.dordavex.gameintro.task.LoginTask;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.AdsPushDialog;

import java.util.ArrayList;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class GameMainActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList<Fragment> mFragmentList;
    private MyFragmentPagerAdapter mAdapter;

    private AdsPushDialog mAdsPushDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("示例游戏中心");
        setContentView(R.layout.activity_main);
        afterInitApp();
    }

    private void afterInitApp() {
        // getAccount only starts background work, so the views are built without waiting for it.
        getAccount();
        initView();
        sdkOpenGift(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkOpenGift(intent);
    }

    private void sdkOpenGift(Intent intent) {
        String action = intent.getAction();
        // The null check comes first, so launches with no action do nothing here.
        if (action != null && action.equals("sdk_open_gift")) {
            startActivity(new Intent(this, BoxNumberActivity.class));
        }
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Titles and fragments match by index, so adding a tab means adding to both at the same
        // position.
        String[] titleArr = {"首页", "分类", "排行", "我的", "活动"};
        for (String title : titleArr) {
            mTabLayout.addTab(mTabLayout.newTab().setText(title));
        }
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new HomeFragment());
        mFragmentList.add(new CategoryFragment());
        mFragmentList.add(new RankingsFragment());
        mFragmentList.add(new MineFragment());
        mFragmentList.add(new ForumFragment());

        mViewPager = (ViewPager) findViewById(R.id.vp);
        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList, titleArr);
        mViewPager.setAdapter(mAdapter);
        // A limit of 4 with five pages keeps every page alive once created, so switching tabs does
        // not rebuild them.
        mViewPager.setOffscreenPageLimit(4);

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mAdapter);

        mAdsPushDialog = new AdsPushDialog(this);
        mAdsPushDialog.loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the three app items report handled; any other item goes to the base
        // class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_main_search:
                startActivity(new Intent(GameMainActivity.this, SearchActivity.class));
                break;
            case R.id.menu_main_gift:
                startActivity(new Intent(GameMainActivity.this, BoxNumberActivity.class));
                break;
            case R.id.menu_main_dl_manage:
                startActivity(new Intent(GameMainActivity.this, DlManageActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void getAccount() {
        // With the default of false, nothing runs until the preference has been set.
        boolean defaultLogin = (Boolean) PublicSPUtils.get("default_login", false);
        if (defaultLogin) {
            LoginTask.getDbAccount()
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Subscriber<Account>() {
                        @Override
                        public void onCompleted() {

                        }

                        // Errors from reading the account are dropped, leaving the user signed out
                        // with no message.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Account account) {
                            loginBack(account);
                        }
                    });
        }
    }

    private void loginBack(Account account) {
        // An account with no saved password is not logged in again.
        if (!TextUtils.isEmpty(account.password)) {
            String username = account.username;
            String phone = null;
            String password = account.password;
            // A purely numeric username is treated as a phone number
            try {
                // If parseLong succeeds, as for 12345, the name is sent as the phone and username
                // becomes null; text such as abc, or digits beyond long range, throws and is kept
                // as the username.
                Long.parseLong(username);
                phone = username;
                username = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            LoginTask.getHttpData(username, password, phone)
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(User user) {
                            // The user is stored before the broadcast is sent, and both run on the
                            // new thread chosen by observeOn, not on the main thread.
                            MyApplication.getContext().setUser(user);

                            Intent intent = new Intent("login_success");
                            MyApplication.getContext().sendLocalBroadcast(intent);
                        }
                    });
        }
    }
}
