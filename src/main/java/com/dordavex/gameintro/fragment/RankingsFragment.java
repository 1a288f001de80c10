/*
 * Shows a paged ranking of games in a load-more list and keeps each row's download state in step
 * with local broadcasts. onViewCreated builds the list, registers a receiver for "dl_state" and
 * requests the first page, and each later page is requested when the list's load-more listener
 * fires. getHttpData posts the request parameters on an io thread, parses the Data array into Game
 * objects and emits them once. loadData then appends them to mGameList on the main thread and
 * refreshes the adapter. mGameList is shared by the adapter, the click listener and the receiver,
 * so all three see the same rows.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.RankingsListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RankingsFragment extends BaseFragment {
	private LoadMoreListView mLv;
	private ArrayList<Game> mGameList;
	private RankingsListAdapter mAdapter;
	private LocalBroadcastManager mBroadcastManager;
	private MyBroadcastReceiver mReceiver;
	/**
	 * Holds only the most recent page request, so onDestroyView can stop its result from reaching
	 * a list whose view is gone.
	 */
	private Subscription mSubscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_rankings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run before registration and the first load, because it creates mBroadcastManager,
		// mReceiver and mLv, which the next lines use.
		initView();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("dl_state");
		mBroadcastManager.registerReceiver(mReceiver, intentFilter);
		loadData(mLv.getPageIndex());
	}

	private void initView() {
		mLv = (LoadMoreListView) getView().findViewById(R.id.lv);
		mGameList = new ArrayList<Game>();
		mAdapter = new RankingsListAdapter(mGameList);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the load-more footer
				if (position != mGameList.size()) {
					// With 20 games loaded, positions 0 to 19 open GameZoneActivity with that
					// game's id, and position 20 does nothing.
					Intent intent = new Intent(getActivity(), GameZoneActivity.class);
					intent.putExtra("game_id", mGameList.get(position).id);
					startActivity(intent);
				}
			}
		});
		mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int pageIndex) {
				loadData(pageIndex);
			}
		});
		
		// A new receiver is made each time the view is created, which matters because
		// unregisterFragmentReceiver sets the old one to null.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mReceiver = new MyBroadcastReceiver();
	}

	private void loadData(int pageIndex) {
		mSubscription = getHttpData(pageIndex).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Game>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// A failed request, a false Result and a JSON parse error all end here, and the
				// list is told the load failed while mGameList keeps its rows.
				mLv.afterLoadFail();
			}

			@Override
			public void onNext(ArrayList<Game> gameList) {
				// The size is read before addAll, so the list gets the count from before this page
				// was appended: after one full page it receives 20 and 20, and a short last page
				// of 7 gives 20 and 7.
				mLv.afterLoadFinish(mGameList.size(), gameList.size());
				mGameList.addAll(gameList);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSubscription.unsubscribe();
		unregisterFragmentReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calling this again after onDestroyView does nothing, because the first call left
		// mReceiver null.
		unregisterFragmentReceiver();
	}
	
	private void unregisterFragmentReceiver(){
		if(mReceiver != null){
			mBroadcastManager.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private static Observable<ArrayList<Game>> getHttpData(final int pageIndex){
		return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
			@Override
			public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ver", CONFIG.VER);
				map.put("appId", CONFIG.APP_ID);
				// The current time in milliseconds, as text, is sent as requestId, so its value
				// changes from call to call.
				map.put("requestId", System.currentTimeMillis() + "");
				map.put("version", CONFIG.VERSION);
				map.put("device", CONFIG.DEVICE);
				map.put("udid", DeviceInfo.getInstance().getUdid());
				map.put("pageIndex", pageIndex+"");
				// Pages are fixed at 20 items, and pageIndex is whatever the list passed in.
				map.put("pageSize", "20");
				HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Index/Ranking", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// getBoolean, getString and getJSONArray throw JSONException when a
							// key is missing or has the wrong type, and the catch turns that into
							// onError, so a missing Data array fails the page instead of giving an
							// empty one.
							boolean result = response.getBoolean("Result");
							String msg = response.getString("Msg");
							if (result) {
								JSONArray data = response.getJSONArray("Data");
								ArrayList<Game> gameList = new ArrayList<Game>();
								for (int i = 0; i < data.length(); i++) {
									Game game = Game.parseJson(data.getJSONObject(i));
									gameList.add(game);
								}
								// The parsed list goes to DlGameDao.updateGameList before it is
								// emitted, so the subscriber gets it only after that call returns.
								DlGameDao.updateGameList(gameList);
								subscriber.onNext(gameList);
								subscriber.onCompleted();
							}else {
								// A false Result becomes an error whose message is the server's
								// Msg.
								subscriber.onError(new Throwable(msg));
							}
						} catch (JSONException e) {
							subscriber.onError(e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Both onFailure overloads, for a failure body parsed as JSON or left as
						// text, forward the throwable to the subscriber.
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
	
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onViewCreated lists only "dl_state"; a "dl_progress" intent
			// is matched but left alone.
			switch (action) {
			case "dl_state":
				updateDlState(intent);
				break;
			case "dl_progress":
				break;
			}
		}
	}
	
	private void updateDlState(Intent intent) {
		// Missing extras read as -1. An intent with game_id 42 and code 3 sets dlState to 3 on the
		// first game whose id is 42 and redraws the list; with no match, nothing changes.
		int code = intent.getIntExtra("code", -1);
		int id = intent.getIntExtra("game_id", -1);
		for (Game game : mGameList) {
			if (game.id == id) {
				game.dlState = code;
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
