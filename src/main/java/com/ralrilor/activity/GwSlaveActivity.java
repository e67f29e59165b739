/*
 * Shows the sub-devices of one gateway, switches the gateway between the modes 00, 01 and 02, and
 * turns push on or off for single sub-devices. getSlaveList, setDefense and setbPush each open a
 * loading dialog, then start a thread. The thread reads the token and server address from shared
 * preferences, builds an XML request, sends it through JNI.getString and parses the XML reply.
 * Each branch of that thread ends by posting one message to handler, which runs on the main
 * thread, closes the dialog and redraws the buttons or the list. Worker threads write only
 * slaveDefense, slaveList or one device's flag; the handler copies the first two into defense and
 * list, which onClick and SlaveAdapter read.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.SlaveDevice;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 网关下子设备界面
 * 主要功能：子设备列表、布防/撤防/自定义设置、推送设置、添加子设备入口
 * */
public class GwSlaveActivity extends Activity implements OnClickListener{
	/**
	 * Codes posted to handler. Every branch of the three worker threads posts one of the first
	 * six, and showLoading queues MSG_TIMEOUT.
	 */
	private static final int MSG_IMEI_ERR = 1;				//未取到szImei
	private static final int MSG_TMS_ERR = 2;				//tms没有返回地址
	private static final int MSG_LOGIN_ERR = 3;				//请求失败
	private static final int MSG_DISMISS_DLG = 4;			//关闭对话框
	private static final int MSG_GET_SUCCESS = 5;			//获取子设备列表或设防成功
	private static final int MSG_SET_SUCCESS = 6;			//设置返回成功
	private static final int MSG_TIMEOUT = 7;				//超时
	private ImageView fortificationImage; 					//布防按钮
	private ImageView disarmImage;							//撤防按钮
	private ImageView customizeImage;						//自定义设置按钮
	private ImageView addImage;								//添加子设备按钮
	private ListView listView;								//子设备列表
	private SlaveAdapter adapter;							//子设备适配器
	private LinearLayout ll_back;							//返回按钮
	
	/**
	 * Index into Config.woanDeviceList taken from the "position" extra, default 0; it picks devId
	 * and is passed on to GwRecordActivity.
	 */
	private int position = 0;								//网关在网关列表中的位置
	private String devId = null;							//此网关id
	/**
	 * Stays null until the handler first copies slaveDefense into it; onClick compares it against
	 * the pressed mode and getView uses it to pick the push icons.
	 */
	private String defense = null;							//防区 00:撤防 01:布防 02:自定义
	/**
	 * Rows shown by SlaveAdapter; only the handler reassigns it, so the adapter always reads it on
	 * the main thread.
	 */
	private ArrayList<SlaveDevice> list = new ArrayList<SlaveDevice>();
	private ArrayList<SlaveDevice> slaveList = list;		//list parsed by a worker thread; the handler hands it to list
	private String slaveDefense = null;						//mode set by a worker thread; the handler hands it to defense
	/**
	 * At most one dialog is held; showLoading replaces it, and the handler or a key press
	 * dismisses it and sets it to null.
	 */
	private LoadingDialog m_LoadDlg = null;			//对话框显示
	/**
	 * Created in a field initializer while the activity is built on the main thread, so the
	 * no-argument Handler binds to the main looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case MSG_IMEI_ERR:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				Toast.makeText(GwSlaveActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				break;
			case MSG_TMS_ERR:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				Toast.makeText(GwSlaveActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_ERR:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				Toast.makeText(GwSlaveActivity.this, R.string.woan_failed, Toast.LENGTH_SHORT).show();
				break;	
			case MSG_DISMISS_DLG:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				break;
			case MSG_GET_SUCCESS:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				// MSG_GET_SUCCESS is sent only after slaveDefense has been assigned, either by
				// parseXmlGetSlave or by setDefense; the mode and the list reach the adapter here, on
				// the main thread. Any value other than 00, 01 or 02 leaves the three buttons as they
				// were.
				defense = slaveDefense;
				list = slaveList;
				if (defense.equals("00")) {  //00:撤防 01:布防 02:自定义设置
					fortificationImage.setImageResource(R.drawable.fortification_off);
					disarmImage.setImageResource(R.drawable.disarm_on);
					customizeImage.setImageResource(R.drawable.customize_off);
				}else if(defense.equals("01")){
					fortificationImage.setImageResource(R.drawable.fortification_on);
					disarmImage.setImageResource(R.drawable.disarm_off);
					customizeImage.setImageResource(R.drawable.customize_off);
				}else if (defense.equals("02")) {
					fortificationImage.setImageResource(R.drawable.fortification_off);
					disarmImage.setImageResource(R.drawable.disarm_off);
					customizeImage.setImageResource(R.drawable.customize_on);
				}
				adapter.notifyDataSetChanged();
				break;
			case MSG_SET_SUCCESS:
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg=null;
				}
				adapter.notifyDataSetChanged();
				break;
			// isShowing is checked so that a dialog closed by a key press or an earlier reply
			// produces no timeout toast.
			case MSG_TIMEOUT:
				if ((m_LoadDlg != null) && m_LoadDlg.isShowing()) {
					m_LoadDlg.dismiss();
					m_LoadDlg = null;
					Toast.makeText(GwSlaveActivity.this, R.string.woan_timeout, Toast.LENGTH_SHORT).show();
				}
				break;
			
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gw_slave);
		// From API 21 the layout extends under a transparent status bar; on 19 and 20 a
		// translucent status bar is used instead; below 19 nothing changes.
		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Pushes the title bar down by the status bar height so that it isn't drawn under the bar
		// made transparent above.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		
		position = getIntent().getIntExtra("position", 0);
		devId = Config.woanDeviceList.get(position).getID();
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		fortificationImage = (ImageView) findViewById(R.id.slave_fortification);//布防
		disarmImage = (ImageView) findViewById(R.id.slave_disarm);				//撤防
		customizeImage = (ImageView) findViewById(R.id.slave_customize);		//自定义
		addImage = (ImageView) findViewById(R.id.slave_add);					//添加子设备
		
		listView = (ListView) findViewById(R.id.slave_listview);
		adapter = new SlaveAdapter(this);
		listView.setAdapter(adapter);

		ll_back.setOnClickListener(this);
		fortificationImage.setOnClickListener(this);
		disarmImage.setOnClickListener(this);
		customizeImage.setOnClickListener(this);
		addImage.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here fetches the list again whenever the activity returns to the foreground,
		// including after the add, setting and record screens started from here close.
		getSlaveList();
	}
	
	/**
	 * 设置防区
	 * @param GPush  00:撤防 01:布防 02:自定义设置
	 * **/
	private void setDefense(final String GPush) {
		showLoading("");
		new Thread(){
			@Override
			public void run() {
				// A missing or empty token ends in MSG_IMEI_ERR; the address is only checked for
				// null.
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null||szImei.equals("")) {   //未取到szImei
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
				}else {
					if (tms_ip==null) {
						handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					}else {
						String xmlstr = getStrOfSetDefense(szImei, devId, GPush);
						
						// The request goes out with the char code 0xca as the second argument; a
						// null result is reported as a failed request.
						String result = JNI.getString(tms_ip, (char)0xca, xmlstr, xmlstr.length());
						Log.i("woan", "app设防"+result);
						if(result == null){
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
						}else{
							// 0 means the reply holds exactly one result element whose text is 0;
							// any other value, including -1 for a parse failure, ends in
							// MSG_LOGIN_ERR.
							int nRet = parseXml(result);
							if (nRet == 0) {   //设置成功
								slaveDefense = GPush;
								handler.sendMessage(handler.obtainMessage(MSG_GET_SUCCESS));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
							}
						}
					}
				}
			};
		}.start();
	}

	/**
	 * 设置子设备是否推送
	 * @param slaveId   子设备ID
	 * @param bPush		1:推送 0：不推送
	 * **/
	private void setbPush(final int position , final String slaveId, final int bPush) {
		// The device is fetched on the main thread before the worker starts, while list is safe to
		// read.
		final SlaveDevice slave = list.get(position);
		showLoading("");
		new Thread(){
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null||szImei.equals("")) {   //未取到szImei
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
				}else {
					if (tms_ip==null) {
						handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					}else {
						String xmlstr = getStrOfSetPush(devId, slaveId, bPush);
						// Same flow as setDefense with char code 0xa7; the request carries no
						// token.
						String result = JNI.getString(tms_ip, (char)0xa7, xmlstr, xmlstr.length());
						Log.i("woan", "设置子设备是否推送"+result);
						if(result == null){
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
						}else{
							int nRet = parseXml(result);
							if (nRet == 0) {   //设置成功
								// The device was taken from the list when the row was clicked, so a
								// reload meanwhile can't redirect the flag. The flag changes locally
								// only after the server reports success, and MSG_SET_SUCCESS then
								// redraws the row.
								slave.setbPush(bPush);
								handler.sendMessage(handler.obtainMessage(MSG_SET_SUCCESS));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
							}
						}
					}
				}
			};
		}.start();
	}
	
	/**
	 * 获取该网关下的子设备列表
	 * **/
	private void getSlaveList() {
		showLoading("");
		new Thread(){
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null||szImei.equals("")) {   //未取到szImei
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
				}else {
					if (tms_ip==null) {
						handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					}else {
						String xmlstr = getStrOfSlave(devId,szImei);
						String result = JNI.getString(tms_ip, (char)0xa2, xmlstr, xmlstr.length());
						Log.i("woan", "获取子设备列表"+result);
						if(result == null){
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
						}else{
							int nRet = parseXmlGetSlave(result);
							if (nRet == 0) {   //获取成功
								handler.sendMessage(handler.obtainMessage(MSG_GET_SUCCESS));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_DISMISS_DLG));
							}
						}
					}
				}
			};
		}.start();
	}
	
	/**
	 * 解析设置返回xml
	 * */
	private int parseXml(String xmlStr) {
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
				return (-1);
			}
			Element resElement = (Element) nodelist.item(0);
			// An empty result element has no first child, so this throws, and the catch turns the
			// failure into -1.
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return (-1);
		}
		return 0;
	}
	
	/**
	 * 解析xml：获取防区状态和子设备列表
	 * */
	private int parseXmlGetSlave(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return (-1);
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return res;
			}
			//获取设防
			nodelist = root.getElementsByTagName("defense");
			size = nodelist.getLength();
			if (size != 1) {
				return (-1);
			}
			Element defenseElement = (Element) nodelist.item(0);
			// slaveDefense is written before the devices are parsed, so a later failure leaves it
			// changed. The -1 return, however, keeps the handler from copying it into defense.
			slaveDefense = defenseElement.getFirstChild().getNodeValue();
			
			//获取子设备列表
			ArrayList<SlaveDevice> slaves = new ArrayList<SlaveDevice>();
			NodeList devlist = root.getElementsByTagName("dev");
			size = devlist.getLength();
			for (int i = 0; i < size; i++) {
				SlaveDevice device = new SlaveDevice();
				Node devNode = devlist.item(i);
				// This local list shadows the field of the same name.
				NodeList list = devNode.getChildNodes();
				int n = list.getLength();
				// Child names match without regard to case. Text nodes and unknown children match
				// no branch, and a missing child leaves that SlaveDevice property at its default.
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setDevId(note.getFirstChild().getNodeValue());
					}
					else if ("position".equalsIgnoreCase(note.getNodeName())) {
						device.setPosition(note.getFirstChild().getNodeValue());
					}
					else if ("bPush".equalsIgnoreCase(note.getNodeName())) {
						// Non-numeric text throws NumberFormatException, which aborts the whole
						// parse with -1.
						device.setbPush(Integer.valueOf(note.getFirstChild().getNodeValue()));
					}
					else if("devName".equalsIgnoreCase(note.getNodeName())){
						// Percent-escaped bytes are read as GB2312 and each + becomes a space.
						device.setDevName(URLDecoder.decode(note.getFirstChild().getNodeValue(), "gb2312"));
					}
					else if("devType".equalsIgnoreCase(note.getNodeName())){
						device.setDevType(note.getFirstChild().getNodeValue());      //子设备类型
					}
				}
				slaves.add(device);
				Log.i("woan", "获取子设备列表0");
			}
			slaveList = slaves;
		} catch (Exception e) {
			Log.i("woan", "获取子设备列表1");
			e.printStackTrace();
			return (-1);
		}
		return 0;
	}
	
	/**
	 * 生成设防请求xml
	 * @param szImei token
	 * @param devId  网关id
	 * @param GPush   00:撤防 01:布防 02:自定义设置
	 * */
	private static String getStrOfSetDefense(String szImei, String devId, String GPush) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><GID>%s</GID><GPush>%s</GPush><appType>%s</appType></REQ>";
		return String.format(format, szImei, devId,GPush, Config.apptype);
	}
	
	/**
	 * 生成设置子设备是否推送消息的请求xml
	 * @param devId  网关id
	 * @param slaveId  子设备id
	 * @param bPush ：1:推送 0：不推送
	 * **/
	private static String getStrOfSetPush(String devId, String slaveId, int bPush) {
		String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><devId>%s</devId><bPush>%s</bPush><appType>%s</appType></REQ>";
		return String.format(format, devId, slaveId, bPush+"", Config.apptype);
	}
	
	/**
	 * 获取子设备列表，0xa2，发送数据
	 * @param devId 网关id
	 * @param token  token
	 * */
	private static String getStrOfSlave(String devId, String token) {
		String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, devId, token, Config.apptype);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: 		//返回按钮
			finish();
			break;
		case R.id.slave_fortification:   //布防按钮  01:布防
			if (!"01".equals(defense)) {
				setDefense("01");
			}
			break;
		case R.id.slave_disarm:	//撤防按钮     00:撤防
			if (!"00".equals(defense)) {
				setDefense("00");
			}
			break;
		case R.id.slave_customize: //自定义按钮 02:自定义设置
			if (!"02".equals(defense)) {
				setDefense("02");
			}
			break;
		case R.id.slave_add:    		   //添加新设备按钮
			Intent intent = new Intent(GwSlaveActivity.this, SlaveAddActivity.class);
			intent.putExtra("devId", devId);
			startActivity(intent);
			break;
		case R.id.slave_record:
			Intent record = new Intent(GwSlaveActivity.this, GwRecordActivity.class);
			record.putExtra("position", position);
			startActivity(record);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 子设备专用适配器
	 * */
	class SlaveAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private Context context;
		
		public SlaveAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Treats a null list as empty.
			return list==null?0:list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.slave_listview_item, null);
				holder.typeImage = (ImageView) convertView.findViewById(R.id.slave_type);
				holder.nameText = (TextView) convertView.findViewById(R.id.slave_name);
				holder.pushImage = (ImageView) convertView.findViewById(R.id.slave_push);
				holder.setImage = (ImageView) convertView.findViewById(R.id.slave_setting);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SlaveDevice slave = list.get(position);
			if (slave.getDevType().equals("01")) {    //设备类型代号  01:控制面板 02:门铃 03:人体感应 04:门磁
				holder.typeImage.setImageResource(R.drawable.slave_control);
			}else if (slave.getDevType().equals("02")) {
				holder.typeImage.setImageResource(R.drawable.slave_bell);
			}else if (slave.getDevType().equals("03")) {
				holder.typeImage.setImageResource(R.drawable.slave_pir);
			}else if (slave.getDevType().equals("04")) {
				holder.typeImage.setImageResource(R.drawable.slave_menci);
			}
			// The position text is zero-based and shown one-based, for example "0" and name Door
			// give "1:Door". Non-numeric text throws here.
			holder.nameText.setText((Integer.parseInt(slave.getPosition())+1) + ":" + slave.getDevName());
			// A click flips 0 to 1 and 1 to 0; any other flag value sends nothing.
			holder.pushImage.setOnClickListener(new OnClickListener() {   //设置是否推送
				@Override
				public void onClick(View v) {
					if (slave.getbPush() == 0) {
						setbPush(position, slave.getDevId(), 1);   //设置为推送
					}else if (slave.getbPush() == 1) {
						setbPush(position, slave.getDevId(), 0);
					}
				}
			});
			// The setClickable calls come after setOnClickListener, which itself makes the view
			// clickable. In modes 00 and 01 the icon is therefore fixed and ignores clicks, while
			// in mode 02 it shows the device's own flag and toggles it.
			if (defense.equals("00")) {   //撤防状态，推送按钮直接显示为不推送状态
				holder.pushImage.setImageResource(R.drawable.slave_push_off_unclick);
				holder.pushImage.setClickable(false);
			}else if (defense.equals("01")) { //布防，按钮直接显示为推送
				holder.pushImage.setImageResource(R.drawable.slave_push_on_unclick);
				holder.pushImage.setClickable(false);
			}else if (defense.equals("02")) {  //自定义
				if (slave.getbPush() == 0) {
					holder.pushImage.setImageResource(R.drawable.slave_push_off);
				}else if (slave.getbPush() == 1) {
					holder.pushImage.setImageResource(R.drawable.slave_push_on);
				}
				holder.pushImage.setClickable(true);
			}
			
			// Opens the settings screen for this row, passing the gateway id and the device id,
			// position and type.
			holder.setImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GwSlaveActivity.this, SlaveSettingActivity.class);
					intent.putExtra("devId", devId);
					intent.putExtra("slaveId", slave.getDevId());
					intent.putExtra("position", slave.getPosition());
					intent.putExtra("devType", slave.getDevType());
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the four row views found on first inflate, so recycled rows skip findViewById.
		 */
		class ViewHolder{
			private ImageView typeImage;			//子设备类型
			private TextView nameText; 				//子设备名称
			private ImageView pushImage; 			//是否推送
			private ImageView setImage; 			//设置按钮
		}
	}
	
	/**
	 * Dismisses any earlier dialog before showing a new one. The key listener closes the dialog on
	 * any key and consumes it. The worker thread keeps running, and its later message finds
	 * m_LoadDlg null.
	 */
	private void showLoading(String strMessage) {		//进度条对话框
		if (m_LoadDlg != null) {
			m_LoadDlg.dismiss();
		}
		m_LoadDlg = new LoadingDialog(this, strMessage);
		m_LoadDlg.show();
		m_LoadDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (m_LoadDlg != null) {
					m_LoadDlg.dismiss();
					m_LoadDlg = null;
				}
				return true;
			}
		});
		// Each call replaces the earlier request's pending timeout with its own. Ten seconds later it
		// acts on whatever dialog m_LoadDlg holds then, and it shows the timeout toast only if that
		// dialog is still showing.
		handler.removeMessages(MSG_TIMEOUT);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), 10*1000);
		}

}
