/*
 * Gathers device facts for the report classes: the active network type as a small code, the root
 * state from RootUtil, brand and model from Build, the screen size as "width*height", and a
 * one-time first-launch flag kept in the "kinfoc" preferences file. The single instance reads
 * BackupMasterApplication.appContext when the class loads, so that context must already be set by
 * then. The static getters need no context, and getScreenSize takes its own.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.core.RootUtil;
import com.drarivik.backupmaster.utils.PrefsUtils;

public final class DeviceInfo {
  // 单例
  public static DeviceInfo instance = new DeviceInfo();

  public static DeviceInfo getInstance() {
    return instance;
  }

  private DeviceInfo() {
    context = BackupMasterApplication.appContext;
  }

  private Context context = null;

  /**
   * 网络类型，2G/3G等等
   * 
   * @return 网络类型，byte型
   */
  public final byte getNetworkType() {
    // Codes returned: 0 for no usable network or a failed lookup, 1 for Wi-Fi, 2 for the older
    // mobile types (EDGE, GPRS, CDMA, 1xRTT), 3 for the listed 3G types and 4 for any other mobile
    // type. The result is also 0 when an active network exists but neither Wi-Fi nor mobile is
    // connected or connecting.
    byte nt = 0;

    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (null != cm) {
      NetworkInfo ni = cm.getActiveNetworkInfo();
      // An absent active network, or one marked unavailable, returns 0 before any per-type state
      // is read.
      if (null == ni) {
        return 0;
      }
      boolean flag = ni.isAvailable();
      if (!flag) {
        return 0;
      }

      // Any exception inside this block is swallowed. Each branch sets nt only after the calls
      // that can throw, so the method then returns 0.
      try {

          // Type 0 is the mobile network. Wi-Fi is tested first, so it wins when both are
          // connected or connecting. A device without one of the two radios has no info for it.
          NetworkInfo mobileInfo = cm.getNetworkInfo(0);
          NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
          // 获取网络连接状态
          NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
          // 判断是否是WIFI连接
          if (wifi == NetworkInfo.State.CONNECTED
              || wifi == NetworkInfo.State.CONNECTING) {
            nt = 1;

            return nt;
          }

          // 判断是否是数据连接
          if (mobile == NetworkInfo.State.CONNECTED
              || mobile == NetworkInfo.State.CONNECTING) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            // For example, NETWORK_TYPE_HSDPA gives 3 and NETWORK_TYPE_GPRS gives 2, while a type
            // in neither list falls to the else branch and gives 4.
            int ns = mTelephonyManager.getNetworkType();

            // 判断是否是3G
            if (ns == TelephonyManager.NETWORK_TYPE_UMTS
                || ns == TelephonyManager.NETWORK_TYPE_HSDPA
                || ns == TelephonyManager.NETWORK_TYPE_EVDO_0
                || ns == TelephonyManager.NETWORK_TYPE_EVDO_A) {
              nt = 3;
            } else if (ns == TelephonyManager.NETWORK_TYPE_EDGE
                || ns == TelephonyManager.NETWORK_TYPE_GPRS
                || ns == TelephonyManager.NETWORK_TYPE_CDMA
                || ns == TelephonyManager.NETWORK_TYPE_1xRTT) {
              nt = 2;
            } else {
              nt = 4;
            }
          }
      } catch (Exception e) {
      }
    }

    return nt;
  }

  /**
   * 该设备是否root.
   * 
   * @return root状态
   */
  public static int getRoot() {
    // Returns RootUtil's state as is, with no mapping applied here.
    int root = RootUtil.getInstance().getRootState();
    return root;
  }

  /**
   * 判断是否第一次启动
   * 
   * @return true, 第一次启动（装完后首次）
   */
  public final boolean isFirstIn() {
    Boolean isFirstIn = false;

    // The flag defaults to true when absent and is written as false on the first call. So only the
    // first call after the preferences file is created returns true, and every later call returns
    // false.
    SharedPreferences pref = context.getSharedPreferences("kinfoc", 0);
    isFirstIn = pref.getBoolean("isFirstIn", true);

    if (isFirstIn) {
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean("isFirstIn", false);// 设置进入过应用程序
      PrefsUtils.commit(editor);
    }
    return isFirstIn;
  }

  /**
   * 获取机型品牌，如xiaomi,sumsung等
   * 
   * @return 返回品牌
   */
  public static String getBrand() {
    return Build.BRAND;
  }

  /**
   * 获取机型，XXX型
   * 
   * @return 机型
   */
  public static String getModel() {
    return Build.MODEL;
  }

  /**
   * 获取屏幕分辨率
   * 
   * @param context
   */
  public static String getScreenSize(Context context) {
    // Returns an empty string if any step throws. Otherwise, metrics of 1080 by 1920 pixels yield
    // "1080*1920".
    String str = "";
    try {
      WindowManager wm = (WindowManager) context
          .getSystemService(Context.WINDOW_SERVICE);

      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);

      int width = metrics.widthPixels;
      int height = metrics.heightPixels;

      String strWidth = String.format("%s", width);
      String strHeight = String.format("%s", height);
      str = String.format("%s*%s", strWidth, strHeight);

    } catch (Exception ex) {}
    return str;
  }

}
