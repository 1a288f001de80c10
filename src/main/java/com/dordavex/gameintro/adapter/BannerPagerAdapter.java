/*
 * PagerAdapter that creates one center-cropped ImageView per page on demand, loads the game's
 * banner into it asynchronously and adds it to the container. The ImageView itself is the page
 * key, so isViewFromObject compares identity and destroyItem removes the returned object as a
 * view.
 */
package com.dordavex.gameintro.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

/**
 * 轮播图：每个游戏一页，显示其横幅
 */
public class BannerPagerAdapter extends PagerAdapter {

    private ArrayList<Game> mList;

    public BannerPagerAdapter(ArrayList<Game> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = new ImageView(container.getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(mList.get(position).banner, iv, ImageUtils.defaulBannerOptions);
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
