package com.obnotra.apps.localledge.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.obnotra.apps.localledge.CustomViewPager;

/**
 * ViewPager whose swiping can be turned off; swiping is on until setSwipeAble(false).
 */
public class MyViewPager extends CustomViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeAble(boolean swipeAble) {
		setPagingEnabled(swipeAble);
	}
}
