/*
 * Records one storage volume's path, mount state and removability; isMounted is true only when
 * state equals MEDIA_MOUNTED, so a null state counts as not mounted.
 */
package com.zensatra.etsetup;

import android.os.Environment;

/**
 * 一个存储卷的路径、状态和是否可移除
 */
public class StorageInfo {
	public String path;
	public String state;
	public boolean isRemovable;

	public StorageInfo(String path) {
		this.path = path;
	}

	public boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
