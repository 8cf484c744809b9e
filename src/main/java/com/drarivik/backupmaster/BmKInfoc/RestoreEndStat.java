/*
 * Holds the click count of the restore success page in one eagerly created shared instance and
 * sends it as the "click" field to KInfocClient under bm_restore_end. setClickCount stores the
 * value to send. reportRestoreEnd sends it and then zeroes it, so a repeated report without a new
 * count sends 0.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 还原成功页面上报项
 */
public final class RestoreEndStat {
  // 单例
  public static RestoreEndStat instance;

  public static RestoreEndStat getInstance() {
    return instance;
  }

  static {
    instance = new RestoreEndStat();
  }

  private Context        context    = null;
  private DeviceInfo     deviceInfo = DeviceInfo.getInstance();

  int                    clickCount = 0; //还原成功页面的点击量click

  /**
   * Constructor.
   */
  private RestoreEndStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 还原成功页面的点击量click
   * 
   * @param count
   *          点击量
   */
  public final void setClickCount(int count) {
    clickCount = count;
  }

  /**
   * 上报还原成功信息.
   */
  public final void reportRestoreEnd() {
    final Map data = new HashMap();
    data.put("click", "" + clickCount);
    KInfocClient.report(data, "bm_restore_end", false);

    clickCount = 0;
  }
}
