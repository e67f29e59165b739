/*
 * On screen off, launches OnePixelActivity in a new task. On screen on or on unlock, it broadcasts
 * the "OnePixelActivityFinish" action for any listener of that action.
 */
package com.ralrilor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnePixelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
		
		if(intent.getAction().equals("android.intent.action.SCREEN_OFF"))		
		{
		      Intent in = new Intent(context,OnePixelActivity.class);
		      // Needed because a receiver's context is not an activity, so starting an activity
		      // from it requires a new task.
		      in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      context.startActivity(in);
		}
		else if(intent.getAction().equals("android.intent.action.SCREEN_ON"))
		{
		      context.sendBroadcast(new Intent("OnePixelActivityFinish"));
		}
		else if(intent.getAction().equals("android.intent.action.USER_PRESENT"))
		{
		      // 解锁
			context.sendBroadcast(new Intent("OnePixelActivityFinish"));
		}
	}

}
