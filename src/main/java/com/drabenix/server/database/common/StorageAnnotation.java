package com.drabenix.server.database.common;

import com.drabenix.server.dataobjects.NodeStorageAnnotation;

/**
 * An interface for the storage annotations for Database annotations
 */
public interface StorageAnnotation
{
	public abstract boolean isUpdateCompatible(StorageAnnotation other);
	public abstract NodeStorageAnnotation getRawData();
}
