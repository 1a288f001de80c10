/*
 * Keeps the running Application in a static field set in onCreate, so getContext() returns null
 * before then. Also initializes the image loader with default settings, holds the logged-in user
 * in memory and forwards intents to the local broadcast manager.
 */
package com.dordavex.gameintro;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dordavex.gameintro.model.User;

public class MyApplication extends Application {

    private static MyApplication sInstance;
    // 当前登录用户，未登录时为null
    private User mUser;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static MyApplication getContext() {
        return sInstance;
    }

    public User getCurrentUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public String getUid() {
        // Returns an empty string rather than null when no user is set, so callers can use the uid
        // directly.
        return mUser == null ? "" : mUser.uid;
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
