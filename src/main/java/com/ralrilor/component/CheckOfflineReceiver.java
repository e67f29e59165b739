/*
 * Reacts to broadcasts about the device connection by reading an int "type" extra. Type 0 shows a
 * progress dialog, type 1 closes it and shows a short success toast, and type 2 closes it and
 * shows an offline notice. A delayed handler message dismisses that notice 1.5 seconds later and
 * then exits the whole application. The loading dialog is kept in an instance field, so a later
 * type 1 or 2 broadcast handled by this same instance can close it.
 */
package com.ralrilor.component;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.LoadingDialog;
import com.cylatro.ralrilor.R;

/**
 * <p>
 * Description: 检查门铃是否离线时，接受的广播管理
 * <p>
 */

public class CheckOfflineReceiver extends BroadcastReceiver {
	private Context context;
	private LoadingDialog loadingDlg;
	public AlertDialog mDialog = null;
	public static final int MSG_SHUT_UP = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("woan", "接收到设备离线广播");
		this.context = context;
		// A missing extra yields -1, which falls to the default branch and does nothing.
		int type = intent.getIntExtra("type", -1);
		Log.i("woan", "广播类型:" + type);
		switch (type) {
		case 0:
			showLoading(context.getString(R.string.connect_device));
			break;
		case 1:
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			Toast.makeText(context, context.getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			finishHint();
			break;
		default:
			break;
		}
	}

	private void finishHint() {
		// show() comes before the layout is set on the window because an AlertDialog installs its
		// own window content on first show, which would replace a layout set earlier.
		mDialog = new AlertDialog.Builder(context).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_device_offline);
		TextView hintTextView = (TextView) mDialog.getWindow().findViewById(R.id.hintText);
		hintTextView.setText(context.getString(R.string.check_device_offline));
		// Schedules MSG_SHUT_UP for 1500 ms later; the handler then dismisses this dialog and
		// exits the app.
		handler.sendEmptyMessageDelayed(MSG_SHUT_UP, 1500);
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs this receiver.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHUT_UP:
				try {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs whether or not the dismiss succeeded, so the app exit does not depend on
				// the dialog state.
				MyApplication.getInstance().exit();
				break;
			default:
				break;
			}

		}
	};

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(context, msg);
		loadingDlg.show();
		// Any key, including back, closes the loading dialog, and the event is reported as
		// consumed.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

}
