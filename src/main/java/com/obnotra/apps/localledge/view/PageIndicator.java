/*
 * Contract for a page indicator that is also its ViewPager's page-change listener;
 * setOnPageChangeListener lets other code receive page events through it.
 */
package com.obnotra.apps.localledge.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void notifyDataSetChanged();

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
