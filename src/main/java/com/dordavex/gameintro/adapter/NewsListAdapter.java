/*
 * ListView adapter for News items: each row shows the title and the publish time string. A
 * ViewHolder kept in the view tag lets recycled rows skip inflation and view lookup.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.News;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<News> mList;

    public NewsListAdapter(ArrayList<News> newsList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = newsList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and looked up once; reused rows take their holder from the tag, so
        // both text fields must be set below on every bind.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_news, parent, false);
            holder = new ViewHolder();
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        News news = mList.get(position);
        holder.mTitleTv.setText(news.title);
        // pubTime is shown exactly as stored, without any formatting.
        holder.mTimeTv.setText(news.pubTime);
        return convertView;
    }

    private static class ViewHolder{
        TextView mTitleTv;
        TextView mTimeTv;
    }
}
