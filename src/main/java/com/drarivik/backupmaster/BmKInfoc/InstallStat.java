/*
 * Detects a fresh install or an update by comparing the APK file's last-modified time with the one
 * saved under "packTime" in the "kinfoc" preferences. When none is saved or the two differ, it
 * sends a bm_install record and then calls LocationReporter's checkRom and report. Each detected
 * change replaces the saved time, so a later call with the same APK sends nothing.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.PrefsUtils;
import com.drarivik.common.kinfoc.KInfocClient;
import com.drarivik.common.kinfoc.KInfocUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 记录用户初始安装以及升级安装状况.
 */
public final class InstallStat {
  // 单例
  public static InstallStat instance;

  public static InstallStat getInstance() {
    return instance;
  }

  static {
    instance = new InstallStat();
  }

  // ---以下为kinfoc Log的某些字段---
  private boolean    firstIn        ;                      // 首次使用
  private int        packageChannel ;                      // 包渠道号
  private Long       activeTime     ;                      // 激活时间
  private boolean    installed      ;                      // 安装状态（首次安装否）
  private Context    context        = null;
  private DeviceInfo deviceInfo     = DeviceInfo.getInstance();
  // 安装包是否变化（首次安装或升级），true，变化了
  private boolean    packageChanged = false;
  private int        root           = 0;

  /**
   * Constructor.
   */
  private InstallStat() {
    context = BackupMasterApplication.appContext;
  }

  /**
   * 上报安装信息.
   */
  public final void reportInstall() {
    final String pkgPath = context.getPackageCodePath();
    final SharedPreferences pref = context
        .getSharedPreferences("kinfoc", 0);

    long pkgDate = 0;
    try {
      pkgDate = new File(pkgPath).lastModified();
    } catch (ClassCastException exp) {
      pkgDate = 0;
    }

    long pkgTimeStamp = 0;
    try {
      pkgTimeStamp = pref.getLong("packTime", 0);
    } catch (ClassCastException exp1) {
      pkgTimeStamp = 0;
    }

    // No saved time means a first install (install = 1), and a different saved time means the APK
    // was replaced (install = 0). A saved 5000 with a file time of 5000 skips the report, while a
    // file time of 6000 reports an update and stores 6000.
    if (0 == pkgTimeStamp) {
      installed = true;
      packageChanged = true;

      final SharedPreferences.Editor editor = pref.edit();
      editor.putLong("packTime", pkgDate);
      PrefsUtils.commit(editor);
    } else if (pkgDate == pkgTimeStamp) {
      packageChanged = false;
    } else {
      installed = false;
      packageChanged = true;

      final SharedPreferences.Editor editor = pref.edit();
      editor.putLong("packTime", pkgDate);
      PrefsUtils.commit(editor);
    }

    if (packageChanged) {
      root = DeviceInfo.getInstance().getRoot();
      // isFirstIn flips its own stored flag, so this call consumes the first-launch state for any
      // later caller.
      firstIn = deviceInfo.isFirstIn();
      String pc = null;
      pc = KInfocUtil.getChannel(context);

      try {
        // A channel that is not a number leaves packageChannel at its previous value, 0 on the
        // first change.
        packageChannel = Integer.parseInt(pc);
      } catch (NumberFormatException exp2) {
      }
      activeTime = System.currentTimeMillis();
    }

    if (packageChanged) {
      final Map data = new HashMap();
      data.put("packagechannel", "" + packageChannel);
      data.put("activetime", "" + activeTime / 1000);
      data.put("install", "" + ((installed) ? 1 : 0));
      data.put("uptime", "" + (System.currentTimeMillis() / 1000));
      data.put("root", "" + root);
      KInfocClient.report(data, "bm_install", true);

      LocationReporter.getInstance().checkRom();
      LocationReporter.getInstance().report();
    }
  }
}
