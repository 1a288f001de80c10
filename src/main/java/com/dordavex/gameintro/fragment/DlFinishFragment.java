/*
 * Shows the games whose downloads have finished, as read from the local database on an io thread
 * and delivered on the main thread. initView hands one list instance, mGameList, to the adapter,
 * so loadData and updateDlState change that list in place and then notify the adapter. A local
 * "dl_state" broadcast sets the dlState of the game whose id it carries. The receiver is
 * registered in onViewCreated and unregistered in onDestroyView. Tapping a row opens
 * GameZoneActivity with that game's id.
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

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.activity.GameZoneActivity;
import com.dordavex.gameintro.adapter.DlFinishListAdapter;
import com.dordavex.gameintro.db.DlGameDao;
import com.dordavex.gameintro.model.Game;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 下载完成
 */
public class DlFinishFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dl_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        // The receiver is registered after initView so that mGameList and mAdapter exist before
        // any "dl_state" broadcast reaches updateDlState. LocalBroadcastManager only delivers
        // broadcasts sent within this process, and onDestroyView unregisters the receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dl_state");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);
        loadData();
    }

    private ListView mLv;
    /**
     * The same instance the adapter reads; it is only cleared and refilled, never replaced.
     */
    private ArrayList<Game> mGameList;
    private DlFinishListAdapter mAdapter;

    /**
     * getView() is non-null here only because this runs from onViewCreated, after onCreateView has
     * returned the inflated layout.
     */
    private void initView() {
        mLv = (ListView) getView().findViewById(R.id.lv);
        mGameList = new ArrayList<>();
        mAdapter = new DlFinishListAdapter(mGameList);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GameZoneActivity.class);
                // The row position indexes mGameList directly, since the list view has no header
                // or footer rows.
                intent.putExtra("game_id", mGameList.get(position).id);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // The query result is handed to the main thread before it touches the list or adapter.
        // onError is empty, so a failed query leaves the list as it was.
        getDbData().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Game>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ArrayList<Game> gameList) {
                // Clear and addAll keep the list instance the adapter holds, so
                // notifyDataSetChanged sees the new rows. A fresh list assigned to mGameList would
                // not reach the adapter.
                mGameList.clear();
                mGameList.addAll(gameList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private LocalBroadcastManager mBroadcastManager;
    private MyBroadcastReceiver mReceiver;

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
     * Called from both onDestroyView and onDestroy. Nulling mReceiver makes the second call do
     * nothing, so the receiver is never unregistered twice.
     */
    private void unregisterFragmentReceiver() {
        if (mReceiver != null) {
            mBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Static, so the io-thread work keeps no reference to the fragment. Each subscription runs the
     * finished-game query once and emits a single list.
     */
    private static Observable<ArrayList<Game>> getDbData() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Game>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Game>> subscriber) {
                ArrayList<Game> gameList = DlGameDao.queryFinishGameList();
                subscriber.onNext(gameList);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private void updateDlState(Intent intent) {
        // Missing extras default to -1. A broadcast without "game_id" then matches only a game
        // whose id is -1, and otherwise changes nothing.
        int code = intent.getIntExtra("code", -1);
        int id = intent.getIntExtra("game_id", -1);
        for (Game game : mGameList) {
            // Only the first game with a matching id is updated; break stops the scan there.
            if (game.id == id) {
                game.dlState = code;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Only "dl_state" is in this fragment's filter, so this case is not reached
                // through its own registration.
                case "dl_progress":
                    break;
                case "dl_state":
                    updateDlState(intent);
                    break;
            }
        }
    }
}
