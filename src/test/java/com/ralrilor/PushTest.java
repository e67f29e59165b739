package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.ralrilor.activity.HomeActivity;
import com.ralrilor.component.GuardpushService;
import com.ralrilor.component.OnePixelActivity;
import com.ralrilor.component.pushService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.hostSetup();
		app = RuntimeEnvironment.getApplication();
	}

	/** Creates the service the program asked the system to start last, as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Service> ServiceController<T> startNextService() throws Exception {
		Intent next = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull("no service started", next);
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildService(cls, next).create().startCommand(0, 1);
	}

	/** J22: the home screen starts pushService, which starts its guard; each restarts the other. */
	@Test
	public void keepAlivePairRestartsEachOther() throws Exception {
		Robolectric.buildActivity(HomeActivity.class).setup();
		ServiceController<pushService> push = startNextService();
		assertEquals(pushService.class, push.get().getClass());
		ServiceController<GuardpushService> guard = startNextService();
		assertEquals(GuardpushService.class, guard.get().getClass());
		assertNull(Shadows.shadowOf(app).getNextStartedService());

		push.destroy();
		ShadowLooper.idleMainLooper();
		push = startNextService();
		assertEquals(pushService.class, push.get().getClass());
		Shadows.shadowOf(app).clearStartedServices();

		guard.destroy();
		ShadowLooper.idleMainLooper();
		Intent restart = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GuardpushService.class.getName(), restart.getComponent().getClassName());
	}

	/** J22: screen off opens the one-pixel window; screen on closes it. */
	@Test
	public void screenOffOpensOnePixelWindowAndScreenOnClosesIt() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		OnePixelActivity pixel = TestSupport.follow(home);
		assertNotNull(pixel);
		assertEquals(1, pixel.getWindow().getAttributes().width);
		assertTrue(!pixel.isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertTrue(pixel.isFinishing());
	}
}
