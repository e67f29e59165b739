/*
 * A ViewPager subclass that adds no behaviour of its own; the two-argument constructor is the one
 * that layout inflation uses.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The picture pager's ViewPager, declared in activity_picture.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
