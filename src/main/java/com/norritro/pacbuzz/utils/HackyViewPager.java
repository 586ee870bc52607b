/*
 * Changes ViewPager in one way: a touch event whose interception throws is reported as not
 * intercepted.
 */
package com.norritro.pacbuzz.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable PhotoView pages: ViewPager's touch interception can throw
 * IllegalArgumentException on a zooming page's multi-touch events, which are then left to the page.
 */
public class HackyViewPager extends ViewPager {

	/**
	 * With only this constructor, the pager can be created in code but not inflated from layout
	 * XML.
	 */
	public HackyViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
