/*
 * Shows HomePageStrategy entries as text-only rows from secondpage_item_news, each with a title
 * and a description. getView inflates a row only when none is recycled and caches both TextViews
 * in a ViewHolder kept as the row's tag. showItemView rewrites both texts for the requested
 * position from the list, which is held by reference.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.HomePageStrategy;

import java.util.ArrayList;

public class SecondPageNewsListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater mLayoutInflater;
    private ArrayList<HomePageStrategy> mNewsList;

    public SecondPageNewsListAdapter(ArrayList<HomePageStrategy> newsList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mNewsList = newsList;
    }

    @Override
    public int getCount() {
        return mNewsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when entries are inserted or removed earlier in
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.secondpage_item_news, parent, false);
            holder = new ViewHolder();
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.title_tv);
            // The tag holds the holder object itself, so assigning mDesTv after setTag still
            // reaches the holder fetched from the tag later.
            convertView.setTag(holder);
            holder.mDesTv = (TextView) convertView.findViewById(R.id.content_tv);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        showItemView(holder, position);
        return convertView;
    }

    private void showItemView(ViewHolder holder, int position) {
        HomePageStrategy news = mNewsList.get(position);
        holder.mTitleTv.setText(news.title);
        holder.mDesTv.setText(news.des);
    }

    @Override
    public void onClick(View v) {

    }

    private static class ViewHolder {
        TextView mTitleTv;
        TextView mDesTv;
    }
}
