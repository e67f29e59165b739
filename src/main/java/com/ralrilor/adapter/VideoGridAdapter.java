/*
 * Binds a list of VideoItem records to a grid of thumbnails, loading each one from the item's file
 * path with Glide. Outside edit mode, a tap stores an "isPlay" flag in shared preferences and
 * opens VideoActivity with the item's path. A long tap enters edit mode through the activity and
 * selects that item. In edit mode, taps and the corner icons toggle the item's selected flag, put
 * the selected count in the activity title, and show the activity's select-all state once every
 * item is selected. Selection is kept on the VideoItem objects, and mHodlers lets the toggles
 * reach the icons bound for a position.
 */
package com.ralrilor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.VideoActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.bean.VideoItem;
import com.cylatro.ralrilor.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoGridAdapter extends BaseAdapter
{
	VideoGridActivity act;
	List<VideoItem> dataList;
	Map<String, String> map = new HashMap<String, String>();
	private boolean isShow = false; // 是否显示删除选择图标

	/**
	 * Keys are positions as strings, for example "3", and values are the Holder that getView last
	 * bound for that position. selectedOne and disSelectedOne read it, so a position must have
	 * been bound at least once before it is toggled.
	 */
	Map mHodlers = new HashMap();

	/**
	 * Replaced on every getView call with a listener tied to the position being bound.
	 */
	MyListner2 myListner;
	public VideoGridAdapter(VideoGridActivity act, List<VideoItem> list)
	{
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount()
	{
		// A null list is reported as an empty grid instead of throwing.
		int count = 0;
		if (dataList != null)
		{
			count = dataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		// Always null, so callers look items up in dataList by position.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reads the first six characters as two-digit hour, minute and second: "143025.mp4" gives
	 * "14:30:25". A name shorter than six characters throws StringIndexOutOfBoundsException.
	 */
	public String FormatTime(String name)
	{
		String hour = name.substring(0, 2);
		String min = name.substring(2, 4);
		String sec = name.substring(4, 6);
		return hour + ":" + min + ":" + sec;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		myListner = new MyListner2(position);

		Holder holder;
		if (convertView == null)
		{
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_video_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.img_nornal = (ImageView) convertView
					.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView
					.findViewById(R.id.del_pressed);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		// A recycled view may still be dimmed to 0.6 from a selected item, so opacity is reset
		// before the state checks below.
		holder.iv.setAlpha(1f);

		// Reattached on every bind so that a recycled view's icons act on the current position,
		// not the one it last showed.
		holder.img_nornal.setOnClickListener(myListner);
		holder.img_selected.setOnClickListener(myListner);

		final VideoItem item = dataList.get(position);
		// A thumbnail that fails to load falls back to the Vitamio launcher icon.
		Glide.with(act)
				.load(Uri.fromFile(new File(item.videoPath)))
				.error(io.vov.vitamio.R.drawable.ic_launcher).into(holder.iv);

		holder.iv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The static activity flag chooses between playing the video and toggling its
				// selection.
				if (VideoGridActivity.isEditting == false)
				{

					try
					{
						// 存储是否播放状态
						SharedPreferences sharedPreferences = act
								.getSharedPreferences("sanzhonghuichuang",
										Context.MODE_MULTI_PROCESS);

						// commit writes the flag synchronously, so it is saved before
						// VideoActivity starts.
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putBoolean("isPlay", true);
						editor.commit(); // 存储是否播放状态

						Intent intent = new Intent(act, VideoActivity.class);
						intent.putExtra("path", dataList.get(position).videoPath);
						// Any exception from starting the activity is reported as a missing video
						// player.
						act.startActivity(intent);
					}
					catch (Exception e)
					{
						// 没有视频播放器
						Toast.makeText(act,act.getString(R.string.no_videoplayer),
								Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					if (dataList.get(position).getIsSelected())
					{
						disSelectedOne(position);
					}
					else
					{
						selectedOne(position);
					}
				}

			}
		});
		holder.iv.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// A long press during editing does nothing. Returning true consumes the event, so
				// the click listener does not also fire.
				if (VideoGridActivity.isEditting == false)
				{
					act.onEdit(v);
					selectedOne(position);
				}
				return true;
			}
		});

		// With icons shown, an unselected item gets the normal icon and a selected item gets the
		// pressed icon and 0.6 opacity.
		if (getisShow())
		{
			holder.img_nornal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			if (dataList.get(position).getIsSelected())
			{
				holder.img_nornal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6f);
			}
		}
		else
		{
			holder.img_nornal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1f);
			// Binding any row while icons are hidden clears the selected flag on every item, so
			// leaving edit mode drops the whole selection.
			disSelectedAll();
		}

		mHodlers.put("" + position, holder);
		return convertView;
	}

	public boolean getisShow()
	{
		return isShow;
	}

	public void setIsShow(boolean isShow)
	{
		this.isShow = isShow;
	}

	/**
	 * Sets only the flags. The caller must call notifyDataSetChanged for the grid to redraw.
	 */
	public void selectedAll()
	{
		for (int i = 0; i < dataList.size(); i++)
		{
			dataList.get(i).setIsSelected(true);
		}
	}

	public void disSelectedAll()
	{
		for (int i = 0; i < dataList.size(); i++)
		{
			dataList.get(i).setIsSelected(false);
		}
	}

	/**
	 * Returns true for an empty list, because no item fails the check.
	 */
	public boolean isSelectedAll()
	{
		for (int i = 0; i < dataList.size(); i++)
		{
			if (dataList.get(i).getIsSelected() == false)
			{
				return false;
			}
		}
		return true;
	}

	public int selectedSize()
	{
		int count = 0;
		for (int i = 0; i < dataList.size(); i++)
		{
			if (dataList.get(i).getIsSelected())
			{
				count++;
			}
		}
		return count;
	}

	public void selectedOne(int position)
	{
		// The icons are switched at once, and notifyDataSetChanged then rebinds every visible row
		// from the item flags.
		Holder mHodler = (Holder) mHodlers.get("" + position);
		mHodler.img_nornal.setVisibility(View.GONE);
		mHodler.img_selected.setVisibility(View.VISIBLE);

		dataList.get(position).setIsSelected(true);
		act.setTitle("" + selectedSize());

		notifyDataSetChanged();
		// The activity's select-all state is cleared first and shown again only when every item is
		// selected.
		act.cancelSelectedAll();
		if (isSelectedAll())
		{
			act.showSelectedAll();
		}
	}

	public void disSelectedOne(int position)
	{
		Holder mHodler = (Holder) mHodlers.get("" + position);
		mHodler.img_selected.setVisibility(View.GONE);
		mHodler.img_nornal.setVisibility(View.VISIBLE);

		dataList.get(position).setIsSelected(false);
		act.setTitle("" + selectedSize());

		notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll())
		{
			act.showSelectedAll();
		}
	}

	class MyListner2 implements View.OnClickListener
	{
		public int position;

		public MyListner2(int pos)
		{
			position = pos;
		}

		@Override
		public void onClick(View v)
		{
			// selectedOne and disSelectedOne already run this clear-and-check sequence, so it runs
			// again here around them.
			act.cancelSelectedAll();
			if (v.getId() == R.id.del_normal)
			{
				selectedOne(position);
			}
			else if (v.getId() == R.id.del_pressed)
			{
				disSelectedOne(position);
			}

			act.cancelSelectedAll();
			if (isSelectedAll())
			{
				act.showSelectedAll();
			}

		}

	}

	class Holder
	{

		private ImageView iv;

		ImageView img_nornal, img_selected;
		Boolean isSelected = false;
	}
}
