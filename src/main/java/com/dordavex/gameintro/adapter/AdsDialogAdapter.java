/*
 * ListView adapter over Game items: each row shows the icon, the name and a download-state button,
 * recycled through a ViewHolder kept in the view tag. The button's tag holds its row position, and
 * the adapter itself is the click listener. A click looks the game up by that position and passes
 * it, with the adapter's download type code, to FileUtils.downloadGame. The public constructor
 * uses code 4; subclasses pick their own through the protected constructor.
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
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.FileUtils;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.ArrayList;

public class AdsDialogAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Game> mList;
    private int mDlType;

    public AdsDialogAdapter(ArrayList<Game> gameList) {
        this(gameList, 4);
    }

    /**
     * Subclasses supply their own download type here; DlFinishListAdapter passes 7.
     */
    protected AdsDialogAdapter(ArrayList<Game> gameList, int dlType) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = gameList;
        mDlType = dlType;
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
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_game_download, parent, false);
            holder = new ViewHolder();
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mDownloadTv = (TextView) convertView.findViewById(R.id.tv_download);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Game game = mList.get(position);
        ImageLoader.getInstance().displayImage(game.icon, holder.mIconIv, ImageUtils.defaultGameIconOptions);
        holder.mNameTv.setText(game.name);
        // The tag is reset on every bind because a recycled row moves to a new position; a stale
        // tag would start the wrong game.
        holder.mDownloadTv.setTag(position);
        holder.mDownloadTv.setOnClickListener(this);
        Game.updateDlStateView(game.dlState, holder.mDownloadTv);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_download:
                // If the list changes without notifyDataSetChanged, this position may point at
                // another game or past the end of the list.
                int position = (int) v.getTag();
                FileUtils.downloadGame(mList.get(position), mDlType);
                break;
        }
    }

    private static class ViewHolder{
        ImageView mIconIv;
        TextView mNameTv;
        TextView mDownloadTv;
    }
}
