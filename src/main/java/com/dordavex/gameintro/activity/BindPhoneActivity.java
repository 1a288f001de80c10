/*
 * Binds a phone number to the logged-in account in two steps: request a verification code for the
 * typed number, then submit that code. getVerifyCode stores the trimmed number in mPhone, starts a
 * 30 second countdown on the code button and posts the code request. bindPhone later sends mPhone
 * with the typed code and closes the page on success. Both requests are Observables that post on
 * an io thread and read "Result" and "Msg" from the JSON reply. They deliver "Msg" either as the
 * value or as the error message, and a toast shows it. The countdown subscription is kept so
 * onDestroy can stop it.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.MyToast;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 绑定手机号
 */
public class BindPhoneActivity extends BaseActivity {

    private EditText mPhoneEt; // 手机号输入框
    private EditText mVerifyCodeEt; // 验证码输入框
    private Button mVerifyCodeBtn; // 获取验证码
    private Button mBindBtn;
    /**
     * Captured when a code is requested and reused by bindPhone, so the bound number is the one
     * the code was sent for, even if the field is edited afterwards. It is null until a code has
     * been requested.
     */
    private String mPhone;
    /**
     * Only the latest countdown is held; the button is disabled while one runs, so the UI cannot
     * start a second.
     */
    private Subscription mCountdown; // 倒计时，离开页面时取消

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("绑定手机");
        setContentView(R.layout.activity_bind_phone);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountdown != null) {
            // Stops the timer so its onNext no longer updates a button of a destroyed activity.
            mCountdown.unsubscribe();
        }
    }

    private void initView() {
        mPhoneEt = (EditText) findViewById(R.id.et_phone);
        mVerifyCodeEt = (EditText) findViewById(R.id.et_verify_code);
        mVerifyCodeBtn = (Button) findViewById(R.id.btn_verify_code);
        mBindBtn = (Button) findViewById(R.id.btn_bind);

        // 获取验证码
        mVerifyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });

        // 绑定账号和手机
        mBindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone();
            }
        });
    }

    // 向手机发送验证码
    private void getVerifyCode() {
        mPhone = mPhoneEt.getText().toString().trim();
        // Only emptiness is checked; whether the number is valid is left to the server's reply.
        if (TextUtils.isEmpty(mPhone)) {
            MyToast.show("请输入手机号");
        } else {
            // 计时
            mVerifyCodeBtn.setEnabled(false);
            // interval emits 0, 1, 2, ... one second apart, beginning one second after subscribe,
            // on a background scheduler. observeOn therefore moves the ticks to the main thread
            // for the button updates. The countdown starts before the code request and runs
            // whatever that request returns.
            mCountdown = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Long aLong) {
                            // Tick n shows 30 - n seconds: tick 0 shows 30 and tick 29 shows 1.
                            // Tick 30, about 31 seconds after the click, stops the timer and
                            // restores the button.
                            if (aLong < 30) {
                                mVerifyCodeBtn.setText((30 - aLong) + "秒后重新获取");
                            } else {
                                // Unsubscribing this Subscriber ends the interval, so no further
                                // ticks arrive.
                                unsubscribe();
                                mVerifyCodeBtn.setEnabled(true);
                                mVerifyCodeBtn.setText(R.string.get_verify_code);
                            }
                        }
                    });
            // 发送验证码
            getHttpVerifyCode(mPhone).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request only shows a toast; the button stays disabled until
                            // the countdown ends.
                            MyToast.show(e.getMessage());
                        }

                        @Override
                        public void onNext(String s) {
                            // On success the toast shows the server's "Msg" text.
                            MyToast.show(s);
                        }
                    });
        }
    }

    // 发送手机验证码
    private static Observable<String> getHttpVerifyCode(final String phone) {
        // Deferred until subscribe; the map is rebuilt per subscription with a fresh millisecond
        // requestId.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                // The uid of the current user comes from the application object and is sent along
                // with the number.
                map.put("uid", MyApplication.getContext().getUid());
                map.put("mobile", phone);
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example/Box/Accounts/GetCodeBoundPhone",
                        StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // A missing "Result" or "Msg" throws JSONException, which is
                                    // reported as an error.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        subscriber.onNext(msg);
                                        subscriber.onCompleted();
                                    } else {
                                        // A false "Result" turns "Msg" into the error message,
                                        // which getVerifyCode shows as a toast.
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                // Both failure overloads forward the library's throwable, and its
                                // message is what the toast shows.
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

    // 绑定手机号
    private void bindPhone() {
        String verifyCode = mVerifyCodeEt.getText().toString().trim();
        // Only the code field is checked here; the number is whatever the last getVerifyCode call
        // stored in mPhone.
        if (TextUtils.isEmpty(verifyCode)) {
            MyToast.show("请输入验证码");
        } else {
            bindPhoneByHttp(mPhone, verifyCode).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            MyToast.show(e.getMessage());
                        }

                        @Override
                        public void onNext(String s) {
                            MyToast.show(s);
                            // The page closes only after a successful bind; an error leaves it
                            // open with a toast.
                            finish();
                        }
                    });

        }
    }

    // 发送绑定手机请求
    private static Observable<String> bindPhoneByHttp(final String phone, final String verifyCode) {
        // Same request and reply handling as getHttpVerifyCode, with the typed code added under
        // "code".
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());
                map.put("uid", MyApplication.getContext().getUid());
                map.put("mobile", phone);
                map.put("code", verifyCode);
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example/Box/Accounts/BoundPhone",
                        StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        subscriber.onNext(msg);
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
