/*
 * Builds a home screen that fetches one JSON payload over HTTP on an IO thread, splits it into
 * banner, gift, news, new-game, recommendation, featured and server-opening sections, and binds
 * each section to a list or grid adapter on the main thread. onViewCreated calls initView before
 * loadData, because initView creates the backing lists, adapters and broadcast manager that the
 * load result and the receiver write into. getHttpData parses the response into a map keyed by
 * section name, and updateView reads that map; a section that is absent or empty is left out of
 * the map and keeps its current contents. After a successful result, a local receiver listens for
 * "dl_state" broadcasts and patches the download state of matching games and gifts in place.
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
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.BoxNumberActivity;
import com.dordavex.gameintro.activity.GameListActivity;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.activity.NewsDetailActivity;
import com.dordavex.gameintro.activity.NewsListActivity;
import com.dordavex.gameintro.activity.OpenServerListActivity;
import com.dordavex.gameintro.adapter.BannerPagerAdapter;
import com.dordavex.gameintro.adapter.GameGridAdapter;
import com.dordavex.gameintro.adapter.NewsListAdapter;
import com.dordavex.gameintro.adapter.OpenServerListAdapter;
import com.dordavex.gameintro.adapter.ZoneGiftListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.model.News;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.ImageUtils;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.AutoScrollViewPager;
import com.dordavex.gameintro.view.BannerLayout;
import com.dordavex.gameintro.view.NestedGridView;
import com.dordavex.gameintro.view.NestedListView;
import com.dordavex.gameintro.view.SectionLayout;
import com.dordavex.gameintro.view.MyToast;
import com.dordavex.gameintro.util.DlManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomeFragment extends BaseFragment {
	// 轮播图
	private BannerLayout mBannerLayout;

	// 热门礼包
	private NestedListView mHotgiftLv;
	/**
	 * Backing list shared with mHotGiftAdapter; updateView and updateDlState change it in place,
	 * so the list shows the changes only after notifyDataSetChanged is called.
	 */
	private ArrayList<Gift> mHotGiftList;
	private ZoneGiftListAdapter mHotGiftAdapter;

	// 游戏资讯
	private NestedListView mNewsLv;
	private ArrayList<News> mNewsList;
	private NewsListAdapter mNewsAdapter;

	// 新游新测
	private NestedGridView mNewGameGv;
	private ArrayList<Game> mNewGameList;
	private GameGridAdapter mNewGameAdapter;

	// 限定白金推荐
	private ImageView mRecommendIv;

	// 精品推荐
	private NestedGridView mNiceGameGv;
	private ArrayList<Game> mNiceGameList;
	private GameGridAdapter mNiceGameAdapter;

	// 开服
	private NestedListView mOpenServerLv;
	private ArrayList<Game> mOpenServerList;
	private OpenServerListAdapter mOpenServerAdapter;
	
	//轮播图数据
	private BannerPagerAdapter mBannerAdapter;
	/**
	 * The banner page click listener reads this list by page position, so it must match the pages
	 * the banner adapter shows.
	 */
	private ArrayList<Game> mBannerList;
	
	//广播接收者相关
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Created in initView but registered only after data arrives; it is set to null once
	 * unregistered, so a later unregister call from onDestroy does nothing.
	 */
	private MyBroadcastReceiver mReceiver;

	//数据请求
	private Subscription mSubscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 初始化控件
		initView();
		// 异步获取数据并加载
		loadData();
	}

	// 初始化控件
	private void initView() {
		// getView() is non-null here only because initView is called from onViewCreated; calling
		// it before the view exists would throw a NullPointerException.
		mBannerLayout = (BannerLayout) getView().findViewById(R.id.banner);
		SectionLayout voucherSv = (SectionLayout) getView().findViewById(
				R.id.section_hot_gift);
		mHotgiftLv = (NestedListView) getView().findViewById(R.id.lv_hot_gift);
		SectionLayout gameNewsSv = (SectionLayout) getView().findViewById(
				R.id.section_news);
		mNewsLv = (NestedListView) getView().findViewById(R.id.lv_news);
		SectionLayout newGameSv = (SectionLayout) getView().findViewById(
				R.id.section_new_game);
		mNewGameGv = (NestedGridView) getView().findViewById(R.id.gv_new_game);
		mRecommendIv = (ImageView) getView().findViewById(R.id.iv_recommend);
		SectionLayout niceGameSv = (SectionLayout) getView().findViewById(
				R.id.section_nice_game);
		mNiceGameGv = (NestedGridView) getView()
				.findViewById(R.id.gv_nice_game);
		SectionLayout openServerSv = (SectionLayout) getView().findViewById(
				R.id.section_open_server);
		mOpenServerLv = (NestedListView) getView().findViewById(
				R.id.lv_open_server);
		
		//初始化数据集合和适配器
		mBannerList = new ArrayList<Game>();
		// The banner adapter is not attached to a view here; updateView hands it to mBannerLayout
		// when banner data arrives.
		mBannerAdapter = new BannerPagerAdapter(mBannerList);

		mHotGiftList = new ArrayList<Gift>();
		mHotGiftAdapter = new ZoneGiftListAdapter(mHotGiftList, getActivity());
		mHotgiftLv.setAdapter(mHotGiftAdapter);

		mNewsList = new ArrayList<News>();
		mNewsAdapter = new NewsListAdapter(mNewsList);
		mNewsLv.setAdapter(mNewsAdapter);

		mNewGameList = new ArrayList<Game>();
		mNewGameAdapter = new GameGridAdapter(mNewGameList);
		mNewGameGv.setAdapter(mNewGameAdapter);

		mNiceGameList = new ArrayList<Game>();
		mNiceGameAdapter = new GameGridAdapter(mNiceGameList);
		mNiceGameGv.setAdapter(mNiceGameAdapter);

		mOpenServerList = new ArrayList<Game>();
		mOpenServerAdapter = new OpenServerListAdapter(mOpenServerList);
		mOpenServerLv.setAdapter(mOpenServerAdapter);

		// Each section header's "more" action opens the full screen for that section.
		voucherSv.setOnClickMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), BoxNumberActivity.class));
			}
		});
		gameNewsSv.setOnClickMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewsListActivity.class));
			}
		});
		newGameSv.setOnClickMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GameListActivity.class);
				// The new-game and featured sections open the same list activity and are told
				// apart only by which boolean extra is set.
				intent.putExtra("is_new_game", true);
				startActivity(intent);
			}
		});
		niceGameSv.setOnClickMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GameListActivity.class);
				intent.putExtra("is_nice_game", true);
				startActivity(intent);
			}
		});
		openServerSv.setOnClickMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), OpenServerListActivity.class));
			}
		});
		
		mNewsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// position indexes mNewsList directly, which is valid because the adapter was
				// built over this same list instance.
				News news = mNewsList.get(position);
				Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
				intent.putExtra("article_id", news.id);
				startActivity(intent);
			}
		});
		mNewGameGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(getActivity(), GameZoneActivity.class);
				intent.putExtra("game_id", mNewGameList.get(position).id);
				startActivity(intent);
			}
		});
		mNiceGameGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(getActivity(), GameZoneActivity.class);
				intent.putExtra("game_id", mNiceGameList.get(position).id);
				startActivity(intent);
			}
		});
		mOpenServerLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(getActivity(), GameZoneActivity.class);
				intent.putExtra("game_id", mOpenServerList.get(position).id);
				startActivity(intent);
			}
		});
		
		// LocalBroadcastManager delivers only broadcasts sent within this app process, so
		// "dl_state" updates come from the app's own components.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mReceiver = new MyBroadcastReceiver();
	}

	// 开始加载数据
	private void loadData() {
		// onError only shows the error's message, so a failed load leaves the empty lists from
		// initView in place and is not retried.
		mSubscription = getHttpData().observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<HashMap<String, Object>>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// The message is the server's Msg text when Result is false, or the HTTP
						// or JSON error's message otherwise.
						MyToast.show(e.getMessage());
					}

					@Override
					public void onNext(HashMap<String, Object> t) {
						updateView(t);
						
						//注册广播接收者
						IntentFilter filter = new IntentFilter();
						filter.addAction("dl_state");
						// getHttpData emits at most one value before completing, so each load
						// registers the receiver at most once.
						mBroadcastManager.registerReceiver(mReceiver, filter);
					}
				});
	}

	// 更新视图
	private void updateView(HashMap<String, Object> t) {
		// 轮播图数据
		ArrayList<Game> bannerList = (ArrayList<Game>) t.get("slideImages");
		// A null value means the response had no slideImages array or the array was empty; the
		// banner then keeps its previous pages and click listener.
		if (bannerList != null) {
			mBannerList.clear();
			mBannerList.addAll(bannerList);
			mBannerAdapter.notifyDataSetChanged();
			// The click listener looks up mBannerList by the page position, so tapping page 2
			// opens the zone of mBannerList.get(2).
			mBannerLayout.updateView(mBannerAdapter, new AutoScrollViewPager.OnPageClickListener() {
				@Override
				public void onPageClick(AutoScrollViewPager pager, int position) {
					Intent intent = new Intent(getActivity(), GameZoneActivity.class);
					intent.putExtra("game_id", mBannerList.get(position).id);
					startActivity(intent);
				}
			});
		}
		// 热门礼包
		ArrayList<Gift> hotGiftList = (ArrayList<Gift>) t.get("gift");
		if (hotGiftList != null) {
			mHotGiftList.clear();
			mHotGiftList.addAll(hotGiftList);
			mHotGiftAdapter.notifyDataSetChanged();
		}
		// 游戏资讯
		ArrayList<News> newsList = (ArrayList<News>) t.get("news");
		if (newsList != null) {
			mNewsList.clear();
			mNewsList.addAll(newsList);
			mNewsAdapter.notifyDataSetChanged();
		}
		// 新游新测
		ArrayList<Game> newGameList = (ArrayList<Game>) t.get("newGames");
		if (newGameList != null) {
			mNewGameList.clear();
			mNewGameList.addAll(newGameList);
			mNewGameAdapter.notifyDataSetChanged();
		}
		// 限定白金推荐
		final Game recommGame = (Game)t.get("xbtj");
		// xbtj is a single object rather than a list; when it is present, its banner image is
		// loaded and a click opens that game's zone. recommGame is final so the listener can
		// capture it.
		if (recommGame != null) {
			ImageLoader.getInstance().displayImage(recommGame.banner,
					mRecommendIv, ImageUtils.defaulBannerOptions);
			mRecommendIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GameZoneActivity.class);
					intent.putExtra("game_id", recommGame.id);
					startActivity(intent);
				}
			});
		}
		// 精品推荐
		ArrayList<Game> niceGameList = (ArrayList<Game>) t.get("jpGames");
		if (niceGameList != null) {
			mNiceGameList.clear();
			mNiceGameList.addAll(niceGameList);
			mNiceGameAdapter.notifyDataSetChanged();
		}
		// 开服
		ArrayList<Game> openServerList = (ArrayList<Game>) t.get("openService");
		if (openServerList != null) {
			mOpenServerList.clear();
			mOpenServerList.addAll(openServerList);
			mOpenServerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 视图销毁时取消请求并注销广播接受者，重建视图时会重新加载并注册
		mSubscription.unsubscribe();
		unregisterFragmentReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This repeats the unregister from onDestroyView. The null check skips the second call,
		// and LocalBroadcastManager ignores a receiver that was never registered, as happens after
		// a failed load.
		unregisterFragmentReceiver();
	}

	// 注销已注册的广播接受者
	private void unregisterFragmentReceiver() {
		if (mReceiver != null) {
			mBroadcastManager.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	//获取数据的Http请求
	private static Observable<HashMap<String, Object>> getHttpData() {
		// Observable.create defers the request until someone subscribes. The handler callbacks
		// then push either one map followed by completion, or a single error, into the subscriber.
		Observable<HashMap<String, Object>> result = Observable.create(new Observable.OnSubscribe<HashMap<String, Object>>() {
			@Override
			public void call(final Subscriber<? super HashMap<String, Object>> subscriber) {
				HashMap<String,String> tempParams = new HashMap<String,String>();
				tempParams.put("ver", CONFIG.VER);
				tempParams.put("appId", CONFIG.APP_ID);
				// requestId is the current time in milliseconds as a decimal string, so calls made
				// at different milliseconds send different ids.
				tempParams.put("requestId", System.currentTimeMillis() + "");
				tempParams.put("version", CONFIG.VERSION);
				tempParams.put("device", CONFIG.DEVICE);
				tempParams.put("udid", DeviceInfo.getInstance().getUdid());
				
				HttpClient.getInstance().syncPost("http://api.sdk.example/Box/App/GameCenter", 
						StringUtils.buildRequestParams(tempParams), new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// getBoolean, getString and getJSONObject throw if their key is
							// missing; the catch below turns that into onError. The sections use
							// opt* calls, so a missing section is skipped instead of failing the
							// load.
							boolean result = response.getBoolean("Result");
							String message = response.getString("Msg");
							if (result) {
								HashMap<String, Object> homeDataMap = new HashMap<>();
								JSONObject dataObject = response.getJSONObject("Data");

								// 解析轮播图数据
								JSONArray bannerArr = dataObject.optJSONArray("slideImages");
								if (bannerArr != null) {
									ArrayList<Game> bannerList = new ArrayList<Game>();
									for (int i = 0; i < bannerArr.length(); i++) {
										// getJSONObject(i) throws if an element is not an object,
										// which fails the whole load rather than skipping that one
										// banner.
										Game banner = Game.parseJson(bannerArr.getJSONObject(i));
										bannerList.add(banner);
									}
									// An empty array adds no key, so updateView sees null and
									// leaves the banner unchanged rather than clearing it.
									if (bannerList.size() > 0) {
										homeDataMap.put("slideImages", bannerList);
									}
								}
								// 解析热门礼包数据
								JSONArray hotGiftArr = dataObject.optJSONArray("gift");
								if (hotGiftArr != null) {
									ArrayList<Gift> hotGiftList = new ArrayList<Gift>();
									for (int i = 0; i < hotGiftArr.length(); i++) {
										Gift hotGift = Gift.parseJson(hotGiftArr.getJSONObject(i));
										hotGiftList.add(hotGift);
									}
									if (hotGiftList.size() > 0) {
										// Both DAO updates run before onNext, so they have
										// returned by the time updateView receives the list.
										GetGiftDao.updateGiftList(hotGiftList);
                                        DlGameDao.updateGiftList(hotGiftList);
                                        homeDataMap.put("gift", hotGiftList);
									}
								}
								// 解析游戏资讯数据
								JSONArray newsArr = dataObject.optJSONArray("news");
								if (newsArr != null) {
									ArrayList<News> newsList = new ArrayList<News>();
									for (int i = 0; i < newsArr.length(); i++) {
										News newsEntity = News.parseJson(newsArr.getJSONObject(i));
										newsList.add(newsEntity);
									}
									if (newsList.size() > 0) {
										homeDataMap.put("news", newsList);
									}
								}
								// 解析新游新测数据
								JSONArray newGameArr = dataObject.optJSONArray("newGames");
								if (newGameArr != null) {
									ArrayList<Game> newGameList = new ArrayList<Game>();
									for (int i = 0; i < newGameArr.length(); i++) {
										Game newGame = Game.parseJson(newGameArr.getJSONObject(i));
										newGameList.add(newGame);
									}
									if (newGameList.size() > 0) {
										// The new, featured and server-opening game lists each go
										// through DlGameDao.updateGameList before being published;
										// the banner games and the recommended game do not.
										DlGameDao.updateGameList(newGameList);
										homeDataMap.put("newGames", newGameList);
									}
								}
								// 解析限定白金推荐数据
								JSONObject xbtjObj = dataObject.optJSONObject("xbtj");
								if (xbtjObj != null) {
									Game xbtj = Game.parseJson(xbtjObj);
									homeDataMap.put("xbtj", xbtj);
								}
								// 解析精品推荐数据
								JSONArray niceGameArr = dataObject.optJSONArray("jpGames");
								if (niceGameArr != null) {
									ArrayList<Game> niceGameList = new ArrayList<Game>();
									for (int i = 0; i < niceGameArr.length(); i++) {
										Game niceGame = Game.parseJson(niceGameArr.getJSONObject(i));
										niceGameList.add(niceGame);
									}
									if (niceGameList.size() > 0) {
										DlGameDao.updateGameList(niceGameList);
										homeDataMap.put("jpGames", niceGameList);
									}
								}
								// 解析开服数据
								JSONArray openServerArr = dataObject.optJSONArray("openService");
								if (openServerArr != null) {
									ArrayList<Game> openServerList = new ArrayList<Game>();
									for (int i = 0; i < openServerArr.length(); i++) {
										Game openServer = Game.parseJson(openServerArr.getJSONObject(i));
										openServerList.add(openServer);
									}
									if (openServerList.size() > 0) {
										DlGameDao.updateGameList(openServerList);
										homeDataMap.put("openService", openServerList);
									}
								}

								// This onNext followed by onCompleted is the only success path, so
								// the subscriber sees at most one map.
								subscriber.onNext(homeDataMap);
								subscriber.onCompleted();
							} else {
								// When Result is false, the server's Msg becomes the error message
								// that loadData's onError shows.
								subscriber.onError(new Throwable(message));
							}
						} catch (Exception e) {
							subscriber.onError(e);
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Both failure overloads forward the throwable: this one handles JSON
						// error bodies, and the next handles non-JSON bodies.
						subscriber.onError(throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						subscriber.onError(throwable);
					}
				});
			}
		});
		// subscribeOn runs the create block, and so syncPost, on an IO thread; loadData then
		// observes on the main thread so updateView can touch views.
		return result.subscribeOn(Schedulers.io());
	}
	
	/**
	 * 广播接收者更新游戏状态
	 */
	private void updateDlState(Intent intent) {
		// Both extras default to -1: a broadcast without game_id matches only a game whose id is
		// -1, and one without code stores -1 as the dlState of any match.
		int state = intent.getIntExtra("code", -1);
		int gameId = intent.getIntExtra("game_id", -1);

		// 新游新测
		for (Game game : mNewGameList) {
			if (game.id == gameId) {
				game.dlState = state;
				mNewGameAdapter.notifyDataSetChanged();
				break;
			}
		}
		// 精品推荐
		for (Game game : mNiceGameList) {
			if (game.id == gameId) {
				game.dlState = state;
				mNiceGameAdapter.notifyDataSetChanged();
				break;
			}
		}
		// 开服
		for (Game server : mOpenServerList) {
			if (server.id == gameId) {
				server.dlState = state;
				mOpenServerAdapter.notifyDataSetChanged();
			}
		}
		// 热门礼包：状态 2 时标记该游戏已安装
		for (Gift gift:mHotGiftList) {
			// A gift changes only when the state equals DlManager.StateCode.OPEN; other states
			// leave isInstall unchanged, and this method never sets it back to false.
			if (gift.gameId == gameId && state == DlManager.StateCode.OPEN) {
				gift.isInstall = true;
				mHotGiftAdapter.notifyDataSetChanged();
			}
		}
	}
	
	//广播接受者相关
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in loadData admits only "dl_state", so the "dl_progress" and
			// default branches are reached only if more actions are added to that filter.
			switch (action) {
			case "dl_state":
				updateDlState(intent);
				break;
			case "dl_progress":
				break;
			default:
				break;
			}
		}
	}
}
