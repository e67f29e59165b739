/*
 * Serves ChoosePhotosActivity's folder grid and keeps the activity to inflate rows, load
 * thumbnails and write its title. isShow switches the selection icons on. selectedOne and
 * disSelectedOne change one folder and then recount through showSelected, while selectedAll and
 * disSelectedAll only change flags and leave the refresh to the caller.
 */
package com.ralrilor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.bean.ImageBucket;
import com.cylatro.ralrilor.R;

import java.io.File;
import java.util.List;

/**
 * Grid of picture folders: name, picture count and the first picture; in edit mode the
 * selection icons show each folder's state.
 */
public class ImageBucketAdapter extends BaseAdapter {
	ChoosePhotosActivity act;
	public List<ImageBucket> dataList;
	private boolean isShow = false; // 是否显示删除选择图标

	public ImageBucketAdapter(ChoosePhotosActivity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows are inflated once and then recycled; the Holder kept in the tag saves the
		// findViewById lookups on reused views.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_bucket, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.img_nornal = (ImageView) convertView.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageBucket bucket = dataList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText("" + bucket.imageList.size());
		// An empty folder has no first picture: a null model shows the error image.
		Glide.with(act)
				.load(bucket.imageList.size() > 0 ? new File(bucket.imageList.get(0)) : null)
				.error(io.vov.vitamio.R.drawable.ic_launcher).into(holder.iv);
		// In edit mode exactly one of the two icons shows, chosen by the folder's flag; outside
		// edit mode both are gone.
		holder.img_nornal.setVisibility(isShow && !bucket.getIsSelected() ? View.VISIBLE : View.GONE);
		holder.img_selected.setVisibility(isShow && bucket.getIsSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * Changes flags only; the caller must call notifyDataSetChanged.
	 */
	public void selectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}

	public void disSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}

	public void selectedOne(int position) {
		dataList.get(position).setIsSelected(true);
		showSelected();
	}

	public void disSelectedOne(int position) {
		dataList.get(position).setIsSelected(false);
		showSelected();
	}

	/**
	 * Puts the selected count in the title and the select-all icon in the matching state.
	 */
	private void showSelected() {
		// Counts by scanning every folder. For example, 3 of 5 selected puts 3 in the title and
		// leaves the select-all icon off.
		int selected = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected()) {
				selected++;
			}
		}
		act.title.setText(act.getString(R.string.chose) + " " + selected + " "
				+ act.getString(R.string.chose_item));
		// The icon is reset first and switched on only when every folder is selected. An empty
		// list also counts as all selected, since 0 equals 0.
		ChoosePhotosActivity.cancelSelectedAll();
		if (selected == dataList.size()) {
			ChoosePhotosActivity.showSelectedAll();
		}
		notifyDataSetChanged();
	}

	class Holder {
		ImageView iv, img_nornal, img_selected;
		TextView name, count;
	}
}
