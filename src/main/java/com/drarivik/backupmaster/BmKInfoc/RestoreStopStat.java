/*
 * Holds the click count of the restore stop page in one eagerly created shared instance and sends
 * it as the "click" field to KInfocClient under bm_restore_stop. setClickCount stores the value to
 * send. reportRestoreStop sends it and then zeroes it, so a repeated report without a new count
 * sends 0.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 还原停止页面上报项
 */
public final class RestoreStopStat {
  // 单例
  public static RestoreStopStat instance;

  public static RestoreStopStat getInstance() {
    return instance;
  }

  static {
    instance = new RestoreStopStat();
  }

  private Context        context    = null;
  private DeviceInfo     deviceInfo = DeviceInfo.getInstance();

  int                    clickCount = 0;

  /**
   * Constructor.
   */
  private RestoreStopStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 还原停止页面的点击量click
   * 
   * @param count
   *          点击量
   */
  public final void setClickCount(int count) {
    clickCount = count;
  }

  /**
   * 上报还原停止信息.
   */
  public final void reportRestoreStop() {
    final Map data = new HashMap();
    data.put("click", "" + clickCount);
    KInfocClient.report(data, "bm_restore_stop", false);

    clickCount = 0;
  }
}
