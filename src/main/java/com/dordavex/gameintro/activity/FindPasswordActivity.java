/*
 * Resets a forgotten password in two steps: the code button checks username and phone, starts a
 * 30-tick countdown that keeps the button disabled, and asks the server to send a verification
 * code. The submit button then sends the cached username and phone with the typed code, and closes
 * the screen on success. Both requests are built the same way, as cold RxJava observables that
 * post form parameters on the io scheduler. Each maps the server's Result/Msg reply to a value or
 * an error, and the main thread shows that value or error as a toast. Only the countdown
 * subscription is kept, so onDestroy can cancel it.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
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

public class FindPasswordActivity extends BaseActivity {

    private EditText mUsernameEt;
    private EditText mPhoneEt;
    private EditText mVerifyCodeEt;
    private Button mVerifyCodeBtn;
    private Button mSubmitBtn;

    /**
     * Captured when a code is requested and reused by submit, so submit sends the values from that
     * request even if the fields were edited afterwards; both stay null until the first request.
     */
    private String mUsername;
    private String mPhone;
    /**
     * Reassigned on every code request; the disabled button keeps a second countdown from starting
     * while one runs.
     */
    private Subscription mCountdown; // cancelled when the screen is destroyed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("找回密码");
        setContentView(R.layout.activity_find_password);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if no code was ever requested.
        if (mCountdown != null) {
            mCountdown.unsubscribe();
        }
    }

    private void initView() {
        mUsernameEt = (EditText) findViewById(R.id.et_username);
        mPhoneEt = (EditText) findViewById(R.id.et_phone);
        mVerifyCodeEt = (EditText) findViewById(R.id.et_verify_code);
        mVerifyCodeBtn = (Button) findViewById(R.id.btn_verify_code);
        mSubmitBtn = (Button) findViewById(R.id.btn_submit);

        mVerifyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void getVerifyCode() {
        // Trimming makes whitespace-only input count as empty for the checks below.
        mUsername = mUsernameEt.getText().toString().trim();
        mPhone = mPhoneEt.getText().toString().trim();

        if (TextUtils.isEmpty(mUsername)) {
            MyToast.show("请输入用户名");
        } else if (TextUtils.isEmpty(mPhone)) {
            MyToast.show("请输入手机号");
        } else {
            // Disabled before the timer starts so repeated taps cannot start a second timer or
            // request; only the countdown's last tick enables it again.
            mVerifyCodeBtn.setEnabled(false);
            // 30 second countdown before the code can be requested again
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
                            // interval emits 0 after the first second, so the label reads 30 at
                            // tick 0 and 1 at tick 29; tick 30, about 31 seconds in, stops the
                            // timer and restores the button and its label.
                            if (aLong < 30) {
                                mVerifyCodeBtn.setText((30 - aLong) + "秒后重新获取");
                            } else {
                                // Unsubscribing from inside onNext ends the interval, so no
                                // further ticks arrive.
                                unsubscribe();
                                mVerifyCodeBtn.setEnabled(true);
                                mVerifyCodeBtn.setText(R.string.get_verify_code);
                            }
                        }
                    });

            // The request runs alongside the countdown; a failed request does not stop the timer,
            // so the button stays disabled until the countdown ends.
            getHttpVerifyCode(mUsername, mPhone)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // When Result is false this is the server's Msg; for a parse or
                            // network failure it is the exception's own message.
                            MyToast.show(e.getMessage());
                        }

                        @Override
                        public void onNext(String s) {
                            MyToast.show(s);
                        }
                    });
        }
    }

    /**
     * Builds a cold observable: nothing is sent until it is subscribed, each subscription sends a
     * new request, and subscribeOn moves the request work onto the io scheduler.
     */
    private static Observable<String> getHttpVerifyCode(final String username, final String phone) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                // requestId is the current time in milliseconds as a decimal string.
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("userName", username);
                params.put("mobile", phone);
                String url = "http://api.gamebox.example/Box/Accounts/GetCodeFindPwd";
                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // getBoolean and getString throw JSONException when Result or Msg is
                            // missing, and the catch turns that into an error.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");

                            if (result) {
                                // onNext followed by onCompleted gives exactly one message per
                                // successful request.
                                subscriber.onNext(msg);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                    }

                    // The two onFailure overloads cover a failure whose body parsed as JSON and
                    // one whose body is plain text; both forward only the throwable.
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

    /**
     * Checks only the cached username and the trimmed code; the phone is not checked here and is
     * whatever the last code request stored, or null if there was none.
     */
    private void submit() {
        final String code = mVerifyCodeEt.getText().toString().trim();
        if (TextUtils.isEmpty(mUsername)) {
            MyToast.show("请输入用户名");
        } else if (TextUtils.isEmpty(code)) {
            MyToast.show("请输入验证码");
        } else {
            findPasswordByHttp(mUsername, mPhone, code)
                    .observeOn(AndroidSchedulers.mainThread())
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
                            // finish runs only on success, so an error keeps the screen open for
                            // another try.
                            finish();
                        }
                    });
        }
    }

    /**
     * Same request pattern as getHttpVerifyCode with the code added; the onFailure overloads are
     * declared in the other order, which changes nothing.
     */
    private static Observable<String> findPasswordByHttp(final String username, final String phone, final String code) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("userName", username);
                params.put("mobile", phone);
                params.put("code", code);
                String url = "http://api.gamebox.example/Box/Accounts/FindPassword";
                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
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
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        subscriber.onError(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        subscriber.onError(throwable);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }
}
