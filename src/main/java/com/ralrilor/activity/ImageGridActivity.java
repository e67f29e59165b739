/*
 * Shows a grid of picture files and opens the viewer on a tap. onCreate reads the path list from
 * the intent under ChoosePhotosActivity.EXTRA_IMAGE_LIST and the folder name for the title. An
 * inline adapter loads each path with Glide. The click handler passes the whole list and the
 * tapped index to PicTriActivity.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The pictures of one folder (extra "imagelist", title "bucketName"); a tap opens PicTriActivity
 * on that picture.
 */
public class ImageGridActivity extends Activity {
	private ArrayList<String> imageList;

	public void goback(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_grid);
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
		// The intent must carry this list of file paths, because the adapter reads it for every
		// count and item.
		imageList = (ArrayList<String>) getIntent().getSerializableExtra(
				ChoosePhotosActivity.EXTRA_IMAGE_LIST);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("bucketName"));
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return imageList.size();
			}

			@Override
			public Object getItem(int position) {
				return imageList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The item layout's root is cast to ImageView below, so a recycled view is reused
				// directly as the image.
				if (convertView == null) {
					convertView = View.inflate(ImageGridActivity.this, R.layout.item_image_grid, null);
				}
				// A path that fails to load shows the launcher icon. Glide also drops a pending
				// load when the view is reused for another position.
				Glide.with(ImageGridActivity.this).load(new File(imageList.get(position)))
						.error(io.vov.vitamio.R.drawable.ic_launcher).into((ImageView) convertView);
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent intent = new Intent(ImageGridActivity.this, PicTriActivity.class);
				// The whole list goes along so the viewer can page from the tapped picture; index
				// 2 of 5 opens the third.
				intent.putExtra("urls", imageList);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		});
		MyApplication.getInstance().addActivity(this);
	}
}
