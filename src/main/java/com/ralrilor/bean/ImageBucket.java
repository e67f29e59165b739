/*
 * Plain holder with no logic. imageList starts empty rather than null, and the selection flag
 * starts false.
 */
package com.ralrilor.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of pictures: its name and the paths of the files in it, plus the edit-mode selection.
 */
public class ImageBucket {
	public String bucketName;
	public List<String> imageList = new ArrayList<String>();
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
