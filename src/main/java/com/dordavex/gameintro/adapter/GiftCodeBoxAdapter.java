/*
 * ListView adapter for Gift items: each row shows the gift's icon through ImageLoader with the
 * default game icon options, its title and its code. Rows are recycled through a ViewHolder kept
 * in the view tag. The list passed in is used directly as the data.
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
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

/**
 * 存号箱：已领取礼包的图标、标题和礼包码
 */
public class GiftCodeBoxAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Gift> mList;

    public GiftCodeBoxAdapter(ArrayList<Gift> giftList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = giftList;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and looked up; reused rows get the holder from their tag, so
        // each bind below must overwrite every field.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_gift_code, parent, false);
            holder = new ViewHolder();
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            holder.mCodeTv = (TextView) convertView.findViewById(R.id.tv_code);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Gift gift = mList.get(position);
        ImageLoader.getInstance().displayImage(gift.icon, holder.mIconIv, ImageUtils.defaultGameIconOptions);
        holder.mTitleTv.setText(gift.title);
        // The code is set as plain text on every bind; a null code shows as empty text.
        holder.mCodeTv.setText(gift.code);
        return convertView;
    }

    private static class ViewHolder{
        ImageView mIconIv;
        TextView mTitleTv;
        TextView mCodeTv;
    }
}
