/*
 * ListView adapter for Reply items showing the username, content and time in each row. A
 * ViewHolder kept in the view tag lets reused rows skip inflation and findViewById.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.Reply;

import java.util.ArrayList;

public class ReplyListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Reply> mList;

    public ReplyListAdapter(ArrayList<Reply> replyList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        // The given list is kept rather than copied, so changes to it appear only after
        // notifyDataSetChanged.
        mList = replyList;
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
        // Position stands in as the id, so an id does not follow its reply through a reorder.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and looked up; reused rows take their holder from the tag, so
        // all three texts below are overwritten on every bind.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_reply, parent, false);
            holder = new ViewHolder();
            holder.mUserTv = (TextView) convertView.findViewById(R.id.tv_user);
            holder.mContentTv = (TextView) convertView.findViewById(R.id.tv_content);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Reply reply = mList.get(position);
        holder.mUserTv.setText(reply.username);
        holder.mContentTv.setText(reply.content);
        holder.mTimeTv.setText(reply.time);
        return convertView;
    }

    private static class ViewHolder{
        TextView mUserTv;
        TextView mContentTv;
        TextView mTimeTv;
    }
}
