/*
 * Shows one news article. onCreate reads the "article_id" extra, finds the views and calls
 * loadData. loadData subscribes to getHttpData, which posts the request parameters from an io
 * thread and emits either one parsed News or an error. On the main thread, onNext fills the title,
 * the author and source line, the publication time and the HTML body in the WebView, while errors
 * show the message as a toast. Unlike the strategy detail screen, this one has no previous or next
 * navigation and applies no WebView settings.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.News;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.MyToast;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewsDetailActivity extends BaseActivity {

    private TextView mTitleTv, mConcatTv, mTimeTv;
    private WebView mContentWv;
    private int mArticleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("资讯详情");
        setContentView(R.layout.activity_news_detail);

        // Defaults to -1 when the intent has no "article_id" extra, and that value is sent to the
        // server unchanged.
        mArticleId = getIntent().getIntExtra("article_id", -1);
        intView();
        loadData();
    }

    private void intView() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mContentWv = (WebView) findViewById(R.id.wv);
        mConcatTv = (TextView) findViewById(R.id.tv_concat);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
    }

    /**
     * Fetches on the io scheduler and fills the views on the main thread. On failure the views
     * keep their layout contents and the error's message is shown.
     */
    private void loadData() {
        getHttpData(mArticleId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<News>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(News news) {
                        mTitleTv.setText(news.title);
                        mConcatTv.setText("作者：" + news.author + "   来源：" + news.source);
                        mTimeTv.setText("发布时间：" + news.pubTime);
                        // The body is loaded from a string as UTF-8 HTML with null base and
                        // history URLs, so relative links in the content cannot resolve.
                        mContentWv.loadDataWithBaseURL(null, news.content, "text/html", "utf-8", null);
                    }
                });
    }

    /**
     * This is static and captures only the id. Each subscription issues one POST from inside call,
     * and subscribeOn moves that work to an io thread.
     */
    private static Observable<News> getHttpData(int articleId) {
        return Observable.create(new Observable.OnSubscribe<News>() {
            @Override
            public void call(final Subscriber<? super News> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // The millisecond timestamp string serves as the request id, so calls made within
                // the same millisecond share it.
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                // The article id is sent under the key "articleId" to this endpoint.
                map.put("articleId", articleId + "");
                HttpClient.getInstance().syncPost("http://api.sdk.example/Box/News/Info", StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // A missing or mistyped Result or Msg throws JSONException,
                                    // which the catch turns into onError. Msg is required even
                                    // when Result is true.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        JSONObject data = response.getJSONObject("Data");
                                        News news = News.parseJson(data);
                                        subscriber.onNext(news);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false Result becomes a Throwable carrying the server's
                                        // Msg, which loadData's onError then shows as a toast.
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Failures with a JSON body and failures with a plain-text body,
                                // handled in the overload below, both forward the library's
                                // Throwable unchanged.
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
