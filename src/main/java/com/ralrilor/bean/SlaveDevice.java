/*
 * Plain holder for one subordinate device record: an id, position, name and type as strings, plus
 * an integer bPush. Each field has a getter and a setter with no checks. The strings start as null
 * and bPush starts at zero.
 */
package com.ralrilor.bean;

public class SlaveDevice {
	private String devId;
	private String position;
	private int bPush;
	private String devName;
	private String devType;
	
	public String getDevId() {
		return devId;
	}
	public void setDevId(String devId) {
		this.devId = devId;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public int getbPush() {
		return bPush;
	}
	public void setbPush(int bPush) {
		this.bPush = bPush;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	public String getDevType() {
		return devType;
	}
	public void setDevType(String devType) {
		this.devType = devType;
	}
	
}
