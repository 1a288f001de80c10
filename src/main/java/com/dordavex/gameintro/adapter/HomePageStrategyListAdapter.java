/*
 * Shows HomePageStrategy entries in a ListView, one intro_news_item row each, with a title, a
 * description and an icon loaded by the shared ImageLoader. getView inflates a row only when no
 * recycled view is given, and it caches the row's three views in a ViewHolder stored as the row's
 * tag. showItemView then rebinds every field for the requested position. The adapter reads the
 * list it was given directly, so its contents and count follow that list.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.HomePageStrategy;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

public class HomePageStrategyListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    private ArrayList<HomePageStrategy> mHomePageStrategyList;

    public HomePageStrategyListAdapter(ArrayList<HomePageStrategy> homepagestrategyList){
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mHomePageStrategyList = homepagestrategyList;
    }

    @Override
    public int getCount() {
        return mHomePageStrategyList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHomePageStrategyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // convertView is null only when the ListView has no scrap row to reuse; otherwise the
        // holder from the tag saves repeated view lookups.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.intro_news_item, parent, false);
            holder = new ViewHolder();
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.title_tv);
            holder.mDesTv = (TextView) convertView.findViewById(R.id.content_tv);
            holder.mIntroIv = (ImageView) convertView.findViewById(R.id.intro_iv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        showItemView(holder, position);
        return convertView;
    }

    private void showItemView(ViewHolder holder, int position) {
        HomePageStrategy homepagestrategy = mHomePageStrategyList.get(position);
        holder.mTitleTv.setText(homepagestrategy.title);
        holder.mDesTv.setText(homepagestrategy.des);
        // The icon is requested on every bind because a recycled row may have shown a different
        // entry before.
        ImageLoader.getInstance().displayImage(homepagestrategy.icon, holder.mIntroIv, ImageUtils.defaultGameIconOptions);
    }

    @Override
    public void onClick(View v) {

    }

    private static class ViewHolder {
        TextView mTitleTv;
        TextView mDesTv;
        ImageView mIntroIv;
    }
}
