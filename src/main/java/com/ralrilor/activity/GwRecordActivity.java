/*
 * Shows a gateway device's event history in a pull-to-refresh list and lets the user clear it.
 * Worker threads read TMS_IP and szImei from the "sanzhonghuichuang" preferences and build an XML
 * request for the device at Config.woanDeviceList[position]. They send it through JNI.getString
 * and parse the XML reply into mrList. Each thread then posts a message code to handler, which on
 * the main thread copies mrList into list, the adapter's only data source, and redraws. The first
 * page loads in onCreate and again on every "gateway_push" broadcast, load-more appends the next
 * page, and delete empties both lists once the gateway confirms.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pulltorefresh.BaseRefreshListener;
import com.example.pulltorefresh.PullToRefreshLayout;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.MenciRecord;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 网关消息记录页面
 *
 */
@SuppressLint("NewApi")
public class GwRecordActivity extends Activity implements OnClickListener {
	private LinearLayout ll_back;//标题的返回键
	private LinearLayout ll_delete;//标题的删除键
	private ListView recordListView;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Index into Config.woanDeviceList taken from the "position" extra, defaulting to 0; every
	 * request and the fallback device name read the entry at this index.
	 */
	private int position;
	/**
	 * What the adapter shows; only handler replaces it, with a fresh copy of mrList, so worker
	 * threads never touch the displayed list. Its size is the offset that load-more sends as num.
	 */
	private ArrayList<MenciRecord> list = new ArrayList<MenciRecord>();//门磁消息记录列表
	/**
	 * Accumulator filled by parseRecordsReply on worker threads: cleared before a fresh first page
	 * and after a confirmed delete, appended to on load-more.
	 */
	private ArrayList<MenciRecord> mrList = new ArrayList<MenciRecord>();//门磁消息记录列表
	/**
	 * Message codes posted by the worker threads to handler; each one decides which dialog, list
	 * and refresh-layout steps run on the main thread.
	 */
	public static final int MSG_GET_EVENTS_SUCCESS = 2;
	public static final int MSG_TMS_ERR = 0;
	public static final int MSG_IMEI_ERR = 1;
	public static final int MSG_NETWORK_ERROR = 3;
	public static final int MSG_DELETE_EVENTS_SUCCESS = 4;
	public static final int MSG_NO_BIND_DEVICE = 5;

	private RecordAdapter adapter;
	private LoadingDialog loadingDlg;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mc_record);
		//透明状态栏  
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
	    // The layout flags above let content draw under the transparent status bar, so the title
	    // bar is pushed down by the status bar height to stay visible.
	    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams(); 
	    p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p); 
		position = getIntent().getIntExtra("position", 0);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refreshLayout);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
		recordListView = (ListView) findViewById(R.id.menci_msg_listview);
		
		// Pull-down only ends the spinner and fetches nothing; only loadMore talks to the gateway.
		refreshLayout.setRefreshListener(new BaseRefreshListener() {
			@Override
			public void refresh() {
				//下啦刷新
				refreshLayout.finishRefresh();
			}

			@Override
			public void loadMore() {
				refreshMenciRecords();
			}
		});
		// The header takes ListView row 0, but getView receives positions counted within the
		// adapter, so list indices are not shifted.
		View headerView = LayoutInflater.from(GwRecordActivity.this).inflate(R.layout.listview_gateway_header, null);
		recordListView.addHeaderView(headerView);
		adapter = new RecordAdapter(this);
		recordListView.setAdapter(adapter);
		ll_back.setOnClickListener(this);
		ll_delete.setOnClickListener(this);

		// The receiver is registered after the first load starts and must stay paired with the
		// unregisterReceiver call in onDestroy.
		getMenciRecords();
		IntentFilter intentFilter = new IntentFilter("gateway_push");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A push reloads from offset 0 with a loading dialog, replacing whatever pages were
			// shown.
			if(intent.getAction().equals("gateway_push")){
				getMenciRecords();
			}
		}
	};
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: 
			finish();
			break;
		case R.id.ll_delete: 
			deleteRecordsDialog();
			break;
		}
	}
	
	/**
	 * The window is sized and given its content only after show(), replacing the empty builder
	 * dialog with dialog_menci_delete; the width is 90% of the screen, e.g. 1080 px gives 972 px.
	 */
	private void deleteRecordsDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
	    WindowManager m = getWindowManager();  
	    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高  
	    android.view.WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();  //获取对话框当前的参数值  
	    p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9  
	    mDialog.getWindow().setAttributes(p);     //设置生效
	    // Clearing FLAG_ALT_FOCUSABLE_IM lets views in the custom layout take input-method focus.
	    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM ); 
	    mDialog.getWindow().setContentView(R.layout.dialog_menci_delete);
	    mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new OnClickListener() {
			@Override
	     public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	    mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new OnClickListener() {
			@Override
	     public void onClick(View v) {
				
				// Shown before the thread starts; every outcome that handler receives from this
				// thread dismisses it.
				showLoading("");
				new Thread(){
					public void run() {
						char cmd;
						
						SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",MODE_APPEND);
			    		String szImei = sharedPreferences.getString("szImei", null);
						String tms_ip = sharedPreferences.getString("TMS_IP", null);
						// Unlike the two load paths, delete also treats an empty szImei as
						// missing.
						if(szImei == null || szImei.equals("")){
							handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
							return;
						}
						if (tms_ip == null) {
							handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
							return;
						}
						String xmlStr = getStrOfdelete(Config.woanDeviceList.get(position).getID(), szImei);
						// szImei is masked as "***" in the logged request.
						Log.i("woan", "删除记录xmlStr" + xmlStr.replace(szImei, "***"));
						cmd = '´';
						
						// A null reply means the gateway could not be reached and is reported as
						// MSG_NETWORK_ERROR.
						String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
						Log.i("woan", "删除记录result" + result);
						if(result != null){
							// Any nonzero code, including -1 from a reply that could not be
							// parsed, is reported as MSG_NO_BIND_DEVICE rather than as a network
							// error.
							int nErrcode = parseDeleteReply(result);
							if(nErrcode == 0){//删除成功
								// Cleared here so that handler's copy leaves the screen empty.
								mrList.clear();
								handler.sendMessage(handler.obtainMessage(MSG_DELETE_EVENTS_SUCCESS));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_NO_BIND_DEVICE));
							}
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
						}
						
					};
				}.start();
				// The dialog closes at once; the outcome arrives later through handler.
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * Fetches the next page of up to 20 records starting at list.size(), with no loading dialog.
	 * For example, with 20 rows shown it sends num=20, count=20, and the parsed records are
	 * appended to mrList, so handler's copy holds both pages.
	 */
	private void refreshMenciRecords() {
		new Thread(){
			public void run() {
				char cmd;
				
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String szImei = sharedPreferences.getString("szImei", null);
				if(tms_ip == null ){
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}else if(szImei == null){
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(), szImei, list.size(), 20);
				cmd = '°';
				
				Log.i("woan", "获取事件列表xmlStr=" + xmlStr.replace(szImei, "***"));
				String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
				Log.i("woan", "获取事件列表result=" + result);
				if(result != null){
					int nErrcode = parseRecordsReply(result);
					// Both 0 and 1 count as success, but parseRecordsReply adds records only on 0,
					// so a 1 redraws an unchanged list and ends the load-more spinner.
					if(nErrcode == 0 || nErrcode == 1){//网关返回0或1视为成功
						handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
				
			};
		}.start();
	}

	/**
	 * Loads the first page (num 0, count 20) behind a loading dialog.
	 */
	private void getMenciRecords() {
		showLoading("");
		new Thread(){
			public void run() {
				char cmd;
				
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String szImei = sharedPreferences.getString("szImei", null);
				if(tms_ip == null ){
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				if(szImei == null){
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(), szImei, 0, 20);
				cmd = '°';
				
				Log.i("woan", "获取事件列表xmlStr=" + xmlStr.replace(szImei, "***"));
				String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
				Log.i("woan", "获取事件列表result=" + result);
				if(result != null){
					// Cleared only after a non-null reply, so a failed call keeps the earlier
					// records in mrList.
					mrList.clear();
					int nErrcode = parseRecordsReply(result);
					if(nErrcode == 0 || nErrcode == 1){//网关返回0或1视为成功
						handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
				
			};
		}.start();
	}
	
	/**
	 * Returns the integer inside the reply's single <result> element, e.g.
	 * "<RSP><result>0</result></RSP>" gives 0. It returns -1 when there is not exactly one
	 * <result> or when parsing throws, because the exception is caught and res keeps its initial
	 * value.
	 */
	private int parseDeleteReply(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			Element el = (Element) nodelist.item(0);
			res = Integer.parseInt(el.getFirstChild().getNodeValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Uses the same <result> rule, and when it is 0 appends one MenciRecord to mrList per <dev>
	 * element, reading its time, event and devName children.
	 */
	private int parseRecordsReply(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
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
			Element el = (Element) nodelist.item(0);
			res = Integer.parseInt(el.getFirstChild().getNodeValue());
			if (res == 0) {
				NodeList devlist = root.getElementsByTagName("dev");
				int devCount = devlist.getLength();
				for(int i = 0;i < devCount;i++){
					MenciRecord record = new MenciRecord();
					Node devNode = devlist.item(i);
					NodeList children = devNode.getChildNodes();
					int n = children.getLength();
					for (int j = 0; j < n; j++) {
						Node child = children.item(j);
						if ("time".equalsIgnoreCase(child.getNodeName())) {
							String time = child.getFirstChild().getNodeValue();
							// The time text is split on '#', so "A#B" gives date A and time B. A
							// value without '#' throws inside the try; the catch then stops the
							// loop, the records already added stay in mrList, and 0 is still
							// returned.
							record.setDate(time.split("#")[0]);
							record.setTime(time.split("#")[1]);
						}
						else if ("event".equalsIgnoreCase(child.getNodeName())) 
							record.setEvent(child.getFirstChild().getNodeValue());
						else if ("devName".equalsIgnoreCase(child.getNodeName())) {
							// An empty devName element falls back to the local name of the device
							// at position.
							if(child.getFirstChild() == null){
								record.setName(Config.woanDeviceList.get(position).getLocalName());
							}else {
								record.setName(child.getFirstChild().getNodeValue());
							}
						}	
					}
					// Added even when some children are absent, leaving those fields unset.
					mrList.add(record);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * The token slot carries szImei; all values are inserted into the XML as given, without
	 * escaping.
	 */
	private String getStrOfdelete(String devid, String token) {
		String str = "<?xml version=\"1.0\"?>" +
						"<REQ>" +
							"<GID>%s</GID>" +
							"<token>%s</token>" +
							"<appType>%s</appType>" +
						"</REQ>";
		
		return String.format(str, devid, token, Config.apptype);
	}
	
	private String getStrOfrecord(String devid, String token,  int num, int count) {
		String str = "<?xml version=\"1.0\"?>" +
				"<REQ>" +
				"<GID>%s</GID>" +
				"<token>%s</token>" +
				"<num>%s</num>" +
				"<count>%s</count>" +
				"<appType>%s</appType>" +
				"</REQ>";

		// num and count are inserted as decimal strings.
		return String.format(str, devid, token, "" + num, "" + count, Config.apptype);
	}
	
	/**
	 * Only one loading dialog exists at a time. Any key closes it and is consumed, so Back removes
	 * the spinner rather than closing the activity, while the worker thread keeps running.
	 */
	private void showLoading(String msg) {
		if (loadingDlg != null) {
			loadingDlg.dismiss();
		}
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();	// 显示进度对话框
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					loadingDlg.dismiss();
					return true;
				}
			});
	}
	
	/**
	 * Created as a field, so it is bound to the main thread's looper; handleMessage is the only
	 * place where list is replaced and the adapter notified.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_EVENTS_SUCCESS: //获取事件列表成功
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// A copy is taken so that later worker threads appending to mrList do not change
				// the list the adapter is drawing.
				list = new ArrayList<MenciRecord>(mrList);
				adapter.notifyDataSetChanged();
				// This also runs after the first-page load, where no load-more is active; any
				// exception from finishLoadMore is ignored here and under MSG_NETWORK_ERROR, but
				// not under MSG_TMS_ERR or MSG_IMEI_ERR.
				try {
					refreshLayout.finishLoadMore();
				} catch (Exception e) {
				}
				break;
			case MSG_DELETE_EVENTS_SUCCESS://删除记录成功
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				list = new ArrayList<MenciRecord>(mrList);
				adapter.notifyDataSetChanged();
				break;
			case MSG_NETWORK_ERROR: //与网关通信失败
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(GwRecordActivity.this, R.string.network_connect_err, Toast.LENGTH_SHORT).show();
				
				try {
					refreshLayout.finishLoadMore();
				} catch (Exception e) {
				}
				break;
			case MSG_TMS_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					// Only these two error cases also drop the reference, so showLoading will not
					// dismiss the old dialog again.
					loadingDlg = null;
				}
				Toast.makeText(GwRecordActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				refreshLayout.finishLoadMore();
				break;
			case MSG_IMEI_ERR:
				
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(GwRecordActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				refreshLayout.finishLoadMore();
				break;
			case MSG_NO_BIND_DEVICE:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(GwRecordActivity.this, R.string.menci_no_bind, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	public class RecordAdapter extends BaseAdapter {
		@SuppressWarnings("unused")
		private Context context;
		private LayoutInflater inflater;

		public RecordAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 while list is null; otherwise the row count is list's size, with the
			// header not counted.
			return list == null ? 0 : list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_gateway_record_item, null);
				viewHolder.tvDate = (TextView) convertView.findViewById(R.id.msg_date_tv);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.msg_time_tv);
				viewHolder.tvMsg = (TextView) convertView.findViewById(R.id.msg_tv);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.msg_name_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// position indexes list directly, because the ListView has already accounted for the
			// header row.
			MenciRecord record = list.get(position);
			viewHolder.tvDate.setText(record.getDate());
			viewHolder.tvTime.setText(record.getTime());
			viewHolder.tvName.setText(record.getName());
			String msg = "";
			try {
				// The event text is URL-decoded as gb2312. The decoded values "20", "21" and "22"
				// select the disarm, fortification and alarm strings; any other value, or a failed
				// decode that leaves msg as "", shows empty text.
				msg = URLDecoder.decode(record.getEvent(), "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(msg.equals("20")){
				viewHolder.tvMsg.setText(getString(R.string.gateway_slave_disarm));
			}else if (msg.equals("21")) {
				viewHolder.tvMsg.setText(getString(R.string.gateway_slave_fortification));
			} else if (msg.equals("22")) {
				viewHolder.tvMsg.setText(getString(R.string.gateway_slave_alarm));
			} else {
				viewHolder.tvMsg.setText("");
			}

			return convertView;
		}

		class ViewHolder {
			private TextView tvDate;
			private TextView tvTime;
			private TextView tvMsg;
			private TextView tvName;
		}
	}
}
