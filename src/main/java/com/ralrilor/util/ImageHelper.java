/*
 * Builds the list of picture buckets from the sub-folders of one directory on each call, and
 * reuses one list object across calls.
 */
package com.ralrilor.util;

import com.ralrilor.bean.ImageBucket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the folders below a directory as buckets. Every call refills and returns the same list,
 * so an adapter built on an earlier result sees the new one.
 */
public class ImageHelper {
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();

	/**
	 * One bucket per sub-folder of dir (newest date name first), holding the paths of its files
	 * in name order. A missing dir gives an empty list.
	 */
	public List<ImageBucket> getImageBuckets(String dir) {
		// Clearing the list instead of replacing it keeps the object that earlier callers hold.
		bucketList.clear();
		File[] folders = new File(dir).listFiles();
		if (folders == null) {
			return bucketList;
		}
		// File compares by path, so reverse order puts the later name first: folder b comes before
		// folder a. Plain files are sorted as well but skipped below.
		Arrays.sort(folders, Collections.reverseOrder());
		for (File folder : folders) {
			if (!folder.isDirectory()) {
				continue;
			}
			ImageBucket bucket = new ImageBucket();
			bucket.bucketName = folder.getName();
			File[] files = folder.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					// Only regular files are kept, and nested folders are not searched.
					if (file.isFile()) {
						bucket.imageList.add(file.getAbsolutePath());
					}
				}
			}
			bucketList.add(bucket);
		}
		return bucketList;
	}
}
