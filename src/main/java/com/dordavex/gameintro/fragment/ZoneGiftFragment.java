/*
 * Lists the gift packs of the game shown by GameZoneActivity, page by page. LoadMoreListView
 * supplies a page index, and loadData fetches that page on an io thread and appends it on the main
 * thread. Each page is parsed into Gift objects and passed to GetGiftDao and DlGameDao before it
 * is delivered. A local receiver is registered as soon as the view exists. A "dl_state" broadcast
 * that reports the OPEN state for this game marks every listed gift as installed.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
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

public class ZoneGiftFragment extends BaseFragment {

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;
    private int mGameId;
    private LoadMoreListView mLv;
    private ZoneGiftListAdapter mAdapter;
    /**
     * The same list instance backs mAdapter. Pages are appended to it and never cleared, so it
     * grows across loads.
     */
    private ArrayList<Gift> mGiftList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone_gift, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();

        // Unlike the detail page, the receiver is registered right away, before any data has
        // loaded, so updateDlState may run while the list is still empty.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_state");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // The first load uses whatever page index the list starts at. Later pages come through the
        // load-more callback.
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
        // The game id is read from the activity again on every page. With -1 nothing is requested
        // and the list gets no success or failure callback.
        mGameId = ((GameZoneActivity) getActivity()).getGameId();
        if (mGameId == -1) {
            return;
        }

        getHttpData(pageIndex, mGameId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Gift>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Tells the list that this page failed, so it can leave its loading state.
                        mLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(ArrayList<Gift> giftArrayList) {
                        // afterLoadFinish receives the size before appending, for example 20 and 7
                        // for a 7-item second page, so it must stay ahead of addAll.
                        mLv.afterLoadFinish(mGiftList.size(), giftArrayList.size());
                        mGiftList.addAll(giftArrayList);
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

    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    private static Observable<ArrayList<Gift>> getHttpData(final int pageIndex, final int gameId) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Gift>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Gift>> subscriber) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", System.currentTimeMillis() + "");
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("gameId", gameId + "");
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("pageIndex", pageIndex + "");
                // Page size is fixed at 20 items.
                params.put("pageSize", "20");

                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/Gift", StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String message = response.getString("Msg");
                                    if (result) {
                                        ArrayList<Gift> giftList = new ArrayList<Gift>();
                                        // optJSONArray yields null when Data is missing or is not
                                        // an array. An empty list is then still delivered, and the
                                        // DAO updates are skipped.
                                        JSONArray dataArr = response.optJSONArray("Data");
                                        if (dataArr != null) {
                                            for (int i = 0; i < dataArr.length(); i++) {
                                                // An element that is not an object throws
                                                // JSONException and fails the whole page.
                                                Gift gift = Gift.parseJson(dataArr.getJSONObject(i));
                                                giftList.add(gift);
                                            }
                                            // Both DAO updates run on the io thread, before the
                                            // page reaches the main thread.
                                            GetGiftDao.updateGiftList(giftList);
                                            DlGameDao.updateGiftList(giftList);
                                        }
                                        subscriber.onNext(giftList);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false Result becomes an error carrying Msg, and
                                        // loadData reports it through afterLoadFail.
                                        subscriber.onError(new Throwable(message));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both failure overloads forward the throwable, so every HTTP
                                // failure ends as afterLoadFail.
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                                  Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                subscriber.onError(throwable);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "dl_state":
                    updateDlState(intent);
                    break;
                // "dl_progress" is not in the registered filter and would be ignored anyway.
                case "dl_progress":
                default:
                    break;
            }
        }
    }

    private void updateDlState(Intent intent) {
        int state = intent.getIntExtra("code", -1);
        int gameId = intent.getIntExtra("game_id", -1);
        // Only the OPEN state for this game counts. Other states and other games leave the gifts
        // unchanged.
        if (mGameId == gameId && state == DlManager.StateCode.OPEN) {
            // Every loaded gift is marked installed. The adapter refresh sits inside the loop, so
            // it runs once per gift and not at all when the list is empty.
            for (Gift gift : mGiftList) {
                gift.isInstall = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
