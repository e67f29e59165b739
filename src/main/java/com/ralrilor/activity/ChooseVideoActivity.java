/*
 * Lists a device's recording folders and opens one. onCreate builds the folder path from the
 * device at "position" and installs an empty adapter and the click handler. onResume reads the
 * folders through ImageHelper into dataList and refills the adapter from it, so rows and dataList
 * entries share indexes.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.util.ImageHelper;
import com.cylatro.ralrilor.R;

import java.util.List;

/**
 * The date folders of a device's recordings (PATH_APP/<id>/video/), each with its file count;
 * a tap opens the folder's VideoGridActivity.
 */
public class ChooseVideoActivity extends Activity {
	/**
	 * Ends with a slash, so a folder name can be appended directly; for device id d the path is
	 * PATH_APP + "/d/video/".
	 */
	private String videoPath;
	private ImageHelper helper = new ImageHelper();
	private List<ImageBucket> dataList;
	private ArrayAdapter<String> adapter;

	public void goback(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_video_bucket);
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
		// Defaults to 0, the first device in the list, when the extra is missing.
		int position = getIntent().getIntExtra("position", 0);
		videoPath = HomeActivity.PATH_APP + "/"
				+ Config.woanDeviceList.get(position).getID() + "/video/";
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent intent = new Intent(ChooseVideoActivity.this, VideoGridActivity.class);
				// The row index equals the dataList index because onResume fills the adapter from
				// dataList in order.
				intent.putExtra("VIDEOPATH", videoPath + dataList.get(index).bucketName);
				intent.putExtra("bucketName", dataList.get(index).bucketName);
				startActivity(intent);
			}
		});
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so deletions made in a folder show in its count.
		dataList = helper.getImageBuckets(videoPath);
		adapter.clear();
		for (ImageBucket bucket : dataList) {
			// A folder named "a" holding 3 files shows as "a (3)".
			adapter.add(bucket.bucketName + " (" + bucket.imageList.size() + ")");
		}
	}
}
