/*
 * Immutable, serializable record that places one image by institution and collection IDs plus
 * object and image IDs.
 */
package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * One image of an image group file.
 */
public class ImageInGroup implements Serializable {

	/**
	 * Deserializing fails when this value differs from the one recorded in a stream, so existing
	 * .grp files need it to stay 1.
	 */
	private static final long serialVersionUID = 1L;

	private final String institutionID;
	private final String collectionID;
	private final long objectID;
	private final long imageID;

	public ImageInGroup(String institutionID, String collectionID, long objectID, long imageID) {
		this.institutionID = institutionID;
		this.collectionID = collectionID;
		this.objectID = objectID;
		this.imageID = imageID;
	}

	public String getInstitutionID() {
		return institutionID;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public long getObjectID() {
		return objectID;
	}

	public long getImageID() {
		return imageID;
	}
}
