/*
 * Shows the signed-in user's name, links to the phone-binding and password-change screens, and
 * offers a logout button. Logout starts a server request on an IO thread and does not wait for it.
 * It then clears the saved login values in PublicSPUtils, sends a local "logout" broadcast and
 * finishes the activity. The in-memory user is set to null by the subscriber only when the request
 * completes or fails, so it stays set until the server answers.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.MyToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountManageActivity extends BaseActivity {

    private TextView mUserNameTv;
    private Button mLogoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("账号管理");
        setContentView(R.layout.activity_account_manage);
        initView();
    }

    private void initView() {
        mUserNameTv = (TextView) findViewById(R.id.tv_name);
        mLogoutBtn = (Button) findViewById(R.id.btn_logout);

        // Requires a signed-in user: getCurrentUser() must not be null when this screen opens,
        // because its username is read directly.
        mUserNameTv.setText(MyApplication.getContext().getCurrentUser().username);

        findViewById(R.id.layout_bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AccountManageActivity.this, BindPhoneActivity.class));
            }
        });

        findViewById(R.id.layout_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AccountManageActivity.this,
                        ChangePasswordActivity.class));
            }
        });

        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout() only subscribes, and the request runs on an IO thread. The preference
                // writes, the broadcast and finish below therefore run before the server replies.
                logout();

                PublicSPUtils.put("default_login", false);
                PublicSPUtils.put("uid", "");
                PublicSPUtils.put("username", "");

                // The "logout" action is sent through the application's local broadcast, so it
                // reaches receivers in this app that are registered for that action.
                Intent intent = new Intent("logout");
                MyApplication.getContext().sendLocalBroadcast(intent);
                finish();
            }
        });
    }

    /**
     * The current user ends up null whichever way the request ends. On success, onNext first shows
     * the server's Msg as a toast and onCompleted then clears the user. On failure, onError shows
     * the error text as a toast and clears the user.
     */
    private void logout() {

        logoutByHttp().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {
                        MyApplication.getContext().setUser(null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.show(e.getMessage());
                        MyApplication.getContext().setUser(null);
                    }

                    @Override
                    public void onNext(String string) {
                        MyToast.show(string);
                    }
                });

    }

    /**
     * Builds the logout form post from the app, version, device and udid fields and the current
     * uid. The uid is read when a subscriber subscribes, on the IO thread, not when this
     * Observable is created.
     */
    private static Observable<String> logoutByHttp() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("uid", MyApplication.getContext().getUid());

                HttpClient.getInstance().syncPost("http://service.gamebox.example/Box/Accounts/LogOut",
                        StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                                    JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    // When Result is true, the server message is emitted and the
                                    // stream completes; when it is false, the message becomes the
                                    // error.
                                    if (result) {
                                        subscriber.onNext(msg);

                                        subscriber.onCompleted();
                                    } else {
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                                    java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both failure overloads forward the throwable, so the onError
                                // handler in logout still clears the user after a network failure.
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
}
