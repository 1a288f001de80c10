/*
 * Serves as the app's main screen. onCreate reads the "gamedisplay" preference and runs initApp on
 * an io thread, which creates directories, sends "dl_init" to MyService and clears the user. Only
 * after initApp finishes or fails does it build the views and check for updates on the main
 * thread. A ViewPager with two fragments stays in step with a radio group in both directions. A
 * third radio button, visible only when the preference equals "1", opens GameMainActivity instead
 * of a page. The back key must be pressed twice within two seconds to send "close_app" to
 * MyService.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dordavex.gameintro.task.CheckUpdateTask;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.MyService;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.NoTitleFragmentPagerAdapter;
import com.dordavex.gameintro.fragment.FirstFragment;
import com.dordavex.gameintro.fragment.SecondFragment;
import com.dordavex.gameintro.model.Update;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.UpdateDialog;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity {
	private ViewPager mViewPager;
	private ArrayList<Fragment> mFragmentList;
	private NoTitleFragmentPagerAdapter mAdapter;
	private RadioGroup rgRroup;
	private UpdateDialog mUpdateDialog;
	public RadioButton mrb_home,mrbgcenter;
	/**
	 * Holds the "gamedisplay" preference, which defaults to an empty string; only the exact value
	 * "1" makes the game-center tab visible.
	 */
	public String mInitial;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle("49游戏攻略");
		setContentView(R.layout.fragment_content);

		// This is read before initApp is subscribed, so it is already set by the time initView
		// uses it.
		mInitial = (String)PublicSPUtils.get("gamedisplay","");

		initApp()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Void>() {
					@Override
					public void onCompleted() {
						afterInitApp();
					}

					@Override
					public void onError(Throwable e) {
						// The error path also calls afterInitApp, so the UI is built even when the
						// setup work throws.
						afterInitApp();
					}

					@Override
					public void onNext(Void aVoid) {

					}
				});
	}

	/**
	 * initView has to run first because it creates mUpdateDialog, which checkUpdate's onNext uses.
	 */
	private void afterInitApp() {
		initView();
		checkUpdate();
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.vp_content);
		rgRroup = (RadioGroup) findViewById(R.id.rg_group);
		mrb_home = (RadioButton) findViewById(R.id.rb_home);
		mrbgcenter = (RadioButton) findViewById(R.id.rb_gcenter);
		if (mInitial.equals("1")){
			mrbgcenter.setVisibility(View.VISIBLE);
		}else {
			mrbgcenter.setVisibility(View.GONE);
		}

		rgRroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rb_home:
						mViewPager.setCurrentItem(0, true);
						break;
					case R.id.rb_news:
						mViewPager.setCurrentItem(1, true);
						break;
					case R.id.rb_gcenter:
						Intent intent = new Intent(MainActivity.this,GameMainActivity.class);
						startActivity(intent);
						// Switch the tab back to home after the game center opens
						Handler handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								mrb_home.performClick();
							}
						};
						handler.postDelayed(runnable, 1000);
						break;
				}
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float v, int i1) {

			}

			@Override
			public void onPageSelected(int position) {
				Fragment fragment = mFragmentList.get(position);
				// Maps page 0 to rb_home and page 1 to rb_news. Checking a button calls
				// onCheckedChanged, which sets the current item to the page already showing, so
				// the loop stops there.
				if (position == 0) {
					rgRroup.check(R.id.rb_home);
				} else if (position == 1) {
					rgRroup.check(R.id.rb_news);
				}
			}
		});

		// The order of this list sets the page indices that both listeners rely on: 0 is
		// FirstFragment and 1 is SecondFragment.
		mFragmentList = new ArrayList<>();

		mFragmentList.add(new FirstFragment());
		mFragmentList.add(new SecondFragment());

		mAdapter = new NoTitleFragmentPagerAdapter(getSupportFragmentManager(), mFragmentList);
		mViewPager.setAdapter(mAdapter);

		mUpdateDialog = new UpdateDialog(this);
	}

	/**
	 * Never emits onNext; it completes once after the setup steps, and all of that work runs on an
	 * io thread.
	 */
	private static Observable<Void> initApp() {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				FileUtils.initDirs();

				Intent intent = new Intent(MyApplication.getContext(),MyService.class);
				intent.setAction("dl_init");
				MyApplication.getContext().startService(intent);
				// Clears the application's user every time this activity is created.
				MyApplication.getContext().setUser(null);

				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io());
	}

	private void checkUpdate() {
		// Errors are ignored without any message; only an emitted Update reaches the dialog, which
		// is called with false as its second argument.
		CheckUpdateTask.getHttpData()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Update>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Update update) {
						mUpdateDialog.updateView(update, false);
					}
				});
	}

	/**
	 * Records the time of the last back press that showed the hint. Because it starts at 0, the
	 * first press always shows the hint, since the current time minus 0 is far above 2000.
	 */
	public long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, after a hint at time t, a second press at t+1500 ms gives 1500 ≤ 2000
			// and sends "close_app". A press at t+2500 ms instead shows the hint again and resets
			// exitTime.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次后退键退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent(this,MyService.class);
				intent.setAction("close_app");
				MyApplication.getContext().startService(intent);
			}
			// The back key-down event never reaches super here, so this key cannot finish the
			// activity by default; exiting goes only through the service.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
