/*
 * Lists gifts in a ListView and lets the user claim one without any network call. getView recycles
 * rows through a ViewHolder kept in the row's tag, and showItemView fills each row from its Gift.
 * onClick marks the gift claimed, stores it through GetGiftDao and shows the code the Gift already
 * carries in a GiftCodeDialog. The list is held by reference and changed in place when a gift is
 * claimed.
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
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.view.GiftCodeDialog;

import java.util.ArrayList;

public class GiftSendCenterAdapter extends BaseAdapter implements View.OnClickListener{

    private LayoutInflater mLayoutInflater;
    private ArrayList<Gift> mList;
    /**
     * One dialog serves all rows. It is created in getView, so it exists by the time any row can
     * be clicked.
     */
    private GiftCodeDialog mDialog;

    public GiftSendCenterAdapter(ArrayList<Gift> list) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = list;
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
            convertView = mLayoutInflater.inflate(R.layout.item_number_gift, parent, false);
            holder = new ViewHolder();
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mLastNumber = (TextView) convertView.findViewById(R.id.tv_number);
            holder.mDesc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.mGetTv = (TextView) convertView.findViewById(R.id.tv_get);
            // A new dialog replaces the previous one each time a row is inflated, built from the
            // parent's context rather than the application context.
            mDialog = new GiftCodeDialog(parent.getContext());
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        showItemView(holder, position);
        return convertView;
    }

    private void showItemView(ViewHolder holder, int position) {
        Gift gift = mList.get(position);
        ImageLoader.getInstance().displayImage(gift.icon, holder.mIconIv, ImageUtils.defaultGameIconOptions);
        holder.mNameTv.setText(gift.title);
        holder.mLastNumber.setText(""+gift.lastNum);
        holder.mDesc.setText(gift.description);
        // Every field is set on both branches because a recycled row may still show another gift's
        // state. A claimed row is disabled, which blocks taps even if a listener from an earlier
        // binding is still attached.
        if(gift.isGet){
            holder.mGetTv.setText("已领取");
            holder.mGetTv.setEnabled(false);
        }else{
            holder.mGetTv.setEnabled(true);
            holder.mGetTv.setText("领取");
            // The position travels in the button's tag as an Integer and is unboxed in onClick to
            // find the Gift.
            holder.mGetTv.setTag(position);
            holder.mGetTv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_get:
                int position = (int) v.getTag();
                Gift gift = mList.get(position);
                // The flag is set and the list redrawn before saving, so the row switches to the
                // claimed label at once.
                gift.isGet = true;
                notifyDataSetChanged();
                GetGiftDao.insertGift(gift);
                mDialog.updateView(gift.code);
                mDialog.show();
                break;
        }
    }

    private static class ViewHolder{
        ImageView mIconIv;
        TextView mNameTv;
        TextView mLastNumber;
        TextView mDesc;
        TextView mGetTv;
    }
}
