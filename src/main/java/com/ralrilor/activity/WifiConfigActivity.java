/*
 * Runs the smart-configuration screen that sends the phone's Wi-Fi name and password to a nearby
 * device over multicast, waits for the device to answer, and then registers that device with the
 * server. onCreate starts a two-second timer that polls Wi-Fi state. The start button launches a
 * sender thread and a receiver thread, both of which run while the shared mRunning flag is true,
 * and arms a 100-second timeout. When the device answers, the receiver reads its ID and sends it
 * the time zone. A password dialog and background server calls follow, and each reports back
 * through the Handler, which updates the UI and finishes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.ConfigMulticast;
import com.ralrilor.util.MyNetManager;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WifiConfigActivity extends Activity {
	private Context mContext;
	private EditText ssidEdit, pwdEdit;
	private Button startbtn;
	private TextView mWifiState;
	/**
	 * These values are passed straight to the ConfigMulticast constructor. Nothing in this class
	 * assigns them, so they stay at 0.
	 */
	private static int pauseStart;
	private static int pauseSsid;
	private static int pausePwd;
	private AlertDialog mAddDeviceDialog;
	/**
	 * This count is read from shared preferences in getDeviceList and is the base for numbering
	 * new default local names. It is incremented and saved back on MSG_LOGIN_SUCCESS.
	 */
	private int deviceCount = 0;
	/**
	 * These are the Handler message codes. Worker threads and timers post them, and handleMessage
	 * runs the matching UI step on the main thread.
	 */
	private static final int UPDATE_TEXT = 0;
	public static final int MSG_SET_FAIL = 4;
	public static final int MSG_LOGIN_FAIL = 3;
	public static final int MSG_SET_SUCCESS = 5;
	private static final int MSG_TIME_OUT = 1;
	private static final int MSG_RECV_SUCCESS = 2;
	private static final int MSG_ADD_SUCCESS = 6;
	private static final int MSG_ADD_ERR = 7;
	private static final int MSG_ADD_PWD_ERR = 8;
	private static final int MSG_ADD_ALREADY = 9;
	private static final int MSG_SHOW_DIALOG = 10;
	private static final int MSG_DEVICE_EXIST = 11;
	private static final int MSG_LOGIN_SUCCESS = 12;
	private static final int MSG_TMS_ERR = 13;
	private static final int MSG_IMEI_ERR = 14;

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Timer mTimeoutTimer = null;
	private TimerTask mTimeoutTask = null;
	/**
	 * This static volatile flag is shared by the UI thread, the sender loop and the receiver loop.
	 * Setting it false is what actually ends both loops, because an interrupt alone does not stop
	 * them.
	 */
	private static volatile Boolean mRunning = false;
	private Thread mUiThread;
	ConfigMulticast mConfig;
	public MyNetManager mNetManager;
	private long exitTime = 0;
	/**
	 * These statics hold the last network name and the composed payload password (hex server IP
	 * plus the typed password) that were handed to ConfigMulticast.
	 */
	private static String SSID = null, PWD = null;
	/**
	 * The receiver thread sets this to the raw text of the ID packet. The MSG_SHOW_DIALOG handler
	 * reads it to label the password dialog.
	 */
	private String receID;
	private String password, devID, check;

	/**
	 * This is re-created on every parseXmlGetDevice call that reaches the device list. It is
	 * public and static, so it is shared beyond this instance.
	 */
	public static DeviceListDatabaseHelper dbHelper;
	private MulticastSocket mSocket = null;
	private InetAddress iaddress = null;
	/**
	 * This single reusable datagram buffer is only filled by receiveData on the receiver thread,
	 * and it is zeroed before each receive.
	 */
	private byte[] mReceiveDataBuf;
	private Thread mBroadcastRecvThread = null;
	private Thread mBroadcastSendThread = null;
	private final int BUFFER_SIZE = 40000;
	private InetAddress mGroupAddress;
	private DatagramPacket mCfgBroadcastPacket;
	/**
	 * This is the UDP port the receiver's MulticastSocket binds to.
	 */
	private final int LOCAL_PROT = 6830;
	private final int CFG_TICK_TIME = 2000;
	private Thread mTimeThread;
	/**
	 * startTimer multiplies this by 10, so the configuration timeout is 100000 ms, or 100 seconds.
	 */
	private final int TIMEOUT = 10000;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both timers are cancelled so that neither the timeout nor the Wi-Fi poll posts a message
		// to a destroyed activity. Clearing mRunning then lets the sender and receiver loops end.
		stopTimer();
		stopUpdateTimer();
		mRunning = false;
		// Closing the socket makes a receive that is blocked on the receiver thread throw, and
		// receiveData catches that, so the thread can see mRunning is false and exit.
		if (mSocket != null) {
			mSocket.close();
		}
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mAddDeviceDialog != null) {
			mAddDeviceDialog.dismiss();
			mAddDeviceDialog = null;
		}
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
	}

	/**
	 * This blocks until one datagram arrives and returns a copy trimmed to its real length. It
	 * returns null if the received length is 0. An IOException, such as the socket being closed,
	 * is only logged, and the trimmed copy is still built from the packet's current length.
	 */
	private byte[] receiveData() {
		clearRecvBuff();
		DatagramPacket receivePacket = new DatagramPacket(mReceiveDataBuf,
				mReceiveDataBuf.length);
		try {
			if (mSocket != null) {
				mSocket.receive(receivePacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The data is copied out because the next call zeroes and reuses the shared buffer. For
		// example, a 24-byte datagram gives a 24-byte array.
		byte[] res = new byte[receivePacket.getLength()];
		if (res.length == 0) {
			return null;
		} else {
			for (int i = 0; i < receivePacket.getLength(); i++) {
				res[i] = receivePacket.getData()[i];
			}
			return res;
		}
	}

	/**
	 * This looks up the ID in Config.woanDeviceList. A match posts MSG_DEVICE_EXIST, which jumps
	 * to HomeActivity. No match posts MSG_SHOW_DIALOG, which asks for the device password. It runs
	 * on the receiver thread, so it only posts messages and touches no views.
	 */
	private void checkId(String DEVID) {
		boolean isAdd = false;
		for (int i = 0; i < Config.woanDeviceList.size(); i++) {
			if (Config.woanDeviceList.get(i).getID().equals(DEVID)) {
				isAdd = true;
				break;
			}
		}
		Log.i("woan", "isAdd" + isAdd);
		if (isAdd) {
			handler.sendMessage(handler.obtainMessage(MSG_DEVICE_EXIST));
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_DIALOG));
		}
	}

	/**
	 * This shows the add-device dialog for one ID. Confirming it validates the typed password and
	 * calls addDevice. It is skipped while the activity is finishing, so no window is attached to
	 * a dying activity.
	 */
	private void dialog(String DEVID) {
		if (!isFinishing()) {
			mAddDeviceDialog = new AlertDialog.Builder(this).create();
			mAddDeviceDialog.show();
			// The dialog must already be shown so that its window exists. Clearing this flag lets
			// the soft keyboard open for the EditText in the custom content view.
			mAddDeviceDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mAddDeviceDialog.getWindow().setContentView(R.layout.dialog_add_device);

			TextView devIdText = (TextView) mAddDeviceDialog.getWindow().findViewById(
					R.id.devIdText);
			devIdText.setText(getString(R.string.dev_id) + DEVID);
			final EditText edit_input_device_pwd = (EditText) mAddDeviceDialog
					.getWindow().findViewById(R.id.input_device_pwd);
			mAddDeviceDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							password = edit_input_device_pwd.getText()
									.toString().trim();
							// The trimmed password must be 4 to 10 characters. Empty input and
							// out-of-range lengths get separate toasts and leave the dialog open.
							// For example, "abc" is rejected, while "abcd" goes on to addDevice.
							if (password.equals("")) {
								Toast.makeText(WifiConfigActivity.this,
										R.string.password_is_null,
										Toast.LENGTH_SHORT).show();
							} else if (password.length() >= 4
									&& password.length() <= 10) {
								addDevice(password, DEVID);
							} else {
								Toast.makeText(WifiConfigActivity.this,
										R.string.password_length_err,
										Toast.LENGTH_SHORT).show();
							}

						}
					});
			mAddDeviceDialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mAddDeviceDialog.dismiss();
						}
					});
		}
	}

	/**
	 * This sends an add-device request on a background thread, because the JNI call to the server
	 * blocks. It posts exactly one result message and returns early if stored credentials are
	 * missing.
	 */
	private void addDevice(final String devKey, final String devId) {
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// The IMEI token is checked before the server IP, so a missing token reports
				// MSG_IMEI_ERR even when the IP is also absent.
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				String xmlstr = getStrOfAddDevice(devId, devKey, szImei);
				// The character selects the server request, and the XML body and its length go
				// with it. A null reply is treated as a network failure.
				char cmd = '&';
				String result = JNI.getString(tms_ip, cmd, xmlstr,
						xmlstr.length());
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					return;
				}
				// The server result maps to messages as follows: 0 posts MSG_ADD_SUCCESS, 2 posts
				// MSG_ADD_ALREADY, and 3 posts MSG_ADD_PWD_ERR. The value 1, any other value and
				// the parser's -1 all post MSG_ADD_ERR.
				int parseResult = parseAddDeviceXml(result);
				if (parseResult == 0) {
					handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
				} else if (parseResult == 1) {
					handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
				} else if (parseResult == 2) {
					handler.sendMessage(handler
							.obtainMessage(MSG_ADD_ALREADY));
				} else if (parseResult == 3) {
					handler.sendMessage(handler
							.obtainMessage(MSG_ADD_PWD_ERR));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
				}
			};
		}.start();
	}

	/**
	 * The buffer is zeroed so that bytes from a longer earlier datagram cannot remain behind a
	 * shorter one.
	 */
	private void clearRecvBuff() {
		for (int i = 0; i < mReceiveDataBuf.length; i++) {
			mReceiveDataBuf[i] = 0;
		}
	}

	/**
	 * This returns the integer text of the single result element under the root. It returns -1
	 * when there is no result element or more than one, and also when parsing or number conversion
	 * throws.
	 */
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");
			int size = nodelist.getLength();
			// Zero or several result elements both give -1, which the caller treats as an add
			// error.
			if (size != 1) {
				res = -1;
			} else {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Each caller-supplied value is HTML-escaped before it is put into the XML, so characters such
	 * as < or & in a key cannot break the request. Config.apptype is inserted as is.
	 */
	public static String getStrOfAddDevice(String devId, String devKey,
			String token) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, TextUtils.htmlEncode(devId),
				TextUtils.htmlEncode(devKey), TextUtils.htmlEncode(token),
				Config.apptype);
	}

	/**
	 * Unlike getStrOfAddDevice, the token is inserted without escaping, so it must not contain XML
	 * markup characters.
	 */
	public static String getStrOfDevice(String token) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	/**
	 * This returns the default time zone's current offset from UTC in hours, including daylight
	 * saving. For example, +5:30 is 19800000 ms divided by 3600000.0, which gives 5.5. If anything
	 * throws, it falls back to 8.
	 */
	private double getDateTimeZone() {
		double offsetFromUtc = 8;
		try {
			Date now = new Date();
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(now.getTime());
			offsetFromUtc = offset / 3600000.0;
			Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offsetFromUtc;
	}

	/**
	 * The Double is formatted through %s, so 8.0 is sent as "8.0" and 5.5 as "5.5".
	 */
	public String getStrOfTimeZone(String devid, Double utc) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><utc>%s</utc><appType>%s</appType></REQ>";
		return String.format(format, TextUtils.htmlEncode(devid), utc, Config.apptype);
	}

	/**
	 * This works the same way as parseAddDeviceXml. It returns the single result value, or -1 when
	 * the result is missing, repeated or unparsable.
	 */
	private int parseXml(String xmlStr) {
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * This parses one device-list reply. It returns -1 on a bad reply or an exception, returns the
	 * server's nonzero result as is, and returns 0 after storing every device that has no saved
	 * local name. New devices go both into the database and into Config.woanDeviceList.
	 */
	private int parseXmlGetDevice(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Numbering starts from the saved deviceCount. The local counter is advanced here, but the
		// field is not.
		int count = deviceCount;
		SQLiteDatabase db = null;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			int res = Integer.parseInt(((Element) nodelist.item(0))
					.getFirstChild().getNodeValue());
			// A nonzero server result is returned before the database is opened, so nothing is
			// written.
			if (res != 0)
				return res;

			// The database is opened only after a successful result. The finally block closes it
			// on every path, including early returns and exceptions.
			dbHelper = new DeviceListDatabaseHelper(getApplicationContext(), "Device.db", null, 1);
			db = dbHelper.getWritableDatabase();
			String bPush = null;
			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
					db);
			NodeList devlist = root.getElementsByTagName("dev");
			size = devlist.getLength();

			for (int i = 0; i < size; i++) {
				WoanDevice device = new WoanDevice();
				// The value is reset for each dev element so that one device's bPush cannot carry
				// over to the next.
				bPush = null;
				NodeList list = devlist.item(i).getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					// Child names are matched without regard to case. GID also writes the ID, so
					// whichever of devId and GID appears later in the element wins.
					if ("devId".equalsIgnoreCase(note.getNodeName()))
						device.setID(note.getFirstChild().getNodeValue());
					else if ("devName".equalsIgnoreCase(note.getNodeName()))
						device.setNAME(note.getFirstChild().getNodeValue());
					else if ("devDID".equalsIgnoreCase(note.getNodeName()))
						device.setDID(note.getFirstChild().getNodeValue());
					else if ("devType".equalsIgnoreCase(note.getNodeName()))
						device.setTYPE(note.getFirstChild().getNodeValue());
					else if ("bind".equalsIgnoreCase(note.getNodeName()))
						device.setBIND(note.getFirstChild().getNodeValue());
					else if ("gateway".equalsIgnoreCase(note.getNodeName()))
						device.setGATE(note.getFirstChild().getNodeValue());
					else if ("devStatus".equalsIgnoreCase(note.getNodeName()))
						device.setSTATUS(note.getFirstChild().getNodeValue());
					else if ("devKey".equalsIgnoreCase(note.getNodeName()))
						device.setDevKey(note.getFirstChild().getNodeValue());
					else if ("check".equalsIgnoreCase(note.getNodeName()))
						device.setCheck(note.getFirstChild().getNodeValue());
					else if ("GID".equalsIgnoreCase(note.getNodeName()))
						device.setID(note.getFirstChild().getNodeValue());
					else if ("bPush".equalsIgnoreCase(note.getNodeName()))
						bPush = note.getFirstChild().getNodeValue();
				}
				// A device that already has a stored local name is skipped entirely. It is neither
				// re-added to the database nor appended to the in-memory list.
				String Oldname = dbManager.queryLocal(device.getID(),
						"localName");
				String localKey = null;
				if (Oldname == null) {
					if (device.getID().startsWith("ML")
							|| device.getID().startsWith("TW")
							|| device.getID().startsWith("AU")) {
						// Default names use the ID prefix, a tab and the next number. For example,
						// with count 2 a new ID starting with "ML" becomes "Doorbell\t3" and count
						// moves to 3. An unknown prefix gets no local name.
						device.setLocalName("Doorbell" + "\t" + (count + 1));
					} else if (device.getID().startsWith("MC")) {
						device.setLocalName("Door Contactor" + "\t"
								+ (count + 1));
					} else if (device.getID().startsWith("GW")) {
						device.setLocalName("Alarm" + "\t" + (count + 1));
					} else if (device.getID().startsWith("PR")) {
						device.setLocalName("PIR" + "\t" + (count + 1));
					} else if (device.getID().startsWith("CL")) {
						device.setLocalName("WiFi Camera" + "\t" + (count + 1));
					}
					localKey = dbManager.queryLocal(device.getID(), "localKey");
					String push = dbManager.queryLocal(device.getID(), "push");
					// The push value from the server wins. Otherwise the previously stored value
					// is kept, and if neither exists the default is "1".
					if (bPush == null) {
						if (push == null) {
							device.setPush("1");
						} else {
							device.setPush(push);
						}
					} else {
						device.setPush(bPush);
					}
					// A stored local key takes priority. Otherwise the device key from the server
					// is used.
					if (localKey == null) {
						device.setLocalKey(device.getDevKey());
					} else {
						device.setLocalKey(localKey);
					}
					// The device is written to the database and the shared list in the same step,
					// so the two stay in step for newly added IDs.
					dbManager.addDevice(device);
					Config.woanDeviceList.add(device);
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or database failure gives -1, and devices already added before the failure
			// stay added.
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return 0;
	}

	/**
	 * This refreshes the device list from the server on a background thread after a successful
	 * add. It makes two requests with the same body and parses both replies. It posts
	 * MSG_LOGIN_FAIL or MSG_LOGIN_SUCCESS, and if a stored credential is missing it returns
	 * without posting anything.
	 */
	private void getDeviceList() {
		new Thread() {

			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// The count is loaded here so that the names given by parseXmlGetDevice continue
				// from the saved total.
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				if (szImei == null || szImei.equals("") || tms_ip == null) {
					return;
				}
				String xmlstr = getStrOfDevice(szImei);
				char cmd = '$';
				String result = JNI.getString(tms_ip, cmd, xmlstr,
						xmlstr.length());
				// A second request character fetches another list using the same token XML. Both
				// replies must be non-null before either one is parsed.
				char cmd2 = '\u00b8';
				String result2 = JNI.getString(tms_ip, cmd2, xmlstr,
						xmlstr.length());

				Log.i("woan", "设备列表result = " + result);
				if (result == null || result2 == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					return;
				}
				int parseResult1 = parseXmlGetDevice(result);
				int parseResult2 = parseXmlGetDevice(result2);

				// Only a -1 from either parse counts as failure. A nonzero server result code
				// still posts MSG_LOGIN_SUCCESS.
				handler.sendMessage(handler.obtainMessage(parseResult1 == -1 || parseResult2 == -1 ? MSG_LOGIN_FAIL : MSG_LOGIN_SUCCESS));
				super.run();
			}

		}.start();
	}

	/**
	 * This Handler runs on the main thread, because the field is initialised while the activity is
	 * being constructed there. Worker threads and timer tasks reach the UI only by posting codes
	 * to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TEXT:
				updateUi();
				break;

			// The loading dialog is closed before the device-list refresh starts. That refresh
			// then ends in MSG_LOGIN_SUCCESS or MSG_LOGIN_FAIL.
			case MSG_ADD_SUCCESS: {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				getDeviceList();
				break;
			}
			case MSG_ADD_ALREADY:
				Toast.makeText(WifiConfigActivity.this, R.string.send_requestErr,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// This reads receID, which the receiver thread set before posting this message.
			case MSG_SHOW_DIALOG:
				dialog(receID);
				break;
			case MSG_DEVICE_EXIST: {
				Toast.makeText(WifiConfigActivity.this,
						R.string.device_exist_already, Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(WifiConfigActivity.this,
						HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			// The count is increased once per successful add, even though a reply may have held
			// several new devices, and it is committed before moving to HomeActivity.
			case MSG_LOGIN_SUCCESS: {
				Toast.makeText(WifiConfigActivity.this, R.string.device_add,
						Toast.LENGTH_SHORT).show();
				deviceCount++;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();
				Intent intent = new Intent(WifiConfigActivity.this,
						HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			// This runs when the 100-second timer fires before any device has answered.
			case MSG_TIME_OUT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				SSID = ssidEdit.getText().toString();
				if (SSID != null) {
					// stopThread only interrupts while mRunning is true, so both calls must come
					// before the flag is cleared.
					stopThread(mBroadcastSendThread);
					stopThread(mBroadcastRecvThread);
					mRunning = false;
				}
				Toast.makeText(WifiConfigActivity.this,
						getString(R.string.apwifipwd_xml_timeout),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_TMS_ERR:
				Toast.makeText(WifiConfigActivity.this, R.string.init_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_IMEI_ERR:
				Toast.makeText(WifiConfigActivity.this, R.string.dialog_permission_hint,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// The screen is not finished here, so the add-device dialog stays open for another
			// password attempt.
			case MSG_ADD_PWD_ERR:
				Toast.makeText(WifiConfigActivity.this, R.string.add_pwd_error,
						Toast.LENGTH_SHORT).show();
				break;
			// The screen stays open so the user can retry. Only the loading dialog is dismissed.
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this, R.string.netErr,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_SET_FAIL:
				Toast.makeText(WifiConfigActivity.this,
						R.string.securitysetting_setERR, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_SET_SUCCESS:
				Toast.makeText(WifiConfigActivity.this,
						R.string.securitysetting_setOK, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_RECV_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this,
						getString(R.string.apwifipwd_xml_success),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This repeats mConfig.startConfig about every 100 ms until mRunning is false. An interrupt is
	 * caught inside the loop, so clearing the flag is what ends it.
	 */
	Runnable mCfgBroadcastSendRunnable = new Runnable() {
		@Override
		public void run() {
			while (mRunning == true) {
				try {
					Thread.sleep(100);
					// mConfig is assigned on the UI thread before mRunning is set and this thread
					// is started, so it is never null here.
					mConfig.startConfig();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	Runnable mUiRunnable = new Runnable() {
		@Override
		public void run() {
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * This listens on LOCAL_PROT for the device's reply. Once a packet matches, it reads the ID
	 * packet, sends the time zone and calls checkId, and then it leaves the loop and closes the
	 * socket.
	 */
	Runnable mCfgBroadcastRecvRunnable = new Runnable() {
		@Override
		public void run() {
			// The socket is created only once per instance, so restarting the thread reuses it. If
			// creation fails, mSocket stays null.
			if (mSocket == null) {
				try {
					iaddress = InetAddress.getLocalHost();
					mSocket = new MulticastSocket(LOCAL_PROT);
					mSocket.joinGroup(iaddress);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The loop also ends when mRunning turns false, for example after a timeout, a back
			// key or lost Wi-Fi.
			while (mRunning == true) {
				byte[] recvData = receiveData();
				if (recvData != null) {
					Log.i("woan", "recvData.getLength()" + recvData.length);
					// The header check reads bytes 0 to 8, so shorter datagrams are skipped before
					// any index is read.
					if (recvData.length < 9) {
						continue;
					}
					for (int i = 0; i < recvData.length && i < 20; i++) {
						Log.i("woan", "recvData " + i + " " + recvData[i]);
					}
					// fixed header the device sends once it has joined the network
					if (recvData[0] == 6 && recvData[1] == 100
							&& recvData[2] == 4 && recvData[3] == 24
							&& recvData[4] == 76 && recvData[5] == 75
							&& recvData[6] == 3 && recvData[7] == 1
							&& recvData[8] == 0) {
						// The timeout is cancelled and the flag is cleared first, so the sender
						// loop stops and no MSG_TIME_OUT can follow the success message.
						stopTimer();
						mRunning = false;
						handler.sendMessage(handler
								.obtainMessage(MSG_RECV_SUCCESS));
						Log.i("woan", "收到回复");
						System.out.println("收到回复");
						// the next packet carries the device ID, optionally followed by a check code
						for (int i = 0; i < 30; i++) {
							// This reads up to 30 more datagrams and stops at the first one that
							// is usable.
							byte[] recvDataDID = receiveData();
							if (recvDataDID != null) {
								receID = new String(recvDataDID);
								Log.i("woan", "receID " + receID);
								// A 16-character packet is the whole ID. With 21 or more
								// characters, the first 16 are the ID and characters 16 to 20 are
								// the check code. For example, a 24-character string gives a
								// 16-character ID and a 5-character check code.
								if (receID.length() == 16) {
									devID = receID;
									Log.i("woan", "recvDataDID " + devID);
								} else if (receID.length() >= 21) {
									devID = receID.substring(0, 16);
									Log.i("woan", "recvDataDID "
											+ devID);
									check = receID.substring(16, 21);
									Log.i("woan", "check "
											+ check);
								} else {
									// Packets of any other length are skipped. On the thirtieth
									// attempt the activity is finished instead.
									if (i != 29) {
										continue;
									}
									finish();
								}
								SharedPreferences sharedPreferences = getSharedPreferences(
										"sanzhonghuichuang",
										Context.MODE_APPEND);
								String szImei = sharedPreferences.getString(
										"szImei", null);
								String tms_ip = sharedPreferences.getString(
										"TMS_IP", null);
								// The time zone is sent only when a token and a server IP are
								// stored. checkId runs afterwards either way.
								if (!TextUtils.isEmpty(szImei) && tms_ip != null) {
									double utc = getDateTimeZone();
									String xmlstr = getStrOfTimeZone(devID,
											utc);
									Log.i("url", "发送时区xmlstr" + xmlstr);
									char cmd = '\u009b';
									// This makes up to 5 attempts. A null reply or a nonzero
									// result tries again, and the first parse result of 0 stops
									// the loop.
									for (int attempt = 0; attempt < 5; attempt++) {
										String result = JNI.getString(tms_ip,
												cmd, xmlstr, xmlstr.length());
										Log.i("url", "发送时区result" + result);
										if (result == null) {
											continue;
										}
										int parseResult = parseXml(result);
										Log.i("url", "发送时区parseResult"
												+ parseResult);
										if (parseResult == 0) {
											break;
										}
									}
								}
								// Only one ID is processed. This break leaves the 30-try loop, and
								// the break below leaves the receive loop.
								checkId(devID);
								break;
							}
						}
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// This runs only after the loop exits normally, and it releases the port even when no
			// device answered.
			mSocket.close();
		}
	};

	/**
	 * This starts the Wi-Fi poll. The task runs on the Timer's own thread, so it only posts
	 * UPDATE_TEXT for updateUi to run on the main thread.
	 */
	private void initData() {
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(UPDATE_TEXT);
			}
		};
		// The first tick comes after 1 second and then one every 2 seconds, until stopUpdateTimer
		// is called.
		mTimer.schedule(mTimerTask, 1000, CFG_TICK_TIME);
	}

	/**
	 * This sets up an edge-to-edge window and the views, then starts polling. initView must run
	 * before initData because updateUi uses the views that initView finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wifi_config);
		// On Lollipop and later, the layout extends under a transparent status bar. On KitKat, a
		// translucent status bar is requested instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		// The title bar is pushed down by the status-bar height so that it is not drawn underneath
		// the status bar.
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		initView();
		initData();
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * This holds the "turn on Wi-Fi" dialog. updateUi dismisses it and clears it once Wi-Fi
	 * connects.
	 */
	private AlertDialog mDialog = null;
	/**
	 * This stays true while the hint is on screen, so that each 2-second tick does not stack
	 * another dialog.
	 */
	private boolean isShow = false;

	/**
	 * This asks the user to enable Wi-Fi. The set button opens the system Wi-Fi settings, and
	 * cancel finishes the screen.
	 */
	private void wifiHint() {
		if (!isFinishing()) {
			mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();

			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setContentView(R.layout.dialog_wifi_hint);

			mDialog.getWindow().findViewById(R.id.login_txv_set)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
							isShow = false;
							try {
								Intent intent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
								startActivityForResult(intent, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			mDialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
							finish();
						}
					});

			// Any key, not just back, closes the hint and resets isShow, so the next tick shows it
			// again if Wi-Fi is still off.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					mDialog.dismiss();
					isShow = false;
					return true;
				}
			});
		}
	}

	/**
	 * This runs on every poll tick. It shows or hides the Wi-Fi hint, updates the status text and
	 * the network-name field, and sets mRunning from the Wi-Fi state, so losing Wi-Fi ends the
	 * sender and receiver loops.
	 */
	private void updateUi() {
		if (isWifiConnected(this) && mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			isShow = false;
		}

		if (!isWifiConnected(this) && !isShow) {
			isShow = true;
			wifiHint();
		}
		final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(R.string.apwifipwd_xml_uncon_wifi);
			mRunning = false;
		} else {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mWifiState.setText(R.string.apwifipwd_xml_con_wifi);
			SSID = wifiInfo.getSSID();
			// getSSID returns the name wrapped in double quotes, and this strips the first and
			// last characters. For example, "\"HomeNet\"" becomes HomeNet.
			SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);
			ssidEdit.setText(SSID);
			ssidEdit.setTextSize(16);
			mRunning = true;
		}
	}

	/**
	 * This finds the views, pre-fills the network name when Wi-Fi is connected and wires the start
	 * button. The receive buffer is allocated here, before any click can start the receiver.
	 */
	private void initView() {

		mNetManager = MyNetManager.getInstance();
		ssidEdit = (EditText) findViewById(R.id.ssid_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		startbtn = (Button) findViewById(R.id.confg_btn);
		mWifiState = (TextView) findViewById(R.id.my_netstate);
		setProgressBarIndeterminateVisibility(true);

		final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(R.string.apwifipwd_xml_uncon_wifi);
		} else {
			mWifiState.setText(R.string.apwifipwd_xml_con_wifi);
			SSID = wifiInfo.getSSID();
			SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);
			ssidEdit.setText(SSID);
			ssidEdit.setTextSize(16);
		}

		startbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each click re-reads the server IP from the same preferences file that the other
				// requests use.
				SharedPreferences prefs = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = prefs.getString("TMS_IP", null);
				// server IP as two hex digits per octet, sent in front of the password
				String Hip = "";
				if (tms_ip != null) {
					String[] ips = tms_ip.split("\\.");
					for (int i = 0; i < ips.length; i++) {
						int temp = Integer.parseInt(ips[i]);
						if (temp < 16) {
							Hip += "0" + Integer.toHexString(temp);
						} else {
							Hip += Integer.toHexString(temp);
						}
					}
				}

				SSID = ssidEdit.getText().toString();
				PWD = pwdEdit.getText().toString();
				Log.i("woan", "Hip= " + Hip);

				// An empty password is replaced with "0", so the payload is never just the IP
				// prefix.
				if (TextUtils.isEmpty(PWD)) {
					PWD = "0";
				}
				PWD = Hip + PWD;
				final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mWifi.isConnected()) {
					mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));
				} else {
					mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));
					// The config object and mRunning are set on the UI thread before the worker
					// threads start, so the sender sees both.
					mConfig = new ConfigMulticast(SSID, PWD, pauseStart,
							pauseSsid, pausePwd);
					mRunning = true;
					new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								// After the short delay, each worker is started at most once per
								// activity. A thread that has already finished is not restarted on
								// a later click.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if ((mBroadcastSendThread == null)) {
								mBroadcastSendThread = new Thread(
										mCfgBroadcastSendRunnable);
								mBroadcastSendThread.start();
							}
							if (mBroadcastRecvThread == null) {
								mBroadcastRecvThread = new Thread(
										mCfgBroadcastRecvRunnable);
								mBroadcastRecvThread.start();
							}

						}

					}).start();
					// This shows the loading dialog, which also arms the 100-second timeout.
					showLoading(getString(R.string.apwifipwd_xml_configing));
				}
			}
		});

		mReceiveDataBuf = new byte[BUFFER_SIZE];
		mGroupAddress = null;
		mCfgBroadcastPacket = null;
	}

	/**
	 * This interrupts only while mRunning is still true and the thread is alive, so callers must
	 * call it before clearing the flag.
	 */
	public void stopThread(Thread thread) {
		if (mRunning == true && (thread != null && thread.isAlive())) {
			thread.interrupt();
			Log.i("url", "thread.interrupt()");
		}
	}

	/**
	 * This reports whether the Wi-Fi network is currently connected, according to
	 * ConnectivityManager.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	private LoadingDialog loadingDlg = null;

	/**
	 * This shows a loading dialog. Any key cancels the whole configuration and closes the screen,
	 * and showing the dialog also starts a new timeout.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The threads are interrupted before mRunning is cleared, because stopThread does
				// nothing once the flag is false. The timeout is then cancelled so it cannot post
				// to a finished screen.
				loadingDlg.dismiss();
				stopThread(mBroadcastSendThread);
				stopThread(mBroadcastRecvThread);
				mRunning = false;
				stopTimer();
				finish();
				return true;
			}
		});
		startTimer();
	}

	/**
	 * This sets a one-shot timeout that posts MSG_TIME_OUT after TIMEOUT * 10 = 100000 ms.
	 */
	private void startTimer() {
		// A cancelled Timer cannot take new tasks, so the old timer and task are cleared first and
		// both are always re-created below.
		stopTimer();
		if (mTimeoutTimer == null) {
			mTimeoutTimer = new Timer();
		}

		if (mTimeoutTask == null) {
			mTimeoutTask = new TimerTask() {
				@Override
				public void run() {
					handler.sendMessage(handler.obtainMessage(MSG_TIME_OUT));
				}
			};
		}
		if (mTimeoutTimer != null && mTimeoutTask != null) {
			mTimeoutTimer.schedule(mTimeoutTask, TIMEOUT * 10);
		}
	}

	/**
	 * This cancels the pending timeout. It is called from the UI thread and also from the receiver
	 * thread when a device answers.
	 */
	private void stopTimer() {
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			mTimeoutTimer = null;
		}
		if (mTimeoutTask != null) {
			mTimeoutTask.cancel();
			mTimeoutTask = null;
		}
	}

	/**
	 * This stops the 2-second Wi-Fi poll, so that no further UPDATE_TEXT messages are posted.
	 */
	private void stopUpdateTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
}
