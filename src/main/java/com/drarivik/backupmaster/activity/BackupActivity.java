/*
 * Runs a scan for backup or restore items, lets the user check items and start the operation
 * through EngineManager, and shows progress. In show-fail mode it instead lists the failed items
 * with a retry button. The running, scanning and cancelled flags decide what back and the footer
 * button do, and finishWithResult turns them into the activity result. Static helpers take the
 * activity and drive the run state and the progress animation; the two step helpers repost
 * themselves through messageHandler every 50 ms while running. An engine hand-off blocks on the
 * handOff semaphore until releaseHandOff runs after a system screen returns, fails to open, or
 * dialog 1006 or 1007 is confirmed.
 */
package com.drarivik.backupmaster.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.BmKInfoc.BackupReporter;
import com.drarivik.backupmaster.BmKInfoc.BackupStopStat;
import com.drarivik.backupmaster.BmKInfoc.ScanReporter;
import com.drarivik.backupmaster.BmKInfoc.SelectReporter;
import com.drarivik.backupmaster.backup.FileBackupHelper;
import com.drarivik.backupmaster.core.RootUtil;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.c.ActionDialogFragment;
import com.drarivik.backupmaster.ui.util.ProgressAnimator;
import com.drarivik.backupmaster.ui.util.ScrollState;
import com.drarivik.backupmaster.ui.util.ScrollTracker;
import com.drarivik.backupmaster.ui.widget.ParticularClickRegionButton;
import com.drarivik.backupmaster.ui.widget.PinnedHeaderExpandableListView;
import com.drarivik.backupmaster.ui.widget.RectProgress;
import com.drarivik.backupmaster.utils.IndicatorController;
import com.drarivik.backupmaster.utils.IndicatorViews;
import com.drarivik.backupmaster.utils.SizeFormatter;

import java.util.concurrent.Semaphore;

public class BackupActivity extends GATrackedBaseActivity implements
        OnSelectionChangedListener, View.OnClickListener {

    /**
     * Its position field is the animated progress value that the step helpers hand to the progress
     * bar; it is reset to 0 at the start of each run.
     */
    ScrollState scrollState;
    /**
     * Returns true for every group, consuming the click so groups cannot expand or collapse; it is
     * installed during the scan and again when a run starts.
     */
    ExpandableListView.OnGroupClickListener blockGroupClick;

    int pendingResult = Activity.RESULT_CANCELED;

    /**
     * Consumes the click only for groups the backup manager reports empty, so non-empty groups
     * expand normally.
     */
    ExpandableListView.OnGroupClickListener groupClickListener;

    /**
     * Together, running and scanning select the branch taken by onBackPressed and the footer
     * button, and cancelled picks the result code in finishWithResult.
     */
    boolean running = false;
    boolean scanning = true;
    boolean cancelled = false;
    /**
     * Running total of checked sizes, kept non-negative by onSelectionChanged and compared with
     * freeSpace before a run; while freeSpace is 0, any nonzero selection opens dialog 1002
     * instead of starting.
     */
    long selectedSize = 0;
    long freeSpace = 0;
    BackupListAdapter listAdapter;
    ParticularClickRegionButton actionButton;

    RectProgress progressView;

    Animation rotateAnimation;

    ImageView spinnerImage;
    BackupHandler messageHandler;
    TextView titleText;
    TextView hintText;

    private EngineManager engineManager;
    BackupManager backupManager;
    ActionDialogFragment dialogManager;
    AbsListView.OnScrollListener scrollListener;

    View headerView;
    View pinnedView;
    View footerView;
    PinnedHeaderExpandableListView groupList;
    /**
     * Set when scrolling settles to idle, but not on the very first state report.
     */
    long lastScrollTime = 0;

    /**
     * Initialises fields that are declared further down the class; the flags start false and the
     * animation state starts at zero.
     */
    public BackupActivity() {
        scrollState = new ScrollState();
        animStep = 0;
        animBase = 0.0f;
        touchState = new ScrollTracker();
        showFail = false;
        finishing = false;
    }

    IndicatorController progressBarHelper;

    CollapseController headerHelper;

    /**
     * Read once in onCreate; the value 2 stops onSelectionChanged from starting the file backup
     * helper.
     */
    int rootState = 0;
    TextView buttonText;

    // Puts the screen into its running state and resets the progress.
    static void onRunStarted(BackupActivity activity) {
        // Replaces the group click listener with the blocking one and zeroes animBase, animStep,
        // the tracker and the position, so the step helpers begin from an empty bar.
        activity.running = true;
        activity.progressView.setProgress(0.0f);
        activity.buttonText.setText(2131296294);
        activity.titleText.setText(2131296305);
        activity.findViewById(2131099665).findViewById(2131099779).setVisibility(View.VISIBLE);
        activity.hintText.setVisibility(View.GONE);
        activity.groupList.setOnGroupClickListener(activity.blockGroupClick);
        activity.backupManager.applyCheckedCounts();
        activity.listAdapter.applyExpandState();
        activity.touchState.reset();
        activity.animBase = 0.0f;
        activity.animStep = 0;
        activity.scrollState.position = 0.0f;
    }

    // Advances the progress bar and the scanning indicator, then schedules the next step.
    static void stepProgressWithIndicator(BackupActivity activity) {
        // The step target is capped at 100: with animBase 80, 80 + 30 = 110 becomes 100.
        float target = activity.animBase + 30.0f;
        float limit = target > 100.0f ? 100.0f : target;
        // ProgressAnimator.step returns the next step count, and the position read back from
        // scrollState afterwards is what the bar shows.
        activity.animStep = ProgressAnimator.step(activity.animStep, activity.progressView.getWidth(),
                activity.animBase, activity.scrollState, limit, activity.touchState);
        activity.progressView.setProgress(activity.scrollState.position);
        // The dot indicator receives the position truncated to a whole number, so 42.7 becomes 42.
        activity.progressBarHelper.updateProgress((int) activity.scrollState.position);
        if (activity.running) {
            // Queues message 5001 after 50 ms; once running is false no new message is queued and
            // the loop stops.
            activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(5001), 50L);
        }
    }

    // Advances the progress bar, then schedules the next step.
    static void stepProgress(BackupActivity activity) {
        // Same loop with a 10-point step and no dot indicator: with animBase 95, 95 + 10 = 105 is
        // capped at 100.
        float target = activity.animBase + 10.0f;
        float limit = target > 100.0f ? 100.0f : target;
        activity.animStep = ProgressAnimator.step(activity.animStep, activity.progressView.getWidth(),
                activity.animBase, activity.scrollState, limit, activity.touchState);
        activity.progressView.setProgress(activity.scrollState.position);
        if (activity.running) {
            activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(5002), 50L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is showing, so a long scan or run is not
        // interrupted by the screen timing out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_backup);

        engineManager = EngineManager.getInstance();
        // Clears the engine's earlier state before any scan is started from this screen.
        engineManager.reset();

        backupManager = BackupManager.getInstance();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, showFail stays false and mode stays 0, so the screen scans for a backup.
        if (extras != null) {
            showFail = extras.getBoolean(EXTRA_SHOW_FAIL);
            mode = extras.getInt(EXTRA_MODE);
        }

        // A fresh scan rebuilds the shared groups; show-fail mode keeps them so the earlier
        // results can be filtered.
        if (!showFail) {
            backupManager.reset();
            backupManager.initGroups();
        }

        View toolbar = findViewById(R.id.toolbar_activity_backup);
        buttonText = (TextView) toolbar.findViewById(R.id.toolbar_button_title);
        if(!showFail) {
            buttonText.setText(R.string.toolbar_private_title);
        }
        buttonText.setClickable(true);
        buttonText.setOnClickListener(this);

        ImageButton back = (ImageButton) toolbar
                .findViewById(R.id.toolbar_arrow_back);
        back.setOnClickListener(this);
        headerView = findViewById(R.id.veil_view);
        // The adapter works on the backup manager's own groups and childMap, so changes made
        // through backupManager show up after notifyDataSetChanged.
        listAdapter = new BackupListAdapter(this, backupManager.groups,
                backupManager.childMap, mode);
        listAdapter.setOnSelectionChangedListener(this);

        blockGroupClick = new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }

        };

        groupClickListener = new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return backupManager.isGroupEmpty(groupPosition);
            }

        };

        scrollListener = new AbsListView.OnScrollListener() {

            private int mScrollState = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The -1 start value keeps the first idle report from stamping lastScrollTime.
                if (mScrollState != -1 && scrollState == SCROLL_STATE_IDLE) {
                    lastScrollTime = System.currentTimeMillis();
                }

                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Re-pins the header for the first visible row on every scroll event.
                if (view instanceof PinnedHeaderExpandableListView) {
                    PinnedHeaderExpandableListView ehl = (PinnedHeaderExpandableListView) view;
                    ehl.updatePinnedHeader(firstVisibleItem);
                }
            }

        };

        groupList = (PinnedHeaderExpandableListView) findViewById(R.id.categories);
        // Inflated with the list only as its layout parent; the false flag leaves it unattached.
        footerView = getLayoutInflater().inflate(R.layout.layout_list_footer,
                groupList, false);
        groupList.setAdapter(listAdapter);

        // Groups stay locked while the scan runs.
        groupList.setOnGroupClickListener(blockGroupClick);
        groupList.setOnScrollListener(scrollListener);
        listAdapter.setListView(groupList);
        headerHelper = new CollapseController(headerView, groupList, listAdapter);

        View footerButton = findViewById(R.id.footer);
        actionButton = (ParticularClickRegionButton) footerButton
                .findViewById(R.id.btn_delete);
        actionButton.setOnClickListener(this);
        actionButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        progressView = (RectProgress) findViewById(R.id.progressBar1);
        progressView.setProgress(0.0f);
        rotateAnimation = AnimationUtils.loadAnimation(this,
                R.anim.scan_scanning);
        // Spins without end until clearAnimation is called.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        spinnerImage = (ImageView) findViewById(R.id.Image_spinner);
        titleText = (TextView) findViewById(R.id.backup_del_title);
        hintText = (TextView) findViewById(R.id.backup_del_subtitle);

        pinnedView = headerView.findViewById(R.id.scanning_indicator_holder);
        IndicatorViews indicatorView = new IndicatorViews();
        indicatorView.dot1 = (ImageView) pinnedView.findViewById(R.id.dot1);
        indicatorView.dot2 = (ImageView) pinnedView.findViewById(R.id.dot2);
        indicatorView.dot3 = (ImageView) pinnedView.findViewById(R.id.dot3);
        // The controller drives the three dots found in the header's indicator holder.
        progressBarHelper = new IndicatorController(indicatorView);

        spinnerImage.setVisibility(View.VISIBLE);
        spinnerImage.startAnimation(rotateAnimation);
        dialogManager = ActionDialogFragment.newInstance(getSupportFragmentManager());
        rootState = RootUtil.getInstance().getRootState();

        // Created after every view and helper exists and before the scan starts, because scan and
        // run reports arrive through this handler.
        messageHandler = new BackupHandler(this);

        if (!showFail) {
            if (mode == 0) {
                engineManager.scanBackup(messageHandler);
            } else {
                engineManager.scanRestore(messageHandler);
            }
        } else {
            // Show-fail setup: the header gets a fixed result height, only failed items are kept,
            // and the button reads try again. Clearing running and scanning sends a button press
            // down the branch that finishes with RESULT_CANCELED.
            messageHandler.refreshStatus();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView
                    .getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.weight = 0;
            params.height = getResources().getDimensionPixelSize(R.dimen.pinned2_header_height_result);
            headerView.setLayoutParams(params);

            buttonText.setText(R.string.toolbar_backup_title);

            backupManager.keepFailedItems();
            listAdapter.notifyDataSetChanged();
            listAdapter.applyExpandState();

            actionButton.setText(R.string.btn_try_again);

            ImageView successIcon = (ImageView) findViewById(R.id.successIcon);
            successIcon.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            titleText.setText(R.string.backup_result_summary);
            spinnerImage.clearAnimation();
            spinnerImage.setVisibility(View.INVISIBLE);
            running = false;
            scanning = false;
        }
    }

    @Override
    protected void onDestroy() {
        // finishWithResult sets finishing, so the engine is stopped here only when the activity is
        // destroyed some other way. Releasing handOff keeps a waiting engine from staying blocked.
        if (!finishing && engineManager != null) {
            engineManager.stop();
        }
        releaseHandOff();
        super.onDestroy();
    }

    private static final String EXTRA_SHOW_FAIL = "show_fail";
    // 0 backs up; 1 restores: the restore scan, the restore row layout and the restore run.
    static final String EXTRA_MODE = "mode";
    int mode;
    // The engine waits on this until the user has answered its hand-off (4006-4008, 4010).
    Semaphore handOff;
    int animStep;
    float animBase;
    ScrollTracker touchState;
    boolean showFail;
    boolean finishing;

    @Override
    public void onBackPressed() {

        // 用于数据上报的操作 start
        if(scanning == false && SelectReporter.getInstance().startTime != 0) { //扫描完成
            // The data-reporting branch depends only on the flags and the selection start time;
            // the navigation below runs in every case.
            SelectReporter.getInstance().setClickButton(1); //点击back

            SelectReporter.getInstance().endTime = System.currentTimeMillis();
            SelectReporter.getInstance().computeSelectTime();
            SelectReporter.getInstance().report();
        } else if(scanning) { //扫描过程中back
            ScanReporter.getInstance().setClickCount(1);
        } else { //备份界面back
            BackupReporter.getInstance().setClickCount(1);
        }
        // 用于数据上报的操作 end

        if (running) {
            // Running and scanning: stop and leave. Running after the scan: ask for confirmation
            // with dialog 1001. Scanning but not running: abort and leave. Neither: leave as
            // cancelled.
            if (scanning) {
                cancelled = true;
                stopBackup();
                finishWithResult();
            } else {
                startBackupDialog();
            }
        } else if (scanning) {
            cancelBackup();
        } else {
            cancelled = true;
            finishWithResult();
        }
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the toolbar title both behave like the system back key.
        switch (v.getId()) {
            case R.id.toolbar_arrow_back:
            case R.id.toolbar_button_title:
                onBackPressed();
                break;
            case R.id.btn_delete:
                // The footer button follows the same four flag combinations as back, except that
                // during a running scan it stops the scan without leaving the screen.
                if (running) {
                    if (scanning) {
                        // 用于数据上报的操作 start
                        ScanReporter.getInstance().setClickCount(2);
                        // 用于数据上报的操作 end
                        stopBackup();
                    } else {

                        // 用于数据上报的操作 start
                        SelectReporter.getInstance().setClickButton(2);
                        BackupReporter.getInstance().setClickCount(2);
                        // 用于数据上报的操作 end

                        startBackupDialog();
                    }
                } else {
                    if (scanning) {
                        cancelBackup();
                    } else {
                        if (!showFail) {
                            // 用于数据上报的操作 start
                            SelectReporter.getInstance().setClickButton(3); //备份所选

                            // A selection larger than freeSpace opens dialog 1002 with both
                            // sizes instead of starting.
                            if (selectedSize > freeSpace) {
                                Bundle args = new Bundle();
                                args.putLong("selFileSize", selectedSize);
                                args.putLong("resFileSize", freeSpace);
                                dialogManager.showAction(1002, args);
                            } else {
                                if (backupManager.hasCheckedItem()) {
                                    // Starts the screen's operation (0 backup, 1 restore) on
                                    // the checked items and resets the progress animation for
                                    // the new run.
                                    backupManager.startTask(engineManager, mode);

                                    // While the run goes on, the button reads cancel and the next
                                    // press takes the running, non-scanning branch, which opens
                                    // dialog 1001.
                                    actionButton.setText(R.string.btn_cancel);
                                    touchState.reset();
                                    animBase = 0.0f;
                                    animStep = 0;
                                    scrollState.position = 0.0f;
                                    listAdapter.notifyDataSetChanged();
                                    // Progress and results of the run are reported to
                                    // messageHandler.
                                    engineManager.runSelected(messageHandler);
                                } else {
                                    Toast.makeText(this, R.string.private_backup_not_selelcted,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // With running and scanning both false, this finishes with
                            // RESULT_CANCELED.
                            cancelled = true;
                            finishWithResult();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startBackupDialog() {
        Bundle args = new Bundle();
        // The dialog is told whether the operation is a backup (mode 0) or a restore.
        args.putBoolean("isBackup", mode == 0);
        dialogManager.showAction(1001, args);
    }

    @Override
    public void onDialogCancel(int dialogId) {
        // Only dialog 1001 is reported when dismissed; nothing else happens, so the run continues.
        switch (dialogId) {
            case 1001:
                // 用于数据上报的操作
                BackupStopStat.getInstance().setClickCount(2);
                BackupStopStat.getInstance().reportBackupStop();
            default:
                break;
        }
    }

    @Override
    public void onDialogConfirm(int dialogId) {
        switch (dialogId) {
            // Confirming either dialog lets the waiting engine continue.
            case 1006:
            case 1007:
                releaseHandOff();
                break;
            case 1001:
                // 用于数据上报的操作
                BackupStopStat.getInstance().setClickCount(1);
                BackupStopStat.getInstance().reportBackupStop();
                // Confirming dialog 1001 stops the run and finishes the activity.
                stopBackup();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system screen of a hand-off; the engine goes on when it returns, or at once when
     * the phone has no such screen or refuses the file link of an APK.
     */
    final void startHandOff(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            releaseHandOff();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two hand-off request codes release the engine; other results are ignored.
        if (requestCode == EngineManager.MSG_DEFAULT_SMS_PACKAGE || requestCode == EngineManager.MSG_INSTALL_APP) {
            releaseHandOff();
        }
    }

    final void releaseHandOff() {
        // Clearing the field after the release means later calls, such as the one in onDestroy,
        // release nothing more, so each hand-off gets one permit.
        if (handOff != null) {
            handOff.release();
            handOff = null;
        }
    }

    private void stopBackup() {
        // A scan stop keeps the screen open: the button is disabled, the title shows canceling,
        // and the scan is reported as unfinished.
        if (scanning) {
            titleText.setText(R.string.backup_scan_canceling);
            actionButton.setEnabled(false);
            engineManager.stop();

            // 用于数据上报的操作 start
            ScanReporter.getInstance().endTime = System
                    .currentTimeMillis();
            ScanReporter.getInstance().computeScanTime();
            ScanReporter.getInstance().setScanFinished(false);
            ScanReporter.getInstance().report();
        } else {
            // Outside a scan, the engine is stopped only if a run is active, and the activity
            // finishes as cancelled.
            cancelled = true;
            if (running) {
                engineManager.stop();
            }
            finishWithResult();
        }
    }

    /**
     * Uses abort rather than stop, then leaves with the cancelled result.
     */
    private void cancelBackup() {
        cancelled = true;
        engineManager.abort();
        finishWithResult();
    }

    @Override
    public void onSelectionChanged(long size, boolean checked, int depth) {
        // Sizes are added or removed as items are checked: at 500, unchecking 700 gives -200,
        // which is clamped to 0.
        if (checked) {
            selectedSize += size;
        } else {
            selectedSize -= size;
        }

        if (selectedSize < 0) {
            selectedSize = 0;
        }

        String sizeString = SizeFormatter.formatSize(selectedSize);
        String summary = getString(R.string.backup_size_bar_summary,
                sizeString);
        titleText.setText(summary);
        // Checking at depth 2 or 3 when rootState is not 2 starts the file backup helper once,
        // posting message 4009 before it starts.
        if (depth == 3 || depth == 2) {
            if (checked && rootState != 2) {
                FileBackupHelper manager = FileBackupHelper.getInstance(this);
                if (!manager.isReady()) {
                    messageHandler.sendEmptyMessage(4009);
                    manager.start();
                }
            }
        }
    }

    final void finishWithResult() {
        // Not cancelled gives RESULT_OK; cancelled during a run after the scan gives
        // RESULT_FIRST_USER; any other cancel gives RESULT_CANCELED.
        if (!cancelled) {
            setResult(Activity.RESULT_OK);
        } else {
            if (running && !scanning) {
                setResult(Activity.RESULT_FIRST_USER);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }

        // Show-fail mode clears the shared singletons so the next launch starts from empty state.
        if (showFail) {
            engineManager.reset();
            backupManager.reset();
        }

        // Marks the exit so onDestroy does not stop the engine again.
        finishing = true;
        finish();
    }
}
