/*
 * Shows and changes a camera's summer-time flag and asks the camera to sync its clock, talking to
 * it through JNI.cmdFromP2P over the session number passed in the intent. onResume starts
 * getAlarmList, and parseXml70 reads its reply to set summerTime. The switch and sync buttons send
 * command 105 requests built by getStrOfalarm, and parseXml69 reduces each reply to a status code.
 * Every request runs on a new thread after showLoading, and only the handler touches views: it
 * dismisses the loading dialog and updates the switch image or shows a toast. summerTime is the
 * state shared between the worker threads and the handler.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 本地摄像头时间设置
 *
 */
public class CameraTimeSetActivity extends Activity {

    /**
     * Views and the loading dialog are set in initViews and showLoading; the handler reads them to
     * update the switch image and close the dialog.
     */
    private ImageView backImage;
    private ImageView switchImage;
    private Button syncBtn;
    private LoadingDialog loadingDlg;

    /**
     * Session handle passed to every JNI.cmdFromP2P call; it stays -1 when the starting intent has
     * no "Session" extra.
     */
    private int Session = -1;

    /**
     * Message codes the worker threads send to the handler; every one of them closes the loading
     * dialog first.
     */
    private static final int MSG_LOGIN_ERR = 1;
    private static final int MSG_LOGIN_SUCCESS = 2;
    private static final int MSG_SET_ERR = 3; // 设置失败
    private static final int MSG_SET_SUCCESS = 4;

    // true:夏令时，false:非夏令时
    private boolean summerTime = true;

    // 接受消息
    private Handler handler = new Handler() {
        // The handler is created while the activity is constructed on the main thread, so
        // handleMessage runs there and may touch views, while the worker threads only post
        // messages to it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reply to the status query: the switch image is drawn from summerTime as
                // parseXml70 left it.
                case MSG_LOGIN_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    if (summerTime) {
                        switchImage.setImageResource(R.drawable.switch_on);
                    } else {
                        switchImage.setImageResource(R.drawable.switch_off);
                    }
                    break;
                // Sent when a request got no reply or when the status reply could not be read.
                case MSG_LOGIN_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    Toast.makeText(CameraTimeSetActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SET_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    Toast.makeText(CameraTimeSetActivity.this, R.string.securitysetting_setERR, Toast.LENGTH_SHORT).show();
                    break;
                // Both switchSummer and syncTime end here on success; after a sync summerTime is
                // unchanged, so the image is redrawn as it was.
                case MSG_SET_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    if (summerTime) {
                        switchImage.setImageResource(R.drawable.switch_on);
                    } else {
                        switchImage.setImageResource(R.drawable.switch_off);
                    }
                    Toast.makeText(CameraTimeSetActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_time_set);
        // From Android 5.0 the layout extends under a transparent status bar; on 4.4 the status
        // bar is made translucent instead; older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Views are bound before initData, and the first status request is only sent from
        // onResume, which runs after onCreate, so Session is already read by then.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the switch reflects the camera's reported
        // state each time.
        getAlarmList();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Session = getIntent().getIntExtra("Session", -1);

    }

    /**
     * 初始化view
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.time_set_back);
        switchImage = (ImageView) findViewById(R.id.time_switch);
        syncBtn = (Button) findViewById(R.id.time_sync);
        // Back returns RESULT_CANCELED to the caller with an empty intent.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSummer();
            }
        });
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTime();
            }
        });
    }

    /**
     * Sends the opposite of the current setting: clock "01" when summerTime is true, otherwise
     * "00", both with type "2". Only a reply whose status parses to 1 flips summerTime, and the
     * flip happens before MSG_SET_SUCCESS is sent so the handler draws the new state; any other
     * status leaves the flag unchanged and reports a setting error.
     */
    private void switchSummer() {
        showLoading("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xmlStr = "";
                int mode_int;
                int mode_int_return;

                // Default request for the case where summerTime is false; it is overwritten just
                // below when summerTime is true.
                xmlStr = getStrOfalarm("00", "2");

                if (summerTime) {
                    // 传非夏令时
                    xmlStr = getStrOfalarm("01", "2");
                }

                int type = 3;
                mode_int = 105;
                // The length argument is xmlStr.length(), the character count, which equals the
                // byte count here because the request text is ASCII.
                String strResult = JNI.cmdFromP2P(Session, type, mode_int, xmlStr, xmlStr.length());
                if (strResult != null) {
                    Log.i("alarm", "switch result" + strResult);
                    mode_int_return = parseXml69(strResult);
                    if (mode_int_return == 1) {
                        summerTime = !summerTime;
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
     * Sends clock "00" with type "3" through the same command 105 as switchSummer and handles the
     * reply the same way, but never changes summerTime.
     */
    private void syncTime() {
        showLoading("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xmlStr;
                int mode_int;
                int mode_int_return;

                xmlStr = getStrOfalarm("00", "3");

                int type = 3;
                mode_int = 105;
                String strResult = JNI.cmdFromP2P(Session, type, mode_int, xmlStr, xmlStr.length());
                if (strResult != null) {
                    Log.i("alarm", "sync result" + strResult);
                    mode_int_return = parseXml69(strResult);
                    if (mode_int_return == 1) {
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
     * Queries the current state with command 112 and body "0"; a null reply reports a connection
     * error, otherwise parseXml70 decides which message the handler gets.
     */
    private void getAlarmList() {
        showLoading("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int type = 3;
                int mode_int;
                mode_int = 112;
                String str_req = "0";
                String strResult = JNI.cmdFromP2P(Session, type, mode_int, str_req, str_req.length());

                if (strResult != null) {
                    Log.i("alarm", "Info" + strResult);
                    parseXml70(strResult);
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                }
            }
        }).start();
    }

    // 解析Xml数据 设置结果
    private int parseXml69(String recv_str) {
        // Returns -1 unless the reply has exactly one result element. It returns the parsed
        // integer of that element's text when it is nonzero, and 0 when the text is "0" or parsing
        // fails for any reason, such as a missing text child or non-numeric text. Callers count
        // only 1 as success, so 0, -1 and every other code end as MSG_SET_ERR.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        Document doc;

        try {
            dbFactory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(recv_str.getBytes("utf-8"));
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            doc = db.parse(is);
            Element rootEle = doc.getDocumentElement();
            // 得到标签名为result的结点
            NodeList nodeList = rootEle.getElementsByTagName("result");
            int nodeCount = nodeList.getLength();

            if (nodeCount != 1) {
                return -1;
            }
            Element resultEle = (Element) nodeList.item(0);
            String str_res = resultEle.getFirstChild().getNodeValue();

            int res = Integer.parseInt(str_res);
            if (res != 0) {
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns the status reply into summerTime and a handler message; a missing or repeated result
     * element, a result of "-1" or any parsing exception gives MSG_LOGIN_ERR.
     */
    public void parseXml70(String recv_str) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        Document doc;
        String return_str = "";

        try {
            dbFactory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(recv_str.getBytes("utf-8"));
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            doc = db.parse(is);
            Element rootEle = doc.getDocumentElement();
            // 得到标签名为result的结点
            NodeList nodeList = rootEle.getElementsByTagName("result");
            int nodeCount = nodeList.getLength();

            if (nodeCount == 1) {
                Element resultEle = (Element) nodeList.item(0);
                // 得到result节点的值
                return_str = resultEle.getFirstChild().getNodeValue();
                if (return_str != null) {
                    Log.i("alarm", "Info result" + return_str);

                    if (return_str.equals("-1")) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                    } else {
                        // Text shorter than 4 characters throws here; the catch below then reports
                        // a connection error.
                        String summerStr = return_str.substring(return_str.length() - 4, return_str.length() - 2);
                        Log.i("alarm", "summerStr=" + summerStr);
                        // The two characters just before the last two select the flag: for result
                        // text "12340100" (length 8) they are characters 4 and 5, "01", so
                        // summerTime becomes false. "00" sets it true; any other pair leaves
                        // summerTime as it was, yet MSG_LOGIN_SUCCESS is still sent.
                        if (summerStr.equals("00")) {
                            summerTime = true;

                        } else if (summerStr.equals("01")) {
                            summerTime = false;
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_SUCCESS));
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
     * Builds the request body by filling clock and type into a fixed XML template;
     * getStrOfalarm("00", "3") yields the XML header followed by
     * <REQ><clock>00</clock><type>3</type></REQ>.
     */
    static public String getStrOfalarm(String clock, String type) {
        String preStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<REQ><clock>%s</clock><type>%s</type></REQ>";
        return String.format(preStr, clock, type);
    }

    private void showLoading(String info) {
        // Each call closes and replaces loadingDlg, so the handler dismisses only the most
        // recently shown dialog.
        if (loadingDlg != null) {
            loadingDlg.dismiss();
        }
        loadingDlg = new LoadingDialog(this, info);
        loadingDlg.show();
        // Any key event, Back included, closes the dialog and is consumed; the running request
        // thread keeps going and its message still reaches the handler.
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                loadingDlg.dismiss();
                return true;
            }
        });
    }
}
