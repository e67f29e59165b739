/*
 * Edits, adds or deletes one alarm slot on a remote device through a full-screen form with a time
 * picker, a weekday-repeat picker and a tag field. The launching intent picks the mode and
 * supplies the device session and slot position, or a parcelled alarm to prefill. Save and delete
 * build a small XML request, send it through JNI.cmdFromP2P on a worker thread and report back to
 * the UI thread through handler messages. The repeat state lives in the circle field as seven
 * two-character pairs and is shared by the picker dialog, the label text and the save request.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.bean.AlarmBean;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditAlarmActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Message codes that worker threads post to handler; any failed or unanswered request,
	 * whatever its cause, reports MSG_LOGIN_ERR.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_EDIT_SUCCESS = 2;
	private static final int MSG_DELETE_SUCCESS = 3;
	
	private TimePicker timePicker;
	private AlarmBean alarmBean;
	private TextView tagText,circleText,titleText;
	private ImageView cancelImage,saveImage;
	private LinearLayout circleLayout,tagLayout,deleteLayout;
	private String[] weekend;	
	/**
	 * Device session handle passed to every JNI call; stays -1 when the intent carries no
	 * "Session" extra.
	 */
	private int Session = -1;
	private int position = 0;
	/**
	 * Seven "00"/"01" pairs, one per weekday, in the same order as the weekend string array; all
	 * zeros means a one-time alarm.
	 */
	private String circle = "00000000000000";
	private String tag = null;
	private String time = null;
	private LoadingDialog loadingDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_alarm);
		// API 21 and up draws the layout under a transparent status bar; API 19 and 20 fall back
		// to a translucent status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= 21) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Views must be looked up before initData, which writes to titleText, deleteLayout,
		// timePicker and the labels.
		initViews();
		initData();
	}
	private void initData(){
		weekend = getResources().getStringArray(R.array.weekend);
		
		Intent intent = getIntent();
		// A type of "add" hides delete and takes only the slot position; "edit" prefills from the
		// parcelled alarm; any other or missing type leaves the defaults.
		String type = intent.getStringExtra("type");
		Session = intent.getIntExtra("Session", -1);
		if(type != null){
			if(type.equals("add")){
				titleText.setText(getString(R.string.camera_add_alarm));
				deleteLayout.setVisibility(View.GONE);
				position = intent.getIntExtra("position", 0);
			}else if(type.equals("edit") ){
				titleText.setText(getString(R.string.camera_edit_alarm));
				deleteLayout.setVisibility(View.VISIBLE);
				AlarmBean alarmBean = (AlarmBean) intent.getParcelableExtra("alarm");
				// The stored time is expected as "HH:MM", so strs[0] is the hour and strs[1] the
				// minute.
				String[] strs = alarmBean.getAlarmTime().split(":");
				position = alarmBean.getPosition();
				timePicker.setCurrentHour(Integer.parseInt(strs[0]));
				timePicker.setCurrentMinute(Integer.parseInt(strs[1]));
				circle = alarmBean.getAlarmCircle();
				setCircleText(circle, circleText);
				tag = alarmBean.getAlarmTag();
			}
		}
		// A new alarm, or an edited one without a tag, falls back to the default alarm title.
		if(tag == null){
			tag = getString(R.string.camera_alarm_title);
			tagText.setText(tag);
		}else{
			tagText.setText(tag);
		}
	}
	private void initViews(){
		titleText = (TextView) findViewById(R.id.edit_alarm_title);
		circleText = (TextView) findViewById(R.id.circle_text);
		tagText = (TextView) findViewById(R.id.tag_text);
		cancelImage = (ImageView) findViewById(R.id.alarm_cancel);
		saveImage = (ImageView) findViewById(R.id.alarm_save);
		timePicker = (TimePicker) findViewById(R.id.alarm_timepicker);
		circleLayout = (LinearLayout) findViewById(R.id.alarm_set_circle);
		tagLayout = (LinearLayout) findViewById(R.id.alarm_set_tag);
		deleteLayout = (LinearLayout) findViewById(R.id.delete_alarm);
		
		
		cancelImage.setOnClickListener(this);
		saveImage.setOnClickListener(this);
		circleLayout.setOnClickListener(this);
		tagLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_cancel:
			finish();
			break;
		case R.id.alarm_save:
			int hour = timePicker.getCurrentHour();
			int min = timePicker.getCurrentMinute();
			String h,m;
			if(hour < 10){
				h = "0"+hour;
			}else{
				h = ""+hour;
			}
			if(min <10){
				m = "0"+min;
			}else{
				m = ""+min;
			}
			// Hour and minute are zero-padded to four digits, so 7:05 becomes "0705".
			time = h + m;
			// Request body: "0", the position, HHMM, the 14-character circle and a trailing "1";
			// for position 2 at 07:05 with circle "01010100000000" this gives
			// "0207050101010000000001". The tag is not part of it.
			String str = "0"+position+time+circle+"1";
			editAlarm(str);
			break;
		case R.id.alarm_set_circle:
			setCircleDialog();
			break;
		case R.id.alarm_set_tag:
			setTagDialog();
			break;
		case R.id.delete_alarm:
			deleteAlarmDialog();
			break;
		default:
			break;
		}
	}
	/**
	 * Asks the device to remove this slot: the clock value is only "0" plus the position, and the
	 * type is "1".
	 */
	private void deleteAlarm(){
		showLoading("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int cmd = 105;
				String str = getStrOfalarm("0"+position, "1");
				// Blocking native call, so it runs off the UI thread; a null reply counts as
				// failure.
				String result = JNI.cmdFromP2P(Session, 3, cmd, str, str.length());
				if(result!= null){
					Log.i("alarm", "delete result" + result);
					// Only a reply whose single result element holds 1 counts as success; every
					// other value goes to the error path.
					int parseResult = parseXml69(result);
					if(parseResult == 1){
						handler.sendMessage(handler.obtainMessage(MSG_DELETE_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				}
				
			}
		}).start();
	}
	/**
	 * Same flow as deleteAlarm but with the full alarm string from onClick and type "0".
	 */
	private void editAlarm(final String alarmInfo){
		showLoading("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int cmd = 105;
				String str = getStrOfalarm(alarmInfo, "0");
				String result = JNI.cmdFromP2P(Session, 3, cmd, str, str.length());
				if(result!= null){
					Log.i("alarm", "edit result" + result);
					int parseResult = parseXml69(result);
					if(parseResult == 1){
						handler.sendMessage(handler.obtainMessage(MSG_EDIT_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
				}
			}
		}).start();
	}
	/**
	 * Opens a bottom-anchored dialog of seven checkboxes prefilled from circle; circle changes
	 * only when the sure button is pressed.
	 */
	private void setCircleDialog(){
		if(!isFinishing()){
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			// The dialog is shown before its window is set up, so the size, flags and content view
			// are applied to a window that already exists.
			mDialog.show();
			WindowManager m = this.getWindowManager(); 
	        Display d = m.getDefaultDisplay();  
	        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); 
	        // Dialog width is 90% of the display width, for example 972 px on a 1080 px screen.
	        p.width = (int) (d.getWidth() * 0.9);    
	        mDialog.getWindow().setAttributes(p);
			// Clearing this flag lets views in the custom content bring up the soft keyboard.
			mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mDialog.getWindow().setContentView(R.layout.dialog_week_circle_select);
			mDialog.getWindow().setGravity(Gravity.BOTTOM);  
			final CheckBox[] checks = {(CheckBox)mDialog.getWindow().findViewById(R.id.week_check1),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check2),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check3),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check4),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check5),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check6),
					(CheckBox)mDialog.getWindow().findViewById(R.id.week_check7),};
			// the circle string holds one "01"/"00" pair per weekday
			String[] strs = new String[circle.length()/2];
			for(int i=0;i<strs.length;i++){
				strs[i] = circle.substring(i*2, i*2+2);
			}
			for(int j=0;j<strs.length;j++){
				Log.i("alarm", strs[j]);
				if(strs[j].equals("01")){
					checks[j].setChecked(true);
				}else{
					checks[j].setChecked(false);
				}
				
			}
			mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Rebuilds circle in checkbox order, always 14 characters, for example only
					// the first and fourth boxes checked gives "01000001000000".
					String str = "";
					if(checks[0].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[1].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[2].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[3].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[4].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[5].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					if(checks[6].isChecked()){
						str += "01";
					}else{
						str += "00";
					}
					circle = str;
					setCircleText(circle, circleText);
					mDialog.dismiss();
				}
			});
		}
		
	}
	/**
	 * Known repeat patterns map to fixed label strings; any other pattern is spelled out by
	 * joining the weekend names of its "01" pairs.
	 */
	private void setCircleText(String circle, TextView circleText) {
		if(circle.equals("00000000000000")){
			circleText.setText(getString(R.string.camera_once_time));
		}else if(circle.equals("01010100000000")){
			circleText.setText(getString(R.string.alarm_circle_02));
		}else if(circle.equals("01010101000000")){
			circleText.setText(getString(R.string.alarm_circle_03));
		}else if(circle.equals("01010101010000")){
			circleText.setText(getString(R.string.alarm_circle_04));
		}else if(circle.equals("01010101010100")){
			circleText.setText(getString(R.string.alarm_circle_05));
		}else if(circle.equals("00010101000000")){
			circleText.setText(getString(R.string.alarm_circle_13));
		}else if(circle.equals("00010101010000")){
			circleText.setText(getString(R.string.alarm_circle_14));
		}else if(circle.equals("00010101010100")){
			circleText.setText(getString(R.string.alarm_circle_15));
		}else if(circle.equals("00010101010101")){
			circleText.setText(getString(R.string.alarm_circle_16));
		}else if(circle.equals("00000101010000")){
			circleText.setText(getString(R.string.alarm_circle_24));
		}else if(circle.equals("00000101010100")){
			circleText.setText(getString(R.string.alarm_circle_25));
		}else if(circle.equals("00000101010101")){
			circleText.setText(getString(R.string.alarm_circle_26));
		}else if(circle.equals("00000001010100")){
			circleText.setText(getString(R.string.alarm_circle_35));
		}else if(circle.equals("00000001010101")){
			circleText.setText(getString(R.string.alarm_circle_36));
		}else if(circle.equals("00000000010101")){
			circleText.setText(getString(R.string.alarm_circle_46));
		}else if(circle.equals("01010101010101")){
			circleText.setText(getString(R.string.camera_all_time));
		}else{
			// For "01000001000000", pairs 0 and 3 are "01", so the label is weekend[0] followed by
			// weekend[3] with no separator.
			String[] strs = new String[circle.length()/2];
			for(int i=0;i<strs.length;i++){
				strs[i] = circle.substring(i*2, i*2+2);
			}
			String text = "";
			for(int j=0;j<strs.length;j++){
				if(strs[j].equals("01")){
					text += (weekend[j]);
				}
			}
			circleText.setText(text);
		}
	}
	/**
	 * Edits the tag locally only; it is sent nowhere and is saved to preferences after a
	 * successful save.
	 */
	private void setTagDialog(){
		if(!isFinishing()){
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			WindowManager m = this.getWindowManager(); 
	        Display d = m.getDefaultDisplay();  
	        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); 
	        p.width = (int) (d.getWidth() * 0.9);    
	        mDialog.getWindow().setAttributes(p);
			mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mDialog.getWindow().setContentView(R.layout.dialog_alarm_tag);
			final EditText edit_input_tag = (EditText)mDialog.getWindow().findViewById(R.id.input_tag);
			edit_input_tag.setText(tag);
			mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tag = edit_input_tag.getText().toString();
					tagText.setText(tag);
					mDialog.dismiss();
				}
			});
		}
		
	}
	private void deleteAlarmDialog(){
		if(!isFinishing()){
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_delete_device);
			mDialog.getWindow().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The confirm dialog closes before the request starts, so only the loading
					// dialog stays on screen.
					mDialog.dismiss();
					deleteAlarm();
				}
			});
		}
	}
	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views posted from worker threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_ERR:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				Toast.makeText(EditAlarmActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_EDIT_SUCCESS:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				// Saves the tag under a per-slot key, for example "alarmTag2" for position 2, only
				// after the device accepts the edit.
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("alarmTag"+position, tag);
				editor.commit();
				Toast.makeText(EditAlarmActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_DELETE_SUCCESS:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				Toast.makeText(EditAlarmActivity.this, R.string.deleteOk, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};
	/**
	 * Returns the integer inside the single "result" element, -1 when there is not exactly one,
	 * and 0 when parsing fails or the text is not a number.
	 */
	private int parseXml69(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
           
            NodeList nodelist = root.getElementsByTagName("result");

            int size = nodelist.getLength();

            if(size != 1)
            	return -1;
            Element resElement = (Element) nodelist.item(0);
            int result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (result == 0)
				return 0;
			else
				return result;
        } catch (Exception e) {
        	e.printStackTrace();
            return 0;
        }
	}
	/**
	 * Puts the clock and type values straight into a fixed XML REQ template.
	 */
	public static String getStrOfalarm(String clock,String type){
		String format = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><clock>%s</clock><type>%s</type></REQ>";
		return String.format(format,clock,type);
	}
	/**
	 * Replaces loadingDlg with a new dialog each call; handler dismisses whichever one is current.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key, including back, dismisses the loading dialog and is consumed, but the worker
		// thread keeps running and its message is still handled.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	} 

}
