package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Config.woanDeviceList is static and outlives a single test, so the size check below
		// relies on this clear.
		TestSupport.hostSetup();
	}

	/** J1: the launcher stores the token and server, loads Device.db and opens the home screen. */
	@Test
	public void launcherStoresSettingsLoadsDevicesAndOpensHome() {
		Context context = RuntimeEnvironment.getApplication();
		// Same database name and version as TestSupport.added uses, so both write the table the
		// launcher reads.
		SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
		WoanDevice saved = new WoanDevice();
		saved.setID("ML0000000000001A");
		// Stored percent-encoded; the check below expects the launcher to load it decoded,
		// "Front%20door" becoming "Front door".
		saved.setLocalName("Front%20door");
		saved.setLocalKey("123456");
		saved.setPush("1");
		new DeviceListDatabaseManager(db).addDevice(saved);
		db.close();

		// setup() drives the activity through create, start and resume on this thread, so its
		// startup work is done before the assertions run.
		WoanLauchActivity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();

		SharedPreferences prefs = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
		assertNotNull(prefs.getString("szImei", null));
		// The launcher is expected to persist the address that hostSetup put into Config.serverip.
		assertEquals("127.0.0.1", prefs.getString("TMS_IP", null));
		assertEquals(1, Config.woanDeviceList.size());
		assertEquals("Front door", Config.woanDeviceList.get(0).getLocalName());
		assertEquals("123456", Config.woanDeviceList.get(0).getLocalKey());
		assertTrue(launcher.isFinishing());
		// follow returns null when the launcher started nothing, so the non-null check also proves
		// that the home screen was requested.
		HomeActivity home = TestSupport.follow(launcher);
		assertNotNull(home);
		assertEquals(context.getFilesDir().getAbsolutePath(), HomeActivity.PATH_APP);
	}
}
