/*
 * Scans a device QR code with the camera, or takes an id passed in the intent, asks for the device
 * password, and registers the device with a server through JNI.getString requests made on
 * background threads. Each worker thread reports back by posting a message code to mhandler on the
 * main thread, and that message starts the next step. For ML, TW, CL or AU ids the chain is: add,
 * fetch a server list, send every server a set-IP request, reload the device lists; a time zone
 * request is also sent alongside. Other ids go from the add step straight to the list reload. The
 * reload stores new devices in the local database and in Config.woanDeviceList, and then the
 * screen closes and HomeActivity is brought back. The token and server address come from shared
 * preferences, and the camera opens only once the preview surface exists and the camera permission
 * is granted.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.ralrilor.zxing.CameraManager;
import com.ralrilor.zxing.CaptureActivityHandler;
import com.ralrilor.zxing.InactivityTimer;
import com.ralrilor.zxing.ViewfinderView;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements SurfaceHolder.Callback so that starting the camera waits until the preview surface
 * has been created.
 */
public class MipCaptureActivity extends SlideBackActivity implements SurfaceHolder.Callback {

	/**
	 * Numbers the default local names. getDeviceList reloads it from the preferences key
	 * deviceCount on a worker thread; MSG_LOGIN_SUCCESS then increments it and writes it back.
	 */
	private int deviceCount = 0;
	/**
	 * Codes that worker threads post to mhandler. Only their distinctness matters; each case in
	 * handleMessage decides either the next step or the closing toast.
	 */
	private static final int MSG_ADD_SUCCESS = 1;
	private static final int MSG_ADD_ERR = 2;
	private static final int MSG_ADD_ERR0 = 3;
	private static final int MSG_LOGIN_ERR = 4;
	private static final int MSG_LOGIN_SUCCESS = 5;
	private static final int MSG_LOGIN_FAIL = 6;
	private static final int MSG_SHARE_SUCCESS = 7;
	private static final int MSG_SHARE_FAIL = 8;
	private static final int MSG_SHARE_OVER = 9;
	private static final int MSG_ADD_ALREADY = 10;
	private static final int MSG_ADD_PWD_ERR = 11;
	private static final int MSG_GET_DEVICE= 14;
	private static final int MSG_IMEI_ERR = 12;//IMEI错误
	private static final int MSG_TMS_ERR = 13;//tms_ip错误
	private static final int MSG_OTHER_ADD_SUCCESS=16;
	private static final int MSG_OTHER_ADD_ALREADY = 17;
	private static final int MSG_OTHER_ADD_PWD_ERR = 18;
	private static final int MSG_OTHER_ADD_ERR = 19;
	private static final int MSG_SET_IP = 15;
	
	/**
	 * The beep plays at 0.10 on both channels in initBeepSound, and each scan vibrates for 200 ms.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;
	private LinearLayout ll_back;
	private View handImage;
	private View flashImage;//闪光灯
	/**
	 * Decode handler, built in initCamera and torn down in onPause. Null means the camera pipeline
	 * is not running, and initCamera builds a new handler only when it is null.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. onResume reads it to open the camera
	 * straight away when the surface survived a pause.
	 */
	private boolean hasSurface;
	/**
	 * decodeFormats and characterSet are reset to null in onResume and passed unchanged to
	 * CaptureActivityHandler.
	 */
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private SurfaceHolder surfaceHolder;
	/**
	 * Only addDevice creates this dialog, through showLoading. The handler cases null-check it
	 * because the addOtherDevice path never shows one.
	 */
	private LoadingDialog loadingDlg;
	/**
	 * The last password accepted by the dialog. parseXmlGetDevice saves it as the local key of
	 * newly stored devices.
	 */
	private String password;
	private Vector<BarcodeFormat> decodeFormats;
	/**
	 * First 16 characters of the accepted scan. It is the id sent in the time zone request.
	 */
	private String deviceID;
	/**
	 * Full scanned text, 16 or 21 characters once accepted. Its prefix chooses the add path and
	 * the wording of the password-error toast.
	 */
	private String resultString;
	
	/**
	 * Created with the activity, so it runs on the main thread. Workers post codes here so that
	 * toasts, dialogs, finish and the starting of the next thread all happen on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		// Remembers the add outcome across the asynchronous chain: 0 after a successful add, 3
		// after a wrong password. MSG_LOGIN_SUCCESS reads it to choose the toast.
		private int addSuccessTepy;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The ML/TW/CL/AU path. It refreshes the server list, which leads on to set-IP and the
			// device reload, and at the same time pushes the phone's time zone for deviceID.
			case MSG_ADD_SUCCESS:
				addSuccessTepy=0;
				getTMSList();
				sendTimeZoneThread(deviceID);
				break;
			case MSG_ADD_ERR://添加异常
				if (loadingDlg != null) {//去除加载框
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Only hides the loading dialog; the activity stays open.
			case MSG_ADD_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.connect_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// End of every successful chain, including the one after a wrong password. The reload
			// worked, so the count is bumped and saved and the user is sent home even when
			// addSuccessTepy is 3.
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				if (addSuccessTepy == 0) {
					Toast.makeText(MipCaptureActivity.this, R.string.device_add,
							Toast.LENGTH_SHORT).show();
				}
				
				// For 3, the wording depends on the same four id prefixes that chose addDevice in
				// dialog.
				if (addSuccessTepy == 3) {
					if (resultString.startsWith("ML") || resultString.startsWith("TW") || resultString.startsWith("CL") || resultString.startsWith("AU")) {
						Toast.makeText(MipCaptureActivity.this, R.string.add_pwd_error,
								Toast.LENGTH_SHORT).show(); 
					} else {
						Toast.makeText(MipCaptureActivity.this, R.string.password_err,
								Toast.LENGTH_SHORT).show(); 
					}
					
				}
				
				// getDeviceList has just reloaded deviceCount from preferences, so this writes
				// back the stored value plus one; a stored 2 becomes 3.
				deviceCount++;
				SharedPreferences sharedPreferences_count = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND); 
				SharedPreferences.Editor editor = sharedPreferences_count.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();
				
				
				finish();
				Intent intent=new Intent();
				intent.setClass(MipCaptureActivity.this,HomeActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing HomeActivity in
				// the task instead of stacking a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case MSG_LOGIN_FAIL://login_failed
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.login_loginERR,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_SUCCESS:
				if (loadingDlg != null) {///**分享成功**/
					loadingDlg.dismiss();
				}
				break;
			case MSG_SHARE_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,  R.string.send_requestErr,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_OVER:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}				
				break;
			case MSG_ADD_ALREADY:///**设备已经添加**/
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.send_requestErr,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// A wrong password still runs the full refresh chain, and only the final toast
			// differs. The time zone request is sent only on MSG_ADD_SUCCESS.
			case MSG_ADD_PWD_ERR:
				addSuccessTepy=3;
				getTMSList();
				break;
			case MSG_IMEI_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.dialog_permission_hint,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_TMS_ERR:
				if (loadingDlg != null) {///**tms_ip错误**/
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.init_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Ids outside the four prefixes skip the server-list and set-IP steps and go straight
			// to the device list reload.
			case MSG_OTHER_ADD_SUCCESS:
				addSuccessTepy=0;
				getDeviceList();				
				break;
			// No dialog is dismissed here; the addOtherDevice path never shows the loading dialog.
			case MSG_OTHER_ADD_ALREADY:////**设备已经添加**/
				Toast.makeText(MipCaptureActivity.this, R.string.send_requestErr,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_OTHER_ADD_PWD_ERR:
				addSuccessTepy=3;
				getDeviceList();
				break;
			case MSG_OTHER_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// These two close the chain that getTMSList starts: MSG_SET_IP comes after the server
			// list, and MSG_GET_DEVICE comes after the set-IP requests.
			case MSG_GET_DEVICE:
				getDeviceList();
				break;
			case MSG_SET_IP:
				setDeviceIP();
				break;
			default:
				break;
			}	
		}
	};

	@SuppressLint("NewApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture); 
		// On Lollipop and later the layout extends under a transparent status bar. On KitKat a
		// translucent status bar is used instead, and earlier versions keep the default.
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
		// Because the content now draws under the status bar, the title bar is pushed down by the
		// bar's height.
		LinearLayout.LayoutParams p=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		// Must run before any CameraManager.get() call in onResume, onPause or initCamera.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		MyApplication.getInstance().addActivity(this);
		// an id typed on AddDeviceManullyActivity goes on as a scanned one
		if (getIntent().getStringExtra("devId") != null) {
			// The typed id is wrapped as a QR_CODE Result with no raw bytes or points, so it
			// passes the same duplicate and length checks as a scan. onResume has not run yet, so
			// mediaPlayer is null and vibrate is still false: a typed id gets no beep and no
			// vibration.
			handleDecode(new Result(getIntent().getStringExtra("devId"), null, null, BarcodeFormat.QR_CODE), null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hand button closes this screen and opens manual entry in its place.
		handImage = findViewById(R.id.hand);
		handImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				startActivity(new Intent(MipCaptureActivity.this,
						AddDeviceManullyActivity.class));
			}
		});
		
		flashImage=findViewById(R.id.flashlight);
		flashImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The flash feature is checked before the camera is touched. CameraManager.IsLight
				// decides whether this tap turns the light off or on, and the icon follows.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
				{
		             Toast.makeText(getApplicationContext(), getString(R.string.no_flashlight), Toast.LENGTH_SHORT).show();
		             return;
		         }
				 
				if(CameraManager.get().IsLight()){
					CameraManager.get().closeLight();
					((ImageView)findViewById(R.id.flashlight_img)).setImageResource(R.drawable.falsh_light_off);
				}
				else{
					CameraManager.get().openLight();
					((ImageView)findViewById(R.id.flashlight_img)).setImageResource(R.drawable.falsh_light_on);
				}
			}
		});
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		// If the surface survived, the camera opens now. Otherwise surfaceCreated opens it after
		// the permission check.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		// The beep is off whenever the ringer is silent or on vibrate. Vibration is always
		// re-enabled here.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// quitSynchronously stops decoding before the driver closes. Nulling handler lets
		// initCamera build a fresh one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// The beep player is released here because initBeepSound creates it only once.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 123 is the code that requestPermission uses. Only the first result is read because only
		// the camera permission is requested.
		if (requestCode == 123) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// an interrupted request delivers no results
				if (grantResults.length == 0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED) {
					permissionHint();
				}else{
					initCamera(surfaceHolder);
				}
			}
		}
	}
	public void goback(View view) {
		finish();
	}

	/**
	 * The bitmap argument is not used. The first 16 characters form the id that is compared with
	 * the loaded devices; a 21-character scan ABCDEFGHIJKLMNOP12345 is checked as
	 * ABCDEFGHIJKLMNOP.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		resultString = result.getText();
		Log.i("url","scan result"+resultString);
		String scanID = resultString;
		boolean isAdd = false;
		if (resultString.length()>16){
			scanID = (String) resultString.subSequence(0, 16);
		}else{
			scanID = resultString;
		}
		// An id already in Config.woanDeviceList closes the screen with a device_exist toast. The
		// loop breaks at the first match.
		for (int i = 0; i < Config.woanDeviceList.size(); i++) {
			if (Config.woanDeviceList.get(i).getID().equals(scanID)) {
				Toast.makeText(this,  R.string.device_exist,
						Toast.LENGTH_SHORT).show();
				isAdd = true;
				finish();
				break;
			}
		}
		if(isAdd){
			Log.i("url","isAdd="+isAdd);
		}else{
			if (resultString.equals("")) {
				Toast.makeText(this, R.string.scan_gateway_qr, Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				Log.i("woan",resultString);
				// Only lengths 16 and 21 are accepted. Anything else, such as a 20-character code,
				// shows the scan hint and closes the screen.
				if ((resultString.length()!=21)&&(resultString.length()!=16)) {
					Toast.makeText(MipCaptureActivity.this,
							R.string.scan_gateway_qr, Toast.LENGTH_SHORT).show();
					finish();
				}else {
					// deviceID keeps the first 16 characters, while resultString keeps the whole
					// text, and the whole text is what the add request sends.
					if (resultString.length()>16) {
						deviceID = resultString.substring(0, 16);
					}else{
						deviceID = resultString;
					}
					dialog(resultString);
				}
			}
		}
		
	}

	/**
	 * Does nothing once the activity is finishing.
	 */
	private void dialog(final String scanResult) {
		if (!isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(
					MipCaptureActivity.this).create();
			mDialog.show();
			// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in the custom content view bring up
			// the soft keyboard, which an AlertDialog without its own edit field otherwise blocks.
			mDialog.getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mDialog.getWindow().setContentView(R.layout.dialog_add_device);
			TextView devIdText = (TextView) mDialog.getWindow().findViewById(R.id.devIdText);
			devIdText.setText(getString(R.string.dev_id) + scanResult);
			final EditText edit_input_device_pwd = (EditText) mDialog
					.getWindow().findViewById(R.id.input_device_pwd);

			View confirm = mDialog.getWindow().findViewById(
					R.id.login_txv_sure);
			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					password = edit_input_device_pwd.getText().toString()
							.trim();
					// Rules after trimming: an empty password shows password_is_null, and 4 to 16
					// characters proceeds. For example, 3 or 17 characters shows
					// password_length_err. The dialog stays open on either error.
					if (password.equals("")) {
						Toast.makeText(MipCaptureActivity.this,
								 R.string.password_is_null, Toast.LENGTH_SHORT).show(); 
					}else if ((password.length() >= 4) && (password.length() <= 16)) {
						mDialog.dismiss();
						// The id prefix picks the request: ML, TW, CL or AU use addDevice, and
						// every other id uses addOtherDevice.
						if (resultString.startsWith("ML") || resultString.startsWith("TW") || resultString.startsWith("CL") || resultString.startsWith("AU")) {
							addDevice(password, resultString);
						} else {
							addOtherDevice(password, resultString);
						}
					} else {
						Toast.makeText(MipCaptureActivity.this,
								R.string.password_length_err,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			View cancel = mDialog.getWindow().findViewById(
					R.id.login_txv_cancel);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Background add for ids without those prefixes. It needs szImei and TMS_IP in preferences; if
	 * either is missing it posts an error and stops. A null reply posts MSG_LOGIN_ERR. Result 0, 2
	 * and 3 map to success, already added and wrong password; any other value, including -1 from
	 * an unreadable reply, maps to MSG_OTHER_ADD_ERR.
	 */
	private void addOtherDevice(final String devKey,final String resultString) {
		new Thread() {
			@Override
			public void run() {
				int parseResult;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null)||(szImei.equals(""))){
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				// szImei is sent as the token. The resultString parameter shadows the field and
				// holds the full scanned text.
				String xmlstr = getStrOfAddOtherDevice(resultString, devKey, szImei);
				char cmd = 0xB6;
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i("woan", "添加设备result"+result);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
					return;
				}
				parseResult = parseAddDeviceXml(result);

				// The full scan is stored under its first 16 characters before the result is
				// checked, so this happens for every parsed reply, failures included. substring(0,
				// 16) relies on the 16-or-21 length check in handleDecode.
				SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
				editor.putString(resultString.substring(0, 16),resultString);// 存入扫描结果
				editor.commit();// 提交修改

				if (parseResult == 0) {// 添加设备成功 
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_OTHER_ADD_SUCCESS));
				} else if (parseResult == 2) {// 该设备已绑定
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_OTHER_ADD_ALREADY));
				} else if (parseResult == 3) {// 密码错误
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_OTHER_ADD_PWD_ERR));
				} else {// 添加设备异常
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_OTHER_ADD_ERR));
				}
			}
		}.start();
	}
	
	/**
	 * Sends the set-IP request, which names the first 16 characters of resultString and gives
	 * TMS_IP as the push address, to every address in serverList. Replies are logged but not
	 * checked, and MSG_GET_DEVICE follows in every case; an empty list means no requests are sent.
	 */
	private void setDeviceIP() {
		new Thread() {
			@Override
			public void run() {
				String result = null;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null)||(szImei.equals(""))){
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				// The request body is the same each time; only the destination address changes
				// from one entry to the next.
				for (int i = 0; i < serverList.size(); i++) {
					String xmlstr = MipCaptureActivity.getStrOfSetIP(resultString.substring(0, 16), szImei,tms_ip);
					Log.i("url","tms_ip"+serverList.get(i));
					char cmd = 0x2b;
					result = JNI.getString(serverList.get(i), cmd, xmlstr,
							xmlstr.length());
					Log.i("url","添加设备result"+result);
				}
				mhandler.sendMessage(mhandler
						.obtainMessage(MSG_GET_DEVICE));
				}
			}.start();
	}
	
	/**
	 * parseTMSListXml writes this on the getTMSList worker, and the setDeviceIP worker reads it
	 * afterwards. The MSG_SET_IP message between them keeps that order.
	 */
	private ArrayList<String> serverList = new ArrayList<String>();

	/**
	 * Asks TMS_IP for the server list. MSG_SET_IP is posted whether or not a reply arrived, so a
	 * failed lookup leaves serverList as it was.
	 */
	private void getTMSList() {
		new Thread() {
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null)||(szImei.equals(""))){///**设备信息和tms_ip不能为空**/
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				String result = null;
				
				String xmlstr = getStrOfTMSList(szImei);
				Log.i("url","tms_ip"+tms_ip);
				char cmd = 0x20;
				result = JNI.getString(tms_ip, cmd, xmlstr,xmlstr.length());
				Log.i("url","添加设备result"+result);
				if (result != null) {
					parseTMSListXml(result);
				} 
				mhandler.sendMessage(mhandler
						.obtainMessage(MSG_SET_IP));
			}
		}.start();
	}
	
	/**
	 * Same checks and result mapping as addOtherDevice, but it uses the devId/devKey request and
	 * the MSG_ADD_* codes. It first shows the loading dialog on the calling main thread, and the
	 * handler cases later dismiss it.
	 */
	private void addDevice(final String devKey, final String resultString) {
		showLoading("");
		new Thread() {
			@Override
			public void run() {
				int parseResult;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null)||(szImei.equals(""))){///**设备信息和tms_ip不能为空**/
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				String xmlstr = getStrOfAddDevice(resultString, devKey, szImei);
				Log.i("woan","tms_ip"+tms_ip);
				char cmd = 0x26;
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i("woan","添加设备result"+result);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
					return;
				}
				parseResult = parseAddDeviceXml(result);
				if (parseResult == 0) {// 添加设备成功
					mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_SUCCESS));
				} else if (parseResult == 2) {// 该设备已绑定
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_ADD_ALREADY));
				} else if (parseResult == 3) {// 密码错误
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_ADD_PWD_ERR));
				} else {// 添加设备异常
					mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
				}
			}
		}.start();
	}

	/**
	 * Parses the server-list reply and returns its result number. serverList is rebuilt from the
	 * text of every ip child under each serverIP element; two serverIP blocks with one ip each
	 * give two entries. A parse error is printed, and a failure after the clear leaves only the
	 * entries read so far.
	 */
	private int parseTMSListXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 创建DocumentBuilderFactory对象
		DocumentBuilder builder;
		int res = -1;
		int size, serverIpCount;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(
					xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder(); // 创建DocumentBuilder对象
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();// 得到根元素
			NodeList nodelist = root.getElementsByTagName("result");
			size = nodelist.getLength();
			// Zero or several result elements return -1 and leave serverList untouched.
			if (size != 1)
				return res; // 不唯一时解析失败

			Element resEle = (Element) nodelist.item(0);
			// The first child must be text holding an integer. An empty element or non-numeric
			// text throws, and the method ends with -1.
			res = Integer.parseInt(resEle.getFirstChild().getNodeValue());
			
			serverList.clear();
			NodeList serverIpNodes = root.getElementsByTagName("serverIP");
			serverIpCount = serverIpNodes.getLength();
			for (int i = 0; i < serverIpCount; i++) {
				Node serverIpNode = serverIpNodes.item(i);
				NodeList list = serverIpNode.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("ip".equalsIgnoreCase(note.getNodeName())) {
						serverList.add(note.getFirstChild().getNodeValue());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace(); // 捕获异常
		}
		return res;
	}
	/**
	 * Returns the integer in the reply's single result element, or -1 when there are zero or
	 * several such elements or parsing fails. Callers treat 0, 2 and 3 specially and every other
	 * value as a generic failure.
	 */
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 创建DocumentBuilderFactory对象
		DocumentBuilder builder;
		int res = -1;
		int size;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(
					xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder(); // 创建DocumentBuilder对象
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();// 得到根元素
			NodeList nodelist = root.getElementsByTagName("result");
			size = nodelist.getLength();
			if (size != 1)
				return res; // 不唯一时解析失败

			Element resEle = (Element) nodelist.item(0);
			res = Integer.parseInt(resEle.getFirstChild().getNodeValue());

		} catch (Exception e) {
			e.printStackTrace(); // 捕获异常
		}
		return res;
	}
	
	/**
	 * Same contract as parseAddDeviceXml; only sendTimeZoneThread uses it.
	 */
	private int parseXml(String xmlStr) {
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 创建DocumentBuilderFactory对象
		DocumentBuilder builder;
		int size;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(
					xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder(); // 创建DocumentBuilder对象
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			size = nodelist.getLength();
			if (size != 1)
				return res; // 非唯一时解析失败
			Element resEle = (Element) nodelist.item(0);
			res = Integer.parseInt(resEle.getFirstChild().getNodeValue());
		} catch (Exception e) {
			e.printStackTrace(); // 捕获异常
		}
		return res;
	}
	/**
	 * 获取时区偏移
	 * @return 例如中央八区：返回8  
	 */
	private double getDateTimeZone()
	{
		//获取时区GMT值
		double offsetFromUtc = 8;
		// getOffset at the current instant includes daylight saving, so the value can change
		// during the year. Dividing milliseconds by 3,600,000 gives hours; a -3:30 zone returns
		// -12,600,000 / 3,600,000 = -3.5.
		try{
			Date date = new Date();  
			TimeZone currentTimeZone = TimeZone.getDefault();
			offsetFromUtc = currentTimeZone.getOffset(date.getTime()) / (double)(1000 * 60 * 60);
			Log.i("woan", "offsetFromUtc:"+offsetFromUtc);
		}catch (Exception e) {
			e.printStackTrace(); // 捕获异常
		}
		return offsetFromUtc;
	}
	/**
	 * 获取时区偏移包命令
	 */
	private String getStrOfTimeZone(String devid, Double utc) {
		String datapackage = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><utc>%s</utc><appType>%s</appType></REQ>";
		// utc is formatted with %s, so a whole offset is sent with a decimal part, such as 8.0.
		// The device id is HTML-escaped.
		return String.format(datapackage, TextUtils.htmlEncode(devid), utc ,Config.apptype);
	}
	/**
	 * 发送时区偏移到服务器线程
	 */
	private void sendTimeZoneThread(final String devID){
		// Runs apart from the add chain, and its outcome never reaches mhandler. Without TMS_IP
		// nothing is sent. It makes up to five tries, retrying on a null reply or a non-zero
		// result, and stops at the first 0.
		new Thread() {

			@Override
			public void run() {
				int parseResult;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (tms_ip != null){
					double utc = getDateTimeZone();	
					String xmlstr = getStrOfTimeZone(devID, utc);
					Log.i("url","发送时区xmlstr"+xmlstr);
					char cmd = 0x9b;
					String result = null;
					for (int i = 0; i < 5; i++) {
						result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
						Log.i("url","发送时区result"+result);
						if (result!=null) {
							parseResult = parseXml(result);
							Log.i("url","发送时区parseResult"+parseResult);
							if (parseResult == 0) {
								//获取有效推送时间重置
								SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
								// On success the four stored timestamps are cleared. putString
								// with null removes a key from SharedPreferences.
								editor.putString("Antitheft_TIME", null);// 存入有效防盗推送时间
								editor.putString("CALL_TIME", null);//呼叫时间
								editor.putString("DevBattery_TIME", null);//设备电量时间
								editor.putString("IR_TIME", null);//IR防盗时间
								editor.commit();// 提交修改			
								break;
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * The id goes in a GID element and the password in addKey. All three values are HTML-escaped,
	 * so characters such as < or & cannot break the XML.
	 */
	public static String getStrOfAddOtherDevice(String devId,String devKey,String token)
	{
		
		String szData = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><addKey>%s</addKey><token>%s</token><appType>%s</appType></REQ>";

		return String.format(szData, TextUtils.htmlEncode(devId),TextUtils.htmlEncode(devKey),TextUtils.htmlEncode(token),Config.apptype);
	}
	
	/**
	 * Only devId is escaped here; token and pushIP are inserted as given.
	 */
	public static String getStrOfSetIP(String devId,String token,String pushIP)
	{

		String szData = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><pushIP>%s</pushIP><appType>%s</appType></REQ>";

		return String.format(szData, TextUtils.htmlEncode(devId),token,pushIP,Config.apptype);
	}
	/**
	 * The token is inserted without escaping; getStrOfDevice builds the identical body.
	 */
	public static String getStrOfTMSList(String token)
	{
		
		
		String szData = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";

		return String.format(szData, token,Config.apptype);
	}

	/**
	 * All three values are escaped; a password a&b becomes a&amp;b inside devKey.
	 */
	public static String getStrOfAddDevice(String devId,String devKey,String token)
	{
		String szData = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";

		return String.format(szData, TextUtils.htmlEncode(devId),TextUtils.htmlEncode(devKey),TextUtils.htmlEncode(token),Config.apptype);
	}
	
	/**
	 * Reloads the account's devices with two requests to TMS_IP that share one body and differ
	 * only in command. Both replies are merged through parseXmlGetDevice. A null reply or a -1
	 * from either parse posts MSG_LOGIN_ERR; any other pair posts MSG_LOGIN_SUCCESS, so a non-zero
	 * server code other than -1 still counts as success.
	 */
	private void getDeviceList() {
		new Thread() {
			@Override
			public void run() {
				int parseResult1, parseResult2 = 0;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// Reloading the count here sets the numbering of default names. A missing token or
				// address then returns without posting anything, so the chain stops at this point.
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				if ((szImei == null)||(szImei.equals(""))||(tms_ip == null)){
					return;
				}
			
				String xmlstr = getStrOfDevice(szImei);

				char cmd = 0x24;
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());

				cmd = 0xB8;
				String result2 = JNI.getString(tms_ip, cmd, xmlstr,xmlstr.length());
				
				Log.i("url","设备列表result = "+ result);
				if (result!=null&&result2!=null) {
					parseResult1=parseXmlGetDevice(result);
					parseResult2 = parseXmlGetDevice(result2);
					mhandler.sendMessage(mhandler
							.obtainMessage(parseResult1 == -1 || parseResult2 == -1 ? MSG_LOGIN_ERR : MSG_LOGIN_SUCCESS));
					
				}else {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_LOGIN_ERR));
				}
			}
		}.start();
	}

	public static String getStrOfDevice(String token)
	{
		
		String szData = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";

		return String.format(szData, token,Config.apptype);
	}
	/**
	 * Requires exactly one result element, otherwise it returns -1, and it returns any non-zero
	 * result unchanged. For 0 it opens Device.db and walks every dev element, filling a WoanDevice
	 * from that element's children. devId and GID both set the id, and whichever comes later in
	 * the element wins. The database is closed in every case.
	 */
	private int parseXmlGetDevice(String xmlStr) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 创建DocumentBuilderFactory对象
		DocumentBuilder builder;
		int res = deviceCount;
		// count numbers the default names and starts at the stored deviceCount, so each call
		// starts again from that value.
		int count = deviceCount;
		int size, devCount;
		SQLiteDatabase dataBase = null;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder(); // 创建DocumentBuilder对象
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();// 得到根元素
			NodeList nodelist = root.getElementsByTagName("result");
			size = nodelist.getLength();
			if (size != 1)
				return -1; // 不唯一时解析失败
			Element resEle = (Element) nodelist.item(0);
			res = Integer.parseInt(resEle.getFirstChild().getNodeValue());
			if (res != 0) {
				return res;
			}
			// The helper is kept in the static dbHelper field, and a new one is built on every
			// successful parse.
			dbHelper = new DeviceListDatabaseHelper(getApplicationContext(), "Device.db", null, 1);
			dataBase = dbHelper.getWritableDatabase();
			String bPush = null;
			DeviceListDatabaseManager dataManager = new DeviceListDatabaseManager(
					dataBase);
			WoanDevice device;
			NodeList devlist = root.getElementsByTagName("dev");
			devCount = devlist.getLength();
			for (int i = 0; i < devCount; i++) {

				device = new WoanDevice();
				bPush = null;
				Node devNode = devlist.item(i);
				NodeList list = devNode.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					}
					else if ("devName".equalsIgnoreCase(note.getNodeName())) {

						device.setNAME(note.getFirstChild().getNodeValue());
					}
					else if ("devDID".equalsIgnoreCase(note.getNodeName())) {

						device.setDID(note.getFirstChild().getNodeValue());
					}
					else if ("devType".equalsIgnoreCase(note.getNodeName())) {

						device.setTYPE(note.getFirstChild().getNodeValue());
					}
					else if ("bind".equalsIgnoreCase(note.getNodeName())) {

						device.setBIND(note.getFirstChild().getNodeValue());
					}
					else if ("gateway".equalsIgnoreCase(note.getNodeName())) {

						device.setGATE(note.getFirstChild().getNodeValue());
					}
					else if ("devStatus".equalsIgnoreCase(note.getNodeName())) {

						device.setSTATUS(note.getFirstChild().getNodeValue());
					}
					else if ("devKey".equalsIgnoreCase(note.getNodeName())) {

						device.setDevKey(note.getFirstChild().getNodeValue());
					}
					else if ("check".equalsIgnoreCase(note.getNodeName())) {

						device.setCheck(note.getFirstChild().getNodeValue());
					}
					else if ("GID".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					}
					else if ("bPush".equalsIgnoreCase(note.getNodeName())) {
						bPush = note.getFirstChild().getNodeValue();
					}
					else if ("version".equalsIgnoreCase(note.getNodeName())) {
						device.setVersion(note.getFirstChild().getNodeValue());
					}
					
				}
				// A device that already has a stored localName is skipped entirely: it is added
				// neither to the database nor to Config.woanDeviceList.
				String local = dataManager.queryLocal(device.getID(), "localName");

				if (local == null) {
					// A default name is the prefix's label, a tab, and count + 1; with count 2 an
					// ML id becomes Doorbell\t3. Prefixes not listed get no default name.
					if (device.getID().startsWith("ML") || device.getID().startsWith("TW") || device.getID().startsWith("AU")) {
						device.setLocalName("Doorbell" + "\t"+ (count + 1));
					} else if(device.getID().startsWith("MC")){
						device.setLocalName("Door Contactor" + "\t"+ (count + 1));
					} else if(device.getID().startsWith("GW")){
						device.setLocalName("Alarm" + "\t"+ (count + 1));
					} else if(device.getID().startsWith("PR")){
						device.setLocalName("PIR" + "\t"+ (count + 1));
					} else if(device.getID().startsWith("CL")){
						device.setLocalName("WiFi Camera" + "\t"+ (count + 1));
					}
					String keyFlag = dataManager
							.queryLocal(device.getID(), "localKey");
					// A device is saved only when it has neither a local name nor a local key. The
					// password typed in the dialog becomes its local key when one was entered.
					if (keyFlag == null) {
						if (password != null) {
							device.setLocalKey(password);
						}
						
						String pushFlag = dataManager.queryLocal(device.getID(),
								"push");
						// The push setting comes from the server's bPush first, then from a stored
						// push value, and finally falls back to 1.
						if (bPush == null) {
							if (pushFlag == null) {
								device.setPush("1");//默认设置
							} else {
								device.setPush(pushFlag);
							}
						} else {
							device.setPush(bPush);
						}
						
						// Each saved device goes into both the database and the shared in-memory
						// list, and only then does count advance, so names stay consecutive within
						// one reply.
						dataManager.addDevice(device);
						Config.woanDeviceList.add(device);
						count++;
					}
				}
			}
		} catch (Exception e) {
			// 捕获异常
			e.printStackTrace();
			// Any exception, including a null first child in an empty element, fails the whole
			// reply. Devices saved before the error stay saved.
			return -1;
		} finally {
			if (dataBase != null) {
				dataBase.close();
			}
		}

		return 0;
	}

	/**
	 * Account and password are inserted without escaping.
	 */
	public static String getStrOfLogin(String account, String pwd) {

		String szData = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";

		return String.format(szData, account, pwd,Config.apptype);
	}

	/**
	 * userId comes first in the format arguments to match the element order, although the
	 * parameters declare devId first.
	 */
	public static String getStrOfAdd(String devId, String userId) {

		String szData = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";

		return String.format(szData, userId, devId,Config.apptype);
	}

	/**
	 * An IOException or RuntimeException from opening the driver goes to permissionHint and stops
	 * here. The decode handler is created only after a successful open.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			permissionHint();
			return;
 
		} catch (RuntimeException e) {
			permissionHint();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}
	
	/**
	 * Touching outside does not close this dialog. Cancel dismisses it and finishes the activity.
	 * The settings button finishes only after the settings screen has started; if that start
	 * throws, the dialog is gone but the activity stays.
	 */
	private void permissionHint(){
		if(!isFinishing()){
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
	        mDialog.getWindow().setContentView(R.layout.dialog_camera_permission_hint);
	        mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                mDialog.dismiss();
	            	// Build.VERSION.SDK holds the API level as a string and is parsed here. Below
	            	// M the general settings screen opens; from M on, the app's own details page
	            	// opens.
	            	int currentApiVersion = Integer.valueOf(Build.VERSION.SDK);
	            	 try {
	                     if (currentApiVersion < Build.VERSION_CODES.M) {// 6.0以下系统打开设置界面
	                         Intent intent = new Intent(Settings.ACTION_SETTINGS);
	                         startActivity(intent);
	                         finish();
	                     } else { // 6.0及以上系统打开应用详情设置界面
	                         Uri packageURI = Uri.parse("package:" + getPackageName());
	                         Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
	                         startActivity(i);
	                         finish();
	                     }
	                 } catch (Exception exception) {
	                	 exception.printStackTrace();
	                 }
	            }
	        });
	        mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                mDialog.dismiss();
	                finish();
	            }
	        });
		}
	}
	
	/**
	 * Only the first permission is checked. From M on, a missing grant starts the system request
	 * with code 123, which onRequestPermissionsResult answers. If the grant is present, or on
	 * older versions where permissions come at install, the camera opens directly.
	 */
	private void requestPermission(String[] permissions){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			int permissionResult = checkSelfPermission(permissions[0]);
			if(permissionResult!= PackageManager.PERMISSION_GRANTED){
				requestPermissions(permissions, 123);
			}else{
				initCamera(surfaceHolder);
			}
		}else{
			initCamera(surfaceHolder);
		}	
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard keeps a repeated callback from asking for the permission twice. The
		// holder is kept for initCamera calls made from onRequestPermissionsResult.
		if (!hasSurface) {
			hasSurface = true;
			String[] permissions = { Manifest.permission.CAMERA };
			requestPermission(permissions);
			surfaceHolder = holder;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing this makes the next onResume wait for surfaceCreated again.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null between onPause and the next successful initCamera.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Builds the beep player once, and only while beeps are allowed. The raw resource's descriptor
	 * is closed once the data source is set. An IOException leaves mediaPlayer null, which simply
	 * turns the beep off.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Beeps only when beeps are allowed and the player is prepared. Vibration happens whenever
	 * vibrate is set, and onResume always sets it.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Rewinds after each play, so the next start plays from the beginning without preparing again.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Any key event, back included, dismisses the dialog and is consumed, so the activity stays
	 * open behind it.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
	 /**
	  * Static and set in parseXmlGetDevice; it holds the helper for Device.db, version 1.
	  */
	 public static DeviceListDatabaseHelper dbHelper;
}
