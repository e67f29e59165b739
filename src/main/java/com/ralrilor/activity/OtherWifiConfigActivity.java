/*
 * Pairs a device with the phone's Wi‑Fi. It joins the device's open access point, then broadcasts
 * the server address, the SSID and the password over UDP until the device acknowledges each one.
 * Afterwards it returns the phone to its earlier Wi‑Fi state, asks for the device password,
 * registers the device with the server and reloads the device list into the local database and
 * Config.woanDeviceList. Background threads do every wait and network call and report outcomes as
 * message codes to handler, which runs on the UI thread, updates the animation and text, and
 * starts the next stage. The stages must run in this order because each needs a field the previous
 * one filled: wcgID, then a2Result and DevIDKey, then password.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All flow state lives in fields shared between the UI thread and the worker threads. Those
 * written by one thread and polled by another are volatile.
 */
public class OtherWifiConfigActivity extends Activity
{
    /**
     * Codes that worker threads post to handler. Some cases only forward to another code, so each
     * final screen is drawn in a single case.
     */
    private static final int MSG_CONNECT_OK = 1;// 连接上设备AP
    private static final int MSG_CONNECT_SUCCESS = 2;// 设备WiFi配置成功
    private static final int MSG_CONNECT_FAIL = 3;// 设备WiFi配置失败
    private static final int MSG_RECONNECT_WIFI_SUCCESS = 4;// 重新连接手机WiFi
    private static final int MSG_PERMISSION_HINT = 5;  //wifi权限提示
    private static final int MSG_CONNECT_VisitdoorAP_TIMEOUT = 6;  //连接visitdoor-AP超时
    private static final int MSG_IMEI_ERR = 7;  //szImei不存在
    private static final int MSG_TMS_ERR = 8;  //TMS服务器没有初始化
    private static final int MSG_LOGIN_ERR = 9;  //服务器无响应
    private static final int MSG_ADD_ALREADY = 10;  //设备已存在
    private static final int MSG_ADD_PWD_ERR = 11;  //密码错误
    private static final int MSG_ADD_SUCCESS = 12;  //添加设备成功
    private static final int MSG_LOGIN_SUCCESS = 13;//成功获取设备列表
    private static final int MSG_LOGIN_FAIL = 14;//重新连接手机WiFi失败
    private static final int MSG_INPUT_PWD = 15;//开始输入设备密码
    private static final int MSG_HAD_ADD = 16;//设备已添加

    /**
     * Assigned anew in parseXmlGetDevice on every successfully parsed device list. Being static,
     * it outlives this activity.
     */
    public static DeviceListDatabaseHelper dbHelper;

    /**
     * Thread that joins the device AP. It is started from onCreate, and again from
     * onActivityResult after the permission page.
     */
    private ApConnectThread mApConnectThread;

    /**
     * Counts the 3‑second waits in ApConnectThread. At 20, about one minute, the attempt ends with
     * the timeout message.
     */
    private int connectVisitdoorAPTimeOut=0;

    /**
     * Counts the 200 ms rounds in sendWifiInfosThread. At 200, about 40 seconds, handler receives
     * MSG_CONNECT_FAIL.
     */
    private int peiziTimeOut=0;

    private ImageView image;
    private TextView note;
    private String type;

    private Button success;

    /**
     * Set once a final screen is shown, so onWindowFocusChanged stops restarting the connecting
     * animation.
     */
    private boolean isAnimSuccess=false;

    private WifiManager wifiManager=null;

    /**
     * Set by WifiReceiver when the phone reports a connection to the device AP. ApConnectThread
     * needs this and a true enableNetwork result before it reports success.
     */
    private boolean isConnectedAP=false;
    /**
     * -1000 means no network id for the device AP is known yet. Once ApConnectThread has looked it
     * up or added it, later rounds reuse it.
     */
    private int wcgID=-1000;
    /**
     * Network id the phone was on when Wi‑Fi was already enabled at start. The restore steps
     * re-enable this network.
     */
    private int oldId=0;

    /**
     * False when Wi‑Fi was off on entry and this activity switched it on. The restore steps then
     * switch Wi‑Fi off instead of re-enabling oldId.
     */
    private boolean isOpenWiFi=true;

    /**
     * Filled from the password dialog. It is sent in the add request and stored as localKey for
     * newly listed devices.
     */
    private String password;   //设备密码
    /**
     * Device counter kept in preferences under deviceCount. getDeviceList reloads it,
     * parseXmlGetDevice numbers default names from it, and MSG_LOGIN_SUCCESS stores it plus one.
     */
    private int deviceCount=0;
    /**
     * Only the two success screens set this, and it makes onSuccess open HomeActivity.
     */
    private boolean isAddSuccess=false;

    /**
     * Created on the main thread, so every case runs on the UI thread and may touch views; workers
     * only post codes. Error codes show a toast and then forward to MSG_CONNECT_FAIL, which draws
     * the single failure screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler =new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_OK:
                    Log.i("url","连接Visitdoor-AP成功！发送Wifi账户密码");
                    sendWifiInfos();
                    break;
                case MSG_CONNECT_SUCCESS:
                    Log.i("url","配置设备WiFi成功！");
                    // Stops the listener loop and closes its socket, which also ends a blocked
                    // receive, before the phone switches back to its own network.
                    isReceive=false;
                    if(socket!=null){
                        socket.close();
                    }
                    reConnectWiFi();
                    break;
                case MSG_CONNECT_FAIL:
                    // The failure screen stops the listener, enables the button, and replaces the
                    // animation with the failure image and hint. The cast is guarded because the
                    // background may not be an AnimationDrawable when this runs.
                    isReceive=false;
                    if(socket!=null){
                        socket.close();
                    }
                    isAnimSuccess=true;
                    success.setClickable(true);
                    Log.i("url","MSG_CONNECT_FAIL！");
                    showLoading(getString(R.string.apwifipwd_setERR));
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);
                    // Returns the phone to its state on entry: Wi‑Fi switched off again if this
                    // activity turned it on, otherwise network oldId re-enabled.
                    if(!isOpenWiFi){
                        if(wifiManager.isWifiEnabled()){
                            boolean ret=wifiManager.setWifiEnabled(false);
                            Log.i("url","关闭WiFi= "+ret);
                        }
                    }else{
                        boolean res=wifiManager.enableNetwork(oldId, true);
                        Log.i("url", "res= " + res);
                    }
                    break;
                case MSG_RECONNECT_WIFI_SUCCESS:
                    isAnimSuccess=true;
                    success.setClickable(true);
                    Log.i("url","重新连接手机WiFi成功！");
                    showLoading(getString(R.string.apwifipwd_setOK2));
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_success));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    // Lets the button lead to HomeActivity. This case ends both the fresh-add and
                    // the wrong-password paths.
                    isAddSuccess=true;
                    break;
                case MSG_PERMISSION_HINT:
                    wifiPermissionHint();
                    break;
                case MSG_CONNECT_VisitdoorAP_TIMEOUT:
                    // Mirrors the failure screen, but no listener socket exists yet at this stage
                    // and the failure hint stays hidden.
                    isAnimSuccess=true;
                    success.setClickable(true);
                    Log.i("url"," 手机连接Visitdoor-AP超时！搜索设备超时！");
                    showLoading(getString(R.string.search_device_timeout));
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    if(!isOpenWiFi){
                        if(wifiManager.isWifiEnabled()){
                            boolean ret=wifiManager.setWifiEnabled(false);
                            Log.i("url","关闭WiFi= "+ret);
                        }
                    }else{
                        boolean res=wifiManager.enableNetwork(oldId, true);
                        Log.i("url", "res= " + res);
                    }
                    break;
                case MSG_IMEI_ERR:
                    // Raised by addOtherDevice when szImei is missing or empty.
                    Toast.makeText(OtherWifiConfigActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                case MSG_TMS_ERR:
                    // Raised by addOtherDevice when TMS_IP is missing.
                    Toast.makeText(OtherWifiConfigActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                case MSG_LOGIN_ERR:
                    // Raised when the server gives no reply or the device list cannot be parsed.
                    Toast.makeText(OtherWifiConfigActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                // Reached from reConnectWiFiThread when the id is already in
                // Config.woanDeviceList, or from addOtherDevice when the server answers 2.
                case MSG_ADD_ALREADY:
                    Toast.makeText(OtherWifiConfigActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_HAD_ADD));//跳过重连手机WiFi，直接跳到成功页面
                    break;
                case MSG_ADD_PWD_ERR:
                    // addSuccessTepy picks the toast that MSG_LOGIN_SUCCESS shows: 3 gives
                    // password_err and 0 gives device_add. Both still refresh the device list, and
                    // addOtherDevice sends every result other than 0 and 2 here.
                    addSuccessTepy=3;
                    getDeviceList();
                    break;
                case MSG_ADD_SUCCESS:
                    addSuccessTepy=0;
                    getDeviceList();
                    break;
                case MSG_INPUT_PWD:
                    // DevIDKey was set by sendWifiInfosThread before MSG_CONNECT_SUCCESS, so the
                    // dialog shows the id the device reported.
                    dialog(DevIDKey);
                    break;
                case MSG_HAD_ADD:
                    isAnimSuccess=true;
                    success.setClickable(true);
                    Log.i("url","重新连接手机WiFi成功！");
                    // Same success screen as MSG_RECONNECT_WIFI_SUCCESS, but the text says the
                    // device already exists.
                    showLoading(getString(R.string.device_exist));
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_success));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    isAddSuccess=true;
                    break;
                case MSG_LOGIN_SUCCESS:
                    // Only codes 0 and 3 have a toast. For example, after MSG_ADD_PWD_ERR the user
                    // sees password_err but still lands on the success screen.
                    if(addSuccessTepy==0){
                        Toast.makeText(OtherWifiConfigActivity.this, R.string.device_add, Toast.LENGTH_SHORT).show();
                    }
                    if(addSuccessTepy==3) {
                        Toast.makeText(OtherWifiConfigActivity.this, R.string.password_err, Toast.LENGTH_SHORT).show();
                    }
                    // deviceCount was just reloaded from preferences by getDeviceList, so a stored
                    // 2 is written back as 3.
                    deviceCount=deviceCount+1;
                    SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("deviceCount",deviceCount);
                    editor.commit();
                    handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
                    break;
                case MSG_LOGIN_FAIL:
                    Toast.makeText(OtherWifiConfigActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
            }
        };
    };

    /**
     * Loop flag of the UDP listener thread. It is cleared on success, on failure and in onDestroy.
     */
    private volatile boolean isReceive=true;
    /**
     * a2Result, a3Result and a4Result are written by the listener thread and polled every 200 ms
     * by sendWifiInfosThread. A non-null value means the device answered that step.
     */
    private volatile String a2Result=null;   //设备ID
    private volatile String a3Result=null;  //发送设备端wifi账户
    private volatile String a4Result=null;  //发送设备端wifi密码
    /**
     * Each thread is started at most once; the null checks in sendWifiInfos and reConnectWiFi
     * guard this, and onDestroy stops whichever exist.
     */
    sendWifiInfosThread sendWifiInfosThread =null;
    reConnectWiFiThread reConnectWiFiThread =null;

    /**
     * Password dialog, also dismissed in onDestroy and after the network settings detour in
     * onActivityResult.
     */
    private AlertDialog mDialog=null;
    private int addSuccessTepy;
    /**
     * Full id from the device reply. Its first 16 characters identify the device in
     * Config.woanDeviceList and in the time zone request.
     */
    private String DevIDKey;
    /**
     * SSID and PWD come from the intent extras in onCreate and are broadcast to the device as
     * steps 0xa3 and 0xa4.
     */
    private static String SSID=null ;  //WiFi账户
    private static String PWD=null ;  //WiFi密码
    /**
     * Listener socket on port 10242. The UI thread closes it to end the listener.
     */
    private MulticastSocket socket;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen, reads the target network from the intent, makes sure Wi‑Fi is on, and
        // starts joining the device AP.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_other_wifi_config);
        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= 19) {
            // From Lollipop on, content is drawn under a transparent status bar. On API 19 and 20
            // a translucent status bar is requested instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // The layout now starts at the top edge, so the title bar is pushed down by the status bar
        // height.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);
        MyApplication.getInstance().addActivity(this);
        type=getIntent().getStringExtra("type");
        PWD=getIntent().getStringExtra("PWD");
        SSID=getIntent().getStringExtra("SSID");
        initView();
        wifiManager=(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.i("url","初始化wifiManager= "+wifiManager);
        // If Wi‑Fi is off, this turns it on and records that it was off. A false return from
        // setWifiEnabled is treated as a missing permission and shows the hint dialog instead of
        // connecting.
        if(!wifiManager.isWifiEnabled()){
            isOpenWiFi=false;
            boolean ret=wifiManager.setWifiEnabled(true);
            Log.i("url","开启WiFi= "+ret);
            if(!ret){
                handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
            }else{
                showLoading(getString(R.string.connecting_device));
                mApConnectThread =new ApConnectThread();
                mApConnectThread.start();
            }
        }else{
            // With Wi‑Fi already on, the current network id is kept in oldId so the phone can
            // return to it afterwards.
            oldId=wifiManager.getConnectionInfo().getNetworkId();
            Log.i("url","oldId= "+oldId);
            showLoading(getString(R.string.connecting_device));
            mApConnectThread =new ApConnectThread();
            mApConnectThread.start();
        }
    }

    /**
     * Sends the phone's UTC offset for devID to the server on its own thread. It makes up to five
     * tries and stops at the first reply whose result is 0, then clears PUSH_TIME. Nothing is sent
     * when TMS_IP is absent.
     */
    private void sendTimeZoneThread(final String devID){
        new Thread(){
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (tms_ip != null) {
                    double utc = getDateTimeZone();
                    // Offsets above 12 are folded to -11, so 13 and 14 both become -11. Other
                    // values, including half hours such as 5.5, pass unchanged.
                    if (utc > 12) {utc = -11;}

                    String xmlstr = getStrOfTimeZone(devID,utc);
                    Log.i("url", "发送时区xmlstr" + xmlstr);
                    // Each try sends the same XML with command 0xc9. A null reply, or a result
                    // other than 0, leads to the next try.
                    char cmd = 0xc9;
                    for (int t = 0; t < 5; t++) {
                        String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                        Log.i("url", "发送时区result" + result);
                        if (result != null) {
                            int parseResult = parseXml(result);
                            Log.i("url", "发送时区parseResult" + parseResult);
                            if (parseResult == 0) {

                                Editor editor = sharedPreferences.edit();
                                editor.putString("PUSH_TIME", null);
                                editor.commit();
                                break;
                            }

                        }
                    }
                }
            };
        }.start();
    }

    /**
     * Returns the integer inside the single result element of the reply. For
     * <RES><result>0</result></RES> it returns 0. Zero or several result elements, non-numeric
     * text or any parse error give -1.
     */
    private int parseXml(String xmlStr) {
        int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size == 1) {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the default time zone's offset at this moment in hours, daylight saving included;
     * for example, 19,800,000 ms gives 5.5. The value 8 is returned only when the lookup throws.
     */
    private double getDateTimeZone() {
        double offsetFromUtc = 8; //Default
        try {
            Date now = new Date();
            TimeZone tz = TimeZone.getDefault();
            offsetFromUtc = tz.getOffset(now.getTime()) / (1000.0 * 60 * 60);
            Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offsetFromUtc;
    }


    /**
     * The id is HTML-escaped. utc is printed through %s, so 8 appears as 8.0 and 5.5 as 5.5.
     */
    public String getStrOfTimeZone(String devid, Double utc) {
        String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><utc>%s</utc><appType>%s</appType></REQ>";
        return String.format(format, TextUtils.htmlEncode(devid),utc, Config.apptype);
    }

    private void initView(){
        image=(ImageView)findViewById(R.id.img_connect_wifi);
        note=(TextView)findViewById(R.id.connect_note);
        success=(Button)findViewById(R.id.connect_success);
        // The button stays inert until a final screen makes it clickable.
        success.setClickable(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change before a final screen reloads the frame animation and starts it
        // looping. Later changes leave the result image alone.
        if(!isAnimSuccess)
        {
            image.setBackgroundResource(R.drawable.wifi_connect);
            AnimationDrawable anim = (AnimationDrawable)image.getBackground();
            anim.setOneShot(false);
            anim.start();
        }
    }

    public void goBack(View view)
    {
        finish();
    }

    /**
     * After a successful add, HomeActivity is opened with CLEAR_TOP, so activities above an
     * existing HomeActivity are closed. In every case this activity finishes.
     */
    public void onSuccess(View view)
    {
        if(isAddSuccess){
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, com.ralrilor.activity.HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener flag and closes the socket so a blocked receive returns. Each
        // tracked thread gets its flag cleared, is interrupted out of its sleep and is joined
        // before teardown continues.
        isReceive=false;
        if(socket!=null){
            socket.close();
        }
        if (mApConnectThread != null) {
            mApConnectThread.isRunning = false;
            mApConnectThread.interrupt();
            try {
                mApConnectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mApConnectThread = null;
        }
        if(sendWifiInfosThread!=null){
            sendWifiInfosThread.isRunning=false;
            sendWifiInfosThread.interrupt();
            try {
                sendWifiInfosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(reConnectWiFiThread!=null){
            reConnectWiFiThread.isRunning=false;
            reConnectWiFiThread.interrupt();
            try {
                reConnectWiFiThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(mDialog!=null){
            mDialog.dismiss();
            mDialog=null;
        }
        super.onDestroy();
    }


    //wifi权限提示
    private void wifiPermissionHint(){
        // Shown when Wi‑Fi could not be switched on. Set opens the system settings below API 23,
        // or this app's details page from 23 on with request code 0, whose result reruns the Wi‑Fi
        // check. Cancel closes the activity.
        if(!isFinishing()) {
            final AlertDialog hintDialog = new AlertDialog.Builder(this).create();
            hintDialog.show();
            hintDialog.setCanceledOnTouchOutside(false);
            hintDialog.getWindow().setContentView(R.layout.dialog_wifi_permission_hint);


            hintDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            hintDialog.dismiss();
                            // VERSION.SDK is the API level as a string, parsed here to compare
                            // with 23.
                            int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
                            try {
                                if (sdkVersion < 23) {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                } else {
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivityForResult(intent, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


            hintDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            hintDialog.dismiss();
                            finish();
                        }
                    });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 returns from the app details page and repeats the Wi‑Fi check from onCreate,
        // including starting a new ApConnectThread.
        if(requestCode==0){
            if(!wifiManager.isWifiEnabled()){
                isOpenWiFi=false;
                boolean ret=wifiManager.setWifiEnabled(true);
                Log.i("url","onActivityResult-开启WiFi= "+ret);
                if(!ret){
                    handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
                }else{
                    showLoading(getString(R.string.connecting_device));
                    mApConnectThread =new ApConnectThread();
                    mApConnectThread.start();
                }
            }else{
                oldId=wifiManager.getConnectionInfo().getNetworkId();
                Log.i("url","onActivityResult-oldId= "+oldId);
                showLoading(getString(R.string.connecting_device));
                mApConnectThread =new ApConnectThread();
                mApConnectThread.start();
            }
        }else if (requestCode == 1) {  //网络跳转的返回结果
            // Code 1 returns from the network settings opened by changeWifiHint. If a connection
            // now exists, the add request is retried with DevIDKey; otherwise the hint is shown
            // again.
            if (isNetworkAvailable(getApplicationContext())) {
                mDialog.dismiss();
                addOtherDevice(DevIDKey);
            } else {
                changeWifiHint();
            }
        }
    }

    /**
     * Listens on port 10242 until isReceive is cleared and sorts each datagram into a3Result,
     * a4Result or a2Result. A failed receive leaves result null, so the loop simply waits again.
     */
    private void getUDPBroast(){
        new Thread(){
            public void run(){
                try{
                    isReceive=true;
                    socket=new MulticastSocket(10242);
                    String result = null ;
                    byte []data=new byte[1024];
                    DatagramPacket dataPacket=new DatagramPacket(data, data.length);
                    while(isReceive){
                        result=null;
                        try{
                            socket.receive(dataPacket);
                            // The buffer is reused for every packet, so only the received offset
                            // and length are decoded, using the platform default charset.
                            result=new String(dataPacket.getData(),dataPacket.getOffset(),dataPacket.getLength());
                        }catch(Exception e){
                        }
                        Log.i("url","result"+result);
                        if(result!=null){
                            // Replies mentioning 0xa3 or 0xa4 acknowledge those steps. Any other
                            // reply is taken as the id, cut between the first '>' and the last
                            // '<'; for example, <id>AB12</id> gives AB12.
                            if(result.contains("0xa3")){
                                a3Result=result;
                            }else if(result.contains("0xa4")){
                                a4Result=result;
                            }else{
                                a2Result=result.substring(result.indexOf(">")+1, result.lastIndexOf("<"));
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends one datagram, the command byte followed by b, to Config.broadcastip port 10241 with
     * TTL 4, using a new socket on a new thread each time. A null b sends the command byte alone.
     * For b = {192,168,1,5} and cmd 0xa2, the packet is five bytes with the command first.
     */
    private void sendUDPBroast(final byte[] b,final byte cmd){
        new Thread(){
            public void run(){
                MulticastSocket ms=null;
                try {
                    ms=new MulticastSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    ms.setTimeToLive(4);
                    byte[]data={cmd};
                    if(b!=null){
                        data=new byte[b.length+1];
                        data[0]=cmd;
                        for(int i=0;i<b.length;i++){
                            data[i+1]=b[i];
                        }
                    }
                    InetAddress address=InetAddress.getByName(Config.broadcastip);
                    Log.i("url", "是否是广播地址" + address.isMulticastAddress() + data.length);
                    DatagramPacket dataPacket=new DatagramPacket(data, data.length,address,10241);
                    ms.send(dataPacket);
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(ms!=null){
                        ms.close();
                    }
                }

            }
        }.start();
    }

    /**
     * Same packet layout, with str encoded as UTF-8. A null or empty str sends only the command
     * byte.
     */
    private void sendUDPBroast(final String str,final byte cmd){
        new Thread(){
            public void run(){
                MulticastSocket ms=null;
                try {
                    ms=new MulticastSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    ms.setTimeToLive(4);
                    byte[]data={cmd};
                    if(str!=null){
                        byte[]b=str.getBytes("utf-8");
                        data=new byte[b.length+1];
                        data[0]=cmd;
                        for(int i=0;i<b.length;i++){
                            data[i+1]=b[i];
                        }
                    }
                    InetAddress address=InetAddress.getByName(Config.broadcastip);
                    Log.i("url", "是否是广播地址" + address.isMulticastAddress() + data.length);
                    DatagramPacket dataPacket=new DatagramPacket(data, data.length,address,10241);
                    ms.send(dataPacket);
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(ms!=null){
                        ms.close();
                    }
                }

            }
        }.start();
    }

    //2.发送WiFi账户密码给设备
    private void sendWifiInfos(){
        // The null check keeps a repeated MSG_CONNECT_OK from starting a second sender.
        showLoading(getString(R.string.apwifipwd_xml_configing));
        if (sendWifiInfosThread==null) {
            sendWifiInfosThread=new sendWifiInfosThread();
            sendWifiInfosThread.start();
        }
    }

    /**
     * Drives the handshake with the device. Every 200 ms it resends the first step not yet
     * acknowledged: server address (0xa2), then SSID (0xa3), then password (0xa4). Finally it
     * sends 0xa0 and posts MSG_CONNECT_SUCCESS. Each round spawns a new send, so the device sees a
     * step many times until its reply arrives.
     */
    class sendWifiInfosThread extends Thread {
        volatile boolean isRunning = true;

        @Override
        public void run() {
            try {
                // The encoded SSID is only logged; the actual send encodes SSID again in
                // sendUDPBroast.
                byte[]arr=SSID.getBytes("utf-8");
                Log.i("url","转码后arr= "+arr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The server address read here becomes the body of step 0xa2.
            SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
            String tms_ip = sharedPreferences.getString("TMS_IP", null);
            // The listener starts before the first broadcast, so the device's first reply can be
            // caught.
            getUDPBroast();
            while (isRunning) {
                try{
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Every round counts toward the limit, acknowledged or not. At round 200, about 40
                // seconds, the flow fails.
                peiziTimeOut++;
                if(peiziTimeOut==200){
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                }
                if(a2Result==null){
                    String[] strs = tms_ip.split("\\.");
                    byte[] b = new byte[strs.length];
                    for (int i = 0; i < strs.length; i++) {
                        int ip = Integer.parseInt(strs[i]);
                        b[i] = (byte) ip;
                    }
                    sendUDPBroast(b, (byte) 0xa2);
                }else {
                    if (a3Result == null) {
                        sendUDPBroast(SSID, (byte) 0xa3);
                    } else {
                        if (a4Result == null) {
                            sendUDPBroast(PWD, (byte) 0xa4);
                        } else {
                            // All three steps are acknowledged. This sends 0xa0 with an empty
                            // body, keeps the id from the first reply in DevIDKey, and hands over
                            // to the UI thread.
                            sendUDPBroast("", (byte) 0xa0);
                            //返回设备ID
                            DevIDKey=a2Result;
                            isRunning = false;
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
                            break;
                        }
                    }
                }
             }
         }
    }

    //3.重新连接手机WiFi
    protected void reConnectWiFi(){
        // The null check keeps a second reconnect thread from starting.
        showLoading(getString(R.string.apwifipwd_reconnect_wifi));
        if (reConnectWiFiThread==null) {
            reConnectWiFiThread=new reConnectWiFiThread();
            reConnectWiFiThread.start();
        }
    }

    /**
     * Every 8 seconds it asks the system to restore the phone's original Wi‑Fi state. Once that
     * call returns true, it chooses between the already-added path and the password dialog, then
     * sends the time zone. After 50 rounds, about 400 seconds, it posts MSG_LOGIN_FAIL.
     */
    class reConnectWiFiThread extends Thread{
        int count=0;
        volatile boolean isRunning=true;
        /**
         * Result of the latest restore call. A round that makes no call keeps the previous value.
         */
        private boolean res;

        @Override
        public void run() {
            while (isRunning){
                if(!isOpenWiFi){
                    if(wifiManager.isWifiEnabled()){
                        res=wifiManager.setWifiEnabled(false);
                        Log.i("url","关闭WiFi= "+res);
                    }
                }else{
                    res=wifiManager.enableNetwork(oldId, true);
                    Log.i("url", "切换原来的WiFi= " + res);
                }

                try {
                    // The wait gives the phone time to reach its network before the server calls
                    // that follow.
                    sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (res) {
                    String ID=null;
                    // The id is cut to its first 16 characters to compare with
                    // Config.woanDeviceList entries; a 20-character reply keeps characters 0 to
                    // 15.
                    if (DevIDKey.length() > 16) {
                        ID = (String) DevIDKey.subSequence(0, 16);
                    } else {
                        ID = DevIDKey;
                    }
                    boolean isAdd=false;
                    // A match means the device is already known locally, so no password is asked
                    // and the device-exists screen follows.
                    for(int i=0;i< Config.woanDeviceList.size();i++){
                        if(Config.woanDeviceList.get(i).getID().equals(ID)){
                            isAdd = true;
                            handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
                            isRunning = false;
                            break;
                        }
                    }
                    if (!isAdd) {
                        handler.sendMessage(handler.obtainMessage(MSG_INPUT_PWD));
                    }
                    isRunning = false;
                    // The time zone is sent for the short id on both paths, in parallel with the
                    // dialog or the device-exists screen.
                    sendTimeZoneThread(ID);
                    return;
                } else {
                    count++;
                    if (count == 50) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        isRunning = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks for the device password. OK needs 4 to 16 characters after trimming (abc is rejected,
     * abcd accepted) and a connected network; otherwise a toast or the network hint appears and
     * the dialog stays open. Cancel ends the flow as a failure.
     */
    private void dialog(final String id) {
        if(!isFinishing()) {
            mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this custom dialog content
            // receive keyboard input.
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mDialog.getWindow().setContentView(R.layout.dialog_add_device);
            mDialog.setCanceledOnTouchOutside(false);
            final TextView devIdText = (TextView) mDialog.getWindow().findViewById(R.id.devIdText);
            devIdText.setText(getString(R.string.dev_id) + id);
            final EditText edit_input_device_pwd = (EditText) mDialog.getWindow().findViewById(R.id.input_device_pwd);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit_input_device_pwd, 0);

        mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                        // Stored in the field, not passed along, because addOtherDevice and
                        // parseXmlGetDevice read password later on other threads.
                        password = edit_input_device_pwd.getText().toString().trim();

                        if (password.equals("")) {
                            Toast.makeText(OtherWifiConfigActivity.this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
                        } else {
                            if(password.length()<4||password.length()>16){
                                Toast.makeText(OtherWifiConfigActivity.this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
                            }else{
                                if (isNetworkAvailable(getApplicationContext())) {
                                    mDialog.dismiss();
                                    addOtherDevice(id);
                                } else {
                                    changeWifiHint();
                                }
                            }
                        }
                    }
                });
        mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                        handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    }
                });
        }
    }

    /**
     * Shown when there is no connection for the add request. Set opens the system settings with
     * request code 1, which onActivityResult uses to retry; Cancel fails the flow.
     */
    private void changeWifiHint(){
        if(!isFinishing()) {
            final AlertDialog hintDialog = new AlertDialog.Builder(this).create();
            hintDialog.show();
            hintDialog.setCanceledOnTouchOutside(false);
            hintDialog.getWindow().setContentView(R.layout.dialog_wifi_change_hint);


            hintDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            hintDialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, 1);
                        }
                    });


            hintDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            hintDialog.dismiss();
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                        }
                    });
        }
    }


    /**
     * Repeatedly asks the system to join the device AP until WifiReceiver confirms the connection
     * or 20 rounds of 3 seconds pass. The receiver is registered only while this thread runs.
     */
    class ApConnectThread extends Thread
    {
        /**
         * Cleared by this thread when it finishes, and by onDestroy, whose interrupt also cuts the
         * current sleep short.
         */
        public volatile boolean isRunning;
        public boolean isExecuteConnectedAP;

        public void run()
        {
            Log.i("url", "正在注册网络监听器，监听是否连接Visitdoor-AP");
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(WifiReceiver, filter);
            isRunning = true;
            isConnectedAP = false;
            isExecuteConnectedAP = false;
            boolean isConnectInit = false;
            synchronized (this)
            {
                while (isRunning)
                {
                    // The AP's network id is obtained once: an existing saved configuration is
                    // reused, otherwise an open one is added.
                    if (wcgID == -1000)
                    {
                        WifiConfiguration wifiConfig=null;
                        WifiConfiguration tempConfig = IsExsits("Wifi_Doorbell_AP");
                        if (tempConfig == null)
                        {
                            wifiConfig = getWifiConfiguration(wifiManager, "Wifi_Doorbell_AP");
                            wcgID = wifiManager.addNetwork(wifiConfig);
                        }else{
                            wifiConfig=tempConfig;
                            wcgID=wifiConfig.networkId;
                        }
                        Log.i("url", "wcgID=" + wcgID);
                    }
                    // Disconnect and reconnect happen only in the first round. Later rounds only
                    // re-enable the AP while disabling others.
                    if (!isConnectInit) {
                        wifiManager.disconnect();
                    }
                    isExecuteConnectedAP = wifiManager.enableNetwork(wcgID, true);
                    if (!isConnectInit) {
                        wifiManager.reconnect();
                    }
                    isConnectInit = true;
                    Log.i("url", "执行连接的命令Visitdoor-AP=" + isExecuteConnectedAP + "--次数=" + connectVisitdoorAPTimeOut);
                    try {
                        Thread.sleep(3000);
                        ++connectVisitdoorAPTimeOut;
                        // The count is checked after each sleep, so the timeout arrives about 60
                        // seconds after the first attempt.
                        if (connectVisitdoorAPTimeOut == 20)
                        {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_VisitdoorAP_TIMEOUT));
                            isRunning = false;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Both conditions are required: the system must accept the enable request and
                    // report a connection to the AP.
                    if (isExecuteConnectedAP && isConnectedAP)
                    {
                        handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
                        isRunning = false;
                        break;
                    }
                }
            }
            try
            {
                // Unregistering can throw, for example if the receiver is no longer registered;
                // the exception is caught and printed.
                unregisterReceiver(WifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Three actions are registered, but only network state changes are handled. getSSID returns
     * the name in quotes, so a substring match is used. The flag is only ever set here, never
     * cleared.
     */
    private BroadcastReceiver WifiReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { //网络状态改变的广播
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();
                if (state == (NetworkInfo.State.CONNECTED)){
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo!=null&&(!isConnectedAP)&&wifiInfo.getSSID().contains("Wifi_Doorbell_AP"))
                    {
                        Log.i("url", "手机连接上Visitdoor-AP");
                        isConnectedAP = true;
                    }
                }
            }
        }
    };

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when an active network exists, reports connected and is in state
        // CONNECTED. Any network type counts, not only Wi‑Fi.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the add request on its own thread and maps the server's answer to a handler code.
     * szImei must be non-empty and TMS_IP present, or an error code is posted without contacting
     * the server.
     */
    private void addOtherDevice(final String resultString){
        Log.i("url", "resultString:" + resultString);
        new Thread(){
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (szImei == null||szImei.equals("")) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                }else{
                    if (tms_ip == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    }else {
                        // szImei goes in as the token and the password field as addKey; both are
                        // HTML-escaped by the builder.
                        String xmlstr = getStrOfAddOtherDevice(resultString, password, szImei);
                        Log.i("url", "tms_ip" + tms_ip);
                        Log.i("url", "添加设备xmlstr" + xmlstr);
                        char cmd = 0xb6;
                        // The request uses command 0xb6. A null reply means the server did not
                        // answer, which leads to the failure screen.
                        String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                        Log.i("url", "添加设备result" + result);
                        if (result == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                        } else {
                            int parseResult = parseAddDeviceXml(result);
                            Editor editor = sharedPreferences.edit();
                            // Whatever the result, the full id is saved under its first 16
                            // characters; an id shorter than 16 characters is its own key.
                            editor.putString(resultString.substring(0, Math.min(16, resultString.length())), resultString);
                            editor.commit();
                            // Result 0 is a fresh add and 2 means already added. Every other
                            // value, including -1 from a parse error, takes the wrong-password
                            // path.
                            if (parseResult == 0) {
                                handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
                            } else if(parseResult == 2){
                                handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
                            } else if(parseResult == 3){
                                handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
                            }else{
                                handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
                            }
                        }
                    }
                }
            };
        }.start();
    }

    /**
     * Builds the add request. Each value is HTML-escaped, and appType comes from Config.apptype.
     */
    public static String getStrOfAddOtherDevice(String devId, String devKey, String token) {
        String format = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><addKey>%s</addKey><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, TextUtils.htmlEncode(devId), TextUtils.htmlEncode(devKey), TextUtils.htmlEncode(token), Config.apptype);
    }

    /**
     * Same contract as parseXml: the integer in the single result element, or -1 for any other
     * shape or a parse error.
     */
    private int parseAddDeviceXml(String xmlStr) {
        int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size == 1) {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fetches two device lists with commands 0x24 and 0xb8, using the same body, and merges both
     * into the local database and Config.woanDeviceList. If szImei or TMS_IP is missing, no
     * request is sent and no code is posted.
     */
    private void getDeviceList(){
        new Thread(){
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                // Reloaded before parsing so default names continue from the stored count.
                deviceCount=sharedPreferences.getInt("deviceCount",0);
                if (szImei != null && !szImei.equals("") && tms_ip != null) {
                    String xmlstr = getStrOfDevice(szImei);
                    char cmd = 0x24;
                    String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                    cmd = 0xb8;
                    String result2 = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                    Log.i("url", "设备列表result = " + result);
                    if (result == null||result2 == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                    } else {
                        int parseResult1 = parseXmlGetDevice(result);
                        int parseResult2 = parseXmlGetDevice(result2);
                        // Only -1 from either parse counts as failure. Any other return, including
                        // a server result other than 0, leads to MSG_LOGIN_SUCCESS.
                        handler.sendMessage(handler.obtainMessage(parseResult1 == -1 || parseResult2 == -1 ? MSG_LOGIN_ERR : MSG_LOGIN_SUCCESS));
                    }
                    super.run();
                }
            };
        }.start();
    }

    /**
     * Body for both list requests: the token and the app type.
     */
    public static String getStrOfDevice(String token) {
        String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, token, Config.apptype);
    }

    /**
     * Returns -1 unless there is exactly one result element. Returns the server result when it is
     * not 0. With 0, it stores each listed device that has no local name or key yet and returns 0;
     * any exception gives -1.
     */
    private int parseXmlGetDevice(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Local copy of deviceCount, raised by one for each device added below, so names in one
        // list are numbered in sequence.
        int count=deviceCount;
        SQLiteDatabase db=null;
        try {
            factory.setIgnoringElementContentWhitespace(true);

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            int res;
            String bPush = null;
            if (size != 1) {
                return -1;
            } else {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }
            if (res != 0) {
                return res;
            }else{
                // The database is opened only after a 0 result, and the finally block closes it.
                dbHelper = new DeviceListDatabaseHelper(getApplicationContext(), "Device.db", null, 1);
                db=dbHelper.getWritableDatabase();
                DeviceListDatabaseManager dbManager=new DeviceListDatabaseManager(db);
                NodeList devlist = root.getElementsByTagName("dev");
                int devCount = devlist.getLength();
                for(int i=0 ; i<devCount ; i++){
                    WoanDevice device=new WoanDevice();
                    bPush = null;
                    Node dev =devlist.item(i);
                    NodeList list=dev.getChildNodes();
                    int n=list.getLength();
                    for(int j=0 ; j<n ; j++){
                        Node  node=list.item(j);
                        // Child elements are matched by name, ignoring case. Both devId and GID
                        // set the id, so whichever comes later in the element wins.
                        if ("devId".equalsIgnoreCase(node.getNodeName())) {
                            device.setID(node.getFirstChild().getNodeValue());
                        } else if ("devName".equalsIgnoreCase(node.getNodeName())) {
                            device.setNAME(node.getFirstChild().getNodeValue());
                        } else if ("devDID".equalsIgnoreCase(node.getNodeName())) {
                            device.setDID(node.getFirstChild().getNodeValue());
                        } else if ("devType".equalsIgnoreCase(node.getNodeName())) {
                            device.setTYPE(node.getFirstChild().getNodeValue());
                        } else if ("bind".equalsIgnoreCase(node.getNodeName())) {
                            device.setBIND(node.getFirstChild().getNodeValue());
                        } else if ("gateway".equalsIgnoreCase(node.getNodeName())) {
                            device.setGATE(node.getFirstChild().getNodeValue());
                        } else if ("devStatus".equalsIgnoreCase(node.getNodeName())) {
                            device.setSTATUS(node.getFirstChild().getNodeValue());
                        } else if ("devKey".equalsIgnoreCase(node.getNodeName())) {
                            device.setDevKey(node.getFirstChild().getNodeValue());
                        } else if ("check".equalsIgnoreCase(node.getNodeName())) {
                            device.setCheck(node.getFirstChild().getNodeValue());
                        } else if ("GID".equalsIgnoreCase(node.getNodeName())) {
                            device.setID(node.getFirstChild().getNodeValue());
                        }else if ("bPush".equalsIgnoreCase(node.getNodeName())) {
                            bPush = node.getFirstChild().getNodeValue();
                        }
                    }

                    // A device with a stored local name or key already exists locally and is
                    // skipped entirely, so its stored values and list entry are kept.
                    String localName=dbManager.queryLocal(device.getID(), "localName");
                    if(localName==null){
                        // The default name comes from the id prefix plus the next number. With
                        // count 2 and an id starting with ML, the name is Doorbell, a tab, then 3.
                        // Unknown prefixes get no name.
                        if(device.getID().startsWith("ML")||device.getID().startsWith("TW")||device.getID().startsWith("AU")){
                            device.setLocalName("Doorbell"+"\t"+(count+1));
                        }else if(device.getID().startsWith("MC")){
                            device.setLocalName("Door Contactor"+"\t"+(count+1));
                        }else if(device.getID().startsWith("GW")){
                            device.setLocalName("Alarm"+"\t"+(count+1));
                        }else if(device.getID().startsWith("PR")){
                            device.setLocalName("PIR"+"\t"+(count+1));
                        }else if(device.getID().startsWith("CL")){
                            device.setLocalName("WiFi Camera"+"\t"+(count+1));
                        }
                    }else{
                        continue;
                    }
                    String localKey=dbManager.queryLocal(device.getID(), "localKey");
                    if(localKey==null){
                        if(password!=null){
                            device.setLocalKey(password);
                        }
                    }else{
                        continue;
                    }
                    String push = dbManager.queryLocal(device.getID(), "push");
                    // The push value in the reply wins. Without one, the stored value is kept, and
                    // without that, 1 is used.
                    if (bPush == null) {
                        if(push==null){
                            device.setPush("1");
                        }else{
                            device.setPush(push);
                        }
                    } else {
                        device.setPush(bPush);
                    }
                    // Added to both the database and the in-memory list that reConnectWiFiThread
                    // checks for duplicates.
                    dbManager.addDevice(device);
                    Config.woanDeviceList.add(device);
                    count++;
                }
            }
        } catch (Exception e) {
            // The exception is printed and -1 returned, which getDeviceList reports as a login
            // error.
            e.printStackTrace();
            return -1;
        } finally {
            if (db != null){
                db.close();
            }
        }
        return 0;
    }

    /**
     * Builds an open network entry with every cipher and protocol set cleared and key management
     * NONE. The SSID is wrapped in quotes, as WifiConfiguration expects for plain names.
     */
    private WifiConfiguration getWifiConfiguration(WifiManager wifiManager, String ssid)
    {
        WifiConfiguration apConfig = new WifiConfiguration();
        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedGroupCiphers.clear();
        apConfig.allowedKeyManagement.clear();
        apConfig.allowedPairwiseCiphers.clear();
        apConfig.allowedProtocols.clear();
        apConfig.SSID ="\""+ssid+"\"";
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return apConfig;
    }

    /**
     * Returns the first saved network whose quoted SSID matches, or null when nothing matches or
     * no configured list is available.
     */
    private WifiConfiguration IsExsits(String ssid)
    {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if ((existingConfigs == null)||(existingConfigs.size() == 0)){
            return null;
        }else{
            for (WifiConfiguration existingConfig : existingConfigs)
            {
                if(existingConfig.SSID.equals("\""+ssid+"\"")){
                    return existingConfig;
                }
            }
        }

        return null;
    }


    /**
     * Status text shown under the animation. It does nothing when the view was not found.
     */
    private void showLoading(String msg){
        if(note!=null){
            note.setText(msg);
        }
    }
 }
