/*
 * Shows a paged list of articles for one category and opens an article's detail page when a row is
 * tapped. onCreate builds the list and adapter first, then reads the category from the Intent and
 * requests the first page. Later pages are requested when LoadMoreListView calls back with a page
 * index. getHttpData posts the request on an io thread and parses the JSON reply into Article
 * objects. loadData receives them on the main thread, appends them to mArticleList and refreshes
 * the adapter, which was given that same list instance.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.ArticleListAdapter;
import com.dordavex.gameintro.model.Article;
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
 * 文章列表页
 */
public class ArticleListActivity extends BaseActivity {

    /**
     * Set from the "category_id" extra; -1 means no category was passed, and then no page is
     * loaded.
     */
    private int mCategoryId; // 文章分类id
    private LoadMoreListView mLv;
    /**
     * The same list object is handed to the adapter, so new rows appear by appending here and
     * calling notifyDataSetChanged.
     */
    private ArrayList<Article> mArticleList;
    private ArticleListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);
        initView();
        // Must run after initView, because it may call loadData, which uses mLv and mArticleList.
        getIntentData();
    }

    // 从Intent里面获取信息
    private void getIntentData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("category_name");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle("文章列表");
        }
        mCategoryId = intent.getIntExtra("category_id", -1);
        if (mCategoryId != -1) {
            // The first request asks for the page index currently held by the list view.
            loadData(mLv.getPageIndex());
        }
    }

    private void initView() {
        mLv = (LoadMoreListView) findViewById(R.id.lv);
        mArticleList = new ArrayList<>();
        mAdapter = new ArticleListAdapter(mArticleList);
        mLv.setAdapter(mAdapter);

        // 点击跳转文章详情页
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to size-1 are articles; a position equal to the size lies past the
                // last article and is ignored instead of indexing out of bounds. For example, with
                // 20 loaded, 0 to 19 open details and 20 does nothing.
                if (position != mArticleList.size()) {
                    Intent intent = new Intent(ArticleListActivity.this, ArticleDetailActivity.class);
                    intent.putExtra("article_id", mArticleList.get(position).id);
                    startActivity(intent);
                }
            }
        });
        // 加载更多
        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                // Each load-more request reuses the mCategoryId read in getIntentData.
                loadData(pageIndex);
            }
        });
    }

    // 准备加载第pageIndex页数据
    private void loadData(int pageIndex) {
        // The request itself runs on the io thread chosen in getHttpData, and observeOn moves
        // these callbacks back to the main thread before they touch the list view and the
        // adapter's list.
        getHttpData(pageIndex, mCategoryId).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<ArrayList<Article>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // A network failure, a false "Result" or a reply missing "Result" or "Msg"
                        // all end here and are reported through afterLoadFail.
                        mLv.afterLoadFail();
                    }

                    @Override
                    public void onNext(ArrayList<Article> articleList) {
                        // The old size is read before addAll, so the list view gets the count
                        // before this page and the count in it. For example, on the second page it
                        // gets 20 and 20; an empty page gives 0 as the second value.
                        mLv.afterLoadFinish(mArticleList.size(), articleList.size());
                        mArticleList.addAll(articleList);
                        mAdapter.notifyDataSetChanged();
                    }
                }
        );
    }

    // 获取第pageIndex页数据
    private static Observable<ArrayList<Article>> getHttpData(final int pageIndex, final int categoryId) {
        // Nothing is sent until subscription; each subscribe builds a new map, so requestId is the
        // current time in milliseconds at that moment.
        return Observable.create(new Observable.OnSubscribe<ArrayList<Article>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Article>> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("catId", categoryId + "");
                map.put("pageIndex", pageIndex + "");
                // Every request asks for 20 items per page.
                map.put("pageSize", "20");
                // Each handler callback ends the Observable either with onNext followed by
                // onCompleted, or with onError.
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example/Box/Forum/ArtList",
                        StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // getBoolean and getString throw JSONException when "Result"
                                    // or "Msg" is absent, and that exception is reported through
                                    // onError.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        ArrayList<Article> articleList = new ArrayList<Article>();
                                        // optJSONArray gives null for a missing or non-array
                                        // "Data", which yields an empty page instead of an error.
                                        JSONArray array = response.optJSONArray("Data");
                                        if (array != null) {
                                            for (int i=0; i<array.length(); i++) {
                                                articleList.add(Article.parseJson(array.getJSONObject(i)));
                                            }
                                        }
                                        subscriber.onNext(articleList);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false "Result" becomes an error whose message is the
                                        // server's "Msg" text.
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both failure overloads pass the library's throwable on, so the
                                // list view is told the load failed.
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
