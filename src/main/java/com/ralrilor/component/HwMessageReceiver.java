/*
 * Receives push payloads through the HMS PushReceiver base class, turns each one into a
 * notification and keeps the local push service running. onPushMsg decodes the bytes as UTF-8 JSON
 * and uses parseMsg to fill mTitle and mContent. It then URL-decodes the content, starts
 * pushService if it is not running, and routes the message, by content or by numeric title, to a
 * matching Function parse and create pair. Each path ends by handing the raw message to the base
 * class. onToken saves a new token to shared preferences and sends it to the server tagged "HW".
 */
package com.ralrilor.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.ralrilor.application.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HwMessageReceiver extends PushReceiver{

	private String TAG = "MessageReceiver";
	private String mTitle, mContent;
	
	/**
	 * Fills mTitle and mContent from the top-level "title" and "content" keys. On malformed JSON
	 * or a missing key, it logs the error and leaves both fields holding their previous values.
	 */
	private void parseMsg(String json){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			mTitle = jsonObject.getString("title");
			mContent = jsonObject.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		}
	}

	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		super.onEvent(context, event, extras);
	}
	
	@Override
	public void onPushState(Context context, boolean pushState) {
		super.onPushState(context, pushState);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		try {
			String content = new String(msg, "UTF-8");
			parseMsg(content);
			// This decoded copy is only logged; the routing below uses the separately decoded
			// mContent.
			content = URLDecoder.decode(content, "UTF-8");
			Log.i(TAG, content);
			// Without a title or content there is nothing to route, so the message goes straight
			// to the base class.
			if(TextUtils.isEmpty(mTitle)){
				return super.onPushMsg(context, msg, bundle);
			}
			Log.i(TAG, "mTitle:"+mTitle);
			if(TextUtils.isEmpty(mContent)){
				return super.onPushMsg(context, msg, bundle);
			}
			// For example, a content value of "antitheft%3A1" becomes "antitheft:1" before
			// routing.
			mContent = URLDecoder.decode(mContent, "UTF-8");
			Log.i(TAG, "mContent:"+mContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// A '%' not followed by two hex digits: the payload can't be read, so it is dropped.
			return super.onPushMsg(context, msg, bundle);
		}
		// Each push doubles as a keep-alive check: if pushService is not running, it is started
		// here before the message is handled.
		boolean ret = Function.isServiceExisted(context, pushService.class.getName());
		if(!ret){
	     	
			Log.i("keeplive", "pushService is killed.");
			//将pushService启动起来
			Intent stickService = new Intent(context, pushService.class);
			context.startService(stickService);
	     }  
		else{	
			Log.i("keeplive", "pushService is alive.");
		}

		// Content is checked before the title, so any content containing "antitheft" takes this
		// path whatever the title says. This branch passes the receiver's context, while the
		// branches below use the application context.
		if(mContent.contains("antitheft")){//防拆消息
			MsgPush msgPush = Function.parseAntitheft(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");
				// 发送通知
				Function.createAntitheft(msgPush, context);
			}else{
				Log.i(TAG, "msgPush null");
			}
			return super.onPushMsg(context, msg, bundle);
		}
		
		// The title must be a decimal number, else the message is dropped. Commands not listed
		// below produce no notification.
		int cmd;
		try {
			// For example, the title "57" parses to 57 and selects the infrared branch, while
			// "57a" throws and returns early.
			cmd = Integer.parseInt(mTitle);
		} catch (NumberFormatException e) {
			return super.onPushMsg(context, msg, bundle);
		}
		//推送呼叫消息
		if(cmd == 50){
			Log.i(TAG, "推送res="+mContent);
			MsgPush msgPush = Function.parseCall(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");
				// 发送通知
				Function.createCall(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 57){//推送红外消息
			Log.i(TAG, "红外res="+mContent);
			MsgPush msgPush = Function.parseIR(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");
				// 发送通知
				Function.createIR(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 60){//推送移动侦测消息
			Log.i(TAG, "移动侦测res="+mContent);
			// Motion messages are parsed with parseIR, the same parser as the infrared branch;
			// they differ only in the notification builder that is called.
			MsgPush msgPush = Function.parseIR(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");
				// 发送通知
				Function.createMotion(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 56){//推送设备电量低消息
			MsgPush msgPush = Function.parseBattery(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");
				// 发送通知
				Function.createDevBattery(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 80){//推送从设备门禁消息
			MsgPush msgPush = Function.parseMcEvent(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");

				// 发送通知
				Function.createMcEvent(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 81){//推送从设备电量低
			// This branch and the 197 branch call builders that take only the parsed message and
			// no context.
			MsgPush msgPush = Function.parseMcBattery(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");

				// 发送通知
				Function.createMcBattery(msgPush);
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 165){//推送网关上下线消息
			MsgPush msgPush = Function.parseGwEvent(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");

				// 发送通知
				Function.createGwEvent(msgPush, MyApplication.getAppContext());
			}else{
				Log.i(TAG, "msgPush null");
			}
		}else if(cmd == 197){//推送设备升级消息
			MsgPush msgPush = Function.parseDevUpdate(mContent);
			if(msgPush != null){
				Log.i(TAG, "msgPush is not null");

				// 发送通知
				Function.createDevUpdate(msgPush);
			}else{
				Log.i(TAG, "msgPush null");
			}
		}
		return super.onPushMsg(context, msg, bundle);
	}

	@Override
	public void onToken(Context context, String token, Bundle bundle) {
		super.onToken(context, token, bundle);
		// MODE_MULTI_PROCESS asks for the file to be reloaded across the app's processes. commit
		// writes synchronously, so the token is stored before it is sent.
		SharedPreferences sharedPreferences = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("HwToken", token);
        editor.commit();
		String result = Function.sendToken(context, token, "HW");
		String log;
		// Success is judged only by the reply text containing a result element equal to 0. A null
		// reply counts as a failure and is logged with the result.
		if(result != null && result.contains("<result>0</result>")){
			log="Send token success";
		}else{
			log="Send token fail---result="+result;
		}
		Log.i(TAG, "onToken:"+ log);
	}
}
