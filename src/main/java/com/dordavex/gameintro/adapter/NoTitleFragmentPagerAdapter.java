/*
 * Passes an array of nulls sized to the fragment list, so every page title is null while each
 * index stays in range.
 */
package com.dordavex.gameintro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * 不带页面标题的 MyFragmentPagerAdapter
 */
public class NoTitleFragmentPagerAdapter extends MyFragmentPagerAdapter {

    public NoTitleFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm, fragmentList, new String[fragmentList.size()]);
    }
}
