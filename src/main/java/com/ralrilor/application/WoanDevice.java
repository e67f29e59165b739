/*
 * Holds the string fields that describe one device, as kept in the static Config.woanDeviceList.
 * Every accessor is a plain field read or write, except setNAME and setLocalName, which URL-decode
 * their input as GB2312 before storing it.
 */
package com.ralrilor.application;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WoanDevice {			//用来描述连接之后的设备
	/**
	 * Accessed through getVersion and setVersion. The capitalised field name is assigned without
	 * this in setVersion.
	 */
	private String Version;

	private String id;							//在数据库中的位置

	private String name;						//设备名称

	private String did;							//DID码

	private String devtype;						//设备类型

	private String bind;						//绑定

	private String gateway;

	private String devstatus;					//状态
	
	private String devKey;						//设备Key
	private String check;						//检验值校验
	private String localKey;					//本地key
	private String localName;					//本地name
	
	private String push;						//推送服务器类型

	public String getPush() {
		return push;
	}

	public void setPush(String push) {
		this.push = push;
	}

	public String getLocalKey() {
		return localKey;
	}

	public void setLocalKey(String localKey) {
		this.localKey = localKey;
	}

	public String getCheck() {
		return check;
	}

	public void setCheck(String check) {
		this.check = check;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * The argument must not be null, because it is passed to URLDecoder.decode unchecked.
	 */
	public void setLocalName(String localName) {
		try {
			// %XX escapes are read as GB2312 bytes and '+' becomes a space. A malformed escape
			// (a lone '%') or an unsupported GB2312 keeps the raw value.
			localName = URLDecoder.decode(localName, "gb2312");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		this.localName = localName;
	}

	public void setID(String value){
		this.id=value;
	}
	
	public void setNAME(String value){
		// A null name is stored as null without decoding. A "+" becomes a space, so "cam+1" is
		// stored as "cam 1".
		if(value!=null){
			try {
				// Only UnsupportedEncodingException is caught here. A malformed escape such as a
				// trailing "%" throws IllegalArgumentException to the caller, whereas setLocalName
				// keeps the raw value in that case.
				value=URLDecoder.decode(value,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.name=value;
		}else
			this.name=null;
	}
	
	public void setDID(String value){
		this.did=value;
	}
	
	public void setTYPE(String value){
		this.devtype=value;
	}
	
	public void setBIND(String value){
		this.bind=value;
	}
	
	public void setGATE(String value){
		this.gateway=value;
	}
	
	public void setSTATUS(String value){
		this.devstatus=value;
	}

	public String getNAME(){
		return name;
	}
	
	public String getID(){
		return id;
	}
		
	
	public String getDID(){
		return did;
	}
	
	
	public String getTYPE(){
		return devtype;
	}
	
	public String getBIND(){
		return bind;
	}

	public String getGATE(){
		return gateway;
	}
	
	public String getSTATUS(){
		return devstatus;
	}

	public String getDevKey() {
		return devKey;
	}

	public void setDevKey(String devKey) {
		this.devKey = devKey;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}
	
}
