/*
 * Plain holder of four String fields with no logic. Nothing here parses or checks values, so the
 * "date#time" split happens in the code that fills it, and any field left unset stays null.
 */
package com.ralrilor.bean;

/**
 * One event of a door contact, PIR or gateway as the record screens list it: the date and time
 * split from the server's "date#time", the event code, and (gateways) the sub-device's name.
 */
public class MenciRecord {
	private String date;
	private String time;
	private String event;
	private String name;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
