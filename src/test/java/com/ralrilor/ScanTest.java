/*
 * Tests the add-device chooser and the QR scan screen under Robolectric. setUp stores the phone's
 * token and server address in the sanzhonghuichuang preferences, reports a camera flash, grants
 * the camera permission and silences the ringer. The chooser test clicks each option and reads the
 * started intent through opens. The scan tests build MipCaptureActivity, call surfaceCreated so
 * the screen opens its camera, and feed frames that frame draws through the shadow camera's
 * preview callback. They then answer the password dialog with LanTest helpers and check the
 * server's records and the local device list.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cylatro.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrilor.activity.AddDeviceActivity;
import com.ralrilor.activity.AddDeviceManullyActivity;
import com.ralrilor.activity.AddDeviceTypeActivity;
import com.ralrilor.activity.AddGwDeviceActivity;
import com.ralrilor.activity.AddMcDeviceActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.application.Config;
import com.ralrilor.zxing.CameraManager;

import standin.Server;

/** J6 (the add-device chooser) and J7 (adding by QR scan or typed id). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		// commit writes synchronously, so the token and server address are stored before the first
		// activity is built.
		LanTest.context().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit()
				.putString("szImei", LanTest.TOKEN).putString("TMS_IP", Config.serverip).commit();
		// Reporting a flash feature lets the flashlight button switch the camera to torch mode in
		// qrScanAddsTheDevice.
		shadowOf(LanTest.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Clears toasts left by earlier tests so that getTextOfLatestToast reflects only this
		// test.
		ShadowToast.reset();
		// the phone is on silent, so the scan screen plays no beep (closing the beep's
		// AssetFileDescriptor needs java.io opened to Robolectric on this JDK)
		((AudioManager) LanTest.context().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/** Clicks the view and returns the screen it asked for: class and "type" extra. */
	static String opens(Activity from, int id) {
		from.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so consecutive calls each see
		// their own click. It returns null, and the next line throws, when the click started
		// nothing.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Keeps only the part of the class name after the last dot. A missing "type" extra prints
		// as null, as for AddMcDeviceActivity.
		return next.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + next.getStringExtra("type");
	}

	/** J6: each choice opens its next screen with its type. */
	@Test
	public void chooserOpensEachScreenWithItsType() {
		Activity chooser = Robolectric.buildActivity(AddDeviceTypeActivity.class).setup().get();
		assertEquals("AddDeviceActivity:normal", opens(chooser, R.id.add_doorbell));
		assertEquals("AddDeviceActivity:wifi_door", opens(chooser, R.id.add_wifi_doorbell));
		assertEquals("AddDeviceActivity:camera", opens(chooser, R.id.add_camera));
		assertEquals("AddGwDeviceActivity:gateway", opens(chooser, R.id.add_gateway));
		assertEquals("AddGwDeviceActivity:pir", opens(chooser, R.id.add_alarm));
		// The door-contact choice starts its screen with no type extra, yet that screen's own
		// options then pass "menci".
		assertEquals("AddMcDeviceActivity:null", opens(chooser, R.id.add_menci));

		Activity bell = Robolectric.buildActivity(AddDeviceActivity.class,
				new Intent().putExtra("type", "camera")).setup().get();
		assertEquals("WifiConfigActivity:camera", opens(bell, R.id.ll_smart_match));
		assertEquals("MipCaptureActivity:camera", opens(bell, R.id.ll_scan_add));

		Activity gw = Robolectric.buildActivity(AddGwDeviceActivity.class,
				new Intent().putExtra("type", "pir")).setup().get();
		assertEquals("OtherSmartLinekActivity:pir", opens(gw, R.id.ll_smart_match));
		assertEquals("OtherAddByLANActivity:pir", opens(gw, R.id.ll_lan_search));
		assertEquals("SetWiFiNoticeActivity:pir", opens(gw, R.id.ll_ap_match));
		assertEquals("MipCaptureActivity:pir", opens(gw, R.id.ll_scan_add));

		Activity mc = Robolectric.buildActivity(AddMcDeviceActivity.class).setup().get();
		assertEquals("OtherSmartLinekActivity:menci", opens(mc, R.id.ll_smart_match));
		assertEquals("OtherAddByLANActivity:menci", opens(mc, R.id.ll_lan_search));
		assertEquals("SetWiFiNoticeActivity:menci", opens(mc, R.id.ll_ap_match));
		chooser.findViewById(R.id.ll_back).performClick();
		assertTrue(chooser.isFinishing());
	}

	/** The system's part: the preview surface is created; returns the camera the screen opened. */
	static Camera surfaceCreated(MipCaptureActivity scan) {
		SurfaceView view = (SurfaceView) scan.findViewById(R.id.preview_view);
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// Calls every registered callback with the fake holder, as the system would when the
			// preview surface appears. The screen opens its camera in response.
			callback.surfaceCreated(holder);
		}
		// The camera is read from CameraManager's private "camera" field by reflection. A null
		// field fails the test with "camera not opened".
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		assertNotNull("camera not opened", camera);
		return camera;
	}

	/** A preview frame (NV21) showing the text as a QR code made with zxing's writer; blank for null. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
		// 3/2 bytes per pixel. A 640x480 preview takes 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Luma is filled with 0xff (white) and chroma with 128 (no colour), so a null text gives a
		// blank white frame.
		Arrays.fill(nv21, (byte) 0xff);
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		if (text != null) {
			// The code spans three quarters of the shorter side and is centred. For 640x480 that
			// gives side 360, left 140 and top 60.
			int side = Math.min(size.width, size.height) * 3 / 4;
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (size.width - side) / 2;
			int top = (size.height - side) / 2;
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					// Only luma bytes are written: set modules become 0 (black) and the rest 0xff.
					nv21[(top + y) * size.width + left + x] = qr.get(x, y) ? 0 : (byte) 0xff;
				}
			}
		}
		return nv21;
	}

	/**
	 * J7: from the chooser to the scan screen; the flashlight toggles; a QR frame of a known id
	 * asks for the password, a 3-character one is refused, the right one adds the device and opens
	 * home; scanning it again gives device_exist.
	 */
	@Test
	public void qrScanAddsTheDevice() throws Exception {
		// The device is registered with its password first. The chooser path then leads through
		// the doorbell screen to the scan screen.
		Server.device("ML00000000000011", "ml1111");
		Activity chooser = Robolectric.buildActivity(AddDeviceTypeActivity.class).setup().get();
		chooser.findViewById(R.id.add_doorbell).performClick();
		Activity bell = TestSupport.follow(chooser);
		bell.findViewById(R.id.ll_scan_add).performClick();
		MipCaptureActivity scan = TestSupport.follow(bell);
		Camera camera = surfaceCreated(scan);

		// Two clicks switch the flash to torch and back to off, as read from the camera's
		// parameters.
		scan.findViewById(R.id.flashlight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		scan.findViewById(R.id.flashlight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		// A blank frame decodes to nothing, so after 300 ms there is still no password dialog.
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		TestSupport.waitFor(() -> false, 300);
		assertTrue(LanTest.passwordDialog() == null);
		shadowOf(camera).invokePreviewCallback(frame(camera, "ML00000000000011"));
		assertTrue("not decoded", TestSupport.waitFor(() -> LanTest.passwordDialog() != null, 5000));
		((EditText) LanTest.passwordDialog().getWindow().findViewById(R.id.input_device_pwd)).setText("ml1");
		LanTest.passwordDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		assertEquals(LanTest.toasted(R.string.password_length_err), ShadowToast.getTextOfLatestToast());
		assertTrue(Server.list(LanTest.TOKEN).isEmpty());

		LanTest.enterDevicePassword("ml1111");
		LanTest.assertHomeOpened(scan);
		LanTest.assertAdded("ML00000000000011", "ml1111");
		assertEquals("127.0.0.1", Server.devices.get("ML00000000000011").state.get("pushIP"));
		assertNotNull(Server.devices.get("ML00000000000011").state.get("utc"));

		// A fresh scan screen of type "normal" that reads the same id finishes with device_exist,
		// and the list still holds one device.
		MipCaptureActivity again = Robolectric.buildActivity(MipCaptureActivity.class,
				new Intent().putExtra("type", "normal")).setup().get();
		Camera camera2 = surfaceCreated(again);
		shadowOf(camera2).invokePreviewCallback(frame(camera2, "ML00000000000011"));
		assertTrue(TestSupport.waitFor(() -> again.isFinishing(), 5000));
		assertEquals(LanTest.toasted(R.string.device_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Config.woanDeviceList.size());
	}

	/** J7, a QR code of the id and a check code: a wrong check code is refused, the right one adds the id. */
	@Test
	public void qrCodeWithCheckCodeAddsTheDevice() throws Exception {
		// With check set, the first scanned text, which differs only in its last character, is
		// refused with add_err, while the second adds the device. Each round uses a new scan
		// screen and waits up to 10 s for it to finish.
		Server.device("CL9A4D2E7F1B6C08", "cl7777").check = "QZ7K1";
		for (String code : new String[] { "CL9A4D2E7F1B6C08QZ7K2", "CL9A4D2E7F1B6C08QZ7K1" }) {
			MipCaptureActivity scan = Robolectric.buildActivity(MipCaptureActivity.class,
					new Intent().putExtra("type", "camera")).setup().get();
			Camera camera = surfaceCreated(scan);
			shadowOf(camera).invokePreviewCallback(frame(camera, code));
			LanTest.enterDevicePassword("cl7777");
			assertTrue(TestSupport.waitFor(() -> scan.isFinishing(), 10000));
		}
		assertTrue(ShadowToast.showedToast(LanTest.toasted(R.string.add_err)));
		LanTest.assertAdded("CL9A4D2E7F1B6C08", "cl7777");
	}

	/** J7, manual entry: `hand` opens AddDeviceManullyActivity; the typed id is added as a scanned one. */
	@Test
	public void typedIdAddsTheDevice() throws Exception {
		Server.device("MC00000000000012", "mc2222");
		MipCaptureActivity scan = Robolectric.buildActivity(MipCaptureActivity.class,
				new Intent().putExtra("type", "menci")).setup().get();
		// The hand button finishes the scan screen and opens manual entry. The typed id goes to a
		// new MipCaptureActivity, which asks for the password just as a scan does.
		scan.findViewById(R.id.hand).performClick();
		assertTrue(scan.isFinishing());
		AddDeviceManullyActivity manual = TestSupport.follow(scan);
		((EditText) manual.findViewById(R.id.device_id_edit)).setText("MC00000000000012");
		LanTest.button((android.view.ViewGroup) manual.getWindow().getDecorView()).performClick();
		MipCaptureActivity typed = TestSupport.follow(manual);

		LanTest.enterDevicePassword("mc2222");
		LanTest.assertHomeOpened(typed);
		LanTest.assertAdded("MC00000000000012", "mc2222");
	}
}
