/*
 * Receives a changed byte amount, the new checked state and the group category.
 */
package com.drarivik.backupmaster.activity;

public interface OnSelectionChangedListener {
	
	public abstract void onSelectionChanged(long sizeBytes, boolean checked,
			int category);

}
