/*
 * Lists strategy articles for the game shown by GameZoneActivity, page by page. Paging follows the
 * same pattern as the gift list: LoadMoreListView gives a page index, a POST on an io thread
 * returns that page, and the main thread appends it. Tapping a row opens NewsDetailActivity with
 * the article's id.
 */
package com.dordavex.gameintro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.activity.NewsDetailActivity;
import com.dordavex.gameintro.adapter.ZoneStrategyListAdapter;
import com.dordavex.gameintro.model.Strategy;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadMoreListView;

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

public class ZoneStrategyFragment extends BaseFragment {

    private LoadMoreListView mLv;
    private int mGameId;
    private ArrayList<Strategy> mStrategyList;
    private ZoneStrategyListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zone_strategy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        loadData(mLv.getPageIndex());
    }

    private void initView() {
        mLv = (LoadMoreListView) getView().findViewById(R.id.lv);
        mStrategyList = new ArrayList<>();
        mAdapter = new ZoneStrategyListAdapter(mStrategyList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //防止点击FooterView
                if(position==mStrategyList.size()){
                    return;
                }
                // Positions 0 to size-1 map straight onto mStrategyList. With 20 articles the
                // footer is position 20 and is rejected above.
                Strategy strategy = mStrategyList.get(position);
                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                intent.putExtra("article_id", strategy.id);
                startActivity(intent);
            }
        });
        // Each load-more request passes its page index back into loadData.
        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });
    }

    private void loadData(int pageIndex) {
        // With -1 no request is sent and the list gets neither afterLoadFinish nor afterLoadFail.
        mGameId = ((GameZoneActivity) getActivity()).getGameId();
        if (mGameId == -1) {
            return;
        }

        getHttpData(pageIndex, mGameId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Strategy>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(ArrayList<Strategy> strategyArrayList) {
                        // The size before appending has to be passed, so this call stays ahead of
                        // addAll; for example 40 and 0 on an empty third page.
                        mLv.afterLoadFinish(mStrategyList.size(), strategyArrayList.size());
                        mStrategyList.addAll(strategyArrayList);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    private static Observable<ArrayList<Strategy>> getHttpData(final int pageIndex, final int gameId) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Strategy>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Strategy>> subscriber) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", System.currentTimeMillis() + "");
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("gameId", gameId + "");
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("pageIndex", pageIndex + "");
                // Page size is fixed at 20 articles.
                params.put("pageSize", "20");

                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/Raiders", StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String message = response.getString("Msg");
                                    if (result) {
                                        ArrayList<Strategy> strategyList = new ArrayList<Strategy>();
                                        // A missing or non-array Data gives an empty page, which
                                        // is still delivered through onNext.
                                        JSONArray dataArr = response.optJSONArray("Data");
                                        if (dataArr != null) {
                                            for (int i = 0; i < dataArr.length(); i++) {
                                                Strategy strategy = Strategy.parseJson(dataArr.getJSONObject(i));
                                                strategyList.add(strategy);
                                            }
                                        }
                                        subscriber.onNext(strategyList);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false Result becomes an error carrying Msg, which ends
                                        // in afterLoadFail.
                                        subscriber.onError(new Throwable(message));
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


}
