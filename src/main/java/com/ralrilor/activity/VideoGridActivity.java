/*
 * Lists the files of one folder, sorted by path, as VideoItems and hands that list to
 * VideoGridAdapter. The static isEditting flag is the mode switch that both classes read: onEdit
 * turns it on and shows the select bar, and onCompleted turns it off and restores the title. The
 * back button, the back key and a finished delete all leave edit mode through onCompleted.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.VideoGridAdapter;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.VideoItem;
import com.cylatro.ralrilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The recordings of one date folder (extra "VIDEOPATH", title "bucketName") in the grid
 * VideoGridAdapter serves; edit mode selects files and deletes them from disk.
 */
public class VideoGridActivity extends Activity {
	/** Read by VideoGridAdapter: while true a tap selects instead of playing. */
	public static boolean isEditting = false;

	VideoGridAdapter adapter;
	/**
	 * Holds one VideoItem per file; the delete handler removes the selected items from this list
	 * and deletes their files.
	 */
	List<VideoItem> dataList = new ArrayList<VideoItem>();
	String bucketName;
	TextView edit;
	TextView complete;
	TextView title;
	LinearLayout hidden_buttom;
	ImageView all_nornal;
	ImageView all_selected;

	/**
	 * Click handler of the back button. In edit mode it only leaves edit mode, the same as the
	 * back key in onKeyDown.
	 */
	public void goback(View v) {
		if (isEditting) {
			onCompleted(null);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_bucket);
		// From API 21 the window draws behind a transparent status bar. The top margin set next,
		// one status-bar height, keeps the title bar below it.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		// Reset because the flag is static and would otherwise carry over from an earlier instance
		// that was left in edit mode.
		isEditting = false;
		bucketName = getIntent().getStringExtra("bucketName");
		// listFiles gives null when the path is not a readable directory, which leaves the grid
		// empty. Files sort by path name, e.g. a.mp4 before b.mp4.
		File[] files = new File(getIntent().getStringExtra("VIDEOPATH")).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				VideoItem item = new VideoItem();
				item.videoPath = file.getAbsolutePath();
				dataList.add(item);
			}
		}
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		title = (TextView) findViewById(R.id.title);
		hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		title.setText(bucketName);
		adapter = new VideoGridAdapter(this, dataList);
		((GridView) findViewById(R.id.gridview)).setAdapter(adapter);
		MyApplication.getInstance().addActivity(this);
	}

	public void onEdit(View v) {
		// An empty folder has nothing to select, so edit mode is not entered. Entering resets only
		// the select-all icon, not the items' flags.
		if (dataList.size() == 0) {
			return;
		}
		isEditting = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);
		hidden_buttom.setVisibility(View.VISIBLE);
		cancelSelectedAll();
		title.setText(getString(R.string.select_item));
		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();
	}

	public void onCompleted(View v) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		hidden_buttom.setVisibility(View.GONE);
		title.setText(bucketName);
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}

	/** Shows the number of selected files, e.g. setTitle("2"). */
	public void setTitle(String count) {
		// Writes to the title TextView, not the window title. A String argument picks this
		// overload over Activity.setTitle(CharSequence).
		title.setText(getString(R.string.chose) + " " + count + " "
				+ getString(R.string.chose_item));
	}

	public void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	public void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}

	public void allSelected(View v) {
		showSelectedAll();
		adapter.selectedAll();
		// Every item is now selected, so the count is simply the list size.
		setTitle("" + dataList.size());
		adapter.notifyDataSetChanged();
	}

	public void allDisselected(View v) {
		cancelSelectedAll();
		adapter.disSelectedAll();
		title.setText(getString(R.string.please_select));
		adapter.notifyDataSetChanged();
	}

	public void delect(View v) {
		if (adapter.selectedSize() == 0) {
			Toast.makeText(this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
			return;
		}
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// The custom layout is set after show() so that it replaces the content the dialog
		// installs in its window when shown.
		mDialog.getWindow().setContentView(R.layout.dialog_delete);
		((TextView) mDialog.getWindow().findViewById(R.id.del_content))
				.setText(getString(R.string.sure_delete));
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking the list. The file of each removed item is deleted from
						// disk as well.
						Iterator<VideoItem> iter = dataList.iterator();
						while (iter.hasNext()) {
							VideoItem item = iter.next();
							if (item.getIsSelected()) {
								iter.remove();
								new File(item.videoPath).delete();
							}
						}
						mDialog.dismiss();
						// Leaving edit mode also refreshes the adapter, which then shows the
						// shortened list.
						onCompleted(null);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while editing only ends edit mode.
		if (isEditting && keyCode == KeyEvent.KEYCODE_BACK) {
			onCompleted(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
