/*
 * Robolectric tests for adding a device over the local network: LAN search, smart-link, multicast
 * configuration and access-point mode. Each flow ends in a device-password dialog whose key adds
 * the device. setUp points the app's broadcast address at loopback and stores TOKEN in shared
 * preferences, and tearDown powers off every LanDevice so none answers a later test. The static
 * helpers fake the phone's Wi-Fi state through shadows, wait for the password dialog and type the
 * key. assertAdded then checks the three places an added device must appear: Device.db,
 * Config.woanDeviceList and Server.list(TOKEN).
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.OtherAddByLANActivity;
import com.ralrilor.activity.OtherSmartLinekActivity;
import com.ralrilor.activity.OtherWifiConfigActivity;
import com.ralrilor.activity.SetWiFiNoticeActivity;
import com.ralrilor.activity.WifiConfigActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.ConfigMulticast;

import standin.LanDevice;
import standin.Server;

/** J8-J11: adding a device over the LAN, with the LAN device stand-in powered on. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {

	/**
	 * Stored as szImei in setUp and read back through Server.list in assertAdded, so both uses
	 * must keep the same value.
	 */
	static final String TOKEN = "lan-test-token";

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		// Loopback, so the app's LAN broadcasts reach devices that onNetwork registered on
		// 127.0.0.1.
		Config.broadcastip = "127.0.0.1";
		// TMS_IP is copied from Config.serverip, so the app reports to the same server the
		// assertions read. szImei carries TOKEN, which the multicast test needs for the utc value
		// to reach the server.
		context().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit()
				.putString("szImei", TOKEN).putString("TMS_IP", Config.serverip).commit();
		// Cleared so getTextOfLatestToast only ever sees toasts raised during the current test.
		ShadowToast.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Powers off every device turned on during the test, so none is left to answer a later
		// test's search or configuration round.
		LanDevice.powerOffAll();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone on a Wi-Fi network with that SSID (connected and active). */
	static void phoneOnWifi(String ssid) {
		// Builds a connected Wi-Fi state in both WifiManager and ConnectivityManager, so app code
		// that reads either one sees the same network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("12:34:56:78:9a:bc");
		// hashCode() & 0xff keeps the id in 0..255 and makes it depend only on the SSID. The AP
		// test can then recompute it to check which network the app re-enabled.
		shadowOf(info).setNetworkId(ssid.hashCode() & 0xff);
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Set both as the per-type entry and as the active network, so either lookup returns the
		// connected Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** The device-password dialog, once it shows (another screen's dialog does not count). */
	static AlertDialog passwordDialog() {
		// Only the latest alert dialog is looked at.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// It counts only while showing and holding input_device_pwd. A dismissed dialog, or one
		// from another screen, yields null, so waitFor keeps polling.
		return dialog != null && dialog.isShowing() && dialog.getWindow().findViewById(R.id.input_device_pwd) != null
				? dialog : null;
	}

	/** Waits for the device-password dialog, types the password and confirms it. */
	static void enterDevicePassword(String password) {
		// The 30 s limit covers the whole configuration round that has to finish before the dialog
		// can appear.
		assertTrue("no password dialog", TestSupport.waitFor(() -> passwordDialog() != null, 30000));
		AlertDialog dialog = passwordDialog();
		((EditText) dialog.getWindow().findViewById(R.id.input_device_pwd)).setText(password);
		// login_txv_sure submits the typed key. The add then completes off this call, so callers
		// wait for its effects rather than checking at once.
		dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
	}

	/** Waits until the activity has finished and opened the home screen. */
	static void assertHomeOpened(Activity activity) {
		// Finishing alone does not pass. The next started activity must also be HomeActivity.
		assertTrue("no home screen", TestSupport.waitFor(() -> activity.isFinishing(), 10000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The device is in Device.db, in Config.woanDeviceList and in the token's server list. */
	static void assertAdded(String id, String password) {
		// Opens Device.db under the same name and version 1. The stored localKey must equal the
		// password typed into the dialog.
		SQLiteDatabase db = new DeviceListDatabaseHelper(context(), "Device.db", null, 1).getReadableDatabase();
		String localKey = new DeviceListDatabaseManager(db).queryLocal(id, "localKey");
		db.close();
		assertEquals(password, localKey);
		List<String> ids = new ArrayList<String>();
		// The ids are gathered into a list so that a failed contains check prints every id
		// present.
		for (WoanDevice d : Config.woanDeviceList) {
			ids.add(d.getID());
		}
		assertTrue(ids + "", ids.contains(id));
		assertTrue(Server.list(TOKEN).contains(id));
	}

	/**
	 * Resolves a string resource, so toast and label text is compared against the app's own
	 * wording.
	 */
	static String toasted(int res) {
		return context().getString(res);
	}

	/** J8: two devices answer the LAN search, both are listed; tapping one and its key adds it. */
	@Test
	public void lanSearchListsDevicesAndAddsTheOneTapped() throws Exception {
		phoneOnWifi("HomeNet");
		// Both devices sit on HomeNet at loopback, so a single search must find the two of them.
		LanDevice.powerOn("GW00000000000001", "gw1234").onNetwork("HomeNet", "127.0.0.1");
		LanDevice.powerOn("PR00000000000002", "pr5678").onNetwork("HomeNet", "127.0.0.1");

		OtherAddByLANActivity lan = Robolectric.buildActivity(OtherAddByLANActivity.class,
				new Intent().putExtra("type", "gateway")).setup().get();
		// The condition never holds, so waitFor runs its full 1.5 s while replies arrive. idleFor
		// then advances the main looper 5 s so that queued list updates run.
		TestSupport.waitFor(() -> false, 1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		ListView list = (ListView) lan.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			listed.add((String) list.getAdapter().getItem(i));
		}
		assertTrue(listed + "", listed.contains("GW00000000000001") && listed.contains("PR00000000000002"));

		// getView builds the row for that device's position. Clicking it must start the password
		// step for the PR device only.
		View row = list.getAdapter().getView(listed.indexOf("PR00000000000002"), null, list);
		row.performClick();
		enterDevicePassword("pr5678");
		assertHomeOpened(lan);
		assertAdded("PR00000000000002", "pr5678");
		// A size of exactly 1 shows that the other listed device was not added along with it.
		assertEquals(1, Config.woanDeviceList.size());
		assertEquals(toasted(R.string.device_add), ShadowToast.getTextOfLatestToast());
	}

	/** J9: the smart-link task puts the device on the home network; its id comes back; the key adds it. */
	@Test
	public void smartLinkConfiguresTheDeviceAndAddsIt() throws Exception {
		phoneOnWifi("HomeNet");
		// Powered on but not placed on a network. The smart-link round itself must move it to
		// HomeNet, which is checked through the server's ssid state.
		LanDevice.powerOn("MC00000000000003", "mc4321");

		OtherSmartLinekActivity smart = Robolectric.buildActivity(OtherSmartLinekActivity.class,
				new Intent().putExtra("type", "menci")).setup().get();
		((EditText) smart.findViewById(R.id.pwd_edit)).setText("homepass");
		smart.findViewById(R.id.confg_btn).performClick();
		assertTrue("no device id", TestSupport.waitFor(() -> passwordDialog() != null, 30000));
		assertEquals("HomeNet", Server.devices.get("MC00000000000003").state.get("ssid"));

		enterDevicePassword("mc4321");
		assertHomeOpened(smart);
		assertAdded("MC00000000000003", "mc4321");
		// Checked after the add: the server must also hold a utc value for the device.
		assertNotNull(Server.devices.get("MC00000000000003").state.get("utc"));
	}

	/**
	 * J11: ConfigMulticast sends SSID and password; the device answers on 6830; its key adds it
	 * (0x26). A camera set up the same way earlier and still on is not the one answering.
	 */
	@Test
	public void multicastConfigSetsUpTheDeviceAndAddsIt() throws Exception {
		phoneOnWifi("HomeNet");
		// An earlier device is configured straight through ConfigMulticast and left powered on.
		// The wait ensures it has registered before the second device exists.
		LanDevice.powerOn("CL00000000000009", "cl1111");
		new ConfigMulticast("HomeNet", "7f000001homepass", 0, 0, 0).startConfig();
		assertTrue(TestSupport.waitFor(() -> Server.devices.containsKey("CL00000000000009"), 5000));
		// The device the screen must end up adding. The checks below name its ML id, not the CL
		// one that is still running.
		LanDevice.powerOn("ML00000000000004", "ml9876");

		ActivityController<WifiConfigActivity> screen = Robolectric.buildActivity(WifiConfigActivity.class,
				new Intent().putExtra("type", "normal")).setup();
		WifiConfigActivity config = screen.get();
		((EditText) config.findViewById(R.id.pwd_edit)).setText("homepass");
		config.findViewById(R.id.confg_btn).performClick();
		assertTrue("no device id", TestSupport.waitFor(() -> passwordDialog() != null, 30000));
		assertEquals("HomeNet", Server.devices.get("ML00000000000004").state.get("ssid"));
		// the time zone goes to the server when the phone has its token (szImei)
		assertNotNull(Server.devices.get("ML00000000000004").state.get("utc"));

		enterDevicePassword("ml9876");
		assertHomeOpened(config);
		assertAdded("ML00000000000004", "ml9876");
		screen.pause().stop().destroy(); // closed as on the phone: its timers and config rounds stop
	}

	/** The phone's part in AP mode: joins the device's access point when the app asks, then goes home. */
	static OtherWifiConfigActivity apSetup(String routerSsid, String id) throws Exception {
		// Fills the router SSID and password on the notice screen, presses its first button and
		// follows to OtherWifiConfigActivity. It then fakes the phone joining the device's access
		// point.
		SetWiFiNoticeActivity notice = Robolectric.buildActivity(SetWiFiNoticeActivity.class,
				new Intent().putExtra("type", "menci")).setup().get();
		((EditText) notice.findViewById(R.id.ssid_edit)).setText(routerSsid);
		((EditText) notice.findViewById(R.id.pwd_edit)).setText("homepass");
		// Picks the first Button found depth-first under the decor view, so a layout change that
		// puts another button earlier would change which one is pressed.
		button((ViewGroup) notice.getWindow().getDecorView()).performClick();
		OtherWifiConfigActivity ap = TestSupport.follow(notice);
		assertNotNull(ap);
		// Delivered by hand so that the screen's window-focus handling runs under Robolectric.
		ap.onWindowFocusChanged(true);

		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		// getLastEnabledNetwork turns non-null once the app asks to enable a network. That request
		// is the sign it wants the access point.
		assertTrue("AP not asked for", TestSupport.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 5000));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Wifi_Doorbell_AP");
		// The connection info now names Wifi_Doorbell_AP, the SSID the app sees after it joins.
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The same network-state broadcast the system sends after a join, carrying a connected
		// Wi-Fi NetworkInfo.
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
		// The device appearing on the server shows that the settings sent over the access point
		// reached it.
		assertTrue("device not set up", TestSupport.waitFor(
				() -> Server.devices.containsKey(id), 10000));
		return ap;
	}

	static Button button(ViewGroup group) {
		// Depth-first search. A Button child is returned at once, and a child group is searched
		// before its later siblings.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			Button b = v instanceof Button ? (Button) v : v instanceof ViewGroup ? button((ViewGroup) v) : null;
			if (b != null) {
				return b;
			}
		}
		// Returned when the whole subtree holds no Button.
		return null;
	}

	/** J10: AP mode: joins Wifi_Doorbell_AP, sends TMS IP/SSID/password, returns home, the key adds it. */
	@Test
	public void accessPointModeSetsUpTheDeviceAndAddsIt() throws Exception {
		phoneOnWifi("HomeNet");
		LanDevice.powerOn("MC00000000000005", "mc5555");
		OtherWifiConfigActivity ap = apSetup("HomeNet", "MC00000000000005");
		assertEquals("HomeNet", Server.devices.get("MC00000000000005").state.get("ssid"));
		phoneOnWifi("HomeNet"); // back on the home network the app switches to

		assertTrue("no password dialog", TestSupport.waitFor(() -> passwordDialog() != null, 30000));
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		// The re-enabled network id must be the one phoneOnWifi derived, the SSID hash masked to
		// its low 8 bits.
		assertEquals(Integer.valueOf("HomeNet".hashCode() & 0xff), shadowOf(wifi).getLastEnabledNetwork().first);
		enterDevicePassword("mc5555");
		assertTrue(TestSupport.waitFor(() -> !Config.woanDeviceList.isEmpty(), 5000));
		// A further 300 ms pause after the list fills, before connect_success is pressed.
		TestSupport.waitFor(() -> false, 300);
		ap.findViewById(R.id.connect_success).performClick();
		assertHomeOpened(ap);
		assertAdded("MC00000000000005", "mc5555");
	}

	/**
	 * AP mode started with Wi-Fi off: the app switches it on and still joins the access point; a
	 * wrong device key (3) gives its toast and the screen goes on to the device list.
	 */
	@Test
	public void accessPointModeFromWifiOffAndWrongKey() throws Exception {
		phoneOnWifi("HomeNet");
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts disabled, so apSetup only passes if the app turns it on itself and still
		// joins the access point.
		wifi.setWifiEnabled(false);
		LanDevice.powerOn("MC00000000000005", "mc5555");
		OtherWifiConfigActivity ap = apSetup("HomeNet", "MC00000000000005");

		assertTrue("no password dialog", TestSupport.waitFor(() -> passwordDialog() != null, 30000));
		// Wi-Fi is off again after the AP round.
		assertTrue(!wifi.isWifiEnabled());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// A connected mobile network is made active instead, so the key check still has
		// connectivity.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		// A wrong key must give the password_err toast, leave the device list empty and set
		// connect_note to apwifipwd_setOK2.
		enterDevicePassword("wrong1");
		assertTrue(TestSupport.waitFor(() -> toasted(R.string.password_err).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(Config.woanDeviceList.isEmpty());
		assertTrue(TestSupport.waitFor(() -> toasted(R.string.apwifipwd_setOK2)
				.equals(((android.widget.TextView) ap.findViewById(R.id.connect_note)).getText().toString()), 5000));
	}

	/** J10 with a device whose id is shorter than 16 characters: the key still adds it. */
	@Test
	public void accessPointModeAddsADeviceWithAShortId() throws Exception {
		phoneOnWifi("HomeNet");
		// The id has 15 characters, one fewer than the other ids in these tests.
		LanDevice.powerOn("MC0000000000006", "mc6666");
		OtherWifiConfigActivity ap = apSetup("HomeNet", "MC0000000000006");
		phoneOnWifi("HomeNet");
		enterDevicePassword("mc6666");
		assertTrue(TestSupport.waitFor(() -> !Config.woanDeviceList.isEmpty(), 5000));
		TestSupport.waitFor(() -> false, 300);
		ap.findViewById(R.id.connect_success).performClick();
		assertHomeOpened(ap);
		assertAdded("MC0000000000006", "mc6666");
	}

	/** J8 while another program holds the reply port: the search ends with an empty list. */
	@Test
	public void lanSearchWithItsReplyPortTaken() throws Exception {
		// Binding UDP 10242 first makes the screen's own bind on it fail.
		DatagramSocket taken = new DatagramSocket(10242);
		try {
			OtherAddByLANActivity lan = Robolectric.buildActivity(OtherAddByLANActivity.class,
					new Intent().putExtra("type", "gateway")).setup().get();
			// handler is private, so it is read by reflection. A queued message with what 1 is the
			// point this test waits for.
			Handler handler = ReflectionHelpers.getField(lan, "handler");
			assertTrue(TestSupport.waitFor(() -> handler.hasMessages(1), 5000));
			// Runs the queued messages so the list reflects the search's outcome, which must be
			// empty.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(0, ((ListView) lan.findViewById(R.id.listview)).getAdapter().getCount());
			// its probes have ended, so they reach no device of a later test
			assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(lan, "ms") != null
					&& ((MulticastSocket) ReflectionHelpers.getField(lan, "ms")).isClosed(), 10000));
		} finally {
			taken.close();
		}
	}

	/**
	 * Leaving the setup screens while they wait: the AP screen closes without waiting for its
	 * worker's pause, and the multicast screen gives its reply port back.
	 */
	@Test
	public void leavingSetupScreensWhileTheyWait() throws Exception {
		phoneOnWifi("HomeNet");
		// Opened directly with the SSID, PWD and type extras, skipping the notice screen.
		ActivityController<OtherWifiConfigActivity> ap = Robolectric.buildActivity(OtherWifiConfigActivity.class,
				new Intent().putExtra("SSID", "HomeNet").putExtra("PWD", "homepass").putExtra("type", "menci")).setup();
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		assertTrue(TestSupport.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 5000));
		// Destroying the screen while it waits must return within 2 s.
		long start = System.currentTimeMillis();
		ap.pause().stop().destroy();
		assertTrue(System.currentTimeMillis() - start < 2000);

		ActivityController<WifiConfigActivity> config = Robolectric.buildActivity(WifiConfigActivity.class,
				new Intent().putExtra("type", "normal")).setup();
		((EditText) config.get().findViewById(R.id.pwd_edit)).setText("homepass");
		config.get().findViewById(R.id.confg_btn).performClick();
		// Recorded now but asserted only after the sender thread is joined.
		boolean opened = TestSupport.waitFor(() -> ReflectionHelpers.getField(config.get(), "mSocket") != null, 5000);
		config.pause().stop().destroy();
		// its reply port is free again: a socket closed while its receive thread waits in it is
		// released when that thread is woken and leaves the receive, a few ms after the close
		boolean portFree = TestSupport.waitFor(() -> portFree(6830), 2000);
		// its sender ends after the round under way, which then reaches no device of a later test;
		// joined before any check, so that a failure here reaches no later case
		Thread sender = ReflectionHelpers.getField(config.get(), "mBroadcastSendThread");
		// The thread is null when the screen never started one. The join is capped at 10 s.
		if (sender != null) {
			sender.join(10000);
		}
		assertTrue(opened);
		assertTrue(portFree);
	}

	/** True when no socket holds the UDP port. */
	static boolean portFree(int port) {
		// Binding succeeds only when no socket holds the port. The probe socket is closed at once,
		// so the check does not keep the port itself.
		try {
			new DatagramSocket(port).close();
			return true;
		} catch (java.net.SocketException e) {
			return false;
		}
	}
}
