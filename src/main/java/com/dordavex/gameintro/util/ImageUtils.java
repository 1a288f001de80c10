/*
 * Holds two shared option sets for Universal Image Loader, one for game icons and one for banners.
 * They differ only in the placeholder drawable, and both cache in memory and on disk.
 */
package com.dordavex.gameintro.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dordavex.gameintro.R;

/**
 * 图片加载选项：加载中、地址为空、加载失败时显示占位图，缓存到内存和磁盘
 */
public class ImageUtils {

	/**
	 * Built once when the class loads, so every caller reuses the same instance.
	 */
	public static final DisplayImageOptions defaultGameIconOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.placeholder_game_icon)
			.showImageForEmptyUri(R.drawable.placeholder_game_icon)
			.showImageOnFail(R.drawable.placeholder_game_icon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public static final DisplayImageOptions defaulBannerOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.placeholder_banner)
			.showImageForEmptyUri(R.drawable.placeholder_banner)
			.showImageOnFail(R.drawable.placeholder_banner)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
}
