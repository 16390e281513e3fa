/*
 * Draws page dots for a ViewPager. setViewPager must come first: it installs this view as the
 * pager's page listener and sizes the row from the adapter count. After that, the selected page
 * decides which dot is highlighted.
 */
package com.obnotra.apps.localledge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the pager, the current page's dot highlighted. It listens to the
 * pager itself and forwards the callbacks to the listener given by setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * getResources().getDisplayMetrics().density;
		pagePaint.setColor(0xFFBBBBBB);
		currentPaint.setColor(0xFF33B5E5);
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Dots and gaps are each 2 * radius wide. With 3 pages and a radius of 8 px, that is 3 *
		// 16 + 2 * 16 = 80, plus padding and 1, then truncated to int.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ Math.max(count - 1, 0) * radius * 2 + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// dots are 2 * radius wide with 2 * radius between them, centred in the view
		float step = 4 * radius;
		float rowWidth = (count - 1) * step;
		// left is the first dot's centre. With a width of 81, no padding and a radius of 8,
		// rowWidth is 64, so the centres fall at 8.5, 40.5 and 72.5.
		float left = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? currentPaint : pagePaint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This takes the pager's single page listener slot, so other code must register through
		// this class's setOnPageChangeListener to still get callbacks.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// Requests layout because the dot count, and with it the width, may differ for the new
		// pager.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// The indicator does not watch the adapter, so callers call this after the page count
		// changes.
		requestLayout();
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		// Requires setViewPager first, since viewPager is used here without a null check.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
