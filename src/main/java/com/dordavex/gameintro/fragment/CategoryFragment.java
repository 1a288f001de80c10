/*
 * Fetches the game categories from the server and shows them in a grid; tapping one opens
 * GameListActivity with that category's id and name. getHttpData builds a cold Observable that
 * posts the request on the io scheduler and parses the reply. loadData moves the result to the
 * main thread and swaps it into the list the adapter shares. initView must run before loadData,
 * because loadData's callbacks use the list and adapter that initView creates.
 */
package com.dordavex.gameintro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameListActivity;
import com.dordavex.gameintro.adapter.CategoryGridAdapter;
import com.dordavex.gameintro.model.Category;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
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

/**
 * 分类：游戏分类列表，点击进入该分类的游戏列表
 */
public class CategoryFragment extends BaseFragment {
	private GridView mGv;
	private ArrayList<Category> mCategoryList;
	private CategoryGridAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_category, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		loadData();
	}

	private void initView() {
		// getView() holds the inflated layout here because this runs from onViewCreated, after
		// onCreateView returned it.
		mGv = (GridView) getView().findViewById(R.id.gv_category);
		mCategoryList = new ArrayList<Category>();
		// The adapter holds this same list object, so filling the list in onNext and then
		// notifying is enough to refresh the grid.
		mAdapter = new CategoryGridAdapter(mCategoryList);
		mGv.setAdapter(mAdapter);
		mGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mCategoryList directly, which matches the grid because the
				// adapter shows that same list.
				Category category = mCategoryList.get(position);
				Intent intent = new Intent(getActivity(), GameListActivity.class);
				intent.putExtra("category_id", category.id);
				intent.putExtra("category_name", category.name);
				startActivity(intent);
			}
		});
	}

	private void loadData() {
		getHttpData().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Category>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// The toast runs on the main thread because of observeOn.
				MyToast.show(e.getMessage());
			}

			@Override
			public void onNext(ArrayList<Category> categoryList) {
				// Clearing before adding replaces the old entries rather than appending, so a
				// reload never duplicates categories.
				mCategoryList.clear();
				mCategoryList.addAll(categoryList);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private static Observable<ArrayList<Category>> getHttpData() {
		return Observable.create(new Observable.OnSubscribe<ArrayList<Category>>() {
			@Override
			public void call(final Subscriber<? super ArrayList<Category>> subscriber) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ver", CONFIG.VER);
				map.put("appId", CONFIG.APP_ID);
				// requestId is the current time in milliseconds, so each call sends a different
				// value.
				map.put("requestId", System.currentTimeMillis() + "");
				map.put("version", CONFIG.VERSION);
				map.put("device", CONFIG.DEVICE);
				map.put("udid", DeviceInfo.getInstance().getUdid());
				HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/Game/Category", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							boolean result = response.getBoolean("Result");
							// Msg is read before Result is checked, so a reply without Msg reaches
							// onError through JSONException even when Result is true.
							String msg = response.getString("Msg");
							if (result) {
								JSONArray data = response.getJSONArray("Data");
								ArrayList<Category> categoryList = new ArrayList<Category>();
								// Each element of Data becomes one Category, in the same order; an
								// empty array yields an empty list, and the grid is then cleared.
								for (int i = 0; i < data.length(); i++) {
									categoryList.add(Category.parseJson(data.getJSONObject(i)));
								}
								subscriber.onNext(categoryList);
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
