package com.drarivik.backupmaster.activity;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.backupmaster.ui.widget.AnimImageView;

/**
 * The views of a group row or of the pinned header, with the sizes and colours of its compact
 * (expanded) and full (collapsed) looks, read once per view.
 */
final class GroupViewHolder {
	final BaseExpandableListAdapter owner;
	ImageView icon;
	TextView title;
	TextView sizeText;
	CheckBox checkBox;
	ImageView stateIcon;
	AnimImageView animIcon;
	TextView countText;
	int bottomPadding;
	int verticalPadding;
	View background;
	int expandedBackgroundColor;
	int collapsedBackgroundColor;
	int expandedTitleSize;
	int collapsedTitleSize;
	int expandedTitleColor;
	int collapsedTitleColor;
	RelativeLayout.LayoutParams expandedParams;
	RelativeLayout.LayoutParams collapsedParams;

	GroupViewHolder(BaseExpandableListAdapter adapter) {
		this.owner = adapter;
	}
}
