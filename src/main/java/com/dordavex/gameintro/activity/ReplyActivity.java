/*
 * Lets a logged-in user post a reply to the article whose id arrives in the "article_id" extra.
 * The send menu item runs send, which checks for non-empty trimmed text and a current user;
 * sendData then shows a loading dialog and subscribes to getHttpData, which posts on an io thread.
 * On success the screen shows a toast, sends a local "refresh_reply" broadcast and finishes. On
 * failure it dismisses the dialog and shows the error message in a toast, keeping the typed text.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadingDialog;
import com.dordavex.gameintro.view.MyToast;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 回复
 */
public class ReplyActivity extends BaseActivity {
    private EditText mEt;//输入框控件
    private LoadingDialog mDialog;//加载框控件
    /**
     * -1 when the launching intent has no article_id; it is then sent as "-1".
     */
    private int mArticleId;//帖子/资讯ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("回复");

        setContentView(R.layout.activity_reply);

        initView();

        mArticleId = getIntent().getIntExtra("article_id", -1);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mEt = (EditText) findViewById(R.id.et);
        mDialog = new LoadingDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the send item as handled; other items go to the base class.
        boolean result = true;
        if (item.getItemId() == R.id.action_send) {
            send();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * 发送回复
     */
    private void send() {
        // Trimmed first, so text made only of spaces counts as empty.
        String content = mEt.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            MyToast.show("说点什么吧");
        } else {
            // Being logged in is judged only by getCurrentUser() being non-null.
            if (MyApplication.getContext().getCurrentUser() == null) {
                MyToast.show("登录后才能评论");
            } else {
                sendData(content);
            }
        }
    }

    /**
     * 利用网络请求发送回复
     */
    private void sendData(String content) {
        // Shown before the request; onCompleted or onError dismisses it.
        mDialog.show();
        getHttpData(mArticleId, content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDialog.dismiss();
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(String msg) {
                        // onNext finishes the activity, and onCompleted then dismisses the dialog.
                        MyToast.show(msg);

                        //通知帖子详情刷新评论回复
                        Intent intent = new Intent("refresh_reply");
                        // Sent as a local broadcast through the application so a screen listening
                        // for refresh_reply can reload its replies.
                        MyApplication.getContext().sendLocalBroadcast(intent);

                        finish();
                    }
                });
    }

    /**
     * 网络请求数据
     *
     * @param articleId 帖子/资讯ID
     * @param content   内容
     */
    private static Observable<String> getHttpData(final int articleId, final String content) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("articleId", articleId + "");
                map.put("uid", MyApplication.getContext().getUid());
                map.put("content", content);
                HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Forum/Reply", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                // On success the server's Msg is not shown and a fixed success
                                // text is emitted instead; on a false Result, Msg becomes the
                                // error text shown in a toast.
                                subscriber.onNext("评论成功");
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            // A malformed reply shows the JSON exception's message in the toast.
                            subscriber.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Both network failure callbacks replace the library's error with one
                        // fixed message, whatever the status code.
                        subscriber.onError(new Throwable("网络不给力"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        subscriber.onError(new Throwable("网络不给力"));
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }
}
