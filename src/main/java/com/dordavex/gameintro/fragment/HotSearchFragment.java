/*
 * Shows a three-column grid of hot-search games fetched from the server, and opens a game's zone
 * page when one is tapped. Once the view exists, intView wires up the grid, the adapter and the
 * change button. loadData then subscribes to getHttpData, which sends the request on the io
 * scheduler and delivers the parsed list on the main thread. onNext refills mGameList, the same
 * list the adapter was built with, so notifying the adapter is enough to redraw. Tapping the
 * change text runs loadData again, and onDestroyView unsubscribes the latest subscription.
 */
package com.dordavex.gameintro.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.SearchRecyleViewAdapter;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HotSearchFragment extends Fragment {

    private TextView mChangeTv;
    private RecyclerView mRecyclerView;
    /**
     * Backing list shared with mAdapter; it is refilled in place, never reassigned, so the adapter
     * always sees the current items.
     */
    private ArrayList<Game> mGameList;
    private SearchRecyleViewAdapter mAdapter;
    private Subscription mSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hot_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // intView must run first, because loadData's onNext writes into mGameList and mAdapter,
        // which intView creates.
        intView();
        loadData();
    }

    private void intView() {
        // getView() is non-null here because this runs from onViewCreated, after onCreateView has
        // returned the inflated layout.
        mChangeTv = (TextView) getView().findViewById(R.id.tv_change);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.rv_search);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mGameList = new ArrayList<>();
        mAdapter = new SearchRecyleViewAdapter(mGameList);
        mAdapter.setOnItemClick(new SearchRecyleViewAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion, long id) {
                // The position indexes mGameList directly, which matches the tapped cell because
                // the adapter renders that same list in order.
                Game game = mGameList.get(postion);
                Intent i = new Intent(getActivity(), GameZoneActivity.class);
                i.putExtra("game_id", game.id);
                startActivity(i);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mChangeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap sends a new request and assigns a new mSubscription; a successful reply
                // replaces the whole grid.
                loadData();
            }
        });

        //添加间距
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Offsets are in pixels and applied on every side of each cell, so two neighbouring
            // cells end up 10 + 10 = 20 apart while outer cells sit 10 from the grid edge.
            private int space = 10;

            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = space;
                outRect.bottom = space;
                outRect.left = space;
                outRect.top = space;
            }
        });
    }


    private void loadData() {
        // observeOn moves the callbacks to the main thread, where the list and adapter may be
        // touched; getHttpData already runs the request on the io scheduler.
        mSubscription = getHttpData().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Game>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are dropped, so after a failed load the grid keeps whatever it showed
                    // before.
                    @Override
                    public void onError(Throwable e) {
                    }

                    // Clearing and then adding keeps the list object the adapter holds; for
                    // example, 4 old games and 7 new ones leave 7 items, laid out in rows of 3, 3
                    // and 1.
                    @Override
                    public void onNext(ArrayList<Game> gameList) {
                        //更新视图
                        mGameList.clear();
                        mGameList.addAll(gameList);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loadData always runs in onViewCreated, so mSubscription is set by now; unsubscribing
        // keeps onNext from touching views that are gone.
        mSubscription.unsubscribe();
    }

    /**
     * Nothing is sent until subscription, and each subscription sends its own request with a fresh
     * requestId taken from the current time in milliseconds.
     */
    private static Observable<ArrayList<Game>> getHttpData() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
                //请求数据
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example//Box/Game/hotSearch", StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // getBoolean and getString throw JSONException when Result or Msg is
                            // missing or of the wrong type, and the catch turns that into onError,
                            // so Msg must be present even on success.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            // A false Result becomes an error whose message is the server's Msg.
                            if (result) {
                                JSONArray data = response.getJSONArray("Data");
                                ArrayList<Game> gameList = new ArrayList<>();

                                // Elements are parsed in order, so the grid follows server order;
                                // an empty Data array yields an empty list and clears the grid.
                                for (int i = 0; i < data.length(); i++) {
                                    Game game = Game.parseJson(data.getJSONObject(i));
                                    gameList.add(game);
                                }
                                subscriber.onNext(gameList);
                                subscriber.onCompleted();
                            } else {
                                //error
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                    }

                    // Both failure overloads forward the library's throwable, covering replies
                    // parsed as JSON and replies that were not.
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
