/*
 * Robolectric tests of WoanPlayActivity as the live view and the call screen, driven against
 * Server, Native, Live and Session. setUp registers a device with lockNum 3 and saves it to
 * Device.db as Front door with key 123456. It also puts the phone on Wi-Fi, runs the launch
 * activity, and makes every MediaPlayer source report ten minutes. Each test opens the screen
 * through open, which records the controller so tearDown can destroy it. The helpers read the
 * screen's private fields by reflection to learn the frame size and ringtone player, and they find
 * the phone's Session in Native.sessions while holding Native's lock.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.MyRender;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.JNI;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.db.PlayDatabaseHelper;

import standin.Dev;
import standin.Live;
import standin.Native;
import standin.Server;
import standin.Session;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	private Context context;
	/**
	 * Every controller open builds is kept here, so tearDown can destroy screens that a failing
	 * test left open.
	 */
	private final List<ActivityController<WoanPlayActivity>> opened = new ArrayList<>();
	private Dev bell;

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		context = RuntimeEnvironment.getApplication();
		bell = Server.device("MLWOAN0000000001", "123456");
		// The screen reads this value to decide which unlock sliders it shows.
		bell.state.put("lockNum", "3");
		SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
		WoanDevice saved = new WoanDevice();
		saved.setID(bell.id);
		saved.setDID(bell.did);
		saved.setNAME(bell.name);
		// The local name and key are what the settings test expects to see at the top of the
		// settings screen.
		saved.setLocalName("Front door");
		saved.setLocalKey("123456");
		new DeviceListDatabaseManager(db).addDevice(saved);
		db.close();
		// the phone is on Wi-Fi; the app was started (J1), which sets the app's folder
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		TestSupport.follow(Robolectric.buildActivity(WoanLauchActivity.class).setup().get());
		// every sound the app plays is a ten-minute one
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** J15: live view opened from the device page's watch, as FragmentDevice opens it. */
	@Test
	public void monitorShowsVideoSwitchesAndUnlocksAndHangsUp() throws Exception {
		WoanPlayActivity play = watch();
		// watch() already waited for a width of 640, so VGA here means a height of 480.
		assertEquals(480, frameSize(play)[1]);
		Session session = session(bell);
		// On open the session must be sending with audio not muted.
		assertEquals(Boolean.TRUE, session.state.get("send"));
		assertEquals(Boolean.FALSE, session.state.get("mute"));
		TestSupport.waitFor(() -> play.findViewById(R.id.play_hear_linearlayout).isClickable(), 3000);

		// VGA then HD from the video menu
		play.findViewById(R.id.play_hear_linearlayout).performClick();
		play.findViewById(R.id.video_hd).performClick();
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 1280, 5000));
		assertEquals(720, frameSize(play)[1]);
		play.findViewById(R.id.play_hear_linearlayout).performClick();
		play.findViewById(R.id.video_vga).performClick();
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 640, 5000));

		// video off and on
		TextView videoSwitch = (TextView) play.findViewById(R.id.video_switch);
		videoSwitch.performClick();
		assertTrue(TestSupport.waitFor(() -> videoSwitch.getText().toString().equals(play.getString(R.string.video_switch_on)), 3000));
		// A limit of 0 makes a single check.
		assertFalse(TestSupport.waitFor(() -> frameSize(play)[0] == 1280, 0));
		videoSwitch.performClick();
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(session.state.get("video")), 3000));

		// speaker to earpiece and back
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		play.findViewById(R.id.play_voice_linearlayout).performClick();
		// Earpiece mode is the speakerphone turned off with the mode set to MODE_IN_COMMUNICATION.
		// Pressing the button again must restore the speaker and MODE_NORMAL.
		assertTrue(TestSupport.waitFor(() -> !audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION, 3000));
		TestSupport.waitFor(() -> play.findViewById(R.id.play_voice_linearlayout).isClickable(), 3000);
		play.findViewById(R.id.play_voice_linearlayout).performClick();
		assertTrue(TestSupport.waitFor(() -> audio.isSpeakerphoneOn() && audio.getMode() == AudioManager.MODE_NORMAL, 3000));

		// lock count 3: the big and the small gate
		assertEquals(View.VISIBLE, play.findViewById(R.id.LinearLayout_two_gate).getVisibility());
		slide(play.findViewById(R.id.big_gate));
		assertTrue(TestSupport.waitFor(() -> play.findViewById(R.id.linearLayout_anim_gate).getVisibility() == View.VISIBLE, 3000));
		slide(play.findViewById(R.id.small_gate));
		assertTrue(TestSupport.waitFor(() -> Live.unlocked(bell).size() == 2, 3000));
		// Live.unlocked lists the unlocks in the order they were sent. The big gate is slid first,
		// so its 1 leads.
		assertEquals("[1, 0]", Live.unlocked(bell).toString());

		// snapshot and record
		File day = new File(HomeActivity.PATH_APP + "/" + bell.id + "/pic/"
				+ new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
		play.findViewById(R.id.play_snap_linearlayout).performClick();
		assertTrue(TestSupport.waitFor(() -> day.list() != null && day.list().length == 1, 5000));
		File png = day.listFiles()[0];
		assertTrue(png.getName().endsWith(".png") && TestSupport.waitFor(() -> png.length() > 0, 5000));
		play.findViewById(R.id.play_record_linearlayout).performClick();
		// Records for about 600 ms before the second press stops it.
		TestSupport.waitFor(() -> false, 600);
		play.findViewById(R.id.play_record_linearlayout).performClick();
		File[] videos = new File(day.getPath().replace("/pic/", "/video/")).listFiles();
		assertEquals(1, videos.length);
		// The file must hold at least 640 * 480 * 3 / 2 = 460800 bytes.
		assertTrue(videos[0].getName().endsWith(".avi") && videos[0].length() >= 640 * 480 * 3 / 2);

		// hang up
		hangUp(play);
		// After hang-up, no callback context is registered and no session to the device remains.
		assertEquals(null, Native.callbackContext);
		assertFalse(hasSession(bell));
	}

	/** J16: a call rings and vibrates, is answered by slide; one left unanswered leaves a notification. */
	@Test
	public void incomingCallRingsIsAnsweredAndAMissedOneNotifies() throws Exception {
		context.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit()
				.putString("mCustomRingtone", "R.raw.doorbell").commit();
		new PlayDatabaseHelper(context).getWritableDatabase().close(); // an earlier call made play.db
		WoanPlayActivity play = call("20250101120000");
		// mp_wel is the ringtone player. It must be playing while the call waits, and it is null
		// once the call is answered.
		MediaPlayer ring = (MediaPlayer) field(play, "mp_wel");
		assertTrue(ring.isPlaying());
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Shadows.shadowOf(vibrator).isVibrating());
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 640, 5000));

		slide(play.findViewById(R.id.slideToPickView));
		Session session = session(bell);
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(session.state.get("send"))
				&& Boolean.FALSE.equals(session.state.get("mute")), 3000));
		assertEquals(null, field(play, "mp_wel"));
		assertEquals(View.VISIBLE, play.findViewById(R.id.relativeLayout_play).getVisibility());
		// After the answer, the device must record this session as its holder.
		assertTrue(TestSupport.waitFor(() -> session.equals(bell.state.get("holder")), 3000));
		// Exactly one row in play.db's receive table must carry this call's time.
		assertTrue(TestSupport.waitFor(() -> answered("20250101120000") == 1, 3000));
		hangUp(play);

		WoanPlayActivity missed = call("20250101130000");
		// Advances the main looper 46 s with no answer, so the screen's delayed work for the
		// unanswered call runs.
		ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
		assertTrue(TestSupport.waitFor(missed::isFinishing, 5000));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notes = Shadows.shadowOf(nm).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals(context.getString(R.string.dont_pick_content),
				notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** J16: a call another phone answers shows somebody_watch. */
	@Test
	public void callAnsweredOnAnotherPhoneShowsSomebodyWatch() {
		WoanPlayActivity play = call("20250101140000");
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 640, 5000));
		// A second connection to the same did acts as another phone. Its command must return "1".
		int otherPhone = JNI.P2Pconnect(bell.did, 7);
		assertEquals("1", JNI.cmdFromP2P(otherPhone, 3, 0x61, "1", 1));
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.hintText) != null, 5000));
		assertEquals(context.getString(R.string.somebody_watch),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hintText)).getText().toString());
		// Advances 2 s past the somebody_watch hint, after which the screen must finish.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(TestSupport.waitFor(play::isFinishing, 5000));
		JNI.P2PDisconnect(otherPhone);
	}

	/** J18: the settings open from the live view with its extras and return lockNum. */
	@Test
	public void bellSettingsOpenAndReturnLockNum() {
		WoanPlayActivity play = watch();
		TestSupport.waitFor(() -> play.findViewById(R.id.btn_setting).isClickable(), 3000);
		play.findViewById(R.id.btn_setting).performClick();
		BellSettingActivity settings = TestSupport.follow(play);
		// The settings screen's texts must open with the local name, a newline and the did.
		assertTrue(TestSupport.texts(settings.getWindow().getDecorView()).startsWith("Front door\n" + bell.did));
		settings.goBack(null);
		assertTrue(settings.isFinishing());
		Intent result = Shadows.shadowOf(settings).getResultIntent();
		assertEquals("-1", result.getStringExtra("lockNum"));
		// Hands the settings result to the play screen, matched to the intent it started for a
		// result.
		Shadows.shadowOf(play).receiveResult(Shadows.shadowOf(play).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, result);
		// Returning from settings must leave video on in the session.
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(session(bell).state.get("video")), 3000));
		hangUp(play);
	}

	/** PLAN §6: after the device drops the session the view reconnects and video comes again. */
	@Test
	public void videoComesAgainAfterReconnect() {
		WoanPlayActivity play = watch();
		Session first = session(bell);
		// Marks the session as dropped. The resolution change is made under Server's lock, so the
		// reconnected view must show 1280-wide frames.
		first.lost = true;
		synchronized (Server.class) {
			bell.state.put("resolution", "1");
		}
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 1280, 8000));
		// Compared by identity: the reconnect must have created a new Session.
		assertTrue(session(bell) != first);
		hangUp(play);
	}

	/** J15: the live view opens while the server is slow to say whether another phone watches. */
	@Test
	public void watchOpensWhileTheServerIsSlow() {
		// Live.slow holds back the server's answer. Live.held == 1 shows the screen is waiting on
		// that answer.
		Live.slow = true;
		WoanPlayActivity play = open(watchIntent());
		boolean asking = TestSupport.waitFor(() -> Live.held == 1, 3000);
		// Reset before the assert, so a failure does not leave the server slow for later tests.
		Live.slow = false;
		assertTrue(asking);
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 640, 5000));
		hangUp(play);
	}

	/** Opens the live view with the extras FragmentDevice's watch gives, and waits for video. */
	private WoanPlayActivity watch() {
		WoanPlayActivity play = open(watchIntent());
		assertTrue(TestSupport.waitFor(() -> frameSize(play)[0] == 640, 5000));
		return play;
	}

	private Intent watchIntent() {
		return new Intent(context, WoanPlayActivity.class).putExtra("position", 0)
				.putExtra("DEVID", bell.id).putExtra("did", bell.did).putExtra("time", "-1")
				.putExtra("DEVNAME", bell.name).putExtra("isMonitor", true);
	}

	/** Opens the call screen with the extras Function.createCall gives for a call push. */
	private WoanPlayActivity call(String time) {
		Intent call = new Intent(context, WoanPlayActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("DEVID", bell.id).putExtra("did", bell.did).putExtra("DevType", bell.type)
				.putExtra("DEVNAME", bell.name).putExtra("TIME", time).putExtra("isAppOnForeground", false);
		return open(call);
	}

	private WoanPlayActivity open(Intent intent) {
		// Registering the controller before returning ensures tearDown destroys the screen even if
		// the test fails.
		ActivityController<WoanPlayActivity> controller = Robolectric.buildActivity(WoanPlayActivity.class, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	private long answered(String time) {
		// Counts the receive rows whose time equals the given value. try-with-resources closes the
		// database afterwards.
		try (SQLiteDatabase db = new PlayDatabaseHelper(context).getReadableDatabase()) {
			return DatabaseUtils.queryNumEntries(db, "receive", "time = ?", new String[] { time });
		}
	}

	/** Closes the screens a test opened, so their threads stop before the next test. */
	@After
	public void tearDown() {
		// Every screen is destroyed, including any already finished by hang-up.
		for (ActivityController<WoanPlayActivity> controller : opened) {
			controller.destroy();
		}
	}

	private static void hangUp(WoanPlayActivity play) {
		// goBack(null) is the screen's hang-up path. It must finish within 5 s.
		play.goBack(null);
		assertTrue(TestSupport.waitFor(play::isFinishing, 5000));
	}

	/** A finger dragging the slider's knob from its left end to its right end. */
	private static void slide(View slider) {
		// Down at x = 1, then moves to the midpoint and to width - 1, then up, all at half the
		// height and 50 ms apart. This drags the knob across the slider's full width.
		long t = SystemClock.uptimeMillis();
		float y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, slider.getWidth() - 1, y, 0));
	}

	private static boolean hasSession(Dev dev) {
		// Native.sessions is read under Native's lock. Devices are matched by identity, not by id.
		synchronized (Native.class) {
			for (Session s : Native.sessions.values()) {
				if (s.dev == dev) {
					return true;
				}
			}
		}
		return false;
	}

	/** The phone's open session to the device. */
	private static Session session(Dev dev) {
		synchronized (Native.class) {
			for (Session s : Native.sessions.values()) {
				if (s.dev == dev) {
					return s;
				}
			}
		}
		// Thrown when no session to the device exists, which fails the calling test.
		throw new AssertionError("no session to " + dev.id);
	}

	private static int[] frameSize(WoanPlayActivity play) {
		try {
			// Width and height are read from the private myRender's fields. Any reflection failure
			// becomes an AssertionError.
			MyRender render = (MyRender) field(play, "myRender");
			return new int[] { (Integer) field(render, "width"), (Integer) field(render, "height") };
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's exact class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
