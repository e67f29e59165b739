/*
 * Turns device push messages into app actions. Each parse method reads one XML payload into a
 * MsgPush, or returns null when a required tag is missing, repeated or empty. Each create method
 * drops a message whose time is not later than the last one stored for its kind in the
 * "sanzhonghuichuang" preferences, then starts an activity, broadcasts, notifies or fetches a
 * snapshot. All notification senders share the static notificationID counter. For IR alerts,
 * connectAndSaveImage opens a JNI P2P session, SaveImageThread receives the picture, and
 * saveIRImage stores its path in whoName before sendIRNotificationAgain reads it.
 */
package com.ralrilor.component;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.activity.APWifiActivity;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.activity.PlayAlphaActivity;
import com.ralrilor.activity.SDcardActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.activity.WifiListActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.MyUtils;
import com.cylatro.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All methods are static. The sanzhonghuichuang preference file holds both the per-kind
 * duplicate-check times written here and the user switches read here, such as voiceNotice,
 * vibrateNotice, PIR_PUSH, isPlay, isclick and isDisturbOpen.
 */
public class Function {
    /**
     * Log tag for the early-return messages of the create methods and for the snapshot paths
     * logged in saveIRImage.
     */
    private static String TAG = "MessageReceiver";
    /**
     * Rolling notification ID shared by every sender in this class. Each sender advances it before
     * notify, wrapping from 104 back to 100, so IDs cycle 101, 102, 103, 104, 100, 101, and a
     * sixth alert replaces the one posted five alerts earlier.
     */
    private static int notificationID = 100;
    /**
     * ID last used by sendMOTIONNotification or sendIRNotificationAgain. createIR(MsgPush) cancels
     * this ID before it posts a repeat alert.
     */
    private static int notificationIDNow = 100;
    /**
     * Millisecond time passed to setWhen by the motion and IR senders, taken at the moment of
     * posting rather than from the push.
     */
    private static long notificationIDNowWhen = 100;
    private static Bitmap whoBitmap;
    /**
     * Init string handed to JNI.P2Pinit for devices whose ID does not start with "AU".
     * connectAndSaveImage replaces it with the stored "initString" preference when one exists, and
     * the replacement stays for later calls in the same process.
     */
    private static String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
    /**
     * Init string handed to JNI.P2Pinit for devices whose ID starts with "AU". No preference
     * replaces it.
     */
    private static String INITSTRING2 = "EFGFFBBOKOIKGKJFEJHDFKEEGMNPHPMJHDFDAADEAFINKFKOCABHDEOOHFKFINKBBFNBLNCAPFMH";
    /**
     * These two sizes are used only to size the receive buffer in SaveImageThread: 640 × 480 × 2 =
     * 614400 bytes.
     */
    private static int BMP_HD_WIDTH = 640;
    private static int BMP_HD_HEIGHT = 480;
    /**
     * Path of the most recent IR snapshot. saveIRImage sets it before the file is written, and
     * sendIRNotificationAgain makes its notification open this file when the file exists.
     */
    static String whoName = "";
    /**
     * Phone time of the last IR snapshot in "yyyy-MM-dd HH_mm_ss" form, used as the PNG file name.
     */
    static String when = "";
    Context context;


    /**
     * Opens WoanPlayActivity for an anti-theft push once per distinct time. A missing stored time
     * lets the first message through. The launch carries flag 0 and isAntiThieft true, while the
     * call launch in createCall carries TIME and isAppOnForeground instead, which is what tells
     * the two launches apart.
     */
    public static void createAntitheft(MsgPush msg, Context context) {
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("Antitheft_TIME", null);
        // Time strings are compared lexically. That orders them correctly only while every push
        // uses the same fixed-width digit layout, such as the 14-digit yyyyMMddHHmmss the
        // notification senders parse. An equal time counts as a duplicate, so an identical
        // redelivery returns here.
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createAntitheft return");
            return;
        } else {
            // The new time is committed synchronously before anything is launched, so a second
            // delivery of the same push is ignored even if this first one never reaches the
            // screen.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("Antitheft_TIME", msg.getTIME());
            editor.commit();
            // FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass a non-Activity context,
            // such as a receiver's, from which a plain startActivity would fail.
            Intent intent = new Intent(context, WoanPlayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//活动以新的任务栈启动
            intent.putExtra("DEVID", msg.getDevID());
            intent.putExtra("did", msg.getDevDID());
            intent.putExtra("DevType", msg.getDevType());
            intent.putExtra("DEVNAME", msg.getDevName());
            intent.putExtra("flag", 0);
            intent.putExtra("isAntiThieft", true);
            context.startActivity(intent);
        }
    }


    /**
     * Opens WoanPlayActivity for an incoming call push, unless the isPlay preference is true or
     * one of ten listed activities is on top. The call time is recorded before those checks, so a
     * suppressed call is not retried if the same push arrives again.
     */
    public static void createCall(MsgPush msg, Context context) {
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("CALL_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createCall return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("CALL_TIME", msg.getTIME());
            editor.commit();

            Log.i("url", "来电推送CreateInform()");
            Boolean isAppforeground = false;

            //通知有电话呼入
            SharedPreferences preferences = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);

            // isPlay defaults to false, so a missing value allows the launch. This class only
            // reads it.
            Boolean isPlay = preferences.getBoolean("isPlay", false);
            Log.i("woan", "isPlay" + isPlay);
            //如果WoanPlayActivtiy不在前台，启动WoanPlayActivtiy
            if (!isPlay) {
                // Each isForeground call looks only at the top activity of the most recent task.
                // The launch is skipped while the user is on WoanPlayActivity itself or on any of
                // the nine other listed screens, and every check is a separate ActivityManager
                // query.
                if (!isForeground(context, WoanPlayActivity.class.getName())
                        && !isForeground(context, BellSettingActivity.class.getName())
                        && !isForeground(context, SDcardActivity.class.getName())
                        && !isForeground(context, ChoosePhotosActivity.class.getName())
                        && !isForeground(context, ImageGridActivity.class.getName())
                        && !isForeground(context, PicViewerActivity.class.getName())
                        && !isForeground(context, ChooseVideoActivity.class.getName())
                        && !isForeground(context, VideoGridActivity.class.getName())
                        && !isForeground(context, WifiListActivity.class.getName())
                        && !isForeground(context, APWifiActivity.class.getName())
                ) {

                    Intent intent = new Intent(context, WoanPlayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//活动以新的任务栈启动
                    intent.putExtra("DEVID", msg.getDevID());
                    intent.putExtra("did", msg.getDevDID());
                    intent.putExtra("DevType", msg.getDevType());
                    intent.putExtra("DEVNAME", msg.getDevName());
                    intent.putExtra("TIME", msg.getTIME());
                    // Computed at launch time and passed as the isAppOnForeground extra. It is
                    // true only when this package owns the top activity of the most recent task.
                    isAppforeground = isAppOnForeground(context);
                    intent.putExtra("isAppOnForeground", isAppforeground);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Looks only at the single most recent task; an empty task list gives false. The result fills
     * the isAppOnForeground extra in createCall and picks HomeActivity over WoanLauchActivity as
     * the tap target in sendMOTIONNotification.
     */
    public static boolean isAppOnForeground(Context context) {
        // Checks whether the top task's top activity belongs to this app
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String mPackageName = context.getPackageName();
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {

            Log.i("url", "top Activity = "
                    + tasksInfo.get(0).topActivity.getPackageName());
            // 应用程序位于堆栈的顶层
            if (mPackageName.equals(tasksInfo.get(0).topActivity
                    .getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows AltDlgLowBatteryInfoActivity for a low-battery push after the same time-based
     * duplicate check. Its extras use the keys DevName, DevID and devBattery, which are spelled
     * differently from the DEVNAME and DEVID keys of the play-screen launches, so the receiving
     * screen must read exactly these names.
     */
    public static void createDevBattery(MsgPush msg, Context context) {
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("DevBattery_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createDevBattery return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("DevBattery_TIME", msg.getTIME());
            editor.commit();
            Intent intent = new Intent(context, AltDlgLowBatteryInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//活动以新的任务栈启动
            intent.putExtra("DevName", msg.getDevName());
            intent.putExtra("DevID", msg.getDevID());
            intent.putExtra("devBattery", msg.getDevBattery());
            context.startActivity(intent);
        }
    }


    /**
     * Posts a motion alert without a picture. Preferences come from the application context, so
     * the context argument plays no part. PIR_PUSH defaults to 0, which allows the alert; any
     * other value suppresses it. The time is still recorded in that case, so the same push will
     * not alert later either.
     */
    public static void createMotion(MsgPush msg, Context context) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("MOTION_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createMOTION return");
            return;
        } else{
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("MOTION_TIME", msg.getTIME());
            editor.commit();

            // PIR_PUSH is read from the same preference file right after the commit, so the value
            // in force at arrival decides.
            int PIR_PUSH = sp.getInt("PIR_PUSH", 0);
            if (PIR_PUSH == 0) {
                sendMOTIONNotification(msg);
            }
        }
    }




    /**
     * Starts the snapshot path for an IR alert. When PIR_PUSH is at its default 0,
     * connectAndSaveImage fetches a picture in the background, and the notification appears only
     * after the picture is saved. If the P2P init, the connection, the capture command, the
     * transfer or the image decoding fails, no IR notification is posted for this push.
     */
    public static void createIR(MsgPush msg, Context context) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("IR_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createIR return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("IR_TIME", msg.getTIME());
            editor.commit();

            int PIR_PUSH = sp.getInt("PIR_PUSH", 0);
            if (PIR_PUSH == 0) {
                //正常推送流程
                connectAndSaveImage(msg);
            }
        }
    }

    /***
     * 未点击提醒时重新发送红外报警提醒，已点击则重置点击状态
     *
     * @param msg
     */
    public static void createIR(MsgPush msg) {
        // This overload handles a repeated IR alert. It keeps its own IRAgain_TIME key, so it
        // drops duplicates independently of the first IR alert recorded under IR_TIME.
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("IRAgain_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createIRAgain return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("IRAgain_TIME", msg.getTIME());
            editor.commit();
            //判断提醒是否已点击，
            SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
            // This class only ever writes false to isclick. A missing value reads as not clicked,
            // which leads to a resend.
            boolean isnotificationIDClick = preferences.getBoolean("isclick", false);
            // When isDisturbOpen is true, neither branch runs: no alert is resent and isclick
            // keeps its current value.
            Boolean isDisturbOpen = preferences.getBoolean("isDisturbOpen", false);
            if (!isDisturbOpen) {
                Log.i("url", "isnotific ationIDClick= " + isnotificationIDClick);
                //如果没点击，再发一次提醒
                NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (!isnotificationIDClick) {
                    // The previous motion or IR alert is cancelled by its remembered ID before the
                    // new one is posted under the next rolling ID, so the two do not both stay in
                    // the notification shade.
                    notificationManager.cancel(notificationIDNow);
                    sendIRNotificationAgain(msg);
                } else {//如果点击了，就将点击变量重置为false
                    // After a click the flag returns to false, so the following repeat push starts
                    // from the not-clicked state.
                    editor = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
                    editor.putBoolean("isclick", false);
                    editor.commit();
                }
            }
        }
    }


    /**
     * Handles a gateway event push. After the duplicate check it broadcasts a bare action, then
     * posts the notification through the application context. A device ID starting with "PR"
     * selects pr_push, and any other ID selects gateway_push.
     */
    public static void createGwEvent(MsgPush msg, Context context) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("GwEvent_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createGwEvent return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("GwEvent_TIME", msg.getTIME());
            editor.commit();
            // The broadcast carries no extras and names no target package or component, so a
            // receiver learns only which of the two actions fired.
            Intent intent = new Intent();
            if (msg.getDevID().startsWith("PR")) {
                intent.setAction("pr_push");
            } else {
                intent.setAction("gateway_push");
            }
            context.sendBroadcast(intent);
            //发送通知
            sendGwNotification(MyApplication.getAppContext(), msg);

        }
    }

    /**
     * Posts the update-result notification after the DevUpdate_TIME duplicate check. It takes no
     * context and uses the application context throughout.
     */
    public static void createDevUpdate(MsgPush msg) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("DevUpdate_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createDevUpdate return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("DevUpdate_TIME", msg.getTIME());
            editor.commit();
            //发送通知
            sendDevUpdateNotification(MyApplication.getAppContext(), msg);
        }
    }

    /**
     * Handles a menci event push. It broadcasts menci_push without extras, then posts the
     * notification, both only for a time newer than McEvent_TIME.
     */
    public static void createMcEvent(MsgPush msg, Context context) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("McEvent_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createMcEvent return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("McEvent_TIME", msg.getTIME());
            editor.commit();
            Intent intent = new Intent();
            intent.setAction("menci_push");
            context.sendBroadcast(intent);
            //发送通知
            sendMcNotification(MyApplication.getAppContext(), msg);
        }
    }

    /**
     * Posts the menci low-battery notification for a time newer than McBattery_TIME.
     */
    public static void createMcBattery(MsgPush msg) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String last_time = sp.getString("McBattery_TIME", null);
        if (last_time != null && last_time.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG, "createMcBattery return");
            return;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("McBattery_TIME", msg.getTIME());
            editor.commit();
            //发送通知
            sendMcBatNotification(MyApplication.getAppContext(), msg);
        }
    }

    /**
     * Reads an anti-theft payload. Each of devName, devId, devDID, devType and time must occur
     * exactly once anywhere below the root, because getElementsByTagName searches all descendants;
     * otherwise null is returned. An element with no child makes getFirstChild() return null, and
     * the resulting exception is caught below, so msg stays null. The event slot of the result is
     * an empty string.
     */
    public static MsgPush parseAntitheft(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // The string is turned into UTF-8 bytes for the parser. A parse failure throws into
            // the catch at the end, so the method returns null rather than propagating the error.
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            // Zero or several devName elements both reject the whole payload.
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);//元素
            String DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            try {
                // URLDecoder turns "+" into a space and each %XX run into bytes read as GB2312. A
                // malformed escape throws IllegalArgumentException, which only the outer catch
                // handles, so the whole message is rejected. UnsupportedEncodingException, raised
                // only if the charset is missing, leaves the raw name in place.
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            msg = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Reads a call payload like parseAntitheft, but it also requires exactly one event element. It
     * returns null when a value node is itself null, which happens when an element's first child
     * is a nested element rather than text.
     */
    public static MsgPush parseCall(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {

            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);//元素
            String DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            if (DevName == null) return null;
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (DevName == null) return null;
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();
            if (DevID == null) return null;

            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();
            if (DevDID == null) return null;

            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();
            if (DevType == null) return null;

            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String EVENT = resElement.getFirstChild().getNodeValue();
            if (EVENT == null) return null;

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();
            if (TIME == null) return null;

            msg = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Reads a battery payload of devName, devId, devBattery and time, each exactly once. It uses
     * the four-argument MsgPush constructor, so no DID or device type is carried. The battery text
     * is kept as received, with no number parsing.
     */
    public static MsgPush parseBattery(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {

            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);//元素
            String DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            // devBattery stays a string. createDevBattery passes it on unchanged as the devBattery
            // extra.
            statuslist = root.getElementsByTagName("devBattery");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String devBattery = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            msg = new MsgPush(DevID, DevName, TIME, devBattery);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }


    /**
     * Reads an IR payload with the same five tags, the same exactly-once checks and the same
     * GB2312 name decoding as parseAntitheft. An empty string again fills the event slot.
     */
    public static MsgPush parseIR(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {

            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);//元素
            String DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            msg = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Reads a menci battery payload. Unlike the other parsers, it accepts an empty devName
     * element; the name is then looked up by GID in the local Device.db data, so GID has to be
     * read before that fallback runs.
     */
    public static MsgPush parseMcBattery(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {

            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);//元素
            // DevName stays null when the element has no child node, which both skips decoding and
            // triggers the database lookup below.
            String DevName = null;
            if (resElement.getFirstChild() != null) {
                DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            }
            //解码
            if (DevName != null) {
                try {
                    DevName = URLDecoder.decode(DevName, "gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The device ID of these payloads comes from a GID tag rather than devId, and it is
            // the key for the local-name lookup.
            statuslist = root.getElementsByTagName("GID");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            //DevName为空时从数据库查询本地名称
            if (DevName == null) {
                DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(MyApplication.getAppContext(), "Device.db",
                        null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
                DevName = dbManager.queryLocal(DevID, "localName");
            }
            statuslist = root.getElementsByTagName("devBattery");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Battery = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            // The four-argument constructor is the same one parseBattery uses, so the GID takes
            // the device-ID position.
            msg = new MsgPush(DevID, DevName, TIME, Battery);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Reads a menci event from GID, event, Etype, devBattery and time, each exactly once. Only the
     * event text is URL-decoded. sendMcNotification later compares the event with "1" and "0" and
     * prints the battery followed by a percent sign.
     */
    public static MsgPush parseMcEvent(String xmlStr) {
        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素
            //获取GID
            NodeList statuslist = root.getElementsByTagName("GID");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Event = resElement.getFirstChild().getNodeValue();
            try {
                Event = URLDecoder.decode(Event, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Etype is required even though sendMcNotification does not branch on it.
            statuslist = root.getElementsByTagName("Etype");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Etype = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devBattery");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Battery = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Time = resElement.getFirstChild().getNodeValue();

            msg = new MsgPush(DevID, Event, Etype, Battery, Time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reads a gateway event from GID, event, Etype, devName and time. An empty devName element
     * falls back to the localName stored for the GID. Unlike parseMcBattery, this parser does not
     * URL-decode a pushed name.
     */
    public static MsgPush parseGwEvent(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素

            //获取GID
            NodeList statuslist = root.getElementsByTagName("GID");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Event = resElement.getFirstChild().getNodeValue();
            try {
                Event = URLDecoder.decode(Event, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            statuslist = root.getElementsByTagName("Etype");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Etype = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devName");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);//元素
            String DevName = null;
            if (resElement.getFirstChild() != null) {
                DevName = resElement.getFirstChild().getNodeValue();//得到元素的值
            } else {
                DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(MyApplication.getAppContext(), "Device.db",
                        null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
                DevName = dbManager.queryLocal(DevID, "localName");
            }

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Time = resElement.getFirstChild().getNodeValue();

            // devName goes into the fourth position, the same slot that parseMcEvent fills with
            // the battery level.
            msg = new MsgPush(DevID, Event, Etype, DevName, Time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }


    /**
     * Reads an update result. Only GID, event (URL-decoded) and time are required, and the
     * three-argument MsgPush constructor carries them.
     */
    public static MsgPush parseDevUpdate(String xmlStr) {

        MsgPush msg = null;
        // 创建一个DOM树解析器的工厂实例
        // 得到一个DOM解析器对象DocumentBuilder，用于把xml文档转成document对象
        // 解析xml：得到代表文档的Ducument对象（整棵DOM树）
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);//注意则是设置为ture
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();//新解析方法
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();//得到根节点元素

            //获取GID
            NodeList statuslist = root.getElementsByTagName("GID");
            int size = statuslist.getLength();
            if (size != 1) return null;
            Element resElement = (Element) statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Event = resElement.getFirstChild().getNodeValue();
            try {
                Event = URLDecoder.decode(Event, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) return null;
            resElement = (Element) statuslist.item(0);
            String Time = resElement.getFirstChild().getNodeValue();

            msg = new MsgPush(DevID, Event, Time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Builds the gateway notification. The title is the push time. The body pairs the device's
     * local name with the event text, and tapping opens HomeActivity while any task of this app
     * exists, otherwise WoanLauchActivity.
     */
    public static void sendGwNotification(Context context, MsgPush msg) {

        Log.i("url", "报警器推送sendNotification()");
        String event = null;
        // Event "02" with Etype "00" or "01" uses the disarm or fortification string, "01" uses
        // the alarm string and "03" the reset string. Each is prefixed with getDevBattery()
        // decoded once more from GB2312 escapes, and any other combination leaves event null.
        if (msg.getEvent().equals("02")) {
            if (msg.getEtype().equals("00")) {
                try {
                    event = URLDecoder.decode(msg.getDevBattery(), "gb2312") + " " + context.getString(R.string.gateway_slave_disarm);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (msg.getEtype().equals("01")) {
                try {
                    event = URLDecoder.decode(msg.getDevBattery(), "gb2312") + " " + context.getString(R.string.gateway_slave_fortification);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (msg.getEvent().equals("01")) { //从机报警
            try {
                event = URLDecoder.decode(msg.getDevBattery(), "gb2312") + " " + context.getString(R.string.gateway_slave_alarm);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (msg.getEvent().equals("03")) {
            try {
                event = URLDecoder.decode(msg.getDevBattery(), "gb2312") + " " + context.getString(R.string.gateway_reset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The push time must be 14 digits in yyyyMMddHHmmss order, read in the device's default
        // time zone. If parsing fails, the catch keeps the new Date() set above, so the title
        // shows the current time instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        try {
            date = sdf.parse(msg.getTIME());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The title format gives an English weekday, month abbreviation, two-digit day, year and
        // 12-hour time with an AM or PM marker, whatever the device language.
        SimpleDateFormat displayFormat = new SimpleDateFormat("E, MMM dd, yyyy h:mmaa", Locale.ENGLISH);
        //获得可写数据库 helper
        SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
        //增删改查的对象
        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        // The displayed name comes from the localName column for the device ID, not from the push
        // payload.
        String devName = dbManager.queryLocal(msg.getDevID(), "localName");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // On Android O and later every post registers channel "safa" at default importance and
        // builds against it. Older versions build without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            NotificationChannel notificationChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            //通知才能正常弹出
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, "safa");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent;
        // isAppRunning checks up to 100 tasks and matches the base activity's package. This is a
        // looser test than isAppOnForeground, which checks only the top task.
        if (isAppRunning(context, context.getPackageName())) {
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, WoanLauchActivity.class);
        }

        builder.setAutoCancel(true);
        builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
        builder.setSound(Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099650"));
        builder.setTicker(devName + " " + event);
        builder.setContentTitle(displayFormat.format(date));
        // From Jelly Bean on, the notification gets high priority and an expandable body with the
        // name and the event on separate lines. Older versions show both on one content line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(devName + "\n" + event);
            builder.setStyle(style);
        } else {
            builder.setContentText(devName + " " + event);
        }

        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        // Both switches default to true when never stored.
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);

        if (!voiceNotice) {
            builder.setSound(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        if (!vibrateNotice) {
            builder.setVibrate(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means that every notification in this class
        // targeting the same activity with the same intent contents shares one PendingIntent, and
        // each new post updates it.
        PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
        builder.setContentIntent(intentPend);

        // Advance the shared rolling ID: for example 103 becomes 104, and 104 wraps to 100.
        if (notificationID < 104) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        manager.notify(notificationID, builder.build());//将通知的图标显示出来并给该通知一个id

        // With the screen off, PlayAlphaActivity is started in a new task. isScreenOn also reports
        // off when the PowerManager query throws.
        if (!isScreenOn()) {
            Intent wakeIntent = new Intent(context, PlayAlphaActivity.class);
            wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //注意，必须添加这个标记，否则启动会失败
            context.startActivity(wakeIntent);
        }
    }

    /**
     * Builds the update-result notification. Event "1" selects update_success, "0" selects
     * update_fail, and anything else leaves the text null. The title, local-name lookup, channel,
     * tap target, switches, rolling ID and screen wake follow sendGwNotification, but the body is
     * always one content line with no priority or expanded style.
     */
    public static void sendDevUpdateNotification(Context context, MsgPush msg) {
        Log.i("url", "门磁推送sendNotification()");

        String event = null;
        if (msg.getEvent().equals("1")) {
            event = context.getString(R.string.update_success);
        } else if (msg.getEvent().equals("0")) {
            event = context.getString(R.string.update_fail);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        try {
            date = sdf.parse(msg.getTIME());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("E, MMM dd, yyyy h:mmaa", Locale.ENGLISH);

        //获得可写数据库 helper
        SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
        //增删改查的对象
        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        String devName = dbManager.queryLocal(msg.getDevID(), "localName");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            NotificationChannel notificationChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            //通知才能正常弹出
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, "safa");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent;
        if (isAppRunning(context, context.getPackageName())) {
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, WoanLauchActivity.class);
        }

        builder.setAutoCancel(true);
        builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
        builder.setSound(Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099650"));
        builder.setTicker(devName + " " + event);
        builder.setContentTitle(displayFormat.format(date));
        builder.setContentText(devName + " " + event);

        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);

        if (!voiceNotice) {
            builder.setSound(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        if (!vibrateNotice) {
            builder.setVibrate(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
        builder.setContentIntent(intentPend);

        if (notificationID < 104) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        manager.notify(notificationID, builder.build());//将通知的图标显示出来并给该通知一个id

        if (!isScreenOn()) {
            Intent wakeIntent = new Intent(context, PlayAlphaActivity.class);
            wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //注意，必须添加这个标记，否则启动会失败
            context.startActivity(wakeIntent);
        }
    }

    /**
     * Builds the menci notification: event "1" selects the open string and "0" the close string.
     * The rest matches sendGwNotification, except that the expanded body adds a second line with
     * the battery label, the getDevBattery() value and a percent sign; a battery of "85" ends the
     * line with "85%".
     */
    public static void sendMcNotification(Context context, MsgPush msg) {
        Log.i("url", "门磁推送sendNotification()");

        String event = null;
        if (msg.getEvent().equals("1")) {
            event = context.getString(R.string.menci_open_door);
        } else if (msg.getEvent().equals("0")) {
            event = context.getString(R.string.menci_close_door);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        try {
            date = sdf.parse(msg.getTIME());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("E, MMM dd, yyyy h:mmaa", Locale.ENGLISH);

        //获得可写数据库 helper
        SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
        //增删改查的对象
        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        String devName = dbManager.queryLocal(msg.getDevID(), "localName");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            NotificationChannel notificationChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            //通知才能正常弹出
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, "safa");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent;
        if (isAppRunning(context, context.getPackageName())) {
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, WoanLauchActivity.class);
        }

        builder.setAutoCancel(true);
        builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
        builder.setSound(Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099650"));
        builder.setTicker(devName + " " + event);
        builder.setContentTitle(displayFormat.format(date));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(devName + " " + event + "\n" + context.getString(R.string.menci_battery) + " " + msg.getDevBattery() + "%");
            builder.setStyle(style);
        } else {
            builder.setContentText(devName + " " + event);
        }

        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);

        if (!voiceNotice) {
            builder.setSound(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        if (!vibrateNotice) {
            builder.setVibrate(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
        builder.setContentIntent(intentPend);

        if (notificationID < 104) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        manager.notify(notificationID, builder.build());//将通知的图标显示出来并给该通知一个id

        if (!isScreenOn()) {
            Intent wakeIntent = new Intent(context, PlayAlphaActivity.class);
            wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //注意，必须添加这个标记，否则启动会失败
            context.startActivity(wakeIntent);
        }
    }

    /**
     * Builds the menci low-battery notification. It skips the local-name lookup and sets neither a
     * ticker nor a custom sound URI. The body joins the raw device ID, the battery label, the
     * battery value and the low-battery string with no separators.
     */
    public static void sendMcBatNotification(Context context, MsgPush msg) {
        Log.i("url", "门磁低电量推送sendNotification()");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        try {
            date = sdf.parse(msg.getTIME());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("E, MMM dd, yyyy h:mmaa", Locale.ENGLISH);


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            NotificationChannel notificationChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            //通知才能正常弹出
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(context, "safa");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent;
        if (isAppRunning(context, context.getPackageName())) {
            intent = new Intent(context, HomeActivity.class);
        } else {
            intent = new Intent(context, WoanLauchActivity.class);
        }

        builder.setAutoCancel(true);
        builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
        builder.setContentTitle(displayFormat.format(date));
        builder.setContentText(msg.getDevID() + context.getString(R.string.menci_battery) + msg.getDevBattery() + context.getString(R.string.menci_low_battery));

        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);

        if (!voiceNotice) {
            builder.setSound(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        if (!vibrateNotice) {
            builder.setVibrate(null);
        } else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        PendingIntent intentPend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
        builder.setContentIntent(intentPend);

        if (notificationID < 104) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        manager.notify(notificationID, builder.build());//将通知的图标显示出来并给该通知一个id
        if (!isScreenOn()) {
            Intent wakeIntent = new Intent(context, PlayAlphaActivity.class);
            wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //注意，必须添加这个标记，否则启动会失败
            context.startActivity(wakeIntent);
        }
    }


    //移动侦测推送提醒（无图）
    private static void sendMOTIONNotification(MsgPush msg){
        // Posts a motion alert without a picture. On Android O and later, the sound and vibration
        // come from channel "vistdoor", which is configured from the voiceNotice and vibrateNotice
        // switches; before O they are set on the notification itself. The posted ID is remembered
        // in notificationIDNow.
        Log.i("url", "移动侦测推送sendIRNotificationAgain()");
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);
        Notification.Builder builder;
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O )
        {
            //只在Android O之上需要渠道
            NotificationChannel mChannel = new NotificationChannel("vistdoor", "woan_doorbell", NotificationManager.IMPORTANCE_DEFAULT);
            if (vibrateNotice) {
                mChannel.enableVibration(true);
            } else {
                mChannel.enableVibration(false);
            }

            // Locales whose country is CN or TW get one bundled sound and all others get another.
            // Both sounds are addressed by resource number under this package.
            if (voiceNotice) {
                //中文环境与其他环境使用不同的提示音
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN")
                        ||MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW")){
                    Uri bellUri = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099655");
                    mChannel.setSound(bellUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }else {
                    Uri bellUri = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099651");
                    mChannel.setSound(bellUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }

            }else {
                mChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Channel "safa" is registered as well, but the builder below is bound to "vistdoor", so
        // the motion alert uses the sound settings chosen above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            //如果这里用IMPORTANCE_NOENE就需要在系统的设置里面开启渠道，
            //通知才能正常弹出
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(MyApplication.getAppContext(), "vistdoor");
        } else {
            builder = new Notification.Builder(MyApplication.getAppContext());
        }

        builder.setSmallIcon(R.drawable.notification_irsmall);//设置通知小ICON
        builder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.notification_large));

        Notification notification = null;
        builder.setTicker(MyApplication.getAppContext().getString(R.string.push_motion_msg)).setAutoCancel(true);

        // The time shown is the moment of posting, not the push time.
        notificationIDNowWhen = System.currentTimeMillis();
        builder.setWhen(notificationIDNowWhen);

        //获得可写数据库 helper
        DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(MyApplication.getAppContext(), "Device.db",
                null, 1);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        //优先使用数据库中的本地名称，没有则用推送中的名字
        String localName = dbManager.queryLocal(msg.getDevID(), "localName");
        // checkCode is looked up for the same device ID and appended to it to form the title. The
        // database is closed right after both queries.
        String check = dbManager.queryLocal(msg.getDevID(), "checkCode");
        db.close();
        String message;
        if ( localName == null) {
            message = MyApplication.getAppContext().getString(R.string.push_motion) + msg.getDevName() + "\n";
        } else {
            message = MyApplication.getAppContext().getString(R.string.push_motion) + localName + "\n";
        }
        builder.setContentTitle(msg.getDevID()+check);
        builder.setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.notification_ir));

        Intent intent;
        // Unlike the gateway and menci senders, this tap target depends only on the top task,
        // through isAppOnForeground.
        if (Function.isAppOnForeground(MyApplication.getAppContext()))//apponforeground
        {
            intent = new Intent(MyApplication.getAppContext(), HomeActivity.class);
        } else {
            intent = new Intent(MyApplication.getAppContext(), WoanLauchActivity.class);
        }
        // The action takes part in PendingIntent matching, so this intent does not share the
        // PendingIntent that the gateway and menci senders create for the same activity without an
        // action.
        intent.setAction("android.intent.action.VIEW");
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
        builder.setContentIntent(pendingIntent);

        if(notificationID < 104){
            notificationID++;
        }else{
            notificationID = 100;
        }
        // Remembered so that createIR(MsgPush) can cancel this alert before it posts a repeat.
        notificationIDNow = notificationID;

        // Before O, the builder's sound and vibration are cleared according to the switches, and
        // then the locale-specific sound is written into the built Notification's sound field.
        // From O on, the channel already carries both.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!voiceNotice) {
                builder.setSound(null);
            }
            if (!vibrateNotice) {
                builder.setVibrate(null);
            }

            //设置音频
            notification = builder.build();
            if (voiceNotice) {
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN")
                        || MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW")) {
                    notification.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099655");
                } else {
                    notification.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099651");
                }
            }
            builder.getNotification();
            mNotificationManager.notify(notificationIDNow, notification);
        }else
        {
            mNotificationManager.notify(notificationIDNow, builder.build());
        }
    }


    //红外推送提醒
    private static void sendIRNotificationAgain(MsgPush msg){
        // Posts the IR alert, both after a snapshot is saved and as the repeat from
        // createIR(MsgPush). It mirrors sendMOTIONNotification but configures and uses channel
        // "safa" and the IR strings. It sets a content intent only when the file named by whoName
        // exists, so on the repeat path the tap opens the latest saved snapshot, whichever alert
        // produced it.
        Log.i("url", "红外推送sendIRNotificationAgain()");
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_APPEND);
        boolean voiceNotice = preferences.getBoolean("voiceNotice", true);
        boolean vibrateNotice = preferences.getBoolean("vibrateNotice", true);
        Notification.Builder builder;
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O )
        {
            //只在Android O之上需要渠道
            NotificationChannel mChannel = new NotificationChannel("safa", "Cylatro", NotificationManager.IMPORTANCE_DEFAULT);
            if (vibrateNotice) {
                mChannel.enableVibration(true);
            } else {
                mChannel.enableVibration(false);
            }

            if (voiceNotice) {
                //中文环境与其他环境使用不同的提示音
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN")
                        ||MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW")){
                    Uri bellUri = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099655");
                    mChannel.setSound(bellUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }else {
                    Uri bellUri = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099651");
                    mChannel.setSound(bellUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }

            }else {
                mChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            mNotificationManager.createNotificationChannel(mChannel);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(MyApplication.getAppContext(), "safa");
        } else {
            builder = new Notification.Builder(MyApplication.getAppContext());
        }

        builder.setSmallIcon(R.drawable.notification_irsmall);//设置通知小ICON
        builder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.notification_large));

        Notification notification = null;
        builder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg)).setAutoCancel(true);
        notificationIDNowWhen = System.currentTimeMillis();
        builder.setWhen(notificationIDNowWhen);

        //获得可写数据库 helper
        DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(MyApplication.getAppContext(), "Device.db",
                null, 1);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        //优先使用数据库中的本地名称，没有则用推送中的名字
        String localName = dbManager.queryLocal(msg.getDevID(), "localName");
        String check = dbManager.queryLocal(msg.getDevID(), "checkCode");
        db.close();
        String message;
        // When no local name is stored, the name from the push is used.
        if ( localName == null) {
            message = MyApplication.getAppContext().getString(R.string.push_ir) + msg.getDevName() + "\n";
        } else {
            message = MyApplication.getAppContext().getString(R.string.push_ir) + localName + "\n";
        }
        builder.setContentTitle(msg.getDevID()+check);
        builder.setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.notification_ir));

        if (whoName != null) {
            Log.i("url","红外推送-whoName= "+whoName);

            // When the file at this path is gone, the exists() check fails and no content intent
            // is set at all.
            File file = new File(whoName);
            if(file.exists()){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Android 7.0及以上通过FileProvider授权读取图片
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri mUri = FileProvider.getUriForFile(MyApplication.getAppContext(), MyApplication.getAppContext().getPackageName() + ".fileProvider", file);
                    intent.setDataAndType(mUri, "image/*");
                } else {
                    Uri mUri = Uri.parse("file://" + file.getPath());
                    intent.setDataAndType(mUri, "image/*");
                }

                // The data URI takes part in PendingIntent matching, so each distinct picture path
                // gets its own PendingIntent, and older IR notifications keep opening their own
                // picture.
                PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//获得PendingIntent对象
                builder.setContentIntent(pendingIntent);
            }
        }

        if(notificationID < 104){
            notificationID++;
        }else{
            notificationID = 100;
        }
        // Recorded for createIR(MsgPush), which cancels this ID before the next repeat.
        notificationIDNow = notificationID;

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!voiceNotice) {
                builder.setSound(null);
            }
            if (!vibrateNotice) {
                builder.setVibrate(null);
            }

            //设置音频
            notification = builder.build();
            if (voiceNotice) {
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN")
                        || MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW")) {
                    notification.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099655");
                } else {
                    notification.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/2131099651");
                }
            }
            builder.getNotification();
            mNotificationManager.notify(notificationIDNow, notification);
        }else
        {
            mNotificationManager.notify(notificationIDNow, builder.build());
        }
    }


    /**
     * Posts an IR alert that reports low storage; saveIRImage uses it when writing the snapshot
     * throws. It builds with NotificationCompat without a channel ID and sets no content intent.
     * It takes the next rolling ID without updating notificationIDNow, so createIR(MsgPush) will
     * not cancel it.
     */
    private static void sendLessNotification(MsgPush msg) {
        Log.i("url", "红外推送sendIRNotification()");

        String message = MyApplication.getAppContext().getString(R.string.push_ir) + msg.getDevName();

        NotificationManager manager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext());

        builder.setSmallIcon(R.drawable.notification_irsmall);//设置通知小ICON
        builder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.notification_large));
        builder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg)).setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(message);
        builder.setContentText(MyApplication.getAppContext().getString(R.string.dialog_storage_less_hint))
                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.notification_ir));

        // All default effects are requested here, regardless of the voiceNotice and vibrateNotice
        // switches.
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (notificationID < 104) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        builder.getNotification();

        manager.notify(notificationID, notification);//将通知的图标显示出来并给该通知一个id
    }

    /**
     * Fetches an IR snapshot on a new thread so that the caller returns at once. It initialises
     * the P2P library, connects to the device by its DID and asks it to capture a picture. On
     * success it hands the open session to SaveImageThread, which receives the image and
     * disconnects. Every failure returns silently.
     */
    public static void connectAndSaveImage(final MsgPush msg) {
        new Thread() {
            @Override
            public void run() {
                int session = -1;
                String initStringSave = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).
                        getString("initString", null);
                // A stored initString replaces INITSTRING in the static field, so it also applies
                // to every later call in this process.
                if (initStringSave != null) INITSTRING = initStringSave;
                //先初始化
                int ret;
                if (msg.getDevID().startsWith("AU")) {
                    ret = JNI.P2Pinit(INITSTRING2);
                } else {
                    ret = JNI.P2Pinit(INITSTRING);
                }
                // A result of 0 or -2 counts as usable. Any other value stops here, with no
                // session to close yet.
                if (0 != ret && -2 != ret) {//初始化失败
                    Log.i("url", "推送MSG_P2P_FAIL");
                    return;
                }

                //初始化成功，连接设备
                session = JNI.P2Pconnect(msg.getDevDID(), 7);
                Log.i("url", "推送DevDID= " + msg.getDevDID());
                // A negative session number means the connection failed, so there is nothing to
                // disconnect.
                if (session < 0) {
                    Log.i("url", "推送MSG_P2P_FAIL");
                    return;
                }

                //请求设备抓图，成功后启动保存图片线程
                if (JNI.cmdFromP2P(session, 4, 0x39, "0", "0".length()) == null) {
                    JNI.P2PDisconnect(session);
                    return;
                }
                // setSession must run before start(), because run() reads the field immediately.
                SaveImageThread saveImageThread = new SaveImageThread("IR", msg);
                saveImageThread.setSession(session);
                saveImageThread.start();
            }
        }.start();
    }

    /**
     * Writes the snapshot as a PNG under PATH_APP/<device ID>/ir/<yyyyMMdd>/<yyyy-MM-dd
     * HH_mm_ss>.png, using the phone clock rather than the push time. Two snapshots from the same
     * device within one second get the same name, and the later one overwrites the earlier. A
     * successful write posts the IR notification, an exception posts the low-storage notification,
     * and a false result from compress posts nothing.
     */
    private static void saveIRImage(Bitmap bitmap, MsgPush msg) {
        //保存红外图片
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        when = formatter.format(curDate);
        String PATH_SNAP_PHONE = "";
        PATH_SNAP_PHONE = HomeActivity.PATH_APP + "/" + msg.getDevID() + "/";

        String irStr = PATH_SNAP_PHONE + "ir/";
        //创建文件夹ir
        File file = new File(irStr);
        Log.i(TAG, "红外报警的路径irStr= " + irStr);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories. If creation fails, opening the
            // stream below throws, which leads to the low-storage notification.
            file.mkdirs();
        }
        //获取当前时间
        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyyMMdd");
        Date dayDate = new Date(System.currentTimeMillis());//获取当前时间
        String dayStr = dayFormatter.format(dayDate);
        //创建文件夹ir下的当前时间命名的文件夹
        String ir_day = irStr + dayStr + "/";
        File dayDir = new File(ir_day);
        if (!dayDir.exists()) {
            dayDir.mkdirs();
        }
        // whoName is set before writing so that sendIRNotificationAgain, called from this same
        // method, finds the new path.
        whoName = ir_day + when + ".png";
        Log.i(TAG, "红外报警图片的路径whoName= " + whoName);
        //保存红外图片
        try {
            FileOutputStream out = new FileOutputStream(whoName);
            // PNG is lossless, so the quality value 100 does not change the output.
            boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (isSuccess) {
                //发送通知
                sendIRNotificationAgain(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendLessNotification(msg);
        }

    }

    /***
     * 接收并保存一张红外图片
     */
    private static class SaveImageThread extends Thread {

        /**
         * Selects what happens to the decoded picture; only "IR" leads to saveIRImage.
         */
        private String flag;
        /**
         * P2P session opened in connectAndSaveImage. This thread owns it and always disconnects it
         * after the transfer.
         */
        private int session;
        private Canvas canvas;
        private RectF rectF;
        private ByteBuffer byteBuf;
        private MsgPush msg;

        public SaveImageThread(String flag, MsgPush msg) {
            this.flag = flag;
            this.msg = msg;
        }

        public void setSession(int session) {
            this.session = session;
        }

        @Override
        public void run() {
            // The direct buffer holds 640 × 480 × 2 = 614400 bytes. recvPicFromP2P fills it and
            // returns the byte count, and the session is closed right after, whatever the result.
            byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);//构建一个ByteBuffer
            int size = JNI.recvPicFromP2P(session, 6, byteBuf);
            JNI.P2PDisconnect(session);
            // Zero or a negative count means nothing usable arrived, so nothing is saved or
            // posted.
            if (size <= 0) {
                return;
            }
            byte[] bufImg = new byte[size];
            // The relative get starts at position 0, because nothing on the Java side moves the
            // position. A count above 614400 would throw BufferUnderflowException and end the
            // thread.
            byteBuf.get(bufImg, 0, size);
            // decodeByteArray returns null for bytes it cannot decode; then nothing is saved and
            // no notification is posted.
            Bitmap whoBitmap = BitmapFactory.decodeByteArray(bufImg, 0, bufImg.length);
            if (whoBitmap != null) {
                Log.i("url", "flag= " + flag);
                if (flag.equals("IR")) {
                    saveIRImage(whoBitmap, msg);
                }
            }
            // Recycling happens only after saveIRImage returns, and its compress call runs
            // synchronously on this thread, so the pixels are already written.
            if (whoBitmap != null)
                whoBitmap.recycle();
        }
    }

    /**
     * Requests every running service and returns true at the first one whose uid equals this
     * process's uid and whose class name matches exactly; otherwise it returns false.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        int myUid = android.os.Process.myUid();
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (runningServiceInfo.uid == myUid
                    && runningServiceInfo.service.getClassName().equals(
                    className)) {
                isRunning = true;
                return isRunning;
            }
        }
        return isRunning;
    }

    /**
     * Compares the full class name with the top activity of the most recent task. A null context
     * or an empty name returns false before any system call.
     */
    public static boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Checks up to 100 recent tasks and returns true as soon as one has a base activity from the
     * given package.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        if (list.size() > 0) {
            for (ActivityManager.RunningTaskInfo info : list) {
                if (info.baseActivity.getPackageName().equals(packageName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Uses isInteractive from API 20 on and isScreenOn before that. Any exception is swallowed and
     * reported as screen off, which makes the notification senders start PlayAlphaActivity.
     */
    private static boolean isScreenOn() {
        PowerManager powerManager = null;
        boolean isScrOn = false;
        try {
            powerManager = (PowerManager) MyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            // 如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScrOn = powerManager.isInteractive();
            } else {
                isScrOn = powerManager.isScreenOn();
            }
        } catch (Exception e) {
        }
        return isScrOn;
    }

    /**
     * Registers a push token with the server address saved as TMS_IP and returns the reply string
     * from JNI.getString. Without a stored TMS_IP it returns "0" and contacts nothing. Without a
     * stored szImei it falls back to MyUtils.getUniqueID, and the function code 0x92 is sent as a
     * char.
     */
    public static String sendToken(Context context, String token, String type)
    {
        String result = "0";
        String xmlStr = null;
        char func_id = 0x92;
        SharedPreferences preferences = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String TMS_IP = preferences.getString("TMS_IP", null);
        String imei = preferences.getString("szImei", null);
        if(imei == null ) imei = MyUtils.getUniqueID(context);
        if (TMS_IP == null) return result;
        // The request names "VisitDoor" as the token type and Config.apptype as the app type; the
        // caller's type argument becomes the push type.
        xmlStr = getStringOfPush(imei, token, type, "VisitDoor", Config.apptype);
        Log.i("url", "sendToken type=" + type);
        result = JNI.getString(TMS_IP, func_id, xmlStr, xmlStr.length());
        Log.i("url", "sendTokenresult=" + result);

        return result;
    }


    /**
     * Fills the fixed request template in order: imei, token, push type, token type and app type.
     * Values are inserted verbatim, so they must not contain XML markup characters such as < or &.
     */
    private static String getStringOfPush(String imei, String token, String pushType, String tokenType, String appType) {
        String format = "<?xml version=\"1.0\"?><REQ><imei>%s</imei><token>%s</token><type>%s</type><tokenType>%s</tokenType><appType>%s</appType></REQ>";
        return String.format(format, imei, token, pushType, tokenType, appType);
    }




}
