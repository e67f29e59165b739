package com.ralrilor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralrilor.activity.WoanLauchActivity;

/**
 * The start: does the host's part only. It points the server address at this machine, brings up
 * the stand-ins, launches WoanLauchActivity as the phone's launcher would, and prints what the
 * screen that opens shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		TestSupport.hostSetup();
		Activity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
		Activity home = TestSupport.follow(launcher);
		TestSupport.waitFor(() -> false, 1500);
		System.out.println("== " + home.getClass().getSimpleName() + " ==");
		System.out.println(TestSupport.texts(home.getWindow().getDecorView()));
	}
}
