/*
 * Shows the logged-in user's name and uid together with three sections, recently played games,
 * recent gifts and recommended games, loaded from the account server. It also routes taps to the
 * login dialog, account management, settings, the update check and game pages. initView builds the
 * views and adapters, and loads at once if a user is already stored. A local broadcast receiver
 * then reloads or clears the sections when login, logout, gift or play events arrive. loadData
 * subscribes to getHttpData, which runs on the io scheduler and hands a map of parsed lists to
 * updateView on the main thread. onDestroyView ends both subscriptions and unregisters the
 * receiver.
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
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.AccountManageActivity;
import com.dordavex.gameintro.activity.BoxNumberActivity;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.activity.SettingActivity;
import com.dordavex.gameintro.adapter.GameGridAdapter;
import com.dordavex.gameintro.adapter.GiftCodeBoxAdapter;
import com.dordavex.gameintro.adapter.RecommGameGridAdapter;
import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.model.Update;
import com.dordavex.gameintro.task.CheckUpdateTask;
import com.dordavex.gameintro.util.DeviceInfo;
import com.dordavex.gameintro.util.HttpClient;
import com.dordavex.gameintro.util.StringUtils;
import com.dordavex.gameintro.view.LoginDialog;
import com.dordavex.gameintro.view.MyToast;
import com.dordavex.gameintro.view.NestedGridView;
import com.dordavex.gameintro.view.NestedListView;
import com.dordavex.gameintro.view.SectionLayout;
import com.dordavex.gameintro.view.UpdateDialog;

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

public class MineFragment extends BaseFragment {

    private NestedGridView mRecentGameGv;
    private NestedListView mRecentGiftLv;
    private NestedGridView mRecommGameGv;
    private TextView mNameTv;
    private TextView mIdTv;
    private MyBroadcastReceiver mReceiver;//广播接收
    /**
     * Kept so the receiver is unregistered from the same manager it was registered with.
     */
    private LocalBroadcastManager mBroadcastManager;
    private LoginDialog mLoginDialog;
    private UpdateDialog mUpdateDialog;
    /**
     * Latest load subscription; each loadData call overwrites it.
     */
    private Subscription mSubscription;
    /**
     * Latest update-check subscription from checkUpdate.
     */
    private Subscription mUpdateSubscription;

    private GameGridAdapter mRecentGameAdapter;
    /**
     * Each of the three lists is the one its adapter was built with, so the lists are cleared and
     * refilled, never reassigned.
     */
    private ArrayList<Game> mRecentGameList;
    private GiftCodeBoxAdapter mRecentGiftAdapter;
    private ArrayList<Gift> mRecentGiftList;
    private RecommGameGridAdapter mRecommGameAdapter;
    private ArrayList<Game> mRecommGameList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs before the receiver is registered; it may already call loadData, which
        // needs only the lists and adapters it has just built.
        initView();

        //注册广播
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
        // These four actions are the only strings the receiver's switch handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("login_success");
        intentFilter.addAction("logout");
        intentFilter.addAction("get_gift");
        intentFilter.addAction("play_game");
        // Data is loaded in response to these broadcasts, and by initView when a user is already
        // logged in.
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private void initView() {
        mNameTv = (TextView) getView().findViewById(R.id.tv_name);
        mIdTv = (TextView) getView().findViewById(R.id.tv_id);
        mLoginDialog = new LoginDialog(getActivity());
        mUpdateDialog = new UpdateDialog(getActivity());
        getView().findViewById(R.id.layout_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored user the tap opens the login dialog, otherwise account
                // management; the account row below uses the same check.
                if (MyApplication.getContext().getCurrentUser() == null) {
                    mLoginDialog.show();
                } else {
                    startActivity(new Intent(getActivity(), AccountManageActivity.class));
                }
            }
        });

        // Only its more-link is used, below, to open the box number page.
        SectionLayout recentGiftSection = (SectionLayout) getView().findViewById(R.id.section_recent_gift);


        mRecentGameGv = (NestedGridView) getView().findViewById(R.id.gv_recent_game);
        mRecentGameList = new ArrayList<>();
        mRecentGameAdapter = new GameGridAdapter(mRecentGameList);
        mRecentGameGv.setAdapter(mRecentGameAdapter);


        mRecentGiftLv = (NestedListView) getView().findViewById(R.id.lv_recent_gift);
        mRecentGiftList = new ArrayList<>();
        mRecentGiftAdapter = new GiftCodeBoxAdapter(mRecentGiftList);
        mRecentGiftLv.setAdapter(mRecentGiftAdapter);


        mRecommGameGv = (NestedGridView) getView().findViewById(R.id.gv_recommend_game);
        mRecommGameList = new ArrayList<>();
        mRecommGameAdapter = new RecommGameGridAdapter(mRecommGameList);
        mRecommGameGv.setAdapter(mRecommGameAdapter);

        mRecentGameGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GameZoneActivity.class);
                // The position indexes the list the adapter shows, so the game id matches the
                // tapped cell.
                intent.putExtra("game_id", mRecentGameList.get(position).id);
                startActivity(intent);
            }
        });

        mRecommGameGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GameZoneActivity.class);
                intent.putExtra("game_id", mRecommGameList.get(position).id);
                startActivity(intent);
            }
        });

        getView().findViewById(R.id.layout_account_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getContext().getCurrentUser() == null) {
                    mLoginDialog.show();
                } else {
                    startActivity(new Intent(getActivity(), AccountManageActivity.class));
                }
            }
        });


        getView().findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        getView().findViewById(R.id.layout_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });


        recentGiftSection.setOnClickMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the box number page with page_item set to 1.
                Intent intent = new Intent(getActivity(), BoxNumberActivity.class);
                intent.putExtra("page_item", 1);
                startActivity(intent);
            }
        });

        // Without a user, the name and id views keep the text from the layout. A user already
        // logged in (its login_success may have gone out before this view existed) is shown and
        // loaded as login_success does.
        if (MyApplication.getContext().getCurrentUser() != null) {
            mNameTv.setText(MyApplication.getContext().getCurrentUser().username);
            mIdTv.setText("uid:" + MyApplication.getContext().getCurrentUser().uid);
            loadData();
        }
    }


    private void checkUpdate() {
        // Subscribed like loadData, with results and errors handled on the main thread; an error
        // of any kind shows the same toast text.
        mUpdateSubscription = CheckUpdateTask.getHttpData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Update>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MyToast.show("网络不给力");
                    }

                    @Override
                    public void onNext(Update update) {
                        // The result goes to the update dialog built in initView.
                        mUpdateDialog.updateView(update, true);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both stay null until a load or an update check has started.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (mUpdateSubscription != null) {
            mUpdateSubscription.unsubscribe();
        }
        // Unregistering here stops broadcasts from reaching handlers that write to views that no
        // longer exist.
        unregisterFragmentReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the helper again; because it nulls mReceiver, this second call does nothing when
        // onDestroyView has already unregistered.
        unregisterFragmentReceiver();
    }

    private void unregisterFragmentReceiver() {
        // mReceiver is the guard: nulling it after unregistering lets both lifecycle callbacks
        // call this without unregistering twice.
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void loadData() {
        // Called from every broadcast and from the initial check, each time replacing
        // mSubscription; onError is empty, so a failed load leaves the sections as they were.
        mSubscription = getHttpData().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(HashMap<String, Object> mineDatas) {
                        //更新视图
                        updateView(mineDatas);
                    }
                });
    }

    /**
     * Absent keys are skipped, so a section changes only when the reply held a non-empty array for
     * it. Example: with 2 gifts shown, a reply with an empty RencendGifts leaves those 2 in place,
     * while 3 games under RencendGames replace the recent games grid with those 3.
     */
    private void updateView(HashMap<String, Object> mineDatas) {
        // The unchecked casts match getHttpData, which stores ArrayList<Game> under both game keys
        // and ArrayList<Gift> under RencendGifts.
        ArrayList<Game> recentGameList = (ArrayList<Game>) mineDatas.get("RencendGames");
        if (recentGameList != null) {
            mRecentGameList.clear();
            mRecentGameList.addAll(recentGameList);
            mRecentGameAdapter.notifyDataSetChanged();
        }
        ArrayList<Gift> recentGiftList = (ArrayList<Gift>) mineDatas.get("RencendGifts");
        if (recentGiftList != null) {
            mRecentGiftList.clear();
            mRecentGiftList.addAll(recentGiftList);
            mRecentGiftAdapter.notifyDataSetChanged();
        }
        ArrayList<Game> recommGameList = (ArrayList<Game>) mineDatas.get("RecommendGames");
        if (recommGameList != null) {
            mRecommGameList.clear();
            mRecommGameList.addAll(recommGameList);
            mRecommGameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each subscription posts once on the io scheduler, with a new millisecond requestId and the
     * uid taken from the application at that moment.
     */
    private static Observable<HashMap<String, Object>> getHttpData() {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, Object>>() {
            @Override
            public void call(final Subscriber<? super HashMap<String, Object>> subscriber) {
                //请求数据
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", "" + System.currentTimeMillis());
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("uid", MyApplication.getContext().getUid());
                HttpClient.getInstance().syncPost("http://api.sdk.gamebox.example/Box/Accounts/GetAccountRencend", StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // Result and Msg are required even on success; if either is missing,
                            // the call throws and the catch below turns it into onError.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                HashMap<String, Object> mineDataMap = new HashMap<>();
                                // Data must be an object, but each of its three arrays is
                                // optional: optJSONArray returns null for an absent or non-array
                                // value, and that section is then left out of the map.
                                JSONObject data = response.getJSONObject("Data");
                                JSONArray recentGameArray = data.optJSONArray("RencendGames");
                                if (recentGameArray != null) {
                                    ArrayList<Game> recentGameList = new ArrayList<>();
                                    for (int i = 0; i < recentGameArray.length(); i++) {
                                        Game game = Game.parseJson(recentGameArray.getJSONObject(i));
                                        recentGameList.add(game);
                                    }
                                    // Empty arrays are left out as well, which is what lets
                                    // updateView treat a missing key as nothing to change.
                                    if (recentGameList.size() > 0) {
                                        mineDataMap.put("RencendGames", recentGameList);
                                    }
                                }

                                JSONArray recentGiftArray = data.optJSONArray("RencendGifts");
                                if (recentGiftArray != null) {
                                    ArrayList<Gift> recentGiftList = new ArrayList<>();
                                    for (int i = 0; i < recentGiftArray.length(); i++) {
                                        Gift gift = Gift.parseJson(recentGiftArray.getJSONObject(i));
                                        recentGiftList.add(gift);
                                    }
                                    if (recentGiftList.size() > 0) {
                                        mineDataMap.put("RencendGifts", recentGiftList);
                                    }
                                }
                                JSONArray recommGameArray = data.optJSONArray("RecommendGames");
                                if (recommGameArray != null) {
                                    ArrayList<Game> recommGameList = new ArrayList<>();
                                    for (int i = 0; i < recommGameArray.length(); i++) {
                                        Game game = Game.parseJson(recommGameArray.getJSONObject(i));
                                        recommGameList.add(game);
                                    }
                                    if (recommGameList.size() > 0) {
                                        mineDataMap.put("RecommendGames", recommGameList);
                                    }
                                }
                                // The map may be empty, for example when all three arrays are
                                // missing or empty; updateView then changes nothing.
                                subscriber.onNext(mineDataMap);
                                subscriber.onCompleted();
                            } else {
                                //error
                                subscriber.onError(new Throwable(msg));
                            }
                        } catch (Exception e) {
                            // Catching Exception rather than only JSONException also sends any
                            // failure thrown by the parse methods to onError instead of letting it
                            // escape the handler.
                            subscriber.onError(e);
                        }
                    }

                    // Both failure overloads forward the library's throwable unchanged.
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

    /**
     * Maps each registered action to a view change: gift and play events reload the sections,
     * login shows the user and loads, and logout resets the header and empties the sections.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Delivery goes through the registered filter, so the action is one of its four
            // strings.
            switch (action) {
                case "get_gift":
                    loadData();
                    break;
                case "play_game":
                    loadData();
                    break;
                case "login_success":
                    // This assumes login_success is sent only after the user is stored, because
                    // getCurrentUser() is dereferenced without a null check.
                    mNameTv.setText(MyApplication.getContext().getCurrentUser().username);
                    mIdTv.setText("uid:" + MyApplication.getContext().getCurrentUser().uid);
                    loadData();
                    break;
                case "logout":
                    // Resets the header to the login prompt strings, shows the login dialog and
                    // empties each section so the previous user's data is no longer shown.
                    mNameTv.setText(R.string.login_tip);
                    mIdTv.setText(R.string.login_intro);
                    mLoginDialog.show();
                    mRecentGiftList.clear();
                    mRecentGiftAdapter.notifyDataSetChanged();
                    mRecentGameList.clear();
                    mRecentGameAdapter.notifyDataSetChanged();
                    mRecommGameList.clear();
                    mRecommGameAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
