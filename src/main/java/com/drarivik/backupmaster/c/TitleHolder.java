package com.drarivik.backupmaster.c;

/**
 * A pager page that names its own tab: the adapter shows the string with this id as the page title.
 */
public interface TitleHolder {
	int getTitleResId();
}
