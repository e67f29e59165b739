/*
 * Shows a screen where the user picks one of six slave slots for the device whose id arrives as
 * the "devId" intent extra, then asks a server to pair a slave into that slot. Picking a slot
 * marks its icon and calls matchCode, which opens a loading dialog with a 20-second timeout. A
 * worker thread then reads the stored token and server address, sends the XML built by
 * getStrOfMatch through JNI.getString, and checks the reply with parseXmlMatch. The worker never
 * touches views; it posts a message code to handler, which closes the dialog and shows a toast.
 * The loadingDlg field is shared by showLoading, its key listener and handler, and is set to null
 * whenever it is closed.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SlaveAddActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout ll_back;
	/**
	 * These codes are the what values that the worker thread and showLoading post to handler, and
	 * each picks one branch there.
	 */
	private static final int MSG_IMEI_ERR = 1;
	private static final int MSG_TMS_ERR = 2;
	private static final int MSG_LOGIN_ERR = 3; 
	private static final int MSG_DISMISS_DLG = 4;
	private static final int MSG_MATCH_SUCCESS = 5;
	private static final int MSG_MATCH_FAILED = 6; 
	private static final int MSG_TIMEOUT = 7;
	/**
	 * A null value means no dialog is open, because every path that dismisses the dialog also
	 * clears this field.
	 */
	private LoadingDialog loadingDlg = null;

	/**
	 * Holds the intent extra, which is sent as GID; a fully parsed reply overwrites it with the
	 * reply's GID.
	 */
	private String devId = null;
	/**
	 * These are written only by parseXmlMatch, on the worker thread, from the reply's devId,
	 * position and devType elements.
	 */
	private String slaveId = null;
	private int position = 0;
	private String devType = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slave_add);
		
		// On Lollipop and newer the layout extends under a transparent status bar, and on KitKat
		// the bar is made translucent; older versions keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
                View decorView = getWindow().getDecorView();  
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;  
                decorView.setSystemUiVisibility(option);  
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  
                getWindow().setStatusBarColor(Color.TRANSPARENT);  
            } else {  
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
            }   
        }
		
		// Content now draws under the status bar, so the title gets a top margin equal to the bar
		// height to keep it out from under the bar.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		
		// If the extra is absent this stays null, and String.format in getStrOfMatch then writes
		// the text "null" into GID.
		devId = getIntent().getStringExtra("devId");
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each slot button sets its own state icon to matched and the other five to not matched,
		// then passes a zero-based index: slave_match1 gives 0 and slave_match6 gives 5. The icons
		// change before the server answers and are not reset if matching fails.
		switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.slave_match1:
				ImageView slaveState1 = (ImageView)findViewById (R.id.slave_state1);
				slaveState1.setImageResource(R.drawable.match_successful);
				ImageView slaveState2 = (ImageView)findViewById (R.id.slave_state2);
				slaveState2.setImageResource(R.drawable.match_not_successful);
				ImageView slaveState3 = (ImageView)findViewById (R.id.slave_state3);
				slaveState3.setImageResource(R.drawable.match_not_successful);
				ImageView slaveState4 = (ImageView)findViewById (R.id.slave_state4);
				slaveState4.setImageResource(R.drawable.match_not_successful);
				ImageView slaveState5 = (ImageView)findViewById (R.id.slave_state5);
				slaveState5.setImageResource(R.drawable.match_not_successful);
				ImageView slaveState6 = (ImageView)findViewById (R.id.slave_state6);
				slaveState6.setImageResource(R.drawable.match_not_successful);
				matchCode(0);
				break;
			case R.id.slave_match2:
				ImageView slaveStatea1 = (ImageView)findViewById (R.id.slave_state1);
				slaveStatea1.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatea2 = (ImageView)findViewById (R.id.slave_state2);
				slaveStatea2.setImageResource(R.drawable.match_successful);
				ImageView slaveStatea3 = (ImageView)findViewById (R.id.slave_state3);
				slaveStatea3.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatea4 = (ImageView)findViewById (R.id.slave_state4);
				slaveStatea4.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatea5 = (ImageView)findViewById (R.id.slave_state5);
				slaveStatea5.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatea6 = (ImageView)findViewById (R.id.slave_state6);
				slaveStatea6.setImageResource(R.drawable.match_not_successful);
				matchCode(1);
				break;
			case R.id.slave_match3:
				ImageView slaveStateb1 = (ImageView)findViewById (R.id.slave_state1);
				slaveStateb1.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStateb2 = (ImageView)findViewById (R.id.slave_state2);
				slaveStateb2.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStateb3 = (ImageView)findViewById (R.id.slave_state3);
				slaveStateb3.setImageResource(R.drawable.match_successful);
				ImageView slaveStateb4 = (ImageView)findViewById (R.id.slave_state4);
				slaveStateb4.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStateb5 = (ImageView)findViewById (R.id.slave_state5);
				slaveStateb5.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStateb6 = (ImageView)findViewById (R.id.slave_state6);
				slaveStateb6.setImageResource(R.drawable.match_not_successful);
				matchCode(2);
				break;
			case R.id.slave_match4:
				ImageView slaveStatec1 = (ImageView)findViewById (R.id.slave_state1);
				slaveStatec1.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatec2 = (ImageView)findViewById (R.id.slave_state2);
				slaveStatec2.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatec3 = (ImageView)findViewById (R.id.slave_state3);
				slaveStatec3.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatec4 = (ImageView)findViewById (R.id.slave_state4);
				slaveStatec4.setImageResource(R.drawable.match_successful);
				ImageView slaveStatec5 = (ImageView)findViewById (R.id.slave_state5);
				slaveStatec5.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatec6 = (ImageView)findViewById (R.id.slave_state6);
				slaveStatec6.setImageResource(R.drawable.match_not_successful);
				matchCode(3);
				break;
			case R.id.slave_match5:
				ImageView slaveStated1 = (ImageView)findViewById (R.id.slave_state1);
				slaveStated1.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStated2 = (ImageView)findViewById (R.id.slave_state2);
				slaveStated2.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStated3 = (ImageView)findViewById (R.id.slave_state3);
				slaveStated3.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStated4 = (ImageView)findViewById (R.id.slave_state4);
				slaveStated4.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStated5 = (ImageView)findViewById (R.id.slave_state5);
				slaveStated5.setImageResource(R.drawable.match_successful);
				ImageView slaveStated6 = (ImageView)findViewById (R.id.slave_state6);
				slaveStated6.setImageResource(R.drawable.match_not_successful);
				matchCode(4);
				break;
			case R.id.slave_match6:
				ImageView slaveStatee1 = (ImageView)findViewById (R.id.slave_state1);
				slaveStatee1.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatee2 = (ImageView)findViewById (R.id.slave_state2);
				slaveStatee2.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatee3 = (ImageView)findViewById (R.id.slave_state3);
				slaveStatee3.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatee4 = (ImageView)findViewById (R.id.slave_state4);
				slaveStatee4.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatee5 = (ImageView)findViewById (R.id.slave_state5);
				slaveStatee5.setImageResource(R.drawable.match_not_successful);
				ImageView slaveStatee6 = (ImageView)findViewById (R.id.slave_state6);
				slaveStatee6.setImageResource(R.drawable.match_successful);
				matchCode(5);
				break;
		}
	}
	
	/**
	 * The dialog and its timeout are armed before the thread starts. The thread sends exactly one
	 * result message, or none if it throws. This parameter shadows the position field, which only
	 * parseXmlMatch writes.
	 */
	public void matchCode(final int position) {
		showLoading("");
		new Thread() {
			public void run() {
				String szImei = null;
				String tms_ip = null;
				
				// A missing or empty token stops with MSG_IMEI_ERR, and a missing server address
				// stops with MSG_TMS_ERR. An empty address is not rejected here.
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
				szImei = sharedPreferences.getString("szImei", null);
				tms_ip = sharedPreferences.getString("TMS_IP", null);

				if(szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
				} else if(tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {
					// STEP 1: send the match request to the server
					String xmlstr = getStrOfMatch(devId, position, szImei);
					char cmd = 199;
					// Besides the address and command, JNI.getString gets the request and its
					// length in chars. A null reply is reported as MSG_LOGIN_ERR.
					String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
					Log.i("woan", "设备对码" + result);
					if(result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					} else {
						// STEP 2：解析获取到的XML字符串
						int ret = parseXmlMatch(result);
						// Only 0 counts as success. A -1 from a malformed reply and a nonzero
						// server code both end up as MSG_MATCH_FAILED.
						if(ret == 0) {
							handler.sendMessage(handler.obtainMessage(MSG_MATCH_SUCCESS));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_MATCH_FAILED));
						}
					}		
				}
			}
		}.start();
	}

/**
 * Returns 0 only when the reply holds exactly one element each of result (with value 0), GID,
 * devId, position and devType, searched at any depth below the root. For example, a reply with
 * result 3 returns 3 without reading the rest, and result 0 with two GID elements returns -1.
 * Fields are set one at a time, so a reply that fails at devType has already changed devId,
 * slaveId and position. Exceptions return -1. These include bad XML, non-numeric text, and an
 * empty element whose getFirstChild is null.
 */
private int parseXmlMatch(String xmlStr) {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
	try {  
		factory.setIgnoringElementContentWhitespace(true);  
		// The parser takes a stream, so the string is first encoded as UTF-8 bytes.
		InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));  
		DocumentBuilder builder=factory.newDocumentBuilder();  
		Document document = builder.parse(is);  
		Element root = document.getDocumentElement();  
		NodeList nodelist = root.getElementsByTagName("result");
		int size = nodelist.getLength();
		if(size != 1)
			return -1;
		Element resElement = (Element) nodelist.item(0);
		int result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
		if(result != 0)
			return result;	
		nodelist = root.getElementsByTagName("GID");
		if(nodelist.getLength() != 1)
			return -1;
		resElement = (Element)nodelist.item(0);
		devId = resElement.getFirstChild().getNodeValue();
		nodelist = root.getElementsByTagName("devId");
		if(nodelist.getLength() != 1)
			return -1;
		resElement = (Element)nodelist.item(0);
		slaveId = resElement.getFirstChild().getNodeValue();
		nodelist = root.getElementsByTagName("position");
		if(nodelist.getLength() != 1)
			return -1;
		resElement = (Element)nodelist.item(0);
		position = Integer.parseInt(resElement.getFirstChild().getNodeValue());
		nodelist = root.getElementsByTagName("devType");
		if(nodelist.getLength() != 1)
			return -1;
		resElement = (Element)nodelist.item(0);
		devType = resElement.getFirstChild().getNodeValue();	
	} catch (Exception e) {  
		e.printStackTrace();
		return -1;
	}
	return 0;
}

/**
 * Values go in without XML escaping, so they must not contain markup characters. For example,
 * devId "A1", position 2 and token "T" give <GID>A1</GID><position>2</position><token>T</token>,
 * followed by Config.apptype inside appType.
 */
private static String getStrOfMatch(String devId, int position, String szImei) {
	String xmlRaw = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><position>%s</position><token>%s</token><appType>%s</appType></REQ>";
	return String.format(xmlRaw, devId, "" + position, szImei, Config.apptype);
}

/**
 * Created while the activity is being constructed, so its messages are handled on the main thread.
 * Every result branch closes the dialog if it is still open and then toasts, so a result that
 * arrives after a timeout or a key press still shows its toast.
 */
private Handler handler = new Handler() {
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_IMEI_ERR:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}				
				Toast.makeText(SlaveAddActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}	
				Toast.makeText(SlaveAddActivity.this, R.string.woan_failed, Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_TMS_ERR:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}				
				Toast.makeText(SlaveAddActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_MATCH_SUCCESS:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveAddActivity.this, R.string.gateway_slave_match_successful, Toast.LENGTH_SHORT).show();
				break;
			case MSG_MATCH_FAILED:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(SlaveAddActivity.this, R.string.gateway_slave_match_failed, Toast.LENGTH_SHORT).show();
				break;	
			case MSG_DISMISS_DLG:
				if (loadingDlg != null) {					
					loadingDlg.dismiss();
					loadingDlg = null;
				}				
				break;
			// Pending timeouts are never cancelled when a result arrives, so the null-and-showing
			// check stops a stale timeout from toasting after the dialog is already gone.
			case MSG_TIMEOUT:
				if (loadingDlg != null && loadingDlg.isShowing()) {					
					loadingDlg.dismiss();
					loadingDlg = null;
					Toast.makeText(SlaveAddActivity.this, R.string.woan_timeout, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
};
	/**
	 * Whatever dialog loadingDlg held before is simply replaced here.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// The listener consumes every key, back included, and closes the dialog on the first key
		// event it sees; later events find the field null. Closing the dialog does not stop the
		// worker thread, whose message still reaches handler.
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
		// Clearing any pending timeout leaves only this request's 20000 ms countdown, so an
		// earlier countdown cannot close the new dialog early.
		handler.removeMessages(MSG_TIMEOUT);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), 20000);
	}
}
