/*
 * Drives the device settings and record screens under Robolectric against the Server and Records
 * classes, checking toasts, list rows, the server's device state and the app's local SQLite table.
 * Each test first calls added, which registers devices for a phone and keeps its token. It then
 * opens an activity whose "position" extra indexes the added devices in order, and clicks views
 * and fills dialogs through small helpers. open builds and shows a screen, dialog fetches the
 * newest AlertDialog, toast waits for a text and then resets, rows flattens adapter rows, and drag
 * sends a vertical swipe. The token field is read later through Server.list, so added must run
 * before any such check.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.GwRecordActivity;
import com.ralrilor.activity.GwSlaveActivity;
import com.ralrilor.activity.McRecordActivity;
import com.ralrilor.activity.McSettingActivity;
import com.ralrilor.activity.PrRecordActivity;
import com.ralrilor.activity.SlaveAddActivity;
import com.ralrilor.activity.SlaveSettingActivity;
import com.ralrilor.application.Config;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;

import standin.Records;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Application context used for string lookups, for the database helper and as the package
	 * every opened intent is aimed at.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Phone token returned by TestSupport.added. It stays null until added runs, so
	 * Server.list(token) is only meaningful after that.
	 */
	private String token;

	@Before
	public void setUp() {
		TestSupport.hostSetup();
	}

	/**
	 * Ids are registered in argument order, and that order is what the "position" extra later
	 * indexes: with GW then MC, the door contact is position 1.
	 */
	private void added(String... ids) {
		token = TestSupport.added(ids);
	}

	/**
	 * Opens Device.db, version 1, through the app's own helper and reads one column of a device's
	 * local row. The finally closes the database even when the query throws. A deleted device
	 * yields null, as the delete test checks on the id column.
	 */
	private String local(String id, String column) {
		SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
		try {
			return new DeviceListDatabaseManager(db).queryLocal(id, column);
		} finally {
			db.close();
		}
	}

	/**
	 * Sets the intent's component to cls so callers pass only extras. setup() runs the lifecycle
	 * through resume and visible, so the controller holds a displayed activity.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(context, cls)).setup();
	}

	/**
	 * Returns whichever dialog Robolectric recorded last, or null when none was shown or it is not
	 * an AlertDialog. Repeated calls may therefore return different dialogs as new ones open.
	 */
	private static AlertDialog dialog() {
		android.app.Dialog latest = ShadowAlertDialog.getLatestDialog();
		return latest instanceof AlertDialog ? (AlertDialog) latest : null;
	}

	/**
	 * Polls up to 5000 ms for the latest toast to equal the resource text, and on failure reports
	 * both the expected and the last seen text. The reset clears recorded toasts so a later check
	 * for the same text cannot pass on this one.
	 */
	private void toast(int text) {
		String want = context.getString(text);
		assertTrue("toast " + want + " (last: " + ShadowToast.getTextOfLatestToast() + ")",
				TestSupport.waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()), 5000));
		ShadowToast.reset();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** The texts of the list's rows, header included, as the adapter makes them. */
	private static String rows(ListView list) {
		// Asks the adapter for a fresh view at every position, passing no recycled view, so each
		// row shows its current binding. Row 0 is the header, e.g. "Date Time Event". Line breaks
		// inside a row become spaces, so every row is exactly one line of the result.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(TestSupport.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Gives the R.drawable id the ImageView's drawable was created from, so tests can compare
	 * icons by resource. It throws ClassCastException for a view that is not an ImageView.
	 */
	private static int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** A finger drags over the view from one height to another and lifts. */
	private static void drag(View view, float from, float to) {
		// Forces a 480 by 800 measure and layout of the whole window so the drag's coordinates
		// fall inside the view's bounds.
		view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.getRootView().layout(0, 0, 480, 800);
		// All events share down time t. Each move is 10 ms later than the one before, and the up
		// comes at t + 60.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		// Five moves split the distance evenly at x = 100: dragging from 100 to 400 sends y = 160,
		// 220, 280, 340 and 400, then the up at 400.
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, to, 0));
	}

	/** J12: rename, password change (0xb9) with its checks, firmware check/update (0xbb/0xc6), delete (0xB7). */
	@Test
	public void doorContactSettings() {
		added("GW0000000000001A", "MC0000000000001A");
		McSettingActivity screen = open(McSettingActivity.class, new Intent().putExtra("position", 1)).get();
		// Flattens every text in the window. The (?s) regex keeps only the span from "DID" through
		// the last "home", so other labels on the screen do not affect the check.
		assertEquals("DID: MC0000000000001A\nName: MC-home", TestSupport.texts(screen.findViewById(R.id.menci_did).getRootView()).replaceAll("(?s).*(DID.*home).*", "$1"));

		// The new name must appear in the name label and also be stored in the local table's
		// localName column.
		screen.findViewById(R.id.img_menci_modname).performClick();
		type(dialog(), R.id.input_new_name, "Hall door");
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.modify_device_nameOK);
		assertEquals("Name: Hall door", ((TextView) screen.findViewById(R.id.menci_name)).getText().toString());
		assertEquals("Hall door", local("MC0000000000001A", "localName"));

		screen.findViewById(R.id.modify_menci_pwd).performClick();
		// The same dialog stays open through three refusals, so only the fields that change are
		// retyped in each round.
		AlertDialog pwd = dialog();
		type(pwd, R.id.input_old_pwd, "1234");
		type(pwd, R.id.input_new_pwd, "abc");
		type(pwd, R.id.input_new_pwd_again, "abc");
		pwd.findViewById(R.id.btn_sure).performClick();
		// Three characters with a matching repeat are refused with password_length_err.
		toast(R.string.password_length_err);
		type(pwd, R.id.input_new_pwd, "abcd");
		type(pwd, R.id.input_new_pwd_again, "abce");
		pwd.findViewById(R.id.btn_sure).performClick();
		// Four characters with a differing repeat give foundpassword_notsame.
		toast(R.string.foundpassword_notsame);
		type(pwd, R.id.input_old_pwd, "9999");
		type(pwd, R.id.input_new_pwd_again, "abcd");
		pwd.findViewById(R.id.btn_sure).performClick();
		// Matching new passwords with a wrong old one (9999) are refused with modify_passord_err,
		// and the server's key is still 1234.
		toast(R.string.modify_passord_err);
		assertEquals("1234", Server.devices.get("MC0000000000001A").key);
		// The dialog is reopened for the accepted change, so dialog() returns the new one here.
		// The server key is checked at once, but the local localKey column is polled for up to
		// 5000 ms.
		screen.findViewById(R.id.modify_menci_pwd).performClick();
		type(dialog(), R.id.input_old_pwd, "1234");
		type(dialog(), R.id.input_new_pwd, "abcd");
		type(dialog(), R.id.input_new_pwd_again, "abcd");
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.modify_pwd_ok);
		assertEquals("abcd", Server.devices.get("MC0000000000001A").key);
		assertTrue(TestSupport.waitFor(() -> "abcd".equals(local("MC0000000000001A", "localKey")), 5000));

		// A newer firmware name is published before the check. The dialog then lists the current
		// v190101 name against the latest v200101 name, and confirming sets the server's version
		// to the new one.
		Records.release("MC", "mc_woans_v200101v1.bin");
		screen.findViewById(R.id.update_menci_firmware).performClick();
		// The dialog is awaited until it has its confirm view, because the version lookup
		// completes after the click returns.
		assertTrue(TestSupport.waitFor(() -> dialog() != null && dialog().findViewById(R.id.login_txv_sure) != null, 5000));
		assertEquals(context.getString(R.string.current_firm_version) + "mc_woans_v190101v1.bin\n"
				+ context.getString(R.string.lastest_firm_version) + "mc_woans_v200101v1.bin\nCancel\n"
				+ context.getString(R.string.ipcupdate_xml_sure), TestSupport.texts(dialog().getWindow().getDecorView()));
		dialog().findViewById(R.id.login_txv_sure).performClick();
		toast(R.string.updating);
		assertEquals("mc_woans_v200101v1.bin", Server.devices.get("MC0000000000001A").version);

		// Deleting finishes the screen and removes the device in three places:
		// Config.woanDeviceList, the server's list for this token and the local table. Only the
		// gateway remains.
		screen.findViewById(R.id.delete_menci).performClick();
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.deleteOk);
		assertTrue(screen.isFinishing());
		assertEquals(1, Config.woanDeviceList.size());
		assertEquals("[GW0000000000001A]", Server.list(token).toString());
		assertNull(local("MC0000000000001A", "id"));
	}

	/** J13: sub-devices paired into slots (0xC7), listed (0xa2), modes (0xca), push (0xa7), rename (0xa4), delete (0xa3). */
	@Test
	public void gatewaySubDevices() throws InterruptedException {
		added("GW0000000000001A");
		ActivityController<GwSlaveActivity> controller = open(GwSlaveActivity.class, new Intent().putExtra("position", 0));
		GwSlaveActivity gw = controller.get();
		ListView slaves = gw.findViewById(R.id.slave_listview);
		// Waits until the disarm button shows disarm_on before the test acts on the gateway
		// screen.
		assertTrue(TestSupport.waitFor(() -> icon(gw.findViewById(R.id.slave_disarm)) == R.drawable.disarm_on, 5000));

		gw.findViewById(R.id.slave_add).performClick();
		// TestSupport.follow returns the activity the gateway screen just started, here the
		// pairing screen.
		SlaveAddActivity add = TestSupport.follow(gw);
		// One Records.pairing call precedes each expected success. After the first match consumes
		// it, match3 fails, and the second pairing lets match2 succeed.
		Records.pairing("GW0000000000001A", "S-DOOR", "04");
		add.findViewById(R.id.slave_match1).performClick();
		toast(R.string.gateway_slave_match_successful);
		add.findViewById(R.id.slave_match3).performClick();
		toast(R.string.gateway_slave_match_failed);
		Records.pairing("GW0000000000001A", "S-PIR", "03");
		add.findViewById(R.id.slave_match2).performClick();
		toast(R.string.gateway_slave_match_successful);

		// Pausing and resuming the gateway screen makes it reload its list, which then numbers the
		// two sub-devices in pairing order.
		controller.pause().resume();
		assertTrue(TestSupport.waitFor(() -> slaves.getAdapter().getCount() == 2, 5000));
		assertEquals("1:S-DOOR\n2:S-PIR\n", rows(slaves));

		// Fortification sets the server's defense state to "01". After a 200 ms pause, the door
		// row's push button must not be clickable.
		gw.findViewById(R.id.slave_fortification).performClick();
		assertTrue(TestSupport.waitFor(() -> "01".equals(Server.devices.get("GW0000000000001A").state.get("defense")), 5000));
		TestSupport.waitFor(() -> false, 200);
		assertFalse(slaves.getAdapter().getView(0, null, slaves).findViewById(R.id.slave_push).isClickable());
		// Customize sets defense to "02", which makes the PIR row's push button clickable.
		// Clicking it turns that row's icon to slave_push_off.
		gw.findViewById(R.id.slave_customize).performClick();
		assertTrue(TestSupport.waitFor(() -> "02".equals(Server.devices.get("GW0000000000001A").state.get("defense")), 5000));
		TestSupport.waitFor(() -> false, 200);
		View pirPush = slaves.getAdapter().getView(1, null, slaves).findViewById(R.id.slave_push);
		assertTrue(pirPush.isClickable());
		pirPush.performClick();
		assertTrue(TestSupport.waitFor(() -> icon(slaves.getAdapter().getView(1, null, slaves).findViewById(R.id.slave_push)) == R.drawable.slave_push_off, 5000));
		// These trigger events on the gateway feed the history list checked at the end of the
		// test.
		Records.trigger("GW0000000000001A", 1);
		Records.trigger("GW0000000000001A", 0);

		// Row 0's setting button opens SlaveSettingActivity for the door sensor, which is renamed.
		// Row 1's button then opens it for the PIR, which is deleted.
		slaves.getAdapter().getView(0, null, slaves).findViewById(R.id.slave_setting).performClick();
		SlaveSettingActivity setting = TestSupport.follow(gw);
		setting.findViewById(R.id.slave_rename).performClick();
		type(dialog(), R.id.input_new_name, "Back door");
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.modify_device_nameOK);
		slaves.getAdapter().getView(1, null, slaves).findViewById(R.id.slave_setting).performClick();
		setting = TestSupport.follow(gw);
		setting.findViewById(R.id.slave_delete).performClick();
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.deleteOk);
		assertTrue(setting.isFinishing());
		// The reload starts while this thread holds the Server class monitor, the same lock
		// reloadDuringLoad takes around opening a screen.
		synchronized (Server.class) {
			controller.pause().resume();
		}
		// the reload has its answer, whose message waits for the main thread: a layout meanwhile
		// finds the list as last announced (ListView throws on a change it was not told of)
		TestSupport.waitForPendingMessage(5000);
		// A height of 801 differs from the drag layout's 800, so the list really lays out again
		// while the answer is still queued.
		slaves.layout(0, 0, 480, 801);
		// Only the renamed door sensor remains, still in slot 1.
		assertTrue(TestSupport.waitFor(() -> slaves.getAdapter().getCount() == 1, 5000));
		assertEquals("1:Back door\n", rows(slaves));

		// Expects the header plus two rows: the door sensor's alarm and the gateway's own
		// fortification. Date and time are matched as any non-space text. The failure message
		// prints the actual rows.
		gw.findViewById(R.id.slave_record).performClick();
		GwRecordActivity records = TestSupport.follow(gw);
		ListView list = records.findViewById(R.id.menci_msg_listview);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		assertTrue(rows(list), rows(list).matches("Date Time Device Event\n"
				+ "\\S+ \\S+ S-DOOR " + context.getString(R.string.gateway_slave_alarm) + "\n\\S+ \\S+ GW-home "
				+ context.getString(R.string.gateway_slave_fortification) + "\n"));
	}

	/** J14: the first 20 events, the rest on a pull up at the end (once), reload on push, delete all (180). */
	@Test
	public void doorContactRecords() {
		added("MC0000000000001A");
		// Thirteen open and close pairs make 26 events, more than the 20 the first load shows.
		for (int i = 0; i < 13; i++) {
			Records.door("MC0000000000001A", true);
			Records.door("MC0000000000001A", false);
		}
		McRecordActivity screen = open(McRecordActivity.class, new Intent().putExtra("position", 0)).get();
		ListView list = screen.findViewById(R.id.menci_msg_listview);
		View refresh = screen.findViewById(R.id.refreshLayout);
		// 21 rows is the header plus the first 20 events. The newest comes first, so row 1 is the
		// last close and row 2 the open before it.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 21, 5000));
		assertTrue(rows(list).startsWith("Date Time Event\n"));
		assertTrue(rows(list).split("\n")[1].endsWith(context.getString(R.string.menci_close_door)));
		assertTrue(rows(list).split("\n")[2].endsWith(context.getString(R.string.menci_open_door)));

		// A pull down and then a pull up while the list is not at its end load nothing, so the
		// count stays 21 after 300 ms.
		drag(refresh, 100, 400);
		drag(refresh, 400, 100);
		TestSupport.waitFor(() -> false, 300);
		assertEquals(21, list.getAdapter().getCount());
		// With the last row selected, pulling up loads the remaining 6 events: 21 + 6 = 27. The
		// second drag right after it, and a later one, must not load again, so the count stays 27.
		list.setSelection(20);
		drag(refresh, 400, 100);
		drag(refresh, 400, 100);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 27, 5000));
		TestSupport.waitFor(() -> false, 300);
		assertEquals(27, list.getAdapter().getCount());
		drag(refresh, 400, 100);
		TestSupport.waitFor(() -> false, 300);
		assertEquals(27, list.getAdapter().getCount());

		// A new open event plus the menci_push broadcast reloads from the start: the list is back
		// to the header plus 20 rows, with the new open on top.
		Records.door("MC0000000000001A", true);
		screen.sendBroadcast(new Intent("menci_push"));
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 21
				&& rows(list).split("\n")[1].endsWith(context.getString(R.string.menci_open_door)), 5000));

		// Delete all, once confirmed, leaves only the header. The second attempt runs after the
		// server's list for this token is emptied, so the device is no longer bound and
		// menci_no_bind is shown.
		screen.findViewById(R.id.ll_delete).performClick();
		dialog().findViewById(R.id.btn_sure).performClick();
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
		screen.findViewById(R.id.ll_delete).performClick();
		Server.list(token).clear();
		dialog().findViewById(R.id.btn_sure).performClick();
		toast(R.string.menci_no_bind);
	}

	/** J14: a push reload while the first load still shows its loading dialog leaves no dialog up. */
	@Test
	public void pushReloadDuringLoad() {
		// The three devices land at positions 0, 1 and 2, matching the position passed for each
		// record screen below.
		added("GW0000000000001A", "MC0000000000001A", "PR0000000000001A");
		reloadDuringLoad(GwRecordActivity.class, 0, "gateway_push");
		reloadDuringLoad(McRecordActivity.class, 1, "menci_push");
		reloadDuringLoad(PrRecordActivity.class, 2, "pr_push");
	}

	private void reloadDuringLoad(Class<? extends Activity> cls, int position, String push) {
		// The screen is opened and its push broadcast sent while this thread holds the Server
		// class monitor. Idling the main looper inside the block delivers the broadcast before the
		// lock is released.
		synchronized (Server.class) {
			open(cls, new Intent().putExtra("position", position)).get().sendBroadcast(new Intent(push));
			ShadowLooper.idleMainLooper();
		}
		// Passes once no dialog Robolectric recorded as shown is still showing. The push action in
		// the message names the failing screen.
		assertTrue(push, TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 5000));
	}

	/** PIR records show alarms, and the screen stops listening for pr_push once closed. */
	@Test
	public void pirRecordsAndReceiver() {
		added("PR0000000000001A");
		// A single trigger gives one event, so the list holds the header and one alarm row.
		Records.trigger("PR0000000000001A", 0);
		ActivityController<PrRecordActivity> controller = open(PrRecordActivity.class, new Intent().putExtra("position", 0));
		ListView list = controller.get().findViewById(R.id.menci_msg_listview);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
		assertTrue(rows(list).endsWith(" " + context.getString(R.string.gateway_slave_alarm) + "\n"));
		// After the full pause, stop and destroy sequence, the application must hold no receiver
		// for pr_push.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("pr_push")).isEmpty());
	}
}
