/*
 * Robolectric tests of the home screen and the screens it opens. Each test seeds devices in three
 * places through stored, then starts the app through its launcher so the home screen gets the
 * launcher's intent. Pages are read by scrolling the pager to them. Clicks are checked by the
 * screen the home screen asks to start, by toasts and dialogs, and by values read back from the
 * server objects, the preferences and Device.db.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.AddDeviceTypeActivity;
import com.ralrilor.activity.AppSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.CloudActivity;
import com.ralrilor.activity.DeviceEditActivity;
import com.ralrilor.activity.GwSlaveActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.McRecordActivity;
import com.ralrilor.activity.McSettingActivity;
import com.ralrilor.activity.PrRecordActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.fragment.FragmentDevice;

import standin.Dev;
import standin.Home;
import standin.Native;
import standin.Server;
import standin.Session;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * This is the phone token that setUp writes into the preferences; the server lists below are
	 * keyed by it.
	 */
	private static final String TOKEN = "home-test-phone";
	/**
	 * One id for each device prefix the home screen has a layout for; the first two letters pick
	 * the page.
	 */
	private static final String ML = "ML0000000000001A", MC = "MC0000000000002B", GW = "GW0000000000003C",
			PR = "PR0000000000004D", CL = "CL0000000000005E";

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		// commit writes at once, before any screen reads the token.
		prefs().edit().putString("szImei", TOKEN).commit();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static int image(Activity a, int id) {
		return image(a.findViewById(id));
	}

	/** Devices this phone added earlier: known to the server, on the phone's list and in Device.db. */
	private static void stored(String... ids) {
		// Opens Device.db with the app's own helper, so the rows land where the app reads them.
		SQLiteDatabase db = new DeviceListDatabaseHelper(RuntimeEnvironment.getApplication(), "Device.db", null, 1)
				.getWritableDatabase();
		for (String id : ids) {
			// The server side gets the key 123456, the same key stored locally below, so key
			// checks pass until a test changes it.
			Dev dev = Server.device(id, "123456");
			// The device is also listed under this phone's token, which push requests need; the
			// push test removes CL from it to make one fail.
			Server.list(TOKEN).add(id);
			WoanDevice device = new WoanDevice();
			device.setID(id);
			device.setDID(dev.did);
			device.setVersion(dev.version);
			// Local names are "My " plus the prefix, such as "My ML", which the title checks
			// expect.
			device.setLocalName("My " + id.substring(0, 2));
			device.setLocalKey("123456");
			// The local push flag starts out as the server's flag.
			device.setPush(dev.push);
			new DeviceListDatabaseManager(db).addDevice(device);
		}
		db.close();
	}

	private static String storedPush(String id) {
		SQLiteDatabase db = new DeviceListDatabaseHelper(RuntimeEnvironment.getApplication(), "Device.db", null, 1)
				.getReadableDatabase();
		// Reads the push column that Device.db holds for that id.
		String push = new DeviceListDatabaseManager(db).queryLocal(id, "push");
		db.close();
		return push;
	}

	private ActivityController<HomeActivity> homeController;

	private HomeActivity launch() {
		Activity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
		// The launcher's next started intent becomes the home screen's intent, so the home screen
		// starts as it would from the launcher.
		homeController = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		// The condition never holds, so this waits the full 300 ms for the screen's startup work.
		TestSupport.waitFor(() -> false, 300);
		return homeController.get();
	}

	/** The screen opened over the home screen closes: home stops and starts again, as on a phone. */
	private void backHome() {
		homeController.pause().stop().restart().resume();
		TestSupport.waitFor(() -> false, 300);
	}

	/** The page of the device at that position, swiped to: the page the pager has scrolled to. */
	private static View page(HomeActivity home, int position) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		// false means jump without the scroll animation, so scrollX is final at once.
		pager.setCurrentItem(position, false);
		TestSupport.waitFor(() -> false, 100);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager's children are not in page order, so the page on screen is the child whose
			// left edge equals the scroll position.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		// When no child lines up, the message lists the pager's width, current item, visibility
		// and child positions to show why.
		StringBuilder sb = new StringBuilder("no page " + position + " w=" + pager.getWidth() + " cur=" + pager.getCurrentItem() + " vis=" + pager.getVisibility());
		for (int i = 0; i < pager.getChildCount(); i++) sb.append(" left=" + pager.getChildAt(i).getLeft());
		throw new AssertionError(sb.toString());
	}

	private static String title(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.device_name)).getText().toString();
	}

	/** Clicks the view and returns the screen the home screen then asks for. */
	private static Intent opens(HomeActivity home, View view) {
		view.performClick();
		// peek leaves the intent in place and get below removes it, so each call sees only the
		// screen this click started.
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 3000);
		return shadowOf(home).getNextStartedActivity();
	}

	/** J2: one page per device with its prefix's layout, the local name following the page, dots. */
	@Test
	public void homeShowsAPagePerDeviceWithNameAndDots() {
		// Five devices, one per prefix, in this order on the pager.
		stored(ML, MC, GW, PR, CL);
		HomeActivity home = launch();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof FragmentDevice);
		// The title shows the first page's device before any swipe.
		assertEquals("My ML", title(home));
		// Each page is told apart by a view only its layout has: ML the watch button, MC the
		// record, GW the sub-device button, PR the settings and CL the camera watch.
		assertNotNull(page(home, 0).findViewById(R.id.watch));
		assertNotNull(page(home, 1).findViewById(R.id.menci_record));
		assertNotNull(page(home, 2).findViewById(R.id.gateway_slave));
		assertNotNull(page(home, 3).findViewById(R.id.menci_setting));
		assertNotNull(page(home, 4).findViewById(R.id.camera_watch));
		// Swiping to page 4 changed the title to that device's name.
		assertEquals("My CL", title(home));
		// There is one dot per device.
		assertEquals(5, ((ViewGroup) home.findViewById(R.id.ll_container)).getChildCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_red_point).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.fragment_device_null).getVisibility());
	}

	/** J2: with no devices the empty text shows instead of the pager. */
	@Test
	public void homeWithoutDevicesShowsTheEmptyText() {
		HomeActivity home = launch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_device_null).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.viewPager).getVisibility());
		// Without devices the title falls back to the app name.
		assertEquals(home.getString(R.string.app_name), title(home));
	}

	/**
	 * J3: the watch icon turns online only for a device that answers, and the check closes its
	 * session; watching checks the device's key (0x2C) against the one entered when adding it.
	 */
	@Test
	public void onlineCheckAndWatchKeyCheck() {
		stored(ML, CL);
		// CL is marked offline on the server, so its check must fail.
		Server.devices.get(CL).online = false;
		HomeActivity home = launch();
		View bell = page(home, 0);
		// ML answers, so its watch icon changes to the online image.
		assertTrue(TestSupport.waitFor(() -> image(bell.findViewById(R.id.watch)) == R.drawable.talking_head_press, 3000));
		View camera = page(home, 1);
		TestSupport.waitFor(() -> false, 500);
		// After half a second the offline camera still shows the grey icon.
		assertEquals(R.drawable.watch_gray, image(camera.findViewById(R.id.camera_watch)));
		// No open session may still belong to ML, which proves that the check closed it.
		for (Session open : Native.sessions.values()) {
			assertTrue("session left open", open.dev != Server.devices.get(ML));
		}

		Intent play = opens(home, page(home, 0).findViewById(R.id.watch));
		assertEquals(WoanPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(ML, play.getStringExtra("DEVID"));
		// The did extra is the one the server gave ML.
		assertEquals("DID-" + ML, play.getStringExtra("did"));

		// The device's key no longer matches the 123456 stored on the phone.
		Server.devices.get(ML).key = "654321";
		page(home, 0).findViewById(R.id.watch).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.key_err),
				((TextView) dialog.getWindow().findViewById(R.id.hintText)).getText().toString());
		// A key mismatch shows the error and starts no screen.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		dialog.dismiss();

		// the server no longer knows the device: the lookup fails, loading closes, an error shows
		Server.devices.remove(ML);
		ShadowToast.reset();
		page(home, 0).findViewById(R.id.watch).performClick();
		// The failure ends in a toast, and the loading dialog must be closed by then.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
		assertEquals(home.getString(R.string.connect_err), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Leaving home while a slow server still looks up the key doesn't wait for it; its late answer is dropped. */
	@Test
	public void leavingHomeDuringASlowKeyLookupDoesNotWaitForIt() throws Exception {
		stored(ML);
		HomeActivity home = launch();
		Server.devices.get(ML).key = "654321";
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.home_content);
		// The fragment's lookup thread is read by reflection so the test can wait for it after the
		// screen is gone.
		Field lookup = FragmentDevice.class.getDeclaredField("intoMonitorPlayThread");
		lookup.setAccessible(true);
		// Home.slow slows the server's lookup; the finally block resets it for the other tests.
		Home.slow = true;
		try {
			page(home, 0).findViewById(R.id.watch).performClick();
			long start = System.currentTimeMillis();
			// Tearing the screen down must not wait for the lookup.
			homeController.pause().stop().destroy();
			assertTrue("home waited for the lookup", System.currentTimeMillis() - start < 5000);
		} finally {
			Home.slow = false;
		}
		// This is read after destroy, because the fragment object still holds the thread.
		Thread thread = (Thread) lookup.get(fragment);
		assertTrue(TestSupport.waitFor(() -> !thread.isAlive(), 3000));
		// Runs whatever the thread posted as it finished; no dialog may appear for the late
		// answer.
		ShadowLooper.idleMainLooper();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** J4: the push switch sends 0x28 (doorbells, cameras) or 0xBA (MC/GW/PR) and stores the flag. */
	@Test
	public void pushSwitchStoresTheFlagOrToastsTheError() {
		stored(ML, MC, CL);
		HomeActivity home = launch();
		// Page 0 is ML, whose switch starts on.
		page(home, 0).findViewById(R.id.img_push_switch).performClick();
		// After one click, "0" in Device.db and on the server both mean push is off.
		assertTrue(TestSupport.waitFor(() -> "0".equals(storedPush(ML)), 3000));
		assertEquals("0", Server.devices.get(ML).push);
		assertEquals(home.getString(R.string.securitysetting_setOK), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.switch_off, image(page(home, 0).findViewById(R.id.img_push_switch)));
		// A second click turns push back on.
		page(home, 0).findViewById(R.id.img_push_switch).performClick();
		assertTrue(TestSupport.waitFor(() -> "1".equals(storedPush(ML)), 3000));
		assertEquals(R.drawable.switch_on, image(page(home, 0).findViewById(R.id.img_push_switch)));

		// MC is page 1, and its request also turns the flag off.
		page(home, 1).findViewById(R.id.img_push_switch).performClick();
		assertTrue(TestSupport.waitFor(() -> "0".equals(storedPush(MC)), 3000));
		assertEquals("0", Server.devices.get(MC).push);

		// CL is page 2 here; once it is off the token's list, its request fails.
		Server.list(TOKEN).remove(CL);
		ShadowToast.reset();
		page(home, 2).findViewById(R.id.img_push_switch).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
		assertEquals(home.getString(R.string.securitysetting_setERR), ShadowToast.getTextOfLatestToast());
		// A failure leaves the stored flag as it was.
		assertEquals("1", storedPush(CL));
	}

	/** J5: the switches store their flags, a picked ringtone is stored, the version page shows it. */
	@Test
	public void appSettingsStoreFlagsAndRingtoneAndShowVersion() {
		AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		// Voice notice starts on when no value is stored.
		assertEquals(R.drawable.switch_on, image(settings, R.id.img_voice_switch));
		settings.findViewById(R.id.img_voice_switch).performClick();
		settings.findViewById(R.id.img_vibrate_switch).performClick();
		// The defaults of true make these checks pass only if false was written.
		assertFalse(prefs().getBoolean("voiceNotice", true));
		assertFalse(prefs().getBoolean("vibrateNotice", true));
		assertEquals(R.drawable.switch_off, image(settings, R.id.img_vibrate_switch));

		settings.findViewById(R.id.set_push_ring).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		// Feeds the picker's answer back as if a ringtone had been chosen.
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The pick is stored in the Uri's string form.
		assertEquals(picked.toString(), prefs().getString("mCustomRingtone", null));
		assertEquals(settings.getString(R.string.ring_success), ShadowToast.getTextOfLatestToast());

		// opened again: the stored flags show, and the picker starts on the stored ringtone
		AppSettingActivity again = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertEquals(R.drawable.switch_off, image(again, R.id.img_voice_switch));
		again.findViewById(R.id.set_push_ring).performClick();
		// The picker opens on the stored ringtone.
		assertEquals(picked, shadowOf(again).getNextStartedActivityForResult().intent
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		again.findViewById(R.id.app_version_info).performClick();
		Activity version = TestSupport.follow(again);
		assertEquals("V1.0", ((TextView) version.findViewById(R.id.versionName)).getText().toString());
	}

	private static void assertOpens(Class<?> screen, String extra, Object value, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		if (extra != null) {
			// The values are compared with equals, so an int position matches the boxed Integer
			// extra.
			assertEquals(value, intent.getExtras().get(extra));
		}
	}

	/**
	 * J23 and each page's buttons: settings, add, records, sub-devices, pictures, videos, cloud and
	 * edit open for that device; the cloud and edit screens show it, and an edit is stored.
	 */
	@Test
	public void pageButtonsOpenTheirScreensForThatDevice() {
		stored(ML, MC, GW, PR, CL);
		HomeActivity home = launch();
		// The header buttons open their screens without extras.
		assertOpens(AppSettingActivity.class, null, null, opens(home, home.findViewById(R.id.btn_setting)));
		assertOpens(AddDeviceTypeActivity.class, null, null, opens(home, home.findViewById(R.id.btn_add)));
		// Page buttons pass the page index as position.
		assertOpens(ChoosePhotosActivity.class, "position", 0, opens(home, page(home, 0).findViewById(R.id.device_pic)));
		assertOpens(ChooseVideoActivity.class, "position", 0, opens(home, page(home, 0).findViewById(R.id.device_video)));
		assertOpens(McSettingActivity.class, "position", 1, opens(home, page(home, 1).findViewById(R.id.menci_setting)));
		assertOpens(McRecordActivity.class, "position", 1, opens(home, page(home, 1).findViewById(R.id.menci_record)));
		assertOpens(McSettingActivity.class, "position", 2, opens(home, page(home, 2).findViewById(R.id.gateway_setting)));
		assertOpens(GwSlaveActivity.class, "position", 2, opens(home, page(home, 2).findViewById(R.id.gateway_slave)));
		// PR's menci_record opens PrRecordActivity while MC's opens McRecordActivity: the same
		// view id leads to different screens.
		assertOpens(PrRecordActivity.class, "position", 3, opens(home, page(home, 3).findViewById(R.id.menci_record)));
		assertOpens(DeviceEditActivity.class, "position", 4, opens(home, page(home, 4).findViewById(R.id.camera_edit)));
		backHome();

		Intent cloud = opens(home, page(home, 0).findViewById(R.id.cloud_storage));
		assertOpens(CloudActivity.class, "id", ML, cloud);
		// The cloud screen built from that intent shows the device's local name.
		Activity cloudScreen = Robolectric.buildActivity(CloudActivity.class, cloud).setup().get();
		assertEquals("My ML", ((TextView) cloudScreen.findViewById(R.id.cloud_device_name)).getText().toString());

		Intent edit = opens(home, page(home, 0).findViewById(R.id.edit));
		assertOpens(DeviceEditActivity.class, "position", 0, edit);
		Activity editScreen = Robolectric.buildActivity(DeviceEditActivity.class, edit).setup().get();
		EditText name = (EditText) editScreen.findViewById(R.id.edit_device_name);
		assertEquals("My ML", name.getText().toString());
		// An empty name is refused with a toast, and the screen stays open.
		name.setText("");
		editScreen.findViewById(R.id.edit_device_save).performClick();
		assertEquals("The device name has a wrong length", ShadowToast.getTextOfLatestToast());
		// A name with a space and a percent sign is accepted and saved.
		name.setText("Shed 50%");
		editScreen.findViewById(R.id.edit_device_save).performClick();
		assertTrue(TestSupport.waitFor(editScreen::isFinishing, 3000));
		// The in-memory device list holds the new name at once.
		assertEquals("Shed 50%", Config.woanDeviceList.get(0).getLocalName());
		backHome();
		// Scrolling to page 0 refreshes the title with the new name.
		page(home, 0);
		assertEquals("Shed 50%", title(home));
		// started again: the saved name loads
		assertEquals("Shed 50%", title(launch()));
	}
}
