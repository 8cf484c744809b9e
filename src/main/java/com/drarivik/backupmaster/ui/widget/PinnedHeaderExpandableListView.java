package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list that keeps the header of the group at its top drawn over the list, pushed up by
 * the next group's header. The header view is a group view made by the adapter, bound through
 * PinnedHeaderAdapter.configurePinnedHeader; a click on it goes to onPinnedHeaderClick.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	private PinnedHeaderAdapter pinnedAdapter;
	private View headerView;
	private boolean headerVisible = false;
	private int headerWidth;
	private int headerHeight;
	private View footerView;
	private boolean headerTouched = false;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
		headerView = null;
		headerVisible = false;
	}

	/**
	 * Replaces the footer added by an earlier call.
	 */
	public void setFooterView(View view) {
		if (footerView != null) {
			removeFooterView(footerView);
		}
		footerView = view;
		addFooterView(view);
	}

	/**
	 * Binds and places the pinned header for the given first visible list position.
	 */
	public void updatePinnedHeader(int firstVisibleItem) {
		headerVisible = false;
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (pinnedAdapter == null || adapter == null || adapter.getGroupCount() == 0
				|| pinnedAdapter.getPinnedHeaderState() == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
			invalidate();
			return;
		}
		long packed = getExpandableListPosition(firstVisibleItem);
		int group = getPackedPositionGroup(packed);
		if (packed == PACKED_POSITION_VALUE_NULL || group < 0 || !isGroupExpanded(group)) {
			invalidate();
			return;
		}
		if (headerView == null) {
			headerView = adapter.getGroupView(group, true, null, this);
			requestLayout();
		}
		pinnedAdapter.configurePinnedHeader(headerView, group);
		measureHeader();
		int top = 0;
		if (pinnedAdapter.getPinnedHeaderState() == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
			// The next group's row pushes the header up once it reaches the header's bottom.
			int nextGroupPosition = getFlatListPosition(getPackedPositionForGroup(group + 1));
			View next = getChildAt(nextGroupPosition - firstVisibleItem);
			if (group + 1 < adapter.getGroupCount() && next != null && next.getTop() < headerHeight) {
				top = next.getTop() - headerHeight;
			}
		}
		headerView.layout(0, top, headerWidth, top + headerHeight);
		headerVisible = true;
		invalidate();
	}

	private void measureHeader() {
		int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
		headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerWidth = headerView.getMeasuredWidth();
		headerHeight = headerView.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updatePinnedHeader(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			canvas.save();
			canvas.translate(0, headerView.getTop());
			headerView.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * A gesture that starts on the pinned header belongs to it; when it ends there it is a click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean onHeader = headerVisible && y >= headerView.getTop() && y < headerView.getBottom()
				&& x >= 0 && x < headerWidth;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			headerTouched = onHeader;
			break;
		case MotionEvent.ACTION_UP:
			if (headerTouched) {
				headerTouched = false;
				if (onHeader) {
					pinnedAdapter.onPinnedHeaderClick(headerView, x, y - headerView.getTop());
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			headerTouched = false;
			break;
		default:
			break;
		}
		return headerTouched || super.dispatchTouchEvent(event);
	}
}
