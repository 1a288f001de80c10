/*
 * Builds an Observable that asks the server for the latest app version and emits it as one Update.
 * Each subscription loads the bundled dordavex.properties asset into the shared static Properties
 * and sends its agent entry as the ver parameter. It then posts the request and parses the Data
 * object of a successful reply. Work is scheduled on the io scheduler, and the caller chooses
 * where results are observed.
 */
package com.dordavex.gameintro.task;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.model.Update;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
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

/**
 * 检查更新
 */
public class CheckUpdateTask {
	/**
	 * Shared by all subscriptions and loaded again on each one; load adds keys on top of earlier
	 * ones rather than clearing them.
	 */
	static Properties properties = new Properties();
	public static Observable<Update> getHttpData() {
		return Observable.create(new Observable.OnSubscribe<Update>() {
			@Override
			public void call(final Subscriber<? super Update> subscriber) {
				HashMap<String, String> params = new HashMap<String, String>();
				// try-with-resources closes the asset stream even when load throws.
				try (InputStream in = MyApplication.getContext().getAssets()
						.open("dordavex.properties")) {
					properties.load(in);
				} catch (IOException e) {
					// A read failure is only logged, and the request still goes out with whatever
					// agent value the Properties already holds, which is null if none was ever
					// loaded.
					e.printStackTrace();
				}
				params.put("ver", properties.getProperty("agent"));
				params.put("appId", CONFIG.APP_ID);
				params.put("requestId", System.currentTimeMillis() + ""); // 请求Id,
																			// 当前时间戳，精度到毫秒。
				params.put("version", CONFIG.VERSION); // SDK版本
				params.put("device", CONFIG.DEVICE); // 设备类型
				params.put("udid", DeviceInfo.getInstance().getUdid()); // 设备唯一标识
				HttpClient.getInstance().syncPost(
						"http://api.sdk.example/Box/App/Version",
						StringUtils.buildRequestParams(params),
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									boolean result = response
											.getBoolean("Result");
									String msg = response.getString("Msg");
									// On success exactly one Update is emitted and then
									// completion; on a false Result the server's Msg becomes the
									// error text and nothing is emitted.
									if (result) {
										JSONObject data = response
												.getJSONObject("Data");
										Update update = Update.parseJson(data);
										subscriber.onNext(update);
										subscriber.onCompleted();
									} else {
										subscriber.onError(new Throwable(msg));
									}
								} catch (JSONException e) {
									subscriber.onError(e);
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								subscriber.onError(throwable);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								super.onFailure(statusCode, headers, responseString,
										throwable);
								subscriber.onError(throwable);
							}
						});
			}
		}).subscribeOn(Schedulers.io());// 订阅在io线程去执行
	}
}
