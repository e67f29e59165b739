/*
 * Lists the picture folders stored for one device in a grid and lets the user open a folder or
 * delete folders. onCreate resolves the device from the "position" extra into the static ImgPATH,
 * ImageHelper.getImageBuckets reads the folders into dataList, and ImageBucketAdapter displays
 * them. A tap opens ImageGridActivity with that folder's images. A long tap or onEdit enters edit
 * mode, where taps toggle selection and the bottom bar offers select-all and delete; Back or
 * goback leaves edit mode before it closes the screen. Deleting removes each selected folder both
 * from dataList and from disk.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.adapter.ImageBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.util.ImageHelper;
import com.cylatro.ralrilor.R;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * 选择图片数目列表
 * 
 */
public class ChoosePhotosActivity extends SlideBackActivity {
	GridView gridView;
	ImageBucketAdapter adapter;// 自定义的适配器
	/**
	 * Folder holding this device's picture folders, ending in "/pic/"; being static, it holds the
	 * path set by the most recently created instance.
	 */
	static public String ImgPATH = "";
	ImageHelper helper;
	/**
	 * Index into Config.woanDeviceList of the device whose pictures are shown, read from the
	 * intent in onCreate.
	 */
	public static int position;

	TextView edit;// 编辑
	TextView complete;
	LinearLayout hidden_buttom;
	/**
	 * Static so cancelSelectedAll and showSelectedAll can be called without an instance. They
	 * refer to the views of the most recently created activity, and are cleared when it is
	 * destroyed.
	 */
	static ImageView all_nornal;
	static ImageView all_selected;
	public TextView title;
	/**
	 * True while in edit mode; it decides whether a grid tap opens a folder or toggles its
	 * selection, and what Back does.
	 */
	boolean isEditting = false;

	private IntentFilter intentFilter;
	private CheckOfflineReceiver broadcastReceiver;
	List<ImageBucket> dataList;// 图片选择集合
	public final static String EXTRA_IMAGE_LIST = "imagelist";
	/**
	 * Intent extras: type is forwarded to ImageGridActivity, and together with isPermission it
	 * decides whether the window wakes the screen.
	 */
	private int type;
	private boolean isPermission;

	/**
	 * Back arrow handler: in edit mode it only leaves edit mode, otherwise it closes the screen.
	 */
	public void goback(View v) {
		if (isEditting) {
			onCompleted(null);
		} else {
			this.isEditting = false;
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_image_bucket);
		// Lays out under a transparent status bar from Android 5.0, or a translucent one on 4.4;
		// the title bar is then pushed down by the status bar height so it is not drawn beneath
		// the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= 21) {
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
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		type = getIntent().getIntExtra("type", -1);
		isPermission = getIntent().getBooleanExtra("isPermission", false);
		// Only for type 2 with isPermission set does the window turn the screen on, show above the
		// lock screen and keep the screen on.
		if (isPermission && type == 2) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		Intent intent = getIntent();
		// A missing "position" key reads as 0.
		position = intent.getExtras().getInt("position");
		// An out-of-range position closes the screen here, before the path, views and adapter
		// are created.
		if (position >= Config.woanDeviceList.size() || position < 0) {
			finish();
			return;
		}
		helper = new ImageHelper();
		// Example: for device ID "cam1" the path is PATH_APP + "/cam1/pic/", and each folder in
		// the grid is ImgPATH plus its bucketName.
		ImgPATH = HomeActivity.PATH_APP + "/"
				+ Config.woanDeviceList.get(position).getID() + "/pic/";
		// initData must run before initView, because the adapter is built around the dataList it
		// loads.
		initData();
		initView();
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * Does nothing when there are no folders; otherwise it swaps in the complete button, shows the
	 * bottom bar, resets the select-all icons and makes the adapter draw selection marks.
	 */
	public void onEdit(View v) {
		if (dataList == null || dataList.size() == 0) {
			return;
		}
		isEditting = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);
		// Moves from one full own height below to its place in 400 ms, so the bar slides up into
		// view; posting the start runs it after the current event is handled.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, (float) 1.0,
				Animation.RELATIVE_TO_SELF, (float) 0.0);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.VISIBLE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.select_item));
		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();
	}

	public void onCompleted(View v) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// The reverse slide, from its place to one height down, in 400 ms.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		title.setText(getString(R.string.choose_local_pic));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Selects every folder; with 5 folders the title reads the chose text, then 5, then the
	 * chose_item text.
	 */
	public void allSelected(View v) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.chose) + " " + dataList.size() + " "
				+ getString(R.string.chose_item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Must only be called while an instance is alive, because onDestroy sets the icons to null.
	 */
	public static void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	public static void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}

	public void allDisselected(View v) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.please_select));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the confirmation dialog only when at least one folder is selected; otherwise it asks
	 * the user to choose one.
	 */
	public void delect(View v) {
		boolean isSelected = false;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected()) {
				isSelected = true;
				break;
			}
		}
		if (isSelected) {
			showDelDialog();
		} else {
			Toast.makeText(this, getString(R.string.select_one),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Skipped while the activity is finishing. The layout is set after show() so that it replaces
	 * the content the dialog builds when it is first shown.
	 */
	private void showDelDialog() {
		if (!this.isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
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
							edit.setVisibility(View.VISIBLE);
							complete.setVisibility(View.GONE);
							hidden_buttom.setVisibility(View.GONE);
							// Removing through the iterator lets the list shrink during the loop;
							// each removed bucket's folder, ImgPATH plus bucketName, is deleted
							// with everything inside it.
							Iterator<ImageBucket> iter = dataList.iterator();
							while (iter.hasNext()) {
								ImageBucket bucket = iter.next();
								if (bucket.getIsSelected()) {
									iter.remove();
									delete(new File(ImgPATH
											+ bucket.bucketName));
								}
							}
							adapter.setIsShow(false);
							adapter.notifyDataSetChanged();
							mDialog.dismiss();
							// onCompleted restores the title, hides the selection marks and resets
							// edit mode.
							onCompleted(null);
						}
					});
		}
	}

	/**
	 * Reloads the folder list from disk on every return to the foreground and registers the
	 * offline-check receiver, which onPause unregisters, keeping the two calls paired.
	 */
	protected void onResume() {
		super.onResume();
		if (helper == null) {
			helper = new ImageHelper();
		}
		initData();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
		broadcastReceiver = new CheckOfflineReceiver();
		registerReceiver(broadcastReceiver, intentFilter);
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	/*
	 * 初始化数据
	 */
	private void initData() {
		// Clears the old list before loading a new one from ImgPATH; the adapter is told to
		// refresh only when it already exists, which on the first call from onCreate it does not.
		if (dataList != null) {
			dataList.clear();
		}
		if (helper != null) {
			dataList = helper.getImageBuckets(ImgPATH);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (LinearLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		title = (TextView) findViewById(R.id.title);
		adapter = new ImageBucketAdapter(ChoosePhotosActivity.this, dataList);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Outside edit mode, a tap on a non-empty folder opens ImageGridActivity with its image
		// list, full folder path, name and type, using request code 100; taps on empty folders are
		// ignored. In edit mode the tap toggles that folder's selection.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				if (!isEditting) {
					if (dataList.get(index).imageList.size() != 0) {
						Intent intent = new Intent(ChoosePhotosActivity.this,
								ImageGridActivity.class);
						intent.putExtra(EXTRA_IMAGE_LIST,
								(Serializable) dataList.get(index).imageList);
						intent.putExtra("IMAGEPATH", ImgPATH
								+ dataList.get(index).bucketName);
						intent.putExtra("bucketName",
								dataList.get(index).bucketName);
						intent.putExtra("type", type);
						startActivityForResult(intent, 100);
					}
				} else {
					if (adapter.dataList.get(index).getIsSelected()) {
						adapter.disSelectedOne(index);
					} else {
						adapter.selectedOne(index);
					}
				}

			}
		});
		// A long tap outside edit mode enters edit mode and selects the pressed folder; returning
		// true consumes the event, so no tap follows.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isEditting) {
					onEdit(view);
					adapter.selectedOne(position);
				}
				return true;
			}
		});
	}

	/**
	 * Deletes a file, or deletes a directory after first deleting its contents depth first, since
	 * a non-empty directory cannot be removed. A null or empty listing goes straight to deleting
	 * the directory itself; paths that do not exist are ignored, and failed deletions are not
	 * reported.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
			file.delete();
		}
	}

	/**
	 * Back in edit mode only leaves edit mode and is consumed; every other key, and Back outside
	 * edit mode, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = false;
		if (isEditting && keyCode == KeyEvent.KEYCODE_BACK) {
			onCompleted(null);
			isDown = true;
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The icons are cleared only if they belong to this instance, so destroying an older
		// instance does not wipe the icons of a newer one.
		if (all_nornal != null && all_nornal.getContext() == this) {
			all_nornal = null;
			all_selected = null;
		}
	}

}
