/*
 * Robolectric tests that drive the camera's alarm list, alarm editor and time settings screens
 * through their real clicks and dialogs, against a session opened in setUp. Each screen is built
 * with the session id as its Session extra. Changes are checked by returning to the list, which
 * reloads on resume, and reading its rows back as text. The time test also checks the state
 * recorded on the camera object.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.CameraAlarmActivity;
import com.ralrilor.activity.CameraTimeSetActivity;
import com.ralrilor.activity.EditAlarmActivity;
import com.ralrilor.application.JNI;

import standin.Dev;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	private Dev camera;
	private int session;

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		camera = Server.device("CL00000000000001", "123456");
		session = JNI.P2Pconnect(camera.did, 7);
		// Every test needs a live session; a zero or negative id fails here, before any screen
		// opens.
		assertTrue(session > 0);
	}

	/** J17: alarms added, listed, switched off, edited and deleted on a stand-in camera. */
	@Test
	public void alarmsAreAddedListedSwitchedEditedAndDeleted() {
		ActivityController<CameraAlarmActivity> list = Robolectric.buildActivity(CameraAlarmActivity.class,
				new Intent().putExtra("Session", session)).setup();
		// A new camera has no alarms, so the list loads empty.
		assertEquals("", reload(list, 0));

		add(list.get(), 7, 30, new int[] { 1, 2, 3 }, "Wake up");
		// Only the first row is compared here; days 1 to 3 show as a range.
		assertEquals("07:30\nWake up\nMon to Wed", reload(list, 1).split("\n\n")[0]);
		add(list.get(), 21, 5, new int[] { 6, 7 }, "Weekend");
		// There are now two rows, 07:30 first and then 21:05; days 6 and 7 show as two names, not
		// as a range.
		assertEquals("07:30\nWake up\nMon to Wed\n\n21:05\nWeekend\nSat Sun", reload(list, 2));
		// A new alarm starts switched on.
		assertEquals(R.drawable.switch_on, switchIcon(list.get(), 0));

		row(list.get(), 0).findViewById(R.id.alarm_switch).performClick();
		// The success toast confirms the switch's request; the icons are read only after a reload,
		// so they show the camera's answer.
		assertTrue(TestSupport.waitFor(() -> text(R.string.securitysetting_setOK).equals(ShadowToast.getTextOfLatestToast()), 3000));
		reload(list, 2);
		assertEquals(R.drawable.switch_off, switchIcon(list.get(), 0));
		assertEquals(R.drawable.switch_on, switchIcon(list.get(), 1));

		EditAlarmActivity edit = open(list.get(), 1);
		assertEquals(text(R.string.camera_edit_alarm), ((TextView) edit.findViewById(R.id.edit_alarm_title)).getText().toString());
		((TimePicker) edit.findViewById(R.id.alarm_timepicker)).setCurrentHour(22);
		save(edit);
		assertEquals("07:30\nWake up\nMon to Wed\n\n22:05\nWeekend\nSat Sun", reload(list, 2));

		edit = open(list.get(), 0);
		edit.findViewById(R.id.delete_alarm).performClick();
		// Deleting asks for confirmation, and the editor closes only after the sure button.
		latestDialog().findViewById(R.id.btn_sure).performClick();
		assertTrue(TestSupport.waitFor(edit::isFinishing, 3000));
		assertEquals(text(R.string.deleteOk), ShadowToast.getTextOfLatestToast());
		// Row 0 was the 07:30 alarm, so only the edited 22:05 alarm remains.
		assertEquals("22:05\nWeekend\nSat Sun", reload(list, 1));
	}

	/** J17: a reload that brings another alarm reaches the list only with the list's notice. */
	@Test
	public void reloadedAlarmsReachTheListWithItsNotice() throws Exception {
		// Puts an alarm on the camera directly, without going through the screens.
		setAlarm("0107300101010000000001");
		ActivityController<CameraAlarmActivity> list = Robolectric.buildActivity(CameraAlarmActivity.class,
				new Intent().putExtra("Session", session)).setup();
		// Waits until the list shows that one alarm.
		reload(list, 1);
		setAlarm("0221050000000000000101");
		synchronized (Server.class) { // the camera's answer comes after the screen is back
			list.pause().resume();
		}
		// the answer is in: the screen's handler has it waiting
		TestSupport.waitForPendingMessage(3000);
		ListView listView = (ListView) list.get().findViewById(R.id.alarm_list);
		listView.layout(0, 0, listView.getWidth(), listView.getHeight() + 1); // a layout pass before the reply is handled
		// The reload must show both alarms, the earlier one first.
		String rows = reload(list, 2);
		// The rows are passed as the message so that a failure shows what the list held.
		assertTrue(rows, rows.startsWith("07:30\n") && rows.contains("\n\n21:05\n"));
	}

	private void setAlarm(String clock) {
		// The request string comes from the screen's own static encoder, so the test sends what
		// the screen would send.
		String req = CameraAlarmActivity.getStrOfalarm(clock, "0");
		// The camera has accepted only if its reply carries result 1.
		assertTrue(JNI.cmdFromP2P(session, 3, 105, req, req.length()).contains("<result>1</result>"));
	}

	/** J17: the daylight-saving switch shows the camera's state and flips it; sync is confirmed. */
	@Test
	public void daylightSavingShownAndFlippedAndClockSynced() {
		ActivityController<CameraTimeSetActivity> time = Robolectric.buildActivity(CameraTimeSetActivity.class,
				new Intent().putExtra("Session", session)).setup();
		ImageView summer = (ImageView) time.get().findViewById(R.id.time_switch);
		// The switch is read only after the latest dialog has closed, that is, once the camera's
		// state has loaded.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
		assertEquals(R.drawable.switch_off, Shadows.shadowOf(summer.getDrawable()).getCreatedFromResId());

		summer.performClick();
		// The flip is checked on the camera's state map, not on the icon.
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(camera.state.get("summerTime")), 3000));
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
		// Leaving and returning reloads the setting from the camera, so the icon shows the stored
		// value.
		time.pause().resume();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
		assertEquals(R.drawable.switch_on, Shadows.shadowOf(summer.getDrawable()).getCreatedFromResId());

		// Clears earlier toasts so that the success toast below can only come from the sync.
		ShadowToast.reset();
		time.get().findViewById(R.id.time_sync).performClick();
		assertTrue(TestSupport.waitFor(() -> text(R.string.securitysetting_setOK).equals(ShadowToast.getTextOfLatestToast()), 3000));
		// A sync leaves a Long under clockSynced on the camera.
		assertTrue(camera.state.get("clockSynced") instanceof Long);
	}

	/** Adds an alarm from the list's add button with the given days (1 = first of the week). */
	private void add(CameraAlarmActivity list, int hour, int min, int[] days, String tag) {
		list.findViewById(R.id.alarm_add).performClick();
		// This is the editor that the add button opened.
		EditAlarmActivity edit = TestSupport.follow(list);
		assertEquals(text(R.string.camera_add_alarm), ((TextView) edit.findViewById(R.id.edit_alarm_title)).getText().toString());
		TimePicker picker = (TimePicker) edit.findViewById(R.id.alarm_timepicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(min);
		edit.findViewById(R.id.alarm_set_circle).performClick();
		Dialog week = latestDialog();
		int[] checks = { R.id.week_check1, R.id.week_check2, R.id.week_check3, R.id.week_check4,
				R.id.week_check5, R.id.week_check6, R.id.week_check7 };
		// Day d ticks week_check d, so days 6 and 7 tick the sixth and seventh boxes.
		for (int day : days) {
			((CheckBox) week.findViewById(checks[day - 1])).setChecked(true);
		}
		week.findViewById(R.id.btn_sure).performClick();
		edit.findViewById(R.id.alarm_set_tag).performClick();
		Dialog tagDialog = latestDialog();
		((EditText) tagDialog.findViewById(R.id.input_tag)).setText(tag);
		tagDialog.findViewById(R.id.btn_sure).performClick();
		// The tag dialog must write back into the editor before the save.
		assertEquals(tag, ((TextView) edit.findViewById(R.id.tag_text)).getText().toString());
		save(edit);
	}

	private static void save(EditAlarmActivity edit) {
		edit.findViewById(R.id.alarm_save).performClick();
		// The editor finishing marks the save as done.
		assertTrue(TestSupport.waitFor(edit::isFinishing, 3000));
	}

	/** Opens the list's row for editing, as a tap on it does. */
	private static EditAlarmActivity open(CameraAlarmActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.alarm_list);
		// The row view serves as the clicked view, and the position doubles as the item id.
		listView.performItemClick(row(list, position), position, position);
		return TestSupport.follow(list);
	}

	/** Returns to the list (it reloads on resume) and gives the rows' texts once loaded. */
	private static String reload(ActivityController<CameraAlarmActivity> list, int rows) {
		// The pause and resume are what trigger the reload.
		list.pause().resume();
		ListView listView = (ListView) list.get().findViewById(R.id.alarm_list);
		// The wait's result is not checked: on a timeout the rows present are still returned, so
		// the caller's assertion shows them.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && listView.getAdapter().getCount() == rows, 3000);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Rows are joined by a blank line.
			sb.append(i > 0 ? "\n\n" : "").append(TestSupport.texts(row(list.get(), i)));
		}
		return sb.toString();
	}

	private static View row(CameraAlarmActivity list, int position) {
		ListView listView = (ListView) list.findViewById(R.id.alarm_list);
		// Builds a new row view from the adapter on each call, so it reflects the data at the time
		// of the call.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static int switchIcon(CameraAlarmActivity list, int position) {
		ImageView icon = (ImageView) row(list, position).findViewById(R.id.alarm_switch);
		// Returns the resource id the icon's drawable was made from, which tells switch_on from
		// switch_off.
		return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}
}
