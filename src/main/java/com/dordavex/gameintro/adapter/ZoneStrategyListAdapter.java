/*
 * Shows the title of each Strategy in a list and reuses recycled rows. getView inflates
 * item_strategy only when no old row is handed back, and keeps that row's title TextView in a
 * holder stored as its tag. Later passes read the holder and set the text. The constructor keeps
 * the caller's list by reference, so a caller that changes it must call notifyDataSetChanged.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.Strategy;

import java.util.ArrayList;

public class ZoneStrategyListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Strategy> mList;

    public ZoneStrategyListAdapter(ArrayList<Strategy> strategyList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = strategyList;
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
        // The position is also the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            // Passing the parent with attach set to false gives the row the list's layout params
            // without adding it to the parent here; the list adds the returned row itself.
            convertView = mLayoutInflater.inflate(R.layout.item_strategy, parent, false);
            holder = new ViewHolder();
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTitleTv.setText(mList.get(position).title);
        return convertView;
    }

    private static class ViewHolder{
        TextView mTitleTv;
    }
}
