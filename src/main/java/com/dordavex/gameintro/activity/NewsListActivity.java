/*
 * Shows a paged news list whose first row is a banner carousel of games, and opens a news article
 * or game page on tap. Each page is requested by getHttpData, which posts on an io thread and
 * emits one map with an optional "slideImage" list and a "newsList" list. loadData moves that map
 * to the main thread and hands it to updateView. updateView fills the banner only while it is
 * empty and appends news to mNewsList, which the adapter and the click handler share. initView
 * must run before the first loadData, since loading reads and updates mNewsLv.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.BannerPagerAdapter;
import com.dordavex.gameintro.adapter.NewsListAdapter;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.News;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.AutoScrollViewPager;
import com.dordavex.gameintro.view.BannerLayout;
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
 * 资讯列表
 */
public class NewsListActivity extends BaseActivity {
    /**
     * Loading and paging list; it supplies the page index for each request and is told the outcome
     * through afterLoadFinish or afterLoadFail.
     */
    private LoadMoreListView mNewsLv;//游戏资讯列表控件
    /**
     * Grows by one page per successful load and is never cleared here; list position minus one
     * indexes it.
     */
    private ArrayList<News> mNewsList;//资讯列表
    private NewsListAdapter mNewsAdapter;//资讯列表适配器

    private BannerLayout mBannerLayout;//轮播图控件
    private BannerPagerAdapter mBannerAdapter;//轮播图适配器
    /**
     * Filled at most once, from the first response that carries slide images; banner page
     * positions index it.
     */
    private ArrayList<Game> mBannerList;//轮播图数据列表


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("最新资讯");

        setContentView(R.layout.activity_news_list);

        initView();

        // The first page index comes from the list view itself, and later pages arrive through the
        // onLoadMore callback set up in initView.
        loadData(mNewsLv.getPageIndex());
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mNewsLv = (LoadMoreListView) findViewById(R.id.lv);

        //轮播图部分
        mBannerLayout = new BannerLayout(this);
        mBannerList = new ArrayList<Game>();
        mBannerAdapter = new BannerPagerAdapter(mBannerList);
        // The banner is added as a header before setAdapter, which older ListView versions require
        // for headers, and it shifts every news row down by one position.
        mNewsLv.addHeaderView(mBannerLayout);

        mNewsList = new ArrayList<News>();
        mNewsAdapter = new NewsListAdapter(mNewsList);
        mNewsLv.setAdapter(mNewsAdapter);
        mNewsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the header at 0, news rows occupy 1..size. The header and position size + 1,
                // the row after the last news item, have no News behind them. For example, with 20
                // items, positions 1–20 open articles and 0 and 21 are ignored.
                if (position == 0 || position == mNewsList.size() + 1)
                    return;

                // Subtracting one undoes the header offset: position 5 opens mNewsList.get(4).
                News news = mNewsList.get(position - 1);

                Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
                intent.putExtra("article_id", news.id);
                startActivity(intent);
            }
        });

        // Each load-more request goes through the same loadData path as the first page.
        mNewsLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });
    }

    /**
     * 加载信息
     *
     * @param pageIndex 页码
     */
    private void loadData(int pageIndex) {
        // getHttpData already subscribes on the io scheduler; observeOn brings the map back to the
        // main thread before any view or list is touched.
        getHttpData(pageIndex)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every failure ends here, whether a network error, a false Result or a
                        // parse error, and items already loaded stay in place.
                        mNewsLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(HashMap<String, Object> map) {
                        updateView(map);
                    }
                });
    }

    /**
     * 更新界面
     *
     * @param map 数据集合
     */
    private void updateView(HashMap<String, Object> map) {
        ArrayList<Game> bannerList = (ArrayList<Game>) map.get("slideImage");

        // A null list means the response had no slide images; a non-empty mBannerList means a
        // banner was set earlier, so later pages never replace it.
        if (bannerList != null && mBannerList.size() == 0) {
            mBannerList.clear();
            mBannerList.addAll(bannerList);
            mBannerAdapter.notifyDataSetChanged();

            mBannerLayout.updateView(mBannerAdapter, new AutoScrollViewPager.OnPageClickListener() {
                @Override
                public void onPageClick(AutoScrollViewPager viewPager, int position) {
                    Intent intent = new Intent(NewsListActivity.this, GameZoneActivity.class);
                    // mBannerList is read at click time, so the id is that of the game at the
                    // clicked banner position.
                    intent.putExtra("game_id", mBannerList.get(position).id);
                    startActivity(intent);
                }
            });
        }

        ArrayList<News> newsList = (ArrayList<News>) map.get("newsList");
        if (newsList != null) {
            // Called before addAll so the first argument is the count before this page: with 20
            // shown and 20 arriving it gets (20, 20).
            mNewsLv.afterLoadFinish(mNewsList.size(), newsList.size());
            mNewsList.addAll(newsList);
            mNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 网络请求数据
     *
     * @param pageIndex 页码
     */
    private static Observable<HashMap<String, Object>> getHttpData(final int pageIndex) {
        // Nothing is sent until something subscribes, each subscription sends a new request, and
        // subscribeOn below runs it on an io thread.
        return Observable.create(new Observable.OnSubscribe<HashMap<String, Object>>() {
            @Override
            public void call(final Subscriber<? super HashMap<String, Object>> subscriber) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // requestId is the current time in milliseconds, written as decimal text.
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("pageIndex", pageIndex + "");
                // Page size is fixed at 20 items per request.
                map.put("pageSize", "20");
                // The handler below ends each request with one onNext followed by onCompleted, or
                // with a single onError.
                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/News/Index", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");

                            if (result) {
                                HashMap<String, Object> dataMap = new HashMap<String, Object>();

                                // Data must be an object; if Result is true but Data is missing or
                                // of another type, getJSONObject throws and the catch reports an
                                // error.
                                JSONObject data = response.getJSONObject("Data");

                                //轮播图
                                JSONArray slideArray = data.optJSONArray("slideImage");
                                if (slideArray != null) {
                                    ArrayList<Game> bannerList = new ArrayList<Game>();
                                    for (int i = 0; i < slideArray.length(); i++) {
                                        bannerList.add(Game.parseJson(slideArray.getJSONObject(i)));
                                    }
                                    dataMap.put("slideImage", bannerList);
                                }

                                // newsList is always put, empty when the server sends none, so
                                // updateView still reports the page as loaded with zero new items.
                                ArrayList<News> newsList = new ArrayList<News>();
                                JSONArray newsArray = data.optJSONArray("newsList");
                                if (newsArray != null) {
                                    for (int i = 0; i < newsArray.length(); i++) {
                                        newsList.add(News.parseJson(newsArray.getJSONObject(i)));
                                    }
                                }
                                dataMap.put("newsList", newsList);

                                subscriber.onNext(dataMap);
                                subscriber.onCompleted();
                            } else {
                                // A false Result becomes an error whose message is the server's
                                // Msg.
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // An HTTP failure with a JSON body is passed on with the library's
                        // throwable and ends in afterLoadFail.
                        subscriber.onError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // So is an HTTP failure whose body is not JSON, such as an error page.
                        subscriber.onError(throwable);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }
}
