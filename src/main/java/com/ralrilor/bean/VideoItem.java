/*
 * Holds the file's absolute path as VideoGridActivity fills it; the selection flag starts false.
 */
package com.ralrilor.bean;

/**
 * One recorded video file and its edit-mode selection.
 */
public class VideoItem {
	public String videoPath;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
