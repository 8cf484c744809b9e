/*
 * Holds the click count of the backup stop page in one eagerly created shared instance and sends
 * it as the single "click" field to KInfocClient under bm_backup_stop. setClickCount stores the
 * value to send, and reportBackupStop sends it and then zeroes it, so a repeated report without a
 * new count sends 0.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 备份停止页面上报项
 */
public final class BackupStopStat {
  // 单例
  public static BackupStopStat instance;

  public static BackupStopStat getInstance() {
    return instance;
  }

  static {
    instance = new BackupStopStat();
  }

  private Context        context    = null;
  private DeviceInfo     deviceInfo = DeviceInfo.getInstance();

  int                    clickCount = 0;

  /**
   * Constructor.
   */
  private BackupStopStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 备份停止页面的点击量click
   * 
   * @param count
   *          点击量
   */
  public final void setClickCount(int count) {
    clickCount = count;
  }

  /**
   * 上报备份停止信息.
   */
  public final void reportBackupStop() {
    final Map data = new HashMap();
    data.put("click", "" + clickCount);
    KInfocClient.report(data, "bm_backup_stop", false);

    clickCount = 0;
  }

}
