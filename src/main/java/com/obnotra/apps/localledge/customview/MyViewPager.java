package com.obnotra.apps.localledge.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; swiping is on until setSwipeAble(false).
 */
public class MyViewPager extends ViewPager {
	private boolean swipeAble = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeAble(boolean swipeAble) {
		this.swipeAble = swipeAble;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return swipeAble && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return swipeAble && super.onInterceptTouchEvent(event);
	}
}
