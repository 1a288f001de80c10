/*
 * Provides a forum search screen: a search field and button placed in the action bar send the
 * trimmed keyword to the forum article-list endpoint, and the matching articles fill a list below.
 * Tapping a row opens ArticleDetailActivity with that article's id. A search runs through
 * loadData, which shows the loading dialog and subscribes on the main thread to the observable
 * from getHttpData; that observable builds and starts the request on an io scheduler thread. The
 * same mArticleList instance is shared by the adapter and the row click handler, so results are
 * swapped into it in place and the adapter is then notified.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.ArticleListAdapter;
import com.dordavex.gameintro.model.Article;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadingDialog;
import com.dordavex.gameintro.view.MyToast;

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
 * 搜索论坛关键字的搜索
 */
public class SearchForumActivity extends BaseActivity {

    private TextView mSearchTv;
    private EditText mSearchEt;
    private ListView mLv;
    private MyTextWatcher mTextWatcher;
    /**
     * Backing list for mAdapter and the source of ids in the row click handler; keep it the same
     * object, since assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Article> mArticleList;
    private ArticleListAdapter mAdapter;
    private LoadingDialog mDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_forum);
        initView();
    }

    private void initView() {
        // The search bar is a custom action bar view; the MATCH_PARENT width in the layout params
        // lets the field span the whole bar, and CENTER_VERTICAL keeps it centred in the bar's
        // height.
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        mSearchEt = (EditText) v.findViewById(R.id.et_search);
        mSearchTv = (TextView) v.findViewById(R.id.tv_search);
        ActionBar.LayoutParams params =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        getSupportActionBar().setCustomView(v, params);
        mSearchTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so it shows the prompt toast
                // instead of sending a request.
                String keyword = mSearchEt.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    MyToast.show("请输入关键字");
                } else {
                    loadData(keyword);
                }
            }
        });
        // Kept in a field so onDestroy can remove the same watcher instance it registered here.
        mTextWatcher = new MyTextWatcher();
        mSearchEt.addTextChangedListener(mTextWatcher);

        mLv = (ListView) findViewById(R.id.lv);
        mArticleList = new ArrayList<>();
        mAdapter = new ArticleListAdapter(mArticleList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchForumActivity.this, ArticleDetailActivity.class);
                // position indexes mArticleList directly, which matches the adapter because both
                // use the same list.
                intent.putExtra("article_id", mArticleList.get(position).id);
                startActivity(intent);
            }
        });

        // One dialog is created here and reused for every search; loadData shows it, and the
        // subscriber dismisses it on completion or error.
        mDialog = new LoadingDialog(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        mSearchEt.removeTextChangedListener(mTextWatcher);
    }


    private class MyTextWatcher implements TextWatcher {

        @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {

            }
        }

        @Override public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Every search replaces the whole result list. A response with Result false reaches onError
     * with the server's Msg, but only the generic network toast is shown.
     */
    public void loadData(String keyword) {
        mDialog.show();
        getHttpData(keyword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Subscriber<ArrayList<Article>>() {
                            @Override public void onCompleted() {
                                mDialog.dismiss();
                            }

                            @Override public void onError(Throwable e) {
                                mDialog.dismiss();
                                MyToast.show("网络不给力");
                            }

                            @Override public void onNext(ArrayList<Article> articleList) {
                                // Clear then addAll keeps the shared list object, so
                                // notifyDataSetChanged updates what the adapter already holds.
                                mArticleList.clear();
                                mArticleList.addAll(articleList);
                                mAdapter.notifyDataSetChanged();
                                // A successful reply with no Data array or an empty one still
                                // arrives here as an empty list, so this toast covers no matches.
                                if (mArticleList.size() == 0) {
                                    MyToast.show("搜索不到相关文章");
                                }
                            }

                        }
                );
    }

    /**
     * Nothing is sent until the returned observable is subscribed; each subscription builds a
     * fresh parameter map and makes a new request on an io thread.
     */
    private static Observable<ArrayList<Article>> getHttpData(final String keyword) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Article>>() {
            @Override public void call(final Subscriber<? super ArrayList<Article>> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                // The current time in milliseconds, written as a decimal string.
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("keywords", keyword);

                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Forum/ArtList", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                    @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // Result and Msg are required: getBoolean or getString throws
                            // JSONException when either is missing, and the catch below turns that
                            // into onError.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                ArrayList<Article> articleList = new ArrayList<>();
                                // Data is optional: optJSONArray returns null when it is absent,
                                // which gives an empty list rather than an error.
                                JSONArray data = response.optJSONArray("Data");
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        // An element that is not a JSON object makes getJSONObject
                                        // throw, so one bad entry fails the whole search instead
                                        // of being skipped.
                                        articleList.add(Article.parseJson(data.getJSONObject(i)));
                                    }
                                }
                                subscriber.onNext(articleList);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                    }

                    // Both failure overloads, one for a JSON error body and one for a plain-text
                    // body, pass the throwable to onError so the dialog is dismissed either way.
                    @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        subscriber.onError(throwable);
                    }

                    @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        subscriber.onError(throwable);
                    }

                });
            }
        }).subscribeOn(Schedulers.io());
    }

}
