package com.drarivik.backupmaster.activity;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.backupmaster.ui.widget.AnimImageView;

/**
 * The views of one child row, kept as the row's tag. detailText is set for the restore row only;
 * the info, status, date and size fields and the two colours for the backup row only.
 */
final class ChildViewHolder {
	final BaseExpandableListAdapter owner;
	TextView title;
	CheckBox checkBox;
	ImageView icon;
	TextView sizeText;
	ImageView stateIcon;
	AnimImageView animIcon;
	View background;
	TextView detailText;
	View infoLayout;
	TextView statusText;
	TextView dateText;
	TextView otherSizeText;
	int accentColor;
	int mutedColor;

	ChildViewHolder(BaseExpandableListAdapter adapter) {
		this.owner = adapter;
	}
}
