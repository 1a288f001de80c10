/*
 * Logs a user in over HTTP and reads back the most relevant stored account, each as an Observable
 * scheduled on the io scheduler. getHttpData posts device details and the credentials. On a
 * successful reply it parses the User, sets default_login, saves uid and username in shared
 * preferences and hands an Account to AccountDao before emitting the user. getDbAccount reads the
 * account list from AccountDao and emits its first entry. Neither method does any work until it is
 * subscribed.
 */
package com.dordavex.gameintro.task;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.db.AccountDao;
import com.dordavex.gameintro.model.Account;
import com.dordavex.gameintro.model.User;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class LoginTask {
    /**
     * 借助RxJava实现登录请求
     */
    public static Observable<User> getHttpData(final String username, final String password, final String phone) {
        // Either username or phone may be null; each non-null one is sent as its own field, and
        // the password is sent as given.
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(final Subscriber<? super User> subscriber) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", System.currentTimeMillis() + ""); // 请求Id,
                // 当前时间戳，精度到毫秒。
                params.put("version", CONFIG.VERSION); // SDK版本
                params.put("device", CONFIG.DEVICE); // 设备类型
                params.put("udid", DeviceInfo.getInstance().getUdid()); // 设备唯一识别码
                // serverId is always sent as an empty value.
                params.put("serverId", "");
                params.put("systemId", DeviceInfo.getInstance().getSystemId());
                params.put("serialId", DeviceInfo.getInstance().getSerialId());
                params.put("systemInfo", DeviceInfo.getInstance().getSystemInfo());
                params.put("imeiId", DeviceInfo.getInstance().getImeiId()); // 移动设备国际识别码
                params.put("password", password);
                // 用户名或手机号
                if (username != null) {
                    params.put("userName", username);
                }
                if (phone != null) {
                    params.put("mobile", phone);
                }
                // 发起网络请求
                HttpClient.getInstance().syncPost(
                        "http://api.sdk.example/Box/Accounts/LogOn",
                        StringUtils.buildRequestParams(params),
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    boolean result = response.getBoolean("Result");
                                    String msg = response.getString("Msg");
                                    if (result) {
                                        // Preferences and the database are written before onNext,
                                        // so a subscriber that reads them on receipt already sees
                                        // the new login.
                                        JSONObject data = response.getJSONObject("Data");
                                        User user = User.parseJson(data);
                                        //-----登陆成功,默认保留登陆状态并将账号信息保存到数据库--
                                        PublicSPUtils.put("default_login", true);
                                        PublicSPUtils.put("uid", user.uid);
                                        PublicSPUtils.put("username", user.username);
                                        // The stored account name is the identifier the caller
                                        // passed: when both username and phone are given, phone
                                        // wins because it is assigned last, e.g. username "abc"
                                        // with phone "123" stores "123".
                                        Account account = new Account();
                                        account.type = user.userType;
                                        account.uid = user.uid;
                                        if (username != null) {
                                            account.username = username;
                                        }
                                        if (phone != null) {
                                            account.username = phone;
                                        }
                                        account.password = password;
                                        // Records the moment of this login in milliseconds.
                                        account.timestamp = System.currentTimeMillis();
                                        AccountDao.loginSuccess(account);
                                        subscriber.onNext(user);
                                        subscriber.onCompleted();
                                    } else {
                                        //-------------------------登陆失败-------------------------
                                        subscriber.onError(new Throwable(msg));
                                    }
                                } catch (JSONException e) {
                                    // A missing Result, Msg or Data key lands here, and in those
                                    // cases nothing has yet been written to preferences or the
                                    // database.
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable,
                                        errorResponse);
                                subscriber.onError(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString,
                                        throwable);
                                subscriber.onError(throwable);
                            }
                        });

            }
        }).subscribeOn(Schedulers.io()); // 订阅在io线程去执行
    }

    /**
     * Emits at most one account, the first element of the list AccountDao returns, so the order is
     * set there; an empty list yields only completion, and subscribers get no item.
     */
    public static Observable<Account> getDbAccount() {
        return Observable.create(new Observable.OnSubscribe<Account>() {
            @Override
            public void call(final Subscriber<? super Account> subscriber) {
                ArrayList<Account> list = AccountDao.getAccountList();
                if (list.size() > 0) {
                    Account account = list.get(0);
                    subscriber.onNext(account);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()); // 订阅在io线程去执行
    }
}
