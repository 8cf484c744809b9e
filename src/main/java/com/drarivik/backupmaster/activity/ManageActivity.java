/*
 * Scans for removable backup items through the engine, lists them by category in a pinned-header
 * expandable list, and deletes the items the user checks. onCreate builds four empty categories in
 * the shared BackupManager, wires the adapter and listeners, then starts scanRemove with a
 * ManageHandler bound to this activity. While a scan runs, touches and group clicks are blocked
 * and the progress bar advances in steps the handler schedules every 50 ms. Selection changes feed
 * a running byte total into the status text. The action button and back key pause, stop, abort or
 * ask for confirmation depending on the scanning and editable flags, and every exit they lead to
 * goes through exitWithResult, which sets the result and marks finishing so onDestroy leaves the
 * engine alone.
 */
package com.drarivik.backupmaster.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.c.ActionDialogFragment;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.ui.util.ProgressAnimator;
import com.drarivik.backupmaster.ui.util.ScrollState;
import com.drarivik.backupmaster.ui.util.ScrollTracker;
import com.drarivik.backupmaster.ui.widget.ParticularClickRegionButton;
import com.drarivik.backupmaster.ui.widget.PinnedHeaderExpandableListView;
import com.drarivik.backupmaster.ui.widget.RectProgress;
import com.drarivik.backupmaster.utils.IndicatorController;
import com.drarivik.backupmaster.utils.IndicatorViews;
import com.drarivik.backupmaster.utils.SizeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageActivity extends GATrackedBaseActivity implements View.OnClickListener, OnSelectionChangedListener {
    private EngineManager engine;
    /**
     * Consumes every group click, so groups neither expand nor collapse; installed at startup and
     * again when a scan starts.
     */
    ExpandableListView.OnGroupClickListener blockGroupClickListener;
    /**
     * Consumes clicks only on empty groups, so only groups with children expand.
     */
    ExpandableListView.OnGroupClickListener groupClickListener;
    CollapseController headerController;
    BackupManager groupManager;
    boolean deleting;
    BackupListAdapter adapter;
    PinnedHeaderExpandableListView listView;
    /**
     * Cleared at each scan start.
     */
    List<BackupItem> selectedItems;
    TextView actionText;
    ParticularClickRegionButton clearButton;
    RectProgress progressBar;
    View progressContainer;
    ImageView loadingImage;
    Animation rotateAnimation;
    TextView statusText;
    TextView emptyText;
    View footerView;
    View headerView;
    IndicatorController progressRing;
    AbsListView.OnScrollListener scrollListener;
    ScrollState scrollState;
    ScrollTracker scrollTracker;
    /**
     * Offset returned by ProgressAnimator.step and passed back into the next step; reset to 0
     * together with scrollPosition and scrollState.position.
     */
    int scrollOffset;
    float scrollPosition;
    boolean scanning;
    boolean editable;
    boolean cancelled;
    /**
     * Running byte total of selected items, kept by onSelectionChanged and never below zero.
     */
    long totalSize;
    long elapsedTime;
    int stage;
    ActionDialogFragment confirmDialog;
    ManageHandler handler;
    /**
     * Set just before finish() so onDestroy can tell a deliberate exit from any other teardown.
     */
    boolean finishing;
    
    public ManageActivity() {
        // Starts idle and editable with nothing selected; editable changes which branch
        // onBackPressed and onClick take.
        this.stage = 0;
        this.scanning = false;
        this.editable = true;
        this.cancelled = false;
        this.totalSize = 0L;
        this.elapsedTime = 0L;
        this.scrollState = new ScrollState();
        this.scrollOffset = 0;
        this.scrollPosition = 0.0f;
        this.scrollTracker = new ScrollTracker();
        this.deleting = false;
        this.finishing = false;
    }
    
    final void onScanStarted() {
        // Resets the screen to a running-scan state: selection and list cleared, progress at zero,
        // empty text hidden and group clicks blocked.
        this.selectedItems.clear();
        this.scanning = true;
        this.progressBar.setProgress(0.0f);
        this.actionText.setText(2131296299);
        this.statusText.setText(2131296307);
        this.findViewById(2131099665).findViewById(2131099779).setVisibility(View.VISIBLE);
        this.emptyText.setVisibility(View.GONE);
        // The list ignores touches while a scan is running
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View view, final MotionEvent event) {
                return true;
            }
        });
        this.listView.setOnGroupClickListener(this.blockGroupClickListener);
        // Checked counts are applied before the adapter is cleared.
        this.groupManager.applyCheckedCounts();
        this.adapter.clear();
        // All three progress values go back to zero, so the next advance step starts from an empty
        // bar.
        this.scrollTracker.reset();
        this.scrollPosition = 0.0f;
        this.scrollOffset = 0;
        this.scrollState.position = 0.0f;
    }
    
    // Moves the progress bar and indicator up by one step and schedules the next step while scanning
    final void advanceProgressFast() {
        // The step target is scrollPosition plus 30, capped at 100; for example a position of 80
        // gives 110, which is limited to 100.
        final float target = this.scrollPosition + 30.0f;
        final float limited = target > 100.0f ? 100.0f : target;
        // step returns the new offset, and the bar then shows scrollState.position from the state
        // object handed to step.
        this.scrollOffset = ProgressAnimator.step(this.scrollOffset, this.progressBar.getWidth(), this.scrollPosition, this.scrollState, limited, this.scrollTracker);
        this.progressBar.setProgress(this.scrollState.position);
        this.progressRing.updateProgress((int) this.scrollState.position);
        if (this.scanning) {
            // Rescheduling only while scanning is set stops the chain once a scan ends; the same
            // message id is posted again after 50 ms.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(5001), 50L);
        }
    }
    
    // Moves the progress bar up by a smaller step and schedules the next step while scanning
    final void advanceProgressSlow() {
        // Same capping as the fast step with a 10-point increment, so a position of 95 gives 105,
        // which is limited to 100; this step does not touch the indicator dots.
        final float target = this.scrollPosition + 10.0f;
        final float limited = target > 100.0f ? 100.0f : target;
        this.scrollOffset = ProgressAnimator.step(this.scrollOffset, this.progressBar.getWidth(), this.scrollPosition, this.scrollState, limited, this.scrollTracker);
        this.progressBar.setProgress(this.scrollState.position);
        if (this.scanning) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(5002), 50L);
        }
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.manage_activity);
        this.engine = EngineManager.getInstance();
        // Engine and manager are reset before the category lists are replaced, so no state from an
        // earlier screen carries over.
        this.engine.reset();
        (this.groupManager = BackupManager.getInstance()).reset();
        final BackupManager manager = this.groupManager;
        manager.groups = new ArrayList<GroupItem>();
        manager.childMap = new HashMap<String, List<ChildItem>>();
        final Context context = BackupMasterApplication.appContext;
        final Resources resources = context.getResources();
        // Four categories with ids 0 to 3, all created unchecked.
        manager.groups.add(new GroupItem(0, context.getString(2131296346), resources.getDrawable(2130837581), false));
        manager.groups.add(new GroupItem(1, context.getString(2131296347), resources.getDrawable(2130837577), false));
        manager.groups.add(new GroupItem(2, context.getString(2131296351), resources.getDrawable(2130837574), false));
        manager.groups.add(new GroupItem(3, context.getString(2131296350), resources.getDrawable(2130837580), false));
        for (int i = 0; i < manager.groups.size(); i++) {
            // Every category gets an empty list keyed by its name, so the lookup in onDialogConfirm
            // never returns null for a listed category.
            manager.childMap.put(manager.groups.get(i).name, new ArrayList<ChildItem>());
        }
        final View topMenu = this.findViewById(2131099719);
        (this.actionText = (TextView)topMenu.findViewById(R.id.bk_items_action_text)).setText(R.string.bk_scan);
        this.actionText.setClickable(true);
        this.actionText.setOnClickListener(this);
        ((ImageButton)topMenu.findViewById(R.id.bk_top_menu_back)).setOnClickListener(this);
        this.headerView = this.findViewById(R.id.total_sizes_and_category_infos);
        // The adapter receives the manager's own groups list and childMap, so later changes to
        // checked flags in the manager show up after notifyDataSetChanged.
        this.adapter = new BackupListAdapter(this, this.groupManager.groups, this.groupManager.childMap, 2);
        this.adapter.setOnSelectionChangedListener(this);
        this.blockGroupClickListener = new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final long id) {
                return true;
            }
        };
        this.groupClickListener = new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final long id) {
                return ManageActivity.this.groupManager.isGroupEmpty(groupPosition);
            }
        };
        this.scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
            }
            
            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Only the pinned-header list type updates its header, using the first visible
                // position.
                if (absListView instanceof PinnedHeaderExpandableListView) {
                    ((PinnedHeaderExpandableListView)absListView).updatePinnedHeader(firstVisibleItem);
                }
            }
        };
        this.listView = (PinnedHeaderExpandableListView)this.findViewById(R.id.category_items_listview);
        this.footerView = this.getLayoutInflater().inflate(R.layout.scroll_to_top, this.listView, false);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnGroupClickListener(this.blockGroupClickListener);
        this.listView.setOnScrollListener(this.scrollListener);
        this.adapter.setListView(this.listView);
        // Ties the header area to the list and adapter.
        this.headerController = new CollapseController(this.headerView, this.listView, this.adapter);
        this.selectedItems = new ArrayList<BackupItem>();
        (this.clearButton = (ParticularClickRegionButton)this.findViewById(R.id.bk_bottom_menu).findViewById(R.id.bk_action_button)).setOnClickListener(this);
        this.clearButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        (this.progressBar = (RectProgress)this.findViewById(R.id.scan_progress_bar)).setProgress(0.0f);
        this.rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.waiting_dialog_indicator_rotate_anim);
        // The indicator keeps spinning until it is stopped elsewhere.
        this.rotateAnimation.setRepeatCount(Animation.INFINITE);
        this.loadingImage = (ImageView)this.findViewById(R.id.scan_status_indicator);
        this.statusText = (TextView)this.findViewById(R.id.scan_status_text);
        this.emptyText = (TextView)this.findViewById(R.id.backup_empty_text);
        this.progressContainer = this.headerView.findViewById(R.id.progress_container);
        final IndicatorViews indicatorViews = new IndicatorViews();
        indicatorViews.dot1 = (ImageView)this.progressContainer.findViewById(R.id.indicator_1);
        indicatorViews.dot2 = (ImageView)this.progressContainer.findViewById(R.id.indicator_2);
        indicatorViews.dot3 = (ImageView)this.progressContainer.findViewById(R.id.indicator_3);
        // Drives the three indicator dots from the progress values sent by advanceProgressFast.
        this.progressRing = new IndicatorController(indicatorViews);
        this.loadingImage.setVisibility(View.VISIBLE);
        this.loadingImage.startAnimation(this.rotateAnimation);
        this.confirmDialog = ActionDialogFragment.newInstance(this.getSupportFragmentManager());
        // The handler is assigned before the scan starts because the progress steps and the delete
        // calls post to it.
        this.engine.scanRemove(this.handler = new ManageHandler(this));
    }
    
    @Override
    protected void onDestroy() {
        // A finish through exitWithResult leaves the engine running as that path left it; any
        // other destroy stops it.
        if (!this.finishing && this.engine != null) {
            this.engine.stop();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Scanning and editable: marks cancelled and pauses, which stops the engine, then exits.
        // Scanning and not editable: stops and exits. Idle and editable: aborts and exits. Idle
        // and not editable: exits as cancelled without calling the engine.
        if (this.scanning) {
            if (this.editable) {
                this.cancelled = true;
                this.pauseScan();
                this.exitWithResult();
                return;
            }
            this.stopScanAndFinish();
        }
        else {
            if (this.editable) {
                this.cancelAndFinish();
                return;
            }
            this.cancelled = true;
            this.exitWithResult();
        }
    }
    
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.bk_action_button: {
                // While scanning the button pauses or stops; when idle and editable it aborts and
                // exits.
                if (this.scanning) {
                    if (this.editable) {
                        this.pauseScan();
                        return;
                    }
                    this.stopScanAndFinish();
                    return;
                }
                else {
                    if (this.editable) {
                        this.cancelAndFinish();
                        return;
                    }
                    // A tap during a delete breaks out of the switch and is handled as a back
                    // press.
                    if (this.deleting) {
                        break;
                    }
                    // With at least one checked item the confirm dialog opens under id 1015, the
                    // same id onDialogConfirm matches; with none a hint toast is shown.
                    if (this.groupManager.hasCheckedItem()) {
                        this.confirmDialog.show(1015);
                        return;
                    }
                    Toast.makeText(this, R.string.bk_no_selection_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            case R.id.bk_top_menu_back: {
                // The back arrow and the action text both fall through to onBackPressed, while
                // other view ids are ignored.
                break;
            }
            case R.id.bk_items_action_text: {
                break;
            }
            default: {
                return;
            }
        }
        this.onBackPressed();
    }
    
    @Override
    public final void onDialogConfirm(final int dialogId) {
        switch (dialogId) {
            case 1015: {
                final BackupManager manager = this.groupManager;
                boolean allChecked = true;
                // Stops at the first unchecked child. For example, if the first category is fully
                // checked and the second has one unchecked item, allChecked ends up false and
                // deleteSelected runs.
                for (int i = 0; i < manager.groups.size(); i++) {
                    final List<ChildItem> items = manager.childMap.get(manager.groups.get(i).name);
                    for (int j = 0; j < items.size(); j++) {
                        if (!items.get(j).checked) {
                            allChecked = false;
                            break;
                        }
                    }
                    if (!allChecked) {
                        break;
                    }
                }
                // allChecked is computed first, from the checked flags as they stand before
                // startTask runs and before the category flags are cleared below. It picks
                // deleteAll over deleteSelected.
                if (this.groupManager.hasCheckedItem()) {
                    this.groupManager.startTask(this.engine, 2);
                    for (int i = 0; i < this.groupManager.groups.size(); i++) {
                        // Category check flags are cleared in the UI state once the task has
                        // started.
                        this.groupManager.groups.get(i).checked = false;
                    }
                    this.clearButton.setText(R.string.bk_clear_action);
                    // Progress is reset and the list scrolled to the top so the delete's progress
                    // starts from zero.
                    this.scrollTracker.reset();
                    this.scrollPosition = 0.0f;
                    this.scrollOffset = 0;
                    this.scrollState.position = 0.0f;
                    this.adapter.notifyDataSetChanged();
                    this.listView.setSelection(0);
                    // If every listed item was checked, one deleteAll call replaces
                    // deleteSelected.
                    if (allChecked) {
                        this.engine.deleteAll(this.handler);
                        return;
                    }
                    this.engine.deleteSelected(this.handler);
                    return;
                }
                else {
                    Toast.makeText(this, R.string.bk_no_selection_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            default: {
                break;
            }
        }
    }
    
    private void pauseScan() {
        // Editable: shows the stopped status, disables the button and stops the engine, leaving
        // the screen open. Otherwise it stops and exits.
        if (this.editable) {
            this.statusText.setText(R.string.bk_scan_stopped);
            this.clearButton.setEnabled(false);
            this.engine.stop();
            return;
        }
        this.stopScanAndFinish();
    }
    
    private void cancelAndFinish() {
        this.cancelled = true;
        // Aborts rather than stops, and does so even when no scan is running.
        this.engine.abort();
        this.exitWithResult();
    }
    
    private void stopScanAndFinish() {
        this.cancelled = true;
        // Only a running scan is stopped before exiting.
        if (this.scanning) {
            this.engine.stop();
        }
        this.exitWithResult();
    }
    
    @Override
    public final void onSelectionChanged(final long size, final boolean selected, final int category) {
        // Adds the size on select and subtracts it on deselect; a negative total is clamped, so
        // 100 minus a deselected 150 shows 0 rather than -50.
        if (selected) {
            this.totalSize += size;
        }
        else {
            this.totalSize -= size;
        }
        if (this.totalSize < 0L) {
            this.totalSize = 0L;
        }
        this.statusText.setText(this.getString(R.string.bk_scan_selected_status_info, SizeFormatter.format(this.totalSize)));
    }
    
    final void exitWithResult() {
        // A normal exit returns RESULT_OK with a done toast. A cancelled one returns
        // RESULT_FIRST_USER and shows the cancelling toast only when the screen is not editable
        // and a scan was running.
        if (!this.cancelled) {
            this.setResult(Activity.RESULT_OK);
            Toast.makeText(this, R.string.bk_done_toast, Toast.LENGTH_SHORT).show();
        }
        else {
            this.setResult(Activity.RESULT_FIRST_USER);
            if (!this.editable && this.scanning) {
                Toast.makeText(this, R.string.bk_cancelling_toast, Toast.LENGTH_SHORT).show();
            }
        }
        // Set before finish() so onDestroy skips its engine stop.
        this.finishing = true;
        this.finish();
    }
}
