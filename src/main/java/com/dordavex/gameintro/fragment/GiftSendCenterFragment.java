/*
 * Shows a paged list of game gifts fetched over HTTP on the io scheduler and appended on the main
 * thread, and marks rows as installed when a download-state broadcast reports it. initView ties
 * the list view, its adapter and mGiftList together. The first load in onViewCreated and the
 * list's load-more callback both call loadData. Each fetched page is written through GetGiftDao
 * and DlGameDao before it is emitted, and "dl_state" broadcasts are matched to rows by game id.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.ZoneGiftListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadMoreListView;
import com.dordavex.gameintro.util.DlManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GiftSendCenterFragment extends Fragment {

    private LoadMoreListView mLv;
    /**
     * The adapter holds this same list, so rows change by mutating it and then calling
     * notifyDataSetChanged.
     */
    private ArrayList<Gift> mGiftList;
    private ZoneGiftListAdapter mAdapter;

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gift_send, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_state");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // The first page index is taken from the list view itself rather than fixed at 1.
        loadData(mLv.getPageIndex());
    }

    private void initView() {
        mLv = (LoadMoreListView) getView().findViewById(R.id.lv);
        mGiftList = new ArrayList<>();
        mAdapter = new ZoneGiftListAdapter(mGiftList, getActivity());
        mLv.setAdapter(mAdapter);
        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });

    }

    private void loadData(int pageIndex) {
        // The returned Subscription is not stored, and observeOn delivers the callbacks on the
        // main thread so the list and adapter can be changed there.
        getHttpData(pageIndex).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Gift>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                mLv.afterLoadFail();
            }

            @Override
            public void onNext(ArrayList<Gift> gifts) {
                // The count is read before appending: with 40 rows shown and a page of 20, this
                // gets (40, 20) and the list then holds 60.
                mLv.afterLoadFinish(mGiftList.size(), gifts.size());
                mGiftList.addAll(gifts);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterFragmentReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFragmentReceiver();
    }

    /**
     * The null check and the reset to null mean the calls from onDestroyView and onDestroy
     * unregister only once.
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static Observable<ArrayList<Gift>> getHttpData(final int pageIndex) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Gift>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Gift>> subscriber) {
                // No uid is sent, so the page depends only on pageIndex, with the page size fixed
                // at 20 and requestId set to the current time in milliseconds.
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", System.currentTimeMillis() + "");
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("pageSize", "20");
                params.put("pageIndex", pageIndex + "");

                String url = "http://api.sdk.giftbox.example/Box/Game/Gift";
                // The synchronous post runs on the io thread chosen by subscribeOn, and its
                // callbacks finish the subscriber with either the parsed page or an error.
                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // A missing Result or Msg key throws JSONException and is reported as
                            // an error, and a false Result becomes an error carrying Msg.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                ArrayList<Gift> gifts = new ArrayList<Gift>();
                                JSONArray data = response.optJSONArray("Data");
                                // When Data is absent, an empty page is emitted and neither DAO is
                                // updated.
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        Gift gift = Gift.parseJson(data.getJSONObject(i));
                                        gifts.add(gift);
                                    }
                                    GetGiftDao.updateGiftList(gifts);
                                    DlGameDao.updateGiftList(gifts);
                                }
                                subscriber.onNext(gifts);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        subscriber.onError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        subscriber.onError(throwable);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Only "dl_state" leads to any work, and other actions pass through the switch without effect.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "dl_state":
                    updateDlState(intent);
                    break;
                case "dl_progress":
                    break;
            }
        }
    }

    /**
     * Both extras default to -1 when absent, so an intent without game_id matches only gifts whose
     * gameId is -1. The loop does not stop at the first match, so every gift for that game is
     * updated with one redraw per match, and codes other than OPEN leave the row unchanged.
     */
    private void updateDlState(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Gift gift : mGiftList) {
            if (gift.gameId == id) {
                switch (code) {
                    // 2: the game has been installed
                    case DlManager.StateCode.OPEN:
                        gift.isInstall = true;
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
