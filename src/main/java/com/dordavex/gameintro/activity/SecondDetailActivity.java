/*
 * Shows one article: the id comes from the "article_id" extra, a request with type "1" fetches it,
 * and the title, author and source line, publish time and HTML body fill the views and a WebView.
 * The response also carries the previous and next article ids, stored in mPre and mNext. The
 * prev/next buttons start a new instance of this activity with the chosen id and then call
 * onBackPressed. Before the response arrives, both ids are 0, so the buttons only show the "none
 * left" toast until loadData has filled them.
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

public class SecondDetailActivity extends BaseActivity {
    private WebView mContentWv;
    private TextView mTitleTv;
    private TextView mTimeTv;
    private TextView mConcatTv;
    /**
     * Used as the request's aid, and replaced by mPre or mNext just before getData starts the next
     * screen.
     */
    private int mArticleId;
    /**
     * 0 means there is no neighbouring article; that is also the value before the response arrives
     * or when a request fails.
     */
    private int mPre;
    private int mNext;
    private Button mPreBtn;
    private Button mNextBtn;
    View.OnClickListener clicklis;
    /**
     * Appended to the app's internal files directory to give the WebView database and app cache
     * path.
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("资讯详情");
        setContentView(R.layout.activity_homenews_detail);
        // Falls back to -1 when the extra is missing, and that value is then sent as aid "-1".
        mArticleId = getIntent().getIntExtra("article_id", -1);
        intView();
        loadData();
    }

    private void intView() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mContentWv = (WebView) findViewById(R.id.wv);
        getWebsetting();
        mConcatTv = (TextView) findViewById(R.id.tv_concat);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
        mPreBtn = (Button) findViewById(R.id.pre_btn);
        mNextBtn = (Button) findViewById(R.id.next_btn);
        clicklis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.pre_btn:
                        // The id is checked against 0 because the click handler reads fields that
                        // only loadData's onNext sets.
                        if(mPre!=0){
                            mArticleId = mPre;
                            getData();
                        }else {
                            MyToast.show("没有了");
                        }
                        break;
                    case R.id.next_btn:
                        if(mNext!=0){
                            mArticleId = mNext;
                            getData();
                        }else{
                            MyToast.show("没有了");
                        }
                        break;

                }
            }
        };
        mPreBtn.setOnClickListener(clicklis);
        mNextBtn.setOnClickListener(clicklis);
    }
    private void getWebsetting() {
        // For example, if getFilesDir is /data/data/pkg/files, the path becomes
        // /data/data/pkg/files/webcache.
        String cacheDirPath = getFilesDir().getAbsolutePath()+APP_CACHE_DIRNAME;

        WebSettings webSettings = mContentWv.getSettings();

        // SINGLE_COLUMN lays the article HTML out in one column that fits the screen width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //允许app缓存
        webSettings.setAppCacheEnabled(true);

        //不允许读取文件
        webSettings.setAllowFileAccess(false);

        //设置数据库路径和缓存路径
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);
        //优先从缓存中读取数据，没有缓存时再请求网络
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    /**
     * The new screen loads its own article from the intent, and onBackPressed then leaves this
     * one, so each step replaces the screen instead of reloading it in place.
     */
    private void getData() {
        Intent intent =new Intent(this,SecondDetailActivity.class);
        intent.putExtra("article_id",mArticleId);
        startActivity(intent);
        onBackPressed();
    }

    /**
     * onError shows the exception message: the server's Msg when Result is false, otherwise the
     * message of the network or JSON exception.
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
                        mConcatTv.setText("作者："+news.author+"   来源："+news.source);
                        mTimeTv.setText("发布时间："+news.pubTime);
                        mPre = news.preAid;
                        mNext = news.nextAid;
                        // The body is loaded as an HTML string with no base URL, so relative links
                        // in the content have nothing to resolve against.
                        mContentWv.loadDataWithBaseURL(null,news.content,"text/html","utf-8",null);

                     }
                });
    }
    /**
     * The int id is sent as a decimal string under aid, for example 42 becomes "42".
     */
    private static Observable<HomePageStrategy> getHttpData(final int articleId) {
        return Observable.create(new Observable.OnSubscribe<HomePageStrategy>() {
            @Override
            public void call(final Subscriber<? super HomePageStrategy> subscriber) {
                String url = "http://api.gamebox.example/Box/App/ArticleInfo";
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("type", "1");
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("aid", articleId+"");

                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                // Unlike the forum search, Data is required here: getJSONObject
                                // throws when it is missing, which reaches onError through the
                                // catch.
                                JSONObject data = response.getJSONObject("Data");
                                HomePageStrategy news = HomePageStrategy.parseJson(data);
                                subscriber.onNext(news);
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
}
