/*
 * Finds devices on the local network and adds a chosen one to the user's account. On start, one
 * thread listens on UDP port 10242 for five seconds while another sends probes to port 10241.
 * Replies that carry a GID tag become the list entries. Tapping an entry asks for a password,
 * which is sent with the id to the server address saved in shared preferences. An add or password
 * result then fetches the account's device list, saves new devices locally and returns to
 * HomeActivity. Worker threads never touch views: they post the MSG_ codes below to the handler,
 * which runs on the main thread.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OtherAddByLANActivity extends Activity
{
	/**
	 * Codes that worker threads post to the handler; each case decides whether to toast, finish
	 * the screen or start the next request.
	 */
	private static final int MSG_SHOW_LIST = 0;
	private static final int MSG_TIME_OUT = 1;
	private static final int MSG_IMEI_ERR = 2;
	private static final int MSG_TMS_ERR = 3;
	private static final int MSG_LOGIN_ERR = 4;
	private static final int MSG_ADD_ERR = 5;
	private static final int MSG_ADD_ERR0 = 6;
	private static final int MSG_ADD_ALREADY = 7;
	private static final int MSG_ADD_PWD_ERR = 8;
	private static final int MSG_ADD_SUCCESS = 9;
	private static final int MSG_LOGIN_SUCCESS = 10;
	private static final int MSG_LOGIN_FAIL = 11;
	/**
	 * Sender socket; each sendUDPBroast thread creates its own and closes it in its finally block.
	 */
	private MulticastSocket ms;


	private ListView listView;
	private IDAdapter adapter;
	/**
	 * Filled by the receiver thread and shown by IDAdapter once MSG_SHOW_LIST runs; may hold
	 * duplicates until then.
	 */
	private ArrayList<String> idList;
	/**
	 * Loaded from preferences in getDeviceList, used as the base number for new local names, and
	 * raised by exactly one and saved back on MSG_LOGIN_SUCCESS.
	 */
	private int deviceCount = 0;
	/**
	 * Last password the dialog accepted; parseXmlGetDevice stores it as the local key of newly
	 * saved devices.
	 */
	private String password;


	/**
	 * Volatile because the main thread clears it (timeout, refresh, destroy) while the receiver
	 * thread polls it.
	 */
	private volatile boolean isReceive= true;
	private  String type;
	/**
	 * Receiver socket on port 10242; closing it from another thread makes a blocked receive throw,
	 * so the loop gets to recheck isReceive.
	 */
	private MulticastSocket socket;
	public static DeviceListDatabaseHelper dbHelper;

	
	/**
	 * Created on the main thread during construction, so every case runs there and may touch views
	 * and dialogs.
	 */
	private Handler handler = new Handler() {


		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {


			case MSG_SHOW_LIST:
				if(loadingDlg != null){
					// When the screen is already finishing, the break skips both the dismiss and
					// the list update.
					if(OtherAddByLANActivity.this.isFinishing()){
							break;
					}	
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// Keeps the first occurrence of each id in arrival order, e.g. [A, B, A] becomes
				// [A, B], before a fresh adapter is bound.
				idList = removeDuplicate(idList);
				adapter = new IDAdapter();
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case MSG_TIME_OUT:
			{
				// Clearing the flag alone cannot end a receive that is blocked; closing the socket
				// makes receive throw, the swallowed exception leaves result null, and the loop
				// condition then stops the thread.
				isReceive = false;
				if (socket != null)
					socket.close();
				handler.sendEmptyMessage(MSG_SHOW_LIST);
				break;
			}
			case MSG_IMEI_ERR:
				Toast.makeText(OtherAddByLANActivity.this, R.string.dialog_permission_hint,Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_TMS_ERR:
				Toast.makeText(OtherAddByLANActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOGIN_ERR:
				if(loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(OtherAddByLANActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ERR:
				if(loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(OtherAddByLANActivity.this, R.string.add_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ERR0:
				if(loadingDlg != null)
					loadingDlg.dismiss();
				break;
			case MSG_ADD_ALREADY:
				Toast.makeText(OtherAddByLANActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_PWD_ERR:
				// Remembers which toast MSG_LOGIN_SUCCESS shows after the device list refresh: 3
				// for the password result, 0 for a plain add.
				addSuccessTepy = 3;
				getDeviceList();
				break;
			case MSG_ADD_SUCCESS:
				addSuccessTepy = 0;
				getDeviceList();
				break;
			case MSG_LOGIN_SUCCESS:
				if(loadingDlg != null)
					loadingDlg.dismiss();

				if(addSuccessTepy == 0)
					Toast.makeText(OtherAddByLANActivity.this, R.string.device_add,Toast.LENGTH_SHORT).show();


				if(addSuccessTepy == 3)
					Toast.makeText(OtherAddByLANActivity.this, R.string.password_err, Toast.LENGTH_SHORT).show();


				// The count kept in memory is what gets saved, so devices counted inside
				// parseXmlGetDevice add nothing here beyond this single increment.
				deviceCount++;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();

				// Finishing first removes this screen; FLAG_ACTIVITY_CLEAR_TOP then pops any
				// activities above an existing HomeActivity instance.
				finish();

				Intent intent = new Intent();
				intent.setClass(OtherAddByLANActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				startActivity(intent);
				break;
			
			case MSG_LOGIN_FAIL:
				if(loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(OtherAddByLANActivity.this, R.string.login_loginERR,Toast.LENGTH_SHORT).show();
				finish();
				
				break;
			}
		}
	};
	/**
	 * Written only by the MSG_ADD_PWD_ERR and MSG_ADD_SUCCESS cases and read by MSG_LOGIN_SUCCESS;
	 * defaults to 0.
	 */
	private int addSuccessTepy;


	public void goBack(View view) {
		finish();
	}
	/**
	 * showLoading replaces this each time, and the handler cases null-check it because some paths
	 * clear it.
	 */
	private LoadingDialog loadingDlg = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_add_by_lan);
		// From Lollipop the layout draws under a transparent status bar; on KitKat the bar is made
		// translucent instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}

		// Pushes the title bar down by the status bar height so it is not drawn beneath the bar.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		MyApplication.getInstance().addActivity(this);

		listView = (ListView) findViewById(R.id.listview);

		idList = new ArrayList<String>();
		type = getIntent().getStringExtra("type");
		showLoading(getString(R.string.loading));
		// The listener thread is started before the sender thread.
		getUDPBroast();
		sendUDPBroast();
	}

	// Broadcasts a one-byte discovery probe on the LAN 50 times, 100 ms apart.
	private void sendUDPBroast() {
		new Thread() {
			public void run() {

				try {

					ms = new MulticastSocket();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// TTL 4 lets each probe pass at most four router hops.
					ms.setTimeToLive(4);
					byte buf[] = new byte[1];
					buf[0] = (byte) 0xa5;

					InetAddress broadcastAddr = InetAddress.getByName(Config.broadcastip);

					Log.i("url","是否是广播地址"+broadcastAddr.isMulticastAddress()+buf.length);
					// Probes go to port 10241, while replies are expected on port 10242, where
					// getUDPBroast listens.
					DatagramPacket pack = new DatagramPacket(
							buf, buf.length, 
							broadcastAddr, 10241);
					// 50 sends at 100 ms apart take about five seconds, roughly the length of the
					// receive window.
					for(int i=0;i<50;i++) {
						ms.send(pack);
						sleep(100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (ms != null)
						ms.close();
				}

			};

		}.start();
	}
	// Collects device replies for 5 seconds, then shows the found ids.
	private void getUDPBroast()
	{
		new Thread() {
			@Override
			public void run() {
				try {
					// The timeout is queued before the socket opens, so the window still closes
					// and an empty list is shown if opening the socket throws.
					handler.sendMessageDelayed(handler.obtainMessage(MSG_TIME_OUT), 5*1000);
					isReceive = true;
					socket = new MulticastSocket(10242);
					byte[] buffer = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					while (isReceive) {
						String result = null;

						try {
							socket.receive(packet);
							result = new String(packet.getData(), packet.getOffset(), packet.getLength());
						} catch (Exception e) {

						}
						Log.i("url","result"+result);
						if(result != null && result.contains("<GID>"))
						{
							// Takes the text between the first '>' and the last '<', e.g.
							// "<GID>AB12</GID>" gives start 5, end 9 and "AB12"; the check drops
							// replies where those markers fall in the wrong order.
							int start = result.indexOf(">") + 1;
							int end = result.lastIndexOf("<");
							if (start > 0 && end >= start) {
								idList.add(result.substring(start, end));
							}
						}
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();
	}




	/**
	 * Modifies the given list in place and returns that same list; LinkedHashSet keeps first-seen
	 * order.
	 */
	public static ArrayList<String> removeDuplicate(ArrayList<String> list) {  

		Set<String> set = new LinkedHashSet<String>();  
		set.addAll(list);  
		list.clear();  
		list.addAll(set);  
		return list;  
	}  

	/**
	 * Runs on a worker thread: posts MSG_LOGIN_ERR if either server call returns null or either
	 * parse returns -1, and otherwise posts MSG_LOGIN_SUCCESS.
	 */
	private void getDeviceList() {
		new Thread()
		{
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
						MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				// With no stored token or server address, the thread returns without posting any
				// message.
				if(szImei == null || szImei.equals("") || tms_ip == null) {
					return;
				}

				String xmlstr = getStrOfDevice(szImei);
				// Two requests share the same body and differ only in the command code; both
				// replies are parsed into the database.
				String result = JNI.getString(tms_ip, (char) 0x24, xmlstr, xmlstr.length());
				String result2 = JNI.getString(tms_ip, (char) 0xb8, xmlstr, xmlstr.length());	
				Log.i("url","设备列表result = " + result);
				if(result == null || result2 == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int parseResult1 = parseXmlGetDevice(result);
					int parseResult2 = parseXmlGetDevice(result2);
					// Only -1 counts as failure here, so a nonzero server result such as 2 still
					// leads to MSG_LOGIN_SUCCESS.
					handler.sendMessage(handler.obtainMessage(parseResult1 == -1 || parseResult2 == -1 ? MSG_LOGIN_ERR : MSG_LOGIN_SUCCESS));
				}
				super.run();
			};
		}.start();
	}
	/**
	 * Returns -1 on parse errors or when the reply does not hold exactly one result element,
	 * returns the server code when it is nonzero, and returns 0 after storing devices.
	 */
	private int parseXmlGetDevice(String xmlStr) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		WoanDevice device = null;
		// Local numbering starts after the saved count: with deviceCount 2, the first new doorbell
		// is named "Doorbell\t3".
		int count = deviceCount;
		int res = -1;
		SQLiteDatabase db = null;
		try {

			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element rootlement = document.getDocumentElement();

			NodeList nodelist = rootlement.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {

				Element resElement = (Element) nodelist.item(0);
				Node textNode = resElement.getFirstChild();
				res = Integer.parseInt(textNode.getNodeValue());
				if (res != 0) {
					return res;
				}
			} else {
				return -1;
			}

			String bPush = null;
			// Replaces the static helper on every call; the database opened from it is closed in
			// the finally block.
			dbHelper = new DeviceListDatabaseHelper(getApplicationContext(), "Device.db", null, 1);
			db = dbHelper.getWritableDatabase();
			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
			NodeList devlist = rootlement.getElementsByTagName("dev");
			int devCount = devlist.getLength();
			for (int i = 0;i < devCount; i++) {
				device = new WoanDevice();
				bPush = null;

				Node devnode = devlist.item(i);
				NodeList list = devnode.getChildNodes();
				int n = list.getLength();
				// Both devId and GID set the id, so whichever comes later among the children wins.
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(note.getNodeName())) {
						device.setNAME(note.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(note.getNodeName())) {
						device.setDID(note.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(note.getNodeName())) {
						device.setTYPE(note.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(note.getNodeName())) {
						device.setBIND(note.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(note.getNodeName())) {
						device.setGATE(note.getFirstChild().getNodeValue());
					} else if("devStatus".equalsIgnoreCase(note.getNodeName())){
						device.setSTATUS(note.getFirstChild().getNodeValue());
					}else if("devKey".equalsIgnoreCase(note.getNodeName())){
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if("check".equalsIgnoreCase(note.getNodeName())){
						device.setCheck(note.getFirstChild().getNodeValue());
					}else if("GID".equalsIgnoreCase(note.getNodeName())){
						device.setID(note.getFirstChild().getNodeValue());
					}else if("bPush".equalsIgnoreCase(note.getNodeName())){
						bPush = note.getFirstChild().getNodeValue();
					}
				}

				// Devices that already have a stored local name are skipped entirely: they get no
				// name, no database row and no list entry.
				if(dbManager.queryLocal(device.getID(), "localName") == null){
					// The id prefix picks the label; an id with any other prefix is saved with no
					// local name.
					if(device.getID().startsWith("ML")||
							device.getID().startsWith("TW")||
							device.getID().startsWith("AU")){
						device.setLocalName("Doorbell"+"\t"+(count+1));
					}else
						if(device.getID().startsWith("MC")){
							device.setLocalName("Door Contactor"+"\t"+(count+1));
						}
						else if(device.getID().startsWith("GW")){
							device.setLocalName("Alarm"+"\t"+(count+1));
						}
						else if(device.getID().startsWith("PR")){
							device.setLocalName("PIR"+"\t"+(count+1));
						}
						else if(device.getID().startsWith("CL")){
							device.setLocalName("WiFi Camera"+"\t"+(count+1));
						}

					if(dbManager.queryLocal(device.getID(), "localKey") == null){
						if(password!=null)
							device.setLocalKey(password);	

						String push = dbManager.queryLocal(device.getID(), "push");
						// Push setting precedence: the reply's bPush, then the stored value, then
						// "1".
						if(bPush==null){
							if(push==null){
								device.setPush("1");
							}else{
								device.setPush(push);	
							}								
						}else{
							device.setPush(bPush);	
						}
						dbManager.addDevice(device);
						Config.woanDeviceList.add(device);
						// Raised only when a device is actually added, so skipped devices leave
						// gaps in no numbers.
						count++;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs on every exit path, including the early returns for the result code.
			if(db != null){
				db.close();
				db=null;
			}
		}
		return 0;
	}

	/**
	 * Builds the device-list request body; the token is escaped, while Config.apptype is inserted
	 * as it is.
	 */
	public static String getStrOfDevice(String token){
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(token),Config.apptype);
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. "a&b" becomes "a&amp;b"; null
	 * passes through as null.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Restarts discovery: stops the running receiver, clears the old ids and launches a new
	 * receiver and a new sender.
	 */
	public void onFresh(View view) {
		showLoading(getString(R.string.loading));
		if(idList != null)
			idList.clear();
		else
			idList = new ArrayList<String>();
		isReceive = false;
		if (socket != null)
			socket.close();
		// Drops the pending timeout so the earlier timer cannot end the new five-second window
		// early.
		handler.removeMessages(MSG_TIME_OUT);
		getUDPBroast();
		sendUDPBroast();
	}

	/**
	 * Shows idList, reading it again on every call, so it only reflects what the last
	 * MSG_SHOW_LIST bound.
	 */
	class IDAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {

			return (idList == null)?0:idList.size();
		}

		@Override
		public Object getItem(int position) {
			return idList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
					convertView = getLayoutInflater().inflate(R.layout.listview_item_id, null);
					holder.id  = (TextView) convertView.findViewById(R.id.tv_id);
	
					convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

				holder.id.setText(idList.get(position));
				// A new listener is set on every bind, so a recycled row always opens the dialog
				// for its current position.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("url","ssssssss");
						dialog(idList.get(position));
					}
				});
		
			return convertView;
		}

	}
	private class ViewHolder 
	{
		public TextView id;
		
	}
	/**
	 * Stops the receiver loop and unblocks it by closing the socket, so the thread ends with the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isReceive = false;
		if (socket != null)
			socket.close();
	}
	/**
	 * Asks for the device password; confirming starts addOtherDevice with the dialog still open.
	 */
	private void dialog(final String id) {
		if(isFinishing())	
			return;
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();

		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_add_device);

		TextView devIdText = (TextView) mDialog.getWindow().findViewById(R.id.devIdText);
		devIdText.setText(getString(R.string.dev_id) + id);
		final EditText edit_input_device_pwd = (EditText) 
				mDialog.getWindow().findViewById(R.id.input_device_pwd);
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				password = edit_input_device_pwd.getText().toString().trim();
				// The trimmed password must be 4 to 16 characters long; "abc" gets the length
				// toast.
				if (password.equals("")) {
					Toast.makeText(OtherAddByLANActivity.this,R.string.password_is_null,Toast.LENGTH_SHORT).show();
				} else if (password.length() < 4 || password.length() > 16) {
					Toast.makeText(OtherAddByLANActivity.this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
				} else {
					addOtherDevice(password, id);
				}
			}
		});

		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		// Any dismissal, including Cancel, finishes the whole activity.
		mDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}



	/**
	 * Runs on a worker thread and turns the server result into a message: 0 added, 2 already
	 * added, 3 password result, anything else the add error, and a null reply the connection
	 * error.
	 */
	private void addOtherDevice(final String devKey, final String id) {

		new Thread()
		{
			@Override
			public void run(){



				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
						MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if(szImei == null || szImei.equals("")){
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));

				} else if(tms_ip == null){
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {

					String xmlstr = getStrOfAddOtherDevice(id, devKey, szImei);

					Log.i("woan","tms_ip" + tms_ip);
					
					String result = JNI.getString(tms_ip, (char) 0xb6, xmlstr, xmlstr.length());
					Log.i("woan","添加设备result" + result);
					if(result == null)
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					else {
						int parseResult = parseAddDeviceXml(result);

						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Saves the id under a key made of its first 16 characters at most, so a
						// 19-character id is keyed by its first 16.
						editor.putString(id.substring(0, Math.min(16, id.length())), id);

						editor.commit();

						if(parseResult == 0)
							handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
						else if(parseResult == 2)
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
						else if(parseResult == 3) 
							handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
						else
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
					}
				}
			}
		}.start();

	}
	/**
	 * Returns the server result code, or -1 when the reply does not hold exactly one result
	 * element or parsing throws before the code is read.
	 */
	private int parseAddDeviceXml(String xmlStr) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;

		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element rootElement = document.getDocumentElement();

			NodeList nodelist = rootElement.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				Node textNode = resElement.getFirstChild();
				res = Integer.parseInt(textNode.getNodeValue());
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Every dynamic value except Config.apptype is escaped before it goes into the request.
	 */
	public static String getStrOfAddOtherDevice(String devId, String devKey, String token){
		String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><addKey>%s</addKey>" +
				"<token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(devId), escapeXml(devKey), escapeXml(token), Config.apptype);
	}
	private String getLocalIpAddress()
	{
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress =wifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d",(ipAddress & 0xff),
				(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	}
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// The listener consumes every key, Back included, and only dismisses the dialog; the
		// screen stays open.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
}
