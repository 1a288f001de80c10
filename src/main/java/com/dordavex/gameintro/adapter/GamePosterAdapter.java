/*
 * Feeds a RecyclerView with poster images. Each position's string from the supplied list is handed
 * to the shared ImageLoader as an image URL and shown in the single ImageView of a row inflated
 * from item_poster. The list is held by reference, so callers that change it must notify the
 * adapter themselves.
 */
package com.dordavex.gameintro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

public class GamePosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> mList;

    public GamePosterAdapter(ArrayList<String> list) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type){
        View v = mLayoutInflater.inflate(R.layout.item_poster, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        MyViewHolder myHolder = (MyViewHolder) viewHolder;
        // Binding runs on every call because holders are recycled; displayImage targets the
        // holder's view, so a reused row is given the new URL rather than keeping the old poster.
        String url = mList.get(position);
        ImageLoader.getInstance().displayImage(url, myHolder.mPosterIv, ImageUtils.defaulBannerOptions);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView mPosterIv;

        public MyViewHolder(View v) {
            super(v);
            // The ImageView is looked up once per holder, so binding does no repeated findViewById
            // calls.
            mPosterIv = (ImageView) v.findViewById(R.id.iv);
        }
    }
}
