/*
 * Backs an expandable list of backup or restore entries that has a pinned header. Groups come from
 * a list, and each group's children come from a map keyed by the group's name. The mode set at
 * construction picks the row layout and status wording: 0 and 2 use the backup row, and any other
 * value uses the restore row. Checkbox clicks on rows and group headers go to ChildCheckListener,
 * GroupCheckListener or the pinned-header click path. Each updates the checked flags, counts and
 * sizes stored in the items, refreshes the list and reports to the registered
 * OnSelectionChangedListener. configurePinnedHeader records which group the header shows, and
 * header clicks act on that group.
 */
package com.drarivik.backupmaster.activity;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.backupmaster.BmKInfoc.RestoreSelectStat;
import com.drarivik.backupmaster.BmKInfoc.SelectReporter;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.ui.widget.AnimImageView;
import com.drarivik.backupmaster.ui.widget.PinnedHeaderAdapter;
import com.drarivik.backupmaster.ui.widget.PinnedHeaderExpandableListView;
import com.drarivik.backupmaster.utils.SizeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class BackupListAdapter extends BaseExpandableListAdapter
		implements PinnedHeaderAdapter {
	
	private Context context;
	List<GroupItem> groups;
	/**
	 * Children of each group, looked up by GroupItem.name, so group names must be distinct; a
	 * group with no entry shows no children.
	 */
	Map<String, List<ChildItem>> childrenByGroup;
	/**
	 * Selects layout and wording: 0 and 2 give the backup row with status, date and size lines,
	 * and other values give the restore row with a detail text. Modes 0 and 1 also decide which
	 * statistics object records select-all clicks.
	 */
	int mode;
	/**
	 * Renders modification times as year/month/day for the status and date lines.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Read directly by both check listeners; when null, selection changes are only stored in the
	 * items.
	 */
	OnSelectionChangedListener listener;
	private PinnedHeaderExpandableListView listView;
	/**
	 * Group last drawn into the pinned header by configurePinnedHeader; header clicks act on it,
	 * so it must be set before onPinnedHeaderClick runs, and clear resets it.
	 */
	private GroupItem activeGroup;

	public BackupListAdapter(Context context,
			List<GroupItem> groups,
			Map<String, List<ChildItem>> childrenByGroup,
			int mode) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
		this.mode = mode;
		dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	}

	public void setOnSelectionChangedListener(
			OnSelectionChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Needed by applyExpandState and by header clicks that expand or collapse a group.
	 */
	public void setListView(PinnedHeaderExpandableListView listView) {
		this.listView = listView;
	}

	/**
	 * Forgets the pinned group and tells the list that its rows are gone, before a new scan.
	 */
	public void clear() {
		activeGroup = null;
		notifyDataSetInvalidated();
	}
	
	/**
	 * Expands each group whose childCount is non-zero and collapses the others, going by
	 * childCount rather than the map; does nothing until setListView has been called.
	 */
	public void applyExpandState() {
		if (this.listView != null) {
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).childCount != 0) {
					listView.expandGroup(i);
				} else {
					listView.collapseGroup(i);
				}
			}
		}
	}

	/**
	 * Returns null when the group position is out of range, the group has no child list, or the
	 * child position is past its end.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		if (groupPosition < groups.size()) {
			GroupItem group = groups.get(groupPosition);
			List<ChildItem> children = childrenByGroup.get(group.name);
			if (children != null && childPosition < children.size()) {
				return children.get(childPosition);
			}
		}
		return null;
	}

	/**
	 * Child ids are their positions, and hasStableIds reports them as stable.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Binds one child row, reusing convertView and the holder kept in its tag; the position must
	 * be valid, since a null from getChild is dereferenced below.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildItem child = (ChildItem) getChild(groupPosition, childPosition);
		ChildViewHolder holder;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout depends only on mode, so a recycled row matches the mode this adapter was
			// built with.
			if ((mode == 0) || (mode == 2)) {
				convertView = layoutInflater.inflate(
						R.layout.view_backuplistitem, null);
			} else {
				convertView = layoutInflater.inflate(
						R.layout.view_restorelistitem, null);
			}
		}
		holder = (ChildViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ChildViewHolder(this);
			holder.title = ((TextView) convertView
					.findViewById(R.id.backuplist_item_title));
			holder.checkBox = ((CheckBox) convertView
					.findViewById(R.id.backuplist_item_checkbox));
			holder.icon = ((ImageView) convertView
					.findViewById(R.id.backuplist_item_icon));
			holder.sizeText = ((TextView) convertView
					.findViewById(R.id.backuplist_item_size));
			holder.stateIcon = ((ImageView) convertView
					.findViewById(R.id.backuplist_item_state_icon));
			holder.animIcon = ((AnimImageView) convertView
					.findViewById(R.id.backuplist_item_state_anim_icon));
			holder.background = convertView.findViewById(R.id.backuplist_item_background);
			// Only views of the inflated layout are looked up: detailText in restore rows, and the
			// info, status, date and other-size views in backup rows; the later branches on mode
			// read just these.
			if (mode != 0 && mode != 2) {
				holder.detailText = ((TextView) convertView.findViewById(R.id.backuplist_item_detail));
			} else {
				holder.infoLayout = convertView.findViewById(R.id.backuplist_item_info_layout);
				holder.statusText = ((TextView) convertView.findViewById(R.id.backuplist_item_status));
				holder.dateText = ((TextView) convertView.findViewById(R.id.backuplist_item_date));
				holder.otherSizeText = ((TextView) convertView.findViewById(R.id.backuplist_item_other_size));
				holder.accentColor = context.getResources().getColor(R.color.category_value_color);
				holder.mutedColor = context.getResources().getColor(R.color.textColorMuted);
			}
			convertView.setTag(holder);
		}
		// Reset on every bind because the row may be recycled from another child.
		holder.background.setBackgroundResource(R.drawable.backuplistitem_selector_bkg);
		// Children without an icon fall back to the default app icon.
		if (child.icon != null) {
			holder.icon.setImageDrawable(child.icon);
		} else {
			holder.icon.setImageResource(R.drawable.app_default_icon);
		}
		// Restore rows show count followed by unit, e.g. count 12 and unit " items" give "12
		// items"; an invisible child gets an empty detail.
		if (mode != 0 && mode != 2) {
			if (child.visible) {
        		holder.detailText.setText(child.count + child.unit);
        	} else {
        		holder.detailText.setText("");
        	}
		} else {
			// Selectable backup rows: state 2 gives a mode-specific backed-up text, 3 verifying, 4
			// or 5 finish-checked in the accent colour. Any other state shows the file count and
			// unit, muted when the count is 0.
			if (child.selectable) {
				if (child.state == 2) {
					holder.statusText.setTextColor(holder.mutedColor);
					switch (mode) {
					case 0:
						holder.statusText
								.setText(R.string.backup_item_status_is_backed_up);
						break;
					case 2:
						holder.statusText
								.setText(R.string.restore_item_status_is_backed_up);
						break;
					}
				} else if (child.state == 3) {
					holder.statusText.setTextColor(holder.mutedColor);
					holder.statusText
							.setText(R.string.backup_item_status_is_verifying);
				} else if ((child.state == 4) || (child.state == 5)) {
					holder.statusText.setTextColor(holder.accentColor);
					holder.statusText
							.setText(R.string.backup_item_status_is_finish_checked);
				} else {
					if (child.itemCount == 0) {
						holder.statusText.setTextColor(holder.mutedColor);
					} else {
						holder.statusText.setTextColor(holder.accentColor);
					}
					String filesSizeResult = context.getString(
							R.string.backup_item_status_files_size,
							child.itemCount, child.unit);
					holder.statusText.setText(filesSizeResult);
				}
				// A non-zero modifiedTime shows the info line with the other size and the
				// formatted date; 0 hides it.
				if (child.modifiedTime != 0) {
					holder.infoLayout.setVisibility(View.VISIBLE);
					String otherSizeResult = context.getString(
							R.string.backup_item_status_other_size,
							child.otherSize, child.unit);
					holder.otherSizeText.setText(otherSizeResult);
					Date modifiedDate = new Date(child.modifiedTime);
					String formattedDate = dateFormat.format(modifiedDate);
					String dateResult = context.getString(
							R.string.backup_item_status_date, formattedDate);
					holder.dateText.setText(dateResult);
				} else {
					holder.infoLayout.setVisibility(View.GONE);
				}
			} else {
				// Non-selectable rows never show the info line. The status alone carries the state
				// text, or in the default state the last date, or a not-backed-up note in the
				// accent colour when modifiedTime is 0.
				holder.infoLayout.setVisibility(View.GONE);
				if (child.state == 2) {
					holder.statusText.setTextColor(holder.mutedColor);
					switch (mode) {
					case 0:
						holder.statusText
								.setText(R.string.backup_item_status_is_backed_up);
						break;
					case 2:
						holder.statusText
								.setText(R.string.restore_item_status_is_backed_up);
						break;
					}
				} else if (child.state == 3) {
					holder.statusText.setTextColor(holder.mutedColor);
					holder.statusText
							.setText(R.string.backup_item_status_is_verifying);
				} else if ((child.state == 4) || (child.state == 5)) {
					// States 4 and 5 are muted here, unlike selectable rows where they use the
					// accent colour.
					holder.statusText.setTextColor(holder.mutedColor);
					switch (mode) {
					case 0:
						holder.statusText
								.setText(R.string.backup_item_status_is_finish_checked);
						break;
					case 1:
						holder.statusText
								.setText(R.string.restore_item_status_is_finish_checked);
						break;
					case 2:
						holder.statusText
								.setText(R.string.uninstall_item_status_is_finish_checked);
						break;
					}
				} else {
					if (child.modifiedTime != 0) {
						holder.statusText.setTextColor(holder.mutedColor);
						Date modifiedDate = new Date(child.modifiedTime);
						String formattedDate = dateFormat.format(modifiedDate);
						String statusResult = context.getString(
								R.string.backup_item_status_date, formattedDate);
						holder.statusText.setText(statusResult);
					} else {
						holder.statusText.setTextColor(holder.accentColor);
						holder.statusText
								.setText(context.getString(R.string.backup_item_status_not_backed_up));
					}
				}
			}
		}
		String sizeText = SizeFormatter.format(child.sizeBytes, "#0.0");
		holder.sizeText.setText(sizeText);
		holder.title.setText(child.name);
		// The state picks which one of checkbox, state icon and animated icon is visible: 0 shows
		// the checkbox with the child's checked flag, 2 the animation, and 1, 3, 4 and 5 the state
		// icon with a drawable per state.
		switch (child.state) {
		case 1:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_finished);
			break;
		case 0:
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.stateIcon.setVisibility(View.INVISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.checkBox.setChecked(child.checked);
			break;
		case 2:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.INVISIBLE);
			holder.animIcon.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_checked_fail);
			break;
		case 4:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_check_modified);
			break;
		case 5:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.backuplist_backup_fail);
		}
		// Only state 0 shows the checkbox, so only then is a listener bound to this child and its
		// group position.
		if (child.state == 0) {
			holder.checkBox.setOnClickListener(new ChildCheckListener(
					this, child, holder.checkBox, groupPosition));
		}
		return convertView;
	}

	/**
	 * Returns 0 for a position past the end or for a group whose name has no entry in the map.
	 */
	public int getChildrenCount(int groupPosition) {
		if (groupPosition < groups.size()) {
			GroupItem group = groups.get(groupPosition);
			List<ChildItem> children = this.childrenByGroup
					.get(group.name);
			if (children != null) {
				return children.size();
			}
		}
		return 0;
	}

	/**
	 * Unlike getChild, no range check: an invalid position throws from the list.
	 */
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Binds a group header; getGroupHolder sets the icon, title and select-mode widgets, and this
	 * method adds the look chosen by group.compact.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			final View convertView, ViewGroup parent) {
		final GroupItem group = groups.get(groupPosition);
		View result = convertView;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = layoutInflater.inflate(R.layout.view_restorelistgroup, null);
		}
		GroupViewHolder holder = getGroupHolder(result, group);
		// Compact groups get a white background, wrap-content height, the expanded title size and
		// colour, vertical padding, only the checked count and no size text.
		if (group.compact) {
			holder.background.setBackgroundColor(holder.expandedBackgroundColor);
			holder.background.setLayoutParams(holder.expandedParams);
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel sizes read with
			// getDimensionPixelSize.
			holder.title.setTextSize(0, holder.expandedTitleSize);
			holder.title.setTextColor(holder.expandedTitleColor);
			holder.background.setPadding(0, holder.verticalPadding, 0,
					holder.verticalPadding);
			// A one-pixel bottom padding leaves a gap between compact groups, except after the
			// last one.
			if (groupPosition == groups.size() - 1) {
				result.setPadding(0, 0, 0, 0);
			} else {
				result.setPadding(0, 0, 0, 1);
			}
			holder.countText.setText("" + group.checkedCount);
			holder.sizeText.setVisibility(View.INVISIBLE);
		} else {
			// Full groups use the collapsed colours and fixed height; expanded ones get a flat
			// background colour, collapsed ones the selector drawable.
			if (isExpanded) {
				holder.background
						.setBackgroundColor(holder.collapsedBackgroundColor);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.restorelist_group_selector_bkg);
			}
			holder.background.setLayoutParams(holder.collapsedParams);
			holder.title.setTextSize(0, holder.collapsedTitleSize);
			holder.title.setTextColor(holder.collapsedTitleColor);
			holder.background.setPadding(0, 0, 0, 0);
			result.setPadding(0, 0, 0, holder.bottomPadding);
			// With showCount the text is checked over total, e.g. checkedCount 3 and childCount 5
			// give "3/5"; without it just "5".
			if (group.showCount) {
				holder.countText.setText(group.checkedCount + "/"
						+ group.childCount);
			} else {
				holder.countText.setText("" + group.childCount);
			}
			String sizeText = SizeFormatter.format(group.totalSize, "#0.0");
			holder.sizeText.setText(sizeText);
			holder.sizeText.setVisibility(View.VISIBLE);
		}
		// Only select mode 0 shows a checkbox, so only then is a listener attached.
		if (group.selectMode == 0) {
			holder.checkBox.setOnClickListener(new GroupCheckListener(
					this, group, holder.checkBox));
		}
		return result;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns 0 when there are no groups and 2 otherwise; PinnedHeaderExpandableListView
	 * interprets these values.
	 */
	@Override
	public int getPinnedHeaderState() {
		return (groups.size() == 0 ? 0 : 2);
	}

	@Override
	public void configurePinnedHeader(View header, int groupPosition) {
		activeGroup = groups.get(groupPosition);
		GroupViewHolder holder = getGroupHolder(header, activeGroup);
		if (activeGroup.showCount) {
			holder.countText.setText(activeGroup.checkedCount + "/"
					+ activeGroup.childCount);
		} else {
			holder.countText.setText("" + activeGroup.childCount);
		}
		String sizeText = SizeFormatter.format(activeGroup.totalSize, "#0.0");
		holder.sizeText.setText(sizeText);
		holder.sizeText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPinnedHeaderClick(View header, float x, float y) {
		if (activeGroup.childCount != 0) {
			if (activeGroup.selectMode == 0) {
				// The checkbox hit rect is relative to its layout, so shift it into header coordinates
				View checkboxLayout = header
						.findViewById(R.id.backuplist_group_checkbox_layout);
				Rect layoutRect = new Rect();
				checkboxLayout.getHitRect(layoutRect);
				CheckBox checkbox = (CheckBox) header
						.findViewById(R.id.backuplist_item_checkbox);
				Rect checkboxRect = new Rect();
				checkbox.getHitRect(checkboxRect);
				checkboxRect.offset(layoutRect.left, layoutRect.top);
				if (checkboxRect.contains((int) x, (int) y)) {
					activeGroup.checked = !(checkbox.isChecked());
					checkbox.setChecked(activeGroup.checked);
					setGroupChecked(activeGroup);
				} else {
					toggleGroupExpanded();
				}
			} else {
				toggleGroupExpanded();
			}
		}
	}

	/**
	 * Fetches the holder cached in the view's tag, or builds one and reads the view ids, colours,
	 * sizes and two layout params once per view. It then refreshes the parts shared by list
	 * headers and the pinned header: icon, title and select-mode widgets.
	 */
	private GroupViewHolder getGroupHolder(View view, GroupItem group) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		if (holder == null) {
			holder = new GroupViewHolder(this);
			holder.icon = (ImageView) view
					.findViewById(R.id.backuplist_item_icon);
			holder.title = (TextView) view
					.findViewById(R.id.backuplist_item_title);
			holder.sizeText = (TextView) view
					.findViewById(R.id.backuplist_item_size);
			holder.checkBox = (CheckBox) view
					.findViewById(R.id.backuplist_item_checkbox);
			holder.stateIcon = ((ImageView) view
					.findViewById(R.id.backuplist_item_state_icon));
			holder.animIcon = ((AnimImageView) view
					.findViewById(R.id.backuplist_item_state_anim_icon));
			holder.countText = (TextView) view
					.findViewById(R.id.backuplist_item_detail);
			// getDimension returns a float and the cast truncates it, e.g. 7.5 px becomes 7.
			holder.bottomPadding = ((int) context.getResources().getDimension(
					R.dimen.groupview_bottom_padding));
			holder.verticalPadding = ((int) context.getResources().getDimension(
					R.dimen.groupview_vertical_padding));
			holder.background = view.findViewById(R.id.backuplist_item_background);
			holder.expandedBackgroundColor = context.getResources().getColor(
					android.R.color.white);
			holder.collapsedBackgroundColor = context.getResources().getColor(
					R.color.groupview_collapsed_background_color);
			holder.expandedTitleSize = context.getResources()
					.getDimensionPixelSize(R.dimen.groupview_expanded_title_size);
			holder.collapsedTitleSize = context.getResources()
					.getDimensionPixelSize(R.dimen.groupview_collapsed_title_size);
			holder.expandedTitleColor = context.getResources().getColor(
					android.R.color.black);
			holder.collapsedTitleColor = context.getResources().getColor(
					R.color.groupview_collapsed_title_color);
			holder.expandedParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			holder.collapsedParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(
							R.dimen.groupview_collapsed_height));
			view.setTag(holder);
		}
		// A null group icon leaves whatever drawable the reused view already had.
		if (group.icon != null) {
			holder.icon.setImageDrawable(group.icon);
		}
		holder.title.setText(group.name);
		// Select mode 0 shows the checkbox, hidden and unchecked when the group has no children;
		// modes 1 to 5 use the same icons as the child states.
		switch (group.selectMode) {
		case 0:
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.stateIcon.setVisibility(View.INVISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			if (group.childCount == 0) {
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.checkBox.setChecked(false);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(group.checked);
			}
			break;
		case 1:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_finished);
			break;
		case 2:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.INVISIBLE);
			holder.animIcon.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_checked_fail);
			break;
		case 4:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.restorelist_item_check_modified);
			break;
		case 5:
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.stateIcon.setVisibility(View.VISIBLE);
			holder.animIcon.setVisibility(View.INVISIBLE);
			holder.stateIcon.setImageResource(R.drawable.backuplist_backup_fail);
		}
		return holder;
	}

	/**
	 * Applies group.checked to all of its children after a pinned-header checkbox click, with the
	 * same steps as GroupCheckListener.onClick. Categories 0 to 3 are recorded as boxes 1 to 4,
	 * with SelectReporter in mode 0, RestoreSelectStat in mode 1, and none in other modes.
	 */
	private void setGroupChecked(GroupItem group) {
		if (mode == 0) {
			SelectReporter.getInstance().setSelectAll(group.checked);
			if (group.category == 0) {
				SelectReporter.getInstance().onClickBox(1);
			} else if (1 == group.category) {
				SelectReporter.getInstance().onClickBox(2);
			} else if (2 == group.category) {
				SelectReporter.getInstance().onClickBox(3);
			} else if (3 == group.category) {
				SelectReporter.getInstance().onClickBox(4);
			}
		} else if (mode == 1) {
			RestoreSelectStat.getInstance().setSelectAll(group.checked);
			if (group.category == 0) {
				RestoreSelectStat.getInstance().incrementBoxClick(1);
			} else if (1 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(2);
			} else if (2 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(3);
			} else if (3 == group.category) {
				RestoreSelectStat.getInstance().incrementBoxClick(4);
			}
		}
		// Recomputes totalSize as the sum of every child's size when checked and 0 when unchecked;
		// requires a child list under group.name.
		long oldTotalSize = group.totalSize;
		group.totalSize = 0;
		List<ChildItem> children = childrenByGroup
				.get(group.name);
		for (int i = 0; i < children.size(); i++) {
			ChildItem child = children.get(i);
			child.checked = group.checked;
			group.totalSize += child.sizeBytes;
		}
		if (group.checked) {
			group.checkedCount = children.size();
		} else {
			group.checkedCount = 0;
			group.totalSize = 0;
		}
		notifyDataSetChanged();
		// Checking with an old total of 300 and a new total of 500 reports 200 as checked; an
		// unchanged total reports the whole total; unchecking reports the old total as unchecked.
		if (this.listener != null) {
			if (group.checked) {
				if (group.totalSize != oldTotalSize) {
					this.listener.onSelectionChanged(group.totalSize
							- oldTotalSize, true, group.category);
				} else {
					this.listener.onSelectionChanged(group.totalSize, true,
							group.category);
				}
			} else {
				this.listener.onSelectionChanged(oldTotalSize, false,
						group.category);
			}
		}
	}

	/**
	 * Toggles the list view's group at the position given by activeGroup.category.
	 */
	private void toggleGroupExpanded() {
		if (listView.isGroupExpanded(activeGroup.category)) {
			listView.collapseGroup(activeGroup.category);
		} else {
			listView.expandGroup(activeGroup.category);
		}
	}
}
