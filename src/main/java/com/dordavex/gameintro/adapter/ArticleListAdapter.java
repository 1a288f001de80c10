/*
 * ListView adapter that renders Article items as title, author name, time and a "new" badge.
 * Inflated rows are reused through a ViewHolder kept in the view's tag. The caller's list is
 * stored as is, so its later changes appear after notifyDataSetChanged.
 */
package com.dordavex.gameintro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.Article;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Article> mList;

    public ArticleListAdapter(ArrayList<Article> articleList) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = articleList;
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
        // Positions double as ids, so an id does not follow its article if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its children looked up; a recycled row reuses its
        // holder, so each bind must overwrite every field.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_article, parent, false);
            holder = new ViewHolder();
            holder.mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            holder.mAuthorTv = (TextView) convertView.findViewById(R.id.tv_author);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.mNewTv = (TextView) convertView.findViewById(R.id.tv_new);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Article article = mList.get(position);
        holder.mTitleTv.setText(article.title);
        holder.mAuthorTv.setText(article.username);
        holder.mTimeTv.setText(article.time);
        // Only isNew == 1 shows the badge; any other value, such as 0 or 2, hides it with GONE, so
        // it takes no space.
        holder.mNewTv.setVisibility(article.isNew == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder{
        TextView mTitleTv;
        TextView mAuthorTv;
        TextView mTimeTv;
        TextView mNewTv;
    }
}
