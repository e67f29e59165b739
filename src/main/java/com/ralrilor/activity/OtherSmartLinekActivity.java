/*
 * Walks a Wi-Fi device through setup and then registers it to the account. The screen shows the
 * phone's current Wi-Fi network and runs an Esptouch task with the SSID, BSSID and the typed
 * password. When that task reports a result, a thread broadcasts a UDP packet carrying the saved
 * TMS_IP and listens on port 10242 for a reply, which becomes a2Result. Worker threads only post
 * message codes to the main-thread handler. On a reply the handler asks for the device password,
 * adds the device through JNI.getString, reloads the device list into SQLite and returns to
 * HomeActivity. A 2-second timer refreshes the Wi-Fi state, a 100-second timer ends a stalled
 * attempt, and onDestroy stops all of it.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ralrilor.smartlink.EspWifiAdminSimple;
import com.ralrilor.smartlink.EsptouchTask;
import com.ralrilor.smartlink.IEsptouchListener;
import com.ralrilor.smartlink.IEsptouchResult;
import com.ralrilor.smartlink.IEsptouchTask;
import com.ralrilor.util.ConfigMulticast;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "InlinedApi" })
@SuppressWarnings("deprecation")
public class OtherSmartLinekActivity extends Activity {
	// Message codes that timers and worker threads post to handler; each value selects exactly one
	// case in handleMessage, so the values must stay distinct.
	private static final int MSG_TIME_OUT = 1;
	private static final int UPDATE_TEXT = 0;
	private static final int MSG_CONFIG_ERROR = 2;
	private EspWifiAdminSimple mWifiAdmin;
	// Static, so the values outlive the activity instance; the start button passes both to the
	// Esptouch task, and Bssid is set only by updateUi, whose first run comes one second after
	// initData schedules it.
	private static String SSID = null,Bssid = null;
	private EditText ssidEdit;
	private EditText pwdEdit;
	private TextView note;
	private String type;
	// Receive socket created by the thread in getUDPBroast; the handler and onDestroy close it so
	// that a blocked receive call returns and the loop can see isReceive turned off.
	private MulticastSocket socket;
	ConfigMulticast mConfig;
	private static final int MSG_CONFIG_SUCCESS = 3;
	private static final int MSG_IMEI_ERR = 4;
	private static final int MSG_TMS_ERR = 5;
	private static final int MSG_LOGIN_ERR = 6;
	private static final int MSG_ADD_ERR = 7;
	private static final int MSG_ADD_ALREADY = 9;
	private static final int MSG_ADD_PWD_ERR = 10;
	private static final int MSG_ADD_SUCCESS = 11;
	private static final int MSG_LOGIN_SUCCESS = 12;
	private static final int MSG_LOGIN_FAIL = 13;
	private int deviceCount = 0;
	private Button startbtn;
	private TextView mWifiState;
	private String password;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Timer mTimeoutTimer = null;
	private TimerTask mTimeoutTask = null;
	private LoadingDialog loadingDlg = null;
	private boolean isShow = false;
	private AlertDialog mDialog = null;
	// Volatile because the main thread clears it while the receive thread reads it on every loop
	// pass.
	private volatile boolean isReceive = true;
	// Stays null until the receive thread parses a reply with at least 16 characters between its
	// markers; the polling thread and the timeout case both check it.
	private volatile String a2Result = null;


	// The Esptouch task calls this for each result; the work is handed to
	// onEsptoucResultAddedPerform, which starts its own thread, so the callback returns at once.
	private IEsptouchListener myListener = new IEsptouchListener() {

		@Override
		public void onEsptouchResultAdded(final IEsptouchResult result) {
			onEsptoucResultAddedPerform(result);
		}
	};

	// Built on the thread that creates the activity, so every case runs on the UI thread and may
	// touch views and dialogs, while worker threads only post codes here.
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TEXT:
				updateUi();
				break;
			// Fires 100 s after showLoading and acts only if the loading dialog is still showing;
			// the screen closes only when no device reply has arrived.
			case MSG_TIME_OUT:
				if (loadingDlg != null && loadingDlg.isShowing()) {
					loadingDlg.dismiss();
					SSID = ssidEdit.getText().toString();
					if(SSID != null){
					}
					if(a2Result == null){
						Toast.makeText(OtherSmartLinekActivity.this, getString(R.string.apwifipwd_xml_timeout), Toast.LENGTH_SHORT).show();
						OtherSmartLinekActivity.this.finish();
					}
				}
				break;
			// Ends the receive loop by clearing the flag and closing the socket, but keeps the
			// screen open so the user can press start again.
			case MSG_CONFIG_ERROR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				isReceive = false;
				if(socket != null) socket.close();
				Toast.makeText(OtherSmartLinekActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				break;
			// The substring cannot fail, because the receive thread stores only replies of 16 or
			// more characters; the first 16 are sent as the time-zone device ID and the full text
			// goes to the password dialog.
			case MSG_CONFIG_SUCCESS:
				isReceive = false;
				if(socket != null)socket.close();
				sendTimeZoneThread(a2Result.substring(0, 16));
				dialog(a2Result);
				break;
			// These failures come from addOtherDevice when saved credentials are missing; each
			// shows a message and closes the screen.
			case MSG_IMEI_ERR:
				Toast.makeText(OtherSmartLinekActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			case MSG_TMS_ERR:
				Toast.makeText(OtherSmartLinekActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(OtherSmartLinekActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(OtherSmartLinekActivity.this, R.string.add_err, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			case MSG_ADD_ALREADY:
				Toast.makeText(OtherSmartLinekActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			// A code of 3 from the add request still reloads the device list; addSuccessTepy only
			// changes which message MSG_LOGIN_SUCCESS shows later.
			case MSG_ADD_PWD_ERR:
				addSuccessTepy = 3;
				getDeviceList();
				break;
			case MSG_ADD_SUCCESS:
				addSuccessTepy = 0;
				getDeviceList();
				break;
			// getDeviceList reloaded deviceCount from preferences before posting this code, so the
			// increment counts on from the saved value. CLEAR_TOP brings an existing HomeActivity
			// to the front instead of stacking a new one.
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				if (addSuccessTepy == 0) {
					Toast.makeText(OtherSmartLinekActivity.this, R.string.device_add, Toast.LENGTH_SHORT).show();
				}
				if (addSuccessTepy == 3) {
					Toast.makeText(OtherSmartLinekActivity.this, R.string.password_err, Toast.LENGTH_SHORT).show();
				}
				deviceCount = deviceCount + 1;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();
				OtherSmartLinekActivity.this.finish();
				Intent intent = new Intent();
				intent.setClass(OtherSmartLinekActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(OtherSmartLinekActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				OtherSmartLinekActivity.this.finish();
				break;
			}
		}

	};
	// Written only by the two add-result cases just before getDeviceList and read in
	// MSG_LOGIN_SUCCESS: 0 shows the added message, 3 shows the password error.
	private int addSuccessTepy;
	private AlertDialog mAddDeviceDialog;

	// Runs every 2 s from the initData timer. When Wi-Fi returns it closes the hint dialog, and
	// isShow keeps a dropped connection from opening a new dialog on every tick. It then rereads
	// SSID and BSSID into the fields. The substring removes the double quotes Android puts around
	// a UTF-8 SSID, so "Home" with quotes becomes Home.
	private void updateUi() {
		if (isWifiConnected(OtherSmartLinekActivity.this) && mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			isShow = false;
		}
		if (!isWifiConnected(OtherSmartLinekActivity.this) && !isShow) {
			isShow = true;
			wifiHint();
		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));
		} else {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));
			SSID = wifiInfo.getSSID();
			Bssid = wifiInfo.getBSSID();
			SSID = SSID.substring(1, (wifiInfo.getSSID()).length() - 1);
			ssidEdit.setText(SSID);
			ssidEdit.setTextSize(16);
		}
	}

	// The "type" extra must be present, because initView calls equals on it. mWifiAdmin is created
	// before initView wires the start button, whose task uses it.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_smart_linek);
		// From Lollipop the app draws a transparent status bar under a full-screen layout; on
		// KitKat only the translucent-status flag is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0以上修改状态栏
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {// 4.4以上5.0以下必须加此代码才能实现状态栏透明效果
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Pushes the title bar down by the status bar height so it does not sit under the now
		// transparent status bar.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		mWifiAdmin = new EspWifiAdminSimple(this);
		type = getIntent().getStringExtra("type");
		initView();
		initData();
		MyApplication.getInstance().addActivity(OtherSmartLinekActivity.this);
	}

	// Offers Wi-Fi settings or leaving the screen. It is skipped while the activity is finishing
	// so no dialog opens on a closing window. Clearing isShow on dismiss lets the next updateUi
	// tick show it again if Wi-Fi is still down.
	private void wifiHint() {
		if (!isFinishing()) {
			mDialog = new AlertDialog.Builder(OtherSmartLinekActivity.this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setContentView(R.layout.dialog_wifi_hint);
			mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					isShow = false;
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(intent, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					finish();
				}
			});
			// Any key, not only back, closes the hint without leaving the screen.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					mDialog.dismiss();
					isShow = false;
					return true;
				}
			});
		}
	}


	// Looks up the views, sets the notice text for the three known types, and fills the SSID field
	// only when Wi-Fi is connected. It then wires the start button to show the loading dialog and
	// launch the Esptouch task.
	private void initView() {
		ssidEdit = (EditText) findViewById(R.id.ssid_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		note = (TextView) findViewById(R.id.smartlink_note);
		if (type.equals("menci")) {
			note.setText(getString(R.string.gateway_smartlink_notice));
		} else if (type.equals("gateway")) {
			note.setText(getString(R.string.gateway_smartlink_notice));
		} else if (type.equals("pir")) {
			note.setText(getString(R.string.gateway_smartlink_notice));
		}
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		startbtn = (Button) findViewById(R.id.confg_btn);
		mWifiState = (TextView) this.findViewById(R.id.my_netstate);
		this.setProgressBarIndeterminateVisibility(true);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));
		} else {
			mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));
			SSID = wifiInfo.getSSID();
			SSID = SSID.substring(1, (wifiInfo.getSSID()).length() - 1);
			ssidEdit.setText(SSID);
			ssidEdit.setTextSize(16);
		}

		startbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading("");
				// Parameter order must match doInBackground: SSID, BSSID, password, then the
				// expected result count as text, here 1.
				new EsptouchAsyncTask3().execute(new String[]{SSID,Bssid,pwdEdit.getText().toString(),"1"});
			}
		});
	}
	 /**
     * 接收线程-广播
     */
    private void getUDPBroast() {
        // 接受服务器数据线程
        Thread receiveThread = new Thread() {
            // Opens a MulticastSocket on port 10242 and keeps receiving until isReceive is
            // cleared. Each packet is decoded to text, and the part between the first '>' and the
            // last '<' is kept as a2Result when it is long enough.
            @Override
            public void run() {
                try {
                	// Set to true again here so that a second attempt after a config error listens
                	// once more.
                	isReceive = true;
                    socket = new MulticastSocket(10242);
                    byte[] data = new byte[1024];
                    DatagramPacket dataPacket = new DatagramPacket(data, data.length);
                    // 开始监听
                    while (isReceive) {
                    	String result = null;
                    	// Errors are swallowed and result stays null; this is how the loop
                    	// survives closing the socket long enough to see isReceive false and exit.
                    	try {
                    		// 开始监听 这是一个阻塞的方法，
                            socket.receive(dataPacket);
							result = new String (dataPacket.getData(), dataPacket.getOffset(), dataPacket.getLength());
						} catch (Exception e) {
						}
						Log.i("url","result" + result);
						if (result != null) {
							// Example: "<a>0123456789ABCDEFGH</a>" gives start 3 and end 23, a
							// 20-character span, which is at least 16, so a2Result becomes
							// "0123456789ABCDEFGH".
							int start = result.indexOf(">") + 1;
							int end = result.lastIndexOf("<");
							if (end >= start + 16) {
								a2Result = result.substring(start, end);
							}
						}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        receiveThread.start();
    }

	private void sendUDPBroast() {
		// 发送服务器数据线程
		Thread sendThread = new Thread() {
			@Override
			public void run() {
				MulticastSocket ms = null;
				try {
					// 创建UDP Socket
					ms = new MulticastSocket();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					ms.setTimeToLive(4);
					SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
							Context.MODE_APPEND);
					// If TMS_IP was never saved, split throws; the catch logs it and no packet is
					// sent.
					String TMS_IP = sharedPreferences.getString("TMS_IP", null);
					String[] strs = TMS_IP.split("\\.");
					byte[] ipBytes = new byte[strs.length];
					for (int i = 0; i < strs.length; i++) {
						int ip = Integer.parseInt(strs[i]);
						ipBytes[i] = (byte) ip;
					}
					byte[] data = { (byte) 0xa2 };
					if (ipBytes != null) {
						data = new byte[ipBytes.length + 1];
						data[0] = (byte) 0xa2;
						for (int i = 0; i < ipBytes.length; i++) {
							data[i + 1] = ipBytes[i];
						}
					}
					InetAddress address = InetAddress.getByName(Config.broadcastip);
					Log.i("url", "是否是广播地址" + address.isMulticastAddress() + data.length);
					DatagramPacket dataPacket = new DatagramPacket(data, data.length, address, 10241);
					ms.send(dataPacket);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (ms != null) {
						ms.close();
					}
				}
			}
		};
		sendThread.start();
	}

	// Starts the listener and then polls every 200 ms. Each tick without a reply sends another
	// broadcast. On tick 25, about 5 s in and after 24 sends, it posts MSG_CONFIG_ERROR. A reply
	// seen on an earlier tick posts MSG_CONFIG_SUCCESS instead.
	private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
		new Thread() {
			@Override
			public void run() {
				getUDPBroast();
				int count = 0;
				while(true){
					count ++;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (count == 25) {
						handler.sendMessage(handler.obtainMessage(MSG_CONFIG_ERROR));
						return;
					}
					if (a2Result != null) {
						handler.sendMessage(handler.obtainMessage(MSG_CONFIG_SUCCESS));
						return;
					}
					sendUDPBroast();
				}
			}
		}.start();
	}

	// Runs the Esptouch task off the UI thread; success is left to myListener, and only an
	// uncancelled failure is reported here.
	private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {

		private  IEsptouchTask mEsptouchTask;
		// guards the creation of mEsptouchTask
		private final Object mLock = new Object();

		@Override
		protected void onPreExecute() {
		}

		/**
		 * params arrive as built in the start click handler. The SSID is passed through mWifiAdmin
		 * before use. The count string "1" becomes taskResultCount. The method returns whatever
		 * executeForResults returns, so this background thread waits for it.
		 */
		@Override
		protected List<IEsptouchResult> doInBackground(String... params) {
			int taskResultCount = -1;
			String apSsid,apBssid,apPassword,taskResultCountStr;
			synchronized (mLock) {
				apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
				apBssid = params[1];
				apPassword = params[2];
				taskResultCountStr = params[3];
				taskResultCount = Integer.parseInt(taskResultCountStr);
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
						OtherSmartLinekActivity.this);
				mEsptouchTask.setEsptouchListener(myListener);
			}
			return mEsptouchTask.executeForResults(taskResultCount);
		}

		@Override
		protected void onPostExecute(List<IEsptouchResult> result) {
			// Only the first result is inspected; a result that was cancelled posts nothing.
			IEsptouchResult firstResult = result.get(0);
			// check whether the task is cancelled and no results received
			if (!firstResult.isCancelled()) {
				if (!firstResult.isSuc()) {
					handler.sendMessage(handler.obtainMessage(MSG_CONFIG_ERROR));
				}
			}
		}
	}
	/**
	 * 显示进度条
	 * 
	 * @param message
	 *            显示的消息
	 */
	private void showLoading(String message) {
		// Any key on the loading dialog cancels the timeout and leaves the screen. startTimer arms
		// the 100-second timeout each time loading is shown.
		loadingDlg = new LoadingDialog(this, message);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				stopTimer();
				finish();
				return true;
			}
		});
		startTimer();
	}

	/**
	 * 开启定时器
	 */
	private void startTimer() {
		// stopTimer runs first so that at most one timeout is pending; it also nulls both fields,
		// so the checks below always build a new timer and task.
		stopTimer();
		if (mTimeoutTimer == null) {
			mTimeoutTimer = new Timer();
		}

		if (mTimeoutTask == null) {
			mTimeoutTask = new TimerTask() {
				public void run() {
					handler.sendMessage(handler.obtainMessage(MSG_TIME_OUT));
				}
			};
		}

		if (mTimeoutTimer != null && mTimeoutTask != null) {
			// One-shot delay of 100,000 ms, which is 100 s.
			mTimeoutTimer.schedule(mTimeoutTask, 100000);
		}
	}

	/**
	 * 停止定时器
	 */
	private void stopTimer() {
		// A cancelled Timer or TimerTask cannot be scheduled again, so the fields are nulled to
		// force new ones.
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
	 * 停止刷新定时器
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

	/**
	 * 初始化相关数据
	 */
	private void initData() {
		// First refresh after 1 s, then every 2 s. The task runs on the timer thread, so it posts
		// UPDATE_TEXT rather than touching views itself.
		mTimer = new Timer();

		mTimerTask = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(UPDATE_TEXT);
			}
		};

		mTimer.schedule(mTimerTask, 1000, 2000);
	}

	// Reports whether the Wi-Fi network info, fetched by the TYPE_WIFI constant, is connected.
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	public void goBack(View view) {
		finish();
	}
	
	// Stops the receive loop before closing its socket so the blocked receive returns and the
	// thread exits. It cancels both timers so no message reaches a destroyed activity, and
	// dismisses every dialog so no window is left behind.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isReceive = false;
		if(socket != null)socket.close();
		stopTimer();
		stopUpdateTimer();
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
	// Requests the device list with the same token body under two command codes, 0x24 and 0xb8,
	// and parses both replies into the database. A null reply or a parse result of -1 posts
	// MSG_LOGIN_ERR; any other result, even a nonzero server code, posts MSG_LOGIN_SUCCESS.
	// Missing token or TMS_IP returns without posting anything.
	private void getDeviceList() {
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// Reloaded before parsing because parseXmlGetDevice numbers new default names from
				// it.
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				if (szImei == null || szImei.equals("") || tms_ip == null) {
					return;
				}
				String xmlstr = getStrOfDevice(szImei);
				String result = JNI.getString(tms_ip, (char) 0x24, xmlstr, xmlstr.length());
				String result2 = JNI.getString(tms_ip, (char) 0xb8, xmlstr, xmlstr.length());
				Log.i("url", "设备列表result = " + result);
				if (result == null || result2 == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int parseResult1 = parseXmlGetDevice(result);
					int parseResult2 = parseXmlGetDevice(result2);
					handler.sendMessage(handler.obtainMessage(parseResult1 == -1 || parseResult2 == -1 ? MSG_LOGIN_ERR : MSG_LOGIN_SUCCESS));
				}
				super.run();
			}
		}.start();
	}
	// Static and replaced on every parseXmlGetDevice call.
	public static DeviceListDatabaseHelper dbHelper;
	// Returns -1 on any exception or when there isn't exactly one result element, and returns the
	// server code when it is nonzero. Otherwise it maps each dev element's children onto a
	// WoanDevice and stores devices not yet known locally, then returns 0.
	private int parseXmlGetDevice(String xmlStr) {
		// Local copy of deviceCount, so the saved count is left alone here and each of the two
		// calls numbers from the same start.
		int count = deviceCount;
		SQLiteDatabase db = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			// Entity references are kept as nodes rather than expanded into the text.
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			// An empty result element has no first child; the resulting exception is caught and
			// gives -1.
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return res;
			}
			dbHelper = new DeviceListDatabaseHelper(getApplicationContext(), "Device.db", null, 1);
			db = dbHelper.getWritableDatabase();
			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
			NodeList devlist = root.getElementsByTagName("dev");
			String bPush = null;
			int devCount = devlist.getLength();
			for (int i = 0; i < devCount; i++) {
				WoanDevice device = new WoanDevice();
				bPush = null;
				NodeList list = devlist.item(i).getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node node = list.item(j);
					if ("devId".equalsIgnoreCase(node.getNodeName())) {
						device.setID(node.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(node.getNodeName())) {
						device.setNAME(node.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(node.getNodeName())) {
						device.setDID(node.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(node.getNodeName())) {
						device.setTYPE(node.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(node.getNodeName())) {
						device.setBIND(node.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(node.getNodeName())) {
						device.setGATE(node.getFirstChild().getNodeValue());
					} else if ("devStatus".equalsIgnoreCase(node.getNodeName())) {
						device.setSTATUS(node.getFirstChild().getNodeValue());
					} else if ("devKey".equalsIgnoreCase(node.getNodeName())) {
						device.setDevKey(node.getFirstChild().getNodeValue());
					} else if ("check".equalsIgnoreCase(node.getNodeName())) {
						device.setCheck(node.getFirstChild().getNodeValue());
					} else if ("GID".equalsIgnoreCase(node.getNodeName())) {
						// A GID child also sets the ID, so whichever of devId and GID comes later
						// wins.
						device.setID(node.getFirstChild().getNodeValue());
					} else if ("bPush".equalsIgnoreCase(node.getNodeName())) {
						bPush = node.getFirstChild().getNodeValue();
					}
				}
				String localName = dbManager.queryLocal(device.getID(), "localName");
				// A device counts as new only when it has no stored localName. Its default name
				// comes from the ID prefix plus count+1: with deviceCount 2, a new "MC" device
				// becomes "Door Contactor\t3". An unmatched prefix gets no default name.
				if (localName == null) {// 本地数据库是第一次查询
					if (device.getID().startsWith("ML") || device.getID().startsWith("TW") || device.getID().startsWith("AU")) {
						device.setLocalName("Doorbell" + "\t" + (count + 1));
					} else if (device.getID().startsWith("MC")) {
						device.setLocalName("Door Contactor" + "\t" + (count + 1));
					} else if (device.getID().startsWith("GW")) {
						device.setLocalName("Alarm" + "\t" + (count + 1));
					} else if (device.getID().startsWith("PR")) {
						device.setLocalName("PIR" + "\t" + (count + 1));
					} else if (device.getID().startsWith("CL")) {
						device.setLocalName("WiFi Camera" + "\t" + (count + 1));
					}
					String localKey = dbManager.queryLocal(device.getID(), "localKey");
					// Push comes from the reply's bPush, then any stored value, then "1". The
					// device is then written to the database and Config.woanDeviceList, and count
					// moves on for the next name.
					if (localKey == null) {
						// password holds the value typed in the add dialog, if any.
						if (password != null) {
							device.setLocalKey(password);
						}
						String push = dbManager.queryLocal(device.getID(), "push");
						if (bPush == null) {
							if (push == null) {
								device.setPush("1");
							} else {
								device.setPush(push);
							}
						}else{
							device.setPush(bPush);
						}
						dbManager.addDevice(device);
						Config.woanDeviceList.add(device);
						count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				// Runs on every exit path once the database was opened, including early returns
				// and exceptions.
				db.close();
			}
		}
		return 0;
	}
	// Builds the device-list request body; the token and Config.apptype are substituted as given
	// by String.format.
	public static String getStrOfDevice(String token) {
		String str = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(str, token, Config.apptype);
	}
	// Shows the full reply text as the device ID and asks for its password. Only a trimmed
	// password of 4 to 10 characters closes the dialog and starts addOtherDevice. Cancel only
	// closes this dialog.
	private void dialog(final String DEVID){
		if (!isFinishing()) {
			mAddDeviceDialog = new AlertDialog.Builder(OtherSmartLinekActivity.this).create();
			mAddDeviceDialog.show();
			// Clearing ALT_FOCUSABLE_IM lets the EditText inside the AlertDialog bring up the soft
			// keyboard.
			mAddDeviceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mAddDeviceDialog.getWindow().setContentView(R.layout.dialog_add_device);
			TextView devIdText = (TextView)mAddDeviceDialog.getWindow().findViewById(R.id.devIdText);
			devIdText.setText(getString(R.string.dev_id) + DEVID);
			final EditText edit_input_device_pwd = (EditText) mAddDeviceDialog.getWindow().findViewById(R.id.input_device_pwd);
			mAddDeviceDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Kept in a field because parseXmlGetDevice later stores it as the new
					// device's localKey.
					password = edit_input_device_pwd.getText().toString().trim();
					if (password.equals("")) {
						Toast.makeText(OtherSmartLinekActivity.this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
					} else if (password.length() >= 4 && password.length() <= 10) {
						mAddDeviceDialog.dismiss();
						addOtherDevice(password,DEVID);
					} else {
						Toast.makeText(OtherSmartLinekActivity.this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
					}
				}
			});
			mAddDeviceDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAddDeviceDialog.dismiss();
				}
			});
		}
	}
	/**
	 * 添加其他设备
	 * 
	 * @param devKey
	 * @param devId
	 */
	private void addOtherDevice(final String devKey,final String devId) {
		// Checks the saved token and TMS_IP, then sends the add request with command 0xb6. The
		// reply code maps to 0 for added, 1 for add error, 2 for already added and 3 for wrong
		// password; any other value is an add error. A null reply means login failure.
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				String xmlstr = getStrOfAddOtherDevice(devId, devKey, szImei);
				String result = JNI.getString(tms_ip, (char) 0xb6, xmlstr, xmlstr.length());
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				} else {
					int parseResult = parseAddDeviceXml(result);
					Editor editor = sharedPreferences.edit();
					// Saved whatever the result code; the key is the first 16 characters of the
					// device ID, which always exist because the receive thread accepts only 16 or
					// more.
					editor.putString(devId.substring(0, 16), devId);
					editor.commit();
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
					} else if (parseResult == 1) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
					} else if (parseResult == 2) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
					} else if (parseResult == 3) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
					}
				}
			};
		}.start();
	}
	// Returns the number in the single result element, or -1 when the count isn't 1 or parsing
	// throws.
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			return Integer.parseInt(resElement.getFirstChild().getNodeValue());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	// htmlEncode escapes each value so that characters like < or & in a password cannot break the
	// XML; "a<b" is sent as "a&lt;b".
	public static String getStrOfAddOtherDevice(String devId, String devKey, String token) {
		String str = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><addKey>%s</addKey><token>%s</token><appType>%s</appType></REQ>";
		return String.format(str, TextUtils.htmlEncode(devId), TextUtils.htmlEncode(devKey), TextUtils.htmlEncode(token), Config.apptype);
	}
	// Sends the phone's UTC offset for the device up to 5 times in a row, with no delay. It stops
	// at the first reply that parses to 0, clearing PUSH_TIME. Offsets above 12 are replaced by
	// -11, so +13 is sent as -11. If all attempts fail, nothing is reported.
	private void sendTimeZoneThread(final String devID){
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (tms_ip == null) {
					return;
				}
				double utc = getDateTimeZone();
				if (utc > 12) {
					utc = -11;
				}
				String xmlstr = getStrOfTimeZone(devID,utc);
				Log.i("url","发送时区xmlstr" + xmlstr);
				for (int t = 0; t < 5; t++) {
					String result = JNI.getString(tms_ip, (char) 0x00c9, xmlstr, xmlstr.length());
					Log.i("url","发送时区result" + result);
					if (result != null) {
						int parseResult = parseXml(result);
						Log.i("url","发送时区parseResult" + parseResult);
						if (parseResult == 0) {
							Editor editor = sharedPreferences.edit();
							editor.putString("PUSH_TIME", null);
							editor.commit();
							return;
						}
					}
				}
			}
		}.start();
	}
	// getOffset includes daylight saving at the current moment. Dividing milliseconds by 3,600,000
	// gives hours, with fractions kept: 19,800,000 ms gives 5.5. The value 8 is returned only if
	// the lookup throws.
	private double getDateTimeZone() {
		double offsetFromUtc = 8;
		try {
			Date now = new Date();
			TimeZone tz = TimeZone.getDefault();
			offsetFromUtc = tz.getOffset(now.getTime()) / 3600000.0;
			Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offsetFromUtc;
	}
	// utc is printed through %s as a Double, so 8 becomes "8.0" and -11 becomes "-11.0".
	public String getStrOfTimeZone(String devid,Double utc){
		String str = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><utc>%s</utc><appType>%s</appType></REQ>";
		return String.format(str, TextUtils.htmlEncode(devid),utc,Config.apptype);
	}
	// Same rule as parseAddDeviceXml: the single result element's number, otherwise -1.
	private int parseXml(String xmlStr){
    	int result = -1;
    	//解析
//			<?xml version=”1.0”?>
//			<REP>
//			 <result>0</result>
//			</REP>
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size =  nodelist.getLength();
			if(size==1){
				Element resElement = (Element)nodelist.item(0);
				result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }
}
