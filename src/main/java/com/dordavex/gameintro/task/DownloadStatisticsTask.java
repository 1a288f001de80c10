/*
 * Reports one game download event to the server and gives the caller no result. getHttpData builds
 * the request from the fixed config values, the device id and its three ints, then posts it. The
 * Observable ends with onCompleted when Result is true, and with onError otherwise. It is
 * subscribed at once with a subscriber whose callbacks are all empty, so calling getHttpData sends
 * the report, and neither success nor failure has a visible effect.
 */
package com.dordavex.gameintro.task;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 游戏下载统计
 */
public class DownloadStatisticsTask {
	/**
	 * The ints are sent as decimal strings; for example, gameId 42 becomes "42".
	 */
	public static void getHttpData(final int gameId, final int type, final int dlType) {
		Observable
				.create(new Observable.OnSubscribe<Void>() {
					@Override
					public void call(final Subscriber<? super Void> subscriber) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("ver", CONFIG.VER);
						params.put("appId", CONFIG.APP_ID);
						params.put("requestId", System.currentTimeMillis() + ""); // 请求Id, 当前时间戳，精度到毫秒。
						params.put("version", CONFIG.VERSION); // SDK版本
						params.put("device", CONFIG.DEVICE); // 设备类型
						params.put("udid", DeviceInfo.getInstance().getUdid()); // 设备唯一标识
						params.put("gameId", gameId + ""); // 游戏id
						params.put("type", type + ""); // 统计类型
						params.put("dlType", dlType + ""); // 下载入口
						HttpClient.getInstance().syncPost(
								"http://api.sdk.example/Box/Index/DownloadStatis",
								StringUtils.buildRequestParams(params),
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
										try {
											boolean result = response.getBoolean("Result");
											// Msg is read before Result is tested, so a reply
											// without Msg ends in onError even when Result is
											// true.
											String msg = response.getString("Msg");
											if (result) {
												// Success signals only onCompleted; the stream never
												// emits onNext.
												subscriber.onCompleted();
											} else {
												subscriber.onError(new Throwable(msg));
											}
										} catch (JSONException e) {
											subscriber.onError(e);
										}
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable throwable,
											JSONObject errorResponse) {
										super.onFailure(statusCode, headers, throwable, errorResponse);
										subscriber.onError(throwable);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString,
											Throwable throwable) {
										super.onFailure(statusCode, headers, responseString, throwable);
										subscriber.onError(throwable);
									}
								});
					}
				}).subscribeOn(Schedulers.io()) // 订阅在io线程去执行
				.subscribe(new Subscriber<Void>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(Void data) {
					}
				});
	}
}
