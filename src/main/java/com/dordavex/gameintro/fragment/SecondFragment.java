/*
 * Shows a paged list of articles and opens the detail screen for a tapped one. onViewCreated
 * builds the load-more list and requests the first page, and the list's load-more listener
 * requests each later page. getHttpData posts the request on an io thread, with type fixed to 1,
 * and emits the parsed HomePageStrategy items once. loadData appends them to mSecondPageNewsList
 * on the main thread and refreshes the adapter, which reads that same list.
 */
package com.dordavex.gameintro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.SecondDetailActivity;
import com.dordavex.gameintro.adapter.SecondPageNewsListAdapter;
import com.dordavex.gameintro.model.HomePageStrategy;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SecondFragment extends BaseFragment {

	private LoadMoreListView mSecondPageNewsLv;
	private ArrayList<HomePageStrategy> mSecondPageNewsList;
	private SecondPageNewsListAdapter mSecondPageNewsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_second, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		// initView has to come first, because mSecondPageNewsLv is null until it runs; the first
		// page index comes from the list itself.
		loadData(mSecondPageNewsLv.getPageIndex());
	}

	private void initView() {
		mSecondPageNewsLv = (LoadMoreListView) getView().findViewById(R.id.lv);
		mSecondPageNewsList = new ArrayList<HomePageStrategy>();
		mSecondPageNewsAdapter = new SecondPageNewsListAdapter(mSecondPageNewsList);
		mSecondPageNewsLv.setAdapter(mSecondPageNewsAdapter);
		mSecondPageNewsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the load-more footer
				if (position != mSecondPageNewsList.size()) {
					// With 20 articles loaded, positions 0 to 19 pass that article's id as
					// article_id to SecondDetailActivity, and position 20 is skipped.
					HomePageStrategy news = mSecondPageNewsList.get(position);
					Intent intent = new Intent(getActivity(), SecondDetailActivity.class);
					intent.putExtra("article_id", news.id);
					startActivity(intent);
				}
			}
		});
		mSecondPageNewsLv.setup(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(int pageIndex) {
				loadData(pageIndex);
			}
		});
	}

	private void loadData(int pageIndex) {
		getHttpData(pageIndex).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<HomePageStrategy>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// A request failure, a false Result or any exception while parsing ends here; the
				// list is told the load failed and the articles already loaded stay.
				mSecondPageNewsLv.afterLoadFail();
			}

			@Override
			public void onNext(ArrayList<HomePageStrategy> newsList) {
				// The size is read before addAll, so after two full pages the list receives 40 and
				// 20: the count it already had, then this page's count.
				mSecondPageNewsLv.afterLoadFinish(mSecondPageNewsList.size(), newsList.size());
				mSecondPageNewsList.addAll(newsList);
				mSecondPageNewsAdapter.notifyDataSetChanged();
			}
		});
	}

	private static Observable<ArrayList<HomePageStrategy>> getHttpData(final int pageIndex){
		return Observable.create(new Observable.OnSubscribe<ArrayList<HomePageStrategy>>() {
			@Override
			public void call(final Subscriber<? super ArrayList<HomePageStrategy>> subscriber) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ver", CONFIG.VER);
				map.put("appId", CONFIG.APP_ID);
				map.put("requestId", System.currentTimeMillis() + "");
				map.put("version", CONFIG.VERSION);
				map.put("device", CONFIG.DEVICE);
				// type is always "1" for this list, and pageSize is fixed at 20.
				map.put("type", "1");
				map.put("udid", DeviceInfo.getInstance().getUdid());
				map.put("pageIndex", pageIndex+"");
				map.put("pageSize", "20");
				HttpClient.getInstance().syncPost("http://api.gamebox.example/Box/App/ArticleList", StringUtils.buildRequestParams(map), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							boolean result = response.getBoolean("Result");
							String msg = response.getString("Msg");
							if (result) {
								ArrayList<HomePageStrategy> newsList = new ArrayList<HomePageStrategy>();
								// Data that is absent or not an array gives an empty page instead
								// of an error, and afterLoadFinish then receives 0 as the new
								// count.
								JSONArray data = response.optJSONArray("Data");
								if(data != null){
									for (int i = 0; i < data.length(); i++) {
										HomePageStrategy news = HomePageStrategy.parseJson(data.getJSONObject(i));
										newsList.add(news);
									}
								}
								subscriber.onNext(newsList);
								subscriber.onCompleted();
							}else {
								subscriber.onError(new Throwable(msg));
							}
						}catch (Exception e) {
							// Catching Exception, not only JSONException, means any exception
							// thrown while reading the response, including from
							// HomePageStrategy.parseJson, becomes onError instead of leaving the
							// handler.
							subscriber.onError(e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Both onFailure overloads, for a JSON body or a text body, forward the
						// throwable, so the list sees one failure path.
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
