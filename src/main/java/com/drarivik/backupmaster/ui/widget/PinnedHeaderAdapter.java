package com.drarivik.backupmaster.ui.widget;

import android.view.View;

/**
 * Adapter side of PinnedHeaderExpandableListView: the list asks whether to pin the current group's
 * header, has the adapter bind it, and hands clicks on it back.
 */
public interface PinnedHeaderAdapter {
	int PINNED_HEADER_GONE = 0;
	int PINNED_HEADER_VISIBLE = 1;
	int PINNED_HEADER_PUSHED_UP = 2;

	int getPinnedHeaderState();

	void configurePinnedHeader(View header, int groupPosition);

	void onPinnedHeaderClick(View header, float x, float y);
}
