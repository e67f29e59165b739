/*
 * Builds one picture page: newInstance stores the file path in the arguments, and onCreateView
 * loads it with Glide into a new ImageView.
 */
package com.ralrilor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * One page of PicTriActivity: the picture at the "url" argument (a file path), fitted to the
 * screen.
 */
public class PicTriSlideFragment extends Fragment {

	public static PicTriSlideFragment newInstance(String url) {
		PicTriSlideFragment fragment = new PicTriSlideFragment();
		Bundle args = new Bundle();
		// Kept in the arguments so the path is still there when the system recreates the fragment.
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView imageView = new ImageView(getActivity());
		// Tied to this fragment, so the load stops with it; a failed load shows the launcher icon.
		Glide.with(this).load(new File(getArguments().getString("url")))
				.error(io.vov.vitamio.R.drawable.ic_launcher).into(imageView);
		return imageView;
	}
}
