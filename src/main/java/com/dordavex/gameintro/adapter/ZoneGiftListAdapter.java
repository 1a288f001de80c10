/*
 * Lists a zone's gifts and claims them through a server request. showItemView renders each Gift
 * with its remaining percentage, a recommended badge and a claim button. onClick checks that a
 * user is logged in and the game is installed, then loadData subscribes to getHttpData, which
 * posts the claim on an io thread and turns the JSON reply into a code or an error. On the main
 * thread the Gift is updated in place, the list redrawn, the gift saved, its code shown in the
 * shared dialog, and a local "get_gift" broadcast sent.
 */
package com.dordavex.gameintro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.GiftCodeDialog;
import com.dordavex.gameintro.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ZoneGiftListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    private ArrayList<Gift> mList;
    /**
     * A single dialog, built from the constructor's activity, is reused for every claim; its text
     * is replaced before each show.
     */
    private GiftCodeDialog mDialog;

    public ZoneGiftListAdapter(ArrayList<Gift> list, Activity activity) {
        mLayoutInflater = LayoutInflater.from(MyApplication.getContext());
        mList = list;
        mDialog = new GiftCodeDialog(activity);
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
            convertView = mLayoutInflater.inflate(R.layout.item_gift, parent, false);
            holder = new ViewHolder();
            holder.mRecom = (TextView) convertView.findViewById(R.id.tv_recom);
            holder.mIconIv = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mDescTv = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.mLastNum = (TextView) convertView.findViewById(R.id.tv_last_num);
            holder.mGetTv = (TextView) convertView.findViewById(R.id.tv_get);
            holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_num);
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
        holder.mDescTv.setText(gift.description);
        // lastNum feeds both the label and the bar. A lastNum of 35 shows 35% in the label and
        // sets the bar to 35 out of the default maximum of 100.
        holder.mLastNum.setText("剩余"+gift.lastNum+"%");
        holder.mProgressBar.setProgress(gift.lastNum);
        // Visibility is set on both branches because a recycled row may have shown a recommended
        // gift. Only isRecommend equal to 1 shows the badge.
        if(gift.isRecommend == 1) {
            holder.mRecom.setVisibility(View.VISIBLE);
        }else{
            holder.mRecom.setVisibility(View.GONE);
        }
        // A claimed row is disabled and gets no new tag or listener. Disabling is what blocks taps
        // if a listener remains from an earlier binding of the same view.
        if(gift.isGet){
            holder.mGetTv.setText("已领取");
            holder.mGetTv.setEnabled(false);
        }else{
            holder.mGetTv.setEnabled(true);
            holder.mGetTv.setText("领取");
            holder.mGetTv.setTag(position);
            holder.mGetTv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_get:
                // Both checks happen before any request is sent. With no current user, or a game
                // that is not installed, the tap only shows a toast.
                if(MyApplication.getContext().getCurrentUser() == null) {
                    MyToast.show("登录后才能领取");
                }else{
                    int position = (int) v.getTag();
                    Gift gift = mList.get(position);
                    if(gift.isInstall){
                        loadData(gift);
                    }else{
                        MyToast.show("安装游戏才能领取");
                    }

                }
                break;
        }
    }

    private void loadData(final Gift gift) {
        // getHttpData already subscribes on the io scheduler. observeOn moves the callbacks to the
        // main thread, where the adapter and the dialog are updated.
        getHttpData(gift.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network failures, JSON errors and refusals without a code all end here,
                        // and their message is shown as a toast. The Gift stays unclaimed.
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(String code) {
                        // The Gift in mList is changed directly, so notifyDataSetChanged redraws
                        // its row as claimed and the saved record includes the code.
                        gift.code = code;
                        gift.isGet = true;
                        notifyDataSetChanged();
                        GetGiftDao.insertGift(gift);
                        mDialog.updateView(code);
                        mDialog.show();
                        MyApplication.getContext().sendLocalBroadcast(new Intent("get_gift"));
                    }
                });
    }

    /**
     * The POST is made inside call(), so each subscription sends its own request, and
     * subscribeOn(io) keeps that work off the subscribing thread.
     */
    private static Observable<String> getHttpData(final int giftId) {
        return Observable.create(new Observable.OnSubscribe<String>(){
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // requestId is the current time in milliseconds, so two requests made in the same
                // millisecond share an id.
                map.put("requestId", ""+System.currentTimeMillis());
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("giftId", ""+giftId);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("uid", MyApplication.getContext().getUid());
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example//Box/Game/DrawGift",
                        StringUtils.buildRequestParams(map), new JsonHttpResponseHandler(){
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    // isNull is true for both a missing key and a JSON null, so
                                    // code becomes an empty string rather than the text "null".
                                    String code = response.isNull("Data") ? "" : response.getString("Data");
                                    // Result true emits the code, even when it is empty. Result
                                    // false still emits when Data holds a code, so Result false
                                    // with Data "ABC" yields ABC. Only Result false with an empty
                                    // code fails, using Msg as the message.
                                    if(result){
                                        subscriber.onNext(code);
                                        subscriber.onCompleted();
                                    }else{
                                        if(TextUtils.isEmpty(code)){
                                            subscriber.onError(new Throwable(msg));
                                        }else{
                                            subscriber.onNext(code);
                                            subscriber.onCompleted();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A missing Result or Msg, or a Result that is not a boolean,
                                    // throws JSONException, which is reported as an error.
                                    subscriber.onError(e);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                // Both onFailure overloads end the stream with the throwable from
                                // the HTTP library; which overload runs depends on whether the
                                // error body parsed as JSON.
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                subscriber.onError(throwable);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    private static class ViewHolder{
        ImageView mIconIv;
        TextView mNameTv;
        TextView mDescTv;
        TextView mLastNum;
        TextView mGetTv;
        TextView mRecom;
        ProgressBar mProgressBar;
    }

}
