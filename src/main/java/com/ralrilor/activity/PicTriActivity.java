/*
 * Shows a swipeable set of pictures whose URLs and starting index come from the launching Intent
 * under "urls" and "position". The pager adapter builds one PicTriSlideFragment per URL in urls. A
 * page listener keeps a "current/total" text indicator in step with the pager.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.HackyViewPager;
import com.cylatro.ralrilor.R;

import java.util.ArrayList;

public class PicTriActivity extends FragmentActivity{
	
	private HackyViewPager viewPager;
	private TextView tv_indicator;
	private ArrayList<String> urls = null;
	private int position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// The extra is cast to an ArrayList of strings; when it is absent urls stays null, the
		// pager gets no adapter, and only the back button does anything.
		urls = (ArrayList<String>) intent.getSerializableExtra("urls");
		position = intent.getIntExtra("position", 0);
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		tv_indicator=(TextView) findViewById(R.id.tv_indicator);
		LinearLayout ll_back=(LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(urls != null) {
			viewPager.setAdapter(new PictureSlidePagerAdapter(
					getSupportFragmentManager()));
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Shows the selected page, not the leftmost visible one while dragging; adding 1
					// makes it 1-based, so index 2 of 5 pages shows "3/5".
					tv_indicator.setText((viewPager.getCurrentItem()+1)+"/"+urls.size());
				}

				@Override
				public void onPageSelected(int arg0) {

				}
			});
			// Runs after the adapter is set, so the index has pages to move to; position defaults
			// to 0, so the first picture shows when the extra is missing.
			viewPager.setCurrentItem(position);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class PictureSlidePagerAdapter extends FragmentPagerAdapter {
		public PictureSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page index maps to the same index in urls, so the page count and the list size
			// always agree through getCount.
			return PicTriSlideFragment.newInstance(urls.get(position));
		}

		@Override
		public int getCount() {
			return urls.size();
		}
	}

}
