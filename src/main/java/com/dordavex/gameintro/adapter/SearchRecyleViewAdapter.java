/*
 * Backs a RecyclerView of search results. Each Game gets a row from item_search_rclv showing its
 * name and an icon loaded through the shared ImageLoader. The holder handles clicks itself and
 * forwards them to the MyItemClickListener it captured when it was built. So setOnItemClick must
 * be called before the RecyclerView creates holders; a listener set later reaches only holders
 * created afterwards.
 */
package com.dordavex.gameintro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.ImageUtils;

import java.util.List;

public class SearchRecyleViewAdapter extends RecyclerView.Adapter<SearchRecyleViewAdapter.RcViewHolder> {
    // item点击监听
    private MyItemClickListener myItemClickListener;
    private List<Game> mItems;

    /**
     * 构造函数
     */
    public SearchRecyleViewAdapter(List<Game> items) {
        mItems = items;
    }

    public void setOnItemClick(MyItemClickListener myItemClickListener) {
        this.myItemClickListener = myItemClickListener;
    }

    /**
     * 创建ViewHolder
     *
     */
    @Override
    public RcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 获取布局文件
        View rootView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_search_rclv, parent, false);
        // 创建ViewHolder
        return new RcViewHolder(rootView, myItemClickListener);
    }

    /**
     * 用于绑定ViewHolder（为TextView设置数据）
     *
     */
    @Override
    public void onBindViewHolder(RcViewHolder holder, int position) {
        Game game = mItems.get(position);
        ImageLoader.getInstance().displayImage(game.icon, holder.mIcon, ImageUtils.defaultGameIconOptions);
        holder.mName.setText(game.name);
        // The Game is stored as the row's tag, so a listener that receives the view can read the
        // bound item directly.
        holder.itemView.setTag(game);
    }

    /**
     * 获取item总条数
     *
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }




    public static class RcViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private TextView mName;
        private ImageView mIcon;
        private MyItemClickListener mLister;

        public RcViewHolder(View itemView, MyItemClickListener mLister) {
            super(itemView);
            this.mLister = mLister;
            this.mName = (TextView) itemView.findViewById(R.id.tv_name);
            this.mIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            // The whole row is the click target, not only the name or the icon.
            itemView.setOnClickListener(this);
        }

        /**
         * 回调点击事件
         */
        @Override
        public void onClick(View view) {
            if (mLister != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending. getItemId gives NO_ID because this adapter does not turn on stable ids.
                mLister.onItemClick(view, getAdapterPosition(), getItemId());
            }
        }
    }

    // 暴露给外部的接口
    public interface MyItemClickListener {
        public void onItemClick(View view, int position, long id);
    }
}
