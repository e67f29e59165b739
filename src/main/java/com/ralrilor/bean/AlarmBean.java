/*
 * Holds one alarm entry as an integer position plus four string fields, and lets Android pass it
 * between components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them (the int, then four strings), and CREATOR connects that constructor to
 * the framework's unparcelling.
 */
package com.ralrilor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmBean implements Parcelable {
	private int position = 0;
	private String alarmTime = "";
	private String alarmTag = "";
	private String alarmCircle = "";
	private String alarmSwitch = "";

	public AlarmBean() {
	}

	public AlarmBean(int position, String alarmTime, String alarmTag, String alarmCircle, String alarmSwitch) {
		this.position = position;
		this.alarmTime = alarmTime;
		this.alarmTag = alarmTag;
		this.alarmCircle = alarmCircle;
		this.alarmSwitch = alarmSwitch;
	}

	/**
	 * Must read in the same order as writeToParcel. The parcel carries no field names, so swapping
	 * two readString calls would silently put one field's text into another.
	 */
	public AlarmBean(Parcel in) {
		position = in.readInt();
		alarmTime = in.readString();
		alarmTag = in.readString();
		alarmCircle = in.readString();
		alarmSwitch = in.readString();
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getAlarmTag() {
		return alarmTag;
	}

	public void setAlarmTag(String alarmTag) {
		this.alarmTag = alarmTag;
	}

	public String getAlarmCircle() {
		return alarmCircle;
	}

	public void setAlarmCircle(String alarmCircle) {
		this.alarmCircle = alarmCircle;
	}

	public String getAlarmSwitch() {
		return alarmSwitch;
	}

	public void setAlarmSwitch(String alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Zero means the parcel holds no file descriptors or other special objects.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
		dest.writeString(alarmTime);
		dest.writeString(alarmTag);
		dest.writeString(alarmCircle);
		dest.writeString(alarmSwitch);
	}

	/**
	 * Required by the Parcelable contract. The framework finds this static field by name, so it
	 * must stay public and be named CREATOR.
	 */
	public static final Creator<AlarmBean> CREATOR = new Creator<AlarmBean>() {
		public AlarmBean[] newArray(int size) {
			return new AlarmBean[size];
		}

		public AlarmBean createFromParcel(Parcel in) {
			return new AlarmBean(in);
		}
	};
}
