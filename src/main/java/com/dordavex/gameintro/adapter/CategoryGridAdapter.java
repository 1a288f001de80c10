/*
 * Grid adapter for Category items that reuses the item_game_grid layout. Each cell shows the
 * category icon, loaded by ImageLoader with the default game icon options, and the category name.
 * Cells are recycled through a ViewHolder stored in the view tag.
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
import com.dordavex.gameintro.model.Category;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

public class CategoryGridAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Category> mList;

    public CategoryGridAdapter(ArrayList<Category> categoryList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = categoryList;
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
        // Position serves as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_game_grid, parent, false);
            holder = new ViewHolder();
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Category category = mList.get(position);
        // Called on every bind, including recycled cells, so a reused cell is given this
        // category's icon in place of the one it showed before.
        ImageLoader.getInstance().displayImage(category.icon, holder.mIconIv, ImageUtils.defaultGameIconOptions);
        holder.mNameTv.setText(category.name);
        return convertView;
    }

    private static class ViewHolder{
        ImageView mIconIv;
        TextView mNameTv;
    }
}
