/*
 * Provides a settings screen where three switches mirror boolean preferences stored through
 * PublicSPUtils: Wi-Fi-only download, deleting the package after install, and showing update
 * notices. Each switch starts from the stored value, or a default on first run, and writes the new
 * value back on every toggle, with no separate save step. A clear-cache row empties the image
 * loader's disk and memory caches on an io thread and reports the result with toasts on the main
 * thread.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.view.MyToast;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("设置");
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        SwitchCompat swt = (SwitchCompat) findViewById(R.id.switch_download);
        // Defaults to true, so on first run the switch shows as on even though nothing is stored
        // yet.
        boolean isOnlyWifiDownload = (boolean) PublicSPUtils.get("only_wifi_download", true);
        swt.setChecked(isOnlyWifiDownload);
        swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PublicSPUtils.put("only_wifi_download", isChecked);
            }
        });

        SwitchCompat deleteAfterBtn = (SwitchCompat) findViewById(R.id.switch_delete_apk);
        // Defaults to false, unlike the other two switches.
        boolean isDeleteAfterInstall = (boolean) PublicSPUtils.get("delete_after_install", false);
        deleteAfterBtn.setChecked(isDeleteAfterInstall);
        deleteAfterBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PublicSPUtils.put("delete_after_install", isChecked);
            }
        });

        SwitchCompat noficationSwt = (SwitchCompat) findViewById(R.id.switch_push_msg);
        // Defaults to true, like the Wi-Fi switch.
        boolean isUpdateShow = (boolean) PublicSPUtils.get("update_show", true);
        noficationSwt.setChecked(isUpdateShow);
        noficationSwt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PublicSPUtils.put("update_show", isChecked);
            }
        });

        findViewById(R.id.rl_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                clearCache();
            }
        });
    }

    /**
     * The "clearing" toast appears right away. Completion and error show the same finished
     * message, so the user sees no difference between them.
     */
    private void clearCache() {
        MyToast.show("正在清除缓存");
        clearCacheBack()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {

                    @Override public void onCompleted() {
                        MyToast.show("清除完毕！");
                    }

                    @Override public void onError(Throwable e) {
                        MyToast.show("清除完毕！");

                    }

                    @Override public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Clears the disk cache before the memory cache, then completes without emitting an item, so
     * onNext never runs.
     */
    private static Observable<Void> clearCacheBack() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override public void call(Subscriber<? super Void> subscriber) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io());

    }
}
