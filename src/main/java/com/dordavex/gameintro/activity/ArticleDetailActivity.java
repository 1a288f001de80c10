/*
 * Shows one forum article, with its author, time and HTML body, followed by its list of replies,
 * and lets a signed-in user open the reply screen. onCreate reads the article id from the intent
 * and loads data only when an id is present. loadData subscribes to getHttpData, which posts the
 * id on an IO thread and packs the parsed Article and list of Reply objects into a map. updateView
 * then applies that map to the views on the main thread. A local "refresh_reply" broadcast starts
 * the same load again, and the receiver is unregistered in onDestroy.
 */
package com.dordavex.gameintro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.ReplyListAdapter;
import com.dordavex.gameintro.model.Article;
import com.dordavex.gameintro.model.Reply;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.MyToast;
import com.dordavex.gameintro.view.NestedListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArticleDetailActivity extends BaseActivity {

    private TextView mTitleTv;
    private ImageView mIconIv;
    private TextView mNameTv;
    private TextView mTimeTv;
    private WebView mContentWv;
    private NestedListView mReplyLv;

    /**
     * Backs the adapter; updateView replaces its contents in place, so the adapter always holds
     * this same list instance.
     */
    private ArrayList<Reply> mReplyList;
    private ReplyListAdapter mAdapter;

    /**
     * -1 means there is no article. It keeps this value when the intent has no article_id extra,
     * and both onCreate and reply() check for it.
     */
    private int mArticleId = -1;

    private ArticleDetailActivity.MyBroadcastReceiver mReceiver;
    private LocalBroadcastManager mBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("详情");
        setContentView(R.layout.activity_article_detail);
        initView();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new ArticleDetailActivity.MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_reply");
        // Registered before the first load and kept until onDestroy, so a refresh broadcast sent
        // while another screen is on top still reloads this page.
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // The extra name matches the one that PushSmsService and reply() put into their intents.
        mArticleId = getIntent().getIntExtra("article_id", -1);
        if (mArticleId != -1) {
            loadData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        // The reply action is handled here and reported as consumed; any other item goes to the
        // superclass.
        if (id == R.id.action_reply) {
            reply();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mIconIv = (ImageView) findViewById(R.id.iv_icon);
        mNameTv = (TextView) findViewById(R.id.tv_name);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
        mContentWv = (WebView) findViewById(R.id.wv);
        mReplyLv = (NestedListView) findViewById(R.id.lv);

        // Enables JavaScript so that scripts inside the article HTML loaded in updateView can run.
        mContentWv.getSettings().setJavaScriptEnabled(true);

        mReplyList = new ArrayList<>();
        mAdapter = new ReplyListAdapter(mReplyList);
        mReplyLv.setAdapter(mAdapter);
    }

    private void loadData() {
        // Errors, including a Result false message, are shown as a toast, and the views keep what
        // they showed before.
        getHttpData(mArticleId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(HashMap<String, Object> result) {
                        updateView(result);
                    }
                });
    }

    /**
     * Each part of the map is optional, because info and replyList are stored only when the
     * response contained them. A missing part leaves its views unchanged. For example, a response
     * with info but no replyList updates the header and body and keeps the old replies.
     */
    private void updateView(HashMap<String, Object> result) {
        Article article = (Article) result.get("info");
        ArrayList<Reply> replyList;
        if (article != null) {
            mTitleTv.setText(article.title);
            ImageLoader.getInstance().displayImage(article.icon, mIconIv,
                    ImageUtils.defaultGameIconOptions);
            mNameTv.setText(article.username);
            mTimeTv.setText(article.time);
            // With a null base URL, the article HTML string is loaded directly as UTF-8 text/html.
            mContentWv.loadDataWithBaseURL(null, article.content, "text/html", "utf-8", null);
        }

        // An unchecked cast; getHttpData stores only an ArrayList<Reply> under this key.
        replyList = (ArrayList<Reply>) result.get("replyList");
        if (replyList != null) {
            mReplyList.clear();
            mReplyList.addAll(replyList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the article id. When Result is true, it emits a map with the key info holding an
     * Article and the key replyList holding an ArrayList<Reply>. Each key is added only when Data
     * contains that field, so an empty map is still emitted if Data has neither.
     */
    private static Observable<HashMap<String, Object>> getHttpData(final int articleId) {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, Object>>() {
            @Override
            public void call(final Subscriber<? super HashMap<String, Object>> subscriber) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("articleId", "" + articleId);

                HttpClient.getInstance().syncPost("http://service.gamebox.example/Box/Forum/Info",
                        StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                                    JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        HashMap<String, Object> dataMap = new HashMap<>();
                                        JSONObject data = response.getJSONObject("Data");
                                        // optJSONObject returns null instead of throwing when info
                                        // is absent or is not an object, so a response without it
                                        // still produces a result.
                                        JSONObject infoJson = data.optJSONObject("info");
                                        if (infoJson != null) {
                                            Article info = Article.parseJson(infoJson);
                                            dataMap.put("info", info);
                                        }

                                        JSONArray replyListJA = data.optJSONArray("replyList");
                                        if (replyListJA != null) {
                                            ArrayList<Reply> replyList = new ArrayList<>();
                                            // Replies keep the server's order. An element that is
                                            // not an object throws JSONException, and then the
                                            // whole load fails through onError.
                                            for (int i = 0; i < replyListJA.length(); i++) {
                                                JSONObject obj = replyListJA.getJSONObject(i);
                                                Reply reply = Reply.parseJson(obj);

                                                replyList.add(reply);
                                            }
                                            dataMap.put("replyList", replyList);
                                        }
                                        subscriber.onNext(dataMap);

                                        subscriber.onCompleted();
                                    } else {
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                    java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                    java.lang.String responseString, java.lang.Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                subscriber.onError(throwable);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. The null check and reset inside mean that a
        // second call does nothing.
        unregisterFragmentReceiver();
    }

    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Checks in order that the article id is known and that a user is signed in, and shows a toast
     * when either check fails. Only after both pass does it open ReplyActivity with the id.
     */
    private void reply() {
        if (mArticleId == -1) {
            MyToast.show("文章不存在");
        } else if (MyApplication.getContext().getCurrentUser() == null) {
            MyToast.show("登录后才能评论");
        } else {
            Intent intent = new Intent(ArticleDetailActivity.this, ReplyActivity.class);
            intent.putExtra("article_id", mArticleId);
            startActivity(intent);
        }
    }

    /**
     * Reloads the article and its replies each time a "refresh_reply" broadcast arrives; any other
     * action is ignored.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "refresh_reply":
                    loadData();
                    break;
                default:
                    break;
            }
        }
    }
}
