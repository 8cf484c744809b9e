/*
 * Describes one restore failure for a bm_restore_fail record: the restore type, a name and a
 * failure count, plus, for app failures, the package name and version. The device's model, brand
 * and root state go with it. Callers fill the fields with one of the two setters and then call
 * reportRestoreFail. That call sends the fields with an "uptime" in seconds and clears the
 * per-failure fields.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 还原失败记录
 */
public final class RestoreFailStat {
  // 单例
  public static RestoreFailStat instance;

  public static RestoreFailStat getInstance() {
    return instance;
  }

  static {
    instance = new RestoreFailStat();
  }

  private Context       context    = null;
  private DeviceInfo    deviceInfo = DeviceInfo.getInstance();

  //--记录的参数（各类数据）--
  private int           restoreType = 0; //还原的类型
  private String        packageName = ""; //APP应用的包名，有则记录包名，无则记录空字符串
  private String        name = ""; //名字
  private String        appVersion = ""; //app的版本号
  private int           number = 0; //上报出错的总数
  private String        model; //用户的机型
  private String        brand; //用户的手机品牌
  private int           root; //是否root
  
  /**
   * Constructor.
   */
  private RestoreFailStat() {
    // Model, brand and root state are read once, when the class loads, and are kept across reports
    // rather than cleared.
    model = DeviceInfo.getModel(); //实时获取用户机型
    brand = DeviceInfo.getBrand(); //实时获取用户的手机品牌
    root = DeviceInfo.getRoot();
    context = BackupMasterApplication.appContext;
  }

  /**
   * 本方法用于记录一些简单的基本信息
   * 
   * @param type 还原的分类
   * @param dirName 名字
   * @param failCount 失败的总数
   */
  public final void setFailureBasics(int type, String dirName, int failCount) {
    restoreType = type;
    name = dirName;
    number = failCount;
    // Clearing the app fields here keeps values from an earlier setFailureDetails call out of a
    // summary record.
    packageName = "";
    appVersion = "";
  }
  
  /**
   * 本方法用于记录一些还原失败的详细信息
   * 
   * @param type 还原的分类
   * @param pkgName 包的名字
   * @param appName 应用的名字
   * @param appVer app的版本
   */
  public final void setFailureDetails(int type, String pkgName, String appName, String appVer) {
    restoreType = type;
    packageName = pkgName;
    name = appName;
    appVersion = appVer;
    // A detailed record stands for a single failed app, so the count is fixed at 1.
    number = 1;
  }

  /**
   * 上报还原失败的所有项目步骤
   */
  public final void reportRestoreFail() {
    final Map data = new HashMap();
    data.put("restore_type", "" + restoreType);
    data.put("package_name", "" + packageName);
    data.put("name", ""+name);
    data.put("app_ver", "" + appVersion);
    data.put("number", "" + number);
    data.put("model", "" + model);
    data.put("brand", ""+brand);
    data.put("root", ""+root);
    data.put("uptime", "" + (System.currentTimeMillis() / 1000));

    KInfocClient.report(data, "bm_restore_fail", false);
    
    restoreType = 0;
    packageName = "";
    name = "";
    appVersion = "";
    number = 0;
  }

}
