/*
 * The system creates this before any activity. onCreate stores the instance so that static
 * getInstance and getAppContext work anywhere afterwards; before that, instance is null.
 * Activities add themselves in their own onCreate, and exit walks the list once and then empties
 * it.
 */
package com.ralrilor.application;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The app's Application: a static handle on itself and the list of open activities that exit()
 * finishes.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Height of the status bar in px, 0 when the system gives none.
	 */
	public int getStatusBarHeight() {
		// Looks up the framework's status_bar_height dimen by name; an id of 0 means it does not
		// exist.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every activity added so far.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
