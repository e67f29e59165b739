/*
 * Carries the fields of one parsed push message, such as device ids, name, type, time, battery,
 * event and user details, and is Serializable so it can be placed in intents or bundles. Five
 * constructors cover different message shapes, and each fills only its own subset of fields. All
 * other fields stay as empty strings, so a getter returns null only if a null argument was passed
 * in. There are no setters, so the fields do not change after construction.
 */
package com.ralrilor.component;

import java.io.Serializable;

public class MsgPush implements Serializable{
	private String DevID = "";
	private String DevDID = "";
	private String DevType = "";
	private String DevName = "";
	private String TIME = "";
	private String DevBattery = "";
	private String Message = "";
	private String UserName = "";
	private String KeyType = "";
	private String Event = "";
	private String Etype = "";
	
	/**
	 * Event-style message: device, event text and time.
	 */
	public MsgPush(String devID, String event, String time){
		this.DevID = devID;
		this.Event = event;
		this.TIME = time;
	}
	
	public MsgPush(String devID, String devName, String time, String devBattery){
		this.DevID = devID;
		this.DevName = devName;
		this.DevBattery = devBattery;
		this.TIME = time;
	}
	
	/**
	 * Here time is the last argument, but in the four-argument constructor it is third, so callers
	 * must follow each signature's own order.
	 */
	public MsgPush(String devId, String event, String Etype, String devBattery, String time) {
		Event = event;
		DevID = devId;
		DevBattery = devBattery;
		this.Etype = Etype;
		TIME = time;
	}

	public MsgPush(String devID, String devDID, String devType, String devName,
                   String time, String message){
		this.DevID = devID;
		this.DevDID = devDID;
		this.DevType = devType;
		this.DevName = devName;
		this.TIME = time;
		this.Message = message;
	}
	
	public MsgPush(String devID, String devDID, String devType, String devName,
                   String time, String userName, String keyType){
		this.DevID = devID;
		this.DevDID = devDID;
		this.DevType = devType;
		this.DevName = devName;
		this.TIME = time;
		this.UserName = userName;
		this.KeyType = keyType;
	}
	
	public String getDevID(){
		return this.DevID;
	}
	
	public String getDevDID(){
		return this.DevDID;
	}
	
	public String getDevType(){
		return  this.DevType;
	}
	
	public String getDevName(){
		return this.DevName;
	}
	
	public String getTIME(){
		return this.TIME;
	}
	
	public String getDevBattery(){
		return this.DevBattery;
	}
	
	public String getMessage(){
		return this.Message;
	}
	
	public String getUserName(){
		return this.UserName;
	}
	
	public String getKeyType(){
		return this.KeyType;
	}
	
	public String getEvent(){
		return this.Event;
	}
	
	public String getEtype(){
		return this.Etype;
	}
}
