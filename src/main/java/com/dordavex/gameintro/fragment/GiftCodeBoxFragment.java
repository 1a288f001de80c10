/*
 * Shows the signed-in user's received gift codes in a paged list, fetching each page over HTTP on
 * the io scheduler and appending it on the main thread. initView binds the list view to an adapter
 * that shares mGiftList. The first load in onViewCreated, the list's load-more callback and the
 * local "get_gift" broadcast all lead into loadData. A "get_gift" broadcast cancels the latest
 * in-flight page, empties the list and reloads from page 1, and each fetched page is also passed
 * to GetGiftDao.updateGiftList before it reaches the list.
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordavex.gameintro.CONFIG;
import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.R;
import com.dordavex.gameintro.adapter.GiftCodeBoxAdapter;
import com.dordavex.gameintro.db.GetGiftDao;
import com.dordavex.gameintro.model.Gift;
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

public class GiftCodeBoxFragment extends Fragment {

    private LoadMoreListView mLv;
    /**
     * The adapter holds this same list, so rows change by mutating it and then calling
     * notifyDataSetChanged; the code only clears it or appends to it and never swaps in a new
     * list.
     */
    private ArrayList<Gift> mGiftList;
    private GiftCodeBoxAdapter mAdapter;

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;
    /**
     * Holds only the most recent page request, because each loadData call overwrites it, so
     * refreshData can cancel just that one.
     */
    private Subscription mSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_number_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();

        // The receiver is registered each time the view is created and removed in onDestroyView,
        // which ties its registration to the view's lifetime.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_gift");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // Pages start at 1 here, and later pages come from the list's load-more callback with the
        // index it supplies.
        loadData(1);
    }

    private void initView() {
        mLv = (LoadMoreListView) getView().findViewById(R.id.lv);
        mGiftList = new ArrayList<>();
        mAdapter = new GiftCodeBoxAdapter(mGiftList);
        mLv.setAdapter(mAdapter);
        mLv.setup(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int pageIndex) {
                loadData(pageIndex);
            }
        });

    }


    public void loadData(int pageIndex) {
        // With no signed-in user no request is made: the list is emptied and the view is put into
        // its empty state.
        if (MyApplication.getContext().getCurrentUser() == null) {
            mGiftList.clear();
            mAdapter.notifyDataSetChanged();
            mLv.setEmpty();
        } else {
            // getHttpData does its work on the io scheduler, and observeOn moves the callbacks
            // below onto the main thread, where the list and adapter can be touched.
            mSubscription = getHttpData(pageIndex).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Gift>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    mLv.afterLoadFail();
                }

                @Override
                public void onNext(ArrayList<Gift> gifts) {
                    // The old size is read before addAll, so this order matters: with 20 rows
                    // shown and a page of 7 arriving, this gets (20, 7) and the list then holds
                    // 27.
                    mLv.afterLoadFinish(mGiftList.size(), gifts.size());
                    mGiftList.addAll(gifts);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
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
     * Called from both onDestroyView and onDestroy, and setting mReceiver to null makes the second
     * call do nothing instead of unregistering twice.
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static Observable<ArrayList<Gift>> getDbData() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Gift>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Gift>> subscriber) {
                ArrayList<Gift> gifts = GetGiftDao.getGiftList();
                subscriber.onNext(gifts);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private static Observable<ArrayList<Gift>> getHttpData(final int pageIndex) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Gift>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<Gift>> subscriber) {
                // Every value is sent as a string: requestId is the current time in milliseconds
                // and pageSize is fixed at 20.
                HashMap<String, String> params = new HashMap<>();
                params.put("ver", CONFIG.VER);
                params.put("appId", CONFIG.APP_ID);
                params.put("requestId", System.currentTimeMillis() + "");
                params.put("version", CONFIG.VERSION);
                params.put("device", CONFIG.DEVICE);
                params.put("uid", MyApplication.getContext().getUid());
                params.put("udid", DeviceInfo.getInstance().getUdid());
                params.put("pageSize", "20");
                params.put("pageIndex", pageIndex + "");

                String url = "http://api.sdk.giftbox.example/Box/Accounts/GetedGift";
                // The synchronous post is issued inside call, which runs on the io scheduler, and
                // each handler callback below finishes the subscriber with either a page or an
                // error.
                HttpClient.getInstance().syncPost(url, StringUtils.buildRequestParams(params), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // getBoolean and getString throw JSONException when their key is
                            // missing, so a response lacking Result or Msg lands in the catch and
                            // becomes an error.
                            boolean result = response.getBoolean("Result");
                            String msg = response.getString("Msg");
                            if (result) {
                                ArrayList<Gift> gifts = new ArrayList<Gift>();
                                // A missing or non-array Data still counts as success: an empty
                                // list is emitted and the database update is skipped.
                                JSONArray data = response.optJSONArray("Data");
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        Gift gift = Gift.parseJson(data.getJSONObject(i));
                                        gifts.add(gift);
                                    }
                                    GetGiftDao.updateGiftList(gifts);
                                }
                                subscriber.onNext(gifts);
                                subscriber.onCompleted();
                            } else {
                                // A false Result becomes an error carrying the server's Msg, which
                                // sends the subscriber to afterLoadFail.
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

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "get_gift":
                    refreshData();
                    break;
            }
        }
    }

    /**
     * After the cancel, the list is emptied and redrawn before page 1 is requested, so old rows
     * never mix with the new first page, and loadData still shows the empty state if no user is
     * signed in.
     */
    private void refreshData() {
        // A page still loading belongs to the old list and must not be appended to the new one.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mGiftList.clear();
        mAdapter.notifyDataSetChanged();
        loadData(1);
    }

}
