package com.obnotra.apps.localledge.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * SwipeRefreshLayout that asks a given list, not its direct child, whether it can still scroll
 * up, so pulling down refreshes only when the list is at its top.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
	private ListView listView;

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildListViewScroll(ListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean canChildScrollUp() {
		if (listView == null) {
			return super.canChildScrollUp();
		}
		return ViewCompat.canScrollVertically(listView, -1);
	}
}
