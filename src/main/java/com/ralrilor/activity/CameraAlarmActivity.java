/*
 * Lists the alarms stored on a camera and lets the user toggle, add or edit them over a P2P
 * session whose id arrives as the "Session" intent extra. Each resume fetches the list on a worker
 * thread with command 112. The XML reply is split into hex byte pairs, decoded into AlarmBean rows
 * and posted to the handler, which swaps the new list into the field the adapter reads. Tapping a
 * row's switch sends command 105, and the local switch flips only on a reply of 1. Every network
 * call opens the loading dialog first, and every handler case closes it.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.bean.AlarmBean;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 说明：摄像机的报警设置列表
 */
public class CameraAlarmActivity extends Activity {

	private ListView listView;
	private ImageView addImage, backImage;
	private AlarmAdapter adapter;
	/**
	 * Read directly by AlarmAdapter. It is replaced only on the UI thread in MSG_GET_SUCCESS,
	 * while the switch thread changes beans inside it in place.
	 */
	private ArrayList<AlarmBean> list = new ArrayList<AlarmBean>();
	/**
	 * Day names indexed by pair position in a 14-character cycle string, so setCircleText needs at
	 * least seven entries.
	 */
	private String[] weekend; // 星期的文件
	/**
	 * Stays -1 until initData reads the intent extra, and is passed to every JNI call.
	 */
	private int Session = -1;
	/**
	 * At most one dialog is kept, because showLoading dismisses the previous one before replacing
	 * it.
	 */
	private LoadingDialog loadingDlg;
	/**
	 * MSG_LOGIN_ERR is also sent for parse failures and for a "-1" list reply, not only for a
	 * failed connection.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_LOGIN_SUCCESS = 2;
	private static final int MSG_SET_ERR = 3;
	private static final int MSG_SET_SUCCESS = 4;
	private static final int MSG_GET_SUCCESS = 5;

	/**
	 * Built without a Looper, so it attaches to the thread that creates the activity, the main
	 * thread; the worker threads post their UI updates here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(CameraAlarmActivity.this, R.string.connect_err,
						Toast.LENGTH_SHORT).show();
				break;

			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				break;

			case MSG_SET_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(CameraAlarmActivity.this,
						R.string.securitysetting_setERR, Toast.LENGTH_SHORT)
						.show();
				break;

			case MSG_SET_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// The switch thread already changed the bean in place, so only a redraw is needed.
				adapter.notifyDataSetChanged();
				Toast.makeText(CameraAlarmActivity.this,
						R.string.securitysetting_setOK, Toast.LENGTH_SHORT)
						.show();
				break;

			case MSG_GET_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// The unchecked cast holds because parseXml70 is the only sender of this code and
				// always attaches the ArrayList<AlarmBean> returned by buildAlarmList.
				list = (ArrayList<AlarmBean>) msg.obj;
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_alarm);
		// 为系统栏设置颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= 21) {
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
		// Listeners read Session only when clicked, so setting it in initData after initViews is
		// enough.
		initViews();
		initData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list is fetched again after returning from
		// EditAlarmActivity.
		getAlarmList();
	}

	private void initData() {
		Session = getIntent().getIntExtra("Session", -1);
		weekend = getResources().getStringArray(R.array.weekend);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.alarm_list);
		backImage = (ImageView) findViewById(R.id.alarm_back);
		addImage = (ImageView) findViewById(R.id.alarm_add);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns RESULT_CANCELED with an empty intent to any caller waiting for a result.
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slots are numbered 1 to 8, and when all are used the tap does nothing. Because
				// buildAlarmList gives each entry a distinct position in 1..8, fewer than eight
				// entries guarantee that the loop below finds a free slot.
				if (list.size() < 8) {
					Intent intent = new Intent(CameraAlarmActivity.this, EditAlarmActivity.class);
					intent.putExtra("type", "add");
					intent.putExtra("Session", Session);
					// 找到第一个未被占用的报警位置
					lp: for (int i = 1; i < 9; i++) {
						boolean isExist = false;
						for (int j = 0; j < list.size(); j++) {
							AlarmBean alarm = list.get(j);
							if (alarm.getPosition() == i) {
								isExist = true;
								continue lp;
							}
						}
						if (!isExist) {
							intent.putExtra("position", i);
							break lp;
						}
					}
					CameraAlarmActivity.this.startActivity(intent);
				}

			}
		});
		adapter = new AlarmAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(CameraAlarmActivity.this, EditAlarmActivity.class);
				intent.putExtra("type", "edit");
				intent.putExtra("Session", Session);
				// Passes the bean itself, so the cast needs AlarmBean to implement Parcelable or
				// the click throws.
				intent.putExtra("alarm", (Parcelable) list.get(position));
				CameraAlarmActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * 方法说明：报警的开关
	 */
	private void switchAlarm(final String clock, final int position) {
		// Shown on the calling UI thread before the worker starts. Every outcome below posts a
		// message that closes it.
		showLoading("");
		final AlarmBean alarm = list.get(position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int cmd = 105; // 指令编号
				// The clock string is wrapped with type "0". A null reply counts as a connection
				// failure, and any parsed value other than 1 counts as a refused setting.
				String req = getStrOfalarm(clock, "0");
				String result = JNI
						.cmdFromP2P(Session, 3, cmd, req, req.length());

				if (result != null) {
					Log.i("alarm", "switch result"+result);
					int r = parseXml69(result);
					// The local switch is flipped only after the device confirms, so a failed
					// request leaves the row as it was. The row's alarm was taken when the switch
					// was tapped, so a reload meanwhile does not change which alarm is flipped.
					if (r == 1) {
						if (alarm.getAlarmSwitch().equals("1")) {
							alarm.setAlarmSwitch("0");
						} else {
							alarm.setAlarmSwitch("1");
						}
						handler.sendMessage(handler.obtainMessage(MSG_SET_SUCCESS));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERR));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				}
			}
		}).start();
	}

	/**
	 * 方法说明：获取报警列表
	 */
	private void getAlarmList() {
		// Shown before the worker starts. parseXml70 or the null branch below always posts a
		// message that closes it.
		showLoading("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int cmd = 112; // 指令编号
				// The payload is the fixed string "0". The reply is handled entirely in
				// parseXml70, which posts its own messages.
				String req = "0";
				String result = JNI
						.cmdFromP2P(Session, 3, cmd, req, req.length());

				if (result != null) {
					Log.i("alarm", "Info" +result);
					parseXml70(result);
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				}
			}
		}).start();

	}

	/**
	 * 方法说明：设置报警列表
	 * 
	 * @param r
	 */
	private ArrayList<AlarmBean> buildAlarmList(String[] r) {
		// This local list shadows the field. The new list is returned rather than stored, and
		// parseXml70 carries it to the UI thread in its message.
		ArrayList<AlarmBean> list = new ArrayList<AlarmBean>();
		// r[0] holds the used-slot bitmap and r[1] the switch bitmap. For slot i, r[i+3] holds its
		// day mask, r[i+11] its hour and r[i+19] its minute, all as hex pairs, so using slot 8
		// needs at least 27 pairs.
		String usedBits = hexString2binaryString(r[0]);
		String switchBits = hexString2binaryString(r[1]);
		// Bits are read from the right, so the lowest bit is slot 1: r[0] "05" gives "00000101",
		// which marks slots 1 and 3 as used.
		for (int i = 0; i < usedBits.length(); i++) {
			if (usedBits.substring(usedBits.length() - i - 1, usedBits.length() - i).equals("1")) {
				AlarmBean ab = new AlarmBean();
				ab.setPosition(i+1);
				Log.i("alarm", "position="+(i+1));
				// The switch bit for the slot sits at the same index, giving "1" or "0".
				ab.setAlarmSwitch(switchBits.substring(usedBits.length()-i-1, usedBits.length()-i));
				String cir = hexString2binaryString(r[i+3]);
				// The top bit of the day byte is dropped and the other seven are reversed, each
				// written as "0" plus the bit. For example, "3E" gives "00111110", then "0111110",
				// then "00010101010100", one pair per day.
				String dayBits = cir.substring(1, cir.length());
				String cirStr = ""; 	//将星期的二进制倒序，每位前补0
				for (int j=0; j<dayBits.length();j++) {
					cirStr += 0 + dayBits.substring(dayBits.length()-j-1, dayBits.length()-j);
				}
				ab.setAlarmCircle(cirStr);
				Log.i("alarm", "cirStr="+cirStr);
				
				// Hour and minute arrive as hex bytes, so "0A" is 10. Values below 10 get a
				// leading zero, which keeps the time as "HH:MM"; the switch listener splits it
				// back into two digits each.
				int hour = Integer.valueOf(r[i+11], 16);
				int min = Integer.valueOf(r[i+19], 16);
				String h = "";
				String m = "";
				if (hour < 10) {
					h = "0" + hour;
				} else {
					h = ""+hour;
				}
				if (min < 10) {
					m = "0" + min;
				} else {
					m = ""+min;
				}
				Log.i("alarm", "time="+h+""+m);
				ab.setAlarmTime(h+":"+m);
				// Tags are read from preferences on the phone, keyed by slot number such as
				// "alarmTag3". Without one, the generic title is shown.
				String tag = getSharedPreferences("sanzhonghuichuang", MODE_APPEND)
						.getString("alarmTag"+(i+1), null);
				if (tag == null) {
					ab.setAlarmTag(getString(R.string.camera_alarm_title));
				} else {
					ab.setAlarmTag(tag);
				}
				list.add(ab);
			}
		}
		return list;
	}

	/**
	 * 方法说明：十六进制转二进制
	 * 
	 * @param hexString
	 * @return
	 */
	public static String hexString2binaryString(String hexString) {
		// Returns null for null or odd-length input. buildAlarmList then throws, and parseXml70
		// reports a connection error.
		String bString = null;
		if (hexString != null && hexString.length() % 2 == 0) {
			bString = "";
			// Each hex digit becomes exactly four bits, left-padded with zeros, so "3E" becomes
			// "0011" + "1110". A non-hex digit throws NumberFormatException.
			for (int i = 0; i < hexString.length(); i++) {
				String tmp = "0000"
						+ Integer.toBinaryString(Integer.parseInt(
								hexString.substring(i, i + 1), 16));
				bString += tmp.substring(tmp.length() - 4);
			}
		}
		return bString;
	}

	/**
	 * 方法说明：解析设置报警返回的xml
	 * 
	 * @param xmlStr
	 */
	private int parseXml69(String xmlStr) {
		// Gives -1 when the reply does not have exactly one result element, 0 when parsing fails
		// or the text is not a number, and otherwise the parsed value. switchAlarm treats only 1
		// as success.
		int result = 0;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element rootElement = document.getDocumentElement();
			NodeList nodeList = rootElement.getElementsByTagName("result");
			int size = nodeList.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodeList.item(0);
			// An empty result element has no first child, so this throws and the method returns 0.
			String res = resElement.getFirstChild().getNodeValue();

			result = Integer.parseInt(res);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 方法说明：解析获取报警列表返回的xml
	 * 
	 * @param xmlStr
	 */
	public void parseXml70(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element rootElement = document.getDocumentElement();
			NodeList nodeList = rootElement.getElementsByTagName("result");
			int size = nodeList.getLength();
			// A missing or repeated result element, a "-1" value or any exception all end as
			// MSG_LOGIN_ERR.
			if (size == 1) {
				Element resElement = (Element) nodeList.item(0);
				String result = resElement.getFirstChild().getNodeValue();
				if (result != null) {
					Log.i("alarm", "Info result" +result);
					if (result.equals("-1")) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					} else {
						// A trailing odd character is dropped. Too few pairs make buildAlarmList
						// throw; the catch below then reports a connection error.
						String[] r = new String[result.length()/2];
						for (int i=0; i<r.length; i++) {
							r[i] = result.substring(i*2, i*2+2);
						}
						// The new list travels in the message and replaces the field on the UI
						// thread, just before the adapter is notified.
						handler.sendMessage(handler.obtainMessage(MSG_GET_SUCCESS, buildAlarmList(r)));
					}
				}
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
		}
	}

	/**
	 * 方法说明：生成设置闹钟的请求xml
	 * 
	 * @param clock
	 *            ,闹钟数据：编号+小时+分钟+循环+使能
	 * @param type
	 *            ,类型
	 * @return
	 */
	public static String getStrOfalarm(String clock, String type) {
		// Both values go into the template unchanged through %s. The clock built by AlarmAdapter
		// contains only digits.
		String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<REQ><clock>%s</clock><type>%s</type></REQ>";
		return String.format(str, clock, type);
	}

	/**
	 * 方法说明：根据循环details设置循环的text
	 * 
	 * @param circle
	 * @param circleText
	 */
	private void setCircleText(String circle, TextView circleText) {
		// The circle is seven two-character pairs, with "01" marking an active day. Known
		// combinations get a fixed label: all "00" pairs get the once label and all seven "01"
		// pairs the every-day label.
		if (circle.equals("00000000000000")) {
			circleText.setText(getString(R.string.camera_once_time));
		} else if (circle.equals("01010100000000")) {
			circleText.setText(getString(R.string.alarm_circle_02));
		} else if (circle.equals("01010101000000")) {
			circleText.setText(getString(R.string.alarm_circle_03));
		} else if (circle.equals("01010101010000")) {
			circleText.setText(getString(R.string.alarm_circle_04));
		} else if (circle.equals("01010101010100")) {
			circleText.setText(getString(R.string.alarm_circle_05));
		} else if (circle.equals("00010101000000")) {
			circleText.setText(getString(R.string.alarm_circle_13));
		} else if (circle.equals("00010101010000")) {
			circleText.setText(getString(R.string.alarm_circle_14));
		} else if (circle.equals("00010101010100")) {
			circleText.setText(getString(R.string.alarm_circle_15));
		} else if (circle.equals("00010101010101")) {
			circleText.setText(getString(R.string.alarm_circle_16));
		} else if (circle.equals("00000101010000")) {
			circleText.setText(getString(R.string.alarm_circle_24));
		} else if (circle.equals("00000101010100")) {
			circleText.setText(getString(R.string.alarm_circle_25));
		} else if (circle.equals("00000101010101")) {
			circleText.setText(getString(R.string.alarm_circle_26));
		} else if (circle.equals("00000001010100")) {
			circleText.setText(getString(R.string.alarm_circle_35));
		} else if (circle.equals("00000001010101")) {
			circleText.setText(getString(R.string.alarm_circle_36));
		} else if (circle.equals("00000000010101")) {
			circleText.setText(getString(R.string.alarm_circle_46));
		} else if (circle.equals("01010101010101")) {
			circleText.setText(getString(R.string.camera_all_time));
		} else {
			// Any other mask lists day names in pair order, so "01000000000001" shows weekend[0]
			// followed by weekend[6].
			String[] strs = new String[circle.length() / 2];
			for (int j = 0; j < strs.length; j++) {
				strs[j] = circle.substring(j * 2, j * 2 + 2);
			}
			String text = "";
			for (int j = 0; j < strs.length; j++) {
				if (strs[j].equals("01")) {
					text += weekend[j];
				}
			}
			circleText.setText(text);
		}
	}

	/**
	 * 方法说明：显示dialog
	 * 
	 * @param msg
	 */
	private void showLoading(String msg) {
		// Closing the earlier dialog keeps at most one open when calls overlap.
		if (loadingDlg != null) {
			loadingDlg.dismiss();
		}
		loadingDlg = new LoadingDialog(CameraAlarmActivity.this, msg);
		loadingDlg.show();
		// Any key, Back included, closes the dialog and is consumed, so Back does not leave the
		// activity while loading. The worker thread keeps running, and its message still reaches
		// the handler.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Reads the outer list field on every call, so replacing or changing that field shows at the
	 * next notifyDataSetChanged.
	 */
	class AlarmAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public AlarmAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row indexes, not alarm slots.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled, and the ViewHolder stored as the tag saves the four view lookups
			// on reuse.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_camera_alarm, null);
				viewHolder = new ViewHolder();
				viewHolder.timeText = (TextView) convertView
						.findViewById(R.id.alarm_time);
				viewHolder.tagText = (TextView) convertView
						.findViewById(R.id.alarm_tag);
				viewHolder.circleText = (TextView) convertView
						.findViewById(R.id.alarm_circle);
				viewHolder.switchImage = (ImageView) convertView
						.findViewById(R.id.alarm_switch);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final AlarmBean alarm = list.get(position);
			viewHolder.timeText.setText(alarm.getAlarmTime());
			viewHolder.tagText.setText(alarm.getAlarmTag());

			setCircleText(alarm.getAlarmCircle(), viewHolder.circleText);

			if (alarm.getAlarmSwitch().equals("1")) {
				viewHolder.switchImage.setImageResource(R.drawable.switch_on);
			} else if (alarm.getAlarmSwitch().equals("0")) {
				viewHolder.switchImage.setImageResource(R.drawable.switch_off);
			}

			// The listener is set again on every bind, so it captures this row's bean and index
			// rather than those of the row the view showed before.
			viewHolder.switchImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Builds "0" + slot digit + HH + MM + the 14-character cycle + the requested
					// state, which is the opposite of the current one. Slot 3 at 07:30 with cycle
					// "00010101010100", currently on, gives "0307300001010101010000".
					String str = null;
					int pos = alarm.getPosition();
					String[] s = alarm.getAlarmTime().split(":");
					if (alarm.getAlarmSwitch().equals("1")) {
						str = "0" + pos + s[0] + s[1] + alarm.getAlarmCircle() + "00";
					} else if (alarm.getAlarmSwitch().equals("0")) {
						str = "0" + pos + s[0] + s[1] + alarm.getAlarmCircle() + "01";
					}
					// The index passed is the row index, and switchAlarm reads the bean at that
					// index before its thread starts.
					switchAlarm(str, position);
				}
			});
			return convertView;
		}

		/**
		 * Holds the four row views found once when a row is inflated.
		 */
		class ViewHolder {
			TextView timeText;
			TextView tagText;
			TextView circleText;
			ImageView switchImage;
		}
	}
}
