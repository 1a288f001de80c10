/*
 * Runs keyword searches for games and shows the results in a plain list whose rows follow
 * download-state broadcasts. After onViewCreated has built the list, the loading dialog and the
 * receiver, a caller outside the fragment passes a keyword to loadData. getHttpData posts the
 * keyword with the common request parameters on an io thread and emits the parsed games once.
 * loadData replaces the list contents on the main thread, so each search shows only its own
 * results. "dl_state" broadcasts update the matching Game in mGameList, which the adapter, the
 * click listener and the receiver share.
 */
package com.dordavex.gameintro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.dordavex.gameintro.view.LoadingDialog;
import com.dordavex.gameintro.view.MyToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchListFragment extends Fragment {
	private ListView mLv;
	private ArrayList<Game> mGameList;
	private RankingsListAdapter mAdapter;
	private LocalBroadcastManager mBroadcastManager;
	private MyBroadcastReceiver mReceiver;
	/**
	 * Shown when a search starts and dismissed on completion or on error, so both ways out of a
	 * search close it.
	 */
	private LoadingDialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		// Both must exist before registerReceiver on the next lines, and a new pair is made for
		// each new view.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("dl_state");
		mBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	private void initView() {
		mLv = (ListView) getView().findViewById(R.id.lv);
		mGameList = new ArrayList<Game>();
		mAdapter = new RankingsListAdapter(mGameList);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// There is no footer row here, so every tapped position maps straight into
				// mGameList.
				Intent intent = new Intent(getActivity(), GameZoneActivity.class);
				intent.putExtra("game_id", mGameList.get(position).id);
				startActivity(intent);
			}
		});
		mDialog = new LoadingDialog(getActivity());
	}

	/**
	 * Callable only after onViewCreated, because mDialog and mAdapter are created in initView and
	 * are null before it.
	 */
	public void loadData(String keyword){
		mDialog.show();
		getHttpData(keyword).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Game>>() {
			@Override
			public void onCompleted() {
				mDialog.dismiss();
			}

			@Override
			public void onError(Throwable e) {
				mDialog.dismiss();
				// Every failure, including a false Result carrying Msg, shows the same fixed toast
				// instead of that message.
				MyToast.show("网络不给力");
			}

			@Override
			public void onNext(ArrayList<Game> gameList) {
				// Clearing before addAll makes a new search replace the old results; an empty
				// result leaves the list empty and triggers the toast below.
				mGameList.clear();
				mGameList.addAll(gameList);
				mAdapter.notifyDataSetChanged();
				if(mGameList.size() == 0){
					MyToast.show("搜索不到相关游戏");
				}
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterFragmentReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterFragmentReceiver();
	}
	
	/**
	 * The null check and reset let both onDestroyView and onDestroy call this, and only the first
	 * call unregisters.
	 */
	private void unregisterFragmentReceiver(){
		if(mReceiver != null){
			mBroadcastManager.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private static Observable<ArrayList<Game>> getHttpData(final String keyword){
		return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
			@Override
			public void call(final Subscriber<? super ArrayList<Game>> subscriber) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ver", CONFIG.VER);
				map.put("appId", CONFIG.APP_ID);
				map.put("requestId", System.currentTimeMillis() + "");
				map.put("version", CONFIG.VERSION);
				map.put("device", CONFIG.DEVICE);
				map.put("udid", DeviceInfo.getInstance().getUdid());
				// Only the keyword varies, and no paging fields are sent, so one response holds
				// every result the server returns for it.
				map.put("keywords", keyword);
				HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/GameList", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							boolean result = response.getBoolean("Result");
							String msg = response.getString("Msg");
							if (result) {
								ArrayList<Game> gameList = new ArrayList<Game>();
								// optJSONArray gives null when Data is absent or is not an array.
								// Here that yields an empty list instead of an error, so the user
								// sees the empty-result toast, and DlGameDao is called only when
								// Data exists.
								JSONArray data = response.optJSONArray("Data");
								if(data != null){
									for (int i = 0; i < data.length(); i++) {
										Game game = Game.parseJson(data.getJSONObject(i));
										gameList.add(game);
									}
									DlGameDao.updateGameList(gameList);
								}
								subscriber.onNext(gameList);
								subscriber.onCompleted();
							}else {
								// A false Result becomes an error whose message is the server's
								// Msg.
								subscriber.onError(new Throwable(msg));
							}
						}catch (JSONException e) {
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
	
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only "dl_state" is in the registered filter; the "dl_progress" case changes nothing.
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
		// first game with id 42 and redraws the list; with no match, the list is untouched.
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
