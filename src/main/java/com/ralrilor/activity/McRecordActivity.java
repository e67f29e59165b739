/*
 * Loads the door event records of one device from a server on worker threads and lists them 20 at
 * a time. The device is the entry of Config.woanDeviceList at the "position" intent extra, and the
 * server address and token come from shared preferences. Workers parse XML replies into the mrList
 * buffer and post a message code to the main-thread handler. The handler copies that buffer into
 * list, which the adapter displays. A first load, or a "menci_push" broadcast, starts again from
 * offset 0; pulling up appends the next page; a confirmed delete empties the list when the server
 * answers 0.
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
 * 门磁记录
 */
public class McRecordActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes the worker threads post to handler; every case dismisses the loading dialog,
     * and each case except the two success codes also shows a toast.
     */
    public final static int MSG_TMS_ERR = 0;
    public final static int MSG_IMEI_ERR = 1;
    public final static int MSG_GET_EVENTS_SUCCESS = 2;
    public final static int MSG_NETWORK_ERROR = 3;
    public final static int MSG_DELETE_EVENTS_SUCCESS = 4;
    public final static int MSG_NO_BIND_DEVICE = 5;

    /**
     * Holds the current loading dialog; showLoading replaces it, and only the server-address and
     * IMEI error cases set it back to null after dismissing it.
     */
    private LoadingDialog loadingDlg;
    private LinearLayout ll_back, ll_delete;
    private ListView recordListView;
    private PullToRefreshLayout refreshLayout;
    private RecordAdapter adapter;
    /**
     * Rows the adapter shows; only the handler replaces it, with a copy of mrList, and its size is
     * the offset of the next page request.
     */
    private ArrayList<MenciRecord> list = new ArrayList<MenciRecord>();
    /**
     * Buffer that parseRecordsReply appends to on worker threads; it is cleared before a
     * first-page parse and after a delete the server accepts.
     */
    private ArrayList<MenciRecord> mrList = new ArrayList<MenciRecord>();
    /**
     * Index into Config.woanDeviceList that picks the device; it is 0 when the intent carries no
     * "position" extra.
     */
    private int position;

    /**
     * Reloads the first page whenever a "menci_push" broadcast arrives; it is registered at the
     * end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("menci_push")) {
                getMenciRecords();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mc_record);
        // From Lollipop the layout extends under a transparent status bar, on KitKat the bar is
        // made translucent, and below KitKat the window is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Because content now starts under the status bar, the title bar is pushed down by the
        // status bar height so it stays visible.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);

        position = getIntent().getIntExtra("position", 0);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refreshLayout);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
        recordListView = (ListView) findViewById(R.id.menci_msg_listview);
        // Pulling down only ends the refresh animation without fetching anything; only load-more
        // asks the server for more records.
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
        // The header is added before setAdapter, the order older Android versions require for list
        // headers.
        recordListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.listview_menci_header, null));
        adapter = new RecordAdapter(this);
        recordListView.setAdapter(adapter);
        ll_back.setOnClickListener(this);
        ll_delete.setOnClickListener(this);
        // The first load starts before the receiver is registered, so a push arriving in between
        // is not seen.
        getMenciRecords();
        IntentFilter intentFilter = new IntentFilter("menci_push");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_delete:
                deleteRecordsDialog();
                break;
        }
    }

    /**
     * Shows a confirm dialog at 90% of the display width, for example 972 px on a 1080 px display.
     * The dialog is shown before its width and content view are set on its window. Cancel only
     * closes it. Confirm sends the delete request on a worker thread and closes the dialog at
     * once.
     */
    private void deleteRecordsDialog() {
        AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.9);
        mDialog.getWindow().setAttributes(p);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mDialog.getWindow().setContentView(R.layout.dialog_menci_delete);
        mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the fetch methods, this thread checks the IMEI first and also rejects an
                // empty one, while the server address is only checked for null.
                showLoading("");
                new Thread() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
                                Context.MODE_APPEND);
                        String szImei = sharedPreferences.getString("szImei", null);
                        String tms_ip = sharedPreferences.getString("TMS_IP", null);
                        if (szImei == null || szImei.equals("")) {
                            handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                            return;
                        }
                        if (tms_ip == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                            return;
                        }

                        // The request for the selected device, using the IMEI as token, is passed
                        // to JNI.getString with its length; a null reply counts as a network
                        // error.
                        String xmlStr = getStrOfdelete(Config.woanDeviceList.get(position).getID(), szImei);
                        String result = JNI.getString(tms_ip, (char) 180, xmlStr, xmlStr.length());
                        Log.i("woan", "删除记录result" + result);
                        if (result != null) {
                            // A result of 0 clears the buffer, so the success message empties the
                            // list; any other value, including -1 from a failed parse, is shown as
                            // no bound device.
                            int res = parseDeleteReply(result);
                            if (res == 0) {
                                mrList.clear();
                                handler.sendMessage(handler.obtainMessage(MSG_DELETE_EVENTS_SUCCESS));
                            } else {
                                handler.sendMessage(handler.obtainMessage(MSG_NO_BIND_DEVICE));
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
                        }
                    }
                }.start();
                mDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the next page on pull-up without a loading dialog. The offset is the number of rows
     * shown, so 20 shown rows request records from 20 onward, and the parsed rows are appended to
     * mrList without clearing it. Result 0 or 1 counts as success. With 1 no rows are added,
     * because parseRecordsReply reads dev elements only for 0.
     */
    private void refreshMenciRecords() {
        new Thread() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
                        Context.MODE_APPEND);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                String szImei = sharedPreferences.getString("szImei", null);

                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }

                if (szImei == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                    return;
                }

                String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(), szImei, list.size(), 20);
                String result = JNI.getString(tms_ip, (char) 176, xmlStr, xmlStr.length());
                Log.i("woan", "获取事件列表result=" + result);
                if (result != null) {
                    int res = parseRecordsReply(result);
                    if (res == 0 || res == 1) {
                        handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
                        return;
                    }
                }
                // Reached for a null reply or any result code other than 0 or 1.
                handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
            }
        }.start();
    }

    /**
     * Loads the first page, offset 0 and count 20, behind the loading dialog. mrList is cleared
     * only after a non-null reply arrives, so a request with no reply keeps the old buffer.
     */
    private void getMenciRecords() {
        showLoading("");
        new Thread() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
                        Context.MODE_APPEND);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                String szImei = sharedPreferences.getString("szImei", null);

                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }

                if (szImei == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                    return;
                }

                String xmlStr = getStrOfrecord(Config.woanDeviceList.get(position).getID(), szImei, 0, 20);
                String result = JNI.getString(tms_ip, (char) 176, xmlStr, xmlStr.length());
                Log.i("woan", "获取事件列表result=" + result);
                if (result != null) {
                    mrList.clear();
                    int res = parseRecordsReply(result);
                    if (res == 0 || res == 1) {
                        handler.sendMessage(handler.obtainMessage(MSG_GET_EVENTS_SUCCESS));
                        return;
                    }
                }
                handler.sendMessage(handler.obtainMessage(MSG_NETWORK_ERROR));
            }
        }.start();
    }

    /**
     * Reads the outer list field on every call, so replacing list and calling notifyDataSetChanged
     * is all it takes to show new rows.
     */
    public class RecordAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public RecordAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int index) {
            return list.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the three text views of a row and is stored as the row's tag, so recycled rows
         * skip findViewById.
         */
        class ViewHolder {
            private TextView tvDate, tvTime, tvMsg;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RecordAdapter.ViewHolder holder;
            // A row is inflated only when the ListView has no recycled view to reuse.
            if (convertView == null) {
                holder = new RecordAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.list_menci_record_item, null);
                holder.tvDate = (TextView) convertView.findViewById(R.id.msg_date_tv);
                holder.tvTime = (TextView) convertView.findViewById(R.id.msg_time_tv);
                holder.tvMsg = (TextView) convertView.findViewById(R.id.msg_tv);
                convertView.setTag(holder);
            } else {
                holder = (RecordAdapter.ViewHolder) convertView.getTag();
            }
            MenciRecord record = list.get(position);
            holder.tvDate.setText(record.getDate());
            holder.tvTime.setText(record.getTime());
            String msg = "";
            try {
                // The event text is URL-decoded as GB2312. "0" shows the door-closed string, "1"
                // the door-open string. Any other value, or a decoding failure (msg stays ""),
                // clears the text.
                msg = URLDecoder.decode(record.getEvent(), "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (msg.equals("0")) {
                holder.tvMsg.setText(getString(R.string.menci_close_door));
            } else if (msg.equals("1")) {
                holder.tvMsg.setText(getString(R.string.menci_open_door));
            } else {
                holder.tvMsg.setText("");
            }
            return convertView;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the worker
     * threads run here in order on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TMS_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(McRecordActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
                    // Load-more is ended even when the request came from a first load or a push;
                    // the same happens for the IMEI error.
                    refreshLayout.finishLoadMore();
                    break;
                case MSG_IMEI_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(McRecordActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    refreshLayout.finishLoadMore();
                    break;
                case MSG_NO_BIND_DEVICE:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    Toast.makeText(McRecordActivity.this, R.string.menci_no_bind, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_NETWORK_ERROR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    Toast.makeText(McRecordActivity.this, R.string.network_connect_err, Toast.LENGTH_SHORT).show();
                    try {
                        // Any exception from finishLoadMore is caught and ignored here, and again
                        // in the success case.
                        refreshLayout.finishLoadMore();
                    } catch (Exception e) {
                    }
                    break;
                case MSG_GET_EVENTS_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    // The adapter gets a copy made on the main thread, so later parses on worker
                    // threads don't change what it shows; list.size() is the paging offset.
                    list = new ArrayList<MenciRecord>(mrList);
                    adapter.notifyDataSetChanged();
                    try {
                        refreshLayout.finishLoadMore();
                    } catch (Exception e) {
                    }
                    break;
                // Unlike a successful fetch, a delete does not end load-more, since delete never
                // starts it.
                case MSG_DELETE_EVENTS_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                    }
                    list = new ArrayList<MenciRecord>(mrList);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Parses the UTF-8 bytes of the reply and looks for result elements anywhere under the root.
     * When there is exactly one, its text is parsed as an int; for example
     * <R><result>0</result></R> gives 0. Malformed XML, an empty or non-numeric result, or zero or
     * several result elements all leave -1.
     */
    private int parseDeleteReply(String xml) {
        int res = -1; //-1:表示出错
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true); //去掉xml格式中的空格
            InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength(); //结点数量
            // Any count other than exactly one result element leaves res at -1.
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
     * Returns the <result> value like parseDeleteReply. Only when it is 0 is each <dev> element
     * turned into a MenciRecord and added to mrList.
     */
    private int parseRecordsReply(String xml) {
        int res = -1; // -1:出错
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true); //去掉xml格式中的空格
            InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength(); //结点数量
            if (size == 1) {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
                if (res == 0) { //说明有数据返回
                    // Collects dev elements at any depth under the root. A time child, matched
                    // case-insensitively, is split on '#', so "d#t" gives date "d" and time "t". A
                    // time without '#' throws, and the catch then returns 0 with the records added
                    // so far still in mrList.
                    NodeList devlist = root.getElementsByTagName("dev");
                    int devCount = devlist.getLength();
                    for (int i = 0; i < devCount; i++) {
                        MenciRecord record = new MenciRecord();
                        Node devNode = devlist.item(i);
                        NodeList children = devNode.getChildNodes();
                        int n = children.getLength(); //结点数量
                        for (int j = 0; j < n; j++) {
                            Node child = children.item(j);
                            if ("time".equalsIgnoreCase(child.getNodeName())) {
                                String time = child.getFirstChild().getNodeValue();
                                record.setDate(time.split("#")[0]);
                                record.setTime(time.split("#")[1]);
                            } else if ("event".equalsIgnoreCase(child.getNodeName())) {
                                record.setEvent(child.getFirstChild().getNodeValue());
                            }
                        }
                        // The record is added even if it has no time or event child, and then
                        // those fields stay unset.
                        mrList.add(record);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The device ID, token and Config.apptype are put into the template as they are, with no XML
     * escaping.
     */
    private String getStrOfdelete(String devid, String token) {
        String str = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><token>%s</token><appType>%s</appType></REQ>";
        return String.format(str, devid, token, Config.apptype);
    }

    /**
     * num and count go in as decimal text; num 20 and count 20 give
     * <num>20</num><count>20</count>.
     */
    private String getStrOfrecord(String devid, String token, int num, int count) {
        String str = "<?xml version=\"1.0\"?><REQ><GID>%s</GID><token>%s</token><num>%s</num><count>%s</count><appType>%s</appType></REQ>";
        return String.format(str, devid, token, num + "", count + "", Config.apptype);
    }

    /**
     * Dismisses any previous dialog first, so at most one stays on screen. Any key on the new
     * dialog, Back included, closes it and consumes the key. The worker thread keeps running, and
     * its message later dismisses the dialog again.
     */
    private void showLoading(String msg) {
        if (loadingDlg != null) {
            loadingDlg.dismiss();
        }
        loadingDlg = new LoadingDialog(this, msg);
        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                loadingDlg.dismiss();
                return true;
            }
        });
    }
}
