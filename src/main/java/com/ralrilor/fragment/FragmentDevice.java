/*
 * Shows the user's devices as swipeable ViewPager pages, one per entry in Config.woanDeviceList,
 * with a row of gray dots and a red dot that follows the current page. onStart seeds checkState
 * with one unchecked entry per device and posts MSG_GET_DEVICE_SUCCESS. The handler then rebuilds
 * the adapter, whose instantiateItem picks a layout by device ID prefix, may start a
 * checkOnlineThread P2P probe that writes its result back into checkState, and wires buttons that
 * open other activities. Key lookups and push toggles run on background threads. They send XML
 * built by the getStrOf* helpers through JNI.getString, parse the reply with parseXml or
 * parseXmlDevKey, and post a message code to handler, which closes the loading dialog and updates
 * the UI on the main thread.
 */
package com.ralrilor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.activity.AddDeviceTypeActivity;
import com.ralrilor.activity.AppSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.CloudActivity;
import com.ralrilor.activity.DeviceEditActivity;
import com.ralrilor.activity.GwSlaveActivity;
import com.ralrilor.activity.McRecordActivity;
import com.ralrilor.activity.McSettingActivity;
import com.ralrilor.activity.PrRecordActivity;
import com.ralrilor.activity.WoanPlayActivity;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FragmentDevice extends Fragment {

	/**
	 * Passed to JNI.P2Pinit for every device whose ID does not start with "AU"; onCreateView
	 * replaces it with the stored "initString" preference when one exists.
	 */
	private String INITSTRING="EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
	/**
	 * Used only for IDs starting with "AU"; nothing here overwrites it.
	 */
	private String INITSTRING2="EFGFFBBOKOIKGKJFEJHDFKEEGMNPHPMJHDFDAADEAFINKFKOCABHDEOOHFKFINKBBFNBLNCAPFMH";
	/**
	 * Message codes posted to handler from background threads; handleMessage dismisses any loading
	 * dialog before acting on any of them.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_SET_PUSH_SUCCESS = 2;
	private static final int MSG_SET_FAIL=3;
	private static final int MSG_GET_DEVICE_SUCCESS = 4;
	private static final int MSG_IMEI_ERR = 5;
	private static final int MSG_TMS_ERR = 6;
	private static final int MSG_DEVICE_PWD_ERR = 7;
	private static final int MSG_INTO_MOTITOR = 8;
	private static final int MSG_INTO_EDIT = 9;
	private ViewPager mViewPager;
	private Activity act;
	private LinearLayout llContainer;
	private ImageView ivRedPoint;
	/**
	 * Pixel distance between the left edges of the first two dots, measured after layout in
	 * initData; the red dot's left margin is this times the page index plus the scroll fraction.
	 */
	private int mPointDis;
	/**
	 * Last page reported by onPageScrolled; MSG_GET_DEVICE_SUCCESS reopens this page after a
	 * refresh and resets it to 0 when it is past the end of the list.
	 */
	private int currentItem = 0;
	private LoadingDialog loadingDlg = null;
	/**
	 * Written by the push-switch click handlers at click time; MSG_SET_PUSH_SUCCESS logs the old
	 * value and then overwrites it with the confirmed one.
	 */
	private String push;
	private String id;
	private String selectPush;
	private TextView no_device;
	/**
	 * Copy of Config.woanDeviceList made in refreshDeviceList; the adapter is built on this copy,
	 * so the page count only changes at the next refresh.
	 */
	ArrayList<WoanDevice> mDeviceList = null;
	/**
	 * Set by parseXmlDevKey on the key-lookup thread and compared right after on that same thread.
	 */
	private String newKey="";
	private TextView device_name;
	private View vAdd;
	private ImageView btn_setting;
	public static DeviceListDatabaseHelper dbHelper;
	private DevicePagerAdapter pagerAdapter;
	/**
	 * Probe threads started by pages; recreated in onStart and set to null in onStop and by the
	 * edit buttons, after which newly started probes are not tracked.
	 */
	private CopyOnWriteArrayList<checkOnlineThread> checkThreads;
	/**
	 * One map per device position holding "isChecked" and "isOnline". The list is synchronized
	 * because probe threads write it while the UI thread reads it. Probes only replace an existing
	 * entry and never add one, so results that arrive after the list was cleared are dropped.
	 */
	List<HashMap<String, Boolean>> checkState = Collections.synchronizedList(new ArrayList<HashMap<String, Boolean>>());

	// 判断是否在线
	public class checkOnlineThread extends Thread {
		private int position;
		private ArrayList<WoanDevice> deviceList;
		private int Session;
		/**
		 * View of the page that started the thread; the thread changes it only through
		 * runOnUiThread.
		 */
		private ImageView img_watch;

		public checkOnlineThread(int position, ArrayList<WoanDevice> deviceList,
				ImageView img_watch) {
			this.position = position;
			this.deviceList = deviceList;
			this.img_watch = img_watch;
		}

		@Override
		public void run() {
			Log.i("url", "连接P2P服务器设备");
			int ret = -1;
			if (deviceList.get(position).getID().startsWith("AU")) {
				ret = JNI.P2Pinit(INITSTRING2);
			} else {
				ret = JNI.P2Pinit(INITSTRING);
			}
			Log.i("url", "连接P2P服务器设备ret=" + ret);
			// Both 0 and -2 from P2Pinit go on to the probe; any other value marks the device as
			// checked and offline.
			if (ret == 0 || -2 == ret) {
				Log.i("url", "P2POnlineCheck开始执行...");
				try {
					// The position is checked again against the list because the list may have
					// changed since the page that started this thread was built.
					if (position < deviceList.size()) {
						if (deviceList.get(position).getVersion() != null) {
							int res;
							// The version threshold depends on the ID prefix. Prefixes other than
							// "ML" and "CL" keep the initial value.
							String oldVersion="";
							if(deviceList.get(position).getID().startsWith("ML")){
								oldVersion="ml_woans_v180801v1.bin";
							}else if(deviceList.get(position).getID().startsWith("CL")){
								oldVersion="cl_woans_v180801v1.bin";
							}
							// String.compareTo is lexicographic, not numeric. For example,
							// "ml_woans_v180901v1.bin" compared with "ml_woans_v180801v1.bin"
							// first differs at '9' against '8', so the result is positive and the
							// mode-7 connect is used.
							int result=deviceList.get(position).getVersion().compareTo(oldVersion);
							if (result >= 0) {
								Log.i("url", "check value = 7");
								// In this branch the return value is a session handle, and any
								// positive handle counts as online. In the other branch the
								// returned value itself is the result, and 0 counts as online.
								Session=JNI.P2Pconnect(
										deviceList.get(position).getDID(),
										7);
								if(Session>0){
									res=0;
								}else{
									res=-1;
								}
							}else{
								Log.i("url", "check value = 127");
								res=JNI.P2Pconnect(
										deviceList.get(position).getDID(),
										127);
							}
							Log.i("url", "P2POnlineCheck="+res);
							JNI.P2PDisconnect(Session);
							if (res == 0) {
								// If the activity is gone, the success is only logged and
								// checkState keeps this entry unchecked, so the page probes again
								// the next time it is built.
								if(getActivity()!=null&&!getActivity().isFinishing()){
									getActivity().runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  img_watch.setBackgroundColor(Color.rgb(
														156, 219, 249));
										  img_watch.setImageResource(R.drawable.talking_head_press);
										  HashMap<String, Boolean> map = new HashMap<String, Boolean>();
											map.put("isChecked", true);
											map.put("isOnline", true);
											// Replaces only an entry that still exists; if onStop
											// or an edit click cleared checkState meanwhile, the
											// result is discarded rather than recreated.
											if (position < checkState.size()
													&& checkState.get(position) != null) {
												checkState.set(position, map);
											}

										Log.i("url", "检测在线设备" + position);
									}
								});
								}else{
									Log.i("url", "Home界面销毁...");
								}
								
							} else {
								Log.i("url", "不在线设备" + position);
								HashMap<String, Boolean> map = new HashMap<String, Boolean>();
								map.put("isChecked", true);
								map.put("isOnline", false);
								if (position < checkState.size()
										&& checkState.get(position) != null) {
									checkState.set(position, map);
								}
							}
						}
					} else {
						Log.i("url", "数组越界=" + position);
					}
				} catch (Exception e) {
					Log.i("url", "数组越界=" + position);
					e.printStackTrace();
				}

			} else {
				try {
					Log.i("url", "连接不上P2P服务器设备-" + position);
					if (position < checkState.size()) {
						HashMap<String, Boolean> map = new HashMap<String, Boolean>();
						map.put("isChecked", true);
						map.put("isOnline", false);
						if (position < checkState.size()
								&& checkState.get(position) != null) {
							checkState.set(position, map);
						}
					} else {
						Log.i("url", "数组越界=" + position);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("url", "数组越界=" + position);
				}
			}

		}

	}

	@Override
	public void onAttach(Activity activity) {
		System.out.println("onAttach");
		super.onAttach(activity);
		// Kept so initData can still create dot views when getActivity() returns null.
		act=activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		Log.i("woan", "onCreateView");
		View view=inflater.inflate(R.layout.fragment_device_woan, container, false);
		
		// A stored "initString" overrides INITSTRING here, before any probe can run, because
		// probes start only when pages are built later.
		SharedPreferences sp = getActivity().getSharedPreferences(
				"sanzhonghuichuang", Context.MODE_APPEND);
		String initString = sp.getString("initString", null);
		if (initString != null) {
			INITSTRING = initString;
		}
		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
		ivRedPoint = (ImageView) view.findViewById(R.id.iv_red_point);
		no_device = (TextView) view.findViewById(R.id.fragment_device_null);
		btn_setting = (ImageView) view.findViewById(R.id.btn_setting);
		device_name = (TextView) view.findViewById(R.id.device_name);
		btn_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AppSettingActivity.class));
			}
		});
		// Keeps the title and the red dot in step with swipes.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reads the global Config list rather than the adapter's copy, at the position the
				// pager reports.
				if (Config.woanDeviceList.get(position) != null
						&& Config.woanDeviceList.get(position).getLocalName() != null) {
					device_name.setText(Config.woanDeviceList.get(position)
							.getLocalName());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Updated on every scroll callback, so it holds the leftmost visible page, which
				// is then restored after a push change or a refresh.
				currentItem = position;
				// 当滑动的时候，
				Log.i("test", "ivRedPoint.getVisibility()"
						+ ivRedPoint.getVisibility());
				// The red dot moves only when initData has made it visible, which requires at
				// least two devices and a finished measurement.
				if (ivRedPoint.getVisibility() == View.VISIBLE) {
					Log.i("test", "mPointDis" + mPointDis);
					Log.i("test", "positionOffset" + positionOffset);
					// Example: with mPointDis 30, position 1 and positionOffset 0.5, the margin is
					// 15 + 30 = 45 px, halfway between the second and third dots.
					int leftMargin =
					(int) (mPointDis * positionOffset) + mPointDis * position;
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ivRedPoint
							.getLayoutParams();
					param.leftMargin = leftMargin;
					ivRedPoint.setLayoutParams(param);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		vAdd = view.findViewById(R.id.btn_add);
		// Opens the add-device flow; the new device appears after the next onStart refresh.
		vAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AddDeviceTypeActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Rebuilds the dots, copies the global list into mDeviceList, and installs a new adapter so
	 * every page is built again and rereads checkState. It must run on the main thread, which is
	 * why it is reached through the MSG_GET_DEVICE_SUCCESS message.
	 */
	private void refreshDeviceList(int pos) {
		initData(pos);
		if (mDeviceList == null) {
			mDeviceList = new ArrayList<WoanDevice>();
			mDeviceList.addAll(Config.woanDeviceList);
		} else {
			mDeviceList.clear();
			mDeviceList.addAll(Config.woanDeviceList);
		}
		// A new adapter each time makes the ViewPager drop and rebuild all pages instead of
		// keeping stale ones.
		pagerAdapter = new DevicePagerAdapter(getActivity(), mDeviceList);
		mViewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// With no devices, the pager is hidden, the empty-list text is shown, and the title falls
		// back to the app name.
		if (mDeviceList.size() == 0) {
			no_device.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.GONE);
			device_name.setText(R.string.app_name);
		} else {
			// The title starts with the first device's name; for pos above 0, setCurrentItem then
			// moves the pager and onPageSelected replaces the title.
			device_name.setText(mDeviceList.get(0).getLocalName());
			no_device.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
            if(pos < mDeviceList.size()){
                mViewPager.setCurrentItem(pos);
            }
		}
	}

	/**
	 * String.format fills the placeholders in order: userId, devId, ownerAccount, and then
	 * Config.apptype. The values are inserted exactly as given.
	 */
	public static String getStrOfRequestShare(String userid, String ipcID,
			String owner) {
		String xmlstr = "<?xml version=\"1.0\"?>"
				+ "<REQ>"
				+ "<userId>%s</userId>"
				+ "<devId>%s</devId>"
				+ "<ownerAccount>%s</ownerAccount>"
				+ "<appType>%s</appType>"
				+ "</REQ>";
		return String.format(xmlstr, userid, ipcID, owner, Config.apptype);
	}

	/**
	 * Request carrying only the token and Config.apptype.
	 */
	public static String getStrOfDevice(String token) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<token>%s</token>" + "<appType>%s</appType>" + "</REQ>";
		return String.format(xmlstr, token, Config.apptype);
	}

	/**
	 * The parameter order is devId then userId, but the values are passed to format as userId then
	 * devId, which matches the element order of the template.
	 */
	public static String getStrOfAdd(String devId, String userId) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<userId>%s</userId>" + "<devId>%s</devId>"
				+ "<appType>%s</appType>" + "</REQ>";
		return String.format(xmlstr, userId, devId, Config.apptype);
	}

	/**
	 * With two or more devices, it adds one gray dot per device to llContainer and, after the next
	 * layout pass, places the red dot at pos. With fewer devices there are no dots and the red dot
	 * is hidden.
	 */
	protected void initData(final int pos) {
		llContainer.removeAllViews();
		if (Config.woanDeviceList.size() >= 2) {
			final RelativeLayout.LayoutParams redPointParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			for (int i = 0; i < Config.woanDeviceList.size(); i++) {
				ImageView point = null;
				// It prefers the activity stored in onAttach and falls back to getActivity(). If
				// neither exists, the loop stops early and fewer dots are shown.
				if (act != null) {
					point = new ImageView(act);
				} else {
					if (getActivity() != null) {
						point = new ImageView(getActivity());
					}
				}
				Log.i("woan", "act" + act + "getActivity" + getActivity());
				if (point == null) {
					break;
				}
				point.setImageResource(R.drawable.shape_point_gray);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The 10 px gap before every dot except the first is part of the spacing that
				// mPointDis later measures.
				if (i > 0) {// 除第一个点外，每个点与前一个点留出间距
					params.leftMargin = 10;
				}
				point.setLayoutParams(params);
				llContainer.addView(point);
			}
			// Dot positions are known only after layout, so a global-layout listener does the
			// measuring. It removes itself first, so it runs once per initData call.
			ivRedPoint.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							ivRedPoint.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							if (llContainer.getChildCount() >= 2) {
								Log.i("woan", "llContainer.getChildCount()"
										+ llContainer.getChildCount());
								// Example: if the first dot's left edge is at 0 and the second's
								// is at 18, mPointDis is 18, and for pos 2 the red dot gets a left
								// margin of 36.
								mPointDis = llContainer.getChildAt(1).getLeft()
										- llContainer.getChildAt(0).getLeft();
								redPointParams.leftMargin = mPointDis * pos;
								ivRedPoint.setLayoutParams(redPointParams);
								ivRedPoint.setVisibility(View.VISIBLE);
							}

						}
					});
		} else {
			if (ivRedPoint.getVisibility() == View.VISIBLE) {
				ivRedPoint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("woan", "FragmentDevice onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.i("url", "FragmentDevice onStart-------------");
		Log.i("url","--------woanDeviceList="+Config.woanDeviceList.size());
		// The list size is logged only when refreshDeviceList has already made a copy.
		if(mDeviceList!=null){
			 Log.i("url","--------mDeviceList="+mDeviceList.size());
		 }
		checkThreads = new CopyOnWriteArrayList<checkOnlineThread>();
		if (checkThreads != null) {
			for (checkOnlineThread c : checkThreads) {
				try {
					c.join(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i("url","start checkThreads.clear()");
			if(checkThreads!=null){
				 checkThreads.clear();
			 }
		}
		// Appends one unchecked entry per device. onStop clears the list, so after a stop/start
		// cycle it holds exactly one entry per device, as instantiateItem requires.
		for (int i = 0; i < Config.woanDeviceList.size(); i++) {
			HashMap<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("isChecked", false);
			map.put("isOnline", false);
			checkState.add(map);
		}
		Log.i("url","checkState.size()="+checkState.size());
		// The refresh is posted rather than run directly, so it happens on the main looper after
		// onStart returns.
		handler.sendMessage(handler.obtainMessage(MSG_GET_DEVICE_SUCCESS));
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i("url","fragment onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Waits up to 200 ms for each tracked probe, then forgets the probes and clears checkState.
	 * Probes still running afterwards find no entry and drop their results, and the next onStart
	 * seeds fresh entries so pages probe again.
	 */
	@Override
	public void onStop() {
		System.out.println("FragmentDevice onStop");
		Log.i("url","FragmentDevice onStop");
		if (checkThreads != null) {
			for (checkOnlineThread c : checkThreads) {
				try {
					c.join(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i("url","stop checkThreads.clear()");
			if(checkThreads!=null){
				 checkThreads.clear();
			 }
			Log.i("url","checkThreads.size()="+checkThreads.size());
			// Set to null so that pages built before the next onStart do not track their probe
			// threads.
			checkThreads=null;
		}
		if (checkState != null) {
			checkState.clear();
			Log.i("url","checkState.size()="+checkState.size());
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		System.out.println("FragmentDevice onDestroyView");
		super.onDestroyView();
	}

	/**
	 * Waits up to 200 ms for the last key-lookup thread, removes all pending handler messages so
	 * no UI work runs after destruction, and dismisses any loading dialog.
	 */
	@Override
	public void onDestroy() {
		System.out.println("FragmentDevice onDestroy");
		super.onDestroy();
		Log.i("url","FragmentDevice onDestroy");
		if (intoMonitorPlayThread != null) {
			try {
				intoMonitorPlayThread.join(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.i("url", "---removeCallbacksAndMessages");
		handler.removeCallbacksAndMessages(null);
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
	}

	@Override
	public void onDetach() {
		System.out.println("onDetach");

		super.onDetach();
	}

	/**
	 * Request holding only the device ID, without Config.apptype.
	 */
	public static String getStrOfConnect(String devid) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<devId>%s</devId>" + "</REQ>";
		return String.format(xmlstr, devid);
	}

	/**
	 * Request sent by intoMonitorPlayThread to fetch the device key.
	 */
	public String getStrOfDevKey(String devId) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<devId>%s</devId>" + "<appType>%s</appType>" + "</REQ>";
		return String.format(xmlstr, devId, Config.apptype);
	}
	
	/**
	 * Returns 0 and stores the devKey text in newKey only when the reply has exactly one result
	 * element with value 0 and exactly one devKey element. In every other case it returns -1 and
	 * newKey keeps its earlier value. Malformed XML, a non-numeric result, or an element with no
	 * text child raises an exception, which is caught and also gives -1.
	 */
	@SuppressLint("NewApi")
    private int parseXmlDevKey(String xmlStr) {
        //得到DOM解析器的工厂实例
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //从DOM工厂中获得DOM解析器
        try {
        factory.setIgnoringElementContentWhitespace(true);
        //解析的输入流
        InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
        //得到文档构造器的实例
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(is);
        //根目录名
        Element root = document.getDocumentElement();
         
        //解析result节点
        NodeList nodelist = root.getElementsByTagName("result");
        // Zero or duplicate result elements are both rejected.
        if(nodelist.getLength()!= 1) return -1;
        Element resElement = (Element)nodelist.item(0);
        // An empty element has no first child, and the resulting exception is caught below and
        // turns into -1.
        int result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
        if(result != 0) return -1;
         
        //解析devKey节点
        nodelist = root.getElementsByTagName("devKey");
        if(nodelist.getLength() != 1) return -1;
        Element keyElement = (Element)nodelist.item(0);
        newKey = keyElement.getFirstChild().getNodeValue();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

	/**
	 * Same as getStrOfSetPush except that the device ID goes into a GID element; the MC, GW and PR
	 * pages use it with command 0xba.
	 */
	public String getStrOfSetPushByGid(String bPush, String token, String devId) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<bPush>%s</bPush>" + "<token>%s</token>"
				+ "<GID>%s</GID>" + "<appType>%s</appType>" + "</REQ>";
		return String.format(xmlstr, bPush, token, devId, Config.apptype);
	}

	/**
	 * Used by the camera-style and CL pages with command 0x28; szImei is passed as the token.
	 */
	public String getStrOfSetPush(String bPush, String token, String devId) {
		String xmlstr = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<bPush>%s</bPush>" + "<token>%s</token>"
				+ "<devId>%s</devId>" + "<appType>%s</appType>" + "</REQ>";
		return String.format(xmlstr, bPush, token, devId, Config.apptype);
	}

	/**
	 * Returns the integer inside the single result element. It returns -1 when that element is
	 * missing or duplicated, or when parsing fails. Callers treat only 0 as success, so a server
	 * value of -1 looks the same as a parse failure.
	 */
	@SuppressLint("NewApi")
	private int parseXml(String xmlStr) {
		// 得到DOM解析器的工厂实例
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		// 从DOM工厂中获得DOM解析器
		try {
			factory.setIgnoringElementContentWhitespace(true);

			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			// 得到文档构造器的实例
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 根目录名
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");

			int size = nodelist.getLength();
			if (size != 1)
				res = -1;
			else {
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
	 * Shows a modal dialog with the given text and a confirm button; nothing is shown while the
	 * activity is finishing.
	 */
	private void finishHint(String hintText) {
		if (!getActivity().isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
					.create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
			// The custom layout is set after show(), so it replaces the content the dialog
			// installs while being shown.
			mDialog.getWindow().setContentView(R.layout.dialog_device_pwd_error);
			TextView hintTextView = (TextView) mDialog.getWindow()
					.findViewById(R.id.hintText);
			hintTextView.setText(hintText);
			mDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
			mDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Creates and shows the loading dialog and keeps it in loadingDlg so that handleMessage can
	 * close it when any result arrives.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(getActivity(), msg);
		loadingDlg.show();
		// Returning true consumes every key, including back, and the first key event closes the
		// dialog; the background work keeps running and its message still arrives later.
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				return true;
			}
		});
		loadingDlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i("url", "removeCallbacksAndMessages");
				// Clears every queued message. When handleMessage closes the dialog, the message
				// being handled is already out of the queue and continues, and only other pending
				// messages are lost.
				handler.removeCallbacksAndMessages(null);
			}
		});
	}

	/**
	 * Created with the fragment on the main thread, so messages posted by background threads are
	 * handled on the UI thread. If the fragment has no activity, the message is ignored.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			if (getActivity() == null) {
				return;
			}
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			switch (msg.what) {
			case MSG_SET_PUSH_SUCCESS:
				if (getActivity() != null) {
					try {
						// arg1 is the page position that was toggled, and obj is the confirmed new
						// value, "1" or "0".
						int position = msg.arg1;
						Log.i("woan", "set push success push:" + push);
						if ("1".equals(msg.obj)) {
							push = "1";
						} else {
							push = "0";
						}
						Log.i("woan", "change push" + push + " position"
								+ position);
						// The new value is saved in the local database first, then copied into the
						// in-memory Config entry, so both agree before the pages are rebuilt.
						DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(getActivity(),
								"Device.db", null, 1);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
								db);
						dbManager.update(Config.woanDeviceList.get(position)
								.getID(), "push", push);
						Config.woanDeviceList.get(position).setPush(push);
						Toast.makeText(getActivity(),
								R.string.securitysetting_setOK,
								Toast.LENGTH_SHORT).show();
						if (db != null) {
							db.close();
						}
						// The existing adapter is reused if there is one. Setting it again makes
						// the pager rebuild its pages so the switch image shows the new value, and
						// currentItem restores the page the user was on.
						if (pagerAdapter == null) {
							pagerAdapter = new DevicePagerAdapter(
									getActivity(), Config.woanDeviceList);
						}
						mViewPager.setAdapter(pagerAdapter);
						pagerAdapter.notifyDataSetChanged();
						mViewPager.setCurrentItem(currentItem);
					} catch (NotFoundException e) {
						e.printStackTrace();
					}
				}
				break;

			case MSG_SET_FAIL:
				Toast.makeText(getActivity(), R.string.securitysetting_setERR,
						Toast.LENGTH_SHORT)
						.show();
				break;

			case MSG_GET_DEVICE_SUCCESS:
				Log.i("url", "本地设备数量:"+Config.woanDeviceList.size());
				// Example: if currentItem is 3 but only 2 devices remain, the refresh starts at
				// page 0.
				if(currentItem>=Config.woanDeviceList.size()){
					currentItem=0;
				}
				refreshDeviceList(currentItem);
				break;

			case MSG_IMEI_ERR:
				Toast.makeText(getActivity(), R.string.dialog_permission_hint,
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_TMS_ERR:
				Toast.makeText(getActivity(), R.string.init_err,
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_DEVICE_PWD_ERR:
				finishHint(getString(R.string.key_err));
				break;

			case MSG_LOGIN_ERR:
				Toast.makeText(getActivity(), R.string.connect_err,
						Toast.LENGTH_SHORT).show();
				break;

			// Passes the position, device ID, DID and name from the global list to the play
			// activity, with "time" set to "-1" and isMonitor set to true.
			case MSG_INTO_MOTITOR:
				if (getActivity() != null && !getActivity().isFinishing()) {
					Intent intent = new Intent();
					intent.putExtra("position", msg.arg1);
					intent.putExtra("DEVID", Config.woanDeviceList.get(msg.arg1)
							.getID());
					intent.putExtra("did", Config.woanDeviceList.get(msg.arg1)
							.getDID());
					intent.putExtra("time", "-1");
					intent.putExtra("DEVNAME", Config.woanDeviceList
							.get(msg.arg1).getNAME());
					intent.putExtra("isMonitor", true);
					intent.setClass(getActivity(), WoanPlayActivity.class);
					startActivity(intent);
				}
				break;
				
			case MSG_INTO_EDIT:
				Intent intent = new Intent();
				intent.putExtra("position", msg.arg1);
				intent.setClass(getActivity(), DeviceEditActivity.class);
				startActivity(intent);

			default:
				break;
			}
		};
	};

	/**
	 * Last key-lookup thread started by a watch click; onDestroy waits briefly for it, and each
	 * new click replaces it.
	 */
	intoMonitorPlayThread intoMonitorPlayThread = null;

	/**
	 * Fetches the device key from the server address stored under "TMS_IP" and compares it with
	 * the device's local key. It posts MSG_INTO_MOTITOR on a match and MSG_DEVICE_PWD_ERR on a
	 * mismatch. It posts MSG_LOGIN_ERR when no address is stored, when the reply cannot be parsed,
	 * or when three requests in a row return null.
	 */
	public class intoMonitorPlayThread extends Thread {
		public int position;

		public intoMonitorPlayThread(int position) {
			this.position = position;
		}

		public void run() {
			SharedPreferences sp = MyApplication.getAppContext()
					.getSharedPreferences("sanzhonghuichuang",
							Context.MODE_APPEND);
			String tms_ip = sp.getString("TMS_IP", null);
			if (tms_ip == null) {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				return;
			}
			String xmlstr = getStrOfDevKey(Config.woanDeviceList.get(position)
					.getID());
			char cmd = 0x2c;
			// Only a null reply is retried. Any non-null reply is parsed once and ends the thread.
			// Example: null, null, null gives MSG_LOGIN_ERR on the third pass, when i is 2.
			for (int i = 0; i < 3; i++) {
				String result = JNI
						.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i("url", "查询设备密码 result" + result);
				if (result != null) {
					int parseResult = parseXmlDevKey(result);
					Log.i("url", "newKey="+newKey);
					if (parseResult == -1) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
						return;
					}
					// A null local key always counts as a mismatch and leads to the key-error
					// dialog.
					if (Config.woanDeviceList.get(position).getLocalKey() != null
							&& Config.woanDeviceList.get(position)
									.getLocalKey().equals(newKey)) {
						Message m = handler.obtainMessage(MSG_INTO_MOTITOR);
						m.arg1 = position;
						handler.sendMessage(m);
					} else {
						handler.sendMessage(handler
								.obtainMessage(MSG_DEVICE_PWD_ERR));
					}
					return;
				} else {
					if (i == 2) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds one page per device from the list it is given: mDeviceList normally, or
	 * Config.woanDeviceList when the push-success handler has to create it. Click handlers mostly
	 * read Config.woanDeviceList at the page's position.
	 */
	class DevicePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private ArrayList<WoanDevice> deviceList;

		public DevicePagerAdapter(Context context,
				ArrayList<WoanDevice> deviceList) {
			this.deviceList = deviceList;
			if (context != null) {
				this.inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			return deviceList.size();

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is represented by its own root view, the object returned from
			// instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Log.i("url", "instantiateItem-初始化实例" + position + "--deviceList.size()="+deviceList.size());
			View view = null;

			if ((deviceList.get(position).getID().startsWith("ML"))
					|| (deviceList.get(position).getID().startsWith("TW"))
					|| (deviceList.get(position).getID().startsWith("AU"))) {
				if (deviceList.get(position).getID().startsWith("AU")) {
					view = inflater.inflate(R.layout.device_viewpager_item6,
							null);
				} else {
					view = inflater.inflate(R.layout.device_viewpager_item,
							null);
					// Checks the two characters at index 4 and 5; an ID such as "MLxxDP..." gets
					// doorbell images and a doorbell type name, and its cloud-storage button is
					// hidden.
					if (deviceList.get(position).getID().startsWith("DP", 4)) {
						ImageView img_dev = (ImageView) view
								.findViewById(R.id.device_right);
						img_dev.setImageResource(R.drawable.decice_right7);
						ImageView img_preview = (ImageView) view
								.findViewById(R.id.device_left);
						img_preview.setImageResource(R.drawable.decice_left7);
						TextView tname_dev = (TextView) view
								.findViewById(R.id.device_type_name);
						tname_dev.setText(R.string.device_type_wifidoorbell);
						view.findViewById(R.id.cloud_storage).setVisibility(
								View.GONE);
					}
				}
				ImageView img_push_switch = (ImageView) view
						.findViewById(R.id.img_push_switch);
				ImageView img_watch = (ImageView) view.findViewById(R.id.watch);
				img_watch.setBackgroundColor(Color.rgb(167, 168, 172));
				img_watch.setImageResource(R.drawable.watch_gray);
				// This guard runs after inflation and the gray default. When checkState has no
				// entry for this position, for example after onStop or an edit click cleared it,
				// the page is returned as null and is not added to the container.
				if (position >= checkState.size() || deviceList == null
						|| deviceList.size() == 0
						|| position >= deviceList.size()) {
					return null;
				}
				// AU devices are never probed, so their watch button stays gray.
				if (!deviceList.get(position).getID().startsWith("AU")) {
					HashMap<String, Boolean> map = checkState.get(position);
					// A finished check is reused. Otherwise a new probe starts, and because
					// isChecked flips only when a probe finishes, rebuilding an unchecked page
					// starts another probe.
					if (map.get("isChecked")) {
						Log.i("url", "已经检查过..");
						if (map.get("isOnline")) {
							img_watch.setBackgroundColor(Color.rgb(156, 219,
									249));
							img_watch
									.setImageResource(R.drawable.talking_head_press);
						} else {
							img_watch.setBackgroundColor(Color.rgb(167, 168,
									172));
							img_watch.setImageResource(R.drawable.watch_gray);
						}
					} else {
						Log.i("url", "开线程检查.");
						checkOnlineThread temp = new checkOnlineThread(
								position, deviceList, img_watch);
						temp.start();
						if (checkThreads != null) {
							checkThreads.add(temp);
						}
					}
				}
				// "1" shows the switch as on and "0" as off; any other value or null keeps the
				// layout's default image.
				String devicePush = deviceList.get(position).getPush();
				if (devicePush != null) {
					if (devicePush.equals("1")) {
						img_push_switch.setImageResource(R.drawable.switch_on);
					} else if (devicePush.equals("0")) {
						img_push_switch.setImageResource(R.drawable.switch_off);
					}
				}
				img_watch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicks on the watch button of AU devices are ignored.
						if(!deviceList.get(position).getID().startsWith("AU")){
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							Log.i("url", "img_watch.OnClicked");
							intoMonitorPlayThread = new intoMonitorPlayThread(
									position);
							intoMonitorPlayThread.start();
						}
					}
				});

				img_push_switch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("url", "img_push_switch");
						// Reads the current value from the global list at click time, so a value
						// already changed by MSG_SET_PUSH_SUCCESS is seen. "1" becomes "0", and
						// anything else becomes "1".
						push = Config.woanDeviceList.get(position).getPush();
						id = Config.woanDeviceList.get(position).getID();
						if (push != null && id != null) {
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							if (push.equals("1")) {
								selectPush = "0";
							} else {
								selectPush = "1";
							}
							// Copied into finals so the thread uses the values from this click
							// even if another click overwrites the shared fields.
							final String pushId = id, pushValue = selectPush;
							new Thread() {
								public void run() {
									SharedPreferences sp = MyApplication
											.getAppContext()
											.getSharedPreferences(
													"sanzhonghuichuang",
													Context.MODE_APPEND);
									String tms_ip = sp.getString("TMS_IP",
											null);
									String szImei = sp.getString("szImei",
											null);
									// The IMEI is checked before the server address, so when both
									// are missing the user sees the permission hint.
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler
												.obtainMessage(MSG_IMEI_ERR));
										return;
									}
									if (tms_ip == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_TMS_ERR));
										return;
									}
									String xmlstr = getStrOfSetPush(
											pushValue, szImei, pushId);
									// 设置推送
									char cmd = 0x28;

									String result = JNI.getString(tms_ip, cmd,
											xmlstr, xmlstr.length());
									Log.i("woan", "设置推送result" + result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										// Only a parsed 0 counts as success; the success message
										// carries the position and the new value so the handler
										// can save them.
										int parseResult = parseXml(result);
										if (parseResult == 0) {
											Message msg = Message.obtain();
											msg.arg1 = position;
											msg.what = MSG_SET_PUSH_SUCCESS;
											msg.obj = pushValue;
											handler.sendMessage(msg);
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_SET_FAIL));
										}

									}
								};
							}.start();
						}

					}
				});
				// Passes the device ID from the global list at this position to the cloud screen.
				view.findViewById(R.id.cloud_storage).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("id",
										Config.woanDeviceList.get(position)
												.getID());
								intent.setClass(getActivity(),
										CloudActivity.class);
								startActivity(intent);
							}
						});
				RelativeLayout device_pic_view = (RelativeLayout) view
						.findViewById(R.id.device_pic);
				// The picture and video areas exist only in some layouts and are skipped when they
				// are absent.
				if (device_pic_view != null) {
					device_pic_view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("position", position);
							intent.setClass(getActivity(),
									ChoosePhotosActivity.class);
							getActivity().startActivity(intent);
						}
					});
				}

				RelativeLayout device_video_view = (RelativeLayout) view
						.findViewById(R.id.device_video);
				if (device_video_view != null) {
					device_video_view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("position", position);
							intent.setClass(getActivity(),
									ChooseVideoActivity.class);
							getActivity().startActivity(intent);
						}
					});
				}
				ImageView img_edit = (ImageView) view.findViewById(R.id.edit);
				img_edit.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showLoading(MyApplication.getInstance().getString(R.string.loading));
						// Waits with no time limit for every tracked probe on a background thread,
						// so the UI thread never blocks. It then stops tracking probes, clears
						// checkState, and posts MSG_INTO_EDIT. The loading dialog stays up until
						// that message is handled.
						new Thread() {
							@Override
							public void run() {
								if (checkThreads != null) {
									for (checkOnlineThread c : checkThreads) {
										try {
											c.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									Log.i("url","stop checkThreads.clear()");
									if(checkThreads!=null){
										 checkThreads.clear();
									 }
									Log.i("url","checkThreads.size()="+checkThreads.size());
									checkThreads = null;
								}
								if (checkState != null) {
									checkState.clear();
									Log.i("url", "checkState.size()="+checkState.size());
								}
								Message s = handler.obtainMessage(MSG_INTO_EDIT);
								s.arg1 = position;
								handler.sendMessage(s);
							}
						}.start();
					}
				});
			} else if (deviceList.get(position).getID().startsWith("MC")) {
				// MC devices are never probed. Settings, records and the push switch are wired,
				// and the push request uses the GID form with command 0xba.
				view = inflater.inflate(R.layout.device_viewpager_item2, null);
				ImageView img_push_switch = (ImageView) view
						.findViewById(R.id.img_push_switch);
				ImageView setImage = (ImageView) view
						.findViewById(R.id.menci_setting);
				ImageView recordImage = (ImageView) view
						.findViewById(R.id.menci_record);
				setImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								McSettingActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				recordImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								McRecordActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				String devicePush = deviceList.get(position).getPush();
				if (devicePush != null) {
					if (devicePush.equals("1")) {
						img_push_switch.setImageResource(R.drawable.switch_on);
					} else if (devicePush.equals("0")) {
						img_push_switch.setImageResource(R.drawable.switch_off);
					}
				}
				img_push_switch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("url", "img_push_switch");
						push = Config.woanDeviceList.get(position).getPush();
						id = Config.woanDeviceList.get(position).getID();
						if (push != null && id != null) {
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							if (push.equals("1")) {
								selectPush = "0";
							} else {
								selectPush = "1";
							}
							final String pushId = id, pushValue = selectPush;
							new Thread() {
								public void run() {
									SharedPreferences sp = MyApplication
											.getAppContext()
											.getSharedPreferences(
													"sanzhonghuichuang",
													Context.MODE_APPEND);
									String tms_ip = sp.getString("TMS_IP",
											null);
									String szImei = sp.getString("szImei",
											null);
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler
												.obtainMessage(MSG_IMEI_ERR));
										return;
									}
									if (tms_ip == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_TMS_ERR));
										return;
									}
									String xmlstr = getStrOfSetPushByGid(
											pushValue, szImei, pushId);
									// 设置推送
									char cmd = (char) 0xba;

									String result = JNI.getString(tms_ip, cmd,
											xmlstr, xmlstr.length());
									Log.i("woan", "设置推送result" + result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										int parseResult = parseXml(result);
										if (parseResult == 0) {
											Message msg = Message.obtain();
											msg.arg1 = position;
											msg.what = MSG_SET_PUSH_SUCCESS;
											msg.obj = pushValue;
											handler.sendMessage(msg);
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_SET_FAIL));
										}

									}
								};
							}.start();
						}

					}
				});
			} else if (deviceList.get(position).getID().startsWith("GW")) {
				// Gateway page: settings share McSettingActivity with MC and PR, and the second
				// button lists attached devices in GwSlaveActivity.
				view = inflater.inflate(R.layout.device_viewpager_item3, null);
				ImageView img_push_switch = (ImageView) view
						.findViewById(R.id.img_push_switch);
				ImageView setImage = (ImageView) view
						.findViewById(R.id.gateway_setting);
				ImageView slaveImage = (ImageView) view
						.findViewById(R.id.gateway_slave);
				setImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								McSettingActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				slaveImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								GwSlaveActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				String devicePush = deviceList.get(position).getPush();
				if (devicePush != null) {
					if (devicePush.equals("1")) {
						img_push_switch.setImageResource(R.drawable.switch_on);
					} else if (devicePush.equals("0")) {
						img_push_switch.setImageResource(R.drawable.switch_off);
					}
				}
				img_push_switch.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("url", "img_push_switch");
						push = Config.woanDeviceList.get(position).getPush();
						id = Config.woanDeviceList.get(position).getID();
						if (push != null && id != null) {
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							if (push.equals("1")) {
								selectPush = "0";
							} else {
								selectPush = "1";
							}
							final String pushId = id, pushValue = selectPush;
							new Thread() {
								public void run() {
									SharedPreferences sp = MyApplication
											.getAppContext()
											.getSharedPreferences(
													"sanzhonghuichuang",
													Context.MODE_APPEND);
									String tms_ip = sp.getString("TMS_IP",
											null);
									String szImei = sp.getString("szImei",
											null);
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler
												.obtainMessage(MSG_IMEI_ERR));
										return;
									}
									if (tms_ip == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_TMS_ERR));
										return;
									}
									String xmlstr = getStrOfSetPushByGid(
											pushValue, szImei, pushId);
									// 设置推送
									char cmd = (char) 0xba;

									String result = JNI.getString(tms_ip, cmd,
											xmlstr, xmlstr.length());
									Log.i("woan", "设置推送result" + result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										int parseResult = parseXml(result);
										if (parseResult == 0) {
											Message msg = Message.obtain();
											msg.arg1 = position;
											msg.what = MSG_SET_PUSH_SUCCESS;
											msg.obj = pushValue;
											handler.sendMessage(msg);
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_SET_FAIL));
										}

									}
								};
							}.start();
						}

					}
				});
			} else if (deviceList.get(position).getID().startsWith("PR")) {
				// PR page: same settings screen as MC, but its records open PrRecordActivity; the
				// push request uses the GID form with command 0xba.
				view = inflater.inflate(R.layout.device_viewpager_item4, null);
				ImageView img_push_switch = (ImageView) view
						.findViewById(R.id.img_push_switch);
				ImageView setImage = (ImageView) view
						.findViewById(R.id.menci_setting);
				ImageView recordImage = (ImageView) view
						.findViewById(R.id.menci_record);
				setImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								McSettingActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				recordImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PrRecordActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				String devicePush = deviceList.get(position).getPush();
				if (devicePush != null) {
					if (devicePush.equals("1")) {
						img_push_switch.setImageResource(R.drawable.switch_on);
					} else if (devicePush.equals("0")) {
						img_push_switch.setImageResource(R.drawable.switch_off);
					}
				}
				img_push_switch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("url", "img_push_switch");
						push = Config.woanDeviceList.get(position).getPush();
						id = Config.woanDeviceList.get(position).getID();
						if (push != null && id != null) {
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							if (push.equals("1")) {
								selectPush = "0";
							} else {
								selectPush = "1";
							}
							final String pushId = id, pushValue = selectPush;
							new Thread() {
								public void run() {
									SharedPreferences sp = MyApplication
											.getAppContext()
											.getSharedPreferences(
													"sanzhonghuichuang",
													Context.MODE_APPEND);
									String tms_ip = sp.getString("TMS_IP",
											null);
									String szImei = sp.getString("szImei",
											null);
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler
												.obtainMessage(MSG_IMEI_ERR));
										return;
									}
									if (tms_ip == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_TMS_ERR));
										return;
									}
									String xmlstr = getStrOfSetPushByGid(
											pushValue, szImei, pushId);
									// 设置推送
									char cmd = (char) 0xba;

									String result = JNI.getString(tms_ip, cmd,
											xmlstr, xmlstr.length());
									Log.i("woan", "设置推送result" + result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										int parseResult = parseXml(result);
										if (parseResult == 0) {
											Message msg = Message.obtain();
											msg.arg1 = position;
											msg.what = MSG_SET_PUSH_SUCCESS;
											msg.obj = pushValue;
											handler.sendMessage(msg);
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_SET_FAIL));
										}

									}
								};
							}.start();
						}

					}
				});
			} else if (deviceList.get(position).getID().startsWith("CL")) {
				// CL page: probed like the camera pages, with no AU exception. Every watch click
				// starts the key lookup, and the push request uses the devId form with command
				// 0x28.
				view = inflater.inflate(R.layout.device_viewpager_item5, null);
				final ImageView img_push_switch = (ImageView) view
						.findViewById(R.id.img_push_switch);
				final ImageView img_watch = (ImageView) view
						.findViewById(R.id.camera_watch);
				img_watch.setBackgroundColor(Color.rgb(167, 168, 172));
				img_watch.setImageResource(R.drawable.watch_gray);
				// Same guard as the camera pages: without a checkState entry at this position, the
				// page is returned as null and not added.
				if (position >= checkState.size() || deviceList == null
						|| deviceList.size() == 0
						|| position >= deviceList.size()) {
					return null;
				}
				HashMap<String, Boolean> map = checkState.get(position);
				if (map.get("isChecked")) {
					Log.i("url", "已经检查过..");
					if (map.get("isOnline")) {
						img_watch.setBackgroundColor(Color.rgb(156, 219, 249));
						img_watch
								.setImageResource(R.drawable.talking_head_press);
					} else {
						img_watch.setBackgroundColor(Color.rgb(167, 168, 172));
						img_watch.setImageResource(R.drawable.watch_gray);
					}
				} else {
					Log.i("url", "开线程检查.");
					checkOnlineThread temp = new checkOnlineThread(position,
							deviceList, img_watch);
					temp.start();
					if (checkThreads != null) {
						checkThreads.add(temp);
					}
				}
				String devicePush = deviceList.get(position).getPush();
				if (devicePush != null) {
					if (devicePush.equals("1")) {
						img_push_switch.setImageResource(R.drawable.switch_on);
					} else if (devicePush.equals("0")) {
						img_push_switch.setImageResource(R.drawable.switch_off);
					}
				}
				img_watch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoading(MyApplication.getInstance().getString(
								R.string.loading));
						Log.i("url", "img_watch.OnClicked");
						intoMonitorPlayThread = new intoMonitorPlayThread(
								position);
						intoMonitorPlayThread.start();
						
					}
				});
				img_push_switch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("url", "img_push_switch");
						push = Config.woanDeviceList.get(position).getPush();
						id = Config.woanDeviceList.get(position).getID();
						if (push != null && id != null) {
							showLoading(MyApplication.getInstance().getString(
									R.string.loading));
							if (push.equals("1")) {
								selectPush = "0";
							} else {
								selectPush = "1";
							}
							final String pushId = id, pushValue = selectPush;
							new Thread() {
								public void run() {
									SharedPreferences sp = MyApplication
											.getAppContext()
											.getSharedPreferences(
													"sanzhonghuichuang",
													Context.MODE_APPEND);
									String tms_ip = sp.getString("TMS_IP",
											null);
									String szImei = sp.getString("szImei",
											null);
									if (szImei == null || szImei.equals("")) {
										handler.sendMessage(handler
												.obtainMessage(MSG_IMEI_ERR));
										return;
									}
									if (tms_ip == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_TMS_ERR));
										return;
									}
									String xmlstr = getStrOfSetPush(pushValue,
											szImei, pushId);
									// 设置推送
									char cmd = 0x28;

									String result = JNI.getString(tms_ip, cmd,
											xmlstr, xmlstr.length());
									Log.i("woan", "设置推送result" + result);
									if (result == null) {
										handler.sendMessage(handler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										int parseResult = parseXml(result);
										if (parseResult == 0) {
											Message msg = Message.obtain();
											msg.arg1 = position;
											msg.what = MSG_SET_PUSH_SUCCESS;
											msg.obj = pushValue;
											handler.sendMessage(msg);
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_SET_FAIL));
										}

									}
								};
							}.start();
						}

					}
				});

				ImageView img_edit = (ImageView) view
						.findViewById(R.id.camera_edit);
				// Same edit flow as the camera pages: wait for the probes, clear the tracking and
				// checkState, then post MSG_INTO_EDIT with this position.
				img_edit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoading(MyApplication.getInstance().getString(
								R.string.loading));
						new Thread() {
							@Override
							public void run() {
								if (checkThreads != null) {
									for (checkOnlineThread c : checkThreads) {
										try {
											c.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									Log.i("url","stop checkThreads.clear()");
									if(checkThreads!=null){
										 checkThreads.clear();
									 }
									Log.i("url","checkThreads.size()="+checkThreads.size());
									checkThreads=null;
								}
								if (checkState != null) {
									checkState.clear();
									Log.i("url","checkState.size()="+checkState.size());
								}
								Message s = handler
										.obtainMessage(MSG_INTO_EDIT);
								s.arg1 = position;
								handler.sendMessage(s);
							}
						}.start();
					}
				});
			}
			// The page's root view is added to the container and returned as its key, which
			// isViewFromObject matches and destroyItem removes.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
}
