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
import com.dordavex.gameintro.activity.HomePageDetailActivity;
import com.dordavex.gameintro.adapter.HomePageStrategyListAdapter;
import com.dordavex.gameintro.model.HomePageStrategy;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Home page list of articles, loaded from the server 20 at a time as the user scrolls.
 * LoadMoreListView supplies the page index, both for the first load in onViewCreated and for each
 * later onLoadMore. loadData fetches that page on an io thread and tells the list view whether
 * loading finished or failed. It then appends the page's items to mHomePageStrategyList, which the
 * adapter shares. Tapping an item opens HomePageDetailActivity with the article id.
 */
public class FirstFragment extends BaseFragment {
    private LoadMoreListView mHomePageStrategyLv;
    private ArrayList<HomePageStrategy> mHomePageStrategyList;
    private HomePageStrategyListAdapter mHomePageStrategyListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.first_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // The first request uses whatever page index the list view starts with, so paging stays
        // consistent with later onLoadMore calls.
        loadData(mHomePageStrategyLv.getPageIndex());
    }

    private void initView() {
        mHomePageStrategyLv = (LoadMoreListView) getView().findViewById(R.id.lv);
        mHomePageStrategyList = new ArrayList<>();
        mHomePageStrategyListAdapter = new HomePageStrategyListAdapter(mHomePageStrategyList);
        mHomePageStrategyLv.setAdapter(mHomePageStrategyListAdapter);
        mHomePageStrategyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the data size points one row past the last article, a row
                // the list view shows itself. Clicks there are ignored, and get(position) would
                // throw for it.
                if (position != mHomePageStrategyList.size()) {
                    HomePageStrategy homepagestrategy = mHomePageStrategyList.get(position);
                    Intent intent = new Intent(getActivity(), HomePageDetailActivity.class);
                    intent.putExtra("article_id", homepagestrategy.id);
                    startActivity(intent);
                }
            }
        });
        // From now on the list view calls back with the next page index. Each callback starts
        // another loadData.
        mHomePageStrategyLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });
    }

    private void loadData(int pageIndex) {
        getHttpData(pageIndex).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<HomePageStrategy>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Lets the list view leave its loading state so another load can be tried.
                mHomePageStrategyLv.afterLoadFail();
            }

            @Override
            public void onNext(ArrayList<HomePageStrategy> homepagestrategyList) {
                // Runs before addAll, so it receives the count before this page plus the size of
                // the new page. An empty page passes 0 as the second value.
                mHomePageStrategyLv.afterLoadFinish(mHomePageStrategyList.size(), homepagestrategyList.size());
                // Pages are appended, never replaced. Earlier pages stay in the list.
                mHomePageStrategyList.addAll(homepagestrategyList);
                mHomePageStrategyListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Static and run on an io thread. It emits one page of articles, or an error, per
     * subscription.
     */
    private static Observable<ArrayList<HomePageStrategy>> getHttpData(final int pageIndex) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<HomePageStrategy>>() {
            @Override
            public void call(Subscriber<? super ArrayList<HomePageStrategy>> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // The current time in milliseconds is sent as the request id, so two requests in
                // the same millisecond carry the same id.
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                // pageIndex and pageSize select the page. The server's page numbering is taken
                // from the list view as is.
                map.put("type", "4");
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("pageIndex", pageIndex + "");
                map.put("pageSize", "20");
                // The response handler below is where the subscriber receives its result.
                // loadData's observeOn then moves delivery to the main thread.
                HttpClient.getInstance().syncPost(
                        "http://api.sdk.gamebox.example/Box/App/ArticleList",
                        StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // getBoolean and getString throw JSONException when a field is
                                    // missing. That exception is caught below and becomes onError.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        ArrayList<HomePageStrategy> homepagestrategyList = new ArrayList<>();
                                        // A missing or non-array "Data" gives an empty page rather
                                        // than an error.
                                        JSONArray data = response.optJSONArray("Data");
                                        if (data != null) {
                                            for (int i = 0; i < data.length(); i++) {
                                                HomePageStrategy homepagestrategy = HomePageStrategy.parseJson(data.getJSONObject(i));
                                                homepagestrategyList.add(homepagestrategy);
                                            }
                                        }
                                        subscriber.onNext(homepagestrategyList);
                                        subscriber.onCompleted();
                                    } else {
                                        // When Result is false, the server's Msg becomes the error
                                        // message.
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                            }

                            // This overload handles failures whose body parsed as JSON. The one
                            // after it handles bodies that arrive as plain text. Both forward the
                            // throwable as the error.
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
                        }
                );
            }
        }).subscribeOn(Schedulers.io());
    }
}
