/*
 * Searches games from a custom action bar field, swapping two fragments in one container: a
 * hot-search fragment shown at first and a search-result fragment shown after a search. Tapping
 * the search button with non-empty text hides the hot list, shows the results and calls loadData
 * with the keyword; clearing the field swaps them back. The text watcher is kept in a field so
 * onDestroy can remove the same instance.
 */
package com.dordavex.gameintro.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavex.gameintro.R;
import com.dordavex.gameintro.fragment.HotSearchFragment;
import com.dordavex.gameintro.fragment.SearchListFragment;
import com.dordavex.gameintro.view.MyToast;

/**
 * 搜索游戏界面
 */
public class SearchActivity extends BaseActivity {
    private EditText mSearchEt;//输入框控件
    private TextView mSearchTv;//搜索按钮控件

    private HotSearchFragment mHotSearchFragment;//热门搜索碎片
    private SearchListFragment mSearchListFragment;//搜索列表碎片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Inflated without a parent; its width and vertical centering come from the layout params
        // passed to setCustomView.
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        mSearchEt = (EditText) v.findViewById(R.id.et_search);
        mSearchTv = (TextView) v.findViewById(R.id.tv_search);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        getSupportActionBar().setCustomView(v, params);

        // Recreated from saved state, the fragment manager has already restored both fragments,
        // shown or hidden as they were, so they are taken back by tag instead of added again.
        mHotSearchFragment = (HotSearchFragment) getSupportFragmentManager().findFragmentByTag("hot_search");
        mSearchListFragment = (SearchListFragment) getSupportFragmentManager().findFragmentByTag("search_list");
        // Both fragments are created and added together, so a missing hot-search fragment means
        // neither exists yet.
        if (mHotSearchFragment == null) {
            mHotSearchFragment = new HotSearchFragment();
            mSearchListFragment = new SearchListFragment();

            // The result fragment is added and hidden before hot search is added, so only hot
            // search is visible at first; each change is its own commit.
            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, mSearchListFragment, "search_list").commit();
            getSupportFragmentManager().beginTransaction().hide(mSearchListFragment).commit();

            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, mHotSearchFragment, "hot_search").commit();
        }

        mSearchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = mSearchEt.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    MyToast.show("请输入关键字");
                } else {
                    getSupportFragmentManager().beginTransaction().hide(mHotSearchFragment).commit();
                    getSupportFragmentManager().beginTransaction().show(mSearchListFragment).commit();
                    // loadData runs on every tap, even when the keyword is unchanged.
                    mSearchListFragment.loadData(keyword);
                }
            }
        });

        mTextWatcher = new MyTextWatcher();
        mSearchEt.addTextChangedListener(mTextWatcher);
    }

    /**
     * Replaces the input field's hint; mSearchEt is set in initView, so this needs onCreate to
     * have run.
     */
    public void setHint(String hint) {
        mSearchEt.setHint(hint);
    }

    private MyTextWatcher mTextWatcher;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mSearchEt.removeTextChangedListener(mTextWatcher);
    }

    /**
     * 输入监听器
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only a fully empty field switches back; editing a keyword after a search keeps the
            // results shown.
            if (TextUtils.isEmpty(s)) {
                getSupportFragmentManager().beginTransaction().hide(mSearchListFragment).commit();
                getSupportFragmentManager().beginTransaction().show(mHotSearchFragment).commit();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
