/*
 * Stand-in (not the real push library, which no registry reached here serves): a BroadcastReceiver
 * that hands a push intent to the overridable callbacks, as the push service would.
 *   com.huawei.android.push.intent.REGISTRATION  String extra "device_token"  -> onToken
 *   com.huawei.android.push.intent.RECEIVE       byte[] extra "msg_data"      -> onPushMsg
 *   com.huawei.android.push.intent.CLICK         String extra "event" (an Event name) -> onEvent
 *   com.huawei.intent.action.PUSH_STATE          boolean extra "push_state"   -> onPushState
 * The whole intent's extras go along as the Bundle.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
	public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
	public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if (ACTION_TOKEN.equals(action)) {
			onToken(context, extras.getString("device_token"), extras);
		} else if (ACTION_PUSH_MESSAGE.equals(action)) {
			byte[] msg = extras.getByteArray("msg_data");
			if (msg != null) {
				onPushMsg(context, msg, extras);
			}
		} else if (ACTION_CLICK.equals(action)) {
			onEvent(context, Event.valueOf(extras.getString("event", Event.NOTIFICATION_OPENED.name())), extras);
		} else if (ACTION_PUSH_STATE.equals(action)) {
			onPushState(context, extras.getBoolean("push_state"));
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public void onPushState(Context context, boolean pushState) {
	}
}
