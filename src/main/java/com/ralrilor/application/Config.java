package com.ralrilor.application;

import java.util.ArrayList;

/**
 * Process-wide settings; account and password stay empty until set.
 */
public class Config {
	
	public static String serverip = "203.0.113.10";
	
	public static String broadcastip = "255.255.255.255"; //UDP broadcast address of the LAN search and Wi-Fi setup packets
	
	public static String apptype = "woannew"; //服务器参数  各系统以自己的名称
	
	public static String account=""; //用户名
	
	public static String password="";//密码
	
	/**
	 * Filled from the device list the server returns.
	 */
	public static ArrayList<WoanDevice> woanDeviceList=new ArrayList<WoanDevice>(); //自建服务器返回的列表
	
	public static String APP_ID = "YOUR_XIAOMI_APP_ID";//小米 appid

	public static String APP_KEY = "YOUR_XIAOMI_APP_KEY";//小米 appkey
	
	//推送类型
	public static String PUSH_TPYE1 = "XM";//小米推送
	public static String PUSH_TYPE2 = "HW";//华为推送
	public static String PUSH_TYPE3 = "GCM";//google推送
	public static String PUSH_NAME1 ="XM";
	public static String PUSH_NAME2 ="HW";
	public static String PUSH_NAME3 ="SELF";
	public static String PUSH_NAME4 ="GOOGLE";
	
}
