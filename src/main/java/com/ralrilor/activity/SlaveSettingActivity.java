/*
 * Shows a settings screen for one sub-device, reached with devId, slaveId, position and devType
 * intent extras, and offers rename and delete. Each choice opens a confirmation dialog. Confirming
 * shows a loading dialog; a worker thread then reads the stored identifier and server address from
 * shared preferences, builds an XML request, sends it through JNI.getString and checks the reply
 * with parseXml. The worker never touches views: it posts a message code to handler, which closes
 * the loading dialog and shows a toast, while a delayed MSG_TIMEOUT closes the dialog if no reply
 * has done so.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 子设备设置页
 *
 */
public class SlaveSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes that the worker threads and showLoading post to handler; each value selects
	 * one case in handleMessage.
	 */
	private final static int MSG_IMEI_ERR = 1;
	private final static int MSG_TMS_ERR = 2;
	private final static int MSG_LOGIN_ERR = 3;
	private final static int MSG_DISMISS_DLG = 4;
	private final static int MSG_RENAME_SUCCESS = 5;
	private final static int MSG_RENAME_FAILED = 6;
	private final static int MSG_DELETE_SUCCESS = 7;
	private final static int MSG_DELETE_FAILED = 8;
	private final static int MSG_TIMEOUT = 9;

	// 基本信息
	private LinearLayout ll_back, slave_rename, slave_delete;
	/**
	 * Filled from intent extras in onCreate; a field stays null if the caller left that extra out,
	 * and String.format then writes the text null into the request XML in its place.
	 */
	private String devId = null, slaveId = null, position = null, devType = null;
	/**
	 * The loading dialog currently open, or null; showLoading sets it, and the handler cases and
	 * the key listener clear it, so each dismiss is guarded by a null check.
	 */
	private LoadingDialog loadingDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slave_setting);
		// On Lollipop and later the layout extends under a transparent status bar, on KitKat the
		// translucent status flag is used instead, and below KitKat the window is left alone, yet
		// the title still gets the status bar margin below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)findViewById(R.id.LinearLayout_title).getLayoutParams();
		// 设置margin，用于预留状态栏的位置
		params.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		devId = getIntent().getStringExtra("devId");
		slaveId = getIntent().getStringExtra("slaveId");
		position = getIntent().getStringExtra("position");
		devType = getIntent().getStringExtra("devType");
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		slave_rename = (LinearLayout) findViewById(R.id.slave_rename);
		slave_delete = (LinearLayout) findViewById(R.id.slave_delete);
		ll_back.setOnClickListener(this);
		slave_rename.setOnClickListener(this);
		slave_delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen and the other two rows only open confirmation dialogs; no request
		// starts until a dialog's confirm button is pressed.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.slave_rename:
			slaveRenameDialog();
			break;
		case R.id.slave_delete:
			deleteSlaveDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Created as the activity is constructed on the main thread, so it binds to the main looper
	 * and its cases may touch dialogs even though the messages come from worker threads. Every
	 * result case closes the loading dialog before toasting, while MSG_TIMEOUT toasts only if a
	 * dialog is still showing, so a timeout firing after a reply, or after a key closed the
	 * dialog, does nothing.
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
				Toast.makeText(SlaveSettingActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				break;
			case MSG_TMS_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.woan_failed, Toast.LENGTH_SHORT).show();
				break;
			case MSG_RENAME_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.modify_device_nameOK, Toast.LENGTH_SHORT).show();
				break;
			case MSG_RENAME_FAILED:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.modify_device_nameERR, Toast.LENGTH_SHORT).show();
				break;
			case MSG_DELETE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.deleteOk, Toast.LENGTH_SHORT).show();
				// Only a successful delete closes this screen, since the server reported the
				// sub-device removed.
				finish();
				break;
			case MSG_DELETE_FAILED:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveSettingActivity.this, R.string.deleteERR, Toast.LENGTH_SHORT).show();
				break;
			case MSG_TIMEOUT:
				if (loadingDlg != null && loadingDlg.isShowing()) {
					loadingDlg.dismiss();
					loadingDlg = null;
					Toast.makeText(SlaveSettingActivity.this, R.string.woan_timeout, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_DISMISS_DLG:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			default:
				break;
			}
		}
	};

	// 子设备名称修改
	private void slaveRename(final String name) {
		// The loading dialog opens before the thread starts, so the timeout is armed even when the
		// thread returns early; those early returns still post an error code that closes it.
		showLoading("");
		new Thread() {
			int rt = -1;

			public void run() {
				SharedPreferences shared_pre = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = shared_pre.getString("szImei", null);
				String tms_svr_ip = shared_pre.getString("TMS_IP", null);
				// The stored identifier must be non-null and non-empty, whereas the server address
				// is checked only for null, so an empty address still reaches JNI.getString.
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_svr_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				// The request's GID element gets this activity's devId and its devId element gets
				// slaveId.
				String xmlstr = getStrOfRename(devId, slaveId, name);
				char funcId = '\u00a4';
				// The XML goes out with the rename function code and its length in chars; a null
				// reply is reported as MSG_LOGIN_ERR rather than as a rename failure.
				String reponse = JNI.getString(tms_svr_ip, funcId, xmlstr, xmlstr.length());
				Log.i("woan", "子设备修改设备名" + reponse);
				if (reponse == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					// Only a result of 0 counts as success; any other code, including -1 from an
					// unreadable reply, posts the failure message.
					rt = parseXml(reponse);
					if (rt == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_RENAME_SUCCESS));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_RENAME_FAILED));
					}
				}
			}
		}.start();
	}

	// 删除子设备
	private void deleteSlave() {
		showLoading("");
		new Thread() {
			int rt = -1;

			public void run() {
				SharedPreferences shared_pre = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = shared_pre.getString("szImei", null);
				String tms_svr_ip = shared_pre.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_svr_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				// Unlike rename, delete also sends position and devType, and again devId fills GID
				// while slaveId fills devId.
				String xmlstr = getStrOfDelete(devId, slaveId, position, devType);
				char funcId = '\u00a3';
				String reponse = JNI.getString(tms_svr_ip, funcId, xmlstr, xmlstr.length());
				Log.i("woan", "删除子设备" + reponse);
				if (reponse == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					rt = parseXml(reponse);
					if (rt == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_DELETE_SUCCESS));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_DELETE_FAILED));
					}
				}
			}
		}.start();
	}

	private void slaveRenameDialog() {
		// Shown first so AlertDialog installs its own layout on first show; the custom layout set
		// afterwards then replaces it instead of being overwritten.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		// For a 1080 px wide display this gives 1080 * 0.9 = 972 px.
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p); // 设置生效
		// Clearing this flag lets the EditText in the custom layout take input from the soft
		// keyboard, which AlertDialog blocks by default.
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_menci_modify_name);
		final EditText edit_input_new_name = (EditText) mDialog.getWindow().findViewById(R.id.input_new_name);

		mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The text is sent as typed, with no empty or length check, so an empty name still
				// goes to the server.
				slaveRename(edit_input_new_name.getText().toString());
			}
		});

	}

	private void deleteSlaveDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p); // 设置生效
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setContentView(R.layout.dialog_menci_delete);
		mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog closes before deleteSlave opens the loading dialog, so
				// the two are never on screen together.
				mDialog.dismiss();
				deleteSlave();
			}
		});

	}

	/**
	 * 解析xml，这里主要是校验
	 */
	private int parseXml(String xmlStr) {
		// Returns 0 when the reply holds exactly one result element reading 0, that element's
		// integer when it is non-zero, and -1 when there are zero or several result elements or
		// parsing fails in any way. For example, a root containing result 3 gives 3, while a
		// result reading ok throws NumberFormatException and gives -1 through the catch.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// 禁止DOCTYPE，防止外部实体；不支持该特性的解析器忽略
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setIgnoringElementContentWhitespace(true);
			// The reply is turned into UTF-8 bytes, which the parser reads as UTF-8 when the XML
			// declaration names no encoding.
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			// getElementsByTagName searches every descendant of the root, so a result element
			// nested at any depth is counted.
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			} else {
				Element resElement = (Element) (nodelist.item(0));
				// getFirstChild is null for an empty result element; the resulting exception falls
				// to the catch below and yields -1.
				int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
				if (res == 0) {
					return 0;
				} else {
					return res;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	// <?xml version=\"1.0\"?><REQ><GID>%s</GID><devId>%s</devId><position>%s</position><devType>%s</devType><appType>%s</appType></REQ>
	private static String getStrOfDelete(String GID, String devId, String position, String devType) {
		// Fills five %s slots in order with GID, devId, position, devType and Config.apptype; none
		// of these values is escaped, so each enters the XML as given.
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\"?>");
		builder.append("<REQ>");
		builder.append("<GID>").append("%s").append("</GID>");
		builder.append("<devId>").append("%s").append("</devId>");
		builder.append("<position>").append("%s").append("</position>");
		builder.append("<devType>").append("%s").append("</devType>");
		builder.append("<appType>").append("%s").append("</appType>");
		builder.append("</REQ>");
		return String.format(builder.toString(), GID, devId, position, devType, Config.apptype);
	}

	// <?xml version=\"1.0\"?><REQ><GID>%s</GID><devId>%s</devId><devName>%s</devName><appType>%s</appType></REQ>
	private static String getStrOfRename(String GID, String devId, String devName) {
		// Same template scheme with four slots; only devName passes through htmlEncode, which
		// turns characters such as <, > and & into entities.
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\"?>");
		builder.append("<REQ>");
		builder.append("<GID>").append("%s").append("</GID>");
		builder.append("<devId>").append("%s").append("</devId>");
		builder.append("<devName>").append("%s").append("</devName>");
		builder.append("<appType>").append("%s").append("</appType>");
		builder.append("</REQ>");
		// 用户输入的名称需转义，避免破坏xml结构
		return String.format(builder.toString(), GID, devId, TextUtils.htmlEncode(devName), Config.apptype);
	}

	private void showLoading(String strMsg) {
		// Each call creates a new dialog and stores it in loadingDlg, where the handler cases and
		// the key listener below find it to close it.
		loadingDlg = new LoadingDialog(this, strMsg);
		loadingDlg.show();
		// Any key, back included, closes the dialog and is consumed. The worker thread keeps
		// running and its result message still shows a toast, while the pending timeout later
		// finds loadingDlg null and stays silent.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				return true;
			}
		});
		// 10000 ms is the timeout period. The message is queued each time a loading dialog opens,
		// replacing the earlier request's pending one.
		handler.removeMessages(MSG_TIMEOUT);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), 10000);
	}

}
