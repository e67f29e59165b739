/*
 * Lists alarm event records for the device picked by the "position" extra, loaded from a server in
 * pages of 20 into a ListView under a pull-to-refresh layout. Each load or delete runs on its own
 * thread. It reads TMS_IP and szImei from shared preferences, builds an XML request, sends it
 * through JNI.getString, parses the XML reply into mrList and posts a result code to handler. On
 * the main thread, handler closes the loading dialog and either copies mrList into list for the
 * adapter or shows an error toast. A "pr_push" broadcast reloads from the first record.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
 * 报警记录
 *
 */
public class PrRecordActivity extends Activity implements View.OnClickListener{
	
	/**
	 * The adapter reads this list: a copy of mrList made on the main thread by each success or
	 * delete message.
	 */
	private ArrayList<MenciRecord> list = new ArrayList<MenciRecord>(); //所有可见界面
	/**
	 * Background threads fill this list. The handler then publishes it to the adapter on the main
	 * thread by copying it to list.
	 */
	private ArrayList<MenciRecord> mrList = new ArrayList<MenciRecord>();//临界变量
	/**
	 * Holds the loading dialog being shown, or null; showLoading replaces it, and every branch of
	 * handleMessage dismisses it.
	 */
	private LoadingDialog loadingDlg;
	private RecordAdapter adapter;
	private ListView recordListView;
	private PullToRefreshLayout refreshLayout;
	private LinearLayout ll_delete,ll_back;
	/**
	 * Index into Config.woanDeviceList; the ID at this index is the GID sent in every request.
	 */
	private int position;
	/**
	 * Result codes that the worker threads post to handler; each selects one branch of
	 * handleMessage.
	 */
	public static final int MSG_TMS_ERR = 0;
	public static final int MSG_IMEI_ERR = 1;
	public static final int MSG_GET_EVENTS_SUCCESS = 2;
	public static final int MSG_NETWORK_ERROR =3;
	public static final int MSG_DELETE_EVENTS_SUCCESS=4;
	public static final int MSG_NO_BIND_DEVICE=5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mc_record);
		// From 5.0 the content is laid out under a transparent status bar; on 4.4 the status bar
		// is made translucent instead, and below 4.4 neither applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				//21表示5.0
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				//19表示4.4
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Moves the title bar down by the status bar height so that the title is not hidden when
		// content is drawn under the status bar.
		LinearLayout.LayoutParams p =(LinearLayout.LayoutParams)findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		this.position = getIntent().getIntExtra("position",0);
		refreshLayout = (PullToRefreshLayout)findViewById(R.id.refreshLayout);
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_delete = (LinearLayout)findViewById(R.id.ll_delete);
		recordListView = (ListView)findViewById(R.id.menci_msg_listview);
		// A pull-down only ends the refresh animation and loads nothing; a pull-up at the end of
		// the list loads the next page.
		refreshLayout.setRefreshListener(new BaseRefreshListener() {
			@Override
			public void refresh() {
				refreshLayout.finishRefresh();
			}

			@Override
			public void loadMore() {
				refreshMenciRecords();
			}
		});
		// The header is added before setAdapter, which older ListView versions require.
		recordListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.listview_menci_header, null));
		adapter = new RecordAdapter(this);
		recordListView.setAdapter(adapter);
		ll_back.setOnClickListener(this);
		ll_delete.setOnClickListener(this);
		// The first page is requested after the adapter is attached, so its success message has an
		// adapter to notify.
		getMenciRecords();
		// Registered here and unregistered in onDestroy, so pushes reload records only while the
		// activity exists.
		IntentFilter intentFilter = new IntentFilter("pr_push");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_delete:
			deleteRecordsDialog();
			break;
		}
	}
	/**删除记录提示*/
	private void deleteRecordsDialog(){
		// The dialog is shown before its window is resized and given the custom layout, so that
		// layout replaces the dialog's default content.
		final AlertDialog mDialog = new AlertDialog.Builder(PrRecordActivity.this).create();
		mDialog.show();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();  //获取对话框当前的参数值
		// The cast truncates: a 1080 px wide display gives 972, and a 1081 px display also gives
		// 972 because 972.9 is cut down.
		p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
		mDialog.getWindow().setAttributes(p);     //设置生效
		mDialog.getWindow().setContentView(R.layout.dialog_menci_delete);
		mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {//取消
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {//确认

			@Override
			public void onClick(View view) {
				// The loading dialog opens on the main thread before the worker starts, and the
				// handler closes it whatever result code comes back.
				showLoading("");
				new Thread(){
					@Override
					public void run() {
						// Both values are read on the worker thread; this path rejects an empty
						// szImei as well as null, while the load paths reject only null.
						SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
						String szImei = sharedPreferences.getString("szImei", null);
						String tms_ip = sharedPreferences.getString("TMS_IP", null);
						if(szImei == null || szImei.equals(""))
						{
							handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
							return;
						}
						if(tms_ip == null)
						{
							handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
							return;
						}
						// The delete request carries only the device GID, szImei as token, and
						// Config.apptype, with no paging fields.
						String xmlStr = getStrOfdelete(Config.woanDeviceList.get(position).getID(), szImei);
						char cmd = 0xB4;//删除事件
						// A null result means no reply and becomes MSG_NETWORK_ERROR.
						String result = JNI.getString(tms_ip, cmd , xmlStr, xmlStr.length());
						Log.i("woan", "删除记录result"+result);
						if(result != null)
						{
							int res = parseDeleteReply(result);
							// Only a result of 0 counts as deleted; any other value, including the
							// -1 that parseDeleteReply returns for a malformed reply, shows the
							// no-bound-device toast.
							if(res == 0)
							{
								// Emptying mrList makes the handler publish an empty list, so the
								// ListView clears.
								mrList.clear();
								handler.sendMessage(handler.obtainMessage(MSG_DELETE_EVENTS_SUCCESS));
							}
							else{
								handler.sendMessage(handler.obtainMessage(MSG_NO_BIND_DEVICE));
							}

						}
						else{
							handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
						}
					}

				}.start();
				// The dialog closes at once; the worker reports back later through handler.
				mDialog.dismiss();
			}
		});
	}
	/*----------------------------for refresh-------------------------------*/
	private void refreshMenciRecords(){
		new Thread(){
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String szImei = sharedPreferences.getString("szImei", null);
				if(tms_ip == null)
				{
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				if(szImei == null)
				{
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}

				// The paging offset is the number of records already shown, so with 20 shown this
				// asks for num 20 and count 20. mrList is not cleared here, so the new records are
				// appended after the existing ones before being copied to list.
				String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(),szImei,list.size(), 20);
				char cmd = 0xB0;//获取事件列表
				String result = JNI.getString(tms_ip, cmd , xmlStr, xmlStr.length());
				Log.i("woan", "获取事件列表result="+result);
				if(result != null)
				{
					int res = parseRecordsReply(result);
					// A result of 1 means there are no more records; it counts as success, so the
					// load-more spinner stops and the unchanged list is published again.
					if(res ==0 || res == 1) { //res==1:加载更多无记录; result error ,show加载完成
						handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
					}
					else
						handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
				else{
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
			}

		}.start();
	}

	private void getMenciRecords(){
		showLoading("");
		new Thread(){
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String szImei = sharedPreferences.getString("szImei", null);
				if(tms_ip == null)
				{
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				if(szImei == null)
				{
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}

				// Offset 0 together with clearing mrList makes this a full reload; it runs at
				// start-up and on each "pr_push" broadcast.
				String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(),szImei,0, 20);
				char cmd = 0xB0;//获取事件列表
				String result = JNI.getString(tms_ip, cmd , xmlStr, xmlStr.length());
				Log.i("woan", "获取事件列表result="+result);
				if(result != null)
				{
					// Cleared only once a reply has arrived, so a request with no reply leaves
					// mrList as it was.
					mrList.clear();
					int res = parseRecordsReply(result);
					if(res ==0 || res == 1) { //res==1:暂时无记录(不是加载更多), result error ,show加载完成
						handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
					}
					else
						handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
				else{
					handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
				}
			}

		}.start();
	}


	/**解析删除记录结果*/
	private int parseDeleteReply(String xmlStr){
		// Returns -1 when the reply cannot be parsed, has no result element or more than one, or
		// the element is empty or not an integer.
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// getElementsByTagName searches every descendant of the root, so a result element at
			// any depth counts toward the exactly-one check.
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();
			if(size!=1){
				return res;
			}
			Element eleResult = (Element)nodelist.item(0);
			res = Integer.parseInt(eleResult.getFirstChild().getNodeValue());
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	/**解析事件列表结果*/
	private int parseRecordsReply(String xmlStr){

		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if(size!=1){
				return res;
			}
			Element eleResult = (Element)nodelist.item(0);
			res = Integer.parseInt(eleResult.getFirstChild().getNodeValue());
			// Each dev element becomes one record, appended to mrList in document order; only its
			// time and event children are read, matched case-insensitively.
			if(res == 0){ //result==0可能会有多个dev，1没有dev
				NodeList devlist = root.getElementsByTagName("dev");
				int devCount = devlist.getLength();
				for(int i=0;i<devCount;i++){
					MenciRecord record = new MenciRecord();
					Node devNode = devlist.item(i);
					NodeList children = devNode.getChildNodes();
					int n = children.getLength();
					for(int j=0;j<n;j++){
						Node child = children.item(j);
						if("time".equalsIgnoreCase(child.getNodeName())){
							String time = child.getFirstChild().getNodeValue();
							// The time text holds date and time joined by '#', so "A#B" gives date
							// A and time B. Text without '#' throws on index 1 and ends parsing,
							// keeping the records already added and the result already read.
							record.setDate(time.split("#")[0]);
							record.setTime(time.split("#")[1]);
						}else if("event".equalsIgnoreCase(child.getNodeName())){
							record.setEvent(child.getFirstChild().getNodeValue());
						}
					}
					mrList.add(record);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}

	private String getStrOfdelete(String devid,String token){
		String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format,devid,token,Config.apptype);
	}

	private String getStrOfrecord(String devid, String token, int num, int count) {
		String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><token>%s</token><num>%s</num><count>%s</count><appType>%s</appType></REQ>";
		// num is the offset of the first record wanted and count is the page size, so num 40 and
		// count 20 give <num>40</num><count>20</count>.
		return String.format(format,devid,token,""+num,""+count,Config.apptype);
	}
	/*----------------------------for handler-------------------------------*/
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TMS_ERR:
				if(loadingDlg!=null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(PrRecordActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				refreshLayout.finishLoadMore();
				break;
			case MSG_IMEI_ERR:
				if(loadingDlg!=null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(PrRecordActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				refreshLayout.finishLoadMore();
				break;
			
			case MSG_GET_EVENTS_SUCCESS:
				
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				// A fresh copy is published, so later changes a worker makes to mrList do not
				// reach the adapter until the next message.
				list = new ArrayList<MenciRecord>(mrList);
				adapter.notifyDataSetChanged();
				try{
					refreshLayout.finishLoadMore();
				}catch(Exception e){
					
				}
				break;
			case MSG_NETWORK_ERROR:
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				Toast.makeText(PrRecordActivity.this, R.string.network_connect_err, Toast.LENGTH_SHORT).show();
				try {
					refreshLayout.finishLoadMore();
				} catch (Exception e) {
					
				}
				break;
			case MSG_DELETE_EVENTS_SUCCESS:
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				// Publishes the same way as a load; after a delete mrList is empty, so the list
				// shows nothing.
				list = new ArrayList<MenciRecord>(mrList);
				adapter.notifyDataSetChanged();
				break;
			case MSG_NO_BIND_DEVICE:
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				Toast.makeText(PrRecordActivity.this, R.string.menci_no_bind, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	
	/*----------------------------for adapter-------------------------------*/
	public class RecordAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		private Context context;
		
		public RecordAdapter(Context context){
			this.context = context;
			this.inflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the ViewHolder kept in the view's tag saves
			// the three findViewById calls on reuse.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_menci_record_item,null);
				holder.tvDate = (TextView)convertView.findViewById(R.id.msg_date_tv);
				holder.tvTime = (TextView)convertView.findViewById(R.id.msg_time_tv);
				holder.tvMsg = (TextView)convertView.findViewById(R.id.msg_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			MenciRecord record = list.get(position);
			holder.tvDate.setText(record.getDate());
			holder.tvTime.setText(record.getTime());
			String msg= "";
			try {
				// Event text is URL-encoded as GB2312. The decoded values "10", "11" and "12" map
				// to the disarm, fortification and alarm strings. Other values clear the text.
				msg = URLDecoder.decode(record.getEvent(), "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (msg.equals("10")){
				holder.tvMsg.setText(getString(R.string.gateway_slave_disarm));
			}else if (msg.equals("11")){
				holder.tvMsg.setText(getString(R.string.gateway_slave_fortification));
			}else if (msg.equals("12")){
				holder.tvMsg.setText(getString(R.string.gateway_slave_alarm));
			}else{
				holder.tvMsg.setText("");
			}
			return convertView;
		}
		
		class ViewHolder{
			private TextView tvDate;
			private TextView tvTime;
			private TextView tvMsg;
		}
	}
	
	/**************************************loadingDialog**************************************/
	private void  showLoading(String msg) {
		// Each call dismisses the previous dialog, then creates a new one and replaces the reference.
		if(loadingDlg!=null)
			loadingDlg.dismiss();
		loadingDlg = new LoadingDialog(this,msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key press, not only back, closes the dialog, and returning true consumes the
				// key.
				loadingDlg.dismiss();
				return true;
			}
		});
	}
	/*------------------------------------------------------------------------*/
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Matches the filter registered in onCreate; each broadcast starts a full reload from
			// offset 0 and shows the loading dialog again.
			if(action.equals("pr_push"))
			{
				getMenciRecords();
				
			}
		}
	};
}
