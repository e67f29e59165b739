/*
 * Robolectric tests of what the app does when push messages, system broadcasts and service
 * lifecycle events arrive. push() wraps a title number and an XML payload in JSON and sends it as
 * a push broadcast. Each test then idles the main looper and checks what the app reacted with: an
 * activity it asked to start, notifications, saved pictures, stored preferences or reloaded record
 * lists. Payload times are built per minute, and the tests rely on the app ignoring a second push
 * with the same time. Later tests cover the keep-alive service pair, the one-pixel activity on
 * screen off, the offline dialog and Net_Service's rate broadcasts.
 */
package com.ralrilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.cylatro.ralrilor.R;
import com.huawei.hms.support.api.push.PushReceiver;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.GwRecordActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.McRecordActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.component.GuardpushService;
import com.ralrilor.component.Net_Service;
import com.ralrilor.component.OnePixelActivity;
import com.ralrilor.component.pushService;

import standin.Push;
import standin.Records;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The ML id is sent in devId payloads, while the MC and GW ids are sent as GID. Tests add them
	 * in different orders, which decides their list positions.
	 */
	private static final String ML = "ML0000000000001A", MC = "MC0000000000001A", GW = "GW0000000000001A";

	private Application app;

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * These are the app's preferences, where the tests read HwToken and szImei and write the
	 * notification sound and vibration switches.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	/** The phone has added these devices (TestSupport.added) and opened the home screen. */
	private void added(String... ids) {
		TestSupport.added(ids);
		// The home screen is opened so its receivers and services run. Its own activity starts are
		// then cleared, so started() later sees only starts caused by a push.
		Robolectric.buildActivity(HomeActivity.class).setup();
		Shadows.shadowOf(app).clearNextStartedActivities();
	}

	/** The push service hands the phone a message: {"title":…,"content":<URL-encoded XML>}. */
	private void push(String title, String xml) {
		try {
			// The XML is URL-encoded inside the JSON, and the JSON is sent as UTF-8 bytes under
			// "msg_data".
			String json = new JSONObject().put("title", title).put("content", URLEncoder.encode(xml, "UTF-8")).toString();
			app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_MESSAGE).putExtra("msg_data", json.getBytes("UTF-8")));
		} catch (Exception e) {
			// Checked encoding and JSON exceptions are rethrown as assertion failures so the
			// helper can be used without a throws clause.
			throw new AssertionError(e);
		}
		// Broadcast receivers run on the main looper, so it is idled before returning and the push
		// has been handled when the assertions run.
		ShadowLooper.idleMainLooper();
	}

	private static String time(int minute) {
		// The minute is zero-padded to three digits before a fixed "00", so minute 1 gives a field
		// "001" and then "00". Equal minutes give equal time strings, which is how the tests
		// repeat a push.
		return String.format("202612160%03d00", minute);
	}

	private static String dev(String id, int minute, String more) {
		// Device-addressed payloads carry name, id, DID and type, then any extra tags, then the
		// time last.
		return "<REQ><devName>Front</devName><devId>" + id + "</devId><devDID>DID-" + id + "</devDID><devType>1</devType>"
				+ more + "<time>" + time(minute) + "</time></REQ>";
	}

	private static String gid(String id, int minute, String more) {
		// Payloads addressed by GID contain only the id, the extra tags and the time.
		return "<REQ><GID>" + id + "</GID>" + more + "<time>" + time(minute) + "</time></REQ>";
	}

	/** The texts of the notifications shown, oldest id first. */
	private List<String> notes() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			// The big text is preferred and the plain text is the fallback. Because String.valueOf
			// turns null into "null", a notification with neither still yields a string.
			CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
			texts.add(String.valueOf(text != null ? text : n.extras.getCharSequence(Notification.EXTRA_TEXT)).trim());
		}
		return texts;
	}

	/** Starts the activity the program asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> started() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		// It returns null when nothing was started, which the test reports as a failure.
		Intent next = Shadows.shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", next);
		// The class to build comes from the intent's component, so the activity is created with
		// the very intent the app sent.
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Creates the service the program asked the system to start last, as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> startNextService() throws Exception {
		Intent next = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull("no service started", next);
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		// startCommand(0, 1) delivers the intent as the system would, with no flags and start id
		// 1, after onCreate.
		return Robolectric.buildService(cls, next).create().startCommand(0, 1);
	}

	/** J21: a token from the push service is stored and uploaded (0x92) with the phone's id. */
	@Test
	public void tokenIsStoredAndUploaded() {
		Robolectric.buildActivity(WoanLauchActivity.class).setup();
		// The token arrives as a broadcast with its "device_token" extra, and the looper is idled
		// so the receiver stores and uploads it.
		app.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).putExtra("device_token", "HW-TOKEN-1"));
		ShadowLooper.idleMainLooper();
		assertEquals("HW-TOKEN-1", prefs().getString("HwToken", null));
		// The uploaded entry is keyed by the phone id stored under szImei and holds the token
		// followed by "HW".
		assertArrayEquals(new String[] { "HW-TOKEN-1", "HW" }, Push.tokens.get(prefs().getString("szImei", null)));
	}

	/** J21: a call (50) opens the live screen ringing, a tamper alert opens it too; each once per push time. */
	@Test
	public void callAndTamperOpenLiveScreenOncePerTime() throws Exception {
		added(ML);
		// Every media source gets a 600000 ms duration so the shadow MediaPlayer for the ring can
		// prepare and report playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		push("50", dev(ML, 1, "<event>call</event>"));
		ActivityController<WoanPlayActivity> play = started();
		try {
			assertEquals(time(1), play.get().getIntent().getStringExtra("TIME"));
			// The ringing player is read through reflection from the private field mp_wel.
			Field ring = WoanPlayActivity.class.getDeclaredField("mp_wel");
			ring.setAccessible(true);
			assertTrue(((MediaPlayer) ring.get(play.get())).isPlaying());
		} finally {
			// Destroying the live screen releases it and its player before the repeat push is
			// sent.
			play.destroy();
		}
		// A repeat with the same time string must not start anything, so calls are handled once
		// per push time.
		push("50", dev(ML, 1, "<event>call</event>"));
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());

		// A tamper alert uses title "0" with the antitheft event and opens the same live screen
		// with isAntiThieft set.
		push("0", dev(ML, 2, "<event>antitheft</event>"));
		Intent tamper = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(WoanPlayActivity.class.getName(), tamper.getComponent().getClassName());
		assertTrue(tamper.getBooleanExtra("isAntiThieft", false));
		push("0", dev(ML, 2, "<event>antitheft</event>"));
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	/** J21: an IR alarm (57) takes a picture from the device, saves it as PNG and notifies. */
	@Test
	public void irAlarmPictureIsSavedAndNotified() {
		added(ML);
		push("57", dev(ML, 3, ""));
		// Fetching and saving the picture happens off the main path, so the notification is
		// awaited for up to 5 s.
		assertTrue(TestSupport.waitFor(() -> notes().size() == 1, 5000));
		// The notification shows "ML-home" rather than the payload's devName "Front".
		assertEquals(app.getString(R.string.push_ir) + "ML-home", notes().get(0));
		// The folder is named from the phone's current date, not from the push's time field.
		File day = new File(HomeActivity.PATH_APP + "/" + ML + "/ir/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		File[] pictures = day.listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".png"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pictures[0].getPath(), size);
		// Decoding only the bounds checks the saved PNG's size, 320 by 240, without loading its
		// pixels.
		assertEquals(320, size.outWidth);
		assertEquals(240, size.outHeight);
	}

	/** J21: motion (60), door (80), gateway (165) and update (197) notifications; 80 and 165 reload the open records. */
	@Test
	public void eventPushesNotifyAndReloadOpenRecords() {
		added(MC, GW, ML);
		// Positions 0 and 1 follow the order the devices were added, so they select MC and GW.
		McRecordActivity mc = Robolectric.buildActivity(McRecordActivity.class, new Intent().putExtra("position", 0)).setup().get();
		GwRecordActivity gw = Robolectric.buildActivity(GwRecordActivity.class, new Intent().putExtra("position", 1)).setup().get();
		ListView mcList = mc.findViewById(R.id.menci_msg_listview);
		ListView gwList = gw.findViewById(R.id.menci_msg_listview);
		// Both record lists start with one entry; reaching two later shows that pushes 80 and 165
		// reloaded them.
		assertTrue(TestSupport.waitFor(() -> mcList.getAdapter().getCount() == 1 && gwList.getAdapter().getCount() == 1, 5000));

		push("60", dev(ML, 4, ""));
		// An MC record is added ahead of push 80, so a reload triggered by the push has a second
		// entry to show.
		Records.door(MC, true);
		push("80", gid(MC, 4, "<event>1</event><Etype>00</Etype><devBattery>80</devBattery>"));
		// The request sent to the local server carries this phone's szImei as its token, together
		// with a GPush value for the GW id.
		Server.request("127.0.0.1", 0xca, "<REQ><GID>" + GW + "</GID><token>" + prefs().getString("szImei", null)
				+ "</token><GPush>01</GPush></REQ>"); // armed from another phone
		push("165", gid(GW, 4, "<event>02</event><Etype>01</Etype><devName>Hall</devName>"));
		push("197", gid(GW, 5, "<event>1</event>"));
		// Each of the four pushes yields exactly one notification; none replaces another.
		assertEquals(4, notes().size());
		assertTrue(notes().contains(app.getString(R.string.push_motion) + "ML-home"));
		assertTrue(notes().contains("MC-home " + app.getString(R.string.menci_open_door) + "\n"
				+ app.getString(R.string.menci_battery) + " 80%"));
		assertTrue(notes().contains("GW-home\nHall " + app.getString(R.string.gateway_slave_fortification)));
		assertTrue(notes().contains("GW-home " + app.getString(R.string.update_success)));
		assertTrue(TestSupport.waitFor(() -> mcList.getAdapter().getCount() == 2 && gwList.getAdapter().getCount() == 2, 5000));
	}

	/** An MC low-battery push (81) is notified with its push time, so a later one is notified too. */
	@Test
	public void doorContactBatteryPushesAreNotDropped() {
		added(MC);
		// With an empty devName the notification names the device by its id. The second push has a
		// new time and is shown; the third repeats that time and is dropped, leaving two.
		push("81", "<REQ><devName></devName><GID>" + MC + "</GID><devBattery>10</devBattery><time>" + time(6) + "</time></REQ>");
		push("81", "<REQ><devName></devName><GID>" + MC + "</GID><devBattery>9</devBattery><time>" + time(7) + "</time></REQ>");
		push("81", "<REQ><devName></devName><GID>" + MC + "</GID><devBattery>9</devBattery><time>" + time(7) + "</time></REQ>");
		assertEquals(2, notes().size());
		// Index 1 is the later push, so its text carries battery 9.
		assertEquals(MC + app.getString(R.string.menci_battery) + "9" + app.getString(R.string.menci_low_battery), notes().get(1));
	}

	/** A push whose title is no number, or whose payload has a '%' without two hex digits, is dropped; later ones still work. */
	@Test
	public void unreadablePushesAreDroppedAndLaterOnesHandled() throws Exception {
		added(ML);
		String battery = "<REQ><devName>Front</devName><devId>" + ML + "</devId><devBattery>15</devBattery><time>" + time(9) + "</time></REQ>";
		// A title that is not a number is dropped.
		push("battery", battery);
		// The content here is raw, not URL-encoded, and ends in "%" with no hex digits after it,
		// so decoding it fails.
		app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_MESSAGE)
				.putExtra("msg_data", "{\"title\":\"56\",\"content\":\"Battery 15%\"}".getBytes("UTF-8")));
		ShadowLooper.idleMainLooper();
		// Neither bad push started an activity, and the valid push below still opens the alert, so
		// the receiver kept working.
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		push("56", battery);
		assertEquals(AltDlgLowBatteryInfoActivity.class.getName(),
				Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A motion notification (60) uses the channel set up with the sound and vibration settings. */
	@Test
	public void motionNotificationFollowsTheSoundAndVibrationSettings() {
		added(ML);
		// commit() writes the settings synchronously, so they are in place when the push builds
		// its channel.
		prefs().edit().putBoolean("voiceNotice", false).putBoolean("vibrateNotice", false).commit();
		push("60", dev(ML, 10, ""));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = Shadows.shadowOf(manager).getAllNotifications().get(0);
		NotificationChannel channel = manager.getNotificationChannel(note.getChannelId());
		// Turning off both settings gives a channel with no sound and no vibration.
		assertNull(channel.getSound());
		assertFalse(channel.shouldVibrate());
	}

	/** J21: a device's low battery (56) opens the alert with its battery; OK closes it. */
	@Test
	public void lowBatteryOpensAlert() throws Exception {
		added(ML);
		push("56", "<REQ><devName>Front</devName><devId>" + ML + "</devId><devBattery>15</devBattery><time>" + time(8) + "</time></REQ>");
		AltDlgLowBatteryInfoActivity alert = this.<AltDlgLowBatteryInfoActivity>started().get();
		String text = ((TextView) alert.findViewById(R.id.dialog_text)).getText().toString();
		// The alert text is "device:<id>,<now battery>15, <charge hint>", built from string
		// resources and the payload's devBattery.
		assertEquals(app.getString(R.string.device) + ":" + ML + "," + app.getString(R.string.now_battery) + "15, "
				+ app.getString(R.string.battery_charge), text);
		alert.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
		assertTrue(alert.isFinishing());
	}

	/** J22: the home screen starts pushService, which starts its guard; each restarts the other. */
	@Test
	public void keepAlivePairRestartsEachOther() throws Exception {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The home screen starts pushService first, and pushService in turn starts
		// GuardpushService; nothing else is started.
		ServiceController<pushService> push = startNextService();
		assertEquals(pushService.class, push.get().getClass());
		ServiceController<GuardpushService> guard = startNextService();
		assertEquals(GuardpushService.class, guard.get().getClass());
		assertNull(Shadows.shadowOf(app).getNextStartedService());

		// Destroying pushService makes the guard ask for it again once the looper runs.
		push.destroy();
		ShadowLooper.idleMainLooper();
		push = startNextService();
		assertEquals(pushService.class, push.get().getClass());
		// Started services are cleared so the restart checked next can only come from destroying
		// the guard.
		Shadows.shadowOf(app).clearStartedServices();

		guard.destroy();
		ShadowLooper.idleMainLooper();
		Intent restart = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GuardpushService.class.getName(), restart.getComponent().getClassName());
	}

	/** J22: screen off opens the one-pixel window; screen on closes it. */
	@Test
	public void screenOffOpensOnePixelWindowAndScreenOnClosesIt() throws Exception {
		Robolectric.buildActivity(HomeActivity.class).setup();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		OnePixelActivity pixel = this.<OnePixelActivity>started().get();
		// The one-pixel activity sizes its window to a width of 1.
		assertEquals(1, pixel.getWindow().getAttributes().width);
		assertFalse(pixel.isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertTrue(pixel.isFinishing());
	}

	/** J22: a device found offline while the live screen is behind shows the offline dialog on the
	 * screen in front, which then closes the app; Net_Service reports the receive rate meanwhile. */
	@Test
	public void offlineDialogClosesTheAppAndNetServiceReportsTheRate() throws Exception {
		added(ML);
		ActivityController<ChoosePhotosActivity> photos = Robolectric.buildActivity(ChoosePhotosActivity.class,
				new Intent().putExtra("position", 0)).setup();
		// Type 2 is the offline case this test covers, sent while ChoosePhotosActivity is in
		// front.
		app.sendBroadcast(new Intent("com.ralrilor.broadcast.CHECK_OFFLINE").putExtra("type", 2));
		ShadowLooper.idleMainLooper();
		android.app.Dialog offline = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.check_device_offline),
				((TextView) offline.getWindow().findViewById(R.id.hintText)).getText().toString());
		// After 1500 ms the dialog has closed and the activity in front is finishing, so the
		// offline dialog closes the app by itself.
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(offline.isShowing());
		assertTrue(photos.get().isFinishing());

		// Net_Service is created without a start command. Within 1000 ms it has broadcast the
		// speed action twice, and its speed extra ends in "KB/s".
		Robolectric.buildService(Net_Service.class).create();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		List<Intent> speeds = new ArrayList<Intent>();
		for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
			if ("com.weilian.fmscms.speed".equals(sent.getAction())) {
				speeds.add(sent);
			}
		}
		assertEquals(2, speeds.size());
		assertTrue(speeds.get(1).getStringExtra("speed").endsWith("KB/s"));
	}
}
