/*
 * Collects the figures of one restore run and sends them as bm_restore with an "uptime" in
 * seconds. The figures are the first-use flag, time taken, data size, installed apps and games,
 * contacts, messages and stop clicks. Setters and increments fill the fields during the run, and
 * checkFirstRestore sets the first-use flag from the "kinfoc" preferences. reportRestore sends
 * everything and resets all fields to zero or false.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.PrefsUtils;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 还原流程详细记录
 */
public final class RestoreStat {
  // 单例
  public static RestoreStat instance;

  public static RestoreStat getInstance() {
    return instance;
  }

  static {
    instance = new RestoreStat();
  }

  private Context    context        = null;
  private DeviceInfo deviceInfo     = DeviceInfo.getInstance();
  private boolean    flag           = false;
  
  /**
   * 判断是否是第一次操作，即是第一次来点击还原
   */
  boolean firstRestore = false;
  /**
   * 是否完成还原
   */
  boolean finishRestore = false;
  /**
   * 完成还原的耗时值
   */
  long restoreTime = 0;
  /**
   * 导入数据的总大小
   */
  long bulkBytes = 0;
  /**
   * 导入安装APP的数量
   */
  int appCount = 0;
  /**
   * 导入安装游戏的数量
   */
  int gameAppCount = 0;
  /**
   * 导入联系人的数量
   */
  int contactCount = 0;
  /**
   * 导入短信的数量
   */
  int messagesCount = 0;
    /**
   * 点击“停止操作”的次数
   */
  int clickCount = 0;


  /**
   * 构造函数
   */
  private RestoreStat() {
    context = BackupMasterApplication.appContext;
  }
  
  /**
   * Reads "isFirstRestore", which defaults to true, and writes false on that first read. Only the
   * first call after the preferences file is created yields true. Call it before reportRestore,
   * which clears firstRestore.
   */
  public final void checkFirstRestore() {
    final SharedPreferences pref = context
        .getSharedPreferences("kinfoc", 0);
    firstRestore = pref.getBoolean("isFirstRestore", true);

    if(true == firstRestore) {  
      final SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean("isFirstRestore", false);
      PrefsUtils.commit(editor);
    }
  }

  /**
   * Expected in milliseconds, because the report divides by 1000.
   */
  public final void setRestoreTime(long time) {
    restoreTime = time;
  }

  /**
   * Sizes add up across calls until the report. The report sends whole megabytes, so 3,145,728
   * bytes are sent as 3 and anything under 1,048,576 as 0.
   */
  public final void addBulkBytes(long bytes) {
    bulkBytes += bytes;
  }

  public final void incrementAppCount() {
    ++appCount;
  }
  
  public final void incrementGameAppCount() {
    ++gameAppCount;
  }
  
  /**
   * Unlike the app counters, the contact and message counts are replaced, not summed.
   */
  public final void setContactCount(int count) {
    contactCount = count;
  }
  
  public final void setMessagesCount(int count) {
    messagesCount = count;
  }
  
  public final void setClickCount(int count) {
    clickCount = count;
  }

  /**
   * 上报还原信息.
   */
  public final void reportRestore() {
    final Map data = new HashMap();
    // 1. 基本上报信息
    data.put("first_time", "" + ((firstRestore) ? 1 : 0));
        // 首次使用还原
    data.put("finish_restore", "" + ((finishRestore) ? 1 : 0)); // 是否完成还原
    data.put("restore_time", "" + (restoreTime / 1000));
        // 完成还原的耗时，单位：秒，seconds
    data.put("bulk", "" + (bulkBytes / (1024 * 1024))); // 导入数据的总大小，单位：MB
    data.put("inst_app_count", "" + appCount); // 增量导入安装应用的数量total
    data.put("inst_gameapp_count", "" + gameAppCount);
        // 增量导入安装应用中游戏应用的数量total
    data.put("contact_count", "" + contactCount); // 导入联系人的数量
    data.put("messages_count", "" + messagesCount); // 导入短信的数量
    data.put("click", "" + clickCount); // 点击“停止操作”的次数

    data.put("uptime", "" + (System.currentTimeMillis() / 1000));

    KInfocClient.report(data, "bm_restore", false);
    
    firstRestore = false;
    finishRestore = false;
    restoreTime = 0;
    bulkBytes = 0;
    appCount = 0;
    gameAppCount = 0;
    contactCount = 0;
    messagesCount = 0;
    clickCount = 0;
  }

}
