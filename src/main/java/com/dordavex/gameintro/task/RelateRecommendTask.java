/*
 * Fetches the games related to one game and emits them as a single ArrayList. The Observable posts
 * the common request fields plus gameId, then turns each element of the reply's Data array into a
 * Game through Game.parseJson, keeping the server's order. It runs on the io scheduler. It emits
 * once and completes, or fails with the server's Msg or a JSON error.
 */
package com.dordavex.gameintro.task;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 相关推荐列表，也可以叫做相似游戏列表
 */
public class RelateRecommendTask {
	public static Observable<ArrayList<Game>> getHttpData(final int gameId) {
		return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
			@Override
			public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("ver", CONFIG.VER);
				params.put("appId", CONFIG.APP_ID);
				params.put("requestId", System.currentTimeMillis() + ""); // 请求Id,
																			// 当前时间戳，精度到毫秒。
				params.put("version", CONFIG.VERSION); // SDK版本
				params.put("device", CONFIG.DEVICE); // 设备类型
				params.put("udid", DeviceInfo.getInstance().getUdid()); // 设备唯一识别码
				// gameId is sent as decimal text, e.g. 42 becomes "42".
				params.put("gameId", "" + gameId); // 游戏根据游戏id获取关联游戏
				// 发送请求
				HttpClient.getInstance().syncPost(
						"http://api.sdk.example/Box/Game/Recomment",
						StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									boolean result = response.getBoolean("Result");
									String msg = response.getString("Msg");
									if (result) {
										// An empty Data array still succeeds and emits an empty
										// list.
										JSONArray data = response.getJSONArray("Data");
										ArrayList<Game> gameList = new ArrayList<Game>();
										// An element that is not a JSON object throws
										// JSONException, which goes to onError, so no partial list
										// is emitted.
										for (int i = 0; i < data.length(); i++) {
											JSONObject jsonObject = data.getJSONObject(i);
											Game game = Game.parseJson(jsonObject);
											gameList.add(game);
										}
										subscriber.onNext(gameList);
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
		}).subscribeOn(Schedulers.io()); // 订阅在io线程去执行

	}
}
