/*
 * Runs one scripted session and prints results rather than asserting. It prepares the host, grants
 * the camera permission and silences the ringer, then starts the launcher once. For each DEVICES
 * entry it registers the id and password on Server and adds the device by opening
 * MipCaptureActivity with a devId extra and confirming the password dialog. After marking the last
 * device offline it starts the launcher again and follows it to the home screen. For every
 * ViewPager page it prints the device name, the visible page's text and its state icons.
 */
package com.ralrilor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.activity.WoanLauchActivity;

import standin.Server;

/**
 * The start: does the host's part only. It points the server address at this machine, brings up
 * the stand-ins (five devices powered on), lets the phone hold them as added after its first start
 * through the app's own add path (a typed id and its password), launches WoanLauchActivity as the
 * phone's launcher would, and prints each device page the home screen shows. Run it with:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/**
	 * Id and password pairs, added in this order. The last one, the CL id, is set offline after
	 * all adds.
	 */
	private static final String[][] DEVICES = { { "ML00000000000001", "ml1234" }, { "MC00000000000002", "mc1234" },
			{ "GW00000000000003", "gw1234" }, { "PR00000000000004", "pr1234" }, { "CL00000000000005", "cl1234" } };

	@Test
	public void start() {
		TestSupport.hostSetup();
		Context phone = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		((AudioManager) phone.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// first start: the launcher stores the phone's token and the server; then the devices are added
		Robolectric.buildActivity(WoanLauchActivity.class).setup();
		for (String[] device : DEVICES) {
			Server.device(device[0], device[1]);
			Activity add = Robolectric.buildActivity(MipCaptureActivity.class,
					new Intent().putExtra("devId", device[0])).setup().get();
			// With a devId extra the screen shows the password dialog straight away, without any
			// scan.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.getWindow().findViewById(R.id.input_device_pwd)).setText(device[1]);
			dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
			// Waits up to 10 s for the add screen to finish, and the result is not checked.
			TestSupport.waitFor(add::isFinishing, 10000);
		}
		// the camera is unplugged since: the stand-in no longer reaches it
		Server.devices.get("CL00000000000005").online = false;

		Activity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
		Activity home = TestSupport.follow(launcher);
		// A 1.5 s pause lets the home screen load before the pager is read. A hidden pager counts
		// as zero pages, and the whole window's text is printed instead.
		TestSupport.waitFor(() -> false, 1500);
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		int pages = pager.getVisibility() == View.VISIBLE ? pager.getAdapter().getCount() : 0;
		System.out.println("== " + home.getClass().getSimpleName() + ": " + pages + " device pages ==");
		if (pages == 0) {
			System.out.println(TestSupport.texts(home.getWindow().getDecorView()));
		}
		for (int i = 0; i < pages; i++) {
			pager.setCurrentItem(i, false);
			TestSupport.waitFor(() -> false, 300);
			System.out.println("-- page " + (i + 1) + ": " + TestSupport.texts(home.findViewById(R.id.device_name)));
			for (int c = 0; c < pager.getChildCount(); c++) {
				// Of the pager's children, only the one whose left edge equals the scroll position
				// is the page on screen.
				if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
					System.out.println(TestSupport.texts(pager.getChildAt(c)).replace('\n', ' '));
					icons(pager.getChildAt(c));
				}
			}
		}
	}

	/** The page's icons that show a state: the watch (online or not) and the push switch. */
	private static void icons(View view) {
		// Walks the view tree depth-first and prints, for the watch, camera_watch and
		// img_push_switch views only, the id's entry name and the drawable resource's entry name.
		if (view instanceof ImageView && (view.getId() == R.id.watch || view.getId() == R.id.camera_watch
				|| view.getId() == R.id.img_push_switch)) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println("   " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ view.getResources().getResourceEntryName(res));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				icons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
