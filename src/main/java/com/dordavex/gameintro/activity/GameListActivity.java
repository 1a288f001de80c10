/*
 * Shows a paged list of games, filtered by the launching intent either by category id or by the
 * new-game or featured flags, and keeps each row's download state in step with local broadcasts.
 * onCreate reads the filters, sets the title, registers the receiver and requests the first page;
 * later pages arrive through the list view's load-more callback. Each page is fetched on the io
 * scheduler, parsed into Game objects and passed to DlGameDao. It is then appended on the main
 * thread to the shared mGameList that backs the adapter.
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
import com.dordavex.gameintro.adapter.GameListAdapter;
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

public class GameListActivity extends BaseActivity {

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;

    private LoadMoreListView mLv;

    /**
     * Shared by the adapter and the click and broadcast handlers; the code here only appends to
     * it, so a row's position keeps pointing at the same game across pages.
     */
    private ArrayList<Game> mGameList;
    private GameListAdapter mAdapter;

    /**
     * -1 means no category filter; it also decides whether the category name becomes the title and
     * whether catId is sent.
     */
    private int mCategoryId;
    private String mCategoryName;
    private boolean mIsNewGame;
    private boolean mIsNiceGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        Intent intent = getIntent();
        mCategoryId = intent.getIntExtra("category_id", -1);
        mCategoryName = intent.getStringExtra("category_name");
        mIsNewGame = intent.getBooleanExtra("is_new_game", false);
        mIsNiceGame = intent.getBooleanExtra("is_nice_game", false);

        // Titles are applied in order, so if both flags are set the featured title wins over the
        // new-game one, and either flag overrides a category name.
        if (mCategoryId != -1) {
            getSupportActionBar().setTitle(mCategoryName);
        }

        if (mIsNewGame) {
            getSupportActionBar().setTitle("新游推荐");
        }

        if (mIsNiceGame) {
            getSupportActionBar().setTitle("精品游戏");
        }

        initView();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new MyBroadcastReceiver();
        // Only the dl_state action is added to the filter, so that is the only broadcast this
        // receiver is given.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_state");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);
        // The first page index is taken from the list view itself, which then supplies later
        // indices through onLoadMore.
        loadData(mLv.getPageIndex());
    }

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

    private void initView() {
        mLv = (LoadMoreListView) findViewById(R.id.lv);
        mGameList = new ArrayList<>();
        mAdapter = new GameListAdapter(mGameList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size lies after the last game, so only taps on game
                // rows open the zone screen.
                if (position != mGameList.size()) {
                    Intent intent = new Intent(GameListActivity.this, GameZoneActivity.class);
                    intent.putExtra("game_id", mGameList.get(position).id);
                    startActivity(intent);
                }
            }
        });
        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });
    }

    /**
     * Both outcomes report back to the list view so it can leave its loading state; an error
     * leaves mGameList untouched.
     */
    private void loadData(final int pageIndex) {
        getHttpData(pageIndex, mCategoryId, mIsNewGame, mIsNiceGame)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Game>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(ArrayList<Game> gameList) {
                        // Called before addAll so its first argument is the count before this
                        // page; for example, after a full first page and a full second one it gets
                        // 20 and 20, then the list grows to 40.
                        mLv.afterLoadFinish(mGameList.size(), gameList.size());
                        mGameList.addAll(gameList);
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFragmentReceiver();
    }

    /**
     * Setting mReceiver to null makes any further call do nothing.
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Uses the same cold-observable pattern as the requests in FindPasswordActivity: the post runs
     * inside the subscribe call on the io scheduler, and the Result/Msg reply becomes one emission
     * or an error.
     */
    private static Observable<ArrayList<Game>> getHttpData(final int pageIndex, final int categoryId, final boolean isNewGame, final boolean isNiceGame) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("pageIndex", "" + pageIndex);
                // Pages hold 20 games; catId, isNew and isJp are added only when their filter is
                // active, so an unfiltered intent sends none of them.
                params.put("pageSize", "20");
                if (categoryId != -1) {
                    params.put("catId", "" + categoryId);
                }
                if (isNewGame) {
                    params.put("isNew", "1");
                }
                if (isNiceGame) {
                    params.put("isJp", "1");
                }
                String url = "http://api.gamebox.example/Box/Game/GameList";
                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");

                            if (result) {
                                ArrayList<Game> gameList = new ArrayList<>();
                                // optJSONArray returns null when Data is missing or is not an
                                // array; an empty list is then emitted and DlGameDao is not
                                // called.
                                JSONArray data = response.optJSONArray("Data");
                                if (data != null) {
                                    for (int i = 0; i < data.length(); ++i) {
                                        // One malformed element throws JSONException and fails the
                                        // whole page, not just that item.
                                        Game game = Game.parseJson(data.getJSONObject(i));
                                        gameList.add(game);
                                    }
                                    // Runs on the io thread with the whole parsed page, before the
                                    // page is emitted.
                                    DlGameDao.updateGameList(gameList);
                                }
                                subscriber.onNext(gameList);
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
     * Both extras default to -1; only the first game whose id matches is updated, and nothing
     * changes when no loaded game matches.
     */
    private void updateDlState(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Game game : mGameList) {
            if (game.id == id) {
                game.dlState = code;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
