package com.drarivik.backupmaster.activity;

import android.view.View;

import com.drarivik.backupmaster.ui.widget.PinnedHeaderExpandableListView;

/**
 * Owns the screen's header above the list. When the scan is over, reset shrinks the header to its
 * compact height with CollapseAnimator; once it is down, the groups that hold items are opened.
 */
final class CollapseController {
	final View content;
	final PinnedHeaderExpandableListView listView;
	final BackupListAdapter adapter;

	CollapseController(View content, PinnedHeaderExpandableListView listView,
			BackupListAdapter adapter) {
		this.content = content;
		this.listView = listView;
		this.adapter = adapter;
	}

	void reset() {
		new CollapseAnimator(this).start();
	}

	void onAnimationFinished() {
		adapter.applyExpandState();
		listView.updatePinnedHeader(listView.getFirstVisiblePosition());
	}
}
