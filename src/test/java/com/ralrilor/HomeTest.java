package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.cylatro.ralrilor.R;
import com.ralrilor.activity.AppSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		TestSupport.hostSetup();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** J5: the switches store their flags, a picked ringtone is stored, the version page shows it. */
	@Test
	public void appSettingsStoreFlagsAndRingtoneAndShowVersion() {
		AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertEquals(R.drawable.switch_on, image(settings, R.id.img_voice_switch));
		settings.findViewById(R.id.img_voice_switch).performClick();
		settings.findViewById(R.id.img_vibrate_switch).performClick();
		assertFalse(prefs().getBoolean("voiceNotice", true));
		assertFalse(prefs().getBoolean("vibrateNotice", true));
		assertEquals(R.drawable.switch_off, image(settings, R.id.img_vibrate_switch));

		settings.findViewById(R.id.set_push_ring).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		assertEquals(picked.toString(), prefs().getString("mCustomRingtone", null));
		assertEquals(settings.getString(R.string.ring_success), ShadowToast.getTextOfLatestToast());

		// opened again: the stored flags show, and the picker starts on the stored ringtone
		AppSettingActivity again = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertEquals(R.drawable.switch_off, image(again, R.id.img_voice_switch));
		again.findViewById(R.id.set_push_ring).performClick();
		assertEquals(picked, shadowOf(again).getNextStartedActivityForResult().intent
				.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

		again.findViewById(R.id.app_version_info).performClick();
		Activity version = TestSupport.follow(again);
		assertEquals("V1.0", ((TextView) version.findViewById(R.id.versionName)).getText().toString());
	}
}
