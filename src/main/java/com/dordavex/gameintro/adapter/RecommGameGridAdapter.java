/*
 * Adds nothing to GameGridAdapter; the constructor passes the list straight through.
 */
package com.dordavex.gameintro.adapter;

import com.dordavex.gameintro.model.Game;

import java.util.ArrayList;

/**
 * 推荐游戏网格，与 GameGridAdapter 相同的格子
 */
public class RecommGameGridAdapter extends GameGridAdapter {

    public RecommGameGridAdapter(ArrayList<Game> gameList) {
        super(gameList);
    }
}
