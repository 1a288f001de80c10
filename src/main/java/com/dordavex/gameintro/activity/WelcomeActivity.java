/*
 * Provides the launch screen. It reads the agent and version from the bundled properties file into
 * CONFIG.VER and CONFIG.VERSION, then goes to MainActivity or GuideActivity depending on the
 * stored finish_guide flag and closes itself. Afterwards it sends two statistics reports and the
 * app-initial request, then starts PushSmsService. The properties must be loaded first, because
 * the requests read the CONFIG values. If the file can't be read, the error is printed and no
 * navigation happens, but the reports, the initial request and the service still start.
 */
package com.dordavex.gameintro.activity;

import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.PushSmsService;
import com.dordavex.gameintro.model.Initial;
import com.dordavex.gameintro.task.AppStatisticsTask;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.PublicSPUtils;
import com.dordavex.gameintro.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties properties = new Properties();
        // The two string pieces join into "dordavex.properties"; try-with-resources closes the
        // asset stream whether or not loading succeeds.
        try (InputStream in = MyApplication.getContext().getAssets().open("dordavex" +
                ".properties")) {
            properties.load(in);
            String agent = properties.getProperty("agent");
            // getProperty returns null for a missing key, so a file without agent or version
            // leaves these CONFIG fields null for the requests below.
            CONFIG.VER = agent;
            String version = properties.getProperty("version");
            CONFIG.VERSION = version;
            // goToGuide calls finish, but finish only schedules the close, so the rest of onCreate
            // still runs after it.
            goToGuide();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //每次启动app时上报统计，请求要带上面读到的ver、version
        AppStatisticsTask.getHttpData(3);
        AppStatisticsTask.getHttpData(2);
        AppInitial();
        openservice();

    }

    /**
     *调用app初始化接口，保存返回的gamedisplay状态
     */
    public void AppInitial(){
        // The result is delivered on a new background thread rather than the main thread; that
        // works because onNext only writes a preference and touches no views.
        getHttpData()
                .observeOn(Schedulers.newThread())//选择线程切换
                .subscribe(new Subscriber<Initial>() {//订阅者订阅事件，并添加所需要的回调
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onNext(Initial initial) {
                       // The gamedisplay value from the server is stored under the same key name
                       // for other screens to read.
                       PublicSPUtils.put("gamedisplay",initial.gamedisplay);
                    }
                });
    }
    private void openservice() {
        Intent pushintent = new Intent(this, PushSmsService.class);
        // The service is started on every launch of this screen.
        startService(pushintent);
    }
    private void goToGuide() {
        // Defaults to false, so a first run, with nothing stored yet, goes to GuideActivity.
        boolean isFinishGuide = (boolean) PublicSPUtils.get("finish_guide", false);
        Intent intent;
        if (isFinishGuide) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, GuideActivity.class);
        }
        startActivity(intent);
        // Finishing removes the welcome screen from the back stack, so going back from the next
        // screen doesn't return here.
        finish();
    }

    /**
     * Left empty so the back key does nothing while the welcome screen is showing.
     */
    @Override public void onBackPressed() {

    }

    /**
     * Sends the common request parameters with no extra fields. Result, Msg and Data are all
     * required, and a missing one reaches onError through the catch.
     */
    private static Observable<Initial> getHttpData() {
        return Observable.create(new Observable.OnSubscribe<Initial>() {
            @Override
            public void call(final Subscriber<? super Initial> subscriber) {
                HashMap<String, String> map = new HashMap<>();//执行HttpClient请求数据所需的Map
                map.put("ver", CONFIG.VER);
                map.put("appId", CONFIG.APP_ID);
                map.put("requestId", System.currentTimeMillis() + "");//requestId为当前系统的时间戳（精确到毫秒），作为请求标识
                map.put("version", CONFIG.VERSION);
                map.put("device", CONFIG.DEVICE);
                map.put("udid", DeviceInfo.getInstance().getUdid());

                HttpClient.getInstance()
                        .syncPost("http://api.gamebox.example/Box/App/initial", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                            JSONObject
                        response) {
                                        super.onSuccess(statusCode, headers, response);
                                        try {
                                            boolean result = response.getBoolean("Result");
                                            String msg = response.getString("Msg");
                                            if (result) {
                                                JSONObject data = response.getJSONObject("Data");
                                                Initial initial = Initial.parseJson(data);
                                                subscriber.onNext(initial);
                                                subscriber.onCompleted();
                                            } else {
                                                subscriber.onError(new Throwable(msg));
                                            }
                                        } catch (JSONException e) {
                                            subscriber.onError(e);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers,
                                            Throwable throwable,
                                            JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable,
                                                errorResponse);
                                        subscriber.onError(throwable);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers,
                                            String responseString,
                                            Throwable throwable) {
                                        super.onFailure(statusCode, headers, responseString,
                                                throwable);
                                        subscriber.onError(throwable);
                                    }
                                }
                        );
            }
        }).subscribeOn(Schedulers.io());
    }
}
