/*
 * Shows one strategy article and lets the user step to the previous or next one. onCreate reads
 * the article id from the launching intent, finds the views, configures the WebView cache, and
 * then calls loadData. loadData subscribes to getHttpData, which posts the request parameters from
 * an io thread and emits either one parsed HomePageStrategy or an error. On the main thread,
 * onNext fills the title, the author and source line, the time and the HTML body, and it stores
 * the neighbouring article ids. The previous and next buttons use those stored ids to launch a
 * fresh instance of this activity through getData, so navigation depends on an earlier successful
 * load.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.model.HomePageStrategy;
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

public class HomePageDetailActivity extends BaseActivity {

    private TextView mTitleTv, mConcatTv, mTimeTv;
    private WebView mContentWv;
    /**
     * Comes from the "article_id" extra and is -1 when the intent carries none; that value is
     * still sent to the server unchanged. The click listener overwrites it with mPre or mNext just
     * before getData passes it on.
     */
    private int mArticleId;
    private Button mPreBtn,mNextBtn;
    /**
     * Neighbour ids are set only by onNext, so they stay 0 until a load succeeds. The click
     * listener treats 0 as "no neighbour" and shows a toast instead of navigating.
     */
    private int mPre,mNext;
    View.OnClickListener clicklis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("攻略详情");
        setContentView(R.layout.activity_homenews_detail);

        mArticleId = getIntent().getIntExtra("article_id", -1);
        intView();
        loadData();
    }

    private void intView() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mContentWv = (WebView) findViewById(R.id.wv);
        mConcatTv = (TextView) findViewById(R.id.tv_concat);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
        // This call has to come after mContentWv is assigned, because getWebsetting reads that
        // WebView's settings.
        getWebsetting();

        mPreBtn = (Button) findViewById(R.id.pre_btn);
        mNextBtn = (Button) findViewById(R.id.next_btn);

        clicklis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single listener serves both buttons and decides what to do from the clicked
                // view's id.
                switch (v.getId()) {
                    case R.id.pre_btn:
                        if (mPre != 0){
                            mArticleId = mPre;
                            getData();
                        }else MyToast.show("没有了");
                        break;
                    case R.id.next_btn:
                        if (mNext != 0){
                            mArticleId = mNext;
                            getData();
                        }else MyToast.show("没有了");
                        break;

                }
            }
        };
        mPreBtn.setOnClickListener(clicklis);
        mNextBtn.setOnClickListener(clicklis);
    }

    private static final String APP_CACHE_DIRNAME = "/webcache"; // web缓存目录

    private void getWebsetting() {
        // The cache path is inside the app's private files directory, for example
        // <filesDir>/webcache, and it is used for both the database and the app cache.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        WebSettings webSettings = mContentWv.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources whenever they exist, even if they are
        // stale, and goes to the network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    // Reopens this screen for the newly selected article and closes the current one
    private void getData(){
        Intent it = new Intent(this,HomePageDetailActivity.class);
        it.putExtra("article_id",mArticleId);
        startActivity(it);
        onBackPressed();
    }


    /**
     * Fetches on the io scheduler and fills the views on the main thread. A failed load shows the
     * error's message and leaves the views as laid out and the neighbour ids at 0.
     */
    private void loadData() {
        getHttpData(mArticleId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HomePageStrategy>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(HomePageStrategy news) {
                        mTitleTv.setText(news.title);
                        mConcatTv.setText("作者：" + news.author + "   来源：" + news.source);
                        mTimeTv.setText("发布时间：" + news.pubTime);
                        // A neighbour id of 0 from the server disables the matching button's
                        // navigation.
                        mPre = news.preAid;
                        mNext = news.nextAid;
                        // The body is loaded as an HTML string with no base URL or history URL, so
                        // relative links inside it have no origin to resolve against.
                        mContentWv.loadDataWithBaseURL(null, news.content, "text/html", "utf-8", null);
                    }
                });
    }

    /**
     * This is static, so the Observable captures only the id and no activity instance. The POST is
     * issued inside call, so each subscription sends one request, and subscribeOn places that work
     * on an io thread.
     */
    private static Observable<HomePageStrategy> getHttpData(int articleId) {
        return Observable.create(new Observable.OnSubscribe<HomePageStrategy>() {
            @Override
            public void call(final Subscriber<? super HomePageStrategy> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // requestId is the current time in milliseconds as a decimal string, so two
                // requests made in the same millisecond carry the same value.
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("aid", articleId + "");
                map.put("type","4");
                HttpClient.getInstance().syncPost("http://api.sdk.example/Box/App/ArticleInfo", StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // getBoolean and getString throw JSONException when a key is
                                    // missing or has the wrong type, and the catch below turns
                                    // that into onError. Msg is read before Result is checked, so
                                    // a successful reply without Msg still fails.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        JSONObject data = response.getJSONObject("Data");
                                        HomePageStrategy news = HomePageStrategy.parseJson(data);
                                        subscriber.onNext(news);
                                        subscriber.onCompleted();
                                    } else {
                                        // A rejection from the server becomes a plain Throwable
                                        // carrying the server's Msg, and loadData's onError shows
                                        // that message as a toast.
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both onFailure overloads pass on the library's Throwable: this
                                // one handles error bodies that parse as JSON, and the String
                                // overload below handles bodies that do not.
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
