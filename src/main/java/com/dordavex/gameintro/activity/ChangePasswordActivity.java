/*
 * Changes the logged-in user's password. For users whose type is FAST_REGESTER, the old-password
 * row is hidden and the old password is read from AccountDao by uid; other users type it.
 * confirmChange sends the old, new and confirmation passwords through getHttpData, which posts on
 * an io thread. On a true "Result", getHttpData stores the confirmation password locally and then
 * passes the server's "Msg" on. The activity then shows that text and closes; on an error it shows
 * the error message and stays open.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.db.AccountDao;
import com.dordavex.gameintro.model.User;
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

/**
 * 修改密码
 */
public class ChangePasswordActivity extends BaseActivity {

    private EditText mOldPassEt, mNewPassEt, mConfirmNewPassEt;
    private Button mConfirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("修改密码");
        setContentView(R.layout.activity_change_password);
        initView();
    }

    private void initView() {
        mOldPassEt = (EditText) findViewById(R.id.et_old_password);
        mNewPassEt = (EditText) findViewById(R.id.et_new_password);
        mConfirmNewPassEt = (EditText) findViewById(R.id.et_confirm_new_password);
        mConfirmBtn = (Button) findViewById(R.id.btn_confirm);

        // 确定修改密码
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmChange();
            }
        });

        // 游客用户只需要设置新密码
        if (MyApplication.getContext().getCurrentUser().userType == User.Type.FAST_REGESTER) {
            // This only changes the layout; confirmChange checks the user type again to decide
            // where the old password comes from.
            findViewById(R.id.layout_old_passwd).setVisibility(View.GONE);
        }
    }

    // 确认修改密码
    private void confirmChange() {
        String oldPass;
        // The user type is read again at click time rather than cached from initView.
        if (MyApplication.getContext().getCurrentUser().userType == User.Type.FAST_REGESTER) {
            // 游客模式，原密码取本地数据库保存的密码
            oldPass = AccountDao.getPassword(MyApplication.getContext().getUid());
        } else {
            oldPass = mOldPassEt.getText().toString().trim();
        }
        String newPass = mNewPassEt.getText().toString().trim();
        // No local check is made that the fields are filled or that the two new passwords match;
        // all three values go to the server, and its reply decides the outcome.
        String confirmPass = mConfirmNewPassEt.getText().toString().trim();
        // 获取网络数据
        getHttpData(oldPass, newPass, confirmPass).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.show(e.getMessage());
                    }

                    @Override
                    public void onNext(String str) {
                        MyToast.show(str);
                        // The page closes only on success. On error the toast shows the server's
                        // "Msg" or the library's failure message.
                        finish();
                    }
                }
        );

    }

    // 发送修改密码请求
    private static Observable<String> getHttpData(final String oldPass, final String newPass, final String confirmPass) {
        // The map and the request are built anew on each subscribe, with a fresh millisecond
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
                map.put("uid", MyApplication.getContext().getUid());
                // 原密码
                map.put("password", oldPass);
                // 新密码
                map.put("newPassword", newPass);
                // 再次确认密码
                map.put("confirmPassword", confirmPass);
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example/Box/Accounts/ChangePassword",
                        StringUtils.buildRequestParams(map),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // A missing "Result" or "Msg" throws JSONException, which is
                                    // reported through onError.
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    // On success the local copy is updated with confirmPass on the
                                    // io thread before onNext is delivered, so the stored password
                                    // changes even if the activity has already gone.
                                    if (result) {
                                        // 修改本地数据库密码
                                        AccountDao.changePassword(MyApplication.getContext().getUid(), confirmPass);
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
                                // Both failure overloads forward the library's throwable as the
                                // error.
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
