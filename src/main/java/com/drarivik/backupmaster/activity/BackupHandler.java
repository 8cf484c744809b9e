/*
 * Turns engine messages into updates of a BackupActivity's list, title, progress views and the
 * shared reporter singletons. Each message code picks one branch of handleMessage, which casts
 * message.obj to that code's payload type, passes it to activity.backupManager and then notifies
 * listAdapter so the list re-reads the manager's state. Scan codes 1001 to 1007 end with
 * refreshStatus preparing the screen for selection. Backup codes 2001 to 2007 drive the run until
 * 2002 opens FinishActivity and closes the screen. Hand-off codes park a Semaphore in
 * activity.handOff, and once the activity is gone the semaphore is released here instead.
 */
package com.drarivik.backupmaster.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.View;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.BmKInfoc.BackupFailReporter;
import com.drarivik.backupmaster.BmKInfoc.BackupInfoReporter;
import com.drarivik.backupmaster.BmKInfoc.BackupReporter;
import com.drarivik.backupmaster.BmKInfoc.ScanReporter;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.ErrorInfo;
import com.drarivik.backupmaster.engine.FinishInfo;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.backupmaster.engine.ResultInfo;
import com.drarivik.backupmaster.utils.ApkInfo;
import com.drarivik.backupmaster.utils.ApkParser;
import com.drarivik.backupmaster.utils.SizeFormatter;
import com.drarivik.backupmaster.utils.SizeInfo;
import com.drarivik.backupmaster.utils.StorageInfoProvider;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Applies engine messages to BackupActivity on the thread whose Looper created it. The 1xxx codes
 * feed ScanReporter, the 2xxx codes drive the backup run and its reporters, and 5001/5002 are
 * animation ticks.
 */
final class BackupHandler extends Handler {
  /**
   * Every branch reads and writes this activity's fields directly, with no locking. This relies on
   * handleMessage always running on the single Looper thread that owns this handler.
   */
  final BackupActivity activity;

  /**
   * The no-argument Handler constructor binds to the calling thread's Looper and throws if that
   * thread has none. It must therefore be created on the main thread for the view calls below to
   * be legal.
   */
  BackupHandler(BackupActivity activity) {
    this.activity = activity;
  }

  /**
   * The locals info, finishInfo and title are shared across cases. A sender that puts the wrong
   * type in message.obj for a code causes a ClassCastException at that case's cast.
   */
  @Override
  public final void handleMessage(Message message) {
    // Messages that arrive once the activity is destroyed or finishing are dropped, so no view is
    // touched after teardown.
    if (!activity.isDestroyed() && !activity.isFinishing()) {
      ResultInfo info = null;
      FinishInfo finishInfo = null;
      String title = null;

      switch (message.what) {
        case 1001:
          // Both flags stay true until case 1002 clears them at the end of the scan.
          activity.running = true;
          activity.scanning = true;
          activity.progressView.setProgress(0.0F);
          activity.groupList.setBackgroundColor(activity.getResources().getColor(
              android.R.color.white));
          // Starts the progress animation tick 100 ms later; case 1002 removes any pending 5001 to
          // stop it.
          activity.messageHandler.sendMessageDelayed(
              activity.messageHandler.obtainMessage(5001), 100L);
          break;
        case 1002:
          activity.progressView.setProgress(0.0F);
          activity.spinnerImage.clearAnimation();
          activity.spinnerImage.setVisibility(View.INVISIBLE);

          // stop animation
          removeMessages(5001);
          // refreshStatus reads the checked size before sortLists reorders the lists. The notify
          // that follows redraws the rows in their sorted order.
          refreshStatus();
          activity.backupManager.sortLists();
          activity.listAdapter.notifyDataSetChanged();
          activity.running = false;
          activity.scanning = false;
          activity.headerHelper.reset();
          break;
        case 1003:
          CategoryStartEvent startEvent = (CategoryStartEvent) message.obj;
          activity.backupManager.onCategoryStart(startEvent);
          activity.listAdapter.notifyDataSetChanged();
          // progressCount is used as a row index, so the list scrolls to the category the engine
          // has just started.
          activity.groupList.setSelection(activity.backupManager.progressCount);
          break;
        case 1004:
          info = (ResultInfo) message.obj;
          activity.backupManager.onCategoryEnd();
          activity.listAdapter.notifyDataSetChanged();

          // Only status 3 closes the scan report. endTime is set first because computeScanTime
          // follows it.
          if (3 == info.category) {
            ScanReporter.getInstance().endTime = System.currentTimeMillis();
            ScanReporter.getInstance().computeScanTime();
            ScanReporter.getInstance().setClickCount(0);
            ScanReporter.getInstance().setScanFinished(true);
            ScanReporter.getInstance().report();
          }
          break;
        case 1005:
          ItemInfo item = (ItemInfo) message.obj;
          // The title is rebuilt for every scanned item from a template that takes the item's
          // title.
          title = activity.getString(R.string.text_backup_progress_template, item.title);
          activity.titleText.setText(title);

          activity.backupManager.onItemInfo(item);
          activity.listAdapter.notifyDataSetChanged();
          break;
        case 1006:
          ItemDetail detail = (ItemDetail) message.obj;
          activity.backupManager.onItemDetail(detail);
          activity.listAdapter.notifyDataSetChanged();

          // Each detail's size joins the scan total before the type checks, so contacts and
          // messages add bytes as well as apps.
          ScanReporter.getInstance().addBulkBytes(detail.size);
          // Types 1 and 0 are checked first, so messages and contacts are never counted as apps.
          // Category 2 is tested before the app branch, so a game is not counted twice.
          if (1 == detail.id) {
            // Counts for messages and contacts are set, not added, so a later detail of the same
            // type replaces the earlier count. The long count is also narrowed to int.
            ScanReporter.getInstance().setMessagesCount((int) detail.count);
          } else if (0 == detail.id) {
            ScanReporter.getInstance().setContactCount((int) detail.count);
          } else if (2 == detail.appCategory) { // game category
            ScanReporter.getInstance().incGameAppCount();
            ScanReporter.getInstance().addGameAppBulk(detail.size);
          } else if (1 == detail.appCategory
              || detail.id > 1000) {
            ScanReporter.getInstance().incAppCount();
            ScanReporter.getInstance().addAppBulk(detail.size);
          }

          break;
        case 1007:
          // Only arg1 is read, and it is kept on the activity for the tick steps to use.
          activity.animBase = message.arg1;
          break;

        case 2001:
          BackupActivity.onRunStarted(activity);
          activity.listAdapter.notifyDataSetChanged();

          activity.spinnerImage.setVisibility(View.VISIBLE);
          activity.spinnerImage.startAnimation(activity.rotateAnimation);
          // Tick 5002 belongs to the backup run and is removed in case 2002, just as 5001 belongs
          // to the scan and is removed in 1002.
          activity.messageHandler.sendMessageDelayed(
              activity.messageHandler.obtainMessage(5002), 100L);
          break;
        case 2002:
          activity.progressView.setProgress(0.0F);
          activity.spinnerImage.clearAnimation();
          activity.spinnerImage.setVisibility(View.INVISIBLE);
          removeMessages(5002);

          // A cancelled run skips FinishActivity but still finishes, reports and clears running.
          finishInfo = (FinishInfo) message.obj;

          // When canceled is true, no result screen opens, but the code below still runs.
          if (!finishInfo.canceled) {
            Intent intent = new Intent();
            intent.setClass(activity, FinishActivity.class);
            intent.putExtra("location", finishInfo.folder);
            // The boolean extra "type" is true only while the activity is in mode 0.
            intent.putExtra("type", activity.mode == 0);

            // fillResult adds the result extras to this same intent, so it has to run before
            // startActivity sends it.
            activity.backupManager.fillResult(intent);
            activity.startActivity(intent);
          }

          // FinishActivity is started before this activity finishes.
          activity.finishWithResult();

          // report
          BackupReporter.getInstance().report();
          BackupInfoReporter.getInstance().report();

          // running is cleared only after finishWithResult and both reports, so it stays true
          // while they run.
          activity.running = false;

          break;
        case 2003:
          CategorySwitchEvent switchEvent = (CategorySwitchEvent) message.obj;
          activity.backupManager.onCategorySwitch(switchEvent);
          activity.listAdapter.notifyDataSetChanged();
          break;
        case 2004:
          activity.backupManager.finishCategory();
          activity.listAdapter.notifyDataSetChanged();
          break;
        case 2005:
          ErrorInfo errorInfo = (ErrorInfo) message.obj;
          // currentChild is read after nextItem has run, so the counts below use whichever child
          // nextItem leaves current.
          activity.backupManager.nextItem();
          activity.listAdapter.notifyDataSetChanged();

          ChildItem detailItem = activity.backupManager.currentChild;
          // Same ordering as the scan counts: message and contact types first, then games, then
          // apps.
          BackupReporter.getInstance().addBulkBytes(detailItem.sizeBytes);
          if (1 == detailItem.type) {
            BackupReporter.getInstance().setMessagesCount((int) detailItem.count);
          } else if (0 == detailItem.type) {
            BackupReporter.getInstance().setContactCount((int) detailItem.count);
          } else if (2 == detailItem.appCategory) { // game category
            BackupReporter.getInstance().incGameAppCount();
          } else if (1 == detailItem.appCategory
              || errorInfo.itemId > 1000) {
            BackupReporter.getInstance().incAppCount();
          }

          title =
              activity.getString(R.string.text_backup_progress_count,
                  activity.backupManager.getDoneCount());
          activity.titleText.setText(title);

          // follow the progress unless the user clicked the list within the last 3 seconds
          if (activity.lastScrollTime == 0
              || System.currentTimeMillis() - activity.lastScrollTime > 3000L) {
            // This is one row before progressCount, which is the row case 1003 selects.
            activity.groupList.setSelection(activity.backupManager.progressCount - 1);
          }
          break;
        case 2006:
          BackupItem backupItem = (BackupItem) message.obj;
          activity.backupManager.onItemResult(backupItem);
          activity.listAdapter.notifyDataSetChanged();

          // report
          ChildItem currentChild = activity.backupManager.currentChild;
          // State 4 sends a failure report. Category -1 counts as 0. Mapping: category 3 to app
          // code 4, 2 to 3, 0 to backup code 1, 1 to 2.
          if (4 == currentChild.state) {
            // getCurrentCategory may return -1, which is folded into 0 below, so the failure is
            // then filed as backup code 1.
            int category = activity.backupManager.getCurrentCategory();
            if (-1 == category) {
              category = 0;
            }
            if (3 == category || 2 == category) {
              final String packageName = currentChild.packageName;
              String labelName = currentChild.name;
              // If parsing returns null, no app failure is recorded, yet report() below still
              // runs.
              ApkInfo apkInfo = ApkParser.parse(BackupMasterApplication.appContext, currentChild.path);

              if (apkInfo != null) {
                String versionInfo =
                    String.format("%s,%s", apkInfo.versionName,
                        apkInfo.versionCode);
                if (3 == category) {
                  BackupFailReporter.getInstance().setAppFailure(4,
                      packageName, labelName, versionInfo);
                } else if (2 == category) {
                  BackupFailReporter.getInstance().setAppFailure(3,
                      packageName, labelName, versionInfo);
                }
                // Recycled only when parsing succeeded.
                ApkParser.recycle(apkInfo);
              }
            } else if (0 == category) {
              BackupFailReporter.getInstance().setBackupFailure(1,
                  currentChild.name, (int) currentChild.count);
            } else if (1 == category) {
              BackupFailReporter.getInstance().setBackupFailure(2,
                  currentChild.name, (int) currentChild.count);
            }

            // report runs once for every failed item, even when the category matched no branch and
            // nothing new was set.
            BackupFailReporter.getInstance().report();
          }

          // Records 2 for state 4 and 1 otherwise. Types without a case, such as 2 and 7, record
          // nothing unless they are above 1000.
          switch (currentChild.type) {
            case 0:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setContacts(2);
              } else {
                BackupInfoReporter.getInstance().setContacts(1);
              }
              break;
            case 1:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setSms(2);
              } else {
                BackupInfoReporter.getInstance().setSms(1);
              }
              break;
            case 3:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setCallLog(2);
              } else {
                BackupInfoReporter.getInstance().setCallLog(1);
              }
              break;
            case 4:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setBookmark(2);
              } else {
                BackupInfoReporter.getInstance().setBookmark(1);
              }
              break;
            case 5:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setRingtone(2);
              } else {
                BackupInfoReporter.getInstance().setRingtone(1);
              }
              break;
            case 6:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setWallpaper(2);
              } else {
                BackupInfoReporter.getInstance().setWallpaper(1);
              }
              break;
            case 8:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setAlarm(2);
              } else {
                BackupInfoReporter.getInstance().setAlarm(1);
              }
              break;
            case 9:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setWifi(2);
              } else {
                BackupInfoReporter.getInstance().setWifi(1);
              }
              break;
            case 10:
              if (4 == currentChild.state) {
                BackupInfoReporter.getInstance().setDesktop(2);
              } else {
                BackupInfoReporter.getInstance().setDesktop(1);
              }
              break;
            default:
              // Entries above 1000 count toward category 3 or 2 totals, with an error added when
              // the state is 4.
              if (currentChild.type > 1000) {
                // The same -1 to 0 folding applies here, and category 0 then matches neither
                // branch, so such an item is not counted.
                int category = activity.backupManager.getCurrentCategory();
                if (-1 == category) {
                  category = 0;
                }

                if (3 == category) {
                  BackupInfoReporter.getInstance().incAppSelected();
                  if (4 == currentChild.state) {
                    BackupInfoReporter.getInstance().incAppError();
                  }
                } else if (2 == category) {
                  BackupInfoReporter.getInstance().incGameSelected();
                  if (4 == currentChild.state) {
                    BackupInfoReporter.getInstance().incGameError();
                  }
                }
              }
              break;
          }
          break;
        case 2007:
          activity.animBase = message.arg1;
          break;
        case 4009:
          // Code 4009 only shows dialog 1014 and carries no semaphore.
          activity.dialogManager.show(1014);
          break;
        // Hand-offs: the engine waits on the semaphore until the user has answered.
        case 4007:
        case 4008:
          activity.handOff = (Semaphore) message.obj;
          // Code 4007 opens dialog 1006 and 4008 opens dialog 1007. handOff is overwritten by each
          // hand-off message, so only the latest semaphore is kept there.
          activity.dialogManager.show(message.what == 4007 ? 1006 : 1007);
          break;
        case EngineManager.MSG_DEFAULT_SMS_PACKAGE:
          activity.handOff = (Semaphore) message.obj;
          // ACTION_CHANGE_DEFAULT asks the user to make the named package the default SMS app. The
          // engine supplies that name in the message's Bundle under "package".
          Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
          smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
              message.getData().getString("package"));
          // The message code is passed along with the intent, so startHandOff can tell this
          // hand-off from the install one.
          activity.startHandOff(smsIntent, message.what);
          break;
        case EngineManager.MSG_INSTALL_APP:
          activity.handOff = (Semaphore) message.obj;
          Intent installIntent = new Intent(Intent.ACTION_VIEW);
          // Uri.fromFile gives a file URI. If the Bundle has no "path" entry, getString returns
          // null and the File constructor throws NullPointerException.
          installIntent.setDataAndType(Uri.fromFile(new File(message.getData().getString("path"))),
              "application/vnd.android.package-archive");
          activity.startHandOff(installIntent, message.what);
          break;
        case 5001:
          // The scan tick uses the variant with the indicator, while the backup tick in 5002 uses
          // plain stepProgress.
          BackupActivity.stepProgressWithIndicator(activity);
          break;
        case 5002:
          BackupActivity.stepProgress(activity);
          break;
        default:
          break;
      }

      // Only reached while the activity is alive.
      super.handleMessage(message);
    } else if (message.obj instanceof Semaphore) {
      // A hand-off the closed screen can no longer answer lets the waiting engine go on.
      ((Semaphore) message.obj).release();
    }
  }

  /**
   * refresh activity ui
   */
  public final void refreshStatus() {
    // The action button is switched back to its home label and enabled again, which ends the busy
    // state of the scan.
    activity.actionButton.setText(R.string.text_backup_title_home);
    activity.actionButton.setEnabled(true);

    String title = null;
    // selectedSize is cached on the activity as the checked size at this moment, and the title
    // shows it in formatted form.
    activity.selectedSize = activity.backupManager.getCheckedSize();
    title =
        activity.getString(R.string.text_backup_analyze_runned,
            SizeFormatter.format(activity.selectedSize));
    activity.titleText.setText(title);

    // The free-space hint is set only when storage info is available; otherwise hintText keeps its
    // earlier state.
    SizeInfo info = StorageInfoProvider.getStorageInfo();
    String space = null;
    if (info != null) {
      // freeSpace is only updated when storage info is available, so a null result keeps the last
      // value.
      activity.freeSpace = info.free;
      space =
          activity.getString(R.string.text_backup_sdcard_free,
              SizeFormatter.format(activity.freeSpace));
      activity.hintText.setVisibility(View.VISIBLE);
      activity.hintText.setText(space);
    }

    // hide progress bar and spinner
    View progressBar = activity.findViewById(R.id.progress_backup);
    // progress_backup must exist in the activity's layout. Otherwise findViewById returns null and
    // this lookup throws.
    View progressBarItem = progressBar.findViewById(R.id.image_horizontal_progressbar);
    progressBarItem.setVisibility(View.GONE);

    View header = activity.headerView.findViewById(R.id.spinner_backup_progress);
    header.setVisibility(View.GONE);
    activity.pinnedView.setVisibility(View.GONE);

    // resetSelectModes runs after the views are hidden and before the list's background and
    // listeners change.
    activity.backupManager.resetSelectModes();

    activity.groupList.setBackgroundColor(activity.getResources().getColor(R.color.background));
    // Group clicks and the footer are attached only once the scan has ended.
    activity.groupList.setOnGroupClickListener(activity.groupClickListener);
    activity.groupList.setFooterView(activity.footerView);

    // The button text switches to the scanned tip, the last step of turning the screen from
    // scanning to selection.
    activity.buttonText.setText(R.string.text_backup_tips_scanned);
  }
}
