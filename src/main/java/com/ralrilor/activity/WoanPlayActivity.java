/*
 * Runs the full-screen call screen for one device, both for an incoming ring and for monitoring
 * started by the user. It reads the device ids from the launching intent, then rings and vibrates.
 * Worker threads open a P2P session through JNI, query the device, and start watchdog threads; the
 * first decoded frame enables the controls, and the user can answer, talk, change audio route,
 * snap, record, change resolution or unlock. Worker threads never touch views: they post message
 * codes to handler, which updates views and starts the next step on the UI thread. Session,
 * isDeInitPlay, isPick and isStartAudio are shared between threads. Every exit calls deInitPlay on
 * a worker thread, paired with a finish message delayed 4 seconds as a fallback.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Aout;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.bean.Refuse;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.component.Net_Service;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.PlayDatabaseHelper;
import com.ralrilor.util.ToastUtil;
import com.ralrilor.widget.LoadingDialog;
import com.ralrilor.widget.SlideToPickView;
import com.ralrilor.widget.SlideView;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 门铃来电或监视时进入的通话界面
 */
@SuppressLint("NewApi")
public class WoanPlayActivity extends Activity implements OnClickListener,
		SensorEventListener {
	/**
	 * Message codes for handler. Worker threads post these so that every view change runs on the
	 * UI thread. Values only need to differ from each other within handler; mHandler has its own
	 * codes.
	 */
	private static final int MSG_P2P_FAIL = 2;
	private static final int MSG_SNAP_SUCCESS = 3;
	private static final int MSG_ERCV_SUCCESS = 4;
	private static final int MSG_RECORD_FAIL = 5;
	private static final int MSG_RECORD_SUCCESS = 6;
	private static final int MSG_SOCK = 7;
	private static final int MSG_LOGIN_FAIL = 8;
	private static final int MSG_BATTERY_CHANGE = 14;// 电量改变
	private static final int MSG_BATTERY_NOTE = 15;// 电量过低提示
	private static final int MSG_AUDIO_PLAY = 16;// 监听打开
	private static final int MSG_AUDIO_STOP = 17;// 监听关闭
	private static final int MSG_LOADING_OK = 18;// 关闭loading
	private static final int MSG_RECORD_SUCCESS_PLAY = 24;// 停止对讲界面的录像计时
	private static final int MSG_WELOCME_HUNGUP = 25;// 挂断
	private static final int MSG_WELCOME_PICKED = 26;// 接听
	private static final int MSG_HEAR = 27;// 打开监视
	private static final int MSG_NOT_HEAR = 28;// 关闭监视
	private static final int MSG_UNLOCK_SUCCESS = 29;// 开锁成功
	private static final int MSG_UNLOCK_FAILED = 30;// 开锁失败
	private static final int MSG_REFRESH_LOCKNUM = 31;// 更新门锁状态
	private static final int MSG_INITE_BACKCOUNT = 32;// 重置返回键计数
	private static final int MSG_SNAP_FAILED = 33;// 截图失败
	private static final int MSG_TFCRAD = 34;// 刷新TF卡状态
	private static final int MSG_REFRESH_ERR = 35;// 刷新失败提示
	private static final int MSG_SET_DEVICE_NAME = 37;// 设置设备名称
	private static final int MSG_AUDIO_ERR = 38;// 录音初始化失败
	private static final int MSG_SOMEBODY_WATCH = 39;// somebody has already
														// watch
	private static final int MSG_DEVICE_OFFLINE = 40;// 设备离线
	private static final int MSG_NOT_WIFI = 41;// 非wifi
	private static final int MSG_RECORD_FAILED = 42;// 录像失败
	private static final int MSG_DIMISS_ANIM = 43;// 关闭开锁的动画
	private static final int MSG_NET_ERR = 44;// 网络错误
	private static final int MSG_DEVICE_PWD_ERR = 45;// 设备密码错误
	private static final int MSG_INIT_PLAY_VIEW = 46;
	private static final int MSG_CHANGE_LOCK_NUM = 47;// 刷新门锁数量
	private static final int MSG_SHOW_UPDATE_RESULT = 48;// 显示升级结果
	private static final int MSG_DEVICE_OFFLINE_SHUT = 49;// 设备离线无操作自动关闭
	private static final int MSG_FINISH_TOP_LEFT = 50;// 挂断
	private static final int MSG_FINISH_DECLINE = 51;// 拒接
	private static final int MSG_CHANGE_SPEAKER = 52;// 改变喇叭状态
	private static final int MSG_CHANGE_RP = 53;// 刷新分辨率状态
	private static final int MSG_MONITOR_INIT_PLAY = 54;// nobody else watches: connect to monitor
	private static final int MSG_INIT_PLAY = 55;// nobody else answered: connect to the call
	private static final int MSG_SHOW_LAYOUT = 12;
	private static final int MSG_HIDE_LAYOUT = 13;
	/**
	 * Set by the lock-count refresh. When it is true, the single gate slider sends SMALL_GATE
	 * instead of BIG_GATE. isOpenSmallGate records which gate was last asked to open, so the
	 * success case can pick the matching animation.
	 */
	boolean isSmallGate = false;
	boolean isOpenSmallGate = false;

	/**
	 * Created on a worker thread in initDevice each time this screen starts. It is static, so
	 * other classes can reach the same helper.
	 */
	public static DeviceListDatabaseHelper dbHelper;

	/**
	 * WELCOME marks actions from the buttons shown before answering, PLAY marks the in-call
	 * buttons. SNAP_TYPE keeps the source of the last snapshot so the success and failure cases
	 * re-enable the button that snap disabled.
	 */
	private static int WELCOME = 0;
	private static int PLAY = 1;
	private static int SNAP_TYPE = 0;

	private LinearLayout welcome_function;
	private RelativeLayout relativeLayout_play;
	private RelativeLayout relativeLayout_alarm;
	private RelativeLayout relativeLayout_wlecome;
	private RelativeLayout mRelativeLayout;
	private ImageView welcome_record;
	private ImageView welcome_snap;
	private ImageView set_time;
	private ImageView set_alarm;
	private ImageView play_record;
	private ImageView play_snap;
	private ImageView play_voice;
	private ImageView play_hear;
	private ImageView audevice_voice_img, battery0;
	private View play_hear_linearlayout;
	private View play_record_linearlayout;
	private View play_snap_linearlayout;
	private View play_voice_linearlayout;
	private LinearLayout audevice_voice;

	private TextView video_vga, video_hd, countDownText, device_name, video_switc;
	private int pixelW, pixelH;
	/**
	 * Aspect ratio of the video area. The area height is screen width × BMP_HD_HEIGHT /
	 * BMP_HD_WIDTH. The HD choice switches these to 1280×720 and the VGA choice back to 640×480.
	 */
	private int BMP_HD_WIDTH = 640;
	private int BMP_HD_HEIGHT = 480;

	private LinearLayout ll_back;

	private String localName = "Cylatro";

	private ProgressBar progressBar;

	private TextView title;
	private String lockNumber = "";
	private AudioManager audioManager;

	private Aout mAout = null;

	/**
	 * Index of DEVID in Config.woanDeviceList, found when MSG_SET_DEVICE_NAME is handled. It stays
	 * -1 until then, and every use of the list checks for -1 first.
	 */
	private int position = -1;

	/**
	 * P2P session handle returned by JNI.P2Pconnect. -1 means there is no session, and a negative
	 * connect result is treated as the device being offline. Connect threads write it, UI code
	 * reads it, and teardown resets it to -1 after disconnecting.
	 */
	private int Session = -1;
	private String DEVNAME = "";
	private String DID = "";
	private String DEVID = "";
	private String TIME = "";

	private TextView speedView;
	private ImageView surface_bg;
	private GLSurfaceView surfaceView = null;
	private MyRender myRender = null;

	private ImageView tfCardView;
	private Chronometer tv_timer;
	private ImageView btnAudio;
	private ImageView btn_setting;
	private LinearLayout video_hear;
	/**
	 * Lock count reported by the device as a string. "0" shows the no-gate layout, "1" and "2"
	 * show one slider, and "3" shows two sliders.
	 */
	private String lockNum = "0";

	/**
	 * battery is parsed as an int for the icon, where 200 means charging. tfCard equal to "1"
	 * shows the red card icon. connectSSID is only passed on to the settings screen.
	 */
	private String battery = "100";
	private String tfCard = "-1";
	private String connectSSID = "-1";

	/**
	 * Handoff from VideoData to mHandler. bDisplayFinished works as a one-frame gate: VideoData
	 * clears it, and mHandler sets it again after the renderer has the frame. Frames that arrive
	 * in between are dropped.
	 */
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private boolean bDisplayFinished = true;
	/**
	 * beRecvFrame makes only the first frame post MSG_ERCV_SUCCESS. isTakepic asks VideoData to
	 * convert and hand the next H.264 frame to savePhotoImage.
	 */
	private boolean beRecvFrame = false;
	private boolean isTakepic = false;

	private SlideToPickView slideToPickView = null;
	private SlideView slideView_speak = null;
	private SlideView slideView_talk = null;
	private SlideView single_gate = null;
	private SlideView big_gate = null;
	private SlideView small_gate = null;

	/**
	 * Watchdog threads. checkP2P polls session health. checkPick polls the device for an answer
	 * from elsewhere, and checkAuPick asks the server the same question for AU devices.
	 */
	private CheckP2PSessionThread checkP2P = null;

	private CheckisPickedThread checkPick = null;

	private CheckAUisPickedThread checkAuPick = null;

	/**
	 * Guards JNI.AudioStart so audio is started once per session. deinit and reConnectP2P reset
	 * it, so a new session starts audio again.
	 */
	public boolean isStartAudio = false;
	private boolean isVGA = true;
	public boolean isSetting = false;
	private boolean isRecord = false;
	/**
	 * True while the device is streaming. The toggles send command 41 when it is true and command
	 * 48 when it is false, and flip it only after a non-null reply.
	 */
	private boolean isHear = true;
	/**
	 * isEnterSpeak becomes true once the in-call view is shown; it decides whether sub-screens
	 * pause countDownPlay or countDownPick. isSpeakOn true means the loudspeaker route, false
	 * means the earpiece route with the proximity sensor active.
	 */
	private boolean isEnterSpeak = false;
	private boolean isSpeakOn = true;
	/**
	 * Set when the call view appears or a sub-screen opens. MSG_FINISH_DECLINE posts the
	 * missed-call notification only if this is still false and a countdown ran out.
	 */
	private boolean isPicked = false;

	/**
	 * Strings passed to JNI.P2Pinit. AU devices use INITSTRING2 and all others use INITSTRING.
	 * onCreate replaces INITSTRING with the "initString" preference when that preference exists.
	 */
	private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
	private String INITSTRING2 = "EFGFFBBOKOIKGKJFEJHDFKEEGMNPHPMJHDFDAADEAFINKFKOCABHDEOOHFKFINKBBFNBLNCAPFMH";

	/**
	 * Directories under HomeActivity.PATH_APP, built by initPath: per device, then pic/ and video/
	 * each with a per-day folder.
	 */
	private String PATH_SNAP_PHONE = "";

	private String PATH_CAPTURE_PHONE = "";

	private String PATH_VIDEO_PHONE = "";

	private LoadingDialog loadingDlg = null;

	private MediaPlayer mp_wel = null;
	private Vibrator vibrator;

	/**
	 * Capture buffer size chosen by recordAudio, rounded to whole 320-byte blocks.
	 */
	private int recBufSize;

	public boolean isStopWifi = false;

	public boolean isStoped = false;

	private String TAG = "PlayActivity";

	/**
	 * Counts back presses. A second press before MSG_INITE_BACKCOUNT resets it (3 seconds later)
	 * exits the app.
	 */
	private int backCount = 0;
	/**
	 * countDownPick limits how long the ring lasts without an answer, and countDownPlay limits the
	 * length of an answered call. When either finishes, onFinish sets isTimeOver and hangs up.
	 */
	private boolean isTimeOver = false;
	private MyCountDownTimer countDownPick = null;
	private MyCountDownTimer countDownPlay = null;
	/**
	 * Shutter sound, created on the first successful snapshot and reused after that.
	 */
	private MediaPlayer mp = null;
	String PATH_VIDEO_TEMP = null;

	private String updateResult;
	private String cloudStr;
	private String cloud_day;
	private String newVersion;
	private String oldVersion;
	private String VersionString = "";
	private String firmVersion = "";
	/**
	 * Capability flags derived from the firmware version and the device prefix. sendNewBuff also
	 * selects the XML format for the status reply in getInfos. Both are passed to the settings
	 * screen.
	 */
	private boolean sendNewBuff = false;
	private boolean sendNewCmd = false;
	private boolean isPermission = false;
	private AnimationDrawable anim;
	private ImageView gateAnim;
	private Lock lock;
	AlertDialog mDialog;

	/**
	 * Proximity wake lock that turns the screen off while the phone is held to the ear in earpiece
	 * mode. onSensorChanged acquires and releases it.
	 */
	private PowerManager localPowerManager = null;
	private PowerManager.WakeLock localWakeLock = null;
	private SensorManager mManager = null;
	boolean isRegisteSensor = false;// 是否注册监听器
	/**
	 * True once the user answers. It stops both answer-polling loops, makes InitPlayThread unmute
	 * when it connects after the answer, and lets onPause/onStop close the app.
	 */
	private boolean isPick = false;

	/**
	 * Each thread field is null when no thread is running. Code checks for null before starting
	 * one, so each kind is started once; join and teardown set the field back to null.
	 */
	InitPlayThread initPlayThread = null;
	PickedPlayThread pickedPlayThread = null;
	MonitorInitPlayThread monitorInitPlayThread = null;
	VersionUpdateCheckThread updateCheckThrad = null;
	private static final String BIG_GATE = "1";
	private static final String SMALL_GATE = "0";
	boolean isFromMonitor = false;// 是否是监视进入
	boolean isAppOnForeground = false;// APP是否处在前台
	boolean isBackFromUser = false;// 是否是从退出按钮回到主界面的
	boolean hadNewVersion = false;// 是否有新的固件版本
	boolean isDeInitPlay = false;// 是否退出接听
	boolean isGoBackHome = false;// 点击右上角退出按钮
	private LinearLayout videoLayout;
	/**
	 * True once video or a call is active. onPause and onStop exit the app only when it is set,
	 * and teardown clears it.
	 */
	boolean isPlayActivityAtive = false;
	/**
	 * capture asks savePhotoImage to write a PNG. videoCapture is set by record, so the frame
	 * grabbed when recording starts is discarded and only the flags are reset.
	 */
	private boolean capture = false;
	private boolean videoCapture = false;

	// 把解码后的视频帧交给渲染器显示
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 1 is drawn. If myRender is null, bDisplayFinished stays false and
			// VideoData drops later frames.
			switch (msg.what) {
			case 1:
				if (myRender != null) {
					myRender.writeSample(videodata, nVideoWidth, nVideoHeight);
					bDisplayFinished = true;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * UI-thread dispatcher for every result from the worker threads. Each case changes views and
	 * flags, and blocking work is handed to new threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// finishHint also schedules MSG_DEVICE_OFFLINE_SHUT 1.5 seconds later, so the screen
			// closes without user input.
			case MSG_P2P_FAIL:
				progressBar.setVisibility(View.GONE);
				finishHint(getString(R.string.device_timeout));
				break;
			// Clears both capture flags so the next frame is not saved again. The toast is held
			// for 800 ms by ToastUtil.
			case MSG_SNAP_SUCCESS:
				videoCapture = false;
				capture = false;
				if (mp == null) {
					mp = MediaPlayer.create(WoanPlayActivity.this,
							R.raw.camera_click);
				}
				Log.i("woan", "截图mp:" + String.valueOf(mp));
				try {
					if (mp != null) {
						mp.setLooping(false);
						mp.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				Toast snapToast = Toast.makeText(WoanPlayActivity.this,
						getString(R.string.snapshot_ok), Toast.LENGTH_SHORT);
				snapToast.setGravity(Gravity.CENTER, 0, -50);
				ToastUtil.showMyToast(snapToast, 800);
				if (SNAP_TYPE == WELCOME) {
					welcome_snap.setClickable(true);
				} else {
					play_snap_linearlayout.setClickable(true);
				}
				break;
			// First frame arrived. This enables the controls that setListener disabled, so
			// snapshots and settings cannot be used before video exists.
			case MSG_ERCV_SUCCESS:
				Log.i("url", "MSG_ERCV_SUCCESS视频接受成功...");
				isPlayActivityAtive = true;
				progressBar.setVisibility(View.GONE);
				welcome_record.setClickable(true);
				welcome_snap.setClickable(true);
				btn_setting.setClickable(true);
				play_hear_linearlayout.setClickable(true);
				play_record_linearlayout.setClickable(true);
				play_snap_linearlayout.setClickable(true);
				play_voice_linearlayout.setClickable(true);
				break;
			// Stops the recording timer and resets the pre-answer record button. It is also posted
			// when a sub-screen opens, because recording stops at that point.
			case MSG_RECORD_SUCCESS:
				tv_timer.stop();
				findViewById(R.id.linearLayout_timer).setVisibility(View.GONE);
				welcome_record.setImageResource(R.drawable.record_normal);
				welcome_record.setClickable(true);
				break;
			case MSG_SOCK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				Toast.makeText(WoanPlayActivity.this,
						getString(R.string.unlocking), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			case MSG_SHOW_LAYOUT:
				mRelativeLayout.setVisibility(View.GONE);
				break;
			case MSG_HIDE_LAYOUT:
				mRelativeLayout.setVisibility(View.GONE);
				break;
			// Devices with prefix "ML" and "DP" at index 4 have no battery icon. Example: arg1 47
			// fails the ≤10 and ≤35 checks and matches ≤60, giving battery2; 95 gives battery4;
			// 200 gives the charging icon.
			case MSG_BATTERY_CHANGE:
				if (DEVID.startsWith("ML") && DEVID.startsWith("DP", 4)) {
					battery0.setVisibility(View.GONE);
					break;
				}
				battery0.setVisibility(View.VISIBLE);
				if (msg.arg1 <= 10) {
					battery0.setImageResource(R.drawable.battery0);
				} else if (msg.arg1 <= 35) {
					battery0.setImageResource(R.drawable.battery1);
				} else if (msg.arg1 <= 60) {
					battery0.setImageResource(R.drawable.battery2);
				} else if (msg.arg1 <= 80) {
					battery0.setImageResource(R.drawable.battery3);
				} else if (msg.arg1 != 200) {
					battery0.setImageResource(R.drawable.battery4);
				} else {
					// 200 表示正在充电
					battery0.setImageResource(R.drawable.battery_charging);
				}
				break;
			case MSG_BATTERY_NOTE:
				Toast batteryToast = Toast.makeText(WoanPlayActivity.this,
						R.string.dlg_notice_lowbattery, Toast.LENGTH_SHORT);
				batteryToast.setGravity(Gravity.CENTER, 0, -50);
				batteryToast.show();
				break;
			case MSG_AUDIO_PLAY:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				btnAudio.setImageResource(R.drawable.music_unmute);
				break;
			case MSG_AUDIO_STOP:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				btnAudio.setImageResource(R.drawable.music_mute);
				break;
			case MSG_LOADING_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			case MSG_RECORD_SUCCESS_PLAY:
				tv_timer.stop();
				findViewById(R.id.linearLayout_timer).setVisibility(View.GONE);
				play_record.setImageResource(R.drawable.talking_recoed_normal);
				break;
			// Timeout hang-up. MSG_FINISH_DECLINE is sent both after 4 seconds and after
			// deInitPlay returns, so the screen closes even if teardown blocks. onDestroy removes
			// whichever copy is still queued.
			case MSG_WELOCME_HUNGUP:
				Log.i("woan", "挂断");
				showLoading(getString(R.string.play_exiting));
				handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4 * 1000);
				// deInitPlay会阻塞，放到子线程执行
				new Thread() {
					public void run() {
						deInitPlay();
						handler.sendEmptyMessage(MSG_FINISH_DECLINE);
					}
				}.start();
				break;
			// Answer. AU devices have no video, so the video area is replaced by a static image
			// and the speak slider by the voice button.
			case MSG_WELCOME_PICKED:
				if (DEVID.startsWith("AU")) {
					surfaceView.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					surface_bg.setImageResource(R.drawable.audevice_pick);
					surface_bg.setVisibility(View.VISIBLE);
					findViewById(R.id.slideView_speak_layout).setVisibility(
							View.GONE);
					audevice_voice.setVisibility(View.VISIBLE);
				}
				isPick = true;
				isPlayActivityAtive = true;
				handler.sendMessage(handler.obtainMessage(MSG_INIT_PLAY_VIEW));
				virbate();
				Log.i("url", "用户滑动接通...");
				insert(TIME);
				// Audio start modes by prefix: TW uses 0, AU and MLWADP use 2, others use 1. The
				// same mapping appears in the connect threads and setSpeakerphoneOn and must stay
				// the same in all of them. If the session is not up yet, InitPlayThread starts
				// audio and unmutes because isPick is now true.
				if (Session != -1 && !isStartAudio) {
					if (DEVID.startsWith("TW")) {
						JNI.AudioStart(Session, 1, 2, 0);
					} else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
						JNI.AudioStart(Session, 1, 2, 2);
					} else {
						JNI.AudioStart(Session, 1, 2, 1);
					}
					isStartAudio = true;
				}
				// AudioSend 1 with AudioMute 0 opens both directions after the muted preview.
				JNI.AudioSend(Session, 1);
				JNI.AudioMute(Session, 0);
				// PickedPlayThread waits for InitPlayThread to finish, so its command goes out on
				// a connected session.
				if (pickedPlayThread == null) {
					pickedPlayThread = new PickedPlayThread();
					pickedPlayThread.start();
				}
				if (mp_wel != null) {
					mp_wel.stop();
					mp_wel.release();
					mp_wel = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				if (isRecord) {
					play_record.setImageResource(R.drawable.talking_recoed_press);
				}
				// A local key equal to "admin" makes the dialog offer the settings screen in
				// password-change mode.
				if (position != -1 && Config.woanDeviceList.get(position).getLocalKey()
						.equals("admin")) {
					showAdminDialog(Config.woanDeviceList.get(position).getID());
				}
				break;
			case MSG_HEAR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				play_hear.setImageResource(R.drawable.talking_head_press);
				video_switc.setText(getString(R.string.video_switch_off));
				surface_bg.setVisibility(View.GONE);
				break;
			case MSG_NOT_HEAR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				play_hear.setImageResource(R.drawable.talking_head_normal);
				video_switc.setText(getString(R.string.video_switch_on));
				surface_bg.setVisibility(View.VISIBLE);
				break;
			// Plays the gate animation once, and MSG_DIMISS_ANIM hides it 1.2 seconds later.
			case MSG_UNLOCK_SUCCESS:
				findViewById(R.id.linearLayout_anim_gate).setVisibility(
						View.VISIBLE);
				if (isOpenSmallGate) {
					gateAnim.setBackgroundResource(R.drawable.small_gate_anim);
				} else {
					gateAnim.setBackgroundResource(R.drawable.big_gate_anim);
				}
				anim = (AnimationDrawable) gateAnim.getBackground();
				anim.setOneShot(true);
				anim.start();
				handler.sendMessageDelayed(
						handler.obtainMessage(MSG_DIMISS_ANIM), 1200);
				break;
			case MSG_UNLOCK_FAILED:
				Toast unlockToast = Toast.makeText(WoanPlayActivity.this,
						R.string.unlock_failed, Toast.LENGTH_SHORT);
				unlockToast.setGravity(Gravity.CENTER, 0, -50);
				ToastUtil.showMyToast(unlockToast, 800);
				break;
			case MSG_CHANGE_LOCK_NUM:
				isPlayActivityAtive = true;
				// 继续执行门锁界面的刷新
			case MSG_REFRESH_LOCKNUM:
				// Lock count to layout: "0" shows no gates; "1" shows one slider of type 5 that
				// opens the big gate; "2" shows one slider of type 4 that opens the small gate;
				// "3" shows separate big and small sliders. Any other value leaves the layout as
				// it was.
				if (!DEVID.startsWith("AU")) {
					if (lockNum != null) {
						if (lockNum.equals("0")) {
							findViewById(R.id.linearlayout_have_gate)
									.setVisibility(View.GONE);
							findViewById(R.id.linearlayout_no_gate)
									.setVisibility(View.VISIBLE);
						} else if (lockNum.equals("1")) {
							isSmallGate = false;
							single_gate.setType(5);
							findViewById(R.id.linearlayout_have_gate)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.linearlayout_no_gate)
									.setVisibility(View.GONE);
							findViewById(R.id.LinearLayout_single_gate)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.LinearLayout_two_gate)
									.setVisibility(View.GONE);
						} else if (lockNum.equals("2")) {
							isSmallGate = true;
							single_gate.setType(4);
							findViewById(R.id.linearlayout_have_gate)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.linearlayout_no_gate)
									.setVisibility(View.GONE);
							findViewById(R.id.LinearLayout_single_gate)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.LinearLayout_two_gate)
									.setVisibility(View.GONE);
						} else if (lockNum.equals("3")) {
							findViewById(R.id.linearlayout_have_gate)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.linearlayout_no_gate)
									.setVisibility(View.GONE);
							findViewById(R.id.LinearLayout_single_gate)
									.setVisibility(View.GONE);
							findViewById(R.id.LinearLayout_two_gate)
									.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// AU devices have no gates. Here the refresh means the connection is ready, so
					// the spinner is hidden and the voice button is enabled.
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					audevice_voice_img
							.setImageResource(R.drawable.audevice_voice_pick_normal);
					audevice_voice.setClickable(true);
				}
				break;
			case MSG_INITE_BACKCOUNT:
				backCount = 0;
				break;
			case MSG_SNAP_FAILED:
				videoCapture = false;
				capture = false;
				if (SNAP_TYPE == WELCOME) {
					welcome_snap.setClickable(true);
				} else {
					play_snap_linearlayout.setClickable(true);
				}
				try {
					readPermissionHint();
				} catch (Exception e) {
					Toast.makeText(WoanPlayActivity.this,
							R.string.window_permission, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// NR devices never show the card icon. "1" shows the red icon and any other value
			// hides it.
			case MSG_TFCRAD:
				if (!DEVID.startsWith("NR")) {
					tfCardView.setVisibility(View.VISIBLE);
					if (tfCard != null) {
						if (tfCard.equals("1")) {
							tfCardView.setImageResource(R.drawable.tf_red);
						} else {
							tfCardView.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			case MSG_REFRESH_ERR:
				Toast.makeText(WoanPlayActivity.this,
						getString(R.string.devicefragment_refreshERR),
						Toast.LENGTH_SHORT).show();
				break;
			// Finds DEVID in the device list and shows its local name. Without a name, the label
			// uses the list position plus one, so the third device gets the number 3.
			case MSG_SET_DEVICE_NAME:
				if (Config.woanDeviceList.size() != 0) {
					for (int i = 0; i < Config.woanDeviceList.size(); i++) {
						if (Config.woanDeviceList.get(i).getID().equals(DEVID)) {
							position = i;
							localName = Config.woanDeviceList.get(i)
									.getLocalName();
							if (localName != null
									&& !TextUtils.isEmpty(localName)) {
								device_name.setText(localName);
							} else {
								device_name.setText("Cylatro\t" + (i + 1));
							}
						}
					}
				}
				break;
			case MSG_AUDIO_ERR:
				Toast.makeText(WoanPlayActivity.this,
						getString(R.string.record_init_err),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_SOMEBODY_WATCH:
				finishHint(getString(R.string.somebody_watch));
				break;
			case MSG_MONITOR_INIT_PLAY:
				// Does nothing if teardown has already started, because the session would be
				// deinitialised under the new thread.
				if (!isDeInitPlay) {
					monitorInitPlay();
				}
				break;
			case MSG_INIT_PLAY:
				initPlay();
				break;
			case MSG_DEVICE_OFFLINE:
				// The dialog only makes sense while this screen is on top. Otherwise a
				// CHECK_OFFLINE broadcast with type 2 goes to CheckOfflineReceiver.
				if (isForeground(getApplicationContext(),
						WoanPlayActivity.class.getName())) {
					Log.i("url", "在当前界面弹出提示框");
					if (isFromMonitor) {
						monitorfinishHint();
					} else {
						finishHint(getString(R.string.check_device_offline));
					}
				} else {
					Intent intent = new Intent(
							"com.ralrilor.broadcast.CHECK_OFFLINE");
					intent.putExtra("type", 2);
					sendBroadcast(intent);
				}
				// Timers and vibration stop in both branches, so the no-answer timer cannot fire a
				// hang-up after the offline dialog.
				if (countDownPlay != null) {
					countDownPlay.cancel();
					countDownPlay = null;
				}
				if (countDownPick != null) {
					countDownPick.cancel();
					countDownPick = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				break;
			case MSG_NOT_WIFI:
				netHint();
				break;
			case MSG_RECORD_FAILED:
				Log.i("url", "MSG_RECORD_FAILED");
				break;
			case MSG_DIMISS_ANIM:
				try {
					anim = (AnimationDrawable) gateAnim.getBackground();
					if (anim.isRunning()) {
						anim.stop();
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				findViewById(R.id.linearLayout_anim_gate).setVisibility(
						View.GONE);
				break;
			case MSG_NET_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			case MSG_DEVICE_PWD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				finishHint(getString(R.string.key_err));
				break;
			// Switches to the in-call layout. This case is reached both by answering and by
			// monitoring, which skips the answer step.
			case MSG_INIT_PLAY_VIEW:
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				if (!DEVID.startsWith("AU")) {
					findViewById(R.id.play_top).setVisibility(View.VISIBLE);
				}
				title.setText(device_name.getText());
				device_name.setVisibility(View.GONE);
				isPicked = true;
				isEnterSpeak = true;
				relativeLayout_wlecome.setVisibility(View.GONE);
				if (DEVID.startsWith("CL")) {
					relativeLayout_alarm.setVisibility(View.VISIBLE);
				} else {
					relativeLayout_play.setVisibility(View.VISIBLE);
				}
				if (countDownPick != null) {
					countDownPick.cancel();
				}
				// Call limits: TW 111 s, ML…DP when monitoring 61 s, all others 121 s. CL devices
				// create the timer but never start it, and the countdown text is hidden for them.
				if (DEVID.startsWith("TW")) {
					countDownPlay = new MyCountDownTimer(111 * 1000, 1000);
				} else if (DEVID.startsWith("ML") && DEVID.startsWith("DP", 4)
						&& isFromMonitor) {
					countDownPlay = new MyCountDownTimer(61 * 1000, 1000);
				} else {
					countDownPlay = new MyCountDownTimer(121 * 1000, 1000);
				}
				if (!DEVID.startsWith("CL")) {
					countDownPlay.start();
				}
				btn_setting.setVisibility(View.VISIBLE);
				btn_setting.setOnClickListener(WoanPlayActivity.this);
				break;
			case MSG_SHOW_UPDATE_RESULT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				if (updateResult != null && !TextUtils.isEmpty(updateResult)) {
					if (updateResult.equals("1")) {
						Toast.makeText(WoanPlayActivity.this,
								R.string.update_success, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(WoanPlayActivity.this,
								R.string.update_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
				// arg1 carries the exit route chosen in updateDialog. The top-left route returns
				// to HomeActivity when the screen was launched from the background; any other
				// route exits the whole app.
				if (msg.arg1 == MSG_FINISH_TOP_LEFT) {
					isBackFromUser = true;
					if (!isAppOnForeground) {
						Intent intent = new Intent();
						intent.setClass(WoanPlayActivity.this,
								HomeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();
					break;
				}
				if (mp_wel != null) {
					mp_wel.stop();
					mp_wel.release();
					mp_wel = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				MyApplication.getInstance().exit();
				break;
			// Runs 1.5 seconds after finishHint, or when the monitor dialog is confirmed. An
			// incoming call exits the app, and monitoring returns to HomeActivity.
			case MSG_DEVICE_OFFLINE_SHUT:
				isPlayActivityAtive = false;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (!isFinishing()) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					if (!isFromMonitor) {
						MyApplication.getInstance().exit();
						break;
					}
					Intent intent = new Intent();
					intent.setClass(WoanPlayActivity.this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				break;
			case MSG_FINISH_TOP_LEFT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				// Marks this as a user exit, so onPause/onStop do not also exit the app and finish
				// skips the zoom transition.
				isBackFromUser = true;
				if (!isAppOnForeground) {
					Intent intent = new Intent();
					intent.setClass(WoanPlayActivity.this, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
				break;
			case MSG_FINISH_DECLINE:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				if (mp_wel != null) {
					mp_wel.stop();
					mp_wel.release();
					mp_wel = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				// The missed-call notice is posted only when nobody answered and the ring timed
				// out, not when the user declined.
				if (!isPicked && isTimeOver) {
					noticeNewPush();
				}
				finish();
				break;
			case MSG_CHANGE_SPEAKER:
				// obj is the Boolean passed to setSpeakerphoneOn. true is the loudspeaker: the
				// proximity listener and wake lock are released and the speak slider is freed.
				// false is the earpiece: the proximity sensor is registered so onSensorChanged can
				// blank the screen, and the slider is locked.
				if ((Boolean) msg.obj) {
					if (slideView_speak != null) {
						slideView_speak.setNoMove(false);
					}
					if (play_voice != null) {
						if (DEVID.startsWith("AU")) {
							if (progressBar.getVisibility() == View.GONE) {
								audevice_voice_img
										.setImageResource(R.drawable.audevice_voice_pick_normal);
							} else {
								audevice_voice_img
										.setImageResource(R.drawable.audevice_voice_normal);
							}
						} else {
							play_voice.setImageResource(R.drawable.talking_mic_press);
						}
					}
					stopSpeak();
					if (isRegisteSensor && mManager != null) {
						try {
							if (localWakeLock != null) {
								localWakeLock.release();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mManager.unregisterListener(WoanPlayActivity.this);
						isRegisteSensor = false;
					}
				} else {
					if (!isRegisteSensor && mManager != null) {
						mManager.registerListener(WoanPlayActivity.this,
								mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
								SensorManager.SENSOR_DELAY_NORMAL);
						isRegisteSensor = true;
					}
					if (slideView_speak != null) {
						slideView_speak.setNoMove(true);
					}
					if (play_voice != null) {
						if (DEVID.startsWith("AU")) {
							if (progressBar.getVisibility() == View.GONE) {
								audevice_voice_img
										.setImageResource(R.drawable.audevice_voice_pick_press);
							} else {
								audevice_voice_img
										.setImageResource(R.drawable.audevice_voice_press);
							}
						} else {
							play_voice.setImageResource(R.drawable.talking_mic_normal);
						}
					}
					startSpeak();
				}
				// Re-enables the buttons that the speaker toggle disabled while the route change
				// ran.
				if (audevice_voice != null) {
					audevice_voice.setClickable(true);
				}
				if (play_voice_linearlayout != null) {
					play_voice_linearlayout.setClickable(true);
				}
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				break;
			case MSG_CHANGE_RP:
				// Example: a 1080-pixel-wide screen after switching to HD gives 1080 × 720 / 1280
				// = 607 pixels of height.
				DisplayMetrics dm = getResources().getDisplayMetrics();
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.surfaceview_layout);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout
						.getLayoutParams();
				params.height = dm.widthPixels * BMP_HD_HEIGHT / BMP_HD_WIDTH;
				layout.setLayoutParams(params);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Takes one frame, keeps a reference in videodata and posts it to mHandler. While the previous
	 * frame is not drawn yet, the frame is dropped. Only frames with h264Data equal to 1 set the
	 * size used for drawing and recording.
	 */
	private void VideoData(String did, byte[] videobuf, int h264Data, int len,
			int width, int height, int time, int frame, int canseek) {
		Log.i("url", "url:" + bDisplayFinished);
		if (bDisplayFinished) {
			Log.i("url", "width:" + width);
			Log.i("url", "height:" + height);
			bDisplayFinished = false;
			videodata = videobuf;
			videoDataLen = len;
			// First frame only: the loading state ends and the controls are enabled.
			if (!beRecvFrame) {
				beRecvFrame = true;
				handler.sendMessage(handler.obtainMessage(MSG_ERCV_SUCCESS));
			}
			Message msg = new Message();
			if (h264Data == 1) {
				nVideoWidth = width;
				nVideoHeight = height;
				if (isTakepic) {
					isTakepic = false;
					// RGB565 uses 2 bytes per pixel. A 640×480 frame needs 614,400 bytes, and
					// JNI.YUV4202RGB565 fills them from the YUV buffer.
					byte[] rgb = new byte[width * height * 2];
					JNI.YUV4202RGB565(videobuf, rgb, width, height);
					ByteBuffer buffer = ByteBuffer.wrap(rgb);
					Bitmap bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.RGB_565);
					bitmap.copyPixelsFromBuffer(buffer);
					savePhotoImage(bitmap);
				}
				msg.what = 1;
			} else {
				msg.what = 2;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Top-left exit. If a newer firmware was found, the update dialog is shown first. Otherwise it
	 * tears down on a worker thread, with MSG_FINISH_TOP_LEFT both delayed 4 seconds and sent
	 * after deInitPlay.
	 */
	public void goBack(View view) {
		isGoBackHome = true;
		if (hadNewVersion) {
			updateDialog(MSG_FINISH_TOP_LEFT);
		} else {
			showLoading(getString(R.string.play_exiting));
			handler.sendEmptyMessageDelayed(MSG_FINISH_TOP_LEFT, 4 * 1000);
			// deInitPlay会阻塞，放到子线程执行
			new Thread() {
				public void run() {
					deInitPlay();
					handler.sendEmptyMessage(MSG_FINISH_TOP_LEFT);
				}
			}.start();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("woan", "onCreate");
		Log.i("url", "play-onCreate");
		setContentView(R.layout.activity_woan_play_real);
		// On API 21+ the layout goes under a transparent status bar; on API 19–20 the status bar
		// is made translucent instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Keeps the screen on and dismisses the keyguard, so a ringing call appears over the lock
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		SharedPreferences sp_get = getSharedPreferences("sanzhonghuichuang",
				Context.MODE_APPEND);
		String initString = sp_get.getString("initString", null);
		if (initString != null)
			INITSTRING = initString;
		// 按视频分辨率比例设置画面高度
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.surfaceview_layout);
		FrameLayout.LayoutParams params_layout = (FrameLayout.LayoutParams) layout
				.getLayoutParams();
		// Example: a 1080-pixel-wide screen at the default 640×480 gives 1080 × 480 / 640 = 810
		// pixels of height.
		params_layout.height = getResources().getDisplayMetrics().widthPixels
				* BMP_HD_HEIGHT / BMP_HD_WIDTH;
		layout.setLayoutParams(params_layout);
		// 顶部title的topMargin
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		// The layout is full screen, so the title row is pushed down by the status bar height.
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			DID = bundle.getString("did");
			DEVNAME = bundle.getString("DEVNAME");
			DEVID = bundle.getString("DEVID");
			TIME = bundle.getString("TIME");
			isFromMonitor = getIntent().getBooleanExtra("isMonitor", false);
			isAppOnForeground = getIntent().getBooleanExtra(
					"isAppOnForeground", false);
		}
		// All later setup needs these three extras. Without any one of them, no views are bound
		// and no connection starts.
		if (DID != null && DEVNAME != null && DEVID != null) {
			videoLayout = (LinearLayout) findViewById(R.id.linearLayout_video);
			if (DEVID.contains("TWWOAN")) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// 屏幕宽度（像素）
				int widthPixels = dm.widthPixels;
				// 屏幕高度（像素）
				int screenHeigh = dm.heightPixels;
				LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) videoLayout
						.getLayoutParams();
				// Example: a 1920-pixel-tall screen gives a bottom margin of 1920 × 0.5 / 6 = 160
				// pixels.
				p1.bottomMargin = (int) (screenHeigh * 0.5 / 6);
				videoLayout.setLayoutParams(p1);
			}
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Starts in loudspeaker mode. The MSG_CHANGE_SPEAKER reply with true leaves the
			// proximity sensor off.
			setSpeakerphoneOn(true);
			mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "url");
			// Pressing Home or opening Recents closes the app, through mHomeKeyEventReceiver.
			registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			gateAnim = (ImageView) findViewById(R.id.anim_gate);
			mRelativeLayout = (RelativeLayout) findViewById(R.id.id_buttom);
			relativeLayout_play = (RelativeLayout) findViewById(R.id.relativeLayout_play);
			relativeLayout_alarm = (RelativeLayout) findViewById(R.id.relativeLayout_alarm);
			relativeLayout_wlecome = (RelativeLayout) findViewById(R.id.relativeLayout_wlecome);
			welcome_record = (ImageView) findViewById(R.id.welcome_record);
			welcome_snap = (ImageView) findViewById(R.id.welcome_snap);
			set_time = (ImageView) findViewById(R.id.set_time);
			set_alarm = (ImageView) findViewById(R.id.set_alarm);
			play_record = (ImageView) findViewById(R.id.play_record);
			play_snap = (ImageView) findViewById(R.id.play_snap);
			play_voice = (ImageView) findViewById(R.id.play_voice);
			play_hear = (ImageView) findViewById(R.id.play_hear);

			play_hear_linearlayout = (View) findViewById(R.id.play_hear_linearlayout);
			play_record_linearlayout = (View) findViewById(R.id.play_record_linearlayout);
			play_snap_linearlayout = (View) findViewById(R.id.play_snap_linearlayout);
			play_voice_linearlayout = (View) findViewById(R.id.play_voice_linearlayout);

			video_vga = (TextView) findViewById(R.id.video_vga);
			video_hd = (TextView) findViewById(R.id.video_hd);
			video_switc = (TextView) findViewById(R.id.video_switch);
			countDownText = (TextView) findViewById(R.id.countDownText);
			if (DEVID.startsWith("CL")) {
				countDownText.setVisibility(View.GONE);
			} else {
				countDownText.setVisibility(View.VISIBLE);
			}
			// 倒计时最后几秒点击可重新开始计时
			countDownText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The countdown text is clickable only in its last ten seconds (see onTick). A
					// tap restarts the call timer at 110 s for TW devices and 120 s for others.
					if (countDownPlay != null) {
						countDownPlay.cancel();
						countDownPlay = null;
						if (DEVID.startsWith("TW")) {
							countDownPlay = new MyCountDownTimer(110 * 1000,
									1000);
						} else {
							countDownPlay = new MyCountDownTimer(120 * 1000,
									1000);
						}
						if (!DEVID.startsWith("CL")) {
							countDownPlay.start();
						}
					}
				}
			});
			device_name = (TextView) findViewById(R.id.device_name);
			title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.welcome_title));
			battery0 = (ImageView) findViewById(R.id.battery0);
			btn_setting = (ImageView) findViewById(R.id.btn_setting);
			ll_back = (LinearLayout) findViewById(R.id.ll_back);
			video_hear = (LinearLayout) findViewById(R.id.video_hear);
			welcome_function = (LinearLayout) findViewById(R.id.welcome_function);
			surfaceView = (GLSurfaceView) findViewById(R.id.player_real_surfaceview);
			myRender = new MyRender(surfaceView);
			surfaceView.setRenderer(myRender);// 设置surfaceview的渲染器
			progressBar = (ProgressBar) findViewById(R.id.player_real_progressbar);
			speedView = (TextView) findViewById(R.id.speed);
			surface_bg = (ImageView) findViewById(R.id.surface_bg);
			tfCardView = (ImageView) findViewById(R.id.tfCard);
			audevice_voice = (LinearLayout) findViewById(R.id.audevice_voice);
			audevice_voice_img = (ImageView) findViewById(R.id.audevice_voice_img);
			tv_timer = (Chronometer) findViewById(R.id.tv_timer);
			slideToPickView = (SlideToPickView) findViewById(R.id.slideToPickView);
			slideView_speak = (SlideView) findViewById(R.id.slideView_speak);
			single_gate = (SlideView) findViewById(R.id.single_gate);
			big_gate = (SlideView) findViewById(R.id.big_gate);
			small_gate = (SlideView) findViewById(R.id.small_gate);
			slideView_talk = (SlideView) findViewById(R.id.slideView_talk);
			// AU devices have no video, so the pre-answer buttons and the video area are hidden
			// and a static image is shown.
			if (DEVID.startsWith("AU")) {
				welcome_function.setVisibility(View.INVISIBLE);
				surfaceView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				surface_bg.setImageResource(R.drawable.audevice_unpick);
				surface_bg.setVisibility(View.VISIBLE);
				findViewById(R.id.linearlayout_no_gate).setVisibility(View.GONE);
			}
			// 千里眼去除电池
			if (DEVID.startsWith("ML") && DEVID.startsWith("DP", 4)) {
				battery0.setVisibility(View.GONE);
			}
			// Consumes all touches on the video so taps do nothing.
			surfaceView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					return true;
				}
			});
			lock = new ReentrantLock();
			formatDateTime();
			setListener();

			initDevice();

			initPath();

			MyApplication.getInstance().addActivity(this);
			// The callback context and decoder are set up before any connect thread starts; deinit
			// clears and releases them.
			JNI.PPPPSetCallbackContext(this);
			JNI.DecodeInit();
			Log.i("url", "JNI.DecodeInit");
			// Shows the speed text received in "com.weilian.fmscms.speed" broadcasts. deinit
			// unregisters it.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String speed = intent.getStringExtra("speed");
					speedView.setText(speed);
				}
			};
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.weilian.fmscms.speed");
			registerReceiver(broadcastReceiver, intentFilter);

			// Net_Service runs only while this screen does; deinit stops it.
			startService(new Intent(WoanPlayActivity.this, Net_Service.class));

			checkOfflineFilter = new IntentFilter();
			checkOfflineFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
			checkOfflineReceiver = new CheckOfflineReceiver();
			registerReceiver(checkOfflineReceiver, checkOfflineFilter);
			// 计时器，无人接听时超时退出
			if (DEVID.startsWith("ML") && DEVID.startsWith("DP", 4)) {
				countDownPick = new MyCountDownTimer(30 * 1000, 1000);
			} else {
				countDownPick = new MyCountDownTimer(45 * 1000, 1000);
			}
			// No-answer timeout: 30 s for ML…DP devices, 45 s for others. The monitor path starts
			// it too, but MSG_INIT_PLAY_VIEW cancels it.
			countDownPick.start();
			// Incoming call. Non-AU devices connect at once, so video previews muted before the
			// answer. AU devices do not connect yet; they poll the server for an answer from
			// another user.
			if (!isFromMonitor) {

				if (!DEVID.startsWith("AU")) {
					initPlay();
				} else {
					if (checkAuPick == null) {
						checkAuPick = new CheckAUisPickedThread();
						checkAuPick.start();
					}
				}
				// Ringing and vibration are both on unless turned off in preferences.
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				boolean voiceNotice = sharedPreferences.getBoolean(
						"voiceNotice", true);
				boolean vibrateNotice = sharedPreferences.getBoolean(
						"vibrateNotice", true);
				if (voiceNotice) {
					startAlarm();
				}
				if (vibrateNotice) {
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// Repeat index 2 means that after the first pass the pattern loops from its
					// third entry: 3 s off, then 1 s on.
					long[] pattern = { 3000, 1000, 3000, 1000 }; // OFF/ON/OFF/ON...
					vibrator.vibrate(pattern, 2);
				}
			} else {// 监视
				// checkPicked asks the server and blocks, so it runs on a worker thread
				new Thread() {
					public void run() {
						if (checkPicked() == 1) {
							handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_MONITOR_INIT_PLAY));
						}
					}
				}.start();
			}
			// When the screen is off, PlayAlphaActivity is started.
			if (!isScreenOn())
				startActivity(new Intent(this, PlayAlphaActivity.class));
		}
	}

	/**
	 * Wires every control to onClick or a slider callback. The capture, settings and in-call
	 * buttons start disabled until the first frame arrives.
	 */
	public void setListener() {
		ll_back.setOnClickListener(this);
		welcome_record.setOnClickListener(this);
		welcome_snap.setOnClickListener(this);
		set_time.setOnClickListener(this);
		set_alarm.setOnClickListener(this);
		welcome_record.setClickable(false);
		welcome_snap.setClickable(false);
		btn_setting.setClickable(false);

		audevice_voice.setOnClickListener(this);
		video_vga.setOnClickListener(this);
		video_hd.setOnClickListener(this);
		video_switc.setOnClickListener(this);
		play_hear_linearlayout.setOnClickListener(this);
		play_record_linearlayout.setOnClickListener(this);
		play_snap_linearlayout.setOnClickListener(this);
		play_voice_linearlayout.setOnClickListener(this);
		play_hear_linearlayout.setClickable(false);
		play_record_linearlayout.setClickable(false);
		play_snap_linearlayout.setClickable(false);
		play_voice_linearlayout.setClickable(false);
		slideToPickView
				.setOnSlideToRightListener(new SlideToPickView.OnSlideToRightListener() {
					@Override
					public void isSlideToRight(boolean yes) {
						if (yes) {
							// For AU devices the server check runs in parallel with the answer
							// below. A "someone answered" reply closes the screen, any other reply
							// starts the connection.
							if (DEVID.startsWith("AU")) {
								// checkPicked asks the server and blocks, so it runs on a worker thread
								new Thread() {
									public void run() {
										if (checkPicked() == 1) {
											handler.sendMessage(handler
													.obtainMessage(MSG_SOMEBODY_WATCH));

										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_INIT_PLAY));
										}
									}
								}.start();
							}
							virbate();
							handler.obtainMessage(MSG_WELCOME_PICKED).sendToTarget();
							
							slideToPickView.reset();
						}
					}
				});

		slideToPickView
				.setOnSlideToLeftListener(new SlideToPickView.OnSlideToLeftListener() {
					@Override
					public void isSlideToLeft(boolean yes) {
						// Decline, using the same teardown as the top-left exit but ending in
						// MSG_FINISH_DECLINE.
						if (yes) {
							if (hadNewVersion) {
								updateDialog(MSG_FINISH_DECLINE);
							} else {
								showLoading(getString(R.string.play_exiting));
								handler.sendEmptyMessageDelayed(
										MSG_FINISH_DECLINE, 4 * 1000);
								// deInitPlay会阻塞，放到子线程执行
								new Thread() {
									public void run() {
										deInitPlay();
										handler.sendEmptyMessage(MSG_FINISH_DECLINE);
									}
								}.start();
							}
						}
					}
				});

		// The setType values select the SlideView mode. The lock-count refresh later switches
		// single_gate between 4 and 5.
		slideView_talk.setType(6);
		slideView_talk
				.setOnSlideToRightListener(new SlideView.OnSlideToRightListener() {
					@Override
					public void isSlideToRight(boolean yes) {
						// Talk slides act only in loudspeaker mode. In earpiece mode
						// MSG_CHANGE_SPEAKER also locks slideView_speak.
						if (isSpeakOn) {
							if (yes) {
								AlarmStartSpeak();
							} else {
								AlarmStopSpeak();
							}
						}
					}
				});
		slideView_speak.setType(1);
		slideView_speak
				.setOnSlideToRightListener(new SlideView.OnSlideToRightListener() {
					@Override
					public void isSlideToRight(boolean yes) {
						if (isSpeakOn) {
							if (yes) {
								startSpeak();
							} else {
								stopSpeak();
							}
						}
					}
				});
		single_gate.setType(4);
		single_gate
				.setOnUnLockListener(new SlideView.OnUnLockListener() {
					@Override
					public void setUnLocked(boolean unLock) {
						// The unlock command blocks in sendCmd, so it runs on a new thread. The
						// index "0" means small gate and "1" big gate.
						if (unLock) {
							if (isSmallGate) {
								isOpenSmallGate = true;
								UnlockRunnable runnable = new UnlockRunnable(
										SMALL_GATE);
								new Thread(runnable).start();
							} else {
								isOpenSmallGate = false;
								UnlockRunnable runnable = new UnlockRunnable(
										BIG_GATE);
								new Thread(runnable).start();
							}
							single_gate.reset();
						}
					}
				});
		small_gate.setType(2);
		small_gate
				.setOnUnLockListener(new SlideView.OnUnLockListener() {
					@Override
					public void setUnLocked(boolean unLock) {
						if (unLock) {
							isOpenSmallGate = true;
							UnlockRunnable runnable = new UnlockRunnable(
									SMALL_GATE);
							new Thread(runnable).start();
							small_gate.reset();
						}
					}
				});
		big_gate.setType(3);
		big_gate.setOnUnLockListener(new SlideView.OnUnLockListener() {
			@Override
			public void setUnLocked(boolean unLock) {
				if (unLock) {
					isOpenSmallGate = false;
					UnlockRunnable runnable = new UnlockRunnable(BIG_GATE);
					new Thread(runnable).start();
					big_gate.reset();
				}
			}
		});
	}

	// 设置当前时间
	private void formatDateTime() {
		// The pattern is yyyyMMddHHmm. The last four characters give "HH:mm", and characters 6–8,
		// 4–6 and 0–4 give "dd.MM.yyyy".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm",
				Locale.getDefault());
		String date = sdf.format(new Date());
		((TextView) findViewById(R.id.time)).setText(date.substring(
				date.length() - 4, date.length() - 2)
				+ ":"
				+ date.substring(date.length() - 2, date.length()));
		((TextView) findViewById(R.id.date)).setText(date.substring(6, 8)
				+ "." + date.substring(4, 6) + "." + date.substring(0, 4));
	}

	/**
	 * 判断屏幕是否亮着
	 */
	private boolean isScreenOn() {
		// Any failure leaves false, so onCreate treats the screen as off.
		boolean screenOn = false;
		try {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				screenOn = powerManager.isInteractive();
			} else {
				screenOn = powerManager.isScreenOn();
			}
		} catch (Exception e) {
		}
		return screenOn;
	}

	// 获取设备列表
	private void initDevice() {
		// Rebuilds Config.woanDeviceList from the DeviceList table on a worker thread, then posts
		// MSG_SET_DEVICE_NAME so the UI thread can look up this device.
		new Thread() {
			@SuppressWarnings("static-access")
			public void run() {
				dbHelper = new DeviceListDatabaseHelper(WoanPlayActivity.this,
						"Device.db", null, 1);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				Cursor cursor = db.query("DeviceList", null, null, null, null,
						null, null);
				// The shared list is cleared only when the table has at least one row; an empty
				// table leaves the previous contents.
				if (cursor.moveToFirst()) {
					Config.woanDeviceList.clear();
					do {
						WoanDevice device = new WoanDevice();
						device.setID(cursor.getString(cursor
								.getColumnIndex("id")));
						device.setNAME(cursor.getString(cursor
								.getColumnIndex("name")));
						device.setDID(cursor.getString(cursor
								.getColumnIndex("did")));
						device.setTYPE(cursor.getString(cursor
								.getColumnIndex("devtype")));
						device.setBIND(cursor.getString(cursor
								.getColumnIndex("bind")));
						device.setGATE(cursor.getString(cursor
								.getColumnIndex("gateway")));
						device.setSTATUS(cursor.getString(cursor
								.getColumnIndex("devstatus")));
						device.setDevKey(cursor.getString(cursor
								.getColumnIndex("devKey")));
						device.setLocalName(cursor.getString(cursor
								.getColumnIndex("localName")));
						device.setLocalKey(cursor.getString(cursor
								.getColumnIndex("localKey")));
						device.setCheck(cursor.getString(cursor
								.getColumnIndex("checkCode")));
						device.setPush(cursor.getString(cursor
								.getColumnIndex("push")));
						// A failure reading the version column is ignored and leaves that device's
						// version unset.
						try {
							device.setVersion(cursor.getString(cursor
									.getColumnIndex("version")));
						} catch (Exception e) {

						}
						Config.woanDeviceList.add(device);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
				handler.sendMessage(handler.obtainMessage(MSG_SET_DEVICE_NAME));
			}
		}.start();
	}

	// 截图录像存在手机端
	public void initPath() {
		// Builds PATH_APP/DEVID/ with cloud/, video/ and pic/ folders, each holding a yyyyMMdd
		// folder for today. mkdirs creates missing parents and does nothing for folders that
		// exist.
		PATH_SNAP_PHONE = HomeActivity.PATH_APP + "/" + DEVID + "/";
		File file = new File(PATH_SNAP_PHONE);
		if (!file.exists()) {
			file.mkdirs();
		}
		cloudStr = PATH_SNAP_PHONE + "cloud/";
		File cloudDir = new File(cloudStr);
		if (!cloudDir.exists()) {
			cloudDir.mkdirs();
		}
		String videoStr = PATH_SNAP_PHONE + "video/";
		File videoDir = new File(videoStr);
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		String picStr = PATH_SNAP_PHONE + "pic/";
		File picDir = new File(picStr);
		if (!picDir.exists()) {
			picDir.mkdirs();
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		java.sql.Date curDate = new java.sql.Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		PATH_CAPTURE_PHONE = picStr + str + "/";
		File captureDayDir = new File(PATH_CAPTURE_PHONE);
		if (!captureDayDir.exists()) {
			captureDayDir.mkdirs();
		}
		PATH_VIDEO_PHONE = videoStr + str + "/";
		File videoDayDir = new File(PATH_VIDEO_PHONE);
		if (!videoDayDir.exists()) {
			videoDayDir.mkdirs();
		}
		cloud_day = cloudStr + str + "/";
		File cloudDayDir = new File(cloud_day);
		if (!cloudDayDir.exists()) {
			cloudDayDir.mkdirs();
		}
	}

	// 开始连接设备
	private void initPlay() {
		// The null check keeps a second InitPlayThread from starting when MSG_INIT_PLAY arrives
		// after onCreate already connected.
		progressBar.setVisibility(View.VISIBLE);
		if (initPlayThread == null) {
			initPlayThread = new InitPlayThread();
			initPlayThread.start();
		}
	}

	/**
	 * Blocking server query, so callers run it on worker threads. It sends command 169 with the
	 * stored szImei token and returns the bAnswer value, which callers treat as "someone answered"
	 * when it is 1. A missing reply or a parse failure returns -1 and posts MSG_LOGIN_FAIL.
	 */
	private int checkPicked() {
		// 查询是否已有人接听
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang",
				Context.MODE_APPEND);
		String szImei = sp.getString("szImei", "");
		String tms_ip = sp.getString("TMS_IP", "");
		char cmd = 169;
		String str = getStrOfAnswer(szImei, DEVID);
		String resulta9 = JNI.getString(tms_ip, cmd, str, str.length());
		int res = -1;
		if (resulta9 == null) {
			handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
		} else {
			res = parseXmla9(resulta9);
			if (res < 0) {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			}
		}
		return res;
	}

	/**
	 * Monitoring has no answer step, so the in-call view is shown before the connection is made.
	 */
	private void monitorInitPlay() {
		handler.sendMessage(handler.obtainMessage(MSG_INIT_PLAY_VIEW));
		progressBar.setVisibility(View.VISIBLE);
		isPlayActivityAtive = true;
		if (monitorInitPlayThread == null) {
			monitorInitPlayThread = new MonitorInitPlayThread();
			monitorInitPlayThread.start();
		}
	}

	/**
	 * Runs on a connect thread after the session opens. It sends commands 48, 49, 53 (reply stored
	 * as oldVersion) and 73 (device status) in order, and stops with MSG_LOGIN_FAIL at the first
	 * null reply.
	 */
	private void getInfos() {
		int cmd;
		String str;
		cmd = 48;
		str = "0";
		String result30 = sendCmd(cmd, str, 4);
		Log.i("url", "result30:" + result30);
		if (result30 == null) {
			handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			return;
		} else {

			cmd = 49;
			str = "0";
			String result31 = sendCmd(cmd, str, 4);
			Log.i("url", "result31:" + result31);
			if (result31 == null) {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				return;
			} else {

				// 查询固件版本
				cmd = 53;
				str = "0";
				oldVersion = sendCmd(cmd, str, 4);
				Log.i("url", "result35  oldVersion=" + oldVersion);
				if (oldVersion != null && !oldVersion.trim().equals("")) {
					// The version reply is split on "_" and its third part is used. Example:
					// "A_B_V1234567890" gives part "V1234567890" (length 11), firmVersion =
					// characters 1 to 5 = "1234", and VersionString = characters 0 to 7 =
					// "V123456". A part of six characters or fewer leaves both empty.
					String[] versionParts = oldVersion.split("_");
					if (versionParts.length >= 3) {
						String version = versionParts[2];
						if (version.trim().length() > 6) {
							firmVersion = version.trim().substring(1,
									version.trim().length() - 6);
							VersionString = version.trim().substring(0,
									version.trim().length() - 4);
						}
					}
				}
				// compareTo compares character by character, so this works as a numeric test only
				// for version strings of the same length.
				if (!TextUtils.isEmpty(firmVersion)
						&& firmVersion.compareTo("170331") > 0) {
					sendNewCmd = true;
				}

				// 读取电量、门锁、TF卡状态
				cmd = 73;
				// Argument "2" asks for the XML status reply and "0" for the '#'-separated one. TW
				// and AU devices always use the XML form.
				if (!TextUtils.isEmpty(firmVersion)
						&& firmVersion.compareTo("170511") > 0) {
					sendNewBuff = true;
					str = "2";
				} else {
					str = "0";
				}
				if (DEVID.startsWith("TW") || DEVID.startsWith("AU")) {
					sendNewCmd = true;
					sendNewBuff = true;
					str = "2";
				}
				String result = sendCmd(cmd, str, 3);
				Log.i("url", "result49" + result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					return;
				} else {
					// An XML reply is parsed only when sendNewBuff is set and the reply has the
					// XML declaration; otherwise the '#' format is used.
					if (sendNewBuff
							&& result.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
						Log.i("url", "解析xml");
						int parseResult = parseXml(result);
						if (parseResult != 0) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							return;
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_TFCRAD));
						}
					} else {
						// Example: "85#1#1#MyWifi" gives battery "85", lockNum "1", tfCard "1" and
						// connectSSID "MyWifi". Fewer than two fields fails.
						String[] fields = result.split("#");
						if (fields == null || fields.length < 2) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							return;
						}
						battery = fields[0];
						lockNum = fields[1];
						if (fields.length >= 3) {
							tfCard = fields[2];
							handler.sendMessage(handler.obtainMessage(MSG_TFCRAD));
						}
						if (fields.length >= 4) {
							connectSSID = fields[3];
						}
					}
					Log.i("url", "connectSSID" + connectSSID);
					Log.i("url", "lockNum" + lockNum);
					Log.i("url", "battery" + battery);
					Log.i("url", "tfCard" + tfCard);

					// 设置电量显示
					if (!DEVID.startsWith("NR")
							&& !TextUtils.isEmpty(battery)) {
						// Example: battery 8 shows battery0 and posts the low-battery toast; 3 or
						// less shows the icon without the toast.
						int batterys = Integer.parseInt(battery);
						Message message = handler
								.obtainMessage(MSG_BATTERY_CHANGE);
						message.arg1 = batterys;
						handler.sendMessage(message);
						// 电量低于10%提示
						if (batterys <= 10 && batterys > 3) {
							handler.sendMessage(handler
									.obtainMessage(MSG_BATTERY_NOTE));
						}
					}
					Log.i("url", "初始化完毕!");
					Log.i("url", "VersionUpdateCheckThrad--开启线程检查是否有固件升级");
					// The firmware check runs last, so oldVersion is already set when it compares
					// versions.
					if (updateCheckThrad == null) {
						updateCheckThrad = new VersionUpdateCheckThread();
						updateCheckThrad.start();
					}
				}
			}
		}
	}

	/**
	 * Returns false when there is no active network as well as on mobile data; callers only show a
	 * warning and still connect.
	 */
	private boolean isWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/** 生成 get key xml */
	public String getStrOfDevKey(String devId) {
		// Request body with the device id and Config.apptype.
		String str = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><appType>%s</appType></REQ>";
		return String.format(str, devId, Config.apptype);
	}

	/** 解析是否已接听的xml */
	private int parseXmla9(String xmlStr) {
		// Accepts only a reply with exactly one <result> equal to 0 and exactly one <bAnswer>, and
		// returns that bAnswer. Example: result 0 with bAnswer 1 returns 1. A parse exception is
		// logged and the last value assigned to res is returned.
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
			Element resElement = (Element) nodelist.item(0);
			res = Integer.parseInt(resElement.getFirstChild().getNodeValue()
					.toString());
			if (res != 0)
				return -1;
			nodelist = root.getElementsByTagName("bAnswer");
			if (nodelist.getLength() != 1)
				return -1;
			resElement = (Element) nodelist.item(0);
			res = Integer.parseInt(resElement.getFirstChild().getNodeValue()
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/** 解析电量、门锁、TF卡状态xml */
	private int parseXml(String xmlStr) {
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList devlist = root.getChildNodes();
			int size = devlist.getLength();
			Log.i("woan", "parse size" + size);
			// Succeeds only when the root has exactly four child nodes. Tag names are matched
			// without regard to case, and each match overwrites the matching status field.
			if (size == 4) {
				for (int i = 0; i < size; i++) {
					Node note = devlist.item(i);
					if ("bat".equalsIgnoreCase(note.getNodeName())) {
						battery = note.getFirstChild().getNodeValue();
						continue;
					}
					if ("locknum".equalsIgnoreCase(note.getNodeName())) {
						lockNum = note.getFirstChild().getNodeValue();
						continue;
					}
					if ("SD".equalsIgnoreCase(note.getNodeName())) {
						tfCard = note.getFirstChild().getNodeValue();
						continue;
					}
					if ("ssid".equalsIgnoreCase(note.getNodeName())) {
						connectSSID = note.getFirstChild().getNodeValue();
						continue;
					}
				}
				res = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Synchronized so that commands from the connect, unlock, toggle and polling threads go out
	 * one at a time on the shared session. The length sent is str.length() in chars; the
	 * resolution command uses byte length instead.
	 */
	public synchronized String sendCmd(int cmd, String str, int channel) {
		return JNI.cmdFromP2P(Session, channel, cmd, str, str.length());
	}

	/**
	 * Asks the server for the latest firmware of DEVID with command 53. hadNewVersion becomes true
	 * only when the reply parses and compareVersion(newVersion, oldVersion) is positive; the exit
	 * paths read it to show updateDialog.
	 */
	class VersionUpdateCheckThread extends Thread {
		public void run() {
			SharedPreferences sp = getSharedPreferences("sanzhonghuichuang",
					Context.MODE_APPEND);
			String tms_ip = sp.getString("TMS_IP", null);
			if (tms_ip == null) {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				return;
			} else {
				String xmlStr = getStrOfversion(DEVID);
				char cmdv = 53;
				String result = JNI.getString(tms_ip, cmdv, xmlStr,
						xmlStr.length());
				if (result != null) {
					Log.i("woan", "result35=");
					if (parseVersionXml(result) == 0 && oldVersion != null) {
						if (newVersion != null
								&& McSettingActivity.compareVersion(newVersion, oldVersion) > 0) {
							hadNewVersion = true;
						}
						Log.i("url", "VersionUpdateCheckThrad--检查固件升级完成hadNewVersion="
								+ hadNewVersion);
					}
				}
			}
		}
	}

	/**
	 * Connect thread for monitoring. It sends no video-off commands, shows the call view at once
	 * and opens audio in both directions right away, except for CL devices.
	 */
	class MonitorInitPlayThread extends Thread {
		public void run() {
			// A non-Wi-Fi network only shows a warning dialog; the connection still goes ahead.
			boolean isWifi = isWifi();
			if (!isWifi) {
				handler.sendMessage(handler.obtainMessage(MSG_NOT_WIFI));
			}
			Session = -1;
			Log.i("url", "P2Pinit开始初始化");
			int ret;
			if (DEVID.startsWith("AU")) {
				ret = JNI.P2Pinit(INITSTRING2);
			} else {
				ret = JNI.P2Pinit(INITSTRING);
			}
			Log.i("url", "monitorInitPlay--ret:" + ret);
			// JNI.P2Pinit results 0 and -2 both count as success.
			if (0 != ret && -2 != ret) {
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
				return;
			} else {
				Log.i("url", "P2Pinit初始化完成");
			}
			Session = JNI.P2Pconnect(DID, 7);
			Log.i("url", "monitorInitPlay--连接服务器JNI.P2Pconnect:" + Session);
			if (Session < 0) {
				handler.sendMessage(handler.obtainMessage(MSG_DEVICE_OFFLINE));
				return;
			} else {
				if (!isDeInitPlay) {

					Log.i("url", "monitorInitPlay--检测session");
					checkP2P = new CheckP2PSessionThread();
					checkP2P.start();

					boolean isOver = isFinishing();
					Log.i("url", "isOver:" + isOver);
					if (!isOver) {

						// A reply of "0" to command 97 is treated as "someone else is already
						// watching", and the screen closes.
						if (!DEVID.startsWith("AU")) {
							Log.i("url", "monitorInitPlay--开始发送61命令");
							int cmd = 97;
							String str = "1";
							String result61 = sendCmd(cmd, str, 3);
							Log.i("url", "monitorInitPlay--result61"
									+ result61);
							if (result61 == null) {
								handler.sendMessage(handler
										.obtainMessage(MSG_LOGIN_FAIL));
								return;
							} else {
								if (result61.equals("0")) {
									handler.sendMessage(handler
											.obtainMessage(MSG_SOMEBODY_WATCH));
									return;
								}
							}
						}
						
						if (Session != -1 && !isStartAudio) {
							if (DEVID.startsWith("TW")) {
								JNI.AudioStart(Session, 1, 2, 0);
							} else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
								JNI.AudioStart(Session, 1, 2, 2);
							} else {
								JNI.AudioStart(Session, 1, 2, 1);
							}
							isStartAudio = true;
							// CL devices open receive only, sending nothing.
							if (DEVID.startsWith("CL")) {
								JNI.AudioSend(Session, 0);
								JNI.AudioMute(Session, 0);
							} else {
								JNI.AudioSend(Session, 1);
								JNI.AudioMute(Session, 0);
							}
						}
						getInfos();
						if (!isDeInitPlay) {
							Log.i("url",
									"monitorInitPlay--查询完锁的数量后再去更新锁的数量");
							handler.sendMessage(handler
									.obtainMessage(MSG_CHANGE_LOCK_NUM));
							// The dialog must be built on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (position != -1 && Config.woanDeviceList.get(position)
											.getLocalKey().equals("admin")) {
										showAdminDialog(Config.woanDeviceList
												.get(position).getID());
									}
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Runs after an answer. It joins InitPlayThread first so the session and status queries are
	 * finished, then sends command 97. A "0" reply makes it send commands 41 and 50 and close the
	 * screen as already watched.
	 */
	class PickedPlayThread extends Thread {
		public void run() {
			if (initPlayThread != null) {
				try {
					Log.i("url", "---------initPlayThread加入[接听]线程...");
					initPlayThread.join();
					initPlayThread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i("url", "-------------initPlayThread执行完成...");
			if (mAout != null) {
				mAout.setPlaySound(true);
			}
			if (!DEVID.startsWith("AU")) {
				char cmd = 97;
				String str = "1";
				String result61 = sendCmd(cmd, str, 3);
				Log.i("url", "result61=" + result61);
				if (result61 == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				} else {
					if (result61.equals("0")) {
						cmd = 41;
						str = "0";
						String stopVedio = sendCmd(cmd, str, 4);
						Log.i("url", "stopVedio" + stopVedio);
						if (stopVedio == null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_LOGIN_FAIL));
						} else {
							cmd = 50;
							str = "0";
							String stopAuto = sendCmd(cmd, str, 4);
							Log.i("url", "stopAuto" + stopAuto);
							if (stopAuto == null) {
								handler.sendMessage(handler
										.obtainMessage(MSG_LOGIN_FAIL));
							} else {
								handler.sendMessage(handler
										.obtainMessage(MSG_SOMEBODY_WATCH));
							}
						}

					}
				}
			}
		};
	}

	/**
	 * Connect thread for an incoming call. It reads the version, starts the session watchdog,
	 * starts device-side answer polling when firmVersion is above "180505", opens audio muted for
	 * the preview, and then runs getInfos.
	 */
	class InitPlayThread extends Thread {
		public void run() {
			Log.i("url", "-----------InitPlayThread-InitPlayThread");
			boolean isWifi = isWifi();
			if (!isWifi) {
				handler.sendMessage(handler.obtainMessage(MSG_NOT_WIFI));
			}
			Log.i("url", "-----------InitPlayThread-JNI.P2Pinit");
			int ret;
			if (DEVID.startsWith("AU")) {
				ret = JNI.P2Pinit(INITSTRING2);
			} else {
				ret = JNI.P2Pinit(INITSTRING);
			}
			Log.i("url", "-----------InitPlayThread-JNI.P2Pinitret:" + ret);// -2
																			// or
																			// 0
			if (0 != ret && -2 != ret) {// p2p初始化
				Log.i("url", "InitPlayThread 连接失败ret:" + ret);
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
				return;
			} else {

				// isDeInitPlay is checked again after each blocking step, so a decline during
				// connection stops further work.
				if (!isDeInitPlay) {
					Session = JNI.P2Pconnect(DID, 7);
					Log.i("url", "InitPlayThread--连接服务器JNI.P2Pconnect:" + Session);
					if (Session < 0) {
						Log.i("url",
								"InitPlayThread--连上Session,连接失败:" + Session);
						handler.sendMessage(handler
								.obtainMessage(MSG_DEVICE_OFFLINE));
						return;
					} else {
						if (!isDeInitPlay) {
							int cmd = 53;
							String str = "0";
							oldVersion = sendCmd(cmd, str, 4);
							Log.i("url", "result35  oldVersion=" + oldVersion);
							if (oldVersion != null
									&& !oldVersion.trim().equals("")) {
								String[] versionParts = oldVersion.split("_");
								if (versionParts.length >= 3) {
									String version = versionParts[2];
									if (version.trim().length() > 6) {
										firmVersion = version.trim()
												.substring(
														1,
														version.trim().length() - 6);
										VersionString = version.trim()
												.substring(
														0,
														version.trim().length() - 4);
									}
								}
							}
							Log.i("url", "InitPlayThread--检测session");
							checkP2P = new CheckP2PSessionThread();
							checkP2P.start();
							if (!TextUtils.isEmpty(firmVersion)
									&& firmVersion.compareTo("180505") > 0) {
								checkPick = new CheckisPickedThread();
								checkPick.start();
							}
							// Before the answer, audio is started with sending off and playback
							// muted, so the preview is silent. If the user answered while
							// connecting (isPick), both directions open at once.
							if (Session != -1 && !isStartAudio) {
								if (DEVID.startsWith("TW")) {
									JNI.AudioStart(Session, 1, 2, 0);
								} else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
									JNI.AudioStart(Session, 1, 2, 2);
								} else {
									JNI.AudioStart(Session, 1, 2, 1);
								}
								JNI.AudioSend(Session, 0);
								JNI.AudioMute(Session, 1);
								isStartAudio = true;
								if (isPick) {
									JNI.AudioSend(Session, 1);
									JNI.AudioMute(Session, 0);
								}
							}
							getInfos();
							if (!isDeInitPlay) {
								Log.i("url",
										"InitPlayThread--查询完锁的数量后再去更新锁的数量");
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_LOCK_NUM));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Countdown shown as "0M:SS" in countDownText. onTick runs on the thread that created the
	 * timer, which is the UI thread here.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			int min = 0;
			int sec = 0;
			// Example: 75,000 ms left gives 75 s, which is "01:15" in white. 7,000 ms left gives
			// "00:07" in red and makes the text clickable so the user can extend the call.
			long untilFinish = millisUntilFinished / 1000;
			if (untilFinish != 0) {
				min = (int) (untilFinish / 60);
				sec = (int) (untilFinish % 60);
			}
			StringBuffer str = new StringBuffer();
			str.append("0").append(min).append(":");
			if (sec < 10) {
				str.append("0").append(sec);
				if (min == 0) {
					countDownText.setTextColor(Color.RED);
					countDownText.setClickable(true);
				} else {
					countDownText.setTextColor(Color.WHITE);
					countDownText.setClickable(false);
				}
			} else {
				str.append(sec);
				countDownText.setTextColor(Color.WHITE);
				countDownText.setClickable(false);
			}
			countDownText.setText(str);
		}

		@Override
		public void onFinish() {
			Log.i("woan", "倒计时结束");
			// Both the ring timer and the call timer end here, so isTimeOver is set in both cases.
			isTimeOver = true;
			handler.sendMessage(handler.obtainMessage(MSG_WELOCME_HUNGUP));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("url", "initVencBuf--onResume");
		// JNI.initVencBuf runs on every resume, including returns from sub-screens.
		JNI.initVencBuf();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("url", "onPause");
		// Leaving an answered call exits the app, except when a sub-screen is open, the earpiece
		// proximity sensor is active, or the user chose the top-left exit.
		if (!isSetting && !isRegisteSensor && isPlayActivityAtive
				&& !isBackFromUser && isPick) {
			isPlayActivityAtive = false;
			Log.i("url", "onPause-exit()");
			MyApplication.getInstance().exit();
		}
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	/**
	 * Request body for the answered-status query: token, device id and Config.apptype.
	 */
	public static String getStrOfAnswer(String token, String devId) {
		String reqStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><token>%s</token>"
				+ "<devId>%s</devId><appType>%s</appType></REQ>";
		return String.format(reqStr, token, devId, Config.apptype);
	}

	public static String getStrOfSend(String resolution) {
		String reqStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><setResolution>%s</setResolution></REQ>";
		return String.format(reqStr, resolution);
	}

	/**
	 * Encoded length in bytes, or 0 if the charset name is unsupported. Example: "é" is 1 char but
	 * 2 bytes in UTF-8.
	 */
	@SuppressLint("NewApi")
	public static int getWordCountCode(String s, String code) {
		int length = 0;
		try {
			length = s.getBytes(code).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return length;
	}

	@Override
	public void onClick(View v) {
		// All clicks arrive on the UI thread. Anything that sends a device command starts its own
		// thread.
		switch (v.getId()) {
		case R.id.welcome_snap:
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel = null;
			}
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
			snap(WELCOME);
			break;
		case R.id.welcome_record:
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel = null;
			}
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
			record(WELCOME);
			break;
		// Opening settings pauses the call: earpiece state is released, the active timer is
		// cancelled, ringing and recording stop, and audio is muted. isSetting keeps
		// onPause/onStop from exiting while settings is open. onActivityResult undoes each of
		// these steps.
		case R.id.btn_setting:
			Intent setting;
			setting = new Intent(WoanPlayActivity.this, BellSettingActivity.class);
			if (mManager != null && !isSpeakOn) {
				try {
					if (localWakeLock != null)
						localWakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mManager.unregisterListener(WoanPlayActivity.this);
				isRegisteSensor = false;
			}
			if (!isSpeakOn) {
				stopSpeak();
			}
			isSetting = true;
			isPicked = true;
			// cancel keeps the timer object. start() in onActivityResult then runs it again from
			// its full length.
			if (isEnterSpeak) {
				if (countDownPlay != null) {
					countDownPlay.cancel();
				}
			} else {
				if (countDownPick != null) {
					countDownPick.cancel();
				}
			}
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel = null;
			}
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
			if (isRecord) {
				isRecord = false;
				JNI.stopRecord();
			}
			setting.putExtra("Session", Session);
			setting.putExtra("position", position);
			setting.putExtra("tfCard", tfCard);
			setting.putExtra("type", 2);
			setting.putExtra("connectSSID", connectSSID);
			setting.putExtra("DID", DID);
			setting.putExtra("sendNewBuff", sendNewBuff);
			setting.putExtra("sendNewCmd", sendNewCmd);
			setting.putExtra("VersionString", VersionString);
			setting.putExtra("isPermission", isPermission);
			JNI.AudioSend(Session, 0);
			JNI.AudioMute(Session, 1);
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));
			startActivityForResult(setting, 0);
			break;
		// Works only after connecting, when the spinner is gone. The button stays disabled until
		// MSG_CHANGE_SPEAKER re-enables it.
		case R.id.audevice_voice:
			if (progressBar.getVisibility() == View.GONE) {
				showLoading(getString(R.string.loading));
				audevice_voice.setClickable(false);
				isSpeakOn = !isSpeakOn;
				setSpeakerphoneOn(isSpeakOn);
			}
			break;
		case R.id.video_vga:
			video_hear.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					int cmd = 103;
					// Resolution request with command 103 on channel 3, using the XML byte length.
					// Only a reply containing <result>1</result> changes the ratio and resizes the
					// video area.
					String str = getStrOfSend("0");
					String result67 = JNI.cmdFromP2P(Session, 3, cmd, str,
							getWordCountCode(str, "UTF-8"));
					Log.i("url", "result67:" + result67);
					if (result67 != null
							&& result67.contains("<result>1</result>")) {
						BMP_HD_WIDTH = 640;
						BMP_HD_HEIGHT = 480;
						handler.sendMessage(handler.obtainMessage(MSG_CHANGE_RP));
						isVGA = true;
					}
				}
			}.start();
			break;
		case R.id.video_hd:
			video_hear.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					int cmd = 103;
					String str = getStrOfSend("1");
					String result67 = JNI.cmdFromP2P(Session, 3, cmd, str,
							getWordCountCode(str, "UTF-8"));
					Log.i("url", "result67:" + result67);
					if (result67 != null
							&& result67.contains("<result>1</result>")) {
						BMP_HD_WIDTH = 1280;
						BMP_HD_HEIGHT = 720;
						handler.sendMessage(handler.obtainMessage(MSG_CHANGE_RP));
						isVGA = false;
					}
				}
			}.start();
			break;
		// Toggles the stream: command 41 when it is on, 48 when it is off. isHear flips only on a
		// non-null reply.
		case R.id.video_switch:
			video_hear.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					if (isHear) {
						int cmd = 41;
						String str = "0";
						String result29 = sendCmd(cmd, str, 4);
						Log.i("woan", "result29:" + result29);
						if (result29 == null) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						} else {
							isHear = false;
							handler.sendMessage(handler.obtainMessage(MSG_NOT_HEAR));
						}
					} else {
						int cmd = 48;
						String str = "0";
						String result30 = sendCmd(cmd, str, 4);
						Log.i("woan", "result30:" + result30);
						if (result30 == null) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						} else {
							isHear = true;
							handler.sendMessage(handler.obtainMessage(MSG_HEAR));
						}
					}
				}
			}.start();
			break;
		// TW, AU and MLWADP devices use this button to toggle video. Other devices use it to open
		// the resolution picker, with the current choice greyed out and not clickable.
		case R.id.play_hear_linearlayout:
			if (DEVID.startsWith("TW") || DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
				new Thread() {
					public void run() {
						if (isHear) {
							int cmd = 41;
							String str = "0";
							String result29 = sendCmd(cmd, str, 4);
							Log.i("woan", "result29:" + result29);
							if (result29 == null) {
								handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							} else {
								isHear = false;
								handler.sendMessage(handler.obtainMessage(MSG_NOT_HEAR));
							}
						} else {
							int cmd = 48;
							String str = "0";
							String result30 = sendCmd(cmd, str, 4);
							Log.i("woan", "result30:" + result30);
							if (result30 == null) {
								handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							} else {
								isHear = true;
								handler.sendMessage(handler.obtainMessage(MSG_HEAR));
							}
						}
					}
				}.start();
			} else {
				if (isVGA) {
					video_vga.setTextColor(Color.GRAY);
					video_vga.setClickable(false);
					video_hd.setTextColor(Color.WHITE);
					video_hd.setClickable(true);
				} else {
					video_vga.setTextColor(Color.WHITE);
					video_vga.setClickable(true);
					video_hd.setTextColor(Color.GRAY);
					video_hd.setClickable(false);
				}
				if (video_hear.getVisibility() == View.VISIBLE) {
					video_hear.setVisibility(View.GONE);
				} else if (video_hear.getVisibility() == View.GONE) {
					video_hear.setVisibility(View.VISIBLE);
				}
			}
			break;
		// Toggles the loudspeaker/earpiece route. The button is disabled and a loading dialog
		// shown until MSG_CHANGE_SPEAKER reports the new route.
		case R.id.play_voice_linearlayout:
			showLoading(getString(R.string.loading));
			play_voice_linearlayout.setClickable(false);
			isSpeakOn = !isSpeakOn;
			setSpeakerphoneOn(isSpeakOn);
			break;
		case R.id.play_snap_linearlayout:
			snap(PLAY);
			break;
		case R.id.play_record_linearlayout:
			record(PLAY);
			break;
		// Same pause sequence as the settings button, but only the session is passed on.
		case R.id.set_time:
			Intent timeIntent = new Intent(WoanPlayActivity.this,
					CameraTimeSetActivity.class);
			if (mManager != null && !isSpeakOn) {
				try {
					if (localWakeLock != null)
						localWakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mManager.unregisterListener(WoanPlayActivity.this);
				isRegisteSensor = false;
			}
			if (!isSpeakOn) {
				stopSpeak();
			}
			isSetting = true;
			isPicked = true;
			if (isEnterSpeak) {
				if (countDownPlay != null) {
					countDownPlay.cancel();
				}
			} else {
				if (countDownPick != null) {
					countDownPick.cancel();
				}
			}
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel = null;
			}
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
			if (isRecord) {
				isRecord = false;
				JNI.stopRecord();
			}
			JNI.AudioSend(Session, 0);
			JNI.AudioMute(Session, 1);
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));
			timeIntent.putExtra("Session", Session);
			startActivityForResult(timeIntent, 0);
			break;
		case R.id.set_alarm:
			Intent alarmIntent = new Intent(WoanPlayActivity.this,
					CameraAlarmActivity.class);
			if (mManager != null && !isSpeakOn) {
				try {
					if (localWakeLock != null)
						localWakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mManager.unregisterListener(WoanPlayActivity.this);
				isRegisteSensor = false;
			}
			if (!isSpeakOn) {
				stopSpeak();
			}
			isSetting = true;
			isPicked = true;
			if (isEnterSpeak) {
				if (countDownPlay != null) {
					countDownPlay.cancel();
				}
			} else {
				if (countDownPick != null) {
					countDownPick.cancel();
				}
			}
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel = null;
			}
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
			if (isRecord) {
				isRecord = false;
				JNI.stopRecord();
			}
			JNI.AudioSend(Session, 0);
			JNI.AudioMute(Session, 1);
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));
			alarmIntent.putExtra("Session", Session);
			startActivityForResult(alarmIntent, 0);
			break;
		// Decline button. It offers the firmware update first when one was found, like the
		// slide-left decline.
		case R.id.decline:
			if (hadNewVersion) {
				updateDialog(MSG_FINISH_DECLINE);
			} else {
				showLoading(getString(R.string.play_exiting));
				handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4 * 1000);
				// deInitPlay会阻塞，放到子线程执行
				new Thread() {
					public void run() {
						deInitPlay();
						handler.sendEmptyMessage(MSG_FINISH_DECLINE);
					}
				}.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Resumes the call after any sub-screen, which are all started with request code 0.
		// Earpiece mode, audio, timers and the lock count are restored, and streaming is requested
		// again.
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("woan", "onActivityResult");
		// A lockNum of "-1" or an empty one from the sub-screen is ignored, keeping the current
		// layout.
		if (data != null) {
			lockNumber = data.getStringExtra("lockNum");
			Log.i("woan", "lockNumer" + lockNumber);
		}
		isSetting = false;
		// Back in earpiece mode, the proximity sensor is registered again.
		if (mManager != null && !isSpeakOn) {
			mManager.registerListener(WoanPlayActivity.this,
					mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
			isRegisteSensor = true;
		}
		if (!isSpeakOn) {
			startSpeak();
			if (DEVID.startsWith("CL")) {
				JNI.AudioSend(Session, 1);
				JNI.AudioMute(Session, 0);
			}
		} else {
			if (DEVID.startsWith("CL")) {
				JNI.AudioSend(Session, 0);
				JNI.AudioMute(Session, 0);
			}
		}
		// Non-CL devices always reopen both audio directions. For CL devices, sending is opened
		// only in earpiece mode.
		if (!DEVID.startsWith("CL")) {
			JNI.AudioSend(Session, 1);
			JNI.AudioMute(Session, 0);
		}
		// The timers were cancelled when the sub-screen opened, and start() restarts them from
		// full length. A missing ring timer is recreated with 30 s for ML…DP devices and 46 s for
		// others.
		if (isEnterSpeak) {
			if (countDownPlay != null) {
				if (!DEVID.startsWith("CL")) {
					countDownPlay.start();
				}
			} else {
				if (DEVID.startsWith("TW")) {
					countDownPlay = new MyCountDownTimer(111 * 1000, 1000);
				} else {
					countDownPlay = new MyCountDownTimer(121 * 1000, 1000);
				}
				if (!DEVID.startsWith("CL")) {
					countDownPlay.start();
				}
			}
		} else {
			if (countDownPick != null) {
				countDownPick.start();
			} else {
				if (DEVID.startsWith("ML") && DEVID.startsWith("DP", 4)) {
					countDownPick = new MyCountDownTimer(30 * 1000, 1000);
				} else {
					countDownPick = new MyCountDownTimer(46 * 1000, 1000);
				}
				countDownPick.start();
			}
		}
		switch (requestCode) {
		case 0:

			showLoading(getString(R.string.loading));
			new Thread() {
				public void run() {
					if (!TextUtils.isEmpty(lockNumber)
							&& !lockNumber.equals("-1")) {
						lockNum = lockNumber;
						handler.sendMessage(handler
								.obtainMessage(MSG_REFRESH_LOCKNUM));
					}
					Log.i("woan", "开始发送音视频命令");
					// Sends commands 49 then 48 to resume the stream. The loading dialog closes
					// only when 48 replies.
					int cmd = 49;
					String str = "0";
					String result31 = sendCmd(cmd, str, 4);
					Log.i("woan", "result31:" + result31);
					if (result31 == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}

					cmd = 48;
					str = "0";
					String result30 = sendCmd(cmd, str, 4);
					Log.i("woan", "result30:" + result30);
					if (result30 == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_LOADING_OK));
					}
				}
			}.start();
			break;
		default:
			break;
		}
	}

	// 改变音频播放的媒体类型
	private void setSpeakerphoneOn(final boolean on) {
		// Starts audio again with the prefix mode, then changes the route on a worker thread.
		if (DEVID.startsWith("TW")) {
			JNI.AudioStart(Session, 1, 2, 0);
		} else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
			JNI.AudioStart(Session, 1, 2, 2);
		} else {
			JNI.AudioStart(Session, 1, 2, 1);
		}
		new Thread() {
			@SuppressWarnings("rawtypes")
			public void run() {
				try {
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
					// setForceUse in android.media.AudioSystem is not public API, so it is found
					// by reflection. Any exception is logged, and MSG_CHANGE_SPEAKER is then not
					// posted.
					Class audioSystemClass = Class
							.forName("android.media.AudioSystem");
					Method setForceUse = audioSystemClass.getMethod(
							"setForceUse", int.class, int.class);
					// Loudspeaker: normal mode on the music stream, at its current volume.
					if (on) {
						Log.i("url", "setSpeakerphoneOn(true)");
						audioManager.setSpeakerphoneOn(true);
						setForceUse.invoke(null, 1, 1);
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								audioManager
										.getStreamVolume(AudioManager.STREAM_MUSIC),
								0);

					} else {
						// Earpiece: communication mode on API 21+ and in-call mode before that,
						// with the voice-call stream set to its maximum volume.
						audioManager.setSpeakerphoneOn(false);
						setForceUse.invoke(null, 0, 0);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							audioManager
									.setMode(AudioManager.MODE_IN_COMMUNICATION);
							Log.i("url", "Mode1="
									+ AudioManager.MODE_IN_COMMUNICATION);
						} else {
							audioManager.setMode(AudioManager.MODE_IN_CALL);
							Log.i("url", "Mode0="
									+ AudioManager.MODE_IN_CALL);
						}
						Log.i("url", "Mode=" + audioManager.getMode());
						setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						audioManager.setStreamVolume(
								AudioManager.STREAM_VOICE_CALL,
								audioManager
										.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
								0);
					}
					Message m = handler.obtainMessage(MSG_CHANGE_SPEAKER);
					m.obj = on;
					handler.sendMessage(m);
					Log.i("url", "setSpeakerphoneOn");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("url", "setSpeakerphoneOn error");
				}

			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two back presses within 3 seconds exit the app. The first press shows a hint and starts
		// a thread that resets the count.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backCount++;
			if (backCount == 1) {
				Toast.makeText(this, getString(R.string.more_exit_app),
						Toast.LENGTH_SHORT).show();
				new Thread() {
					public void run() {
						try {
							sleep(3 * 1000);
							handler.sendMessage(handler
									.obtainMessage(MSG_INITE_BACKCOUNT));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
			if (backCount == 2) {
				if (mp_wel != null) {
					mp_wel.stop();
					mp_wel.release();
					mp_wel = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
				isPlayActivityAtive = false;
				MyApplication.getInstance().exit();
			}
		} else {
			// Before an answer, when a system ringtone is playing, the volume keys adjust the ring
			// stream. In all other cases the key goes to the default handler. Other keys before an
			// answer are consumed and do nothing.
			if (isPick || mUri.equals("R.raw.doorbell")) {
				return super.onKeyDown(keyCode, event);
			} else {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					// 调低音量：
					audioManager.adjustStreamVolume(
							AudioManager.STREAM_RING,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// 调高音量：
					audioManager.adjustStreamVolume(
							AudioManager.STREAM_RING,
							AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				}
			}
		}
		return true;
	}

	/**
	 * Only sets flags and disables the button. The next H.264 frame in VideoData is converted and
	 * saved, and the result comes back as MSG_SNAP_SUCCESS or MSG_SNAP_FAILED.
	 */
	private void snap(int type) {
		SNAP_TYPE = type;
		if (SNAP_TYPE == WELCOME) {
			welcome_snap.setClickable(false);
		} else {
			play_snap_linearlayout.setClickable(false);
		}
		capture = true;
		videoCapture = false;
		isTakepic = true;

	}

	private void record(int type) {
		Log.i("url", "isRecord:" + isRecord);
		// A second press stops recording, and both timer-reset messages run so the timer stops in
		// whichever layout is showing.
		if (isRecord) {
			if (type == WELCOME) {
				welcome_record.setClickable(false);
			} else {
				play_record.setClickable(false);
			}
			isRecord = false;
			JNI.stopRecord();
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
			handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));
		} else {
			File file = new File(PATH_VIDEO_PHONE);
			if (!file.exists())
				file.mkdirs();
			SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
			java.sql.Date curDate = new java.sql.Date(
					System.currentTimeMillis());
			String str = formatter.format(curDate);
			// File name from the time of day. Example: a start at 14:37:05 records to "143705.avi"
			// in today's video folder.
			PATH_VIDEO_TEMP = PATH_VIDEO_PHONE + str;

			// The size comes from the last H.264 frame and is 0 before any frame arrived. A
			// non-zero return only posts MSG_RECORD_FAILED, which just logs.
			int ret = JNI.startRecord(PATH_VIDEO_TEMP + ".avi", nVideoWidth,
					nVideoHeight);
			if (ret == 0) {
				capture = true;
				videoCapture = true;
				isTakepic = true;
				isRecord = true;
				if (type == WELCOME) {
					welcome_record.setImageResource(R.drawable.record_press);
				} else {
					play_record.setImageResource(R.drawable.talking_recoed_press);
				}
				findViewById(R.id.linearLayout_timer).setVisibility(
						View.VISIBLE);
				tv_timer.setBase(SystemClock.elapsedRealtime());
				tv_timer.start();
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_RECORD_FAILED));
			}
		}
	}

	/**
	 * loading
	 * 
	 * @param msg
	 */
	private void showLoading(String msg) {
		if (!isFinishing()) {
			// The existing dialog is reused, so its text stays the one from when it was created.
			if (loadingDlg == null)
				loadingDlg = new LoadingDialog(this, msg);
			loadingDlg.show();
			// Any key dismisses the dialog and calls JNI.pauseCmd, which interrupts pending device
			// commands.
			loadingDlg.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (null != loadingDlg) {
						loadingDlg.dismiss();
						loadingDlg = null;
					}
					JNI.pauseCmd();
					return true;
				}
			});
		}
	}

	public void insert(final String time) {
		// Records the call time from the intent in the receive table on a worker thread. A null
		// time or "-1" is skipped.
		if (time != null && !time.equals("-1")) {
			Log.i("url", "保存到数据库中的时间=" + time);
			new Thread() {
				public void run() {
					SQLiteDatabase db = new PlayDatabaseHelper(
							getApplicationContext()).getWritableDatabase();
					final Refuse refuse = new Refuse();
					refuse.time = time;
					db.execSQL("INSERT INTO receive VALUES (NULL,?)",
							new Object[] { refuse.time });
					if (db != null) {
						db.close();
						db = null;
					}
				}
			}.start();
		}
	}

	/**
	 * Short 200 ms pulse as feedback when the call is answered.
	 */
	private void virbate() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// 振动200毫秒
		vibrator.vibrate(200);
	}

	/** 显示一个状态栏通知 */
	protected void noticeNewPush() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// On API 26+ a channel is required. Creating it again with the same id does not add a new
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("safa",
					"Cylatro",
					NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(channel);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(MyApplication.getAppContext(), "safa");
		} else {
			builder = new Notification.Builder(MyApplication.getAppContext());
		}
		builder.setSmallIcon(R.drawable.notification2);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.notification_large));
		builder.setTicker(getString(R.string.dont_pick_ticker));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(localName);
		builder.setContentText(getString(R.string.dont_pick_content));
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();
		// The ID comes from the current milliseconds, so each missed call gets its own
		// notification.
		int notificationID = (int) System.currentTimeMillis();
		manager.notify(notificationID, notification);
	}

	private BroadcastReceiver broadcastReceiver;
	private CheckOfflineReceiver checkOfflineReceiver;
	private IntentFilter intentFilter;
	private IntentFilter checkOfflineFilter;

	// 判断指定的Activity是否在最前端
	private boolean isForeground(Context context, String className) {
		// Compares the top activity of the top running task with className. An empty or null name
		// gives false.
		if (context == null || TextUtils.isEmpty(className))
			return false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (className.equals(cpn.getClassName()))
				return true;
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("url", "Play onStop");
		Log.i("url", "isRegisteSensor=" + isRegisteSensor);
		Log.i("url", "Play onStop isPlayActivityAtive=" + isPlayActivityAtive);

		// Same condition as onPause, so an answered call also exits when the screen stops being
		// visible.
		if (!isSetting && !isRegisteSensor && isPlayActivityAtive
				&& !isBackFromUser && isPick) {
			Log.i("url", "onStop-exit()");
			MyApplication.getInstance().exit();
		}
	}

	boolean isReconnect = false;

	/* Check离线的时候去重连的 */
	public void reConnectP2P() {
		// Called on the watchdog thread when P2PCheck returns -12 or -13. It tears down the
		// session, joins the connect threads without a timeout, then restarts the connect thread
		// for this mode. The new connect thread starts a fresh watchdog, and this watchdog is not
		// joined here because it is the calling thread.
		isReconnect = true;
		Log.i("url", "重新连接p2p");
		JNI.pauseCmd();
		Log.i("url", "JNI.pauseCmd()");
		Log.i("url", "close1 Session=" + Session);
		JNI.PPPPSetCallbackContext(null);
		JNI.AudioStop();
		isStartAudio = false;

		// Disconnecting first unblocks the connect threads waiting on the session, so the joins
		// below can return.
		if (Session >= 0) {
			JNI.P2PDisconnect(Session);
			Session = -1;
		}

		Log.i("url", "等待线程结束----");
		if (monitorInitPlayThread != null) {
			try {
				Log.i("url", "monitorInitPlayThread.join()");
				monitorInitPlayThread.join();
				monitorInitPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "monitorInitPlayThread.join()出错");
			}
			Log.i("url", "monitorInitPlayThread.join()结束");
		}

		if (initPlayThread != null) {
			try {
				Log.i("url", "initPlayThread在onDestroy执行...");
				initPlayThread.join();
				initPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (pickedPlayThread != null) {
			try {
				Log.i("url", "pickedPlayThread在onDestroy执行...");
				pickedPlayThread.join();
				pickedPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "pickedPlayThread.join()出错");
			}
		}
		JNI.pauseCmd();
		Log.i("url", "close2 Session=" + Session);
		if (Session >= 0) {
			JNI.P2PDisconnect(Session);
		}

		checkP2P = null;

		Log.i("url", "停止音视频线程----");
		if (isRecord) {
			isRecord = false;
			JNI.stopRecord();
			Log.i("url", "Play onDestroy stopRecord");
		}

		if (mAout != null) {
			mAout.release();
			mAout = null;
			Log.i("url", "Play onDestroy mAout.release()");
		}
		Log.i("url", "Play  Session" + Session);
		Log.i("url", "Play onDestroy P2PDisconnect");
		Log.i("url", "Play onDestroy checkP2P=" + checkP2P);
		Log.i("url", "Play onDestroy mAout=" + mAout);

		Log.i("url", "...重新连接Thread");
		// The callback context was cleared at the start and is set again before the new
		// connection.
		JNI.PPPPSetCallbackContext(WoanPlayActivity.this);
		if (!isFromMonitor) {
			if (initPlayThread == null) {
				initPlayThread = new InitPlayThread();
				initPlayThread.start();
			}
		} else {
			if (monitorInitPlayThread == null) {
				monitorInitPlayThread = new MonitorInitPlayThread();
				monitorInitPlayThread.start();
			}
		}
	}

	private void savePhotoImage(Bitmap bitmap) {
		File file = new File(PATH_CAPTURE_PHONE);
		if (!file.exists()) {
			file.mkdirs();
		}
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		java.sql.Date curDate = new java.sql.Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		// Snapshot file in today's pic folder, named HHmmss.png.
		String PATH_PHOTO_TEMP = PATH_CAPTURE_PHONE + str + ".png";
		// A grab requested by record only resets the flags and writes no file.
		if (videoCapture) {
			if (PATH_VIDEO_TEMP != null && !PATH_VIDEO_TEMP.equals("")) {
				try {
					videoCapture = false;
					capture = false;
				} catch (Exception e) {
					e.printStackTrace();
					videoCapture = false;
					capture = false;
				}
			}
		} else {
			if (capture) {
				try {
					FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					handler.sendMessage(handler.obtainMessage(MSG_SNAP_SUCCESS));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
				}
			}
		}
	}

	private void readPermissionHint() {
		// Shown when a snapshot could not be written.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setContentView(
					R.layout.dialog_storage_less_hint);
			dialog.getWindow().findViewById(R.id.login_txv_set)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
		}
	}

	/** 设备强制下线提示框 */
	private void finishHint(String hintText) {
		// Skipped while finishing or tearing down. The screen closes itself 1.5 seconds later
		// through MSG_DEVICE_OFFLINE_SHUT.
		if (!isFinishing() && !isDeInitPlay) {
			handler.sendEmptyMessageDelayed(MSG_DEVICE_OFFLINE_SHUT, 1500);
			mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setContentView(R.layout.dialog_device_offline);
			TextView hintTextView = (TextView) mDialog.getWindow().findViewById(
					R.id.hintText);
			hintTextView.setText(hintText);
		}
	}

	private void monitorfinishHint() {
		// Unlike finishHint, it waits for the user to confirm before closing.
		if (!isFinishing() && !isDeInitPlay) {
			mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setContentView(
					R.layout.dialog_device_offline_monitor);
			mDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
							handler.sendMessage(handler
									.obtainMessage(MSG_DEVICE_OFFLINE_SHUT));
						}
					});
		}
	}

	/** 无网络提示框 */
	private void netHint() {
		// Wi-Fi warning. Confirm keeps the call going and cancel exits the app.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setContentView(R.layout.dialog_network_tip);
			dialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
			dialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
			dialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							MyApplication.getInstance().exit();
						}
					});
		}
	}

	/**
	 * Ringtone URI string. "R.raw.doorbell" marks the bundled sound. onKeyDown checks it to decide
	 * whether the volume keys adjust the ring stream.
	 */
	String mUri = "";// 门铃声音

	// 初始化来电响铃
	private void startAlarm() {
		// The default ringtone is used when no custom one is saved. Any failure is logged and the
		// call rings silently.
		if (mp_wel == null) {
			SharedPreferences sp = getSharedPreferences("sanzhonghuichuang",
					Context.MODE_APPEND);
			mUri = sp.getString(
					"mCustomRingtone",
					RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
							.toString());
			Log.i("woan", "play mUri:" + mUri);
			try {
				if (!mUri.equals("R.raw.doorbell")) {
					mp_wel = new MediaPlayer();
					Uri uri_temp = Uri.parse(mUri);
					mp_wel.setDataSource(this, uri_temp);
					mp_wel.setAudioStreamType(AudioManager.STREAM_RING);
					mp_wel.setLooping(true);
					mp_wel.prepare();
					mp_wel.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.i("woan", "mp_wel == mp"
									+ (mp_wel == mp));
							if (mp_wel == mp) {
								mp_wel.start();
							}
						}
					});
				} else {
					// The bundled sound plays on the music stream, loops and starts at once.
					mp_wel = MediaPlayer.create(this, R.raw.doorbell);
					mp_wel.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp_wel.setLooping(true);
					mp_wel.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startSpeak() {
	}

	private void stopSpeak() {
	}

	/**
	 * Used by the talk slider for CL devices: sending on with playback muted; sliding back
	 * reverses both.
	 */
	private void AlarmStartSpeak() {
		JNI.AudioSend(Session, 1);
		JNI.AudioMute(Session, 1);
	}

	private void AlarmStopSpeak() {
		JNI.AudioSend(Session, 0);
		JNI.AudioMute(Session, 0);
	}

	@SuppressLint("NewApi")
	private static boolean isAECAailable() {
		return AcousticEchoCanceler.isAvailable();
	}

	@SuppressLint("NewApi")
	private static boolean isNSAvailable() {
		return NoiseSuppressor.isAvailable();
	}

	public AudioRecord recordAudio() {
		// 8kHz、单声道输入、16位PCM
		recBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Rounds up to whole 320-byte blocks and always adds one. Example: a minimum of 1280 gives
		// (1280 / 320 + 1) × 320 = 1600.
		recBufSize = (recBufSize / 320 + 1) * 320;
		if (recBufSize == AudioRecord.ERROR_BAD_VALUE) {
			handler.sendMessage(handler.obtainMessage(MSG_AUDIO_ERR));
			return null;
		}
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);// 生成PCM数据
		if (null != record && record.getState() == AudioRecord.STATE_INITIALIZED)
			return record;
		handler.sendMessage(handler.obtainMessage(MSG_AUDIO_ERR));
		return null;
	}

	/**
	 * Both the home key and the recent-apps key stop ringing and exit the app. deinit unregisters
	 * this receiver and sets it to null so it is not unregistered twice.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		// 监听Home键和最近使用程序键
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";// Home键
		String SYSTEM_HOME_KEY_LONG = "recentapps";// 最近使用程序键

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					Log.i("url", "表示按了home键,程序到了后台");
					if (mp_wel != null) {
						mp_wel.stop();
						mp_wel.release();
						mp_wel = null;
					}
					if (vibrator != null) {
						vibrator.cancel();
						vibrator = null;
					}
					MyApplication.getInstance().exit();
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					Log.i("url", "表示长按home键,显示最近使用的程序列表  ");
					if (mp_wel != null) {
						mp_wel.stop();
						mp_wel.release();
						mp_wel = null;
					}
					if (vibrator != null) {
						vibrator.cancel();
						vibrator = null;
					}
					MyApplication.getInstance().exit();
				}
			}
		}
	};

	/**
	 * Checks the session once per second until teardown or the end of the loop. -12 or -13 starts
	 * a reconnect. Three non-zero results in a row mean offline; a zero resets the count. Example:
	 * results -1, 0, -1, -1, -1 give counts 1, 0, 1, 2, 3, so offline is reported on the fifth
	 * check.
	 */
	private class CheckP2PSessionThread extends Thread {
		private boolean isRunning;
		private int count;

		public void run() {
			isRunning = true;
			count = 0;
			while (isRunning && !isDeInitPlay) {
				Log.i("url", "检查的JNI.P2PCheck(Session) =" + Session);
				int checkResult = JNI.P2PCheck(Session);
				Log.i("url", "离线 checkResult =" + checkResult);
				if (checkResult == -12 || checkResult == -13) {
					reConnectP2P();
					isRunning = false;
					break;
				}
				if (checkResult != 0) {
					count++;
				} else {
					count = 0;
				}
				if (count < 3) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.i("url", "检测到三次不正常的连接");
					handler.sendMessage(handler.obtainMessage(MSG_DEVICE_OFFLINE));
					break;
				}
			}
		}
	}

	/**
	 * Sends command 86 with the gate index. Reply "1" means opened, any other reply means failed,
	 * and null posts MSG_LOGIN_FAIL.
	 */
	private class UnlockRunnable implements Runnable {
		private String index;

		public UnlockRunnable(String index) {
			this.index = index;
		}

		public void run() {
			int cmd = 86;
			String str = index;
			String result = sendCmd(cmd, str, 3);
			Log.i("woan", "sendUnlockCmd index" + index + "result" + result);
			if (result == null) {
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			} else {
				if (result.equals("1")) {
					handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_SUCCESS));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_FAILED));
				}
			}
		}
	};

	/**
	 * For AU devices, asks the server every 2 seconds whether another user answered, until this
	 * user answers or teardown starts.
	 */
	private class CheckAUisPickedThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!isPick && !isDeInitPlay) {
				if (DEVID.startsWith("AU")) {
					int checkResult = checkPicked();
					Log.i("url", "CheckisPickedThread with AU:" + checkResult);
					if (checkResult == 1) {
						handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
						Log.i("url", "MSG_SOMEBODY_WATCH3");
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Polls the device every 2 seconds with command 104 on channel 5. A reply containing
	 * <talk>1</talk> means another user answered: video is stopped with commands 41 and 50 and the
	 * screen closes as already watched.
	 */
	private class CheckisPickedThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (!isPick && !isDeInitPlay) {
				String result68 = JNI.cmdFromP2P(
						Session, 5, 104, "0", 1);
				Log.i("url", "result68:" + result68);
				if (result68 != null && result68.contains("<talk>1</talk>")) {
					// 被接听
					int cmd = 41;
					String str = "0";
					String stopVedio = sendCmd(cmd, str, 4);
					Log.i("url", "stopVedio" + stopVedio);
					if (stopVedio == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						return;
					} else {
						cmd = 50;
						str = "0";
						String stopAuto = sendCmd(cmd, str, 4);
						Log.i("url", "stopAuto" + stopAuto);
						if (stopAuto == null) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							return;
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
						}
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void deInitPlay() {
		// Setting these flags first ends the watchdog and polling loops, and makes the connect
		// threads skip their remaining steps before deinit joins them. The call blocks, so it is
		// always called from a worker thread here.
		isDeInitPlay = true;
		isPlayActivityAtive = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != progressBar)
					progressBar.setVisibility(View.GONE);
			}
		});
		deinit();
	}

	public void deinit() {
		// Teardown in dependency order: pending commands are interrupted, recording stops, the
		// native callback is cleared, audio stops, the loudspeaker route is restored, the session
		// is disconnected and P2P deinitialised. Then receivers, the service, the sensor, ringing
		// and timers are released. Finally the threads are joined and the decoder is released.
		// onDestroy skips it when isDeInitPlay is already true.
		isDeInitPlay = true;
		// 先停止音视频接受
		JNI.pauseCmd();
		Log.i("url", "JNI.pauseCmd()");
		Log.i("url",
				"Play onDestroy----------------------------------------------");
		Log.i("url", "先断开Session(P2PDisconnect),再断开服务器连接(P2PDeinit)");
		Log.i("url", "停止音视频线程----");
		if (isRecord) {
			isRecord = false;
			JNI.stopRecord();
			Log.i("url", "Play onDestroy stopRecord");
		}
		JNI.PPPPSetCallbackContext(null);
		JNI.AudioStop();
		isStartAudio = false;
		if (!isSpeakOn)
			setSpeakerphoneOn(true);
		Log.i("url", "close1 Session=" + Session);
		if (Session >= 0) {
			JNI.P2PDisconnect(Session);
			Session = -1;
		}
		int ret = JNI.P2PDeinit();
		Log.i("url", "P2PDeinit ret=" + ret);

		Log.i("url",
				"资源释放,Dialog销毁,停止服务,注销接受者,cancelCallback----");
		// Receiver fields are set to null after unregistering, so a second deinit does not
		// unregister them again.
		if (checkOfflineReceiver != null) {
			if (checkOfflineReceiver.mDialog != null) {
				checkOfflineReceiver.mDialog.dismiss();
				checkOfflineReceiver.mDialog = null;
			}
			unregisterReceiver(checkOfflineReceiver);
			checkOfflineReceiver = null;
		}
		if (null != broadcastReceiver) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (null != mHomeKeyEventReceiver) {
			unregisterReceiver(mHomeKeyEventReceiver);
			mHomeKeyEventReceiver = null;
		}
		try {
			stopService(new Intent(WoanPlayActivity.this, Net_Service.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!isSpeakOn && null != mManager) {
				if (null != localWakeLock) {
					localWakeLock.release();
					localWakeLock = null;
				}
				mManager.unregisterListener(this);
				isRegisteSensor = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mp_wel != null) {
			mp_wel.stop();
			mp_wel.release();
			mp_wel = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}

		if (countDownPlay != null) {
			countDownPlay.cancel();
			countDownPlay = null;
		}
		if (countDownPick != null) {
			countDownPick.cancel();
			countDownPick = null;
		}
		Log.i("url", "等待线程结束----");
		// Connect threads get bounded joins of 1.2, 3 and 3 seconds. The update check and the
		// watchdog are joined without a limit; the watchdog exits because isRunning and
		// isDeInitPlay are now false.
		if (monitorInitPlayThread != null) {
			try {
				Log.i("url", "monitorInitPlayThread.join()");
				monitorInitPlayThread.join(1200);
				monitorInitPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "monitorInitPlayThread.join()出错");
			}
			Log.i("url", "monitorInitPlayThread.join()结束");
		}
		if (initPlayThread != null) {
			try {
				Log.i("url", "initPlayThread在onDestroy执行...");
				initPlayThread.join(3000);
				initPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (pickedPlayThread != null) {
			try {
				Log.i("url", "pickedPlayThread在onDestroy执行...");
				pickedPlayThread.join(3000);
				pickedPlayThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "pickedPlayThread.join()出错");
			}
		}
		JNI.pauseCmd();
		Log.i("url", "close2 Session=" + Session);
		if (Session >= 0) {
			JNI.P2PDisconnect(Session);
		}
		if (updateCheckThrad != null) {
			try {
				updateCheckThrad.join();
				updateCheckThrad = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "updateCheckThrad.join()出错");
			}
		}
		if (checkP2P != null) {
			checkP2P.isRunning = false;
			try {
				checkP2P.join();
				Log.i("url", "Play checkP2P.join()");
				checkP2P = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i("url", "checkP2P.join()出错");
			}
		}
		Log.i("url", "Play  Session" + Session);
		Log.i("url", "Play onDestroy P2PDisconnect");
		Log.i("url", "Play onDestroy checkP2P=" + checkP2P);
		Log.i("url", "Play onDestroy mAout=" + mAout);
		// The decoder is released last, after every thread that could deliver frames has been
		// joined.
		JNI.DecodeRelease();
		Log.i("url", "Play onDestroy DecodeRelease");
	}

	@Override
	protected void onDestroy() {
		// If no exit path ran deInitPlay, teardown runs here on the UI thread.
		super.onDestroy();
		if (!isDeInitPlay) {
			deinit();
		}
		Log.i("url", "release图片");
		try {
			if (slideToPickView != null) {
				slideToPickView.release();
				slideToPickView = null;
			}
			if (slideView_speak != null) {
				slideView_speak.release();
				slideView_speak = null;
			}
			if (single_gate != null) {
				single_gate.release();
				single_gate = null;
			}
			if (big_gate != null) {
				big_gate.release();
				big_gate = null;
			}
			if (small_gate != null) {
				small_gate.release();
				small_gate = null;
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("url",
				"onDestroy()-end-----------------------------------------------");
		if (null != loadingDlg) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		Log.i("url", "removeCallbacksAndMessages");
		// Removes any queued delayed finish message so it cannot run after destruction.
		handler.removeCallbacksAndMessages(null);
		if (!isGoBackHome) {
			Log.i("url", "System.exit(0)");

		}
	}

	@Override
	public void finish() {
		// The zoom transition is used on every exit except the top-left button.
		super.finish();
		if (!isBackFromUser) {
			try {
				overridePendingTransition(R.anim.zoom_enter, R.anim.my_scale_action);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (localWakeLock != null && values != null
				&& event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A proximity value of 0 means near: the wake lock turns the screen off. Any other
			// value releases it. setReferenceCounted(false) makes one release drop every acquire.
			if (values[0] == 0.0D) {// 贴近手机
				Log.i("url", "贴近手机");
				if (!localWakeLock.isHeld()) {
					localWakeLock.acquire();
				}
			} else {// 远离手机
				Log.i("url", "远离手机");
				if (localWakeLock.isHeld()) {
					localWakeLock.setReferenceCounted(false);
					localWakeLock.release();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Firmware dialog shown before exiting. type is MSG_FINISH_TOP_LEFT or MSG_FINISH_DECLINE and
	 * selects the exit. oldVersion must be non-null; it is whenever hadNewVersion is true.
	 */
	public void updateDialog(final int type) {
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.getWindow().setContentView(R.layout.dialog_firm_update);
			final TextView current_firm_version = (TextView) dialog
					.getWindow().findViewById(R.id.current_firm_version);
			TextView lastest_firm_version = (TextView) dialog.getWindow()
					.findViewById(R.id.lastest_firm_version);
			current_firm_version.setText(getString(R.string.current_firm_version)
					+ oldVersion.trim());
			if (!TextUtils.isEmpty(newVersion)) {
				lastest_firm_version.setText(getString(R.string.lastest_firm_version)
						+ newVersion.trim());
			} else {
				lastest_firm_version.setText(getString(R.string.lastest_firm_version)
						+ getString(R.string.no_new_version));
			}
			dialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							// Cancel skips the update and exits through the usual teardown.
							if (type == MSG_FINISH_TOP_LEFT) {
								showLoading(getString(R.string.play_exiting));
								handler.sendEmptyMessageDelayed(
										MSG_FINISH_TOP_LEFT, 4 * 1000);
								// deInitPlay会阻塞，放到子线程执行
								new Thread() {
									public void run() {
										deInitPlay();
										handler.sendEmptyMessage(MSG_FINISH_TOP_LEFT);
									}
								}.start();
							} else {
								showLoading(getString(R.string.play_exiting));
								handler.sendEmptyMessageDelayed(
										MSG_FINISH_DECLINE, 4 * 1000);
								// deInitPlay会阻塞，放到子线程执行
								new Thread() {
									public void run() {
										deInitPlay();
										handler.sendEmptyMessage(MSG_FINISH_DECLINE);
									}
								}.start();
							}

						}
					});
			final TextView login_txv_sure = (TextView) dialog.getWindow()
					.findViewById(R.id.login_txv_sure);
			// The confirm label offers the update only when newVersion is present, differs from
			// oldVersion and compares higher.
			if (!TextUtils.isEmpty(newVersion)
					&& !oldVersion.trim().equals(newVersion.trim())
					&& McSettingActivity.compareVersion(oldVersion, newVersion) < 0) {
				login_txv_sure.setText(getString(R.string.ipcupdate_xml_sure));
			} else {
				login_txv_sure.setText(getString(R.string.tip_ok));
			}
			login_txv_sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Confirm sends command 52 only for a newer version. MSG_SHOW_UPDATE_RESULT
					// then shows the result and exits by type. Otherwise it only closes the
					// dialog.
					if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion)
							&& McSettingActivity.compareVersion(oldVersion, newVersion) < 0) {
						showLoading(getString(R.string.updating));
						new Thread() {
							public void run() {
								int cmd = 52;
								String str = "0";
								updateResult = sendCmd(cmd, str, 4);
								Message m = handler
										.obtainMessage(MSG_SHOW_UPDATE_RESULT);
								m.arg1 = type;
								handler.sendMessage(m);
							}
						}.start();
					}
					dialog.dismiss();
				}
			});
		}
	}

	/** 生成查询最新固件版本的xml */
	public static String getStrOfversion(String devid) {
		// Request body for the latest-version query; only the device id.
		String reqStr = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(reqStr, devid);
	}

	/**
	 * Returns -1 when <result> or <version> does not appear exactly once, the result code when it
	 * is non-zero, and 0 after storing newVersion. A parse exception also returns 0 and leaves
	 * newVersion unchanged.
	 */
	private int parseVersionXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			// result
			NodeList nodelist = root.getElementsByTagName("result");
			if (nodelist.getLength() != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue()
					.toString());
			if (res != 0)
				return res;
			NodeList versionList = root.getElementsByTagName("version");
			if (versionList.getLength() != 1)
				return -1;
			Element versionElement = (Element) versionList.item(0);
			newVersion = versionElement.getFirstChild().getNodeValue().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** 显示将设备设置为admin的对话框 */
	private void showAdminDialog(final String devId) {
		// Confirm runs the same pause sequence as the settings button, then opens settings with
		// modifypwd set.
		if (!isFinishing()) {
			final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
					this).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setContentView(
					R.layout.dialog_floatwindow_default_admin);
			dialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							if (mManager != null && !isSpeakOn) {
								try {
									if (localWakeLock != null)
										localWakeLock.release();
								} catch (Exception e) {
									e.printStackTrace();
								}
								mManager.unregisterListener(WoanPlayActivity.this);
								isRegisteSensor = false;
							}
							if (!isSpeakOn) {
								stopSpeak();
							}
							isSetting = true;
							isPicked = true;
							if (isEnterSpeak) {
								if (countDownPlay != null) {
									countDownPlay.cancel();
								}
							} else {
								if (countDownPick != null) {
									countDownPick.cancel();
								}
							}
							if (mp_wel != null) {
								mp_wel.stop();
								mp_wel.release();
								mp_wel = null;
							}
							if (vibrator != null) {
								vibrator.cancel();
								vibrator = null;
							}
							if (isRecord) {
								isRecord = false;
								JNI.stopRecord();
							}
							Intent intent = new Intent(WoanPlayActivity.this,
									BellSettingActivity.class);
							intent.putExtra("modifypwd", true);
							intent.putExtra("Session", Session);
							intent.putExtra("position", position);
							intent.putExtra("tfCard", tfCard);
							intent.putExtra("type", 2);
							intent.putExtra("connectSSID", connectSSID);
							intent.putExtra("DID", DID);
							intent.putExtra("sendNewBuff", sendNewBuff);
							intent.putExtra("sendNewCmd", sendNewCmd);
							intent.putExtra("VersionString", VersionString);
							intent.putExtra("isPermission", isPermission);
							startActivityForResult(intent, 0);
						}
					});

		}
	}
}
