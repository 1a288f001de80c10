/*
 * Same rows and click handling as AdsDialogAdapter, but clicks pass download type 7.
 */
package com.dordavex.gameintro.adapter;

import com.dordavex.gameintro.model.Game;

import java.util.ArrayList;

/**
 * 下载完成列表：点击状态按钮安装或打开
 */
public class DlFinishListAdapter extends AdsDialogAdapter {

    public DlFinishListAdapter(ArrayList<Game> gameList) {
        super(gameList, 7);
    }
}
