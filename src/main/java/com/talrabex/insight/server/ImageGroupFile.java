/*
 * Serializable holder of a group name and its ordered images, the object that .grp files hold;
 * both fields are fixed at construction.
 */
package com.talrabex.insight.server;

import java.io.Serializable;
import java.util.List;

/**
 * The contents of a .grp image group file: the group's name and its images in order.
 */
public class ImageGroupFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String groupName;
	private final List imagesInGroup;

	public ImageGroupFile(String groupName, List imagesInGroup) {
		this.groupName = groupName;
		// Keeps the caller's list itself, so later changes to that list show through
		// getImagesInGroup.
		this.imagesInGroup = imagesInGroup;
	}

	public String getGroupName() {
		return groupName;
	}

	/** A List of ImageInGroup */
	public List getImagesInGroup() {
		return imagesInGroup;
	}
}
