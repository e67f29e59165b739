package com.ralrilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;

import standin.Server;

/** The phone's and the host's part in tests: settings pointed at this machine, waits, screens. */
public class TestSupport {

	/** Points the server address at this machine and gives a fresh stand-in server. */
	public static void hostSetup() {
		Config.serverip = "127.0.0.1";
		Config.woanDeviceList.clear();
		Server.reset();
	}

	/**
	 * The phone has added these devices (key 1234, local name "<prefix>-home"): saved, loaded at
	 * start and listed for its token, which is returned.
	 */
	public static String added(String... ids) {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
		for (String id : ids) {
			// The server's key and the locally saved key are both "1234", so a check that compares
			// them succeeds.
			Server.device(id, "1234");
			WoanDevice device = new WoanDevice();
			device.setID(id);
			// The first two letters of the id, for example "ML0000000000001A" gives "ML-home"; an
			// id shorter than two characters throws StringIndexOutOfBoundsException.
			device.setLocalName(id.substring(0, 2) + "-home");
			device.setLocalKey("1234");
			new DeviceListDatabaseManager(db).addDevice(device);
		}
		db.close();
		// Runs only after the rows are written, so the launcher loads them into
		// Config.woanDeviceList and writes the token read next.
		Robolectric.buildActivity(WoanLauchActivity.class).setup();
		// Mode 0 is Context.MODE_PRIVATE, the same preferences file that StartTest reads.
		String token = context.getSharedPreferences("sanzhonghuichuang", 0).getString("szImei", null);
		for (String id : ids) {
			// Listing waits for the token, because the server keys each list by token.
			Server.list(token).add(id);
		}
		return token;
	}

	/** Waits, without running it, until a worker's message waits for the main thread. */
	public static void waitForPendingMessage(long ms) throws InterruptedException {
		// Polls while the main looper has nothing queued and returns as soon as something is
		// posted, or silently at the deadline, so the caller must check which happened.
		for (long end = System.currentTimeMillis() + ms; Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until the condition holds, while worker threads answer. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Runs whatever the workers have posted so far, so the condition sees its effects.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The pause gives worker threads time to answer; an interrupt ends the wait with
				// false.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last run and check after the deadline, so a message posted during the final sleep
		// still counts.
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		// The shadow hands out each started intent once, so a second call returns the next start
		// or null.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			// The class comes from the intent's explicit component; the unchecked cast fails only
			// where the caller assigns the result to a different type.
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			// Building with the intent gives the new activity the extras it was started with.
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible text views below the view, in layout order. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		// trim drops the last newline; two views showing "A" and "B" give "A\nB".
		return sb.toString().trim();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view stops the walk, so nothing inside an invisible group is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so no blank lines appear; subclasses of TextView such as Button
		// and EditText contribute their text too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth-first in child index order, which gives the layout order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
