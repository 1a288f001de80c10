/*
 * Shows a paged list of games from the server list endpoint, opens a game's page on tap, and keeps
 * each row's download state in step with local broadcasts. Pages are fetched by getHttpData on an
 * io thread, passed to DlGameDao.updateGameList, then appended to mGameList on the main thread in
 * loadData. A LocalBroadcastManager receiver, registered in onCreate and removed in onDestroy,
 * rewrites dlState on matching games in that same list and redraws the adapter. initView must run
 * before registration, because it creates both the manager and the receiver.
 */
package com.dordavex.gameintro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.OpenServerListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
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

/**
 * 今日开服列表
 */
public class OpenServerListActivity extends BaseActivity {
    private LoadMoreListView mLv;//开服列表控件
    /**
     * Shared by the adapter, the click handler and updateDlState; it is only appended to and
     * changed in place, never cleared here.
     */
    private ArrayList<Game> mGameList;//开服信息列表
    private OpenServerListAdapter mAdapter;//开服列表适配器
    private LocalBroadcastManager mBroadcastManager;//全局广播管理者
    private MyBroadcastReceiver mReceiver;//全局广播接收者

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_server_list);

        initView();

        //注册全局广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_state");

        // Only the dl_state action is in the filter, so the receiver gets no other action through
        // this registration.
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);

        loadData(mLv.getPageIndex());
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mLv = (LoadMoreListView) findViewById(R.id.lv);

        mGameList = new ArrayList<Game>();
        mAdapter = new OpenServerListAdapter(mGameList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is one past the last game and has no Game
                // behind it: with 20 games, positions 0–19 open a game and 20 is ignored.
                if (position == mGameList.size())
                    return;

                Intent intent = new Intent(OpenServerListActivity.this, GameZoneActivity.class);
                // There is no header in this list, so the position indexes mGameList directly.
                intent.putExtra("game_id", mGameList.get(position).id);
                startActivity(intent);
            }
        });

        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new MyBroadcastReceiver();
    }

    /**
     * 加载信息
     *
     * @param pageIndex 页码
     */
    private void loadData(int pageIndex) {
        // Same flow as the news list: the request runs on an io thread and the result is delivered
        // on the main thread.
        getHttpData(pageIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Game>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure leaves loaded rows as they are and only tells the list view.
                        mLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(ArrayList<Game> gameList) {
                        // Called before addAll so it gets the count from before this page and the
                        // page size, e.g. (40, 15) when 15 games arrive after 40.
                        mLv.afterLoadFinish(mGameList.size(), gameList.size());
                        mGameList.addAll(gameList);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the local broadcast manager stops delivering
        // to this destroyed activity.
        unregisterFragmentReceiver();
    }

    /**
     * 注销广播接收者
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            // Clearing the field makes a second call a no-op.
            mReceiver = null;
        }
    }

    /**
     * 网络请求数据
     *
     * @param pageIndex 页码
     */
    private static Observable<ArrayList<Game>> getHttpData(final int pageIndex) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("pageIndex", pageIndex + "");
                map.put("pageSize", "20");
                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/ServerList", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");

                            if (result) {
                                // Data must be an array here; anything else throws JSONException
                                // and reaches onError.
                                JSONArray data = response.getJSONArray("Data");
                                ArrayList<Game> gameList = new ArrayList<Game>();
                                for (int i = 0; i < data.length(); i++) {
                                    Game game = Game.parseJson(data.getJSONObject(i));
                                    gameList.add(game);
                                }

                                //更新游戏列表
                                DlGameDao.updateGameList(gameList);

                                // Each parsed page is handed to DlGameDao.updateGameList just
                                // before it is emitted to the subscriber.
                                subscriber.onNext(gameList);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            // Only JSONException is caught; a JSON error in any single entry fails
                            // the whole page.
                            subscriber.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Both failure callbacks forward the library's throwable, so every network
                        // failure ends in afterLoadFail.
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
     * 全局广播接收者
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Download state change; dl_progress and any other action are ignored here.
                case "dl_state"://下载状态变化
                    updateDlState(intent);
                    break;
                case "dl_progress"://下载进度动态变化
                default:
                    break;
            }
        }
    }

    /**
     * 更新游戏下载状态
     *
     * @param intent intent
     */
    private void updateDlState(Intent intent) {
        // Absent extras read as -1, and the code is copied into dlState unchanged.
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Game game : mGameList) {
            if (game.id == id) {
                // Every row of a matching id (one per server) is updated. If nothing matches, the
                // list is left unchanged.
                game.dlState = code;
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
