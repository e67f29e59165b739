/*
 * Settings screen for one entry of Config.woanDeviceList, picked by the "position" intent extra.
 * It shows the entry's DID and local name and offers password change, rename, firmware check and
 * update, and deletion. Each server operation runs on a plain worker thread: it reads TMS_IP and
 * szImei from the "sanzhonghuichuang" preferences, builds a small XML request, sends it through
 * JNI.getString with a command code, and parses the reply's result code. Workers never touch
 * views; they post one MSG_* code to handler, which runs on the main thread, closes the shared
 * loading dialog and shows a toast or the next dialog. Rename is local only, and local changes to
 * Device.db and the list entry happen only after the matching step succeeds.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click listener for every row and for the rename image, and onClick
 * dispatches on the view id.
 */
public class McSettingActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_back;
	private TextView didText;
	private TextView nameText;
	private LinearLayout modify_menci_pwd;
	private LinearLayout update_menci_firmware;
	private LinearLayout delete_menci;
	private ImageView modNameImage;
	/**
	 * Filled from the password dialog on the UI thread when it is confirmed. The worker sends
	 * newPwd2 and the MSG_MODIFY_OK case stores newPwd, which are equal once validation has
	 * passed.
	 */
	private String oldPwd;
	private String newPwd;
	private String newPwd2;
	/**
	 * Index into Config.woanDeviceList, 0 when the extra is missing. Every flow reads the entry
	 * again through this index, so a change to the list made elsewhere would make it point at a
	 * different device.
	 */
	private int position;
	/**
	 * Written by parseVersionXml on the worker thread and read later by updateFirmwareDialog on
	 * the main thread. They keep the values of the last reply that got far enough to set them.
	 */
	private String newVersion;
	private String oldVersion;
	/**
	 * One shared loading dialog. Handler cases dismiss it and set it to null, so the next
	 * showLoading builds a fresh one with its own text.
	 */
	private LoadingDialog loadingDlg;

	/**
	 * Codes posted from worker threads to handler. The first three are shared by the password,
	 * firmware and delete flows.
	 */
	public static final int MSG_IMEI_ERR = 0;			//IMEI错误
	public static final int MSG_TMS_ERR = 1;   			//TMS_IP错误
	public static final int MSG_LOGIN_FAIL = 2;			//连接网络错误
	public static final int MSG_MODIFY_OK = 3;      // 修改成功
	public static final int MSG_MODIFY_ERR = 4;     // 修改失败
	public static final int MSG_MODIFY_DEV_ERR = 5;     // 门磁设备不存在
	public static final int MSG_MODIFY_PWD_ERR = 6;     // 门磁原密码错误
	public static final int MSG_MODIFY_NAME_OK = 7;  // 修改名称成功
	/**
	 * MSG_ERR_LON, MSG_OK, MSG_ERR and MSG_DEL_OK drive deletion. MSG_VERSION_OK, MSG_UPDATING and
	 * MSG_DEVICE_ERROR drive the firmware flow.
	 */
	public static final int MSG_ERR_LON = 8;
	public static final int MSG_OK = 9;
	public static final int MSG_DEL_OK = 10;  			 //删除设备OK
	public static final int MSG_ERR = 11;
	public static final int MSG_VERSION_OK = 12;
	public static final int MSG_UPDATING = 13;
	public static final int MSG_DEVICE_ERROR = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mc_setting);
		// From KitKat on, the window draws behind the status bar: translucent before Lollipop,
		// fully transparent from Lollipop. The title bar is then pushed down by the status bar
		// height so it is not covered.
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
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();

		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		position = getIntent().getIntExtra("position", 0);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);

		modify_menci_pwd = (LinearLayout) findViewById(R.id.modify_menci_pwd);
		update_menci_firmware = (LinearLayout) findViewById(R.id.update_menci_firmware);
		delete_menci = (LinearLayout) findViewById(R.id.delete_menci);

		didText = (TextView) findViewById(R.id.menci_did);
		nameText = (TextView) findViewById(R.id.menci_name);
		modNameImage = (ImageView) findViewById(R.id.img_menci_modname);
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		// When a preference is stored under the device ID, its value is shown as the DID instead
		// of the raw ID.
		String resultString = sp.getString( Config.woanDeviceList.get(position).getID(), null);
		if (resultString == null) {
			didText.setText("DID: " + Config.woanDeviceList.get(position).getID());
		} else {
			didText.setText("DID: " + resultString);
		}
		nameText.setText(getString(R.string.menci_name)+Config.woanDeviceList.get(position).getLocalName());
		ll_back.setOnClickListener(this);
		modify_menci_pwd.setOnClickListener(this);
		update_menci_firmware.setOnClickListener(this);
		delete_menci.setOnClickListener(this);
		modNameImage.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.modify_menci_pwd:

			modifyPwdDialog();
			break;
		// Rename is started from the image, not from a row.
		case R.id.img_menci_modname:
			modifyNameDialog();
			break;
		case R.id.update_menci_firmware:
			checkUpdate();
			break;
		case R.id.delete_menci:
			deleteDeviceDialog();
			break;

		default:
			break;
		}
	}

	/***************************************************** 检查更新 ***********************************************************************************************/
	private void checkUpdate() {
		// The loading dialog is shown before the worker starts. Every path in the worker posts
		// exactly one message, and every handler case closes the dialog.
		showLoading(getString(R.string.loading));
		new Thread() {
			public void run() {
				int ret_code;
				// 读取本地存储TMS_IP地址
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				
				Log.i("woan", "固件升级tms_ip="+tms_ip);
				
				// Without a stored TMS_IP no request is made.
				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {
					// The version query carries only the device ID and app type, with no token, so
					// unlike the other flows it does not need szImei.
					String xmlStr = getStrOfversion(Config.woanDeviceList.get(position).getID() );
					// Each flow sends its own command code. cmd_len is the length in chars of the
					// request passed with it.
					char cmd = (char) 0x00bb;
					int cmd_len = xmlStr.length();
					
					Log.i("woan", "固件升级xmlStr="+xmlStr);
					
					String result = JNI.getString(tms_ip, cmd, xmlStr, cmd_len);
					Log.i("woan", "固件升级result="+result);
					
					if (result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					} else {
						// Any non-zero code from parseVersionXml leads to MSG_LOGIN_FAIL and the
						// network error toast. This includes a server result code, a malformed
						// reply and missing version tags.
						ret_code = parseVersionXml(result);
	
						if (ret_code == 0) {
							if (oldVersion == null) {
									handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL)); // 失败
							} else if (newVersion == null) {
									handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL)); // 失败
							} else {
								
								Log.i("woan", "固件升级newVersion="+newVersion);
								Log.i("woan", "固件升级oldVersion="+oldVersion);
								Log.i("url", "执行 MSG_VERSION_OK...");
								
								handler.sendMessage(handler.obtainMessage(MSG_VERSION_OK)); // 成功
							}
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL)); // 失败
						}
					}
				}
			}
		}.start();

	}

	/*************************************** 固件升级Dialog ***************************************/
	// 设置更新固件dialog
	private void updateFirmwareDialog() {
		// The handler can run after the user has left the screen. In that case no dialog is built
		// on the finishing activity.
		if (isFinishing()) {
			return;
		}
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_firm_update);
		// 获取dialog里面的控件
		TextView current_firm_version = (TextView) mDialog.getWindow()
				.findViewById(R.id.current_firm_version);
		TextView lastest_firm_version = (TextView) mDialog.getWindow()
				.findViewById(R.id.lastest_firm_version);
		// oldVersion is not null here, because MSG_VERSION_OK is posted only after both versions
		// were parsed.
		current_firm_version.setText(getString(R.string.current_firm_version)
				+ oldVersion.trim()); // 显示原版本
		if(!TextUtils.isEmpty(newVersion)){
			lastest_firm_version.setText(getString(R.string.lastest_firm_version)
					+ newVersion.trim()); // 显示新版本
		}else{
			lastest_firm_version.setText(getString(R.string.lastest_firm_version)
					+ getString(R.string.no_new_version)); // 显示无新版本
		}
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 关闭dialog
						mDialog.dismiss();
					}
				});
		TextView login_txv_sure = (TextView) mDialog.getWindow().findViewById(
				R.id.login_txv_sure);
		// The button reads tip_ok when no newer version is known or when both strings match after
		// trimming. It shows the update label only when compareVersion says the device version is
		// lower, for example "1.9" against "1.10".
		if(TextUtils.isEmpty(newVersion)||oldVersion.trim().equals(newVersion.trim())){
			login_txv_sure.setText(getString(R.string.tip_ok));
		}else if (compareVersion(oldVersion, newVersion) < 0) {
			login_txv_sure.setText(getString(R.string.ipcupdate_xml_sure));
		} else {
			login_txv_sure.setText(getString(R.string.tip_ok));
		}
		login_txv_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The update is started only when the device version compares lower. In every
				// other case the button just closes the dialog.
				if (TextUtils.isEmpty(newVersion)
						|| TextUtils.isEmpty(oldVersion)) {
				} else if (compareVersion(oldVersion, newVersion) < 0) {
					showLoading(getString(R.string.updating));
					new Thread() {
						public void run() {
							int ret_code;
							// 读取IMEI和TMS_IP地址
							SharedPreferences sharedPreferences = getSharedPreferences(
									"sanzhonghuichuang", Context.MODE_APPEND);
							// The update and delete requests send szImei as the token, so a
							// missing or empty value stops the flow before any network call.
							String szImei = sharedPreferences.getString("szImei", null);
							String tms_ip = sharedPreferences.getString("TMS_IP", null);
							if (szImei == null || szImei.equals("")) {
								handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
							} else {
								// 检查TMS_IP是否为空
								if (tms_ip == null) {
									handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
								} else {
									String xmlStr = getStrOfupdate(Config.woanDeviceList.get(position).getID(), szImei);
									Log.i("woan", "固件升级xmlStr"+xmlStr);
									System.out.println(xmlStr);
									char cmd = (char) 0x00c6;
									int cmd_len = xmlStr.length();
									String result = JNI.getString(tms_ip, cmd, xmlStr, cmd_len);
									Log.i("woan", "固件升级result"+result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_FAIL));
									} else {
										// A null reply means a connection failure. Any non-zero
										// result, including -1 for an unreadable reply, is shown
										// as MSG_DEVICE_ERROR.
										ret_code = parseXml(result);
										if (ret_code == 0) {
											handler.sendMessage(handler.obtainMessage(MSG_UPDATING)); // 成功
										} else {
											handler.sendMessage(handler.obtainMessage(MSG_DEVICE_ERROR));
										}
									}
								}
							}
						}
					}.start();
				}
				// 关闭dialog
				mDialog.dismiss();
			}
		});
	}

	/** Compares two firmware versions number by number, so that v10 comes after v9; the play screen uses it too. */
	static int compareVersion(String a, String b) {
		// Splitting on runs of non-digits keeps only the numeric parts. A leading letter gives an
		// empty first element, so "v1.9" becomes ["", "1", "9"].
		String[] x = a.trim().split("\\D+"), y = b.trim().split("\\D+");
		for (int i = 0; i < x.length && i < y.length; i++) {
			// Leading zeros are dropped, so "007" equals "7". A longer digit string is then
			// larger, and equal lengths compare as text. For "9" against "10" this gives 1 - 2 =
			// -1, with no int parsing and so no overflow on long numbers.
			String p = x[i].replaceFirst("^0+", ""), q = y[i].replaceFirst("^0+", "");
			int c = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		// When every shared part matches, the whole trimmed strings decide. "1.2" against "1.2.1"
		// is negative because a prefix sorts first, and identical strings give 0. The result is a
		// difference, not -1/0/1, so callers only test its sign.
		return a.trim().compareTo(b.trim());
	}

	/**************************************** 解析服务器返回 XML *****************************************/
	private int parseVersionXml(String xmlStr) {

		// The method returns 0 only when the reply has exactly one result tag with value 0, one
		// version tag and one versionnew tag. A non-zero result code is passed back as is. Every
		// other shape of reply, or any parse failure, gives -1.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			if (nodelist.getLength() != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			int resultCode = Integer
					.parseInt(resElement.getFirstChild().getNodeValue());
			if (resultCode != 0)
				return resultCode;
			NodeList versionList = root.getElementsByTagName("version");
			if (versionList.getLength() != 1)
				return -1;
			Element versionElement = (Element) versionList.item(0);
			// oldVersion is overwritten before versionnew is checked, so a reply without
			// versionnew returns -1 but has already replaced the stored current version. An empty
			// element has no first child, and the resulting exception ends in the catch with -1.
			oldVersion = versionElement.getFirstChild().getNodeValue();
			
			versionList = root.getElementsByTagName("versionnew");
			if (versionList.getLength() != 1)
				return -1;
			Element newVersionElement = (Element) versionList.item(0);
			newVersion = newVersionElement.getFirstChild().getNodeValue();
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Only the single result tag is read and its integer returned. No tag, several tags, an empty
	 * tag, a non-numeric value or a parse failure all give -1, which callers treat as one more
	 * failure code.
	 */
	private int parseXml(String xmlStr) {

		InputStream is;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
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

	/**
	 * 取固件更新XML字符串
	 */
	private String getStrOfupdate(String devId, String token) {
		// This builds the same document as getStrOfDelete. Only the command code sent with it
		// tells the two requests apart.
		String format = "<?xml version=\"1.0\"?>"
				+ "<REQ><GID>%s</GID><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, devId, token, Config.apptype);
	}

	private String getStrOfversion(String devid) {
		String format = "<?xml version=\"1.0\"?>"
				+"<REQ><GID>%s</GID><appType>%s</appType></REQ>";
		// No token element, because the version query is sent without szImei.
		return String.format(format, devid, Config.apptype);
	}

	/**
	 * 取删除设备XML字符串
	 */
	private String getStrOfDelete(String devId, String token) {
		String format = "<?xml version=\"1.0\"?>"
				+ "<REQ><GID>%s</GID><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, devId, token, Config.apptype);
	}

	/**
	 * 修改设备密码
	 */
	private String getStrOfAltDevicePwd(String token, String devid,
			String oldpwd, String newpwd) {

		// Unlike the other builders, the token comes first in the parameters and the device ID
		// second. Callers must keep that order.
		String format = "<?xml version=\"1.0\"?>"
				+ "<REQ><token>%s</token>" + "<GID>%s</GID>"
				+ "<addKeyOld>%s</addKeyOld>" + "<addKeyNew>%s</addKeyNew>"
				+ "<appType>%s</appType></REQ>";
		return String.format(format, token, devid, oldpwd, newpwd, Config.apptype);
	}

	/*********************************** 删除门磁 Dialog **************************************/
	// 删除门磁提示
	private void deleteDeviceDialog() {
		// The dialog is shown first, then its window is resized and given the custom layout. Its
		// width is 90% of the display, so a 1080-pixel-wide screen gives 972. Clearing
		// FLAG_ALT_FOCUSABLE_IM lets a soft keyboard open for edit fields in such a layout.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_menci_delete);
		mDialog.getWindow().findViewById(R.id.btn_cancle)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 关闭dialog
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.btn_sure)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The loading text is empty. If a loading dialog still exists it is reused
						// with its earlier text.
						showLoading("");
						new Thread() {
							public void run() {
								int ret_code;
								// 读取IMEI和TMS_IP地址
								SharedPreferences sharedPreferences = getSharedPreferences(
										"sanzhonghuichuang", Context.MODE_APPEND);
								String szImei = sharedPreferences.getString("szImei", null);
								String tms_ip = sharedPreferences.getString("TMS_IP", null);
								if (szImei == null || szImei.equals("")) {
									handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
								} else {
									// 检查TMS_IP是否为空
									if (tms_ip == null) {
										handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
									} else {
										String xmlStr = getStrOfDelete(Config.woanDeviceList.get(position).getID(), szImei);
										Log.i("woan", "删除设备xmlStr"+xmlStr);
										System.out.println(xmlStr);
										// A null reply maps to MSG_ERR_LON and any non-zero result
										// to MSG_ERR. Only MSG_OK goes on to remove the device
										// locally.
										char cmd = (char) 0x00B7;
										int cmd_len = xmlStr.length();
										String result = JNI.getString(tms_ip, cmd, xmlStr, cmd_len);
										Log.i("woan", "删除设备result"+result);
										if (result == null) {
											handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
										} else {
											ret_code = parseXml(result);
											if (ret_code == 0) {
												handler.sendMessage(handler.obtainMessage(MSG_OK)); // 成功
											} else {
												handler.sendMessage(handler.obtainMessage(MSG_ERR));
											}
										}
									}
								}
							}
						}.start();
						// The confirm dialog closes at once, and progress is shown by the loading
						// dialog.
						mDialog.dismiss();
					}
				});
	}

	/************************************ 修改名字 Dialog *****************************************/
	private String strNewName;
	/**
	 * The new name goes through the strNewName field. It is set on the UI thread before the worker
	 * starts and read by that worker.
	 */
	private void modifyNameDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_menci_modify_name);

		final EditText edit_input_new_name = (EditText) mDialog.getWindow().findViewById(R.id.input_new_name);

		mDialog.getWindow().findViewById(R.id.btn_cancle)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 关闭dialog
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.btn_sure)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The trimmed text is URL-decoded as gb2312, so percent escapes and '+'
						// become characters. If decoding throws, strNewName keeps the raw,
						// untrimmed input.
						strNewName = edit_input_new_name.getText().toString();
						try {
							strNewName = URLDecoder.decode(strNewName.trim(),
									"gb2312");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {

							e.printStackTrace();
						}
						// The 1 to 32 limit counts chars after decoding, so a blank entry is
						// rejected with the device_length toast. The dialog closes in both
						// branches.
						if (strNewName.length() < 1
								|| strNewName.length() > 32) {
							showMsg(getString(R.string.device_length));
						} else {
							// Rename writes only the localName column in Device.db and the
							// in-memory entry, with no server request. MSG_MODIFY_NAME_OK then
							// refreshes nameText from the list entry on the main thread.
							new Thread() {
								public void run() {

									SQLiteDatabase db;
									DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(
											McSettingActivity.this,
											"Device.db",
											null, 1);
									db = dbHelper.getWritableDatabase();
									DeviceListDatabaseManager deviceListDatabaseManager = new DeviceListDatabaseManager(
											db);
									deviceListDatabaseManager.update(Config.woanDeviceList.get(position).getID(),
											"localName", strNewName);
									Config.woanDeviceList.get(position).setLocalName(
											strNewName);
									handler.sendMessage(handler
											.obtainMessage(MSG_MODIFY_NAME_OK));
									if (db != null) {
										db.close();
									}
								}
							}.start();
						}
						// 关闭dialog
						mDialog.dismiss();
					}
				});
	}

	/************************************* 修改密码 Dialog ****************************************/
	private void modifyPwdDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_menci_modify_pwd);

		final EditText edit_input_old_pwd = (EditText) mDialog.getWindow()
				.findViewById(R.id.input_old_pwd);
		final EditText edit_input_new_pwd = (EditText) mDialog.getWindow()
				.findViewById(R.id.input_new_pwd);
		final EditText edit_input_new_pwd_again = (EditText) mDialog
				.getWindow().findViewById(R.id.input_new_pwd_again);

		mDialog.getWindow().findViewById(R.id.btn_cancle)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 关闭dialog
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.btn_sure)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The inputs are trimmed before checking. Checks run one after another and
						// the first failing one shows its toast and leaves the dialog open for
						// correction. For example, a new password "abc" fails the 4 to 16 length
						// rule before the two entries are compared.
						oldPwd = edit_input_old_pwd.getText().toString().trim();
						newPwd = edit_input_new_pwd.getText().toString().trim();
						newPwd2 = edit_input_new_pwd_again.getText().toString()
								.trim();
						if (oldPwd == null || oldPwd.equals("")) {
							showMsg(getString(R.string.foundpassword_oldpwd));
						} else if (newPwd == null || newPwd.equals("")) {
							showMsg(getString(R.string.foundpassword_pwd));
						} else if (!(newPwd.length() >= 4 && newPwd.length() <= 16)
								|| !(newPwd2.length() >= 4 && newPwd2.length() <= 16)) {
							showMsg(getString(R.string.password_length_err));
						} else if (newPwd2 == null || newPwd2.equals("")) {
							showMsg(getString(R.string.foundpassword_xml_pwdre));
						} else if (!newPwd.equals(newPwd2)) {
							showMsg(getString(R.string.foundpassword_notsame));
						} else {
							// 提交修改
							mDialog.dismiss();
							showLoading(getString(R.string.loading));
							new Thread() {
								public void run() {
									int ret_code;

									SharedPreferences sharedPreferences = getSharedPreferences(
											"sanzhonghuichuang", Context.MODE_APPEND);
									String tms_ip = sharedPreferences.getString("TMS_IP", null);
									String szImei = sharedPreferences.getString("szImei", null);
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
									} else {
										// 检查TMS_IP是否为空
										if (tms_ip == null) {
											handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
										} else {

											// The new key is not stored here. It is written
											// locally only when the MSG_MODIFY_OK case runs.
											String xmlstr = getStrOfAltDevicePwd(szImei, Config.woanDeviceList.get(position).getID(), oldPwd,newPwd2);
											char cmd = (char) 0x00b9;
											int cmd_len = xmlstr.length();
											String result = JNI.getString(tms_ip, cmd, xmlstr, cmd_len);
											Log.i("woan", "修改设备密码result" + result);
											if (result == null) {
												handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
											} else {
												// Server results 1, 2 and 3 map to generic failure,
												// unknown device and wrong old password. -1 and any
												// other code fall back to MSG_MODIFY_ERR.
												ret_code = parseXml(result);
												if (ret_code == 0) {
													handler.sendMessage(handler.obtainMessage(MSG_MODIFY_OK));
												} else if (ret_code == 1) {
													handler.sendMessage(handler.obtainMessage(MSG_MODIFY_ERR));
												} else if (ret_code == 2) {
													handler.sendMessage(handler.obtainMessage(MSG_MODIFY_DEV_ERR));
												} else if (ret_code == 3) {
													handler.sendMessage(handler.obtainMessage(MSG_MODIFY_PWD_ERR));
												} else {
													handler.sendMessage(handler.obtainMessage(MSG_MODIFY_ERR));
												}
											}
										}
									}
								}
							}.start();

						}

					}
				});
	}

	/**************************************** 公共方法 ****************************************/

	private void showLoading(String msg) {
		// Nothing is shown while the activity is finishing. An existing dialog is reused, so its
		// first message stays. Handler cases null the field, but the key listener below only
		// dismisses, so after a key press the next call shows the same dialog and text again.
		if (isFinishing()) {
			return;
		}
		if (loadingDlg == null) {
			loadingDlg = new LoadingDialog(this, msg);
		}
		loadingDlg.show();
		// Any key, back included, hides the loading dialog, and returning true consumes the event.
		// The worker keeps running and its message still arrives.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				return true;
			}
		});
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Created on the main thread with the default constructor, so it is bound to the main looper
	 * and every case may touch views. Each case first closes and drops the loading dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_IMEI_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(McSettingActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				break;
			case MSG_TMS_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(McSettingActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(McSettingActivity.this, R.string.netErr, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_MODIFY_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// After the server accepts, the new password becomes the local key in Device.db
				// and in the list entry on a background thread. The success toast shows at once
				// without waiting for that write.
				new Thread() {
					public void run() {
						SQLiteDatabase db;
						DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(
								McSettingActivity.this, "Device.db",
								null, 1);
						db = dbHelper.getWritableDatabase();
						DeviceListDatabaseManager deviceListDatabaseManager = new DeviceListDatabaseManager(
								db);
						deviceListDatabaseManager.update(Config.woanDeviceList.get(position).getID(),
								"localKey", newPwd);
						Config.woanDeviceList.get(position).setLocalKey(newPwd);
						if (db != null) {
							db.close();
						}

					};
				}.start();
				showMsg(getString(R.string.modify_pwd_ok));
				break;

			case MSG_MODIFY_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.modify_pwd_err));
				break;

			case MSG_MODIFY_DEV_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.modify_dev_err));
				break;

			case MSG_MODIFY_PWD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.modify_passord_err));
				break;

			case MSG_MODIFY_NAME_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				nameText.setText(getString(R.string.menci_name)+Config.woanDeviceList.get( position )
						.getLocalName());
				showMsg(getString(R.string.modify_device_nameOK));
				break;

			case MSG_ERR_LON:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.lockpwd_connectErr));
				break;

			case MSG_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// The database row is deleted by the entry's ID before the entry leaves the list,
				// because after remove(position) get(position) would return another device.
				// MSG_DEL_OK is posted only after the database is closed.
				new Thread() {
					@Override
					public void run() {
						SQLiteDatabase db;
						DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(
								McSettingActivity.this, "Device.db",
								null, 1);
						db = dbHelper.getWritableDatabase();
						DeviceListDatabaseManager deviceListDatabaseManager = new DeviceListDatabaseManager(
								db);
						deviceListDatabaseManager.deleteDevice(Config.woanDeviceList.get(position)
								.getID());
						Config.woanDeviceList.remove(position);
						if (db != null) {
							db.close();
						}
						handler.sendMessage(handler.obtainMessage(MSG_DEL_OK));
					}
				}.start();
				break;
				
			case MSG_DEL_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.deleteOk));
				// The screen closes after deletion because position no longer refers to this
				// device.
				finish();
				break;
				
			case MSG_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				showMsg(getString(R.string.deleteERR));
				break;

			case MSG_VERSION_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Log.i("url", "执行 MSG_VERSION_OK完成!");
				// The update dialog is opened only from this case, after both versions are known.
				updateFirmwareDialog();
				break;

			case MSG_UPDATING:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// MSG_UPDATING means only that the server returned result 0 for the update
				// request. This long toast is the only feedback.
				Toast.makeText(McSettingActivity.this, getString(R.string.updating),
						Toast.LENGTH_LONG).show();
				break;

			case MSG_DEVICE_ERROR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(McSettingActivity.this,
						getString(R.string.device_error), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};

}
